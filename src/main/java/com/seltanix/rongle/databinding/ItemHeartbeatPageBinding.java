/*
 * Binds a page layout that holds four heartbeat items, each an included layout wrapped in its own
 * ItemHeartbeatBinding. Inflation uses the same pattern of inflating detached and attaching
 * afterwards. bind walks item1 to item4 in order and builds each nested binding as soon as its
 * container is found. Callers reach each row's cover, name, artist and extra icon through item1 to
 * item4, so one inflate yields four bound rows.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

/** Binds the views of R.layout.item_heartbeat_page. */
public final class ItemHeartbeatPageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ItemHeartbeatBinding item1;

  @NonNull
  public final ItemHeartbeatBinding item2;

  @NonNull
  public final ItemHeartbeatBinding item3;

  @NonNull
  public final ItemHeartbeatBinding item4;

  private ItemHeartbeatPageBinding(@NonNull LinearLayout rootView,
      @NonNull ItemHeartbeatBinding item1, @NonNull ItemHeartbeatBinding item2,
      @NonNull ItemHeartbeatBinding item3, @NonNull ItemHeartbeatBinding item4) {
    this.rootView = rootView;
    this.item1 = item1;
    this.item2 = item2;
    this.item3 = item3;
    this.item4 = item4;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHeartbeatPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHeartbeatPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so parent only contributes layout params. With attachToParent true the
    // root is added afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.item_heartbeat_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHeartbeatPageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.item1;
      View item1 = ViewBindings.findChildViewById(rootView, id);
      if (item1 == null) {
        break missingId;
      }
      // The nested bind runs before item2 is looked up. A view missing inside item1 therefore
      // throws from ItemHeartbeatBinding.bind with that inner id, not from the label below.
      ItemHeartbeatBinding binding_item1 = ItemHeartbeatBinding.bind(item1);

      id = R.id.item2;
      View item2 = ViewBindings.findChildViewById(rootView, id);
      if (item2 == null) {
        break missingId;
      }
      ItemHeartbeatBinding binding_item2 = ItemHeartbeatBinding.bind(item2);

      id = R.id.item3;
      View item3 = ViewBindings.findChildViewById(rootView, id);
      if (item3 == null) {
        break missingId;
      }
      ItemHeartbeatBinding binding_item3 = ItemHeartbeatBinding.bind(item3);

      id = R.id.item4;
      View item4 = ViewBindings.findChildViewById(rootView, id);
      if (item4 == null) {
        break missingId;
      }
      ItemHeartbeatBinding binding_item4 = ItemHeartbeatBinding.bind(item4);

      return new ItemHeartbeatPageBinding((LinearLayout) rootView, binding_item1, binding_item2,
          binding_item3, binding_item4);
    }
    // Reached only when one of the four containers is absent; id then holds that container's id.
    // For example, it holds item3 when item1 and item2 bound but item3 was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
