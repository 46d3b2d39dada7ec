/*
 * Binds the exoplayer_activity layout, a ConstraintLayout root containing a RelativeLayout and a
 * Media3 PlayerView, to typed fields. inflate creates the tree and always ends in bind. bind
 * resolves both children by id before the private constructor runs, so callers get either a
 * complete binding or an exception naming the first missing id.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class ExoplayerActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout mainContentLayout;

  /**
   * Nothing here attaches a player to this view; it is handed out exactly as found in the tree.
   */
  @NonNull
  public final PlayerView videoView;

  private ExoplayerActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout mainContentLayout, @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.mainContentLayout = mainContentLayout;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExoplayerActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExoplayerActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, the inflater returns the layout root itself, which the
    // ConstraintLayout cast in bind depends on. With true it would return the parent.
    View root = inflater.inflate(R.layout.exoplayer_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExoplayerActivityBinding bind(@NonNull View rootView) {
    // On the first missing child, fall through and report its id.
    int id;
    missingId: {
      id = R.id.main_content_layout;
      RelativeLayout mainContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainContentLayout == null) {
        break missingId;
      }

      // This check runs only after main_content_layout is found. If both are missing, the message
      // names main_content_layout, not video_View.
      id = R.id.video_View;
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      return new ExoplayerActivityBinding((ConstraintLayout) rootView, mainContentLayout,
          videoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
