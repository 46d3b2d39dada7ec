/*
 * Gives typed access to the six child views of the image_panel layout, among them a ViewPager2 and
 * a title bar with its own text and image views. Both inflate paths end in bind, which resolves
 * the children in declaration order and throws on the first one that is absent. A constructed
 * binding never carries a null field.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.seltanix.rongle.R;

public final class ImagePanelBinding implements ViewBinding {
  /**
   * Private, so the root is reached through getRoot, which returns it with the RelativeLayout type
   * it was cast to in bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View bottomSpace;

  @NonNull
  public final FrameLayout imageViewerContainer;

  @NonNull
  public final ImageView ivEnd;

  /**
   * titleBar, ivEnd and tvTitle are each searched for from the root, not from titleBar. Binding
   * succeeds whether or not ivEnd and tvTitle sit inside the title bar.
   */
  @NonNull
  public final RelativeLayout titleBar;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ViewPager2 vpImages;

  private ImagePanelBinding(@NonNull RelativeLayout rootView, @NonNull View bottomSpace,
      @NonNull FrameLayout imageViewerContainer, @NonNull ImageView ivEnd,
      @NonNull RelativeLayout titleBar, @NonNull TextView tvTitle, @NonNull ViewPager2 vpImages) {
    this.rootView = rootView;
    this.bottomSpace = bottomSpace;
    this.imageViewerContainer = imageViewerContainer;
    this.ivEnd = ivEnd;
    this.titleBar = titleBar;
    this.tvTitle = tvTitle;
    this.vpImages = vpImages;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImagePanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImagePanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's layout params from it, while the false
    // flag leaves attaching to the addView call below.
    View root = inflater.inflate(R.layout.image_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImagePanelBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block ends early on any missing view, so the order here decides which id is
    // reported when several are missing. With both iv_end and vp_images absent, for example, the
    // message names iv_end.
    missingId: {
      id = R.id.bottom_space;
      View bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.image_viewer_container;
      FrameLayout imageViewerContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerContainer == null) {
        break missingId;
      }

      id = R.id.iv_end;
      ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      id = R.id.title_bar;
      RelativeLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vp_images;
      ViewPager2 vpImages = ViewBindings.findChildViewById(rootView, id);
      if (vpImages == null) {
        break missingId;
      }

      return new ImagePanelBinding((RelativeLayout) rootView, bottomSpace, imageViewerContainer,
          ivEnd, titleBar, tvTitle, vpImages);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
