/*
 * Binds the item_lyric_file layout, a LinearLayout row with a cover image, a title, a subtitle and
 * a delete icon, so callers reach these views through fields instead of id lookups. inflate
 * creates the views and hands the root to bind; bind checks the four ids in a fixed order and
 * stops at the first one that is absent.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.seltanix.rongle.R;

public final class ItemLyricFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView deleteLrc;

  @NonNull
  public final ShapeableImageView ivCover;

  @NonNull
  public final TextView tvSub;

  @NonNull
  public final TextView tvTitle;

  private ItemLyricFileBinding(@NonNull LinearLayout rootView, @NonNull ImageView deleteLrc,
      @NonNull ShapeableImageView ivCover, @NonNull TextView tvSub, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.deleteLrc = deleteLrc;
    this.ivCover = ivCover;
    this.tvSub = tvSub;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLyricFileBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent given, the root gets no layout params from a container and is not attached
    // anywhere; the caller must add it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLyricFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to resolve the root's layout params; attaching happens on the next
    // lines, and only if attachToParent is true.
    View root = inflater.inflate(R.layout.item_lyric_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLyricFileBinding bind(@NonNull View rootView) {
    int id;
    // The children are searched below rootView in the order delete_lrc, iv_cover, tv_sub,
    // tv_title; if several are absent, the error names whichever comes first in that order.
    missingId: {
      id = R.id.delete_lrc;
      ImageView deleteLrc = ViewBindings.findChildViewById(rootView, id);
      if (deleteLrc == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ShapeableImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.tv_sub;
      TextView tvSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSub == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemLyricFileBinding((LinearLayout) rootView, deleteLrc, ivCover, tvSub, tvTitle);
    }
    // getResourceName turns the numeric id into its resource name, so the message reads as the
    // layout's id rather than as a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
