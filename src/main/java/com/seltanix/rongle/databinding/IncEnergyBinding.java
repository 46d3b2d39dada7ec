/*
 * Binds the eight child views of the inc_energy layout. They are a title bar with its title and
 * end image, a log list, an empty-state container, and a loading overlay holding a circular
 * progress indicator. The static inflate methods create the tree and pass its root to bind. bind
 * checks each required id in turn and throws as soon as one is missing, so a returned instance has
 * every field set.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.seltanix.rongle.R;

public final class IncEnergyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View bottomSpace;

  /**
   * empty and loadingOverlay are plain LinearLayouts, and nothing in this class changes their
   * visibility; that is left to the code using the binding.
   */
  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final ImageView ivEnd;

  @NonNull
  public final LinearLayout loadingOverlay;

  @NonNull
  public final CircularProgressIndicator progressLoading;

  @NonNull
  public final RecyclerView rvLog;

  @NonNull
  public final RelativeLayout titleBar;

  @NonNull
  public final TextView tvTitle;

  private IncEnergyBinding(@NonNull RelativeLayout rootView, @NonNull View bottomSpace,
      @NonNull LinearLayout empty, @NonNull ImageView ivEnd,
      @NonNull LinearLayout loadingOverlay, @NonNull CircularProgressIndicator progressLoading,
      @NonNull RecyclerView rvLog, @NonNull RelativeLayout titleBar, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomSpace = bottomSpace;
    this.empty = empty;
    this.ivEnd = ivEnd;
    this.loadingOverlay = loadingOverlay;
    this.progressLoading = progressLoading;
    this.rvLog = rvLog;
    this.titleBar = titleBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncEnergyBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is created unattached and without layout params derived from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncEnergyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed regardless of attachToParent. Attaching, when asked for, happens only
    // through the addView call that follows.
    View root = inflater.inflate(R.layout.inc_energy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncEnergyBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is bottom_space, empty, iv_end, loading_overlay, progress_loading, rv_log,
    // title_bar, tv_title. If progress_loading is absent, the first four succeed and id is left at
    // progress_loading. The block is then exited before rv_log is searched.
    missingId: {
      id = R.id.bottom_space;
      View bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.iv_end;
      ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      CircularProgressIndicator progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rv_log;
      RecyclerView rvLog = ViewBindings.findChildViewById(rootView, id);
      if (rvLog == null) {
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

      return new IncEnergyBinding((RelativeLayout) rootView, bottomSpace, empty, ivEnd,
          loadingOverlay, progressLoading, rvLog, titleBar, tvTitle);
    }
    // getResourceName maps the numeric id back to its package:type/entry name for the message. The
    // thrown type is NullPointerException, which callers handling a missing-view failure must
    // expect.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
