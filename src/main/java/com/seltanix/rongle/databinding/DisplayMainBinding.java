/*
 * Inflates or wraps the display_main layout, a ConstraintLayout holding a BottomTabBar and a
 * FrameLayout, and keeps typed references to all three. Bind resolves bottom_navigation and then
 * fragment_container, throws an exception naming the first one not found, and only then builds the
 * instance, so both fields are non-null from construction on.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.BottomTabBar;

public final class DisplayMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomTabBar bottomNavigation;

  @NonNull
  public final FrameLayout fragmentContainer;

  private DisplayMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomTabBar bottomNavigation, @NonNull FrameLayout fragmentContainer) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DisplayMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DisplayMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is this layout's root and not the parent. A
    // parent is still needed for addView when attachToParent is true.
    View root = inflater.inflate(R.layout.display_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DisplayMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // If bottom_navigation is missing, fragment_container is skipped, and the exception names
    // bottom_navigation.
    missingId: {
      id = R.id.bottom_navigation;
      // BottomTabBar is a widget of this app. The assignment is a checked cast, so a view of
      // another class under bottom_navigation throws a ClassCastException here.
      BottomTabBar bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // The cast throws a ClassCastException unless the bound view is a ConstraintLayout.
      return new DisplayMainBinding((ConstraintLayout) rootView, bottomNavigation,
          fragmentContainer);
    }
    // id holds the one id, of the two, whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
