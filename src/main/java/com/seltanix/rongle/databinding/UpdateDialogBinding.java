/*
 * Gives typed access to the views of the update_dialog layout: three MaterialCardView containers
 * and three text views. inflate builds the tree and passes its root to bind. bind checks each
 * required id in a fixed order, throws naming the first one that is absent, and otherwise fills
 * the final fields through the private constructor.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class UpdateDialogBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The three card fields must be MaterialCardView instances in the layout, or the implicit cast
   * in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialCardView cardCopy;

  @NonNull
  public final MaterialCardView cardDown;

  @NonNull
  public final MaterialCardView cardIgnore;

  @NonNull
  public final TextView tvDown;

  @NonNull
  public final TextView tvUpdateContent;

  @NonNull
  public final TextView tvVersionInfo;

  private UpdateDialogBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView cardCopy,
      @NonNull MaterialCardView cardDown, @NonNull MaterialCardView cardIgnore,
      @NonNull TextView tvDown, @NonNull TextView tvUpdateContent,
      @NonNull TextView tvVersionInfo) {
    this.rootView = rootView;
    this.cardCopy = cardCopy;
    this.cardDown = cardDown;
    this.cardIgnore = cardIgnore;
    this.tvDown = tvDown;
    this.tvUpdateContent = tvUpdateContent;
    this.tvVersionInfo = tvVersionInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent, so the root is neither attached nor given parent layout params.
   */
  @NonNull
  public static UpdateDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UpdateDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so that the returned view is the layout root that bind expects, not parent.
    View root = inflater.inflate(R.layout.update_dialog, parent, false);
    // Needs a non-null parent when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a LinearLayout, or the cast at construction fails with ClassCastException.
   */
  @NonNull
  public static UpdateDialogBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      // The order decides which id an error names: with card_copy and tv_down both absent, the
      // message names card_copy.
      id = R.id.card_copy;
      MaterialCardView cardCopy = ViewBindings.findChildViewById(rootView, id);
      if (cardCopy == null) {
        break missingId;
      }

      id = R.id.card_down;
      MaterialCardView cardDown = ViewBindings.findChildViewById(rootView, id);
      if (cardDown == null) {
        break missingId;
      }

      id = R.id.card_ignore;
      MaterialCardView cardIgnore = ViewBindings.findChildViewById(rootView, id);
      if (cardIgnore == null) {
        break missingId;
      }

      id = R.id.tv_down;
      TextView tvDown = ViewBindings.findChildViewById(rootView, id);
      if (tvDown == null) {
        break missingId;
      }

      id = R.id.tv_update_content;
      TextView tvUpdateContent = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateContent == null) {
        break missingId;
      }

      id = R.id.tv_version_info;
      TextView tvVersionInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionInfo == null) {
        break missingId;
      }

      // Reached only when all six lookups have succeeded.
      return new UpdateDialogBinding((LinearLayout) rootView, cardCopy, cardDown, cardIgnore,
          tvDown, tvUpdateContent, tvVersionInfo);
    }
    // The full resource name makes the error identify the layout id rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
