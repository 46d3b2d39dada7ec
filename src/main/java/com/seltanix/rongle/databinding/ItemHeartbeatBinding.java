/*
 * Gives typed access to the four required child views of the heartbeat item layout, whose root
 * must be a LinearLayout. Both inflate overloads end in bind. bind looks the children up by id in
 * a fixed order and throws on the first one it cannot find. ItemHeartbeatPageBinding also calls
 * bind directly on each included item view, so this class serves both standalone rows and rows
 * nested in a page.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.seltanix.rongle.R;

/** Binds the views of R.layout.item_heartbeat. */
public final class ItemHeartbeatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView artist;

  @NonNull
  public final ShapeableImageView ivCover;

  @NonNull
  public final ImageView ivMoreGone;

  @NonNull
  public final TextView name;

  private ItemHeartbeatBinding(@NonNull LinearLayout rootView, @NonNull TextView artist,
      @NonNull ShapeableImageView ivCover, @NonNull ImageView ivMoreGone, @NonNull TextView name) {
    this.rootView = rootView;
    this.artist = artist;
    this.ivCover = ivCover;
    this.ivMoreGone = ivMoreGone;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHeartbeatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHeartbeatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated detached, so the parent only supplies layout params. When
    // attachToParent is true the root is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_heartbeat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHeartbeatBinding bind(@NonNull View rootView) {
    int id;
    // Each id is assigned before its lookup, so breaking out of this block leaves id holding the
    // view that was not found.
    missingId: {
      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ShapeableImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_more_gone;
      ImageView ivMoreGone = ViewBindings.findChildViewById(rootView, id);
      if (ivMoreGone == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The cast needs the inflated root itself to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemHeartbeatBinding((LinearLayout) rootView, artist, ivCover, ivMoreGone, name);
    }
    // The numeric id is turned into its resource name for the message. For example, a layout
    // without the cover view reports the iv_cover resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
