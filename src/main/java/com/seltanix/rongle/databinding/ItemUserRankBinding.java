/*
 * Turns the item_user_rank layout into one object holding typed references to its views. inflate
 * builds the view tree and passes its root to bind. bind looks up fourteen required descendants in
 * a fixed order and passes them to the private constructor. A fifteenth field, rlLayout, is the
 * root itself rather than a found child. The first id that cannot be found is reported in a
 * NullPointerException, and the root must be a RelativeLayout.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class ItemUserRankBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialCardView cardLevel;

  @NonNull
  public final LinearLayout centerLayout;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView fansCount;

  @NonNull
  public final TextView followCount;

  /**
   * Typed as a MaterialCardView, so code using this field gets the card itself, not an ImageView.
   */
  @NonNull
  public final MaterialCardView ivAvatar;

  @NonNull
  public final LinearLayout leftText;

  @NonNull
  public final TextView number;

  @NonNull
  public final TextView punchDaysCount;

  @NonNull
  public final TextView punchDaysLabel;

  /**
   * Not found by id: bind fills it by casting the root, so it equals getRoot().
   */
  @NonNull
  public final RelativeLayout rlLayout;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvAmountLabel;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView userLevel;

  private ItemUserRankBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialCardView cardLevel, @NonNull LinearLayout centerLayout,
      @NonNull ImageView cover, @NonNull TextView fansCount, @NonNull TextView followCount,
      @NonNull MaterialCardView ivAvatar, @NonNull LinearLayout leftText, @NonNull TextView number,
      @NonNull TextView punchDaysCount, @NonNull TextView punchDaysLabel,
      @NonNull RelativeLayout rlLayout, @NonNull TextView tvAmount, @NonNull TextView tvAmountLabel,
      @NonNull TextView tvNickname, @NonNull TextView userLevel) {
    this.rootView = rootView;
    this.cardLevel = cardLevel;
    this.centerLayout = centerLayout;
    this.cover = cover;
    this.fansCount = fansCount;
    this.followCount = followCount;
    this.ivAvatar = ivAvatar;
    this.leftText = leftText;
    this.number = number;
    this.punchDaysCount = punchDaysCount;
    this.punchDaysLabel = punchDaysLabel;
    this.rlLayout = rlLayout;
    this.tvAmount = tvAmount;
    this.tvAmountLabel = tvAmountLabel;
    this.tvNickname = tvNickname;
    this.userLevel = userLevel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserRankBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root gets no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserRankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens through addView, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_user_rank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserRankBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so the code after this block reports whichever view was
    // missing first. Later ids in the list are never checked once one lookup fails.
    missingId: {
      id = R.id.card_level;
      MaterialCardView cardLevel = ViewBindings.findChildViewById(rootView, id);
      if (cardLevel == null) {
        break missingId;
      }

      id = R.id.center_layout;
      LinearLayout centerLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerLayout == null) {
        break missingId;
      }

      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.fans_count;
      TextView fansCount = ViewBindings.findChildViewById(rootView, id);
      if (fansCount == null) {
        break missingId;
      }

      id = R.id.follow_count;
      TextView followCount = ViewBindings.findChildViewById(rootView, id);
      if (followCount == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      MaterialCardView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.left_text;
      LinearLayout leftText = ViewBindings.findChildViewById(rootView, id);
      if (leftText == null) {
        break missingId;
      }

      id = R.id.number;
      TextView number = ViewBindings.findChildViewById(rootView, id);
      if (number == null) {
        break missingId;
      }

      id = R.id.punch_days_count;
      TextView punchDaysCount = ViewBindings.findChildViewById(rootView, id);
      if (punchDaysCount == null) {
        break missingId;
      }

      id = R.id.punch_days_label;
      TextView punchDaysLabel = ViewBindings.findChildViewById(rootView, id);
      if (punchDaysLabel == null) {
        break missingId;
      }

      // This cast does not update id. A root that is not a RelativeLayout throws
      // ClassCastException here, after ten lookups have passed, and no missing-id message is
      // built.
      RelativeLayout rlLayout = (RelativeLayout) rootView;

      id = R.id.tv_amount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tv_amount_label;
      TextView tvAmountLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAmountLabel == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.user_level;
      TextView userLevel = ViewBindings.findChildViewById(rootView, id);
      if (userLevel == null) {
        break missingId;
      }

      // Casts rootView again, so the private rootView and the public rlLayout hold the same view.
      return new ItemUserRankBinding((RelativeLayout) rootView, cardLevel, centerLayout, cover,
          fansCount, followCount, ivAvatar, leftText, number, punchDaysCount, punchDaysLabel,
          rlLayout, tvAmount, tvAmountLabel, tvNickname, userLevel);
    }
    // getResourceName turns the int id into a readable name such as package:id/user_level. That is
    // the reported name when every lookup except the last has succeeded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
