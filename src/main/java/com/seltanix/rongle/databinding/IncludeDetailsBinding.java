/*
 * Holds typed references to the views of the include_details layout so callers reach them without
 * repeated id lookups. Either inflate overload builds the view tree and hands its root to bind,
 * which looks up twenty child ids in turn and constructs the binding only when every one is found.
 * The first absent id stops the search and is reported by resource name in a NullPointerException,
 * so a layout edit that drops or renames any of these ids fails at bind time rather than at first
 * use. All fields are final, and the public fields and getRoot refer into the same inflated tree.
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

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.seltanix.rongle.R;

/**
 * Implements ViewBinding so code written against any binding can call getRoot; the root type is
 * RelativeLayout because bind casts the given view to that class.
 */
public final class IncludeDetailsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the interface's View return type
   * to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout backLinear1;

  @NonNull
  public final CollapsingToolbarLayout backLinear2;

  @NonNull
  public final MaterialCardView backLinear3;

  @NonNull
  public final MaterialCardView cardShare;

  @NonNull
  public final MaterialCardView cardState;

  @NonNull
  public final MaterialCardView coveLayout;

  @NonNull
  public final RelativeLayout coveRelativeLayout;

  @NonNull
  public final ImageView endClose;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ImageView ivOperate;

  @NonNull
  public final ImageView ivState;

  @NonNull
  public final LinearLayout ll1;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final RecyclerView musicList;

  @NonNull
  public final CircularProgressIndicator progressLoading;

  @NonNull
  public final AppBarLayout rvAppBarLayout;

  @NonNull
  public final TextView tvPlaylistCount;

  @NonNull
  public final TextView tvPlaylistTitle;

  @NonNull
  public final TextView tvPlaylistTitle0;

  @NonNull
  public final TextView tvState;

  /**
   * Private so instances come only from bind, which has already checked that every argument was
   * found under the same root; the constructor itself only stores references and checks nothing.
   */
  private IncludeDetailsBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout backLinear1,
      @NonNull CollapsingToolbarLayout backLinear2, @NonNull MaterialCardView backLinear3,
      @NonNull MaterialCardView cardShare, @NonNull MaterialCardView cardState,
      @NonNull MaterialCardView coveLayout, @NonNull RelativeLayout coveRelativeLayout,
      @NonNull ImageView endClose, @NonNull ImageView ivCover, @NonNull ImageView ivOperate,
      @NonNull ImageView ivState, @NonNull LinearLayout ll1, @NonNull LinearLayout loadingLayout,
      @NonNull RecyclerView musicList, @NonNull CircularProgressIndicator progressLoading,
      @NonNull AppBarLayout rvAppBarLayout, @NonNull TextView tvPlaylistCount,
      @NonNull TextView tvPlaylistTitle, @NonNull TextView tvPlaylistTitle0,
      @NonNull TextView tvState) {
    this.rootView = rootView;
    this.backLinear1 = backLinear1;
    this.backLinear2 = backLinear2;
    this.backLinear3 = backLinear3;
    this.cardShare = cardShare;
    this.cardState = cardState;
    this.coveLayout = coveLayout;
    this.coveRelativeLayout = coveRelativeLayout;
    this.endClose = endClose;
    this.ivCover = ivCover;
    this.ivOperate = ivOperate;
    this.ivState = ivState;
    this.ll1 = ll1;
    this.loadingLayout = loadingLayout;
    this.musicList = musicList;
    this.progressLoading = progressLoading;
    this.rvAppBarLayout = rvAppBarLayout;
    this.tvPlaylistCount = tvPlaylistCount;
    this.tvPlaylistTitle = tvPlaylistTitle;
    this.tvPlaylistTitle0 = tvPlaylistTitle0;
    this.tvState = tvState;
  }

  /**
   * Returns the outermost view of the layout, the one a caller attaches to a container or
   * displays; the child fields all live beneath it.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, layout parameters declared on the root in the XML are not turned into
   * LayoutParams at inflation, and the returned tree is detached until the caller adds getRoot
   * somewhere.
   */
  @NonNull
  public static IncludeDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent supplies the LayoutParams type used to read the root's layout attributes
   * even when attachToParent is false; passing true also needs a non-null parent, because addView
   * is then called on it.
   */
  @NonNull
  public static IncludeDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the inflater return the layout's own root rather
    // than the parent, which is the view bind must receive; attaching is then done by hand below.
    View root = inflater.inflate(R.layout.include_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the root of an include_details tree; ids are searched among that root's descendants
   * only, so the root's own id is never matched.
   */
  @NonNull
  public static IncludeDetailsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id left in place for the error message.
    int id;
    // Lookups run in a fixed order and the first null wins, so if both card_share and tv_state
    // were absent only card_share would be named in the error.
    missingId: {
      id = R.id.back_Linear1;
      LinearLayout backLinear1 = ViewBindings.findChildViewById(rootView, id);
      if (backLinear1 == null) {
        break missingId;
      }

      id = R.id.back_Linear2;
      CollapsingToolbarLayout backLinear2 = ViewBindings.findChildViewById(rootView, id);
      if (backLinear2 == null) {
        break missingId;
      }

      id = R.id.back_Linear3;
      MaterialCardView backLinear3 = ViewBindings.findChildViewById(rootView, id);
      if (backLinear3 == null) {
        break missingId;
      }

      id = R.id.card_share;
      MaterialCardView cardShare = ViewBindings.findChildViewById(rootView, id);
      if (cardShare == null) {
        break missingId;
      }

      id = R.id.card_state;
      MaterialCardView cardState = ViewBindings.findChildViewById(rootView, id);
      if (cardState == null) {
        break missingId;
      }

      id = R.id.coveLayout;
      MaterialCardView coveLayout = ViewBindings.findChildViewById(rootView, id);
      if (coveLayout == null) {
        break missingId;
      }

      id = R.id.coveRelativeLayout;
      RelativeLayout coveRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (coveRelativeLayout == null) {
        break missingId;
      }

      id = R.id.end_close;
      ImageView endClose = ViewBindings.findChildViewById(rootView, id);
      if (endClose == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_operate;
      ImageView ivOperate = ViewBindings.findChildViewById(rootView, id);
      if (ivOperate == null) {
        break missingId;
      }

      id = R.id.iv_state;
      ImageView ivState = ViewBindings.findChildViewById(rootView, id);
      if (ivState == null) {
        break missingId;
      }

      id = R.id.ll_1;
      LinearLayout ll1 = ViewBindings.findChildViewById(rootView, id);
      if (ll1 == null) {
        break missingId;
      }

      id = R.id.loading_layout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.music_list;
      RecyclerView musicList = ViewBindings.findChildViewById(rootView, id);
      if (musicList == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      CircularProgressIndicator progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rv_appBarLayout;
      AppBarLayout rvAppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (rvAppBarLayout == null) {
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

      id = R.id.tv_playlistTitle0;
      TextView tvPlaylistTitle0 = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistTitle0 == null) {
        break missingId;
      }

      id = R.id.tv_state;
      TextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout, as happens when
      // bind is handed the root of a different layout.
      return new IncludeDetailsBinding((RelativeLayout) rootView, backLinear1, backLinear2,
          backLinear3, cardShare, cardState, coveLayout, coveRelativeLayout, endClose, ivCover,
          ivOperate, ivState, ll1, loadingLayout, musicList, progressLoading, rvAppBarLayout,
          tvPlaylistCount, tvPlaylistTitle, tvPlaylistTitle0, tvState);
    }
    // getResourceName gives the full package:type/entry form, so a missing back_Linear1 appears as
    // com.seltanix.rongle:id/back_Linear1 in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException, so code that must handle a missing view has
    // to catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
