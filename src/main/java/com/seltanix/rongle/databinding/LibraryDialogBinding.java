/*
 * Turns the library_dialog layout into one object holding typed references to its views. inflate
 * builds the tree and hands the root to bind. bind finds five required descendants by id in a
 * fixed order and passes them, with the root cast to RelativeLayout, to the private constructor. A
 * missing view stops binding at once with a NullPointerException naming that view's id.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.seltanix.rongle.R;

public final class LibraryDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed only as View, so bind accepts a view of any class that carries this id.
   */
  @NonNull
  public final View bottomSpace;

  @NonNull
  public final FrameLayout loadingOverlay;

  /**
   * Shares its id name, progress_loading, with the indicator in LoadingDialogBinding, but each
   * binding searches only its own tree.
   */
  @NonNull
  public final CircularProgressIndicator progressLoading;

  @NonNull
  public final RecyclerView rvPlaylist;

  @NonNull
  public final TextView tvTitle;

  private LibraryDialogBinding(@NonNull RelativeLayout rootView, @NonNull View bottomSpace,
      @NonNull FrameLayout loadingOverlay, @NonNull CircularProgressIndicator progressLoading,
      @NonNull RecyclerView rvPlaylist, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomSpace = bottomSpace;
    this.loadingOverlay = loadingOverlay;
    this.progressLoading = progressLoading;
    this.rvPlaylist = rvPlaylist;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LibraryDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LibraryDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the parent only sets layout params; addView below then needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.library_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LibraryDialogBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order bottom_space, loading_overlay, progress_loading, rv_playlist,
    // tv_title. If both progress_loading and tv_title are absent, only progress_loading is
    // reported, because the first failed lookup ends the block.
    missingId: {
      id = R.id.bottom_space;
      View bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      CircularProgressIndicator progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rv_playlist;
      RecyclerView rvPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (rvPlaylist == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout, after all five lookups.
      return new LibraryDialogBinding((RelativeLayout) rootView, bottomSpace, loadingOverlay,
          progressLoading, rvPlaylist, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
