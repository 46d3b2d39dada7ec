/*
 * Binds the item_share_history_group layout, a ConstraintLayout root with a RecyclerView and a
 * TextView found by ID. inflate creates the tree and hands its root to bind. bind fails with the
 * name of the first missing ID, checking the RecyclerView before the date text.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class ItemShareHistoryGroupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Only the view is bound here. No adapter or layout manager is set by this class, so the caller
   * must supply them.
   */
  @NonNull
  public final RecyclerView rvShareListOfDay;

  @NonNull
  public final TextView tvDate;

  private ItemShareHistoryGroupBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvShareListOfDay, @NonNull TextView tvDate) {
    this.rootView = rootView;
    this.rvShareListOfDay = rvShareListOfDay;
    this.tvDate = tvDate;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemShareHistoryGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemShareHistoryGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the item root, which bind requires. parent
    // contributes only layout params unless attachToParent is set.
    View root = inflater.inflate(R.layout.item_share_history_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemShareHistoryGroupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.rv_share_list_of_day;
      RecyclerView rvShareListOfDay = ViewBindings.findChildViewById(rootView, id);
      if (rvShareListOfDay == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new ItemShareHistoryGroupBinding((ConstraintLayout) rootView, rvShareListOfDay,
          tvDate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
