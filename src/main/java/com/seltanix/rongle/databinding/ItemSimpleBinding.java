/*
 * Turns the item_simple layout into one object holding typed references to its views. inflate
 * builds the view tree and passes its root to bind. bind looks up eight required descendants by id
 * and passes them, with the root, to the private constructor. The root must be a LinearLayout and
 * every looked-up view must exist, or bind throws instead of returning a partly filled binding.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class ItemSimpleBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the return type from View to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView SerialNumber;

  @NonNull
  public final LinearLayout centerLayout;

  @NonNull
  public final TextView fartist;

  @NonNull
  public final RelativeLayout itemLayout;

  @NonNull
  public final ImageView ivAdd;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final LinearLayout leftText;

  @NonNull
  public final TextView name;

  private ItemSimpleBinding(@NonNull LinearLayout rootView, @NonNull TextView SerialNumber,
      @NonNull LinearLayout centerLayout, @NonNull TextView fartist,
      @NonNull RelativeLayout itemLayout, @NonNull ImageView ivAdd, @NonNull ImageView ivMore,
      @NonNull LinearLayout leftText, @NonNull TextView name) {
    this.rootView = rootView;
    this.SerialNumber = SerialNumber;
    this.centerLayout = centerLayout;
    this.fartist = fartist;
    this.itemLayout = itemLayout;
    this.ivAdd = ivAdd;
    this.ivMore = ivMore;
    this.leftText = leftText;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the parent only supplies layout params and the addView
    // below does the attaching. attachToParent true with a null parent fails with a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSimpleBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id it is about to look up before the lookup, so a break out of this
    // labeled block leaves id naming the first missing view. For example, if Serial_Number and
    // center_layout are found but fartist is not, the message ends with the resource name of
    // R.id.fartist.
    missingId: {
      id = R.id.Serial_Number;
      TextView SerialNumber = ViewBindings.findChildViewById(rootView, id);
      if (SerialNumber == null) {
        break missingId;
      }

      id = R.id.center_layout;
      LinearLayout centerLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerLayout == null) {
        break missingId;
      }

      id = R.id.fartist;
      TextView fartist = ViewBindings.findChildViewById(rootView, id);
      if (fartist == null) {
        break missingId;
      }

      id = R.id.item_layout;
      RelativeLayout itemLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemLayout == null) {
        break missingId;
      }

      id = R.id.iv_add;
      ImageView ivAdd = ViewBindings.findChildViewById(rootView, id);
      if (ivAdd == null) {
        break missingId;
      }

      id = R.id.iv_more;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.left_text;
      LinearLayout leftText = ViewBindings.findChildViewById(rootView, id);
      if (leftText == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, and only after all eight
      // lookups have succeeded.
      return new ItemSimpleBinding((LinearLayout) rootView, SerialNumber, centerLayout, fartist,
          itemLayout, ivAdd, ivMore, leftText, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
