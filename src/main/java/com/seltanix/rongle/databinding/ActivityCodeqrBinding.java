/*
 * Holds typed references to the views of the activity_codeqr layout, so callers reach the camera
 * preview, scan area, flashlight and album cards, loading overlay and bars without repeated id
 * lookups. Both inflate overloads end in bind, which resolves all thirteen child views by id and
 * only then builds the instance through the private constructor, so no instance exists with a view
 * missing. A layout that lacks any required id makes bind throw instead of returning a partial
 * binding.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.seltanix.rongle.R;
import com.seltanix.rongle.toolkit.qrtik.RoundedFrameLayout;
import com.seltanix.rongle.toolkit.qrtik.ScanView;

public final class ActivityCodeqrBinding implements ViewBinding {
  /**
   * Root of the layout, exposed only through getRoot. bind casts the view it receives to
   * ConstraintLayout after every lookup succeeds, so a root of another type that still holds all
   * the ids fails at that cast with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView albumCard;

  @NonNull
  public final ConstraintLayout bottomControls;

  @NonNull
  public final FrameLayout cameraPreview;

  @NonNull
  public final ImageView close;

  @NonNull
  public final MaterialCardView flashlightCard;

  @NonNull
  public final ImageView ivAlbum;

  @NonNull
  public final ImageView ivFlashlight;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final CircularProgressIndicator pbLoading;

  @NonNull
  public final RoundedFrameLayout scanContainer;

  @NonNull
  public final ScanView scaner;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvLoading;

  /**
   * Private, so a binding can only come from bind, which has already checked that every argument
   * was found; the constructor just stores the references.
   */
  private ActivityCodeqrBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView albumCard, @NonNull ConstraintLayout bottomControls,
      @NonNull FrameLayout cameraPreview, @NonNull ImageView close,
      @NonNull MaterialCardView flashlightCard, @NonNull ImageView ivAlbum,
      @NonNull ImageView ivFlashlight, @NonNull FrameLayout loadingOverlay,
      @NonNull CircularProgressIndicator pbLoading, @NonNull RoundedFrameLayout scanContainer,
      @NonNull ScanView scaner, @NonNull ConstraintLayout topBar, @NonNull TextView tvLoading) {
    this.rootView = rootView;
    this.albumCard = albumCard;
    this.bottomControls = bottomControls;
    this.cameraPreview = cameraPreview;
    this.close = close;
    this.flashlightCard = flashlightCard;
    this.ivAlbum = ivAlbum;
    this.ivFlashlight = ivFlashlight;
    this.loadingOverlay = loadingOverlay;
    this.pbLoading = pbLoading;
    this.scanContainer = scanContainer;
    this.scaner = scaner;
    this.topBar = topBar;
    this.tvLoading = tvLoading;
  }

  /**
   * Returns the view bind received, already typed as ConstraintLayout because bind cast it.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no layout params from a container and stays
   * detached until the caller places it, for example with setContentView.
   */
  @NonNull
  public static ActivityCodeqrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCodeqrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and a given parent only supplies layout params for the
    // root. Attaching is done on the next lines instead, so bind still gets the layout root;
    // LayoutInflater.inflate returns the parent, not the root, when it attaches.
    View root = inflater.inflate(R.layout.activity_codeqr, parent, false);
    // attachToParent true needs a non-null parent; with a null parent, addView is called on null
    // and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCodeqrBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id whose lookup
    // failed.
    int id;
    // Each step stores its id before the lookup and breaks out on null. The checks run in this
    // order and stop at the first failure, so only the first missing view is reported. Example: if
    // album_card is found but bottom_controls is not, id equals R.id.bottom_controls at the break
    // and the message names that resource.
    missingId: {
      id = R.id.album_card;
      MaterialCardView albumCard = ViewBindings.findChildViewById(rootView, id);
      if (albumCard == null) {
        break missingId;
      }

      id = R.id.bottom_controls;
      ConstraintLayout bottomControls = ViewBindings.findChildViewById(rootView, id);
      if (bottomControls == null) {
        break missingId;
      }

      id = R.id.camera_preview;
      FrameLayout cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.flashlight_card;
      MaterialCardView flashlightCard = ViewBindings.findChildViewById(rootView, id);
      if (flashlightCard == null) {
        break missingId;
      }

      id = R.id.iv_album;
      ImageView ivAlbum = ViewBindings.findChildViewById(rootView, id);
      if (ivAlbum == null) {
        break missingId;
      }

      id = R.id.iv_flashlight;
      ImageView ivFlashlight = ViewBindings.findChildViewById(rootView, id);
      if (ivFlashlight == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      CircularProgressIndicator pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.scan_container;
      RoundedFrameLayout scanContainer = ViewBindings.findChildViewById(rootView, id);
      if (scanContainer == null) {
        break missingId;
      }

      id = R.id.scaner;
      ScanView scaner = ViewBindings.findChildViewById(rootView, id);
      if (scaner == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_loading;
      TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLoading == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned a view.
      return new ActivityCodeqrBinding((ConstraintLayout) rootView, albumCard, bottomControls,
          cameraPreview, close, flashlightCard, ivAlbum, ivFlashlight, loadingOverlay, pbLoading,
          scanContainer, scaner, topBar, tvLoading);
    }
    // Turns the numeric id into its full resource name (package:type/entry) so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    // The caller gets no binding at all; the exception is the only signal that the layout lacks a
    // required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
