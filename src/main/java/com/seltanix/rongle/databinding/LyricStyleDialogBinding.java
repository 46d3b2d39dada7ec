/*
 * Binds the lyric_style_dialog layout: a LinearLayout root plus eighteen child views, each found
 * once by id and held in a final field. bind checks the ids in a fixed order, from
 * card_current_decrease down to tv_title, and stops at the first missing one. inflate only builds
 * the tree and hands it to bind. The four cards, three align images, three align rows, two
 * RecyclerViews and six text views are independent lookups, and none depends on another being
 * present.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class LyricStyleDialogBinding implements ViewBinding {
  /**
   * Cast to LinearLayout only after every child lookup passes, so a root of another type surfaces
   * as ClassCastException rather than as a missing id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView cardCurrentDecrease;

  @NonNull
  public final MaterialCardView cardCurrentIncrease;

  @NonNull
  public final MaterialCardView cardNextDecrease;

  @NonNull
  public final MaterialCardView cardNextIncrease;

  @NonNull
  public final ImageView ivAlignCenter;

  @NonNull
  public final ImageView ivAlignLeft;

  @NonNull
  public final ImageView ivAlignRight;

  @NonNull
  public final LinearLayout llAlignCenter;

  @NonNull
  public final LinearLayout llAlignLeft;

  @NonNull
  public final LinearLayout llAlignRight;

  /**
   * Both RecyclerViews are handed over with no adapter or layout manager set here, so the caller
   * has to attach those before either list shows anything.
   */
  @NonNull
  public final RecyclerView rvCurrentLyricColor;

  @NonNull
  public final RecyclerView rvNextLyricColor;

  @NonNull
  public final TextView tvAlignCenter;

  @NonNull
  public final TextView tvAlignLeft;

  @NonNull
  public final TextView tvAlignRight;

  @NonNull
  public final TextView tvCurrentLyricSize;

  @NonNull
  public final TextView tvNextLyricSize;

  @NonNull
  public final TextView tvTitle;

  /**
   * Takes views that are already resolved and non-null. Being private, it is reached only through
   * bind, which is what guarantees those arguments.
   */
  private LyricStyleDialogBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView cardCurrentDecrease,
      @NonNull MaterialCardView cardCurrentIncrease,
      @NonNull MaterialCardView cardNextDecrease,
      @NonNull MaterialCardView cardNextIncrease,
      @NonNull ImageView ivAlignCenter,
      @NonNull ImageView ivAlignLeft,
      @NonNull ImageView ivAlignRight,
      @NonNull LinearLayout llAlignCenter,
      @NonNull LinearLayout llAlignLeft,
      @NonNull LinearLayout llAlignRight,
      @NonNull RecyclerView rvCurrentLyricColor,
      @NonNull RecyclerView rvNextLyricColor,
      @NonNull TextView tvAlignCenter,
      @NonNull TextView tvAlignLeft,
      @NonNull TextView tvAlignRight,
      @NonNull TextView tvCurrentLyricSize,
      @NonNull TextView tvNextLyricSize,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cardCurrentDecrease = cardCurrentDecrease;
    this.cardCurrentIncrease = cardCurrentIncrease;
    this.cardNextDecrease = cardNextDecrease;
    this.cardNextIncrease = cardNextIncrease;
    this.ivAlignCenter = ivAlignCenter;
    this.ivAlignLeft = ivAlignLeft;
    this.ivAlignRight = ivAlignRight;
    this.llAlignCenter = llAlignCenter;
    this.llAlignLeft = llAlignLeft;
    this.llAlignRight = llAlignRight;
    this.rvCurrentLyricColor = rvCurrentLyricColor;
    this.rvNextLyricColor = rvNextLyricColor;
    this.tvAlignCenter = tvAlignCenter;
    this.tvAlignLeft = tvAlignLeft;
    this.tvAlignRight = tvAlignRight;
    this.tvCurrentLyricSize = tvCurrentLyricSize;
    this.tvNextLyricSize = tvNextLyricSize;
    this.tvTitle = tvTitle;
  }

  /**
   * The narrowed return type lets callers use LinearLayout methods on the root without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LyricStyleDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the layout's root are dropped at inflation. Use
    // the three-argument overload with a parent when those sizes matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LyricStyleDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value as the inflated root rather than the parent, which bind relies
    // on.
    View root = inflater.inflate(R.layout.lyric_style_dialog, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LyricStyleDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error below.
    int id;
    missingId: {
      id = R.id.card_current_decrease;
      // The result is cast to MaterialCardView on assignment, so a view of another class under
      // this id throws ClassCastException here instead of being reported as missing.
      MaterialCardView cardCurrentDecrease = ViewBindings.findChildViewById(rootView, id);
      if (cardCurrentDecrease == null) {
        break missingId;
      }

      id = R.id.card_current_increase;
      MaterialCardView cardCurrentIncrease = ViewBindings.findChildViewById(rootView, id);
      if (cardCurrentIncrease == null) {
        break missingId;
      }

      id = R.id.card_next_decrease;
      MaterialCardView cardNextDecrease = ViewBindings.findChildViewById(rootView, id);
      if (cardNextDecrease == null) {
        break missingId;
      }

      id = R.id.card_next_increase;
      MaterialCardView cardNextIncrease = ViewBindings.findChildViewById(rootView, id);
      if (cardNextIncrease == null) {
        break missingId;
      }

      id = R.id.iv_align_center;
      // Example of the order: if iv_align_left and iv_align_center are both absent,
      // iv_align_center is checked first and is the one named in the message.
      ImageView ivAlignCenter = ViewBindings.findChildViewById(rootView, id);
      if (ivAlignCenter == null) {
        break missingId;
      }

      id = R.id.iv_align_left;
      ImageView ivAlignLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivAlignLeft == null) {
        break missingId;
      }

      id = R.id.iv_align_right;
      ImageView ivAlignRight = ViewBindings.findChildViewById(rootView, id);
      if (ivAlignRight == null) {
        break missingId;
      }

      id = R.id.ll_align_center;
      LinearLayout llAlignCenter = ViewBindings.findChildViewById(rootView, id);
      if (llAlignCenter == null) {
        break missingId;
      }

      id = R.id.ll_align_left;
      LinearLayout llAlignLeft = ViewBindings.findChildViewById(rootView, id);
      if (llAlignLeft == null) {
        break missingId;
      }

      id = R.id.ll_align_right;
      LinearLayout llAlignRight = ViewBindings.findChildViewById(rootView, id);
      if (llAlignRight == null) {
        break missingId;
      }

      id = R.id.rv_current_lyric_color;
      // Like every lookup here, this matches the id at any depth below the root, not only among
      // direct children.
      RecyclerView rvCurrentLyricColor = ViewBindings.findChildViewById(rootView, id);
      if (rvCurrentLyricColor == null) {
        break missingId;
      }

      id = R.id.rv_next_lyric_color;
      RecyclerView rvNextLyricColor = ViewBindings.findChildViewById(rootView, id);
      if (rvNextLyricColor == null) {
        break missingId;
      }

      id = R.id.tv_align_center;
      TextView tvAlignCenter = ViewBindings.findChildViewById(rootView, id);
      if (tvAlignCenter == null) {
        break missingId;
      }

      id = R.id.tv_align_left;
      TextView tvAlignLeft = ViewBindings.findChildViewById(rootView, id);
      if (tvAlignLeft == null) {
        break missingId;
      }

      id = R.id.tv_align_right;
      TextView tvAlignRight = ViewBindings.findChildViewById(rootView, id);
      if (tvAlignRight == null) {
        break missingId;
      }

      id = R.id.tv_current_lyric_size;
      TextView tvCurrentLyricSize = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentLyricSize == null) {
        break missingId;
      }

      id = R.id.tv_next_lyric_size;
      TextView tvNextLyricSize = ViewBindings.findChildViewById(rootView, id);
      if (tvNextLyricSize == null) {
        break missingId;
      }

      id = R.id.tv_title;
      // This is the last lookup. When tv_title is the only absent id, the seventeen views found
      // before it are discarded along with the exception.
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order exactly. The root cast is the only
      // step left that can fail.
      return new LyricStyleDialogBinding((LinearLayout) rootView, cardCurrentDecrease,
          cardCurrentIncrease, cardNextDecrease, cardNextIncrease, ivAlignCenter, ivAlignLeft,
          ivAlignRight, llAlignCenter, llAlignLeft, llAlignRight, rvCurrentLyricColor,
          rvNextLyricColor, tvAlignCenter, tvAlignLeft, tvAlignRight, tvCurrentLyricSize,
          tvNextLyricSize, tvTitle);
    }
    // getResourceName gives the full package:type/name form of the id, so the message points at
    // the layout entry rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
