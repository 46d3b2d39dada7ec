/*
 * Wraps the quality_page layout, whose root is itself a RecyclerView, so no child lookup is
 * needed: bind only checks the inflated view and casts it.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.seltanix.rongle.R;

public final class QualityPageBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView rvQualityOptions;

  private QualityPageBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView rvQualityOptions) {
    this.rootView = rootView;
    this.rvQualityOptions = rvQualityOptions;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static QualityPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QualityPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.quality_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QualityPageBinding bind(@NonNull View rootView) {
    // Casting null succeeds, so without this check a null root would yield a binding with null
    // fields instead of failing at once with the argument named.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // rvQualityOptions and the root are the same object; a root that is not a RecyclerView throws
    // ClassCastException here.
    RecyclerView rvQualityOptions = (RecyclerView) rootView;

    return new QualityPageBinding((RecyclerView) rootView, rvQualityOptions);
  }
}
