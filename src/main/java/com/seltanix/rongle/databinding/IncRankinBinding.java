/*
 * Binds the inc_rankin layout, a LinearLayout root holding a TagTabLayout and a ViewPager2, to two
 * typed fields. The inflate methods build the tree and call bind. bind finds tagTabLayoutProfile
 * first and vpRank second, and throws naming the first one missing.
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

public final class IncRankinBinding implements ViewBinding {
  /**
   * Typed as LinearLayout to match the cast in bind; getRoot returns it with this type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TagTabLayout tagTabLayoutProfile;

  @NonNull
  public final ViewPager2 vpRank;

  private IncRankinBinding(@NonNull LinearLayout rootView,
      @NonNull TagTabLayout tagTabLayoutProfile, @NonNull ViewPager2 vpRank) {
    this.rootView = rootView;
    this.tagTabLayoutProfile = tagTabLayoutProfile;
    this.vpRank = vpRank;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncRankinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncRankinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.inc_rankin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncRankinBinding bind(@NonNull View rootView) {
    int id;
    // If tagTabLayoutProfile is missing, vpRank is never searched and id still holds
    // R.id.tagTabLayoutProfile for the message.
    missingId: {
      id = R.id.tagTabLayoutProfile;
      TagTabLayout tagTabLayoutProfile = ViewBindings.findChildViewById(rootView, id);
      if (tagTabLayoutProfile == null) {
        break missingId;
      }

      id = R.id.vpRank;
      ViewPager2 vpRank = ViewBindings.findChildViewById(rootView, id);
      if (vpRank == null) {
        break missingId;
      }

      // The LinearLayout cast happens only after both children are found; any other root type
      // throws ClassCastException.
      return new IncRankinBinding((LinearLayout) rootView, tagTabLayoutProfile, vpRank);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
