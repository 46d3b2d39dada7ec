/*
 * Provides typed fields for one item_playlist row: a RelativeLayout root containing a content
 * card, a cover image, two "more" icons, and title and count labels. A caller obtains an instance
 * only through inflate or bind. bind looks up six children in a fixed order and builds the binding
 * only when all six exist; otherwise it throws an exception naming the first absent id. The caller
 * attaches the root when attachToParent is false.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.seltanix.rongle.R;

public final class ItemPlaylistBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialCardView cardContent;

  @NonNull
  public final ShapeableImageView ivCover;

  @NonNull
  public final ImageView ivMore;

  /**
   * This icon is a separate view with its own id, iv_more_gone, so it can be shown or hidden
   * independently of ivMore.
   */
  @NonNull
  public final ImageView ivMoreGone;

  @NonNull
  public final TextView tvPlaylistCount;

  @NonNull
  public final TextView tvPlaylistTitle;

  /**
   * The constructor is private, so bind is the only way in, and it runs only after every lookup
   * has passed.
   */
  private ItemPlaylistBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialCardView cardContent, @NonNull ShapeableImageView ivCover,
      @NonNull ImageView ivMore, @NonNull ImageView ivMoreGone, @NonNull TextView tvPlaylistCount,
      @NonNull TextView tvPlaylistTitle) {
    this.rootView = rootView;
    this.cardContent = cardContent;
    this.ivCover = ivCover;
    this.ivMore = ivMore;
    this.ivMoreGone = ivMoreGone;
    this.tvPlaylistCount = tvPlaylistCount;
    this.tvPlaylistTitle = tvPlaylistTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the row is not attached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying the parent with attachToRoot false lets the inflater create layout params that
    // match the parent, while the actual attach waits for the check below; attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlaylistBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in the order card_content, iv_cover, iv_more, iv_more_gone,
    // tv_playlistCount, tv_playlistTitle; for example, if only the two text views are absent, the
    // loop stops at tv_playlistCount and that is the id reported.
    missingId: {
      id = R.id.card_content;
      MaterialCardView cardContent = ViewBindings.findChildViewById(rootView, id);
      if (cardContent == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ShapeableImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_more;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.iv_more_gone;
      ImageView ivMoreGone = ViewBindings.findChildViewById(rootView, id);
      if (ivMoreGone == null) {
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

      // The root must be a RelativeLayout for this cast to succeed.
      return new ItemPlaylistBinding((RelativeLayout) rootView, cardContent, ivCover, ivMore,
          ivMoreGone, tvPlaylistCount, tvPlaylistTitle);
    }
    // id still holds the failed lookup's id, and getResourceName turns it into the readable
    // resource name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
