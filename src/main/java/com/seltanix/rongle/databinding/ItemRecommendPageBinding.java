/*
 * Binds the item_recommend_page layout: a FrameLayout root holding a LinearLayout and three
 * included item views, each wrapped in its own ItemPlaylistBinding. inflate creates the tree and
 * defers to bind. bind finds the container, then finds and binds item1, item2 and item3 in that
 * order. The outer holder therefore exists only after all three nested bindings do.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class ItemRecommendPageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout containerItems;

  /**
   * Holds a nested binding made from the view with ID item1, rather than the view itself.
   */
  @NonNull
  public final ItemPlaylistBinding item1;

  @NonNull
  public final ItemPlaylistBinding item2;

  @NonNull
  public final ItemPlaylistBinding item3;

  private ItemRecommendPageBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout containerItems, @NonNull ItemPlaylistBinding item1,
      @NonNull ItemPlaylistBinding item2, @NonNull ItemPlaylistBinding item3) {
    this.rootView = rootView;
    this.containerItems = containerItems;
    this.item1 = item1;
    this.item2 = item2;
    this.item3 = item3;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecommendPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecommendPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_recommend_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecommendPageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.container_items;
      LinearLayout containerItems = ViewBindings.findChildViewById(rootView, id);
      if (containerItems == null) {
        break missingId;
      }

      id = R.id.item1;
      // Looked up as a plain View; its type is left to ItemPlaylistBinding.bind, which receives it
      // next.
      View item1 = ViewBindings.findChildViewById(rootView, id);
      if (item1 == null) {
        break missingId;
      }
      // Anything this call throws passes straight out of bind, because only a null lookup reaches
      // the break and the missing-ID message.
      ItemPlaylistBinding binding_item1 = ItemPlaylistBinding.bind(item1);

      id = R.id.item2;
      View item2 = ViewBindings.findChildViewById(rootView, id);
      if (item2 == null) {
        break missingId;
      }
      ItemPlaylistBinding binding_item2 = ItemPlaylistBinding.bind(item2);

      id = R.id.item3;
      View item3 = ViewBindings.findChildViewById(rootView, id);
      if (item3 == null) {
        break missingId;
      }
      ItemPlaylistBinding binding_item3 = ItemPlaylistBinding.bind(item3);

      return new ItemRecommendPageBinding((FrameLayout) rootView, containerItems, binding_item1,
          binding_item2, binding_item3);
    }
    // id is the last ID tried, and lookup stops at the first gap. So a missing item2 is reported
    // even if item3 is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
