/*
 * Holds typed references to the five named views of the photo_preview layout, whose root is a
 * ConstraintLayout. Both inflate overloads build the view tree and pass its root to bind, which
 * resolves each ID beneath that root in a fixed order. A holder is returned only when every lookup
 * succeeds. The first absent ID stops the search and is reported in a NullPointerException.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class PhotoPreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivLiveIcon;

  @NonNull
  public final ImageView ivPreview;

  @NonNull
  public final MaterialCardView liveBadge;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView tvLiveLabel;

  /**
   * Reached only from bind after every lookup returned non-null, so each final field is set once
   * and never holds null.
   */
  private PhotoPreviewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivLiveIcon,
      @NonNull ImageView ivPreview, @NonNull MaterialCardView liveBadge,
      @NonNull PlayerView playerView, @NonNull TextView tvLiveLabel) {
    this.rootView = rootView;
    this.ivLiveIcon = ivLiveIcon;
    this.ivPreview = ivPreview;
    this.liveBadge = liveBadge;
    this.playerView = playerView;
    this.tvLiveLabel = tvLiveLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's own layout_ attributes produce no layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false even when attaching, because inflating with true would return the parent
    // instead of the new root. The parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.photo_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoPreviewBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.iv_live_icon;
      ImageView ivLiveIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivLiveIcon == null) {
        break missingId;
      }

      id = R.id.iv_preview;
      ImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview == null) {
        break missingId;
      }

      id = R.id.live_badge;
      MaterialCardView liveBadge = ViewBindings.findChildViewById(rootView, id);
      if (liveBadge == null) {
        break missingId;
      }

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.tv_live_label;
      TextView tvLiveLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveLabel == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed to bind is not a ConstraintLayout.
      return new PhotoPreviewBinding((ConstraintLayout) rootView, ivLiveIcon, ivPreview, liveBadge,
          playerView, tvLiveLabel);
    }
    // id still holds the value set just before the failed check, and getResourceName turns it into
    // the package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
