/*
 * Binds the item_device layout to its RelativeLayout root and five children: two CardView
 * containers and three TextViews. bind resolves card_equip, card_icon, delete_equip, equip_name
 * and login_time in that order, stopping at the first absent id and reporting it in a
 * NullPointerException; inflate builds the tree and hands its root to bind.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView cardEquip;

  @NonNull
  public final CardView cardIcon;

  @NonNull
  public final TextView deleteEquip;

  @NonNull
  public final TextView equipName;

  @NonNull
  public final TextView loginTime;

  /**
   * Private so instances come only from bind, after all five children have been found under one
   * root.
   */
  private ItemDeviceBinding(@NonNull RelativeLayout rootView, @NonNull CardView cardEquip,
      @NonNull CardView cardIcon, @NonNull TextView deleteEquip, @NonNull TextView equipName,
      @NonNull TextView loginTime) {
    this.rootView = rootView;
    this.cardEquip = cardEquip;
    this.cardIcon = cardIcon;
    this.deleteEquip = deleteEquip;
    this.equipName = equipName;
    this.loginTime = loginTime;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the parent must be non-null, since addView is called on it; when
   * false, a parent still supplies the LayoutParams type for the root.
   */
  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the layout's own root is returned, which bind needs for its cast.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id left in place for the error message.
    int id;
    // Each lookup that fails breaks out at once, so later ids are not searched at all.
    missingId: {
      id = R.id.card_equip;
      CardView cardEquip = ViewBindings.findChildViewById(rootView, id);
      if (cardEquip == null) {
        break missingId;
      }

      id = R.id.card_icon;
      CardView cardIcon = ViewBindings.findChildViewById(rootView, id);
      if (cardIcon == null) {
        break missingId;
      }

      id = R.id.delete_equip;
      TextView deleteEquip = ViewBindings.findChildViewById(rootView, id);
      if (deleteEquip == null) {
        break missingId;
      }

      id = R.id.equip_name;
      TextView equipName = ViewBindings.findChildViewById(rootView, id);
      if (equipName == null) {
        break missingId;
      }

      id = R.id.login_time;
      TextView loginTime = ViewBindings.findChildViewById(rootView, id);
      if (loginTime == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout.
      return new ItemDeviceBinding((RelativeLayout) rootView, cardEquip, cardIcon, deleteEquip,
          equipName, loginTime);
    }
    // The message carries the full resource name, for example com.seltanix.rongle:id/login_time
    // when only the last lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
