/*
 * Binds the music_ops layout, whose root is a MaterialCardView, and links two nested bindings for
 * its include_audio and include_content children. bind looks up each id in a fixed order. For the
 * two includes, it hands the found view straight to the child binding's own bind, so a failure
 * inside a child surfaces before the later ids in this class are checked. Any missing id here ends
 * in a NullPointerException that names it.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class MusicOpsBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView artist;

  @NonNull
  public final MaterialCardView coverContent;

  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final AudioStripBinding includeAudio;

  /**
   * Holds a MusicStripBinding rather than a view. The included ConstraintLayout is reached through
   * includeContent.getRoot(), and its eight rows through that binding's fields.
   */
  @NonNull
  public final MusicStripBinding includeContent;

  @NonNull
  public final ImageView ivLike;

  @NonNull
  public final MaterialCardView likeCard;

  @NonNull
  public final TextView name;

  private MusicOpsBinding(@NonNull MaterialCardView rootView, @NonNull TextView artist,
      @NonNull MaterialCardView coverContent, @NonNull ImageView coverImage,
      @NonNull AudioStripBinding includeAudio, @NonNull MusicStripBinding includeContent,
      @NonNull ImageView ivLike, @NonNull MaterialCardView likeCard, @NonNull TextView name) {
    this.rootView = rootView;
    this.artist = artist;
    this.coverContent = coverContent;
    this.coverImage = coverImage;
    this.includeAudio = includeAudio;
    this.includeContent = includeContent;
    this.ivLike = ivLike;
    this.likeCard = likeCard;
    this.name = name;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicOpsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MusicOpsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the card itself. A true attachToParent with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.music_ops, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MusicOpsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error below.
    int id;
    missingId: {
      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.cover_content;
      MaterialCardView coverContent = ViewBindings.findChildViewById(rootView, id);
      if (coverContent == null) {
        break missingId;
      }

      id = R.id.cover_image;
      ImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.include_audio;
      // Found as a plain View, since the child binding bound from it next decides what type it
      // must be.
      View includeAudio = ViewBindings.findChildViewById(rootView, id);
      if (includeAudio == null) {
        break missingId;
      }
      AudioStripBinding binding_includeAudio = AudioStripBinding.bind(includeAudio);

      id = R.id.include_content;
      View includeContent = ViewBindings.findChildViewById(rootView, id);
      if (includeContent == null) {
        break missingId;
      }
      // MusicStripBinding.bind casts this view to ConstraintLayout and searches it for eight ids,
      // so a missing row there throws its own NullPointerException before iv_like is looked up.
      MusicStripBinding binding_includeContent = MusicStripBinding.bind(includeContent);

      id = R.id.iv_like;
      ImageView ivLike = ViewBindings.findChildViewById(rootView, id);
      if (ivLike == null) {
        break missingId;
      }

      id = R.id.like_card;
      MaterialCardView likeCard = ViewBindings.findChildViewById(rootView, id);
      if (likeCard == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // Receives the two child binding objects, not the raw include views found above.
      return new MusicOpsBinding((MaterialCardView) rootView, artist, coverContent, coverImage,
          binding_includeAudio, binding_includeContent, ivLike, likeCard, name);
    }
    // The id left here may be an include itself but never a view inside one, because those
    // failures throw from the child's bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
