/*
 * Maps the image_theme layout, whose root is a NestedScrollView, onto nine typed fields. These
 * cover a wallpaper preview with a mask view, two seek bars, a color list, two cards and a choose
 * button. Both inflate paths end in bind, which searches the root's descendants one id at a time.
 * It gives up at the first miss with an exception naming that id, so only a full set of nine
 * produces an instance.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class ImageThemeBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView because bind casts the root to it. getRoot narrows ViewBinding's
   * View return type to this class.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnChooseWallpaper;

  @NonNull
  public final MaterialCardView cardSaveConfig;

  @NonNull
  public final MaterialCardView cardWallpaperStatus;

  @NonNull
  public final RecyclerView rvWallpaperThemeColor;

  /**
   * sliderBlur and sliderOpacity are AppCompatSeekBar instances, so their values are read and set
   * through the SeekBar progress API.
   */
  @NonNull
  public final AppCompatSeekBar sliderBlur;

  @NonNull
  public final AppCompatSeekBar sliderOpacity;

  @NonNull
  public final TextView tvWallpaperStatus;

  @NonNull
  public final ImageView wallpaperImage;

  /**
   * Typed as plain View, so only View methods are available without a cast. bind only requires
   * that some view with this id exists.
   */
  @NonNull
  public final View wallpaperMask;

  private ImageThemeBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnChooseWallpaper, @NonNull MaterialCardView cardSaveConfig,
      @NonNull MaterialCardView cardWallpaperStatus, @NonNull RecyclerView rvWallpaperThemeColor,
      @NonNull AppCompatSeekBar sliderBlur, @NonNull AppCompatSeekBar sliderOpacity,
      @NonNull TextView tvWallpaperStatus, @NonNull ImageView wallpaperImage,
      @NonNull View wallpaperMask) {
    this.rootView = rootView;
    this.btnChooseWallpaper = btnChooseWallpaper;
    this.cardSaveConfig = cardSaveConfig;
    this.cardWallpaperStatus = cardWallpaperStatus;
    this.rvWallpaperThemeColor = rvWallpaperThemeColor;
    this.sliderBlur = sliderBlur;
    this.sliderOpacity = sliderOpacity;
    this.tvWallpaperStatus = tvWallpaperStatus;
    this.wallpaperImage = wallpaperImage;
    this.wallpaperMask = wallpaperMask;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageThemeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageThemeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.image_theme, parent, false);
    if (attachToParent) {
      // addView runs after inflation, so with attachToParent true the parent must be non-null or a
      // NullPointerException is thrown here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageThemeBinding bind(@NonNull View rootView) {
    int id;
    // Nine lookups run in the order the fields are declared. id is overwritten before each one, so
    // at a break it holds exactly the id whose search returned null.
    missingId: {
      id = R.id.btn_choose_wallpaper;
      MaterialButton btnChooseWallpaper = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseWallpaper == null) {
        break missingId;
      }

      id = R.id.card_save_config;
      MaterialCardView cardSaveConfig = ViewBindings.findChildViewById(rootView, id);
      if (cardSaveConfig == null) {
        break missingId;
      }

      id = R.id.card_wallpaper_status;
      MaterialCardView cardWallpaperStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardWallpaperStatus == null) {
        break missingId;
      }

      id = R.id.rv_wallpaper_theme_color;
      RecyclerView rvWallpaperThemeColor = ViewBindings.findChildViewById(rootView, id);
      if (rvWallpaperThemeColor == null) {
        break missingId;
      }

      id = R.id.slider_blur;
      AppCompatSeekBar sliderBlur = ViewBindings.findChildViewById(rootView, id);
      if (sliderBlur == null) {
        break missingId;
      }

      id = R.id.slider_opacity;
      AppCompatSeekBar sliderOpacity = ViewBindings.findChildViewById(rootView, id);
      if (sliderOpacity == null) {
        break missingId;
      }

      id = R.id.tv_wallpaper_status;
      TextView tvWallpaperStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWallpaperStatus == null) {
        break missingId;
      }

      id = R.id.wallpaper_image;
      ImageView wallpaperImage = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperImage == null) {
        break missingId;
      }

      id = R.id.wallpaper_mask;
      View wallpaperMask = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperMask == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast throws ClassCastException if the bound
      // root is not a NestedScrollView.
      return new ImageThemeBinding((NestedScrollView) rootView, btnChooseWallpaper, cardSaveConfig,
          cardWallpaperStatus, rvWallpaperThemeColor, sliderBlur, sliderOpacity, tvWallpaperStatus,
          wallpaperImage, wallpaperMask);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
