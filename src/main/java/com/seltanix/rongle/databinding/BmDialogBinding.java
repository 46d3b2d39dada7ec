/*
 * Gives typed access to four TextViews of the bm_dialog layout, whose root is a MaterialCardView.
 * Inflating and binding work as in the other layouts: bind finds each view by id in a fixed order
 * and throws naming the first that is absent.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class BmDialogBinding implements ViewBinding {
  /**
   * bind casts the root to MaterialCardView, so a different root type throws ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView cancelContent;

  @NonNull
  public final TextView confirmContent;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView title;

  private BmDialogBinding(@NonNull MaterialCardView rootView, @NonNull TextView cancelContent,
      @NonNull TextView confirmContent, @NonNull TextView message, @NonNull TextView title) {
    this.rootView = rootView;
    this.cancelContent = cancelContent;
    this.confirmContent = confirmContent;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent and no attach, so the card gets no parent layout params and stays detached.
   */
  @NonNull
  public static BmDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent adds the root through addView after inflating, so it needs a non-null parent.
   */
  @NonNull
  public static BmDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bm_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up cancel_content, confirm_content, message and title in that order. id is updated
   * before each lookup so that a break carries out the failing id.
   */
  @NonNull
  public static BmDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.cancel_content;
      TextView cancelContent = ViewBindings.findChildViewById(rootView, id);
      if (cancelContent == null) {
        break missingId;
      }

      id = R.id.confirm_content;
      TextView confirmContent = ViewBindings.findChildViewById(rootView, id);
      if (confirmContent == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new BmDialogBinding((MaterialCardView) rootView, cancelContent, confirmContent,
          message, title);
    }
    // If cancel_content is found but confirm_content is not, id holds R.id.confirm_content, and
    // that resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
