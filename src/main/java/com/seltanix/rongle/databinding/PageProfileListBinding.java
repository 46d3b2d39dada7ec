/*
 * Holds direct references to the views of the page_profile_list layout, so screen code can use
 * them as fields. inflate inflates the layout and passes the root to bind. bind finds thirteen
 * views by id, one after another, and builds the binding only when all of them are present. The
 * root is kept as a RelativeLayout and every field is final, so each binding is tied to one
 * inflated tree for its whole life. The first missing id stops bind with an exception naming that
 * resource, so the layout and this class must keep the same set of ids.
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

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.seltanix.rongle.R;

public final class PageProfileListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialCardView backLinear3;

  @NonNull
  public final ImageView ivEmpty;

  @NonNull
  public final ImageView ivOperate;

  @NonNull
  public final ImageView ivType;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final FrameLayout pageLoadingOverlay;

  @NonNull
  public final FrameLayout pageNoNetworkOverlay;

  @NonNull
  public final CircularProgressIndicator progressLoading;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  /**
   * A second RelativeLayout found under the root by the id rl_content; it is a separate field from
   * rootView.
   */
  @NonNull
  public final RelativeLayout rlContent;

  @NonNull
  public final RecyclerView rvPageList;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Reached only from bind, after every argument has passed a null check. Several parameters share
   * a type (three ImageView, two FrameLayout, two TextView), so the argument order in bind must
   * follow this list exactly, or fields get the wrong views without any compile error.
   */
  private PageProfileListBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialCardView backLinear3, @NonNull ImageView ivEmpty,
      @NonNull ImageView ivOperate, @NonNull ImageView ivType,
      @NonNull LinearLayout layoutEmpty, @NonNull FrameLayout pageLoadingOverlay,
      @NonNull FrameLayout pageNoNetworkOverlay, @NonNull CircularProgressIndicator progressLoading,
      @NonNull SmartRefreshLayout refreshLayout, @NonNull RelativeLayout rlContent,
      @NonNull RecyclerView rvPageList, @NonNull TextView tvCount, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.backLinear3 = backLinear3;
    this.ivEmpty = ivEmpty;
    this.ivOperate = ivOperate;
    this.ivType = ivType;
    this.layoutEmpty = layoutEmpty;
    this.pageLoadingOverlay = pageLoadingOverlay;
    this.pageNoNetworkOverlay = pageNoNetworkOverlay;
    this.progressLoading = progressLoading;
    this.refreshLayout = refreshLayout;
    this.rlContent = rlContent;
    this.rvPageList = rvPageList;
    this.tvCount = tvCount;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageProfileListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching; the caller must add the root to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageProfileListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is false here even when attachToParent is true, so the inflater returns the layout
    // root. The parent only supplies layout params for it.
    View root = inflater.inflate(R.layout.page_profile_list, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent fails here, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageProfileListBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Lookups run in field order. Only the first missing view is reported, so a layout missing
    // both iv_type and tv_empty reports iv_type.
    missingId: {
      id = R.id.back_Linear3;
      // findChildViewById's result is assigned to a typed local, so a view with this id but a
      // different class throws ClassCastException rather than returning null.
      MaterialCardView backLinear3 = ViewBindings.findChildViewById(rootView, id);
      if (backLinear3 == null) {
        break missingId;
      }

      id = R.id.iv_empty;
      ImageView ivEmpty = ViewBindings.findChildViewById(rootView, id);
      if (ivEmpty == null) {
        break missingId;
      }

      id = R.id.iv_operate;
      ImageView ivOperate = ViewBindings.findChildViewById(rootView, id);
      if (ivOperate == null) {
        break missingId;
      }

      id = R.id.iv_type;
      ImageView ivType = ViewBindings.findChildViewById(rootView, id);
      if (ivType == null) {
        break missingId;
      }

      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.page_loading_overlay;
      FrameLayout pageLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (pageLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.page_no_network_overlay;
      FrameLayout pageNoNetworkOverlay = ViewBindings.findChildViewById(rootView, id);
      if (pageNoNetworkOverlay == null) {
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

      id = R.id.rl_content;
      RelativeLayout rlContent = ViewBindings.findChildViewById(rootView, id);
      if (rlContent == null) {
        break missingId;
      }

      id = R.id.rvPageList;
      RecyclerView rvPageList = ViewBindings.findChildViewById(rootView, id);
      if (rvPageList == null) {
        break missingId;
      }

      id = R.id.tv_Count;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's outer view is not a
      // RelativeLayout, even when all thirteen lookups succeeded.
      return new PageProfileListBinding((RelativeLayout) rootView, backLinear3, ivEmpty, ivOperate,
          ivType, layoutEmpty, pageLoadingOverlay, pageNoNetworkOverlay, progressLoading,
          refreshLayout, rlContent, rvPageList, tvCount, tvEmpty);
    }
    // Turns the failing integer id into its package:type/entry resource name, so the message shows
    // the readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
