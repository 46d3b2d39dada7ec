/*
 * Wraps the unify_media_item layout, whose only exposed view is its RelativeLayout root. No child
 * ids are looked up, so bind succeeds for any non-null RelativeLayout.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.seltanix.rongle.R;

public final class UnifyMediaItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private UnifyMediaItemBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UnifyMediaItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UnifyMediaItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.unify_media_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UnifyMediaItemBinding bind(@NonNull View rootView) {
    // An explicit check, so a null argument fails with a NullPointerException naming rootView
    // despite the NonNull annotation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root of the tree is not a RelativeLayout.
    return new UnifyMediaItemBinding((RelativeLayout) rootView);
  }
}
