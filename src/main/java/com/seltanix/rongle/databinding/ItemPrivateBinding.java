/*
 * Connects the item_private layout to typed fields. inflate builds the view tree and hands its
 * root to bind. bind looks up each required child by ID and stores the results in one holder whose
 * fields are final. The outer LinearLayout is both the root returned by getRoot and the
 * privateItemRoot field. Callers can either inflate a fresh tree or bind an existing one. Both
 * paths end in bind, so a layout lacking any listed ID fails the same way.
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

public final class ItemPrivateBinding implements ViewBinding {
  /**
   * Kept private; callers reach the same LinearLayout through getRoot, or through privateItemRoot,
   * which bind fills with this very object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCheck0;

  @NonNull
  public final ImageView ivCheck1;

  @NonNull
  public final ImageView ivCheck2;

  @NonNull
  public final ImageView ivCheck3;

  @NonNull
  public final LinearLayout llOption0;

  @NonNull
  public final LinearLayout llOption1;

  @NonNull
  public final LinearLayout llOption2;

  @NonNull
  public final LinearLayout llOption3;

  @NonNull
  public final ImageView privateArrow;

  @NonNull
  public final LinearLayout privateChoose;

  /**
   * Not a child lookup: bind sets this to the root view itself, so this field and getRoot always
   * return the same instance.
   */
  @NonNull
  public final LinearLayout privateItemRoot;

  @NonNull
  public final TextView privateName;

  @NonNull
  public final RelativeLayout privateRoot;

  @NonNull
  public final TextView privateValue;

  /**
   * Only bind calls this constructor, and only after every lookup has succeeded, so no field is
   * null once an instance exists.
   */
  private ItemPrivateBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivCheck0,
      @NonNull ImageView ivCheck1, @NonNull ImageView ivCheck2, @NonNull ImageView ivCheck3,
      @NonNull LinearLayout llOption0, @NonNull LinearLayout llOption1,
      @NonNull LinearLayout llOption2, @NonNull LinearLayout llOption3,
      @NonNull ImageView privateArrow, @NonNull LinearLayout privateChoose,
      @NonNull LinearLayout privateItemRoot, @NonNull TextView privateName,
      @NonNull RelativeLayout privateRoot, @NonNull TextView privateValue) {
    this.rootView = rootView;
    this.ivCheck0 = ivCheck0;
    this.ivCheck1 = ivCheck1;
    this.ivCheck2 = ivCheck2;
    this.ivCheck3 = ivCheck3;
    this.llOption0 = llOption0;
    this.llOption1 = llOption1;
    this.llOption2 = llOption2;
    this.llOption3 = llOption3;
    this.privateArrow = privateArrow;
    this.privateChoose = privateChoose;
    this.privateItemRoot = privateItemRoot;
    this.privateName = privateName;
    this.privateRoot = privateRoot;
    this.privateValue = privateValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPrivateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPrivateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout's own root rather than parent, and
    // bind needs that root.
    View root = inflater.inflate(R.layout.item_private, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPrivateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed lookup breaks out of this labeled block, skipping the return. id then still
    // holds the ID that was being looked up, which is why each id assignment comes before its
    // lookup.
    missingId: {
      id = R.id.iv_check0;
      ImageView ivCheck0 = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck0 == null) {
        break missingId;
      }

      id = R.id.iv_check1;
      ImageView ivCheck1 = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck1 == null) {
        break missingId;
      }

      id = R.id.iv_check2;
      ImageView ivCheck2 = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck2 == null) {
        break missingId;
      }

      id = R.id.iv_check3;
      ImageView ivCheck3 = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck3 == null) {
        break missingId;
      }

      id = R.id.ll_option0;
      LinearLayout llOption0 = ViewBindings.findChildViewById(rootView, id);
      if (llOption0 == null) {
        break missingId;
      }

      id = R.id.ll_option1;
      LinearLayout llOption1 = ViewBindings.findChildViewById(rootView, id);
      if (llOption1 == null) {
        break missingId;
      }

      id = R.id.ll_option2;
      LinearLayout llOption2 = ViewBindings.findChildViewById(rootView, id);
      if (llOption2 == null) {
        break missingId;
      }

      id = R.id.ll_option3;
      LinearLayout llOption3 = ViewBindings.findChildViewById(rootView, id);
      if (llOption3 == null) {
        break missingId;
      }

      id = R.id.private_arrow;
      ImageView privateArrow = ViewBindings.findChildViewById(rootView, id);
      if (privateArrow == null) {
        break missingId;
      }

      id = R.id.private_choose;
      LinearLayout privateChoose = ViewBindings.findChildViewById(rootView, id);
      if (privateChoose == null) {
        break missingId;
      }

      // The root is taken as it is, with no lookup, so no ID is set here and a missing-ID failure
      // cannot come from this step.
      LinearLayout privateItemRoot = (LinearLayout) rootView;

      id = R.id.private_name;
      TextView privateName = ViewBindings.findChildViewById(rootView, id);
      if (privateName == null) {
        break missingId;
      }

      id = R.id.private_root;
      RelativeLayout privateRoot = ViewBindings.findChildViewById(rootView, id);
      if (privateRoot == null) {
        break missingId;
      }

      id = R.id.private_value;
      TextView privateValue = ViewBindings.findChildViewById(rootView, id);
      if (privateValue == null) {
        break missingId;
      }

      return new ItemPrivateBinding((LinearLayout) rootView, ivCheck0, ivCheck1, ivCheck2, ivCheck3,
          llOption0, llOption1, llOption2, llOption3, privateArrow, privateChoose, privateItemRoot,
          privateName, privateRoot, privateValue);
    }
    // Example: if iv_check2 is absent, id is R.id.iv_check2 and the message ends with its full
    // resource name in package:type/entry form, such as com.seltanix.rongle:id/iv_check2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
