/*
 * Holds only the root of the inc_laboratory layout, with no child fields, so callers reach its
 * contents through getRoot. bind rejects a null root with a NullPointerException whose message is
 * rootView, and otherwise casts it to RelativeLayout.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.seltanix.rongle.R;

public final class IncLaboratoryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private IncLaboratoryBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncLaboratoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncLaboratoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false. When attachToParent is true, the root is added to parent
    // below, and that call throws if parent is null.
    View root = inflater.inflate(R.layout.inc_laboratory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncLaboratoryBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new IncLaboratoryBinding((RelativeLayout) rootView);
  }
}
