/*
 * Turns the log_panel layout into one object holding typed references to its views. inflate builds
 * the tree and hands its root to bind. bind finds six required descendants by id in a fixed order
 * and passes them, with the root cast to RelativeLayout, to the private constructor. The first
 * missing id stops binding with a NullPointerException that names it.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class LogPanelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed only as View, so any view class with this id satisfies bind.
   */
  @NonNull
  public final View bottomSpace;

  @NonNull
  public final ImageView deleteLog;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final ImageView ivEnd;

  @NonNull
  public final RecyclerView rvLog;

  /**
   * A separate RelativeLayout found among the descendants by id, not the root.
   */
  @NonNull
  public final RelativeLayout titleBar;

  private LogPanelBinding(@NonNull RelativeLayout rootView, @NonNull View bottomSpace,
      @NonNull ImageView deleteLog, @NonNull LinearLayout empty, @NonNull ImageView ivEnd,
      @NonNull RecyclerView rvLog, @NonNull RelativeLayout titleBar) {
    this.rootView = rootView;
    this.bottomSpace = bottomSpace;
    this.deleteLog = deleteLog;
    this.empty = empty;
    this.ivEnd = ivEnd;
    this.rvLog = rvLog;
    this.titleBar = titleBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogPanelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only provides layout params; attaching is done by addView, which fails on a null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.log_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogPanelBinding bind(@NonNull View rootView) {
    int id;
    // id is written before each lookup, in the order bottom_space, delete_log, empty, iv_end,
    // rv_log, title_bar. If empty and rv_log are both missing, the error names empty.
    missingId: {
      id = R.id.bottom_space;
      View bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.delete_log;
      ImageView deleteLog = ViewBindings.findChildViewById(rootView, id);
      if (deleteLog == null) {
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

      // Throws ClassCastException if the root is not a RelativeLayout, after all six lookups have
      // succeeded.
      return new LogPanelBinding((RelativeLayout) rootView, bottomSpace, deleteLog, empty, ivEnd,
          rvLog, titleBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
