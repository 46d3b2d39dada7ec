/*
 * Binds the profile_extra_view layout, rooted at a LinearLayout, to typed fields for a card, a
 * nested LinearLayout and five TextViews, plus a second reference to the root itself. inflate
 * creates the tree and passes its root to bind. bind looks up each child ID in a fixed order and
 * returns a holder only when all are found. Otherwise it throws a NullPointerException naming the
 * first ID not found.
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

public final class ProfileExtraViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView cardLevel;

  @NonNull
  public final LinearLayout energyLayout;

  /**
   * Refers to the same LinearLayout as rootView and getRoot, not to a separate child.
   */
  @NonNull
  public final LinearLayout extraView;

  @NonNull
  public final TextView happyMotion;

  @NonNull
  public final TextView listenDuration;

  @NonNull
  public final TextView registerTime;

  @NonNull
  public final TextView streakDays;

  @NonNull
  public final TextView userLevel;

  /**
   * Private, so instances come only from bind, after every child lookup has succeeded.
   */
  private ProfileExtraViewBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView cardLevel, @NonNull LinearLayout energyLayout,
      @NonNull LinearLayout extraView, @NonNull TextView happyMotion,
      @NonNull TextView listenDuration, @NonNull TextView registerTime,
      @NonNull TextView streakDays, @NonNull TextView userLevel) {
    this.rootView = rootView;
    this.cardLevel = cardLevel;
    this.energyLayout = energyLayout;
    this.extraView = extraView;
    this.happyMotion = happyMotion;
    this.listenDuration = listenDuration;
    this.registerTime = registerTime;
    this.streakDays = streakDays;
    this.userLevel = userLevel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileExtraViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileExtraViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the call returns the new root. Adding to the parent is done below, and
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.profile_extra_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileExtraViewBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.card_level;
      MaterialCardView cardLevel = ViewBindings.findChildViewById(rootView, id);
      if (cardLevel == null) {
        break missingId;
      }

      id = R.id.energy_layout;
      LinearLayout energyLayout = ViewBindings.findChildViewById(rootView, id);
      if (energyLayout == null) {
        break missingId;
      }

      // Taken from the root instead of looked up, because findChildViewById searches only beneath
      // the root. This cast runs before the remaining lookups, so a root of another type throws
      // ClassCastException before any of them.
      LinearLayout extraView = (LinearLayout) rootView;

      id = R.id.happy_motion;
      TextView happyMotion = ViewBindings.findChildViewById(rootView, id);
      if (happyMotion == null) {
        break missingId;
      }

      id = R.id.listen_duration;
      TextView listenDuration = ViewBindings.findChildViewById(rootView, id);
      if (listenDuration == null) {
        break missingId;
      }

      id = R.id.register_time;
      TextView registerTime = ViewBindings.findChildViewById(rootView, id);
      if (registerTime == null) {
        break missingId;
      }

      // profile_function_view uses the same ID name, but each binding searches only within its own
      // root, so the two do not clash.
      id = R.id.streak_days;
      TextView streakDays = ViewBindings.findChildViewById(rootView, id);
      if (streakDays == null) {
        break missingId;
      }

      id = R.id.user_level;
      TextView userLevel = ViewBindings.findChildViewById(rootView, id);
      if (userLevel == null) {
        break missingId;
      }

      return new ProfileExtraViewBinding((LinearLayout) rootView, cardLevel, energyLayout,
          extraView, happyMotion, listenDuration, registerTime, streakDays, userLevel);
    }
    // id is whatever was set just before the failed check; the root itself never reaches this
    // path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
