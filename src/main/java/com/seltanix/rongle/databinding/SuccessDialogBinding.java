/*
 * Binds the success_dialog layout: a LinearLayout root holding a close ImageView, a
 * LottieAnimationView and a reward TextView. Both inflate overloads pass the inflated root to
 * bind. bind looks up the three children by id in that order and either returns the filled binding
 * or throws a NullPointerException naming the first id not found.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.seltanix.rongle.R;

public final class SuccessDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView close;

  @NonNull
  public final LottieAnimationView lottieAnimationView;

  @NonNull
  public final TextView tvReward;

  private SuccessDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView close,
      @NonNull LottieAnimationView lottieAnimationView, @NonNull TextView tvReward) {
    this.rootView = rootView;
    this.close = close;
    this.lottieAnimationView = lottieAnimationView;
    this.tvReward = tvReward;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SuccessDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SuccessDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view the layout root; when
    // attachToParent is true the parent must be non-null for addView.
    View root = inflater.inflate(R.layout.success_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SuccessDialogBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id so the error can name it.
    int id;
    missingId: {
      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.lottieAnimationView;
      // The generic result type is fixed by this variable, so a view with this id that is not a
      // LottieAnimationView fails with ClassCastException rather than the missing-view error.
      LottieAnimationView lottieAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (lottieAnimationView == null) {
        break missingId;
      }

      id = R.id.tv_reward;
      TextView tvReward = ViewBindings.findChildViewById(rootView, id);
      if (tvReward == null) {
        break missingId;
      }

      return new SuccessDialogBinding((LinearLayout) rootView, close, lottieAnimationView,
          tvReward);
    }
    // Reached only through a break, so id holds the last lookup tried, for example R.id.tv_reward
    // when close and the animation view were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
