/*
 * Wraps one item_photo cell, a MaterialCardView holding the photo, a selection checkbox, a
 * selected-state overlay view and a duration label. inflate produces the view tree and bind
 * attaches a typed reference to each required child; bind returns a complete binding or throws an
 * exception that names the first absent id.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class ItemPhotoBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final CheckBox cbSelect;

  @NonNull
  public final ImageView ivPhoto;

  /**
   * The field is typed as a CardView, so only CardView and View methods apply to it, not text
   * methods.
   */
  @NonNull
  public final CardView tvContent;

  @NonNull
  public final TextView tvDuration;

  /**
   * The field is typed as a plain View, so any view class with this id will match.
   */
  @NonNull
  public final View viewSelectedOverlay;

  private ItemPhotoBinding(@NonNull MaterialCardView rootView, @NonNull CheckBox cbSelect,
      @NonNull ImageView ivPhoto, @NonNull CardView tvContent, @NonNull TextView tvDuration,
      @NonNull View viewSelectedOverlay) {
    this.rootView = rootView;
    this.cbSelect = cbSelect;
    this.ivPhoto = ivPhoto;
    this.tvContent = tvContent;
    this.tvDuration = tvDuration;
    this.viewSelectedOverlay = viewSelectedOverlay;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the card is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching is controlled separately by attachToParent
    // below.
    View root = inflater.inflate(R.layout.item_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is cb_select, iv_photo, tv_content, tv_duration, view_selected_overlay; for
    // example, with only tv_duration absent, id ends as R.id.tv_duration and the exception names
    // it.
    missingId: {
      id = R.id.cb_select;
      CheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSelect == null) {
        break missingId;
      }

      id = R.id.iv_photo;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.tv_content;
      CardView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.view_selected_overlay;
      View viewSelectedOverlay = ViewBindings.findChildViewById(rootView, id);
      if (viewSelectedOverlay == null) {
        break missingId;
      }

      // The root must be a MaterialCardView for this cast to succeed.
      return new ItemPhotoBinding((MaterialCardView) rootView, cbSelect, ivPhoto, tvContent,
          tvDuration, viewSelectedOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
