/*
 * Wraps the warmth_dialog layout in a holder with fixed fields: inflate builds the view tree, can
 * add it to a parent, then hands the root to bind. bind finds the five required child views by ID
 * and stores them with the LinearLayout root. bind can also be called on a view that was inflated
 * elsewhere. If a child is absent, bind throws NullPointerException with that resource's name.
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

import com.google.android.material.imageview.ShapeableImageView;
import com.seltanix.rongle.R;

public final class WarmthDialogBinding implements ViewBinding {
  /**
   * The root must really be a LinearLayout, because bind casts the view it is given and throws
   * ClassCastException for any other type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView message;

  @NonNull
  public final ShapeableImageView pic;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView tvContactOfficial;

  @NonNull
  public final TextView tvExitApp;

  private WarmthDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView message,
      @NonNull ShapeableImageView pic, @NonNull TextView title,
      @NonNull TextView tvContactOfficial, @NonNull TextView tvExitApp) {
    this.rootView = rootView;
    this.message = message;
    this.pic = pic;
    this.title = title;
    this.tvContactOfficial = tvContactOfficial;
    this.tvExitApp = tvExitApp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WarmthDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout parameters on the XML root are not resolved against a container, and
    // the returned view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WarmthDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout root itself rather than
    // the parent; the parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.warmth_dialog, parent, false);
    if (attachToParent) {
      // Passing attachToParent as true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WarmthDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup, so a break leaves id holding the view that failed.
    // Lookups run in a fixed order, so if title and tv_exit_app are both absent, only title is
    // reported.
    missingId: {
      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.pic;
      ShapeableImageView pic = ViewBindings.findChildViewById(rootView, id);
      if (pic == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tv_contact_official;
      TextView tvContactOfficial = ViewBindings.findChildViewById(rootView, id);
      if (tvContactOfficial == null) {
        break missingId;
      }

      id = R.id.tv_exit_app;
      TextView tvExitApp = ViewBindings.findChildViewById(rootView, id);
      if (tvExitApp == null) {
        break missingId;
      }

      return new WarmthDialogBinding((LinearLayout) rootView, message, pic, title,
          tvContactOfficial, tvExitApp);
    }
    // The message uses the full resource name, in the package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
