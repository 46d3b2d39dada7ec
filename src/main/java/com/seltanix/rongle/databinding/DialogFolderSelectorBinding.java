/*
 * Inflates or wraps the dialog_folder_selector layout and keeps typed references to its
 * LinearLayout root, an ImageView and a RecyclerView. Bind is the only route to an instance. It
 * finds iv_close and then rv_folders, throws on the first one that is absent, and otherwise passes
 * both views and the cast root to the private constructor.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class DialogFolderSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final RecyclerView rvFolders;

  private DialogFolderSelectorBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivClose,
      @NonNull RecyclerView rvFolders) {
    this.rootView = rootView;
    this.ivClose = ivClose;
    this.rvFolders = rvFolders;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFolderSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFolderSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns this layout's root for bind while still taking
    // layout params from the parent. Attaching is done below, and a null parent with
    // attachToParent set to true fails at addView.
    View root = inflater.inflate(R.layout.dialog_folder_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFolderSelectorBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // If iv_close is missing, rv_folders is never looked up, and the message names iv_close alone.
    missingId: {
      id = R.id.iv_close;
      // The assignment checks the view's class, so a view under iv_close that is not an ImageView
      // throws a ClassCastException here.
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.rv_folders;
      RecyclerView rvFolders = ViewBindings.findChildViewById(rootView, id);
      if (rvFolders == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or the cast throws a ClassCastException.
      return new DialogFolderSelectorBinding((LinearLayout) rootView, ivClose, rvFolders);
    }
    // id still holds whichever of the two ids failed, and it is turned into a resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
