/*
 * Binds the item_cache_usage_row layout to its RelativeLayout root and four children, which bind
 * looks up in the order arrow, colorDot, size, title. inflate builds the tree then delegates to
 * bind, and any missing id ends the search with a NullPointerException carrying that id's resource
 * name.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class ItemCacheUsageRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView arrow;

  /**
   * Declared as a plain View, so bind accepts any view class under the colorDot id; only View
   * methods are available here without a cast.
   */
  @NonNull
  public final View colorDot;

  @NonNull
  public final TextView size;

  @NonNull
  public final TextView title;

  private ItemCacheUsageRowBinding(@NonNull RelativeLayout rootView, @NonNull ImageView arrow,
      @NonNull View colorDot, @NonNull TextView size, @NonNull TextView title) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.colorDot = colorDot;
    this.size = size;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCacheUsageRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing true for attachToParent requires a non-null parent, since addView is called on it.
   */
  @NonNull
  public static ItemCacheUsageRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the layout's own root is returned, letting bind cast it to
    // RelativeLayout.
    View root = inflater.inflate(R.layout.item_cache_usage_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCacheUsageRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id left in place for the error message.
    int id;
    missingId: {
      id = R.id.arrow;
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      // Typed as View, this lookup cannot fail on class and fails only when the id is absent.
      id = R.id.colorDot;
      View colorDot = ViewBindings.findChildViewById(rootView, id);
      if (colorDot == null) {
        break missingId;
      }

      id = R.id.size;
      TextView size = ViewBindings.findChildViewById(rootView, id);
      if (size == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is given a root that is not a RelativeLayout.
      return new ItemCacheUsageRowBinding((RelativeLayout) rootView, arrow, colorDot, size, title);
    }
    // Only the first missing id is named, even if later ones are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
