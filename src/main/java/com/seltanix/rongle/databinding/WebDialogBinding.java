/*
 * Wraps the web_dialog layout, whose RelativeLayout root holds an end image, a linear progress
 * indicator, a SmartRefreshLayout, a WebView and a title. inflate builds the tree from the layout
 * resource, adds it to the given parent only when asked, and then calls bind. bind finds each
 * child by ID in a fixed order and returns an immutable holder. The first child it cannot find
 * makes bind throw NullPointerException naming that ID.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.seltanix.rongle.R;

public final class WebDialogBinding implements ViewBinding {
  /**
   * bind casts the root to RelativeLayout, so a layout whose root has another type fails with
   * ClassCastException rather than the missing-view error.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivEnd;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final SmartRefreshLayout refreshLayoutPage;

  @NonNull
  public final WebView web;

  @NonNull
  public final TextView webTitle;

  private WebDialogBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivEnd,
      @NonNull LinearProgressIndicator progress, @NonNull SmartRefreshLayout refreshLayoutPage,
      @NonNull WebView web, @NonNull TextView webTitle) {
    this.rootView = rootView;
    this.ivEnd = ivEnd;
    this.progress = progress;
    this.refreshLayoutPage = refreshLayoutPage;
    this.web = web;
    this.webTitle = webTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload passes no parent and no attach, so the caller must add getRoot() to a
    // container or dialog.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching means root is the layout's own top view, which bind needs;
    // attaching here would return the parent instead.
    View root = inflater.inflate(R.layout.web_dialog, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this block skips the constructor and goes to the error path with id still
    // set to the lookup that failed. For example, if only web is missing, the first three lookups
    // succeed and the message names web.
    missingId: {
      id = R.id.iv_end;
      ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.refreshLayoutPage;
      SmartRefreshLayout refreshLayoutPage = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayoutPage == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      id = R.id.web_title;
      TextView webTitle = ViewBindings.findChildViewById(rootView, id);
      if (webTitle == null) {
        break missingId;
      }

      // The cast runs only after all five children are found, so a wrong root type shows up only
      // when the layout is otherwise complete.
      return new WebDialogBinding((RelativeLayout) rootView, ivEnd, progress, refreshLayoutPage,
          web, webTitle);
    }
    // getResourceName can throw Resources.NotFoundException if the ID is not a known resource, and
    // that would replace the NullPointerException below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
