/*
 * Binds the playlist_panel layout, rooted at a RelativeLayout, to seven child views, including a
 * SmartRefreshLayout, a CircularProgressIndicator and a RecyclerView. Either inflate overload
 * builds the tree and forwards its root to bind, which can also wrap a view inflated elsewhere.
 * bind resolves each ID beneath the root in turn and constructs the holder only if all seven are
 * present. The first lookup that returns null ends the block, and its resource name is put in a
 * NullPointerException.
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
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.seltanix.rongle.R;

public final class PlaylistPanelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final ImageView ivQrcode;

  @NonNull
  public final TextView playlistTitle;

  @NonNull
  public final CircularProgressIndicator progressLoading;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final RecyclerView rvPlaylists;

  /**
   * Only bind calls this, once every lookup has succeeded, so none of the final fields is null.
   */
  private PlaylistPanelBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout empty,
      @NonNull ImageView ivClose, @NonNull ImageView ivQrcode, @NonNull TextView playlistTitle,
      @NonNull CircularProgressIndicator progressLoading, @NonNull SmartRefreshLayout refreshLayout,
      @NonNull RecyclerView rvPlaylists) {
    this.rootView = rootView;
    this.empty = empty;
    this.ivClose = ivClose;
    this.ivQrcode = ivQrcode;
    this.playlistTitle = playlistTitle;
    this.progressLoading = progressLoading;
    this.refreshLayout = refreshLayout;
    this.rvPlaylists = rvPlaylists;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaylistPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, no container layout parameters are applied to the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaylistPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the new root itself, which is what bind needs. Adding to
    // the parent is done separately below.
    View root = inflater.inflate(R.layout.playlist_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistPanelBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    // The labelled block lets any failed check jump straight to the error path with id still set.
    // For example, if progress_loading is absent, refreshLayout and rvPlaylists are never
    // searched.
    missingId: {
      id = R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.iv_Qrcode;
      ImageView ivQrcode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrcode == null) {
        break missingId;
      }

      id = R.id.playlist_title;
      TextView playlistTitle = ViewBindings.findChildViewById(rootView, id);
      if (playlistTitle == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      // The variable's type fixes the generic return, so a view of another class under this ID
      // gives ClassCastException, not a null.
      CircularProgressIndicator progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.rv_playlists;
      RecyclerView rvPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (rvPlaylists == null) {
        break missingId;
      }

      return new PlaylistPanelBinding((RelativeLayout) rootView, empty, ivClose, ivQrcode,
          playlistTitle, progressLoading, refreshLayout, rvPlaylists);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
