/*
 * Inflates or wraps the card_new_item layout and keeps typed references to its MaterialCardView
 * root and seven child views, so callers read fields instead of searching by id. Both inflate
 * overloads end in bind. Bind looks up every child, throws on the first one it cannot find, and
 * only then builds an instance through the private constructor. Once built, every field is final
 * and non-null and points into the one view tree that getRoot returns.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.seltanix.rongle.R;

public final class CardNewItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView artist;

  @NonNull
  public final MaterialCardView cardQuality;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ShapeableImageView ivCover;

  @NonNull
  public final ShapeableImageView ivTypeIcon;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView tvQuality;

  private CardNewItemBinding(@NonNull MaterialCardView rootView, @NonNull TextView artist,
      @NonNull MaterialCardView cardQuality, @NonNull CardView cardView,
      @NonNull ShapeableImageView ivCover, @NonNull ShapeableImageView ivTypeIcon,
      @NonNull TextView name, @NonNull TextView tvQuality) {
    this.rootView = rootView;
    this.artist = artist;
    this.cardQuality = cardQuality;
    this.cardView = cardView;
    this.ivCover = ivCover;
    this.ivTypeIcon = ivTypeIcon;
    this.name = name;
    this.tvQuality = tvQuality;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CardNewItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attach set to false, the root stays detached and its layout params
    // come from the XML alone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardNewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater with attachToRoot false, so the parent supplies layout
    // params but the call still returns this layout's own root; with true the parent would be
    // returned and passed to bind instead. When attachToParent is true, parent must be non-null,
    // or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.card_new_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardNewItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The checks run in field order, and each one stores its id before the lookup. If both artist
    // and name are absent, the block breaks at artist with id still holding R.id.artist, and the
    // message names artist.
    missingId: {
      id = R.id.artist;
      // The result is assigned to a TextView, which adds a checked cast. A view that exists under
      // this id but is of another class throws a ClassCastException here instead of reaching the
      // missing-view message.
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.card_quality;
      MaterialCardView cardQuality = ViewBindings.findChildViewById(rootView, id);
      if (cardQuality == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ShapeableImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_type_icon;
      ShapeableImageView ivTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTypeIcon == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.tv_quality;
      TextView tvQuality = ViewBindings.findChildViewById(rootView, id);
      if (tvQuality == null) {
        break missingId;
      }

      // The cast throws a ClassCastException unless rootView is a MaterialCardView, so bind
      // accepts only this layout's root and not a container that holds it.
      return new CardNewItemBinding((MaterialCardView) rootView, artist, cardQuality, cardView,
          ivCover, ivTypeIcon, name, tvQuality);
    }
    // Turns the numeric id into its full resource name so the exception message shows a readable
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
