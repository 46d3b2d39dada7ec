/*
 * Binds the activity_login layout's email and code inputs, their icons, the send-code, login-mode
 * and title texts, and the next button to typed fields. Both inflate overloads end in bind, which
 * looks up all eight views by id in a fixed order. It builds the instance only when none is
 * missing; otherwise it throws and names the first absent id. The root must be a RelativeLayout,
 * because bind casts it after the lookups.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialCardView btnNext;

  @NonNull
  public final EditText etCode;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final ImageView ivCode;

  @NonNull
  public final ImageView ivEmail;

  @NonNull
  public final TextView sendCode;

  @NonNull
  public final TextView tvLoginMode;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, after every view has been checked as non-null.
   */
  private ActivityLoginBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialCardView btnNext, @NonNull EditText etCode, @NonNull EditText etEmail,
      @NonNull ImageView ivCode, @NonNull ImageView ivEmail, @NonNull TextView sendCode,
      @NonNull TextView tvLoginMode, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.etCode = etCode;
    this.etEmail = etEmail;
    this.ivCode = ivCode;
    this.ivEmail = ivEmail;
    this.sendCode = sendCode;
    this.tvLoginMode = tvLoginMode;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root is inflated detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when a parent is given, so parent only shapes layout params and bind
    // receives the layout root, not the parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // Requires a non-null parent when true; addView on a null parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block so that the failing id survives the break and can be named in
    // the exception.
    int id;
    // Lookups run from btn_next to tv_title, and the first null breaks out. Example: if every view
    // except et_email is present, id is R.id.et_email when the break runs, and later views are
    // never looked up.
    missingId: {
      id = R.id.btn_next;
      MaterialCardView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.et_code;
      EditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.et_email;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.iv_code;
      ImageView ivCode = ViewBindings.findChildViewById(rootView, id);
      if (ivCode == null) {
        break missingId;
      }

      id = R.id.iv_email;
      ImageView ivEmail = ViewBindings.findChildViewById(rootView, id);
      if (ivEmail == null) {
        break missingId;
      }

      id = R.id.send_code;
      TextView sendCode = ViewBindings.findChildViewById(rootView, id);
      if (sendCode == null) {
        break missingId;
      }

      id = R.id.tv_login_mode;
      TextView tvLoginMode = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginMode == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast happens only after all eight lookups succeed; a root that is not a RelativeLayout
      // fails here with ClassCastException.
      return new ActivityLoginBinding((RelativeLayout) rootView, btnNext, etCode, etEmail, ivCode,
          ivEmail, sendCode, tvLoginMode, tvTitle);
    }
    // Resolves the id to its resource name so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
