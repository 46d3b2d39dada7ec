/*
 * Holds direct references to the views of the photo_cut layout, including a PhotoView from the
 * PhotoView library. inflate inflates the layout and passes the root to bind. bind finds five
 * child views by id and constructs the binding when all are present. The root fills two fields:
 * rootView, returned by getRoot, and photoCutRoot, which the layout exposes under its own id. A
 * missing id stops bind with an exception naming that resource.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class PhotoCutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout bottomBar;

  @NonNull
  public final MaterialCardView btnNext;

  @NonNull
  public final MaterialCardView cropFrame;

  @NonNull
  public final TextView ivEnd;

  @NonNull
  public final RelativeLayout photoCutRoot;

  @NonNull
  public final PhotoView photoView;

  /**
   * Only bind calls this. The root arrives twice, once as rootView and once as photoCutRoot, and
   * both point to the same view.
   */
  private PhotoCutBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout bottomBar,
      @NonNull MaterialCardView btnNext, @NonNull MaterialCardView cropFrame,
      @NonNull TextView ivEnd, @NonNull RelativeLayout photoCutRoot,
      @NonNull PhotoView photoView) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnNext = btnNext;
    this.cropFrame = cropFrame;
    this.ivEnd = ivEnd;
    this.photoCutRoot = photoCutRoot;
    this.photoView = photoView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoCutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and the root's layout_* attributes get no parent
    // to build params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoCutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is false here, so the inflater returns the layout root; the parent only supplies
    // layout params.
    View root = inflater.inflate(R.layout.photo_cut, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoCutBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.bottom_bar;
      RelativeLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_next;
      MaterialCardView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.crop_frame;
      MaterialCardView cropFrame = ViewBindings.findChildViewById(rootView, id);
      if (cropFrame == null) {
        break missingId;
      }

      id = R.id.iv_end;
      TextView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      // The root is used directly rather than searched for, so no null check is needed. A root
      // that is not a RelativeLayout throws ClassCastException here, before photo_view is looked
      // up.
      RelativeLayout photoCutRoot = (RelativeLayout) rootView;

      id = R.id.photo_view;
      PhotoView photoView = ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      return new PhotoCutBinding((RelativeLayout) rootView, bottomBar, btnNext, cropFrame, ivEnd,
          photoCutRoot, photoView);
    }
    // id here is the last lookup that broke out; the photoCutRoot step never changes it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
