/*
 * Binds the item_color layout, whose root is itself a CardView, to a nested CardView and two text
 * views. bind looks up card_color, color_name and tv_hex in that order and throws a
 * NullPointerException naming the first one absent; inflate only builds the tree and calls bind.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class ItemColorBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * A separate card found among the root's descendants, not the root CardView returned by getRoot.
   */
  @NonNull
  public final CardView cardColor;

  @NonNull
  public final TextView colorName;

  @NonNull
  public final TextView tvHex;

  private ItemColorBinding(@NonNull CardView rootView, @NonNull CardView cardColor,
      @NonNull TextView colorName, @NonNull TextView tvHex) {
    this.rootView = rootView;
    this.cardColor = cardColor;
    this.colorName = colorName;
    this.tvHex = tvHex;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent is needed when attachToParent is true, since addView is called on it.
   */
  @NonNull
  public static ItemColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemColorBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id left in place for the error message.
    int id;
    missingId: {
      // Searched first, so a missing card_color is reported even when color_name or tv_hex is also
      // missing.
      id = R.id.card_color;
      CardView cardColor = ViewBindings.findChildViewById(rootView, id);
      if (cardColor == null) {
        break missingId;
      }

      id = R.id.color_name;
      TextView colorName = ViewBindings.findChildViewById(rootView, id);
      if (colorName == null) {
        break missingId;
      }

      id = R.id.tv_hex;
      TextView tvHex = ViewBindings.findChildViewById(rootView, id);
      if (tvHex == null) {
        break missingId;
      }

      // Casting to CardView fails with ClassCastException if bind is given a root of another type.
      return new ItemColorBinding((CardView) rootView, cardColor, colorName, tvHex);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
