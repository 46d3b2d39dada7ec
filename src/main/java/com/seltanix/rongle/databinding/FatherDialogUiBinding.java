/*
 * Binds the father_dialog_ui layout, whose root is a MaterialCardView, to the root card and a
 * ViewStub inside it. bind needs no lookup for the root. It resolves only the stub by id, and if
 * the stub is absent it throws an exception naming that id.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class FatherDialogUiBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * cardMain and rootView refer to the same object, the root card.
   */
  @NonNull
  public final MaterialCardView cardMain;

  /**
   * Once inflated, a ViewStub removes itself from the hierarchy. bind must therefore run before
   * that, and afterwards this field points at a detached stub.
   */
  @NonNull
  public final ViewStub vs;

  private FatherDialogUiBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardMain, @NonNull ViewStub vs) {
    this.rootView = rootView;
    this.cardMain = cardMain;
    this.vs = vs;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FatherDialogUiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FatherDialogUiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.father_dialog_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FatherDialogUiBinding bind(@NonNull View rootView) {
    // The root needs no lookup. This cast throws ClassCastException if the view is not a
    // MaterialCardView.
    MaterialCardView cardMain = (MaterialCardView) rootView;

    int id;
    missingId: {
      id = R.id.vs;
      ViewStub vs = ViewBindings.findChildViewById(rootView, id);
      if (vs == null) {
        break missingId;
      }

      return new FatherDialogUiBinding((MaterialCardView) rootView, cardMain, vs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
