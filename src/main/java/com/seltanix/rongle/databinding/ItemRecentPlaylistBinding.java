/*
 * Gives typed access to the item_recent_playlist layout, whose root is a MaterialCardView. inflate
 * builds the tree and passes its root to bind. bind treats that root as cardContent, then finds
 * the eight other views by ID among its descendants and throws on the first one that is absent.
 * The resulting holder keeps the root twice: once privately for getRoot, and once as the public
 * cardContent field.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.seltanix.rongle.R;

public final class ItemRecentPlaylistBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Same object as the root: bind assigns the root view here rather than searching for it.
   */
  @NonNull
  public final MaterialCardView cardContent;

  @NonNull
  public final ShapeableImageView ivAvatar0;

  @NonNull
  public final ImageView ivBg;

  @NonNull
  public final ImageView ivCheck;

  /**
   * Typed as CardView. The lookup result is cast to this type, so the view with ID iv_left_badge
   * must be a CardView or a subclass of it.
   */
  @NonNull
  public final CardView ivLeftBadge;

  @NonNull
  public final ImageView ivRoute;

  @NonNull
  public final TextView tvLeft;

  @NonNull
  public final TextView tvPlaylistCount;

  @NonNull
  public final TextView tvPlaylistTitle;

  /**
   * Reached only from bind, once all lookups have succeeded.
   */
  private ItemRecentPlaylistBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardContent, @NonNull ShapeableImageView ivAvatar0,
      @NonNull ImageView ivBg, @NonNull ImageView ivCheck, @NonNull CardView ivLeftBadge,
      @NonNull ImageView ivRoute, @NonNull TextView tvLeft, @NonNull TextView tvPlaylistCount,
      @NonNull TextView tvPlaylistTitle) {
    this.rootView = rootView;
    this.cardContent = cardContent;
    this.ivAvatar0 = ivAvatar0;
    this.ivBg = ivBg;
    this.ivCheck = ivCheck;
    this.ivLeftBadge = ivLeftBadge;
    this.ivRoute = ivRoute;
    this.tvLeft = tvLeft;
    this.tvPlaylistCount = tvPlaylistCount;
    this.tvPlaylistTitle = tvPlaylistTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecentPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecentPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_recent_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecentPlaylistBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The cast below throws ClassCastException for a root that is not a MaterialCardView, before
    // any ID is set, so that failure never reaches the missing-ID message.
    missingId: {
      MaterialCardView cardContent = (MaterialCardView) rootView;

      id = R.id.iv_avatar0;
      ShapeableImageView ivAvatar0 = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar0 == null) {
        break missingId;
      }

      id = R.id.iv_bg;
      ImageView ivBg = ViewBindings.findChildViewById(rootView, id);
      if (ivBg == null) {
        break missingId;
      }

      id = R.id.iv_check;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.iv_left_badge;
      CardView ivLeftBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivLeftBadge == null) {
        break missingId;
      }

      id = R.id.iv_route;
      ImageView ivRoute = ViewBindings.findChildViewById(rootView, id);
      if (ivRoute == null) {
        break missingId;
      }

      id = R.id.tv_left;
      TextView tvLeft = ViewBindings.findChildViewById(rootView, id);
      if (tvLeft == null) {
        break missingId;
      }

      id = R.id.tv_playlistCount;
      TextView tvPlaylistCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistCount == null) {
        break missingId;
      }

      id = R.id.tv_playlistTitle;
      TextView tvPlaylistTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistTitle == null) {
        break missingId;
      }

      return new ItemRecentPlaylistBinding((MaterialCardView) rootView, cardContent, ivAvatar0,
          ivBg, ivCheck, ivLeftBadge, ivRoute, tvLeft, tvPlaylistCount, tvPlaylistTitle);
    }
    // Reached only through a break. id is the first ID, in lookup order, whose view was not found;
    // for example, R.id.iv_route if the avatar, background, check and badge views were all
    // present.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
