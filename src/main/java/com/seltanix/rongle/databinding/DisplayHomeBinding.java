/*
 * Inflates or wraps the display_home layout and exposes its ConstraintLayout root with three
 * ImageViews and a RelativeLayout held as topLayout. Both inflate overloads delegate to bind. Bind
 * resolves the four ids in order and throws a NullPointerException naming the first one missing.
 * Only a complete set reaches the private constructor, whose final fields then stay fixed.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class DisplayHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivNotify;

  @NonNull
  public final ImageView ivSearch;

  @NonNull
  public final ImageView ivSettings;

  @NonNull
  public final RelativeLayout topLayout;

  private DisplayHomeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivNotify,
      @NonNull ImageView ivSearch, @NonNull ImageView ivSettings,
      @NonNull RelativeLayout topLayout) {
    this.rootView = rootView;
    this.ivNotify = ivNotify;
    this.ivSearch = ivSearch;
    this.ivSettings = ivSettings;
    this.topLayout = topLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DisplayHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is returned detached, with only its XML layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DisplayHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets attachToRoot false so that bind receives the layout's own root; when
    // attachToParent is true, the manual addView needs a non-null parent.
    View root = inflater.inflate(R.layout.display_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DisplayHomeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The lookups run iv_notify, iv_search, iv_settings, then topLayout. The topLayout id is
    // spelled in camel case in R.id, and its field keeps that spelling, so renaming it in the
    // layout means changing it here too.
    missingId: {
      id = R.id.iv_notify;
      // The assignment to an ImageView is a checked cast, so a wrong view class under this id
      // throws a ClassCastException instead of the missing-view message.
      ImageView ivNotify = ViewBindings.findChildViewById(rootView, id);
      if (ivNotify == null) {
        break missingId;
      }

      id = R.id.iv_search;
      ImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.iv_settings;
      ImageView ivSettings = ViewBindings.findChildViewById(rootView, id);
      if (ivSettings == null) {
        break missingId;
      }

      id = R.id.topLayout;
      RelativeLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      // The cast requires the bound view to be a ConstraintLayout.
      return new DisplayHomeBinding((ConstraintLayout) rootView, ivNotify, ivSearch, ivSettings,
          topLayout);
    }
    // Only a break reaches this line, so id is the first id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
