/*
 * Gives typed access to the views of the timer_dialog layout. Either inflate overload builds the
 * tree and hands its root to bind. bind checks eight required ids in a fixed order, throws naming
 * the first one that is absent, and otherwise stores all the views in final fields through the
 * private constructor. A binding is tied to the one tree it was built from.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.TimeScaleView;

public final class TimerDialogBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardStart;

  @NonNull
  public final ImageView ivExitApp;

  @NonNull
  public final ImageView ivUntilEnd;

  @NonNull
  public final LinearLayout layoutExitApp;

  @NonNull
  public final LinearLayout layoutUntilEnd;

  /**
   * A custom TimeScaleView, so the view with this id must be of that class or the implicit cast in
   * bind fails.
   */
  @NonNull
  public final TimeScaleView timeScale;

  @NonNull
  public final TextView tvStart;

  @NonNull
  public final TextView tvTitle;

  private TimerDialogBinding(@NonNull LinearLayout rootView, @NonNull CardView cardStart,
      @NonNull ImageView ivExitApp, @NonNull ImageView ivUntilEnd,
      @NonNull LinearLayout layoutExitApp, @NonNull LinearLayout layoutUntilEnd,
      @NonNull TimeScaleView timeScale, @NonNull TextView tvStart, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cardStart = cardStart;
    this.ivExitApp = ivExitApp;
    this.ivUntilEnd = ivUntilEnd;
    this.layoutExitApp = layoutExitApp;
    this.layoutUntilEnd = layoutUntilEnd;
    this.timeScale = timeScale;
    this.tvStart = tvStart;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no parent layout params and is not attached.
   */
  @NonNull
  public static TimerDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so that the layout's root is returned for bind, while parent still supplies
    // layout params for the root's layout attributes.
    View root = inflater.inflate(R.layout.timer_dialog, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root passed in must be a LinearLayout, or the cast at construction throws
   * ClassCastException.
   */
  @NonNull
  public static TimerDialogBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      // Checked first, so if card_start and tv_title are both absent, the error names card_start.
      id = R.id.card_start;
      CardView cardStart = ViewBindings.findChildViewById(rootView, id);
      if (cardStart == null) {
        break missingId;
      }

      id = R.id.iv_exit_app;
      ImageView ivExitApp = ViewBindings.findChildViewById(rootView, id);
      if (ivExitApp == null) {
        break missingId;
      }

      id = R.id.iv_until_end;
      ImageView ivUntilEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivUntilEnd == null) {
        break missingId;
      }

      id = R.id.layout_exit_app;
      LinearLayout layoutExitApp = ViewBindings.findChildViewById(rootView, id);
      if (layoutExitApp == null) {
        break missingId;
      }

      id = R.id.layout_until_end;
      LinearLayout layoutUntilEnd = ViewBindings.findChildViewById(rootView, id);
      if (layoutUntilEnd == null) {
        break missingId;
      }

      id = R.id.time_scale;
      TimeScaleView timeScale = ViewBindings.findChildViewById(rootView, id);
      if (timeScale == null) {
        break missingId;
      }

      id = R.id.tv_start;
      TextView tvStart = ViewBindings.findChildViewById(rootView, id);
      if (tvStart == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all eight views were found.
      return new TimerDialogBinding((LinearLayout) rootView, cardStart, ivExitApp, ivUntilEnd,
          layoutExitApp, layoutUntilEnd, timeScale, tvStart, tvTitle);
    }
    // Converts the failing numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
