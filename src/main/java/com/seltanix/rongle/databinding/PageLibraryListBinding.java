/*
 * Holds direct references to the views of the page_library_list layout, so callers do not repeat
 * id lookups. Both inflate methods inflate that layout and pass its root to bind. bind finds seven
 * descendant views by id in a fixed order and hands them, with the root cast to RelativeLayout, to
 * the private constructor. Every field is final and set once, so a binding always matches the view
 * tree it was built from. If any id is missing, construction stops with an exception rather than
 * leaving a null field.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.seltanix.rongle.R;

public final class PageLibraryListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout emptyContainer;

  @NonNull
  public final ImageView ivEmpty;

  @NonNull
  public final FrameLayout pageLoadingOverlay;

  @NonNull
  public final CircularProgressIndicator progressLoading;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final RecyclerView rvList;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Private, so instances come only from bind, which has already checked each of these arguments
   * for null.
   */
  private PageLibraryListBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout emptyContainer, @NonNull ImageView ivEmpty,
      @NonNull FrameLayout pageLoadingOverlay,
      @NonNull CircularProgressIndicator progressLoading,
      @NonNull SmartRefreshLayout refreshLayout, @NonNull RecyclerView rvList,
      @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.emptyContainer = emptyContainer;
    this.ivEmpty = ivEmpty;
    this.pageLoadingOverlay = pageLoadingOverlay;
    this.progressLoading = progressLoading;
    this.refreshLayout = refreshLayout;
    this.rvList = rvList;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageLibraryListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes get no parent to build layout params from,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageLibraryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // always false here and is done by hand below, so the view returned is the layout root, not
    // the parent.
    View root = inflater.inflate(R.layout.page_library_list, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageLibraryListBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The statement after this labelled block can be reached only through a break, so id then
    // holds the lookup that failed. A full match returns from inside the block.
    missingId: {
      id = R.id.empty_container;
      LinearLayout emptyContainer = ViewBindings.findChildViewById(rootView, id);
      if (emptyContainer == null) {
        break missingId;
      }

      id = R.id.iv_empty;
      ImageView ivEmpty = ViewBindings.findChildViewById(rootView, id);
      if (ivEmpty == null) {
        break missingId;
      }

      id = R.id.page_loading_overlay;
      FrameLayout pageLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (pageLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      CircularProgressIndicator progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.rv_list;
      RecyclerView rvList = ViewBindings.findChildViewById(rootView, id);
      if (rvList == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new PageLibraryListBinding((RelativeLayout) rootView, emptyContainer, ivEmpty,
          pageLoadingOverlay, progressLoading, refreshLayout, rvList, tvEmpty);
    }
    // getResourceName gives the full package:type/entry name, so a missing iv_empty is reported by
    // that readable name instead of its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
