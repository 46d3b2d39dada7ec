/*
 * Holds direct references to the ten views of the pass_dialog layout, whose root is a
 * LinearLayout. inflate inflates the layout and passes the root to bind. bind finds each view by
 * id in a fixed order and calls the private constructor only when all are present. The three
 * EditText fields and three ImageView toggle fields are set once and never reassigned. A missing
 * id stops bind with an exception naming that resource, so the layout and this class must keep the
 * same ids.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class PassDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView btnNext;

  /**
   * Declared as plain View, so the view with id divider_name may be of any view class.
   */
  @NonNull
  public final View dividerName;

  @NonNull
  public final EditText inputOldPass;

  @NonNull
  public final EditText inputPass0;

  @NonNull
  public final EditText inputPass1;

  @NonNull
  public final ImageView ivOldPassToggle;

  @NonNull
  public final ImageView ivPass0Toggle;

  @NonNull
  public final ImageView ivPass1Toggle;

  @NonNull
  public final RelativeLayout oldPassContainer;

  @NonNull
  public final TextView tvTitle;

  /**
   * Reached only through bind. Three parameters are EditText and three are ImageView, so passing
   * any of them in the wrong order would compile and silently bind the wrong view.
   */
  private PassDialogBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView btnNext,
      @NonNull View dividerName, @NonNull EditText inputOldPass, @NonNull EditText inputPass0,
      @NonNull EditText inputPass1, @NonNull ImageView ivOldPassToggle,
      @NonNull ImageView ivPass0Toggle, @NonNull ImageView ivPass1Toggle,
      @NonNull RelativeLayout oldPassContainer, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.dividerName = dividerName;
    this.inputOldPass = inputOldPass;
    this.inputPass0 = inputPass0;
    this.inputPass1 = inputPass1;
    this.ivOldPassToggle = ivOldPassToggle;
    this.ivPass0Toggle = ivPass0Toggle;
    this.ivPass1Toggle = ivPass1Toggle;
    this.oldPassContainer = oldPassContainer;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PassDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the root's layout_* attributes get no parent to
    // build params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PassDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is false here, so the inflater returns the layout root. The parent, if given, only
    // supplies layout params.
    View root = inflater.inflate(R.layout.pass_dialog, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PassDialogBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Each null lookup breaks out with id still set to that view's id. Only a full set of ten
    // views returns from inside the block.
    missingId: {
      id = R.id.btn_next;
      // Assigning to a typed local throws ClassCastException if a view with this id is not a
      // MaterialCardView. That is a different failure from the null case, which is reported below.
      MaterialCardView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.divider_name;
      View dividerName = ViewBindings.findChildViewById(rootView, id);
      if (dividerName == null) {
        break missingId;
      }

      id = R.id.input_old_pass;
      EditText inputOldPass = ViewBindings.findChildViewById(rootView, id);
      if (inputOldPass == null) {
        break missingId;
      }

      id = R.id.input_pass0;
      EditText inputPass0 = ViewBindings.findChildViewById(rootView, id);
      if (inputPass0 == null) {
        break missingId;
      }

      id = R.id.input_pass1;
      EditText inputPass1 = ViewBindings.findChildViewById(rootView, id);
      if (inputPass1 == null) {
        break missingId;
      }

      id = R.id.iv_old_pass_toggle;
      ImageView ivOldPassToggle = ViewBindings.findChildViewById(rootView, id);
      if (ivOldPassToggle == null) {
        break missingId;
      }

      id = R.id.iv_pass0_toggle;
      ImageView ivPass0Toggle = ViewBindings.findChildViewById(rootView, id);
      if (ivPass0Toggle == null) {
        break missingId;
      }

      id = R.id.iv_pass1_toggle;
      ImageView ivPass1Toggle = ViewBindings.findChildViewById(rootView, id);
      if (ivPass1Toggle == null) {
        break missingId;
      }

      id = R.id.old_pass_container;
      RelativeLayout oldPassContainer = ViewBindings.findChildViewById(rootView, id);
      if (oldPassContainer == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other type throws
      // ClassCastException here.
      return new PassDialogBinding((LinearLayout) rootView, btnNext, dividerName, inputOldPass,
          inputPass0, inputPass1, ivOldPassToggle, ivPass0Toggle, ivPass1Toggle, oldPassContainer,
          tvTitle);
    }
    // Gives the missing view's full package:type/entry resource name, so the message shows that
    // name instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
