/*
 * Wraps one inflated item_lyric_color layout and exposes its children as final fields: a
 * MaterialCardView root holding a color swatch view, a check icon and a label. Both inflate
 * overloads end in bind, which looks up each required child by id and then either builds the
 * binding or throws an exception naming the first id it could not find.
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

public final class ItemLyricColorBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final TextView tvCustomLabel;

  @NonNull
  public final View viewColor;

  /**
   * The constructor is private, so instances come only from bind, after every lookup has
   * succeeded; no field can be null.
   */
  private ItemLyricColorBinding(@NonNull MaterialCardView rootView, @NonNull ImageView ivCheck,
      @NonNull TextView tvCustomLabel, @NonNull View viewColor) {
    this.rootView = rootView;
    this.ivCheck = ivCheck;
    this.tvCustomLabel = tvCustomLabel;
    this.viewColor = viewColor;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLyricColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent with attachToRoot false lets the inflater build the root's layout params from
   * parent but leaves the attach decision to this method; when attachToParent is true, parent must
   * be non-null.
   */
  @NonNull
  public static ItemLyricColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_lyric_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLyricColorBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block while id still holds the id just tried; for
    // example, if iv_check is found but tv_custom_label is absent, id stays R.id.tv_custom_label
    // and the exception names that view.
    missingId: {
      id = R.id.iv_check;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.tv_custom_label;
      TextView tvCustomLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomLabel == null) {
        break missingId;
      }

      id = R.id.view_color;
      View viewColor = ViewBindings.findChildViewById(rootView, id);
      if (viewColor == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a MaterialCardView; any other root type fails
      // here with ClassCastException.
      return new ItemLyricColorBinding((MaterialCardView) rootView, ivCheck, tvCustomLabel,
          viewColor);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
