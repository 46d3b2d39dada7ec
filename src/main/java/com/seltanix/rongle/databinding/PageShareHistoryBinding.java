/*
 * Holds direct references to the three views of the page_share_history layout, whose root is a
 * ConstraintLayout. inflate inflates the layout and passes the root to bind. bind checks each id
 * in turn and builds the binding only when all three are present. If one is missing, bind stops
 * with an exception naming that resource.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.seltanix.rongle.R;

public final class PageShareHistoryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CircularProgressIndicator progressShareHistoryLoading;

  @NonNull
  public final RecyclerView rvShareHistory;

  @NonNull
  public final FrameLayout shareHistoryLoadingOverlay;

  /**
   * Private, so bind is the only path in, and bind rejects any null view before calling it.
   */
  private PageShareHistoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull CircularProgressIndicator progressShareHistoryLoading,
      @NonNull RecyclerView rvShareHistory,
      @NonNull FrameLayout shareHistoryLoadingOverlay) {
    this.rootView = rootView;
    this.progressShareHistoryLoading = progressShareHistoryLoading;
    this.rvShareHistory = rvShareHistory;
    this.shareHistoryLoadingOverlay = shareHistoryLoadingOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageShareHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attaching, so the caller places the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageShareHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is false here, so the inflater returns the layout root. The parent, if any, only
    // supplies its layout params.
    View root = inflater.inflate(R.layout.page_share_history, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageShareHistoryBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // id holds the id of whichever lookup broke out, and that id is read after the block.
    missingId: {
      id = R.id.progress_share_history_loading;
      CircularProgressIndicator progressShareHistoryLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressShareHistoryLoading == null) {
        break missingId;
      }

      id = R.id.rv_share_history;
      RecyclerView rvShareHistory = ViewBindings.findChildViewById(rootView, id);
      if (rvShareHistory == null) {
        break missingId;
      }

      id = R.id.share_history_loading_overlay;
      FrameLayout shareHistoryLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (shareHistoryLoadingOverlay == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout.
      return new PageShareHistoryBinding((ConstraintLayout) rootView,
          progressShareHistoryLoading, rvShareHistory, shareHistoryLoadingOverlay);
    }
    // Gives the readable package:type/entry resource name of the missing view for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
