/*
 * Gives typed access to eight views of the cache_panel layout, whose root is a RelativeLayout.
 * Both inflate overloads build the tree and pass it to bind. bind looks up each view by id in
 * field order and throws on the first that is missing. Otherwise it passes all views to the
 * private constructor, so every public field of a returned instance is non-null and fixed.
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

import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.CacheUsageStatsView;

public final class CachePanelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Held as a plain View, so the lookup accepts any view type with id bottom_space.
   */
  @NonNull
  public final View bottomSpace;

  /**
   * Its type is the app's own widget class, so the view with id cacheUsageBar must be that class
   * or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final CacheUsageStatsView cacheUsageBar;

  /**
   * The list is only held here; nothing in this class sets it up.
   */
  @NonNull
  public final RecyclerView cacheUsageList;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final ImageView ivEnd;

  @NonNull
  public final RelativeLayout progressContainer;

  @NonNull
  public final TextView size;

  @NonNull
  public final RelativeLayout titleBar;

  private CachePanelBinding(@NonNull RelativeLayout rootView, @NonNull View bottomSpace,
      @NonNull CacheUsageStatsView cacheUsageBar, @NonNull RecyclerView cacheUsageList,
      @NonNull LinearLayout contentContainer, @NonNull ImageView ivEnd,
      @NonNull RelativeLayout progressContainer, @NonNull TextView size,
      @NonNull RelativeLayout titleBar) {
    this.rootView = rootView;
    this.bottomSpace = bottomSpace;
    this.cacheUsageBar = cacheUsageBar;
    this.cacheUsageList = cacheUsageList;
    this.contentContainer = contentContainer;
    this.ivEnd = ivEnd;
    this.progressContainer = progressContainer;
    this.size = size;
    this.titleBar = titleBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * No parent and no attach, so the root stays detached without parent layout params.
   */
  @NonNull
  public static CachePanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used only for layout params during inflation. addView attaches afterwards and
   * requires a non-null parent when attachToParent is true.
   */
  @NonNull
  public static CachePanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cache_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Eight lookups run in field order, each setting id first, so a break leaves id holding the one
   * that failed. The ids iv_end and title_bar are searched only under this rootView, so matching
   * ids in other layouts do not interfere.
   */
  @NonNull
  public static CachePanelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.bottom_space;
      View bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.cacheUsageBar;
      CacheUsageStatsView cacheUsageBar = ViewBindings.findChildViewById(rootView, id);
      if (cacheUsageBar == null) {
        break missingId;
      }

      id = R.id.cacheUsageList;
      RecyclerView cacheUsageList = ViewBindings.findChildViewById(rootView, id);
      if (cacheUsageList == null) {
        break missingId;
      }

      id = R.id.content_container;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.iv_end;
      ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      id = R.id.progress_container;
      RelativeLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.size;
      TextView size = ViewBindings.findChildViewById(rootView, id);
      if (size == null) {
        break missingId;
      }

      id = R.id.title_bar;
      RelativeLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      // Reached only when all eight lookups found a view.
      return new CachePanelBinding((RelativeLayout) rootView, bottomSpace, cacheUsageBar,
          cacheUsageList, contentContainer, ivEnd, progressContainer, size, titleBar);
    }
    // For example, if bottom_space, cacheUsageBar and cacheUsageList are found but
    // content_container is not, id holds R.id.content_container. The message gives its full
    // resource name, and the last four lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown unchecked, so it reaches callers of both inflate overloads too.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
