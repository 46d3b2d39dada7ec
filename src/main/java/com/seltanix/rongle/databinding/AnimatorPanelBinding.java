/*
 * Gives typed access to the views of the animator_panel layout. Either inflate overload builds the
 * view tree and hands it to bind. bind finds each required child by id, throws at the first one
 * that is absent, and otherwise builds the instance through the private constructor. All
 * references are final and set once, so an instance stays tied to the single tree it was bound to,
 * and getRoot returns that tree's root.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

/**
 * Instances can only come from bind, because the constructor is private, so every instance has
 * passed the full set of lookups.
 */
public final class AnimatorPanelBinding implements ViewBinding {
  /**
   * Root of the bound tree, exposed only through getRoot. bind casts the passed view to
   * RelativeLayout, so binding a tree whose root has another type throws ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Like every public field here, this is non-null once bind returns, because bind throws instead
   * of storing a missing view.
   */
  @NonNull
  public final GridLayout animGrid;

  /**
   * First of six cards, cardAnim0 to cardAnim5, which bind looks up in index order right after
   * animGrid.
   */
  @NonNull
  public final MaterialCardView cardAnim0;

  @NonNull
  public final MaterialCardView cardAnim1;

  @NonNull
  public final MaterialCardView cardAnim2;

  @NonNull
  public final MaterialCardView cardAnim3;

  @NonNull
  public final MaterialCardView cardAnim4;

  @NonNull
  public final MaterialCardView cardAnim5;

  @NonNull
  public final MaterialCardView cardPreview;

  @NonNull
  public final ImageView ivEnd;

  @NonNull
  public final MaterialCardView previewNew;

  @NonNull
  public final MaterialCardView previewOld;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final RelativeLayout titleBar;

  private AnimatorPanelBinding(@NonNull RelativeLayout rootView, @NonNull GridLayout animGrid,
      @NonNull MaterialCardView cardAnim0, @NonNull MaterialCardView cardAnim1,
      @NonNull MaterialCardView cardAnim2, @NonNull MaterialCardView cardAnim3,
      @NonNull MaterialCardView cardAnim4, @NonNull MaterialCardView cardAnim5,
      @NonNull MaterialCardView cardPreview, @NonNull ImageView ivEnd,
      @NonNull MaterialCardView previewNew, @NonNull MaterialCardView previewOld,
      @NonNull NestedScrollView scrollView, @NonNull RelativeLayout titleBar) {
    this.rootView = rootView;
    this.animGrid = animGrid;
    this.cardAnim0 = cardAnim0;
    this.cardAnim1 = cardAnim1;
    this.cardAnim2 = cardAnim2;
    this.cardAnim3 = cardAnim3;
    this.cardAnim4 = cardAnim4;
    this.cardAnim5 = cardAnim5;
    this.cardPreview = cardPreview;
    this.ivEnd = ivEnd;
    this.previewNew = previewNew;
    this.previewOld = previewOld;
    this.scrollView = scrollView;
    this.titleBar = titleBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout params from a
   * parent, and the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static AnimatorPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so that the root's layout params are made for it.
   * Attaching is done afterwards with addView, so attachToParent true with a null parent throws
   * NullPointerException there.
   */
  @NonNull
  public static AnimatorPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.animator_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional attach, so a bind failure can leave the root already added to
    // parent.
    return bind(root);
  }

  /**
   * Each of the 13 views is fetched under rootView by id, in field order. id is set before each
   * lookup, so a break leaves it holding the id that failed. A found view whose type does not
   * match its local variable throws ClassCastException at that assignment, before the null check.
   */
  @NonNull
  public static AnimatorPanelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.anim_grid;
      GridLayout animGrid = ViewBindings.findChildViewById(rootView, id);
      if (animGrid == null) {
        break missingId;
      }

      id = R.id.card_anim_0;
      MaterialCardView cardAnim0 = ViewBindings.findChildViewById(rootView, id);
      if (cardAnim0 == null) {
        break missingId;
      }

      id = R.id.card_anim_1;
      MaterialCardView cardAnim1 = ViewBindings.findChildViewById(rootView, id);
      if (cardAnim1 == null) {
        break missingId;
      }

      id = R.id.card_anim_2;
      MaterialCardView cardAnim2 = ViewBindings.findChildViewById(rootView, id);
      if (cardAnim2 == null) {
        break missingId;
      }

      id = R.id.card_anim_3;
      MaterialCardView cardAnim3 = ViewBindings.findChildViewById(rootView, id);
      if (cardAnim3 == null) {
        break missingId;
      }

      id = R.id.card_anim_4;
      MaterialCardView cardAnim4 = ViewBindings.findChildViewById(rootView, id);
      if (cardAnim4 == null) {
        break missingId;
      }

      id = R.id.card_anim_5;
      MaterialCardView cardAnim5 = ViewBindings.findChildViewById(rootView, id);
      if (cardAnim5 == null) {
        break missingId;
      }

      id = R.id.card_preview;
      MaterialCardView cardPreview = ViewBindings.findChildViewById(rootView, id);
      if (cardPreview == null) {
        break missingId;
      }

      id = R.id.iv_end;
      ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      id = R.id.preview_new;
      MaterialCardView previewNew = ViewBindings.findChildViewById(rootView, id);
      if (previewNew == null) {
        break missingId;
      }

      id = R.id.preview_old;
      MaterialCardView previewOld = ViewBindings.findChildViewById(rootView, id);
      if (previewOld == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.title_bar;
      RelativeLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      // Reached only when all 13 lookups found a view.
      return new AnimatorPanelBinding((RelativeLayout) rootView, animGrid, cardAnim0, cardAnim1,
          cardAnim2, cardAnim3, cardAnim4, cardAnim5, cardPreview, ivEnd, previewNew, previewOld,
          scrollView, titleBar);
    }
    // For example, if card_anim_0 and card_anim_1 are found but card_anim_2 is not, id still holds
    // R.id.card_anim_2 here. getResourceName turns it into that id's full resource name, and the
    // lookups after it never run.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as an unchecked NullPointerException, so callers of bind and of
    // both inflate overloads get no compile-time warning.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
