/*
 * Binds the views of the functions_panel layout to typed fields so callers reach them without
 * searching by id. Both inflate methods build the view tree and hand its root to bind. bind looks
 * up five child views in a fixed order and stops at the first one that is absent. A returned
 * instance therefore holds a non-null reference in every field, and none of those final fields
 * changes after construction.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class FunctionsPanelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View bottomSpace;

  @NonNull
  public final LinearLayout recentContainer;

  @NonNull
  public final RecyclerView rvFunctions;

  @NonNull
  public final RecyclerView rvRecent;

  @NonNull
  public final TextView tvRecentTitle;

  private FunctionsPanelBinding(@NonNull RelativeLayout rootView, @NonNull View bottomSpace,
      @NonNull LinearLayout recentContainer, @NonNull RecyclerView rvFunctions,
      @NonNull RecyclerView rvRecent, @NonNull TextView tvRecentTitle) {
    this.rootView = rootView;
    this.bottomSpace = bottomSpace;
    this.recentContainer = recentContainer;
    this.rvFunctions = rvFunctions;
    this.rvRecent = rvRecent;
    this.tvRecentTitle = tvRecentTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FunctionsPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FunctionsPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach even when attachToParent is true. The parent only
    // supplies layout params for the root, and attaching is left to the separate addView call
    // below.
    View root = inflater.inflate(R.layout.functions_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FunctionsPanelBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in id before searching, and the first null result breaks out of
    // this labeled block with id still naming the missing view. For example, if recent_container
    // is absent, rvFunctions and the later views are never searched, and the error names
    // recent_container.
    missingId: {
      id = R.id.bottom_space;
      View bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.recent_container;
      LinearLayout recentContainer = ViewBindings.findChildViewById(rootView, id);
      if (recentContainer == null) {
        break missingId;
      }

      id = R.id.rvFunctions;
      RecyclerView rvFunctions = ViewBindings.findChildViewById(rootView, id);
      if (rvFunctions == null) {
        break missingId;
      }

      id = R.id.rvRecent;
      RecyclerView rvRecent = ViewBindings.findChildViewById(rootView, id);
      if (rvRecent == null) {
        break missingId;
      }

      id = R.id.tvRecentTitle;
      TextView tvRecentTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentTitle == null) {
        break missingId;
      }

      // This cast runs only after all five children are found. A root that is not a RelativeLayout
      // fails here with a ClassCastException.
      return new FunctionsPanelBinding((RelativeLayout) rootView, bottomSpace, recentContainer,
          rvFunctions, rvRecent, tvRecentTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
