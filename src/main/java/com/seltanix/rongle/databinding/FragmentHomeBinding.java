/*
 * Binds the fragment_home layout, a ConstraintLayout root, to thirteen typed child views. Among
 * them are three icon images, a SmartRefreshLayout, a NestedScrollView, a RecyclerView of home
 * sections, a progress indicator, a network LinearLayout, a retry Button, an error image and
 * several containers. Control always passes through bind, whether it starts at inflate or at an
 * existing view. bind resolves the thirteen children in id order and runs the private constructor
 * only once all are found. The fields are final, so they stay tied to the views from that one
 * lookup.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.seltanix.rongle.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final RelativeLayout contentLayout;

  @NonNull
  public final FrameLayout detailContainer;

  @NonNull
  public final ImageView ivNotify;

  @NonNull
  public final ImageView ivSearch;

  @NonNull
  public final ImageView ivSettings;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final LinearLayout networkLayout;

  @NonNull
  public final CircularProgressIndicator progressLoading;

  /**
   * This view comes from a third-party library, and its id must still resolve to exactly this
   * class or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final RecyclerView rvHomeSections;

  @NonNull
  public final RelativeLayout topLayout;

  /**
   * tvErrors is declared as an ImageView, so code using it must treat it as an image, not as text.
   */
  @NonNull
  public final ImageView tvErrors;

  private FragmentHomeBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnRetry,
      @NonNull RelativeLayout contentLayout, @NonNull FrameLayout detailContainer,
      @NonNull ImageView ivNotify, @NonNull ImageView ivSearch, @NonNull ImageView ivSettings,
      @NonNull NestedScrollView nestedScrollView, @NonNull LinearLayout networkLayout,
      @NonNull CircularProgressIndicator progressLoading, @NonNull SmartRefreshLayout refreshLayout,
      @NonNull RecyclerView rvHomeSections, @NonNull RelativeLayout topLayout,
      @NonNull ImageView tvErrors) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.contentLayout = contentLayout;
    this.detailContainer = detailContainer;
    this.ivNotify = ivNotify;
    this.ivSearch = ivSearch;
    this.ivSettings = ivSettings;
    this.nestedScrollView = nestedScrollView;
    this.networkLayout = networkLayout;
    this.progressLoading = progressLoading;
    this.refreshLayout = refreshLayout;
    this.rvHomeSections = rvHomeSections;
    this.topLayout = topLayout;
    this.tvErrors = tvErrors;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, the inflater returns the layout root instead of the parent, which
    // the ConstraintLayout cast in bind relies on.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here, before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // On the first missing child, fall through and report its id.
    int id;
    missingId: {
      // Ids are checked in alphabetical order. With iv_search and tv_errors both missing, the
      // exception names only iv_search, so restoring one view may reveal the next missing one.
      id = R.id.btn_retry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.content_layout;
      RelativeLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.detail_container;
      FrameLayout detailContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailContainer == null) {
        break missingId;
      }

      id = R.id.iv_notify;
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

      id = R.id.nested_scroll_view;
      // findChildViewById searches the descendants of each child of the root but not the root
      // itself. Views nested inside the scroll view or the refresh layout are therefore found as
      // well as direct children.
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.networkLayout;
      LinearLayout networkLayout = ViewBindings.findChildViewById(rootView, id);
      if (networkLayout == null) {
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

      id = R.id.rv_home_sections;
      RecyclerView rvHomeSections = ViewBindings.findChildViewById(rootView, id);
      if (rvHomeSections == null) {
        break missingId;
      }

      id = R.id.topLayout;
      RelativeLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.tv_errors;
      ImageView tvErrors = ViewBindings.findChildViewById(rootView, id);
      if (tvErrors == null) {
        break missingId;
      }

      // The root cast is checked only here, after every lookup succeeds. A wrong root type
      // therefore surfaces as ClassCastException rather than as the missing-view message.
      return new FragmentHomeBinding((ConstraintLayout) rootView, btnRetry, contentLayout,
          detailContainer, ivNotify, ivSearch, ivSettings, nestedScrollView, networkLayout,
          progressLoading, refreshLayout, rvHomeSections, topLayout, tvErrors);
    }
    // This line is reached only through a break, with id holding the first failed lookup, for
    // example R.id.progress_loading if that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
