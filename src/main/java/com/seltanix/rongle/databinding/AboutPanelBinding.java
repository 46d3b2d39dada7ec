/*
 * Binds the views of the about_panel layout to typed final fields so callers can reach them
 * without repeated id lookups. Both inflate overloads end in bind, and bind can also be called
 * directly on a root that was inflated elsewhere. bind resolves the twelve child views in a fixed
 * order and builds the instance only when every one is found; otherwise it throws, naming the
 * first absent id. An instance holds only these view references and keeps no other state.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class AboutPanelBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows its type to RelativeLayout; bind
   * gets this type by casting the view it is given.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appName;

  @NonNull
  public final TextView appSlogan;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final View bottomSpace;

  @NonNull
  public final MaterialCardView cardEnvironment;

  @NonNull
  public final MaterialCardView cardIntro;

  @NonNull
  public final MaterialCardView cardLicense;

  @NonNull
  public final ImageView ivEnd;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final RelativeLayout titleBar;

  @NonNull
  public final TextView tvContact;

  /**
   * Private, so instances come only from bind, which checks every argument for null before this
   * runs.
   */
  private AboutPanelBinding(@NonNull RelativeLayout rootView, @NonNull ImageView appIcon,
      @NonNull TextView appName, @NonNull TextView appSlogan, @NonNull TextView appVersion,
      @NonNull View bottomSpace, @NonNull MaterialCardView cardEnvironment,
      @NonNull MaterialCardView cardIntro, @NonNull MaterialCardView cardLicense,
      @NonNull ImageView ivEnd, @NonNull NestedScrollView scrollView,
      @NonNull RelativeLayout titleBar, @NonNull TextView tvContact) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.appName = appName;
    this.appSlogan = appSlogan;
    this.appVersion = appVersion;
    this.bottomSpace = bottomSpace;
    this.cardEnvironment = cardEnvironment;
    this.cardIntro = cardIntro;
    this.cardLicense = cardLicense;
    this.ivEnd = ivEnd;
    this.scrollView = scrollView;
    this.titleBar = titleBar;
    this.tvContact = tvContact;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false, so the inflater can build layout params for
    // the root from it without attaching; attaching happens once, in the step below.
    View root = inflater.inflate(R.layout.about_panel, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutPanelBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id just tried,
    // so the code after the block knows which view is absent; a full success returns from inside
    // and never reaches that code.
    missingId: {
      // Lookups run in alphabetical order of id name. If app_icon is found but app_name is not, id
      // ends as R.id.app_name, that name is reported, and the later ids are never searched.
      id = R.id.app_icon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.app_name;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.app_slogan;
      TextView appSlogan = ViewBindings.findChildViewById(rootView, id);
      if (appSlogan == null) {
        break missingId;
      }

      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.bottom_space;
      View bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.card_environment;
      MaterialCardView cardEnvironment = ViewBindings.findChildViewById(rootView, id);
      if (cardEnvironment == null) {
        break missingId;
      }

      id = R.id.card_intro;
      MaterialCardView cardIntro = ViewBindings.findChildViewById(rootView, id);
      if (cardIntro == null) {
        break missingId;
      }

      id = R.id.card_license;
      MaterialCardView cardLicense = ViewBindings.findChildViewById(rootView, id);
      if (cardLicense == null) {
        break missingId;
      }

      id = R.id.iv_end;
      ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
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

      id = R.id.tv_contact;
      TextView tvContact = ViewBindings.findChildViewById(rootView, id);
      if (tvContact == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout; any other root type throws
      // ClassCastException here even when all children are present.
      return new AboutPanelBinding((RelativeLayout) rootView, appIcon, appName, appSlogan,
          appVersion, bottomSpace, cardEnvironment, cardIntro, cardLicense, ivEnd, scrollView,
          titleBar, tvContact);
    }
    // getResourceName gives the full package:type/entry name, so the message identifies the exact
    // missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
