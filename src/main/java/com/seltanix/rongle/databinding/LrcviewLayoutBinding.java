/*
 * Wraps the view tree of the lrcview_layout resource so callers reach its views through typed
 * final fields instead of repeated id lookups. Both inflate paths end in bind. bind searches the
 * tree once per id, casts each hit to its field type, and fails with a NullPointerException naming
 * the first id it cannot find. The object holds plain references and does no later lookups, so its
 * fields match the tree it was bound to and no other.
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
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.LyricView;

public final class LrcviewLayoutBinding implements ViewBinding {
  /**
   * The inflated top-level view. The content field holds this same object, because bind never
   * searches for content and passes the root in its place.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView artist;

  @NonNull
  public final RelativeLayout bottomActions;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final RelativeLayout content1;

  @NonNull
  public final ImageView coverBg;

  @NonNull
  public final MaterialCardView coverContent;

  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final MaterialCardView lrcStyle;

  /**
   * Typed as the app's own LyricView, so the view under lyric_view must be that class or a
   * subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final LyricView lyricView;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView share;

  @NonNull
  public final MaterialCardView shareContent;

  @NonNull
  public final MaterialCardView translateContent;

  @NonNull
  public final CircularProgressIndicator translateLoading;

  private LrcviewLayoutBinding(@NonNull RelativeLayout rootView, @NonNull TextView artist,
      @NonNull RelativeLayout bottomActions, @NonNull RelativeLayout content,
      @NonNull RelativeLayout content1, @NonNull ImageView coverBg,
      @NonNull MaterialCardView coverContent, @NonNull ImageView coverImage,
      @NonNull MaterialCardView lrcStyle, @NonNull LyricView lyricView, @NonNull TextView name,
      @NonNull ImageView share, @NonNull MaterialCardView shareContent,
      @NonNull MaterialCardView translateContent,
      @NonNull CircularProgressIndicator translateLoading) {
    this.rootView = rootView;
    this.artist = artist;
    this.bottomActions = bottomActions;
    this.content = content;
    this.content1 = content1;
    this.coverBg = coverBg;
    this.coverContent = coverContent;
    this.coverImage = coverImage;
    this.lrcStyle = lrcStyle;
    this.lyricView = lyricView;
    this.name = name;
    this.share = share;
    this.shareContent = shareContent;
    this.translateContent = translateContent;
    this.translateLoading = translateLoading;
  }

  /**
   * Returns the root with its narrowed RelativeLayout type, so callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LrcviewLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the layout's root are not applied at inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LrcviewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the inflated root. With true it would return the parent,
    // and bind would then search the wrong view. The parent still supplies layout params.
    View root = inflater.inflate(R.layout.lrcview_layout, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LrcviewLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error below.
    int id;
    missingId: {
      id = R.id.artist;
      // findChildViewById searches only below rootView and returns null when rootView is not a
      // ViewGroup, so in that case artist is the id reported.
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.bottom_actions;
      RelativeLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      // The root is cast here rather than searched for. A root of another type throws
      // ClassCastException at this step, after artist and bottom_actions were found but before any
      // later id is checked.
      RelativeLayout content = (RelativeLayout) rootView;

      id = R.id.content1;
      RelativeLayout content1 = ViewBindings.findChildViewById(rootView, id);
      if (content1 == null) {
        break missingId;
      }

      id = R.id.cover_bg;
      ImageView coverBg = ViewBindings.findChildViewById(rootView, id);
      if (coverBg == null) {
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

      id = R.id.lrc_style;
      MaterialCardView lrcStyle = ViewBindings.findChildViewById(rootView, id);
      if (lrcStyle == null) {
        break missingId;
      }

      id = R.id.lyric_view;
      LyricView lyricView = ViewBindings.findChildViewById(rootView, id);
      if (lyricView == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.share;
      ImageView share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.share_content;
      MaterialCardView shareContent = ViewBindings.findChildViewById(rootView, id);
      if (shareContent == null) {
        break missingId;
      }

      id = R.id.translate_content;
      MaterialCardView translateContent = ViewBindings.findChildViewById(rootView, id);
      if (translateContent == null) {
        break missingId;
      }

      id = R.id.translate_loading;
      CircularProgressIndicator translateLoading = ViewBindings.findChildViewById(rootView, id);
      if (translateLoading == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. This cast repeats the one already made
      // for content.
      return new LrcviewLayoutBinding((RelativeLayout) rootView, artist, bottomActions, content,
          content1, coverBg, coverContent, coverImage, lrcStyle, lyricView, name, share,
          shareContent, translateContent, translateLoading);
    }
    // Example: if cover_bg and share are both missing, the lookups stop at cover_bg, so only
    // cover_bg's resource name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
