/*
 * Gives typed access to one item_photo_folder row: a LinearLayout with a cover image, a
 * selected-state icon, the folder name and a photo-count label. inflate always ends in bind, and
 * bind either finds all four children or fails with the first missing id in its fixed lookup
 * order.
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

import com.seltanix.rongle.R;

public final class ItemPhotoFolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivFolderCover;

  @NonNull
  public final ImageView ivSelected;

  @NonNull
  public final TextView tvFolderName;

  @NonNull
  public final TextView tvPhotoCount;

  /**
   * The constructor is private, so every instance comes from bind with all four views already
   * found.
   */
  private ItemPhotoFolderBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivFolderCover,
      @NonNull ImageView ivSelected, @NonNull TextView tvFolderName,
      @NonNull TextView tvPhotoCount) {
    this.rootView = rootView;
    this.ivFolderCover = ivFolderCover;
    this.ivSelected = ivSelected;
    this.tvFolderName = tvFolderName;
    this.tvPhotoCount = tvPhotoCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhotoFolderBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment; the caller decides where the row goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent but not attaching means the root's layout attributes are read against the
    // parent's type; the row joins parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_photo_folder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoFolderBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup so that, after a break, it still identifies the view
    // that was not found; for example, if iv_folder_cover and iv_selected are found but
    // tv_folder_name is absent, the message names tv_folder_name.
    missingId: {
      id = R.id.iv_folder_cover;
      ImageView ivFolderCover = ViewBindings.findChildViewById(rootView, id);
      if (ivFolderCover == null) {
        break missingId;
      }

      id = R.id.iv_selected;
      ImageView ivSelected = ViewBindings.findChildViewById(rootView, id);
      if (ivSelected == null) {
        break missingId;
      }

      id = R.id.tv_folder_name;
      TextView tvFolderName = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderName == null) {
        break missingId;
      }

      id = R.id.tv_photo_count;
      TextView tvPhotoCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotoCount == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemPhotoFolderBinding((LinearLayout) rootView, ivFolderCover, ivSelected,
          tvFolderName, tvPhotoCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
