/*
 * Gives typed access to the views of the theme_panel layout, including a nested binding for an
 * included sub-layout. inflate builds the tree and passes its root to bind. bind resolves each id
 * beneath that root in a fixed order, stops with an exception naming the first id it cannot find,
 * and on success stores everything in final fields. The included image_theme view is bound through
 * ImageThemeBinding.bind within the same pass, so the nested binding exists before the outer one
 * is constructed.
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

import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.TagTabLayout;

public final class ThemePanelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as plain View, so a view of any class with this id satisfies bind.
   */
  @NonNull
  public final View bottomSpace;

  /**
   * A binding object for the included layout rather than a view; that layout's children are
   * reached through this field.
   */
  @NonNull
  public final ImageThemeBinding imageTheme;

  @NonNull
  public final ImageView ivEnd;

  @NonNull
  public final RecyclerView rvThemeDark;

  @NonNull
  public final RecyclerView rvThemeLight;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TagTabLayout tagThemeMode;

  @NonNull
  public final LinearLayout themeLayout;

  @NonNull
  public final RelativeLayout titleBar;

  @NonNull
  public final TextView tvDarkTitle;

  @NonNull
  public final TextView tvLightTitle;

  /**
   * Called only from bind after every lookup has succeeded, with imageTheme already bound.
   */
  private ThemePanelBinding(@NonNull RelativeLayout rootView, @NonNull View bottomSpace,
      @NonNull ImageThemeBinding imageTheme, @NonNull ImageView ivEnd,
      @NonNull RecyclerView rvThemeDark, @NonNull RecyclerView rvThemeLight,
      @NonNull NestedScrollView scrollView, @NonNull TagTabLayout tagThemeMode,
      @NonNull LinearLayout themeLayout, @NonNull RelativeLayout titleBar,
      @NonNull TextView tvDarkTitle, @NonNull TextView tvLightTitle) {
    this.rootView = rootView;
    this.bottomSpace = bottomSpace;
    this.imageTheme = imageTheme;
    this.ivEnd = ivEnd;
    this.rvThemeDark = rvThemeDark;
    this.rvThemeLight = rvThemeLight;
    this.scrollView = scrollView;
    this.tagThemeMode = tagThemeMode;
    this.themeLayout = themeLayout;
    this.titleBar = titleBar;
    this.tvDarkTitle = tvDarkTitle;
    this.tvLightTitle = tvLightTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThemePanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThemePanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so that the inflater returns the layout root, not parent, while still
    // using parent to build the root's layout params.
    View root = inflater.inflate(R.layout.theme_panel, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The given root must be a RelativeLayout, or the cast at construction throws
   * ClassCastException.
   */
  @NonNull
  public static ThemePanelBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      // Lookup order decides which id an error names: with both iv_end and tv_dark_title absent,
      // the message names iv_end because it is checked first.
      id = R.id.bottom_space;
      View bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.image_theme;
      // Fetched as a plain View, because only its presence is checked here; its own children are
      // resolved by ImageThemeBinding.bind.
      View imageTheme = ViewBindings.findChildViewById(rootView, id);
      if (imageTheme == null) {
        break missingId;
      }
      // Bound before the remaining lookups, so if a later id is missing this nested binding is
      // simply dropped when the exception is thrown.
      ImageThemeBinding binding_imageTheme = ImageThemeBinding.bind(imageTheme);

      id = R.id.iv_end;
      ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      id = R.id.rv_theme_dark;
      RecyclerView rvThemeDark = ViewBindings.findChildViewById(rootView, id);
      if (rvThemeDark == null) {
        break missingId;
      }

      id = R.id.rv_theme_light;
      RecyclerView rvThemeLight = ViewBindings.findChildViewById(rootView, id);
      if (rvThemeLight == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tag_theme_mode;
      TagTabLayout tagThemeMode = ViewBindings.findChildViewById(rootView, id);
      if (tagThemeMode == null) {
        break missingId;
      }

      id = R.id.theme_layout;
      LinearLayout themeLayout = ViewBindings.findChildViewById(rootView, id);
      if (themeLayout == null) {
        break missingId;
      }

      id = R.id.title_bar;
      RelativeLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.tv_dark_title;
      TextView tvDarkTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDarkTitle == null) {
        break missingId;
      }

      id = R.id.tv_light_title;
      TextView tvLightTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLightTitle == null) {
        break missingId;
      }

      // Reached only when all eleven lookups have succeeded.
      return new ThemePanelBinding((RelativeLayout) rootView, bottomSpace, binding_imageTheme,
          ivEnd, rvThemeDark, rvThemeLight, scrollView, tagThemeMode, themeLayout, titleBar,
          tvDarkTitle, tvLightTitle);
    }
    // The resource name gives the readable package:type/entry form of the failing id for the
    // message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
