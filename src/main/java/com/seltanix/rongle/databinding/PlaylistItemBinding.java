/*
 * Binds the playlist_item layout, rooted at a RelativeLayout, to eight typed fields: three
 * TextViews, three ImageViews, a LinearLayout and a nested RelativeLayout. inflate loads the
 * layout, optionally adds it to a parent, and passes the new root to bind. bind looks up every ID
 * in a set order and builds the holder only after all are found; the rootView field then backs
 * getRoot. If any view is missing, it throws a NullPointerException naming that ID instead of
 * returning a partial holder.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class PlaylistItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView SerialNumber;

  @NonNull
  public final TextView artist;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final ImageView deleteItem;

  @NonNull
  public final ImageView dragIcon;

  /**
   * A RelativeLayout found beneath the root, distinct from the private rootView even though both
   * share that type.
   */
  @NonNull
  public final RelativeLayout leftContainer;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView statusIcon;

  /**
   * Private, so the only way to obtain an instance is bind, which checks each of the eight views
   * first.
   */
  private PlaylistItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView SerialNumber,
      @NonNull TextView artist, @NonNull LinearLayout contentContainer,
      @NonNull ImageView deleteItem, @NonNull ImageView dragIcon,
      @NonNull RelativeLayout leftContainer, @NonNull TextView name,
      @NonNull ImageView statusIcon) {
    this.rootView = rootView;
    this.SerialNumber = SerialNumber;
    this.artist = artist;
    this.contentContainer = contentContainer;
    this.deleteItem = deleteItem;
    this.dragIcon = dragIcon;
    this.leftContainer = leftContainer;
    this.name = name;
    this.statusIcon = statusIcon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaylistItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes produce no layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaylistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the call returns the new root. When attachToParent is true, parent must
    // not be null or addView throws.
    View root = inflater.inflate(R.layout.playlist_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistItemBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    // Only the first missing view is reported. If both delete_item and name are absent, the
    // message names delete_item, since it is checked earlier.
    missingId: {
      id = R.id.Serial_Number;
      TextView SerialNumber = ViewBindings.findChildViewById(rootView, id);
      if (SerialNumber == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.content_container;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.delete_item;
      ImageView deleteItem = ViewBindings.findChildViewById(rootView, id);
      if (deleteItem == null) {
        break missingId;
      }

      id = R.id.drag_icon;
      ImageView dragIcon = ViewBindings.findChildViewById(rootView, id);
      if (dragIcon == null) {
        break missingId;
      }

      id = R.id.left_container;
      RelativeLayout leftContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftContainer == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.status_icon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException when the view passed in is not a
      // RelativeLayout.
      return new PlaylistItemBinding((RelativeLayout) rootView, SerialNumber, artist,
          contentContainer, deleteItem, dragIcon, leftContainer, name, statusIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
