/*
 * Inflates or wraps the create_playlist layout and holds typed references to its RelativeLayout
 * root and fourteen descendants. These include two EditText inputs, several TextViews, plain
 * Views, a NestedScrollView, a TagTabLayout and another RelativeLayout. Inflate creates the tree
 * and passes its root to bind. Bind resolves all fourteen ids in a fixed order and calls the
 * private constructor only when every lookup succeeds. A missing id aborts with a
 * NullPointerException naming that resource, so a partly filled instance is never returned.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.TagTabLayout;

public final class CreatePlaylistBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as a plain View, so this field, dividerDesc and dividerName accept whatever view class
   * the layout puts under their ids, and no class check happens when they are bound.
   */
  @NonNull
  public final View bottomSpace;

  @NonNull
  public final TextView btnCreate;

  @NonNull
  public final TextView counterDesc;

  @NonNull
  public final TextView counterName;

  @NonNull
  public final View dividerDesc;

  @NonNull
  public final View dividerName;

  @NonNull
  public final EditText inputDesc;

  @NonNull
  public final EditText inputName;

  @NonNull
  public final TextView labelDesc;

  @NonNull
  public final TextView labelPrivacy;

  @NonNull
  public final NestedScrollView scrollView;

  /**
   * TagTabLayout is a widget of this app, so the view under tab_privacy must be that class, or one
   * derived from it, for bind to succeed.
   */
  @NonNull
  public final TagTabLayout tabPrivacy;

  @NonNull
  public final RelativeLayout titleBar;

  @NonNull
  public final TextView tvTitle;

  private CreatePlaylistBinding(@NonNull RelativeLayout rootView, @NonNull View bottomSpace,
      @NonNull TextView btnCreate, @NonNull TextView counterDesc, @NonNull TextView counterName,
      @NonNull View dividerDesc, @NonNull View dividerName, @NonNull EditText inputDesc,
      @NonNull EditText inputName, @NonNull TextView labelDesc, @NonNull TextView labelPrivacy,
      @NonNull NestedScrollView scrollView, @NonNull TagTabLayout tabPrivacy,
      @NonNull RelativeLayout titleBar, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomSpace = bottomSpace;
    this.btnCreate = btnCreate;
    this.counterDesc = counterDesc;
    this.counterName = counterName;
    this.dividerDesc = dividerDesc;
    this.dividerName = dividerName;
    this.inputDesc = inputDesc;
    this.inputName = inputName;
    this.labelDesc = labelDesc;
    this.labelPrivacy = labelPrivacy;
    this.scrollView = scrollView;
    this.tabPrivacy = tabPrivacy;
    this.titleBar = titleBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CreatePlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used only when attachToParent is true, and then it must be non-null.
   */
  @NonNull
  public static CreatePlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the layout's own root is returned for bind to cast; the
    // parent, if given, only supplies layout params before the manual addView below.
    View root = inflater.inflate(R.layout.create_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreatePlaylistBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The ids are checked in field order, fourteen in all. If input_desc (the seventh) and
    // tv_title (the last) are both missing, the break happens at input_desc, and only that name
    // reaches the message.
    missingId: {
      id = R.id.bottom_space;
      View bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.btn_create;
      // The generic lookup assigned to a TextView adds a checked cast. A view that exists under
      // btn_create but is not a TextView throws a ClassCastException here rather than the
      // missing-view exception.
      TextView btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.counter_desc;
      TextView counterDesc = ViewBindings.findChildViewById(rootView, id);
      if (counterDesc == null) {
        break missingId;
      }

      id = R.id.counter_name;
      TextView counterName = ViewBindings.findChildViewById(rootView, id);
      if (counterName == null) {
        break missingId;
      }

      id = R.id.divider_desc;
      View dividerDesc = ViewBindings.findChildViewById(rootView, id);
      if (dividerDesc == null) {
        break missingId;
      }

      id = R.id.divider_name;
      View dividerName = ViewBindings.findChildViewById(rootView, id);
      if (dividerName == null) {
        break missingId;
      }

      id = R.id.input_desc;
      EditText inputDesc = ViewBindings.findChildViewById(rootView, id);
      if (inputDesc == null) {
        break missingId;
      }

      id = R.id.input_name;
      EditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.label_desc;
      TextView labelDesc = ViewBindings.findChildViewById(rootView, id);
      if (labelDesc == null) {
        break missingId;
      }

      id = R.id.label_privacy;
      TextView labelPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (labelPrivacy == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tab_privacy;
      TagTabLayout tabPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (tabPrivacy == null) {
        break missingId;
      }

      id = R.id.title_bar;
      RelativeLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the bound view to be a RelativeLayout; a view of any other class throws
      // a ClassCastException after all fourteen lookups have already passed.
      return new CreatePlaylistBinding((RelativeLayout) rootView, bottomSpace, btnCreate,
          counterDesc, counterName, dividerDesc, dividerName, inputDesc, inputName, labelDesc,
          labelPrivacy, scrollView, tabPrivacy, titleBar, tvTitle);
    }
    // Reached only by a break, so id names the first lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
