/*
 * Binds the item_batch_editor_media layout to typed fields: inflate builds the tree and passes its
 * root to bind, which resolves eight child ids in a fixed order and throws a NullPointerException
 * naming the first one not found. Unlike the other fields, rlLayout is not looked up but is the
 * root view itself, so the constructor receives the same object twice, as rootView and as
 * rlLayout.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class ItemBatchEditorMediaBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView artist;

  @NonNull
  public final CardView cardCount;

  @NonNull
  public final LinearLayout centerLayout;

  @NonNull
  public final ImageView earphone;

  @NonNull
  public final ImageView ivDragHandle;

  @NonNull
  public final ImageView ivType;

  @NonNull
  public final TextView name;

  /**
   * Same object as the private rootView, made public under this name; bind fills it by casting the
   * root, not by searching.
   */
  @NonNull
  public final RelativeLayout rlLayout;

  @NonNull
  public final TextView tvCount;

  /**
   * Private so only bind creates instances, after every child has been found; it stores the
   * references and checks nothing.
   */
  private ItemBatchEditorMediaBinding(@NonNull RelativeLayout rootView, @NonNull TextView artist,
      @NonNull CardView cardCount, @NonNull LinearLayout centerLayout,
      @NonNull ImageView earphone, @NonNull ImageView ivDragHandle, @NonNull ImageView ivType,
      @NonNull TextView name, @NonNull RelativeLayout rlLayout, @NonNull TextView tvCount) {
    this.rootView = rootView;
    this.artist = artist;
    this.cardCount = cardCount;
    this.centerLayout = centerLayout;
    this.earphone = earphone;
    this.ivDragHandle = ivDragHandle;
    this.ivType = ivType;
    this.name = name;
    this.rlLayout = rlLayout;
    this.tvCount = tvCount;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBatchEditorMediaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A given parent only supplies layout parameters for the root; nothing is attached unless
   * attachToParent is true, and true requires a non-null parent since addView is called on it.
   */
  @NonNull
  public static ItemBatchEditorMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the layout's own root comes back rather than the parent.
    View root = inflater.inflate(R.layout.item_batch_editor_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBatchEditorMediaBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id left in place for the error message.
    int id;
    missingId: {
      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.card_count;
      CardView cardCount = ViewBindings.findChildViewById(rootView, id);
      if (cardCount == null) {
        break missingId;
      }

      id = R.id.center_layout;
      LinearLayout centerLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerLayout == null) {
        break missingId;
      }

      id = R.id.earphone;
      ImageView earphone = ViewBindings.findChildViewById(rootView, id);
      if (earphone == null) {
        break missingId;
      }

      id = R.id.iv_drag_handle;
      ImageView ivDragHandle = ViewBindings.findChildViewById(rootView, id);
      if (ivDragHandle == null) {
        break missingId;
      }

      id = R.id.iv_type;
      ImageView ivType = ViewBindings.findChildViewById(rootView, id);
      if (ivType == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // findChildViewById searches only descendants and would not match the root, so the root is
      // taken by cast instead; because this cast runs before the tv_Count lookup, a root of the
      // wrong type throws ClassCastException even when tv_Count is also missing.
      RelativeLayout rlLayout = (RelativeLayout) rootView;

      id = R.id.tv_Count;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      // The root is passed twice, first as rootView and again as rlLayout.
      return new ItemBatchEditorMediaBinding((RelativeLayout) rootView, artist, cardCount,
          centerLayout, earphone, ivDragHandle, ivType, name, rlLayout, tvCount);
    }
    // Reached only through a break, with id holding the failing lookup, for example R.id.tv_Count
    // when the count label is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
