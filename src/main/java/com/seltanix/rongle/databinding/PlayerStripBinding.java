/*
 * Holds typed references to five LinearLayouts of the player_strip layout under a ConstraintLayout
 * root. inflate creates the tree and hands its root to bind, which can also be called directly on
 * a view inflated elsewhere. bind returns a fully populated holder or throws a
 * NullPointerException naming the first missing ID.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class PlayerStripBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout content1;

  @NonNull
  public final LinearLayout content2;

  @NonNull
  public final LinearLayout content4;

  @NonNull
  public final LinearLayout content5;

  @NonNull
  public final LinearLayout content6;

  /**
   * Private, so instances come only from bind, which has null-checked every argument.
   */
  private PlayerStripBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout content1,
      @NonNull LinearLayout content2, @NonNull LinearLayout content4,
      @NonNull LinearLayout content5, @NonNull LinearLayout content6) {
    this.rootView = rootView;
    this.content1 = content1;
    this.content2 = content2;
    this.content4 = content4;
    this.content5 = content5;
    this.content6 = content6;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false still lets the inflater build layout parameters suited
    // to that parent. The explicit addView below then attaches it, and bind always receives the
    // new root.
    View root = inflater.inflate(R.layout.player_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerStripBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    // Each step stores its ID before searching, so a break leaves id naming the view not found.
    // For example, if content4 is absent, id is R.id.content4 and content5 and content6 are never
    // searched.
    missingId: {
      id = R.id.content1;
      LinearLayout content1 = ViewBindings.findChildViewById(rootView, id);
      if (content1 == null) {
        break missingId;
      }

      id = R.id.content2;
      LinearLayout content2 = ViewBindings.findChildViewById(rootView, id);
      if (content2 == null) {
        break missingId;
      }

      id = R.id.content4;
      LinearLayout content4 = ViewBindings.findChildViewById(rootView, id);
      if (content4 == null) {
        break missingId;
      }

      id = R.id.content5;
      LinearLayout content5 = ViewBindings.findChildViewById(rootView, id);
      if (content5 == null) {
        break missingId;
      }

      id = R.id.content6;
      LinearLayout content6 = ViewBindings.findChildViewById(rootView, id);
      if (content6 == null) {
        break missingId;
      }

      return new PlayerStripBinding((ConstraintLayout) rootView, content1, content2, content4,
          content5, content6);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only after a break; the message is the fixed prefix followed by that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
