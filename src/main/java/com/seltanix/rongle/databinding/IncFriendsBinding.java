/*
 * Wraps the inc_friends layout root without binding any child views, so getRoot is the only way
 * in. Inflation adds the root to a parent on request and then passes it to bind, which checks for
 * null and casts it to RelativeLayout.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.seltanix.rongle.R;

public final class IncFriendsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private IncFriendsBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.inc_friends, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncFriendsBinding bind(@NonNull View rootView) {
    // With no child lookups that could fail, this explicit check is the only guard. A root that is
    // not a RelativeLayout still fails at the cast below with a ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new IncFriendsBinding((RelativeLayout) rootView);
  }
}
