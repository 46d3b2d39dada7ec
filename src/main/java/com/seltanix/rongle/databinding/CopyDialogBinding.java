/*
 * Inflates or wraps the copy_dialog layout and exposes its LinearLayout root plus two
 * MaterialCardView children and two TextViews as final fields. Every path to an instance runs
 * through bind. Bind checks the four ids in order and throws on the first one not found, so a
 * built instance never holds a null view. getRoot returns the same tree the fields point into.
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

public final class CopyDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView cardFileManager;

  @NonNull
  public final MaterialCardView cardUsb;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView usbSize;

  private CopyDialogBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView cardFileManager, @NonNull MaterialCardView cardUsb,
      @NonNull TextView tvTitle, @NonNull TextView usbSize) {
    this.rootView = rootView;
    this.cardFileManager = cardFileManager;
    this.cardUsb = cardUsb;
    this.tvTitle = tvTitle;
    this.usbSize = usbSize;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CopyDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Takes no parent, so the inflated root is left detached and has only its XML layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CopyDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout params, and attaching is done afterwards by
    // hand, so the returned view is the layout root rather than the parent. A null parent with
    // attachToParent set to true fails at addView.
    View root = inflater.inflate(R.layout.copy_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CopyDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // If card_file_manager is present but card_usb is absent, the block breaks with id left at
    // card_usb, and that resource name goes into the exception message; tv_title and usb_size are
    // then never looked up.
    missingId: {
      id = R.id.card_file_manager;
      MaterialCardView cardFileManager = ViewBindings.findChildViewById(rootView, id);
      if (cardFileManager == null) {
        break missingId;
      }

      id = R.id.card_usb;
      MaterialCardView cardUsb = ViewBindings.findChildViewById(rootView, id);
      if (cardUsb == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.usb_size;
      TextView usbSize = ViewBindings.findChildViewById(rootView, id);
      if (usbSize == null) {
        break missingId;
      }

      // The view being bound must itself be a LinearLayout, or this cast throws a
      // ClassCastException.
      return new CopyDialogBinding((LinearLayout) rootView, cardFileManager, cardUsb, tvTitle,
          usbSize);
    }
    // Reached only through a break, so id is the first of the four ids whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
