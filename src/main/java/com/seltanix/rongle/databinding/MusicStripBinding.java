/*
 * Binds the music_strip layout: a ConstraintLayout root with eight LinearLayout children, found by
 * id in the order content1 to content7, then context1. bind fails on the first id it cannot find.
 * It also runs as the nested step MusicOpsBinding uses for its include_content view, so any view
 * handed to it there must have this same shape.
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

public final class MusicStripBinding implements ViewBinding {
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

  @NonNull
  public final LinearLayout content7;

  /**
   * A separate id from content1, so both must exist in the tree for bind to pass.
   */
  @NonNull
  public final LinearLayout context1;

  /**
   * Private, so only bind creates instances, passing views it has already null-checked.
   */
  private MusicStripBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout content1,
      @NonNull LinearLayout content2, @NonNull LinearLayout content3,
      @NonNull LinearLayout content4, @NonNull LinearLayout content5,
      @NonNull LinearLayout content6, @NonNull LinearLayout content7,
      @NonNull LinearLayout context1) {
    this.rootView = rootView;
    this.content1 = content1;
    this.content2 = content2;
    this.content3 = content3;
    this.content4 = content4;
    this.content5 = content5;
    this.content6 = content6;
    this.content7 = content7;
    this.context1 = context1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MusicStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the inflated ConstraintLayout as the return value that bind casts. The
    // parent is used only for layout params.
    View root = inflater.inflate(R.layout.music_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MusicStripBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error below.
    int id;
    missingId: {
      id = R.id.content1;
      // findChildViewById matches the id at any depth below the root, so a LinearLayout nested
      // inside another row still satisfies this lookup.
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

      id = R.id.content7;
      LinearLayout content7 = ViewBindings.findChildViewById(rootView, id);
      if (content7 == null) {
        break missingId;
      }

      id = R.id.context1;
      LinearLayout context1 = ViewBindings.findChildViewById(rootView, id);
      if (context1 == null) {
        break missingId;
      }

      // The root cast runs only after all eight lookups pass. A root that is not a
      // ConstraintLayout, with every row present, throws ClassCastException here.
      return new MusicStripBinding((ConstraintLayout) rootView, content1, content2, content3,
          content4, content5, content6, content7, context1);
    }
    // Example: with both content3 and content6 missing, the lookups end at content3 and the
    // message names content3 alone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
