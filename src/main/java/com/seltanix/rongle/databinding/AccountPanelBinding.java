/*
 * Binds the account_panel layout to typed final fields over a RelativeLayout root: twenty-one
 * child views, among them several cards, a device list, a loading indicator and the user's text
 * and avatar views. Callers go through either inflate overload, which inflates the layout and
 * hands the root to bind, or call bind on a root they already hold. bind looks up every view in a
 * fixed order and constructs the binding only when all are present. Otherwise it stops at the
 * first missing one and throws with that id's resource name. Apart from the view references,
 * nothing is stored.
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.seltanix.rongle.R;

public final class AccountPanelBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which returns it as a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View bottomSpace;

  @NonNull
  public final MaterialCardView cardAccountOperations;

  @NonNull
  public final MaterialCardView cardDevices;

  @NonNull
  public final MaterialCardView cardPassword;

  @NonNull
  public final MaterialCardView cardPrivacy;

  @NonNull
  public final MaterialCardView cardUserInfo;

  @NonNull
  public final RelativeLayout content4;

  @NonNull
  public final TextView equipName;

  @NonNull
  public final ImageView ivEnd;

  @NonNull
  public final ImageView ivExpand;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final RelativeLayout openPrivate;

  @NonNull
  public final RelativeLayout passwordOpen;

  @NonNull
  public final CircularProgressIndicator progressLoading2;

  /**
   * Bound only as a view. Nothing in this class sets an adapter or layout manager, so the caller
   * has to supply them before the list can show items.
   */
  @NonNull
  public final RecyclerView rvDevice;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final RelativeLayout titleBar;

  @NonNull
  public final TextView userAccount;

  @NonNull
  public final ShapeableImageView userAvatar;

  @NonNull
  public final TextView userEmail;

  @NonNull
  public final TextView userPassword;

  /**
   * The argument order must match the call in bind exactly. Several parameters share a type
   * (MaterialCardView, RelativeLayout, TextView, ImageView), so swapping two of them would still
   * compile but would bind the wrong views.
   */
  private AccountPanelBinding(@NonNull RelativeLayout rootView, @NonNull View bottomSpace,
      @NonNull MaterialCardView cardAccountOperations, @NonNull MaterialCardView cardDevices,
      @NonNull MaterialCardView cardPassword, @NonNull MaterialCardView cardPrivacy,
      @NonNull MaterialCardView cardUserInfo, @NonNull RelativeLayout content4,
      @NonNull TextView equipName, @NonNull ImageView ivEnd, @NonNull ImageView ivExpand,
      @NonNull LinearLayout loadingLayout, @NonNull RelativeLayout openPrivate,
      @NonNull RelativeLayout passwordOpen,
      @NonNull CircularProgressIndicator progressLoading2, @NonNull RecyclerView rvDevice,
      @NonNull NestedScrollView scrollView, @NonNull RelativeLayout titleBar,
      @NonNull TextView userAccount, @NonNull ShapeableImageView userAvatar,
      @NonNull TextView userEmail, @NonNull TextView userPassword) {
    this.rootView = rootView;
    this.bottomSpace = bottomSpace;
    this.cardAccountOperations = cardAccountOperations;
    this.cardDevices = cardDevices;
    this.cardPassword = cardPassword;
    this.cardPrivacy = cardPrivacy;
    this.cardUserInfo = cardUserInfo;
    this.content4 = content4;
    this.equipName = equipName;
    this.ivEnd = ivEnd;
    this.ivExpand = ivExpand;
    this.loadingLayout = loadingLayout;
    this.openPrivate = openPrivate;
    this.passwordOpen = passwordOpen;
    this.progressLoading2 = progressLoading2;
    this.rvDevice = rvDevice;
    this.scrollView = scrollView;
    this.titleBar = titleBar;
    this.userAccount = userAccount;
    this.userAvatar = userAvatar;
    this.userEmail = userEmail;
    this.userPassword = userPassword;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is returned unattached,
    // so the caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccountPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while leaving attachToRoot false lets the inflater create layout params
    // suited to that parent without adding the view twice.
    View root = inflater.inflate(R.layout.account_panel, parent, false);
    // This branch calls addView on parent directly, so parent must be non-null whenever
    // attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccountPanelBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Each failed lookup breaks out with id still set to the id just tried, so the code below
    // reports it. Lookups follow alphabetical order of id name: if bottom_space and
    // card_account_operations are found but card_devices is not, the message names card_devices
    // and the remaining ids are never searched.
    missingId: {
      id = R.id.bottom_space;
      View bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.card_account_operations;
      MaterialCardView cardAccountOperations = ViewBindings.findChildViewById(rootView, id);
      if (cardAccountOperations == null) {
        break missingId;
      }

      id = R.id.card_devices;
      MaterialCardView cardDevices = ViewBindings.findChildViewById(rootView, id);
      if (cardDevices == null) {
        break missingId;
      }

      id = R.id.card_password;
      MaterialCardView cardPassword = ViewBindings.findChildViewById(rootView, id);
      if (cardPassword == null) {
        break missingId;
      }

      id = R.id.card_privacy;
      MaterialCardView cardPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (cardPrivacy == null) {
        break missingId;
      }

      id = R.id.card_user_info;
      MaterialCardView cardUserInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardUserInfo == null) {
        break missingId;
      }

      id = R.id.content4;
      RelativeLayout content4 = ViewBindings.findChildViewById(rootView, id);
      if (content4 == null) {
        break missingId;
      }

      id = R.id.equip_name;
      TextView equipName = ViewBindings.findChildViewById(rootView, id);
      if (equipName == null) {
        break missingId;
      }

      // Ids such as iv_end, scroll_view, title_bar and bottom_space are also used by the about
      // panel layout. Each lookup searches only under its own rootView, so the shared names do not
      // interfere.
      id = R.id.iv_end;
      ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      id = R.id.iv_expand;
      ImageView ivExpand = ViewBindings.findChildViewById(rootView, id);
      if (ivExpand == null) {
        break missingId;
      }

      id = R.id.loading_layout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.open_private;
      RelativeLayout openPrivate = ViewBindings.findChildViewById(rootView, id);
      if (openPrivate == null) {
        break missingId;
      }

      id = R.id.password_open;
      RelativeLayout passwordOpen = ViewBindings.findChildViewById(rootView, id);
      if (passwordOpen == null) {
        break missingId;
      }

      id = R.id.progress_loading2;
      // findChildViewById is generic, so the declared type acts as an unchecked cast. If a view of
      // another class carries this id, the result is a ClassCastException here rather than null.
      CircularProgressIndicator progressLoading2 = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading2 == null) {
        break missingId;
      }

      id = R.id.rv_device;
      RecyclerView rvDevice = ViewBindings.findChildViewById(rootView, id);
      if (rvDevice == null) {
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

      id = R.id.user_account;
      TextView userAccount = ViewBindings.findChildViewById(rootView, id);
      if (userAccount == null) {
        break missingId;
      }

      id = R.id.user_avatar;
      ShapeableImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.user_email;
      TextView userEmail = ViewBindings.findChildViewById(rootView, id);
      if (userEmail == null) {
        break missingId;
      }

      id = R.id.user_password;
      TextView userPassword = ViewBindings.findChildViewById(rootView, id);
      if (userPassword == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout; another root type throws
      // ClassCastException even after all twenty-one lookups succeed.
      return new AccountPanelBinding((RelativeLayout) rootView, bottomSpace,
          cardAccountOperations, cardDevices, cardPassword, cardPrivacy, cardUserInfo, content4,
          equipName, ivEnd, ivExpand, loadingLayout, openPrivate, passwordOpen, progressLoading2,
          rvDevice, scrollView, titleBar, userAccount, userAvatar, userEmail, userPassword);
    }
    // getResourceName turns the integer id into its package:type/entry name, so the message shows
    // which layout entry is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The method throws instead of returning null, so a caller never receives a binding with an
    // unset field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
