/*
 * Binds the scan_panel layout, a RelativeLayout root, to ten typed child views: image views, two
 * filter rows, a card, a nested scroll view, a title bar and two text views. inflate always hands
 * the inflated root to bind. bind resolves each child by id in a fixed sequence and stops at the
 * first one it cannot find. Fields are final and set once in the private constructor, so a
 * binding's references never change; callers read them directly and reach the root through
 * getRoot.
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
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class ScanPanelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivEnd;

  @NonNull
  public final ImageView ivFilterDuration;

  @NonNull
  public final ImageView ivFilterSize;

  @NonNull
  public final RelativeLayout rowFilterDuration;

  @NonNull
  public final RelativeLayout rowFilterSize;

  @NonNull
  public final CardView scan;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final RelativeLayout titleBar;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvScanAction;

  /**
   * Private, so instances come only from bind, which has already found every argument before
   * construction.
   */
  private ScanPanelBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivEnd,
      @NonNull ImageView ivFilterDuration, @NonNull ImageView ivFilterSize,
      @NonNull RelativeLayout rowFilterDuration, @NonNull RelativeLayout rowFilterSize,
      @NonNull CardView scan, @NonNull NestedScrollView scrollView,
      @NonNull RelativeLayout titleBar, @NonNull TextView tvProgress,
      @NonNull TextView tvScanAction) {
    this.rootView = rootView;
    this.ivEnd = ivEnd;
    this.ivFilterDuration = ivFilterDuration;
    this.ivFilterSize = ivFilterSize;
    this.rowFilterDuration = rowFilterDuration;
    this.rowFilterSize = rowFilterSize;
    this.scan = scan;
    this.scrollView = scrollView;
    this.titleBar = titleBar;
    this.tvProgress = tvProgress;
    this.tvScanAction = tvScanAction;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent: the root is left unattached, and its layout_ attributes produce
    // no LayoutParams until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and adding by hand keeps the returned view the layout
    // root rather than the parent, which the cast in bind depends on.
    View root = inflater.inflate(R.layout.scan_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanPanelBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id so the error can name it.
    int id;
    missingId: {
      id = R.id.iv_end;
      // ViewBindings.findChildViewById searches the root's descendants, so these views may sit at
      // any depth, for example inside scrollView, and need not be direct children.
      ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      id = R.id.iv_filter_duration;
      ImageView ivFilterDuration = ViewBindings.findChildViewById(rootView, id);
      if (ivFilterDuration == null) {
        break missingId;
      }

      // Worked case: if iv_end and iv_filter_duration resolve but this lookup returns null, the
      // break leaves id at R.id.iv_filter_size, and the remaining seven views are never searched.
      id = R.id.iv_filter_size;
      ImageView ivFilterSize = ViewBindings.findChildViewById(rootView, id);
      if (ivFilterSize == null) {
        break missingId;
      }

      id = R.id.row_filter_duration;
      RelativeLayout rowFilterDuration = ViewBindings.findChildViewById(rootView, id);
      if (rowFilterDuration == null) {
        break missingId;
      }

      id = R.id.row_filter_size;
      RelativeLayout rowFilterSize = ViewBindings.findChildViewById(rootView, id);
      if (rowFilterSize == null) {
        break missingId;
      }

      id = R.id.scan;
      CardView scan = ViewBindings.findChildViewById(rootView, id);
      if (scan == null) {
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

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tv_scan_action;
      TextView tvScanAction = ViewBindings.findChildViewById(rootView, id);
      if (tvScanAction == null) {
        break missingId;
      }

      // The root cast requires scan_panel's top element to be a RelativeLayout; another type
      // throws ClassCastException rather than the NullPointerException below.
      return new ScanPanelBinding((RelativeLayout) rootView, ivEnd, ivFilterDuration, ivFilterSize,
          rowFilterDuration, rowFilterSize, scan, scrollView, titleBar, tvProgress, tvScanAction);
    }
    // getResourceName gives the full name in the form package:id/entry, so the message identifies
    // both the resource and its package.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
