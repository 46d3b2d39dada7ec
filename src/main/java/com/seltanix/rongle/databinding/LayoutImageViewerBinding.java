/*
 * Turns the layout_image_viewer layout into one object holding typed references to its views.
 * inflate creates the tree and passes its root to bind. bind casts the root to FrameLayout, then
 * looks up three required descendants. The root is stored twice, as the private root and as
 * imageViewerContainer, and any missing descendant ends in a NullPointerException naming its id.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.seltanix.rongle.R;

public final class LayoutImageViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The same object as getRoot(), since bind passes the root cast for this field too.
   */
  @NonNull
  public final FrameLayout imageViewerContainer;

  @NonNull
  public final LinearLayout layoutShareBar;

  @NonNull
  public final PhotoView photoView;

  @NonNull
  public final TextView tvShare;

  private LayoutImageViewerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout imageViewerContainer, @NonNull LinearLayout layoutShareBar,
      @NonNull PhotoView photoView, @NonNull TextView tvShare) {
    this.rootView = rootView;
    this.imageViewerContainer = imageViewerContainer;
    this.layoutShareBar = layoutShareBar;
    this.photoView = photoView;
    this.tvShare = tvShare;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params. A true attachToParent with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.layout_image_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutImageViewerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This cast runs before any id is assigned, so a root that is not a FrameLayout throws
      // ClassCastException before any lookup. Every break comes after an id assignment, so id is
      // always set on the error path.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.layout_share_bar;
      LinearLayout layoutShareBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutShareBar == null) {
        break missingId;
      }

      id = R.id.photo_view;
      PhotoView photoView = ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      id = R.id.tv_share;
      TextView tvShare = ViewBindings.findChildViewById(rootView, id);
      if (tvShare == null) {
        break missingId;
      }

      // The root is passed in two positions, filling both rootView and imageViewerContainer.
      return new LayoutImageViewerBinding((FrameLayout) rootView, root, layoutShareBar, photoView,
          tvShare);
    }
    // id still holds the last id tried, which is the one that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
