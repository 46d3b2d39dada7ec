/*
 * Ties the quality_manager layout to typed references: a LinearLayout root holding a TagTabLayout
 * and a ViewPager2. Both inflate overloads pass the inflated root to bind. bind looks up each
 * child by id and builds an immutable holder, so callers get either every view or a
 * NullPointerException naming the first child not found.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.TagTabLayout;

public final class QualityManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TagTabLayout tagTabLayout;

  @NonNull
  public final ViewPager2 vQuality;

  private QualityManagerBinding(@NonNull LinearLayout rootView,
      @NonNull TagTabLayout tagTabLayout, @NonNull ViewPager2 vQuality) {
    this.rootView = rootView;
    this.tagTabLayout = tagTabLayout;
    this.vQuality = vQuality;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QualityManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QualityManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params from the
    // parent without adding the view, and keeps the returned view the layout root that bind casts.
    // When attachToParent is true the parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.quality_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QualityManagerBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id so the error can name it.
    int id;
    missingId: {
      // The lookup order decides which id is reported: if both children are absent, the message
      // names tagTabLayout.
      id = R.id.tagTabLayout;
      TagTabLayout tagTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tagTabLayout == null) {
        break missingId;
      }

      id = R.id.v_quality;
      ViewPager2 vQuality = ViewBindings.findChildViewById(rootView, id);
      if (vQuality == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new QualityManagerBinding((LinearLayout) rootView, tagTabLayout, vQuality);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
