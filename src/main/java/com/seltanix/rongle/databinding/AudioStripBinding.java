/*
 * Gives typed access to the seven LinearLayout children of the audio_strip layout, whose root is a
 * ConstraintLayout. Both inflate overloads produce a view tree and pass it to bind. bind looks up
 * each child by id in a fixed order and throws on the first one that is missing, so a returned
 * instance always holds all seven views.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class AudioStripBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout content1;

  @NonNull
  public final LinearLayout content2;

  @NonNull
  public final LinearLayout content3;

  @NonNull
  public final LinearLayout content4;

  @NonNull
  public final LinearLayout content5;

  @NonNull
  public final LinearLayout content6;

  /**
   * Looked up by R.id.context1, the last of the seven lookups, after content1 to content6.
   */
  @NonNull
  public final LinearLayout context1;

  private AudioStripBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout content1,
      @NonNull LinearLayout content2, @NonNull LinearLayout content3,
      @NonNull LinearLayout content4, @NonNull LinearLayout content5,
      @NonNull LinearLayout content6, @NonNull LinearLayout context1) {
    this.rootView = rootView;
    this.content1 = content1;
    this.content2 = content2;
    this.content3 = content3;
    this.content4 = content4;
    this.content5 = content5;
    this.content6 = content6;
    this.context1 = context1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root has no parent-derived layout params until the caller adds
   * it somewhere.
   */
  @NonNull
  public static AudioStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is done with addView after inflating, not by the inflater. A null parent therefore
   * works only when attachToParent is false.
   */
  @NonNull
  public static AudioStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.audio_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run content1 through content6, then context1. id is updated before each one, so a
   * break carries the failing id out of the block.
   */
  @NonNull
  public static AudioStripBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.content1;
      LinearLayout content1 = ViewBindings.findChildViewById(rootView, id);
      if (content1 == null) {
        break missingId;
      }

      id = R.id.content2;
      LinearLayout content2 = ViewBindings.findChildViewById(rootView, id);
      if (content2 == null) {
        break missingId;
      }

      id = R.id.content3;
      LinearLayout content3 = ViewBindings.findChildViewById(rootView, id);
      if (content3 == null) {
        break missingId;
      }

      id = R.id.content4;
      LinearLayout content4 = ViewBindings.findChildViewById(rootView, id);
      if (content4 == null) {
        break missingId;
      }

      id = R.id.content5;
      LinearLayout content5 = ViewBindings.findChildViewById(rootView, id);
      if (content5 == null) {
        break missingId;
      }

      id = R.id.content6;
      LinearLayout content6 = ViewBindings.findChildViewById(rootView, id);
      if (content6 == null) {
        break missingId;
      }

      id = R.id.context1;
      LinearLayout context1 = ViewBindings.findChildViewById(rootView, id);
      if (context1 == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded.
      return new AudioStripBinding((ConstraintLayout) rootView, content1, content2, content3,
          content4, content5, content6, context1);
    }
    // If content1 and content2 are found but content3 is not, id holds R.id.content3, and the
    // message names only that view, even if later ones are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
