/*
 * Binds the item_boutique layout, whose root is a LinearLayout, to four typed child views, one of
 * them the app's CardViewCreator widget. inflate creates the tree and bind resolves card_content,
 * tagImage, tagName and tagPlayCount in that order, throwing a NullPointerException that names the
 * first id not found.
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

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.CardViewCreator;

public final class ItemBoutiqueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView cardContent;

  @NonNull
  public final ImageView tagImage;

  @NonNull
  public final TextView tagName;

  /**
   * Typed as CardViewCreator, so the view carrying the tagPlayCount id must be that class or a
   * subclass, or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final CardViewCreator tagPlayCount;

  private ItemBoutiqueBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView cardContent, @NonNull ImageView tagImage,
      @NonNull TextView tagName, @NonNull CardViewCreator tagPlayCount) {
    this.rootView = rootView;
    this.cardContent = cardContent;
    this.tagImage = tagImage;
    this.tagName = tagName;
    this.tagPlayCount = tagPlayCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The result is detached; the caller must add getRoot to a container itself.
   */
  @NonNull
  public static ItemBoutiqueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBoutiqueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the LinearLayout root is returned instead of the parent, which bind then
    // casts.
    View root = inflater.inflate(R.layout.item_boutique, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBoutiqueBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id left in place for the error message.
    int id;
    missingId: {
      id = R.id.card_content;
      MaterialCardView cardContent = ViewBindings.findChildViewById(rootView, id);
      if (cardContent == null) {
        break missingId;
      }

      id = R.id.tagImage;
      ImageView tagImage = ViewBindings.findChildViewById(rootView, id);
      if (tagImage == null) {
        break missingId;
      }

      id = R.id.tagName;
      TextView tagName = ViewBindings.findChildViewById(rootView, id);
      if (tagName == null) {
        break missingId;
      }

      // Looked up last, so it is reported only when the three earlier ids are all present.
      id = R.id.tagPlayCount;
      CardViewCreator tagPlayCount = ViewBindings.findChildViewById(rootView, id);
      if (tagPlayCount == null) {
        break missingId;
      }

      // A root that is not a LinearLayout makes this cast throw ClassCastException.
      return new ItemBoutiqueBinding((LinearLayout) rootView, cardContent, tagImage, tagName,
          tagPlayCount);
    }
    // id still holds the lookup that broke out, so the message names exactly one missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
