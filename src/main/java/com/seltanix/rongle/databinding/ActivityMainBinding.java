/*
 * Maps the activity_main layout to typed fields: a BottomTabBar, a background image, a plain view
 * and three FrameLayouts. inflate produces the view tree and bind collects the six children by id.
 * If one is missing, bind fails and names the first missing id rather than returning a partial
 * binding. The root is cast to ConstraintLayout only after all lookups succeed.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.BottomTabBar;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomTabBar bottomNavigation;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView mainBackground;

  /**
   * Typed as plain View, so the lookup accepts any view class that carries main_view, and callers
   * get only View methods unless they cast.
   */
  @NonNull
  public final View mainView;

  @NonNull
  public final FrameLayout overlayContainer;

  @NonNull
  public final FrameLayout searchFragmentContainer;

  /**
   * Private, so a binding always comes from bind with all six views present.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomTabBar bottomNavigation, @NonNull FrameLayout fragmentContainer,
      @NonNull ImageView mainBackground, @NonNull View mainView,
      @NonNull FrameLayout overlayContainer, @NonNull FrameLayout searchFragmentContainer) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.fragmentContainer = fragmentContainer;
    this.mainBackground = mainBackground;
    this.mainView = mainView;
    this.overlayContainer = overlayContainer;
    this.searchFragmentContainer = searchFragmentContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching: the root is left detached, with no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the layout root; a requested attach is done
    // manually afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its id first, then breaks on null. Example: if bottom_navigation and
    // fragment_container are found but main_background is missing, id holds R.id.main_background
    // at the break and the remaining three lookups are skipped.
    missingId: {
      id = R.id.bottom_navigation;
      BottomTabBar bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.main_background;
      ImageView mainBackground = ViewBindings.findChildViewById(rootView, id);
      if (mainBackground == null) {
        break missingId;
      }

      id = R.id.main_view;
      View mainView = ViewBindings.findChildViewById(rootView, id);
      if (mainView == null) {
        break missingId;
      }

      id = R.id.overlay_container;
      FrameLayout overlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (overlayContainer == null) {
        break missingId;
      }

      id = R.id.search_fragment_container;
      FrameLayout searchFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchFragmentContainer == null) {
        break missingId;
      }

      // All six views were found; the cast to ConstraintLayout throws ClassCastException if the
      // root is another type.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomNavigation,
          fragmentContainer, mainBackground, mainView, overlayContainer, searchFragmentContainer);
    }
    // Converts the failing id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
