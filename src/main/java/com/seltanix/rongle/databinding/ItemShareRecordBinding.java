/*
 * Binds the item_share_record layout, a MaterialCardView root holding a CardView and seven
 * TextViews found by ID. inflate builds the tree and delegates to bind. bind looks the views up in
 * field order and returns a holder whose fields are final and non-null. A missing ID aborts with a
 * NullPointerException that names it.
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
import com.seltanix.rongle.R;

public final class ItemShareRecordBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final CardView cardType;

  @NonNull
  public final TextView tvArtist;

  @NonNull
  public final TextView tvPlaylistMeta;

  @NonNull
  public final TextView tvPlaylistName;

  @NonNull
  public final TextView tvSongName;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvType;

  /**
   * Private, and every instance comes from bind, so the non-null annotations hold by construction.
   */
  private ItemShareRecordBinding(@NonNull MaterialCardView rootView, @NonNull CardView cardType,
      @NonNull TextView tvArtist, @NonNull TextView tvPlaylistMeta,
      @NonNull TextView tvPlaylistName, @NonNull TextView tvSongName, @NonNull TextView tvTime,
      @NonNull TextView tvTitle, @NonNull TextView tvType) {
    this.rootView = rootView;
    this.cardType = cardType;
    this.tvArtist = tvArtist;
    this.tvPlaylistMeta = tvPlaylistMeta;
    this.tvPlaylistName = tvPlaylistName;
    this.tvSongName = tvSongName;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.tvType = tvType;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemShareRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemShareRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_share_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemShareRecordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: every null lookup jumps to the code after it, and the return inside is the
    // only way to leave normally.
    missingId: {
      // Each id assignment precedes its lookup so that, after a break, id names exactly the view
      // that was missing.
      id = R.id.card_type;
      CardView cardType = ViewBindings.findChildViewById(rootView, id);
      if (cardType == null) {
        break missingId;
      }

      id = R.id.tv_artist;
      TextView tvArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvArtist == null) {
        break missingId;
      }

      id = R.id.tv_playlist_meta;
      TextView tvPlaylistMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistMeta == null) {
        break missingId;
      }

      id = R.id.tv_playlist_name;
      TextView tvPlaylistName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistName == null) {
        break missingId;
      }

      id = R.id.tv_song_name;
      TextView tvSongName = ViewBindings.findChildViewById(rootView, id);
      if (tvSongName == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // tv_title is also looked up by ItemQualityOptionBinding. IDs may repeat across layouts
      // because each search is confined to this root's descendants.
      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_type;
      TextView tvType = ViewBindings.findChildViewById(rootView, id);
      if (tvType == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView here, after all lookups. A root of another type
      // therefore fails only once every child has been found.
      return new ItemShareRecordBinding((MaterialCardView) rootView, cardType, tvArtist,
          tvPlaylistMeta, tvPlaylistName, tvSongName, tvTime, tvTitle, tvType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
