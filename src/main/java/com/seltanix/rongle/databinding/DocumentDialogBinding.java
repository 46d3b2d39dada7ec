/*
 * Inflates or wraps the document_dialog layout and holds its RelativeLayout root, two ImageViews,
 * a SmartRefreshLayout and a RecyclerView. Both inflate overloads create the tree and hand its
 * root to bind. Bind resolves the four ids in order and stops at the first absent one with a
 * NullPointerException naming it; otherwise it calls the private constructor. The fields are final
 * and all point into one view tree.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.seltanix.rongle.R;

public final class DocumentDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivEnd;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final RecyclerView rvFileList;

  private DocumentDialogBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivEnd,
      @NonNull ImageView ivMore, @NonNull SmartRefreshLayout refreshLayout,
      @NonNull RecyclerView rvFileList) {
    this.rootView = rootView;
    this.ivEnd = ivEnd;
    this.ivMore = ivMore;
    this.refreshLayout = refreshLayout;
    this.rvFileList = rvFileList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocumentDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and keeps only the layout params from its XML.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DocumentDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params, with attachToRoot false, so bind gets the
    // layout root. If attachToParent is true, a null parent makes addView throw a
    // NullPointerException.
    View root = inflater.inflate(R.layout.document_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DocumentDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The lookups run iv_end, iv_more, refreshLayout, then rvFileList. The last two ids are camel
    // case in R.id, unlike the first two. If iv_more and rvFileList are both absent, the message
    // names iv_more.
    missingId: {
      id = R.id.iv_end;
      ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      id = R.id.iv_more;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      // The assignment checks that the view under refreshLayout is a SmartRefreshLayout and throws
      // a ClassCastException if it is some other class.
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.rvFileList;
      RecyclerView rvFileList = ViewBindings.findChildViewById(rootView, id);
      if (rvFileList == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout, or this cast throws a ClassCastException.
      return new DocumentDialogBinding((RelativeLayout) rootView, ivEnd, ivMore, refreshLayout,
          rvFileList);
    }
    // Reached only through a break, so id names the first of the four lookups that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
