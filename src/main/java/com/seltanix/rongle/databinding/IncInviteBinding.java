/*
 * Binds the seven views of the inc_invite layout. They include two MaterialCardViews named as
 * generate and next buttons, an EditText, three TextViews and a Lottie animation view. inflate
 * builds the tree, and bind resolves each id in a fixed order, throwing at the first view not
 * found. Only a complete set yields an instance, and its fields are final.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class IncInviteBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as MaterialCardView, not a Button, so only View and card methods apply without a cast.
   */
  @NonNull
  public final MaterialCardView btnGenerate;

  @NonNull
  public final MaterialCardView btnNext;

  @NonNull
  public final EditText etInvite;

  @NonNull
  public final TextView inviteCode;

  @NonNull
  public final TextView inviteEd;

  @NonNull
  public final LottieAnimationView lottieAnimationView;

  @NonNull
  public final TextView tvCopyInvite;

  private IncInviteBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialCardView btnGenerate, @NonNull MaterialCardView btnNext,
      @NonNull EditText etInvite, @NonNull TextView inviteCode, @NonNull TextView inviteEd,
      @NonNull LottieAnimationView lottieAnimationView, @NonNull TextView tvCopyInvite) {
    this.rootView = rootView;
    this.btnGenerate = btnGenerate;
    this.btnNext = btnNext;
    this.etInvite = etInvite;
    this.inviteCode = inviteCode;
    this.inviteEd = inviteEd;
    this.lottieAnimationView = lottieAnimationView;
    this.tvCopyInvite = tvCopyInvite;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncInviteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only for layout params, and attaching is done below. That way
    // inflate returns the layout root rather than the parent the inflater would return when
    // attaching.
    View root = inflater.inflate(R.layout.inc_invite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncInviteBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go btn_generate, btn_next, et_invite, invite_code, invite_ed, lottieAnimationView,
    // tv_copy_invite. Whichever is missing first is the one named in the exception, even if later
    // ones are missing too.
    missingId: {
      id = R.id.btn_generate;
      MaterialCardView btnGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerate == null) {
        break missingId;
      }

      id = R.id.btn_next;
      MaterialCardView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.et_invite;
      EditText etInvite = ViewBindings.findChildViewById(rootView, id);
      if (etInvite == null) {
        break missingId;
      }

      id = R.id.invite_code;
      TextView inviteCode = ViewBindings.findChildViewById(rootView, id);
      if (inviteCode == null) {
        break missingId;
      }

      id = R.id.invite_ed;
      TextView inviteEd = ViewBindings.findChildViewById(rootView, id);
      if (inviteEd == null) {
        break missingId;
      }

      id = R.id.lottieAnimationView;
      LottieAnimationView lottieAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (lottieAnimationView == null) {
        break missingId;
      }

      id = R.id.tv_copy_invite;
      TextView tvCopyInvite = ViewBindings.findChildViewById(rootView, id);
      if (tvCopyInvite == null) {
        break missingId;
      }

      // The cast to RelativeLayout happens only after all seven views are found; a different root
      // type throws ClassCastException here.
      return new IncInviteBinding((RelativeLayout) rootView, btnGenerate, btnNext, etInvite,
          inviteCode, inviteEd, lottieAnimationView, tvCopyInvite);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
