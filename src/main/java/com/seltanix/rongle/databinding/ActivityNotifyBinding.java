/*
 * Wraps the activity_notify layout, a RelativeLayout root with two image views, in typed fields.
 * bind looks up both images and throws, naming the first missing id, if either one is absent. The
 * inflate overloads inflate the layout and hand its root to bind.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class ActivityNotifyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivEnd;

  @NonNull
  public final ImageView ivQrcode;

  /**
   * Private; bind calls it only after both images have been found.
   */
  private ActivityNotifyBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivEnd,
      @NonNull ImageView ivQrcode) {
    this.rootView = rootView;
    this.ivEnd = ivEnd;
    this.ivQrcode = ivQrcode;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNotifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNotifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so bind gets the layout root; attaching afterwards requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_notify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNotifyBinding bind(@NonNull View rootView) {
    int id;
    // iv_end is checked first, so if both views are missing only iv_end appears in the exception.
    missingId: {
      id = R.id.iv_end;
      ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      // The layout id is iv_Qrcode with a capital Q, while the field is ivQrcode, so a search for
      // one spelling will not find the other.
      id = R.id.iv_Qrcode;
      ImageView ivQrcode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrcode == null) {
        break missingId;
      }

      return new ActivityNotifyBinding((RelativeLayout) rootView, ivEnd, ivQrcode);
    }
    // Resolves whichever id failed into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
