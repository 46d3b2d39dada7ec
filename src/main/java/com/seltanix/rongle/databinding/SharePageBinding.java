/*
 * Maps the share_page layout, a RelativeLayout root, onto eight typed children: cover images, a QR
 * image with its loading indicator, a platform list and two text views. Callers get an instance
 * only through inflate or bind. inflate hands its root to bind, which resolves the children in
 * declaration order and throws on the first id it cannot find. Every field is final and non-null
 * once construction returns.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.seltanix.rongle.R;

public final class SharePageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView bgCover;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final LinearLayout ivLayout;

  @NonNull
  public final ImageView ivQr;

  @NonNull
  public final CircularProgressIndicator pbQrLoading;

  @NonNull
  public final RecyclerView rvSharePlatform;

  @NonNull
  public final TextView tvSongArtist;

  @NonNull
  public final TextView tvSongName;

  private SharePageBinding(@NonNull RelativeLayout rootView, @NonNull ImageView bgCover,
      @NonNull ImageView ivCover, @NonNull LinearLayout ivLayout, @NonNull ImageView ivQr,
      @NonNull CircularProgressIndicator pbQrLoading, @NonNull RecyclerView rvSharePlatform,
      @NonNull TextView tvSongArtist, @NonNull TextView tvSongName) {
    this.rootView = rootView;
    this.bgCover = bgCover;
    this.ivCover = ivCover;
    this.ivLayout = ivLayout;
    this.ivQr = ivQr;
    this.pbQrLoading = pbQrLoading;
    this.rvSharePlatform = rvSharePlatform;
    this.tvSongArtist = tvSongArtist;
    this.tvSongName = tvSongName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SharePageBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the view tree unattached; the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SharePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only supplies layout params; the view is attached below, after inflation,
    // and only when requested.
    View root = inflater.inflate(R.layout.share_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SharePageBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id so the error can name it.
    int id;
    missingId: {
      // id is reassigned before every lookup so that a break carries the failing id out of the
      // block; its value is read only after the block ends.
      id = R.id.bg_cover;
      ImageView bgCover = ViewBindings.findChildViewById(rootView, id);
      if (bgCover == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_layout;
      LinearLayout ivLayout = ViewBindings.findChildViewById(rootView, id);
      if (ivLayout == null) {
        break missingId;
      }

      id = R.id.iv_qr;
      ImageView ivQr = ViewBindings.findChildViewById(rootView, id);
      if (ivQr == null) {
        break missingId;
      }

      id = R.id.pb_qr_loading;
      // findChildViewById takes its return type from the assigned variable, so a view with this id
      // of another class throws ClassCastException instead of the missing-view error.
      CircularProgressIndicator pbQrLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbQrLoading == null) {
        break missingId;
      }

      id = R.id.rv_share_platform;
      RecyclerView rvSharePlatform = ViewBindings.findChildViewById(rootView, id);
      if (rvSharePlatform == null) {
        break missingId;
      }

      // Example: if the first six lookups succeed and this one returns null, id stays
      // R.id.tv_song_artist and tvSongName is never searched.
      id = R.id.tv_song_artist;
      TextView tvSongArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvSongArtist == null) {
        break missingId;
      }

      id = R.id.tv_song_name;
      TextView tvSongName = ViewBindings.findChildViewById(rootView, id);
      if (tvSongName == null) {
        break missingId;
      }

      // The final cast requires share_page's root to be a RelativeLayout.
      return new SharePageBinding((RelativeLayout) rootView, bgCover, ivCover, ivLayout, ivQr,
          pbQrLoading, rvSharePlatform, tvSongArtist, tvSongName);
    }
    // getResourceName turns the integer id into a readable package:id/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
