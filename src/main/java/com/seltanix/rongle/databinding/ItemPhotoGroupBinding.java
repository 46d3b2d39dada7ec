/*
 * Binds one item_photo_group section, a LinearLayout that pairs a date label with a nested
 * RecyclerView of photos. inflate creates the views and bind looks up the two children, rv_photos
 * first and then tv_date, throwing an exception that names the first one missing.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class ItemPhotoGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is a nested list whose adapter and layout manager are not set here; callers must
   * configure both before it shows anything.
   */
  @NonNull
  public final RecyclerView rvPhotos;

  @NonNull
  public final TextView tvDate;

  private ItemPhotoGroupBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvPhotos,
      @NonNull TextView tvDate) {
    this.rootView = rootView;
    this.rvPhotos = rvPhotos;
    this.tvDate = tvDate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhotoGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to resolve the root's layout params; attaching happens below, and
    // only when requested.
    View root = inflater.inflate(R.layout.item_photo_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoGroupBinding bind(@NonNull View rootView) {
    int id;
    // If both children are absent, the message names rv_photos, because it is looked up first.
    missingId: {
      id = R.id.rv_photos;
      RecyclerView rvPhotos = ViewBindings.findChildViewById(rootView, id);
      if (rvPhotos == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemPhotoGroupBinding((LinearLayout) rootView, rvPhotos, tvDate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
