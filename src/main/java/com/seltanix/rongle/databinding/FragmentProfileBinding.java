/*
 * Binds the views of the fragment_profile layout to typed final fields. These cover the app bar
 * and collapsing toolbar, the header image, avatars, names, counts, the punch status, an
 * expandable introduction, a tab layout, a ViewPager2, a loading indicator and one included
 * sub-layout. The two inflate overloads hand their inflated root to bind. bind looks up each
 * required ID in a fixed order and either builds the binding through the private constructor or
 * throws for the first ID it cannot find. All fields are final and set once, so the binding
 * reflects the hierarchy exactly as it was at bind time.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.ExpandableTextView;
import com.seltanix.rongle.widget.TagTabLayout;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * The root view bind received, cast to RelativeLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout avatarContainer;

  @NonNull
  public final CollapsingToolbarLayout backLinear2;

  @NonNull
  public final CardView cardFollows;

  @NonNull
  public final MaterialCardView cardMain;

  @NonNull
  public final FrameLayout detailContainer;

  @NonNull
  public final TextView fansCount;

  @NonNull
  public final TextView followCount;

  /**
   * Holds the include as a binding of its own. bind finds it by R.id.include_extra_view as a plain
   * View and passes it to ProfileExtraViewBinding.bind, so the views inside the include are
   * reached through this field.
   */
  @NonNull
  public final ProfileExtraViewBinding includeExtraView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivGender;

  @NonNull
  public final ImageView ivHeader;

  @NonNull
  public final ImageView ivInfo;

  @NonNull
  public final ImageView ivNotify;

  @NonNull
  public final ImageView ivSearch;

  @NonNull
  public final ImageView ivSettings;

  @NonNull
  public final CircularProgressIndicator progressLoading;

  @NonNull
  public final AppBarLayout rvAppBarLayout;

  @NonNull
  public final TagTabLayout tagTabLayoutProfile;

  @NonNull
  public final LinearLayout topLayout;

  @NonNull
  public final TextView tvProfileTitle;

  @NonNull
  public final TextView tvPunchStatus;

  /**
   * userAvatar and userAvatar0 are separate required views with their own IDs; bind checks each on
   * its own, so either one missing stops the binding.
   */
  @NonNull
  public final ShapeableImageView userAvatar;

  @NonNull
  public final ShapeableImageView userAvatar0;

  @NonNull
  public final LinearLayout userInfoContainer;

  @NonNull
  public final ExpandableTextView userIntroduction;

  @NonNull
  public final TextView userName;

  /**
   * Like userAvatar0, this needs its own ID in the layout; a layout that has user_name but not
   * user_name0 fails in bind.
   */
  @NonNull
  public final TextView userName0;

  @NonNull
  public final ViewPager2 vpProfileLibrary;

  /**
   * Private, so instances come only from bind, after each view has passed its null check; every
   * argument is copied into the field of the same name.
   */
  private FragmentProfileBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout avatarContainer, @NonNull CollapsingToolbarLayout backLinear2,
      @NonNull CardView cardFollows, @NonNull MaterialCardView cardMain,
      @NonNull FrameLayout detailContainer, @NonNull TextView fansCount,
      @NonNull TextView followCount, @NonNull ProfileExtraViewBinding includeExtraView,
      @NonNull ImageView ivBack, @NonNull ImageView ivGender, @NonNull ImageView ivHeader,
      @NonNull ImageView ivInfo, @NonNull ImageView ivNotify, @NonNull ImageView ivSearch,
      @NonNull ImageView ivSettings, @NonNull CircularProgressIndicator progressLoading,
      @NonNull AppBarLayout rvAppBarLayout, @NonNull TagTabLayout tagTabLayoutProfile,
      @NonNull LinearLayout topLayout, @NonNull TextView tvProfileTitle,
      @NonNull TextView tvPunchStatus, @NonNull ShapeableImageView userAvatar,
      @NonNull ShapeableImageView userAvatar0, @NonNull LinearLayout userInfoContainer,
      @NonNull ExpandableTextView userIntroduction, @NonNull TextView userName,
      @NonNull TextView userName0, @NonNull ViewPager2 vpProfileLibrary) {
    this.rootView = rootView;
    this.avatarContainer = avatarContainer;
    this.backLinear2 = backLinear2;
    this.cardFollows = cardFollows;
    this.cardMain = cardMain;
    this.detailContainer = detailContainer;
    this.fansCount = fansCount;
    this.followCount = followCount;
    this.includeExtraView = includeExtraView;
    this.ivBack = ivBack;
    this.ivGender = ivGender;
    this.ivHeader = ivHeader;
    this.ivInfo = ivInfo;
    this.ivNotify = ivNotify;
    this.ivSearch = ivSearch;
    this.ivSettings = ivSettings;
    this.progressLoading = progressLoading;
    this.rvAppBarLayout = rvAppBarLayout;
    this.tagTabLayoutProfile = tagTabLayoutProfile;
    this.topLayout = topLayout;
    this.tvProfileTitle = tvProfileTitle;
    this.tvPunchStatus = tvPunchStatus;
    this.userAvatar = userAvatar;
    this.userAvatar0 = userAvatar0;
    this.userInfoContainer = userInfoContainer;
    this.userIntroduction = userIntroduction;
    this.userName = userName;
    this.userName0 = userName0;
    this.vpProfileLibrary = vpProfileLibrary;
  }

  /**
   * Typed as RelativeLayout to match the cast in bind, so callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so layout params declared on the layout's root
   * are not applied; use the three-argument form to supply a container.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false, so the returned view is the layout's root, which bind needs.
    // Asking the inflater to attach would return parent instead, and bind would search and cast
    // that.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      // Attaching here needs a non-null parent, because addView is called on it directly; callers
      // passing attachToParent true with a null parent get a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the layout's own root. Each ID is searched below rootView, and the final cast needs a
   * RelativeLayout.
   */
  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // Example trace: with every view present through ivHeader but no view with R.id.iv_info, id is
    // set to R.id.iv_info, the lookup returns null, and the break skips the remaining IDs from
    // iv_notify to vpProfileLibrary. The exception then names iv_info.
    missingId: {
      id = R.id.avatar_container;
      RelativeLayout avatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = R.id.back_Linear2;
      CollapsingToolbarLayout backLinear2 = ViewBindings.findChildViewById(rootView, id);
      if (backLinear2 == null) {
        break missingId;
      }

      id = R.id.card_follows;
      CardView cardFollows = ViewBindings.findChildViewById(rootView, id);
      if (cardFollows == null) {
        break missingId;
      }

      id = R.id.card_main;
      MaterialCardView cardMain = ViewBindings.findChildViewById(rootView, id);
      if (cardMain == null) {
        break missingId;
      }

      id = R.id.detail_container;
      FrameLayout detailContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailContainer == null) {
        break missingId;
      }

      id = R.id.fans_count;
      TextView fansCount = ViewBindings.findChildViewById(rootView, id);
      if (fansCount == null) {
        break missingId;
      }

      id = R.id.follow_count;
      TextView followCount = ViewBindings.findChildViewById(rootView, id);
      if (followCount == null) {
        break missingId;
      }

      id = R.id.include_extra_view;
      View includeExtraView = ViewBindings.findChildViewById(rootView, id);
      if (includeExtraView == null) {
        break missingId;
      }
      // Runs only once the include is known to exist, so its absence is reported under
      // include_extra_view rather than surfacing from ProfileExtraViewBinding.bind.
      ProfileExtraViewBinding binding_includeExtraView = ProfileExtraViewBinding.bind(includeExtraView);

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_gender;
      ImageView ivGender = ViewBindings.findChildViewById(rootView, id);
      if (ivGender == null) {
        break missingId;
      }

      id = R.id.ivHeader;
      ImageView ivHeader = ViewBindings.findChildViewById(rootView, id);
      if (ivHeader == null) {
        break missingId;
      }

      id = R.id.iv_info;
      ImageView ivInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivInfo == null) {
        break missingId;
      }

      id = R.id.iv_notify;
      ImageView ivNotify = ViewBindings.findChildViewById(rootView, id);
      if (ivNotify == null) {
        break missingId;
      }

      id = R.id.iv_search;
      ImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.iv_settings;
      ImageView ivSettings = ViewBindings.findChildViewById(rootView, id);
      if (ivSettings == null) {
        break missingId;
      }

      // The lookup matches by ID alone, so a view whose visibility is GONE or INVISIBLE in the
      // layout still satisfies this check.
      id = R.id.progress_loading;
      CircularProgressIndicator progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rv_appBarLayout;
      AppBarLayout rvAppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (rvAppBarLayout == null) {
        break missingId;
      }

      id = R.id.tagTabLayoutProfile;
      TagTabLayout tagTabLayoutProfile = ViewBindings.findChildViewById(rootView, id);
      if (tagTabLayoutProfile == null) {
        break missingId;
      }

      id = R.id.topLayout;
      LinearLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.tv_profile_title;
      TextView tvProfileTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileTitle == null) {
        break missingId;
      }

      id = R.id.tv_punch_status;
      TextView tvPunchStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPunchStatus == null) {
        break missingId;
      }

      id = R.id.user_avatar;
      ShapeableImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.user_avatar0;
      ShapeableImageView userAvatar0 = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar0 == null) {
        break missingId;
      }

      id = R.id.user_info_container;
      LinearLayout userInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (userInfoContainer == null) {
        break missingId;
      }

      id = R.id.user_introduction;
      ExpandableTextView userIntroduction = ViewBindings.findChildViewById(rootView, id);
      if (userIntroduction == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.user_name0;
      TextView userName0 = ViewBindings.findChildViewById(rootView, id);
      if (userName0 == null) {
        break missingId;
      }

      // The last ID in the sequence; passing it means every field for the constructor is non-null.
      id = R.id.vpProfileLibrary;
      ViewPager2 vpProfileLibrary = ViewBindings.findChildViewById(rootView, id);
      if (vpProfileLibrary == null) {
        break missingId;
      }

      // The cast happens only after all lookups pass, so a root that is not a RelativeLayout
      // throws ClassCastException even when every child ID is present.
      return new FragmentProfileBinding((RelativeLayout) rootView, avatarContainer, backLinear2,
          cardFollows, cardMain, detailContainer, fansCount, followCount, binding_includeExtraView,
          ivBack, ivGender, ivHeader, ivInfo, ivNotify, ivSearch, ivSettings, progressLoading,
          rvAppBarLayout, tagTabLayoutProfile, topLayout, tvProfileTitle, tvPunchStatus, userAvatar,
          userAvatar0, userInfoContainer, userIntroduction, userName, userName0, vpProfileLibrary);
    }
    // The label and this String both use the name missingId without clashing, since labels live in
    // their own namespace. The numeric id becomes a readable package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Carries that single resource name; the caller gets an exception and no binding, never one
    // with some fields unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
