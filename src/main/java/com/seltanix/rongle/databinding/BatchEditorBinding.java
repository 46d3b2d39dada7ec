/*
 * Gives typed access to the fifteen views of the batch_editor layout, whose root is a
 * RelativeLayout. Both inflate overloads inflate the tree and pass it to bind. bind looks up each
 * view by id in field order, stops at the first that is missing, and throws a NullPointerException
 * naming it. Otherwise bind passes all fifteen views to the private constructor, whose final
 * fields then stay fixed for the life of the instance.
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
import com.seltanix.rongle.R;

public final class BatchEditorBinding implements ViewBinding {
  /**
   * Returned by getRoot; set from the view given to bind after a cast to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * This and the four fields after it are LinearLayouts looked up first in bind, in declaration
   * order.
   */
  @NonNull
  public final LinearLayout actionAddQueue;

  @NonNull
  public final LinearLayout actionCollectPlaylist;

  @NonNull
  public final LinearLayout actionDelete;

  @NonNull
  public final LinearLayout actionDownload;

  @NonNull
  public final LinearLayout actionLike;

  @NonNull
  public final LinearLayout bottomActionBar;

  /**
   * Looked up as a FrameLayout, and progressLoading is looked up right after it.
   */
  @NonNull
  public final FrameLayout loadingOverlay;

  /**
   * Typed as the material CircularProgressIndicator, so the view with id progress_loading must be
   * that class or a subclass.
   */
  @NonNull
  public final CircularProgressIndicator progressLoading;

  /**
   * The RecyclerView is only held here; no adapter or layout manager is set on it.
   */
  @NonNull
  public final RecyclerView rvBatch;

  @NonNull
  public final RelativeLayout titleContent;

  @NonNull
  public final TextView tvChoose;

  @NonNull
  public final TextView tvClear;

  @NonNull
  public final TextView tvDone;

  /**
   * Held as an ImageView despite the tv prefix of its siblings. The view with id tv_errors must be
   * an ImageView or subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ImageView tvErrors;

  @NonNull
  public final TextView tvTitle;

  private BatchEditorBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout actionAddQueue, @NonNull LinearLayout actionCollectPlaylist,
      @NonNull LinearLayout actionDelete, @NonNull LinearLayout actionDownload,
      @NonNull LinearLayout actionLike, @NonNull LinearLayout bottomActionBar,
      @NonNull FrameLayout loadingOverlay, @NonNull CircularProgressIndicator progressLoading,
      @NonNull RecyclerView rvBatch, @NonNull RelativeLayout titleContent,
      @NonNull TextView tvChoose, @NonNull TextView tvClear, @NonNull TextView tvDone,
      @NonNull ImageView tvErrors, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.actionAddQueue = actionAddQueue;
    this.actionCollectPlaylist = actionCollectPlaylist;
    this.actionDelete = actionDelete;
    this.actionDownload = actionDownload;
    this.actionLike = actionLike;
    this.bottomActionBar = bottomActionBar;
    this.loadingOverlay = loadingOverlay;
    this.progressLoading = progressLoading;
    this.rvBatch = rvBatch;
    this.titleContent = titleContent;
    this.tvChoose = tvChoose;
    this.tvClear = tvClear;
    this.tvDone = tvDone;
    this.tvErrors = tvErrors;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Short form with no parent and no attach. The result's root is detached until the caller adds
   * it.
   */
  @NonNull
  public static BatchEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only shapes the root's layout params during inflation. Attaching happens afterwards
   * through addView, which requires a non-null parent when attachToParent is true.
   */
  @NonNull
  public static BatchEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.batch_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding after attaching means a missing view throws only after the root is already in
    // parent.
    return bind(root);
  }

  /**
   * Fifteen lookups run in field order, each setting id first, so a break leaves id holding the
   * failing view's id. A wrong view type fails with ClassCastException at the assignment, not with
   * the missing-view message.
   */
  @NonNull
  public static BatchEditorBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.action_add_queue;
      LinearLayout actionAddQueue = ViewBindings.findChildViewById(rootView, id);
      if (actionAddQueue == null) {
        break missingId;
      }

      id = R.id.action_collect_playlist;
      LinearLayout actionCollectPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (actionCollectPlaylist == null) {
        break missingId;
      }

      id = R.id.action_delete;
      LinearLayout actionDelete = ViewBindings.findChildViewById(rootView, id);
      if (actionDelete == null) {
        break missingId;
      }

      id = R.id.action_download;
      LinearLayout actionDownload = ViewBindings.findChildViewById(rootView, id);
      if (actionDownload == null) {
        break missingId;
      }

      id = R.id.action_like;
      LinearLayout actionLike = ViewBindings.findChildViewById(rootView, id);
      if (actionLike == null) {
        break missingId;
      }

      id = R.id.bottom_action_bar;
      LinearLayout bottomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionBar == null) {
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

      id = R.id.rv_batch;
      RecyclerView rvBatch = ViewBindings.findChildViewById(rootView, id);
      if (rvBatch == null) {
        break missingId;
      }

      id = R.id.title_content;
      RelativeLayout titleContent = ViewBindings.findChildViewById(rootView, id);
      if (titleContent == null) {
        break missingId;
      }

      id = R.id.tv_choose;
      TextView tvChoose = ViewBindings.findChildViewById(rootView, id);
      if (tvChoose == null) {
        break missingId;
      }

      id = R.id.tv_clear;
      TextView tvClear = ViewBindings.findChildViewById(rootView, id);
      if (tvClear == null) {
        break missingId;
      }

      id = R.id.tv_done;
      TextView tvDone = ViewBindings.findChildViewById(rootView, id);
      if (tvDone == null) {
        break missingId;
      }

      id = R.id.tv_errors;
      ImageView tvErrors = ViewBindings.findChildViewById(rootView, id);
      if (tvErrors == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when every lookup found its view.
      return new BatchEditorBinding((RelativeLayout) rootView, actionAddQueue, actionCollectPlaylist,
          actionDelete, actionDownload, actionLike, bottomActionBar, loadingOverlay,
          progressLoading, rvBatch, titleContent, tvChoose, tvClear, tvDone, tvErrors, tvTitle);
    }
    // For example, if the five action layouts are found but bottom_action_bar is not, id holds
    // R.id.bottom_action_bar. The message gives its full resource name, and the nine lookups after
    // it are skipped.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown unchecked, so it propagates through both inflate overloads as well.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
