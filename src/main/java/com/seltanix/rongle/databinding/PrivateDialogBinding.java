/*
 * Binds the private_dialog layout, rooted at a RelativeLayout, to three children: a loading
 * LinearLayout, a progress indicator and a RecyclerView. inflate builds the tree and passes its
 * root to bind. bind returns the holder only when all three IDs are found beneath that root, and
 * otherwise throws a NullPointerException naming the first missing one.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.seltanix.rongle.R;

public final class PrivateDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final CircularProgressIndicator progressLoading2;

  @NonNull
  public final RecyclerView rvPrivate;

  /**
   * Private, so instances come only from bind after each view has been checked for null.
   */
  private PrivateDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout loadingLayout,
      @NonNull CircularProgressIndicator progressLoading2, @NonNull RecyclerView rvPrivate) {
    this.rootView = rootView;
    this.loadingLayout = loadingLayout;
    this.progressLoading2 = progressLoading2;
    this.rvPrivate = rvPrivate;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivateDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivateDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the call returns the new root rather than the parent. The parent must
    // be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.private_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivateDialogBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.loading_layout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.progress_loading2;
      CircularProgressIndicator progressLoading2 = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading2 == null) {
        break missingId;
      }

      id = R.id.rv_private;
      RecyclerView rvPrivate = ViewBindings.findChildViewById(rootView, id);
      if (rvPrivate == null) {
        break missingId;
      }

      // Casting throws ClassCastException if the root passed to bind is not a RelativeLayout.
      return new PrivateDialogBinding((RelativeLayout) rootView, loadingLayout, progressLoading2,
          rvPrivate);
    }
    // id holds the ID whose lookup failed, turned here into the package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
