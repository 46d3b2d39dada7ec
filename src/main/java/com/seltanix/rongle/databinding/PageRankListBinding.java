/*
 * Holds direct references to the eight views of the page_rank_list layout. inflate inflates the
 * layout and passes the root to bind. bind checks each view id in turn and constructs the binding
 * only when all are found, with the root cast to RelativeLayout. All fields are final and assigned
 * once in the private constructor. A missing id stops bind with an exception naming that resource.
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

public final class PageRankListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout loadMoreFooter;

  @NonNull
  public final FrameLayout pageLoadingOverlay;

  @NonNull
  public final CircularProgressIndicator progressLoadMore;

  @NonNull
  public final CircularProgressIndicator progressLoading;

  @NonNull
  public final SmartRefreshLayout refreshLayoutPage;

  @NonNull
  public final RecyclerView rvRankList;

  /**
   * Typed as ImageView, so the view with id tv_errors must be an ImageView or the lookup in bind
   * throws ClassCastException.
   */
  @NonNull
  public final ImageView tvErrors;

  @NonNull
  public final TextView tvLoadMore;

  /**
   * Only bind calls this, after checking each argument for null. progressLoadMore and
   * progressLoading share a type, so swapping them would still compile; argument order must follow
   * this parameter list.
   */
  private PageRankListBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout loadMoreFooter, @NonNull FrameLayout pageLoadingOverlay,
      @NonNull CircularProgressIndicator progressLoadMore,
      @NonNull CircularProgressIndicator progressLoading,
      @NonNull SmartRefreshLayout refreshLayoutPage, @NonNull RecyclerView rvRankList,
      @NonNull ImageView tvErrors, @NonNull TextView tvLoadMore) {
    this.rootView = rootView;
    this.loadMoreFooter = loadMoreFooter;
    this.pageLoadingOverlay = pageLoadingOverlay;
    this.progressLoadMore = progressLoadMore;
    this.progressLoading = progressLoading;
    this.refreshLayoutPage = refreshLayoutPage;
    this.rvRankList = rvRankList;
    this.tvErrors = tvErrors;
    this.tvLoadMore = tvLoadMore;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageRankListBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and the root's layout_* attributes get no parent
    // to build params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageRankListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is false here so the inflater returns the layout root. The optional attach below
    // adds that root to the parent.
    View root = inflater.inflate(R.layout.page_rank_list, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageRankListBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // After this labelled block, id holds whichever lookup broke out. A complete set of views
    // returns from inside the block.
    missingId: {
      id = R.id.load_more_footer;
      LinearLayout loadMoreFooter = ViewBindings.findChildViewById(rootView, id);
      if (loadMoreFooter == null) {
        break missingId;
      }

      id = R.id.page_loading_overlay;
      FrameLayout pageLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (pageLoadingOverlay == null) {
        break missingId;
      }

      // This id is separate from progress_loading below, so the layout must contain two distinct
      // indicators for bind to succeed.
      id = R.id.progress_load_more;
      CircularProgressIndicator progressLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (progressLoadMore == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      CircularProgressIndicator progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.refreshLayoutPage;
      SmartRefreshLayout refreshLayoutPage = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayoutPage == null) {
        break missingId;
      }

      id = R.id.rvRankList;
      RecyclerView rvRankList = ViewBindings.findChildViewById(rootView, id);
      if (rvRankList == null) {
        break missingId;
      }

      id = R.id.tv_errors;
      ImageView tvErrors = ViewBindings.findChildViewById(rootView, id);
      if (tvErrors == null) {
        break missingId;
      }

      id = R.id.tv_load_more;
      TextView tvLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadMore == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other type fails this cast with ClassCastException.
      return new PageRankListBinding((RelativeLayout) rootView, loadMoreFooter, pageLoadingOverlay,
          progressLoadMore, progressLoading, refreshLayoutPage, rvRankList, tvErrors, tvLoadMore);
    }
    // Reports the full package:type/entry name of the first id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
