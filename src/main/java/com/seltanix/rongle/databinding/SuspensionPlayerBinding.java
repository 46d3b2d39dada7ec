/*
 * Holds direct references to the child views of the suspension_player layout, so callers can reach
 * each one without repeated lookups. Both inflate overloads build the layout and hand its root to
 * bind. bind looks up every required id below that root in a fixed order and stops with an
 * exception at the first one it cannot find. Otherwise it builds the holder, whose fields are
 * final and set once by the private constructor. A binding therefore always reflects the single
 * view tree it came from, and a new tree needs a new bind call.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.SuspensionLyricView;

/**
 * Instances come only from inflate or bind, because the constructor is private.
 */
public final class SuspensionPlayerBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final SuspensionLyricView artist;

  @NonNull
  public final ImageView bottomSettings;

  @NonNull
  public final ImageView btnTextDecrease;

  @NonNull
  public final ImageView btnTextIncrease;

  @NonNull
  public final LinearLayout colorContainer;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final RelativeLayout controlLayout;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ImageView lockLayout;

  @NonNull
  public final ImageView next;

  @NonNull
  public final ImageView playLottie;

  @NonNull
  public final ImageView playPause;

  @NonNull
  public final ImageView previous;

  @NonNull
  public final LinearLayout styleLayout;

  /**
   * Called only from bind after every argument has been found non-null, which is what keeps the
   * NonNull annotations on the fields true.
   */
  private SuspensionPlayerBinding(@NonNull MaterialCardView rootView,
      @NonNull SuspensionLyricView artist, @NonNull ImageView bottomSettings,
      @NonNull ImageView btnTextDecrease, @NonNull ImageView btnTextIncrease,
      @NonNull LinearLayout colorContainer, @NonNull LinearLayout contentLayout,
      @NonNull RelativeLayout controlLayout, @NonNull ImageView ivCover,
      @NonNull ImageView lockLayout, @NonNull ImageView next, @NonNull ImageView playLottie,
      @NonNull ImageView playPause, @NonNull ImageView previous,
      @NonNull LinearLayout styleLayout) {
    this.rootView = rootView;
    this.artist = artist;
    this.bottomSettings = bottomSettings;
    this.btnTextDecrease = btnTextDecrease;
    this.btnTextIncrease = btnTextIncrease;
    this.colorContainer = colorContainer;
    this.contentLayout = contentLayout;
    this.controlLayout = controlLayout;
    this.ivCover = ivCover;
    this.lockLayout = lockLayout;
    this.next = next;
    this.playLottie = playLottie;
    this.playPause = playPause;
    this.previous = previous;
    this.styleLayout = styleLayout;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes get no parent layout params and the
   * tree is attached nowhere.
   */
  @NonNull
  public static SuspensionPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SuspensionPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params for the root
    // from parent, yet still returns the layout's own root, which bind needs; attaching here would
    // return parent instead.
    View root = inflater.inflate(R.layout.suspension_player, parent, false);
    // Attaching is done by hand after inflation, so parent must be non-null whenever
    // attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a tree inflated elsewhere; the root must be a MaterialCardView, or the cast at
   * construction throws ClassCastException.
   */
  @NonNull
  public static SuspensionPlayerBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      // Ids are checked in this fixed order, so when several are absent the error names the first:
      // with both next and previous missing, the message names next.
      id = R.id.artist;
      SuspensionLyricView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.bottom_settings;
      ImageView bottomSettings = ViewBindings.findChildViewById(rootView, id);
      if (bottomSettings == null) {
        break missingId;
      }

      id = R.id.btn_text_decrease;
      ImageView btnTextDecrease = ViewBindings.findChildViewById(rootView, id);
      if (btnTextDecrease == null) {
        break missingId;
      }

      id = R.id.btn_text_increase;
      ImageView btnTextIncrease = ViewBindings.findChildViewById(rootView, id);
      if (btnTextIncrease == null) {
        break missingId;
      }

      id = R.id.color_container;
      LinearLayout colorContainer = ViewBindings.findChildViewById(rootView, id);
      if (colorContainer == null) {
        break missingId;
      }

      id = R.id.content_layout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.control_layout;
      RelativeLayout controlLayout = ViewBindings.findChildViewById(rootView, id);
      if (controlLayout == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.lock_layout;
      ImageView lockLayout = ViewBindings.findChildViewById(rootView, id);
      if (lockLayout == null) {
        break missingId;
      }

      id = R.id.next;
      ImageView next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.play_lottie;
      ImageView playLottie = ViewBindings.findChildViewById(rootView, id);
      if (playLottie == null) {
        break missingId;
      }

      id = R.id.play_pause;
      ImageView playPause = ViewBindings.findChildViewById(rootView, id);
      if (playPause == null) {
        break missingId;
      }

      id = R.id.previous;
      ImageView previous = ViewBindings.findChildViewById(rootView, id);
      if (previous == null) {
        break missingId;
      }

      id = R.id.style_layout;
      LinearLayout styleLayout = ViewBindings.findChildViewById(rootView, id);
      if (styleLayout == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed.
      return new SuspensionPlayerBinding((MaterialCardView) rootView, artist, bottomSettings,
          btnTextDecrease, btnTextIncrease, colorContainer, contentLayout, controlLayout, ivCover,
          lockLayout, next, playLottie, playPause, previous, styleLayout);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // names the layout id rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The same NullPointerException type is thrown whichever view is absent, so a caller cannot
    // tell missing ids apart by exception class, only by message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
