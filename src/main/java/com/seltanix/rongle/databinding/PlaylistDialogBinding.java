/*
 * Binds the playlist_dialog layout, whose root is a LinearLayout, to fields for a card, an
 * ImageView, a RecyclerView and a title TextView. inflate creates the tree and passes its root to
 * bind, which finds the four children by ID in a fixed order. Either all four are found and a
 * holder is returned, or a NullPointerException names the first absent ID.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class PlaylistDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView cardContent1;

  @NonNull
  public final ImageView gps;

  @NonNull
  public final RecyclerView listView;

  @NonNull
  public final TextView title;

  private PlaylistDialogBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView cardContent1, @NonNull ImageView gps,
      @NonNull RecyclerView listView, @NonNull TextView title) {
    this.rootView = rootView;
    this.cardContent1 = cardContent1;
    this.gps = gps;
    this.listView = listView;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaylistDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the new root is not attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaylistDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, which keeps the returned view as the layout root rather than
    // the parent, as bind expects. Any attaching is done by the manual addView below.
    View root = inflater.inflate(R.layout.playlist_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistDialogBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.card_content1;
      MaterialCardView cardContent1 = ViewBindings.findChildViewById(rootView, id);
      if (cardContent1 == null) {
        break missingId;
      }

      id = R.id.gps;
      ImageView gps = ViewBindings.findChildViewById(rootView, id);
      if (gps == null) {
        break missingId;
      }

      id = R.id.listView;
      // findChildViewById is generic, so the cast happens on assignment. A view of another class
      // under this ID throws ClassCastException instead of being treated as missing.
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new PlaylistDialogBinding((LinearLayout) rootView, cardContent1, gps, listView, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
