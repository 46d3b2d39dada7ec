/*
 * Binds the share_dialog layout: a LinearLayout root with a MaterialCardView and a RecyclerView,
 * which bind finds by id after either inflate overload. The result is all-or-nothing: a complete
 * binding, or a NullPointerException naming the child that could not be found.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class ShareDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView likeCard;

  @NonNull
  public final RecyclerView rvList;

  private ShareDialogBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView likeCard,
      @NonNull RecyclerView rvList) {
    this.rootView = rootView;
    this.likeCard = likeCard;
    this.rvList = rvList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView so the returned root is the layout's own LinearLayout; a true
    // flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.share_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareDialogBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id so the error can name it.
    int id;
    missingId: {
      // like_card is checked first, so it is the one named when both children are absent.
      id = R.id.like_card;
      MaterialCardView likeCard = ViewBindings.findChildViewById(rootView, id);
      if (likeCard == null) {
        break missingId;
      }

      id = R.id.rv_list;
      RecyclerView rvList = ViewBindings.findChildViewById(rootView, id);
      if (rvList == null) {
        break missingId;
      }

      // Both children are known to be non-null here; the cast requires share_dialog's root to be a
      // LinearLayout.
      return new ShareDialogBinding((LinearLayout) rootView, likeCard, rvList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
