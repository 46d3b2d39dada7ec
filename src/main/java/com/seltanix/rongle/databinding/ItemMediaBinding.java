/*
 * Holds typed references to the views of one item_media row: a RelativeLayout root containing
 * cover and route images, name, artist and serial-number text, a count badge, and several icons
 * and nested layouts. A caller calls inflate, or calls bind on an existing root view; bind
 * resolves fifteen children by id and takes the root itself as the seventeenth reference. The
 * constructor only runs after every lookup succeeds, so every public field is non-null from then
 * on. A missing id ends the lookups at once and raises an exception that names that id.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.seltanix.rongle.R;

public final class ItemMediaBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView SerialNumber;

  @NonNull
  public final TextView artist;

  @NonNull
  public final CardView cardCount;

  @NonNull
  public final MaterialCardView cardImage;

  @NonNull
  public final LinearLayout centerLayout;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final ImageView earphone;

  @NonNull
  public final LinearLayout iconLayout;

  @NonNull
  public final ImageView iconMore;

  @NonNull
  public final ImageView iconPlay;

  @NonNull
  public final ShapeableImageView ivRoute;

  @NonNull
  public final LinearLayout leftText;

  @NonNull
  public final ImageView likeIcon;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView opeIcon;

  /**
   * This field is the same object as rootView and as the value returned by getRoot; it is not a
   * separate child view.
   */
  @NonNull
  public final RelativeLayout rlLayout;

  @NonNull
  public final TextView tvCount;

  /**
   * The constructor is private, so bind is the only place that builds instances, and only after
   * all lookups have passed.
   */
  private ItemMediaBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView SerialNumber, @NonNull TextView artist, @NonNull CardView cardCount,
      @NonNull MaterialCardView cardImage, @NonNull LinearLayout centerLayout,
      @NonNull ImageView cover, @NonNull ImageView earphone, @NonNull LinearLayout iconLayout,
      @NonNull ImageView iconMore, @NonNull ImageView iconPlay,
      @NonNull ShapeableImageView ivRoute, @NonNull LinearLayout leftText,
      @NonNull ImageView likeIcon, @NonNull TextView name, @NonNull ImageView opeIcon,
      @NonNull RelativeLayout rlLayout, @NonNull TextView tvCount) {
    this.rootView = rootView;
    this.SerialNumber = SerialNumber;
    this.artist = artist;
    this.cardCount = cardCount;
    this.cardImage = cardImage;
    this.centerLayout = centerLayout;
    this.cover = cover;
    this.earphone = earphone;
    this.iconLayout = iconLayout;
    this.iconMore = iconMore;
    this.iconPlay = iconPlay;
    this.ivRoute = ivRoute;
    this.leftText = leftText;
    this.likeIcon = likeIcon;
    this.name = name;
    this.opeIcon = opeIcon;
    this.rlLayout = rlLayout;
    this.tvCount = tvCount;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching; the returned root has no parent until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent here while passing false lets the root's width and height attributes become
    // layout params for that parent type, and leaves attaching to the next lines; a true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMediaBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in a fixed order, Serial_Number first and tv_Count last, and each one
    // overwrites id before it is tried; so if both cover and name are absent, the loop stops at
    // cover and the message names cover. A view found under the right id but of a different class
    // fails at assignment with ClassCastException rather than reaching this block's exit.
    missingId: {
      id = R.id.Serial_Number;
      TextView SerialNumber = ViewBindings.findChildViewById(rootView, id);
      if (SerialNumber == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.card_count;
      CardView cardCount = ViewBindings.findChildViewById(rootView, id);
      if (cardCount == null) {
        break missingId;
      }

      id = R.id.card_image;
      MaterialCardView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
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

      id = R.id.earphone;
      ImageView earphone = ViewBindings.findChildViewById(rootView, id);
      if (earphone == null) {
        break missingId;
      }

      id = R.id.icon_layout;
      LinearLayout iconLayout = ViewBindings.findChildViewById(rootView, id);
      if (iconLayout == null) {
        break missingId;
      }

      id = R.id.icon_more;
      ImageView iconMore = ViewBindings.findChildViewById(rootView, id);
      if (iconMore == null) {
        break missingId;
      }

      id = R.id.icon_play;
      ImageView iconPlay = ViewBindings.findChildViewById(rootView, id);
      if (iconPlay == null) {
        break missingId;
      }

      id = R.id.iv_route;
      ShapeableImageView ivRoute = ViewBindings.findChildViewById(rootView, id);
      if (ivRoute == null) {
        break missingId;
      }

      id = R.id.left_text;
      LinearLayout leftText = ViewBindings.findChildViewById(rootView, id);
      if (leftText == null) {
        break missingId;
      }

      id = R.id.like_icon;
      ImageView likeIcon = ViewBindings.findChildViewById(rootView, id);
      if (likeIcon == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.ope_icon;
      ImageView opeIcon = ViewBindings.findChildViewById(rootView, id);
      if (opeIcon == null) {
        break missingId;
      }

      // The row's RelativeLayout is the root itself, so it is taken by casting rather than by a
      // search. The descendant search used for the other fields would not match the root's own id.
      RelativeLayout rlLayout = (RelativeLayout) rootView;

      // tv_Count is checked after the root cast, so its lookup is still the last one that can stop
      // the block.
      id = R.id.tv_Count;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      return new ItemMediaBinding((RelativeLayout) rootView, SerialNumber, artist, cardCount,
          cardImage, centerLayout, cover, earphone, iconLayout, iconMore, iconPlay, ivRoute,
          leftText, likeIcon, name, opeIcon, rlLayout, tvCount);
    }
    // The code reaches this point only through a break, with id set to the view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
