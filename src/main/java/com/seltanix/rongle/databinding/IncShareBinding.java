/*
 * Binds the inc_share layout, whose only required child is exposed as a nested
 * PageShareHistoryBinding rather than a raw view. bind finds that child by id, then hands it to
 * PageShareHistoryBinding.bind, so its fields are resolved in the same call.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class IncShareBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds the binding built from the layout_share_history view, not the view itself.
   */
  @NonNull
  public final PageShareHistoryBinding layoutShareHistory;

  private IncShareBinding(@NonNull RelativeLayout rootView,
      @NonNull PageShareHistoryBinding layoutShareHistory) {
    this.rootView = rootView;
    this.layoutShareHistory = layoutShareHistory;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.inc_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncShareBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.layout_share_history;
      View layoutShareHistory = ViewBindings.findChildViewById(rootView, id);
      if (layoutShareHistory == null) {
        break missingId;
      }
      // The nested bind runs only after the lookup succeeded, so it never receives null. Any
      // failure inside it comes from PageShareHistoryBinding.bind rather than from this method's
      // missing-view message.
      PageShareHistoryBinding binding_layoutShareHistory = PageShareHistoryBinding.bind(layoutShareHistory);

      return new IncShareBinding((RelativeLayout) rootView, binding_layoutShareHistory);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
