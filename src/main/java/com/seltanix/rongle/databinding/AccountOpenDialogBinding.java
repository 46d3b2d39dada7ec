/*
 * Binds the three text views of the account_open_dialog layout, whose root is a LinearLayout, to
 * typed fields. Both inflate overloads end in bind. bind finds each view in turn and either
 * constructs the binding or throws, naming the first id it could not find.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class AccountOpenDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView content0;

  @NonNull
  public final TextView content1;

  @NonNull
  public final TextView tvTitle;

  private AccountOpenDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView content0,
      @NonNull TextView content1, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.content0 = content0;
    this.content1 = content1;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountOpenDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccountOpenDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; if attachment is requested, it happens through
    // addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.account_open_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccountOpenDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // A break leaves id set to the view just tried. For example, with content0 present and
    // content1 absent, the exception names content1 and tv_title is never looked up.
    missingId: {
      id = R.id.content0;
      TextView content0 = ViewBindings.findChildViewById(rootView, id);
      if (content0 == null) {
        break missingId;
      }

      id = R.id.content1;
      TextView content1 = ViewBindings.findChildViewById(rootView, id);
      if (content1 == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout, or this cast throws ClassCastException.
      return new AccountOpenDialogBinding((LinearLayout) rootView, content0, content1, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
