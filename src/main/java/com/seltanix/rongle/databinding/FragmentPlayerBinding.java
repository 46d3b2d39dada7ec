/*
 * Binds the views of the fragment_player layout to typed final fields: the playback controls, time
 * labels, slider, lyric view and two included sub-layouts. Both inflate overloads end in bind, and
 * bind is the only caller of the private constructor. So an instance exists only after every
 * required ID has been found under the root. Otherwise bind throws on the first ID it cannot find,
 * and nothing is half-built.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.LyricAnimationView;
import com.seltanix.rongle.widget.SliderView;

public final class FragmentPlayerBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the very view bind received, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout ControlView;

  @NonNull
  public final ImageView favoriteButton;

  @NonNull
  public final RelativeLayout functionView;

  /**
   * Holds a binding for an included layout rather than a raw view. bind finds the include by its
   * ID as a plain View and wraps it with CardNewItemBinding.bind, so its inner views are reached
   * through this object.
   */
  @NonNull
  public final CardNewItemBinding incCard;

  /**
   * Wrapped the same way as incCard, with LrcviewLayoutBinding.bind applied to the view found
   * under R.id.inc_lrc.
   */
  @NonNull
  public final LrcviewLayoutBinding incLrc;

  @NonNull
  public final ImageView k10;

  @NonNull
  public final LyricAnimationView lyric;

  @NonNull
  public final ImageView lyricsButton;

  @NonNull
  public final ImageView moreButton;

  @NonNull
  public final ImageView nextButton;

  @NonNull
  public final ImageView playPauseButton;

  @NonNull
  public final MaterialCardView playPauseLayout;

  @NonNull
  public final ImageView playlistButton;

  @NonNull
  public final ImageView previousButton;

  @NonNull
  public final TextView progressCurrentTime;

  @NonNull
  public final TextView progressTotalTime;

  @NonNull
  public final MaterialCardView resumeCard;

  @NonNull
  public final TextView resumeText;

  @NonNull
  public final SliderView seekBarView;

  @NonNull
  public final ImageView shareButton;

  @NonNull
  public final ImageView state;

  @NonNull
  public final RelativeLayout timeView;

  @NonNull
  public final TextView tvState;

  /**
   * Private, so a binding only comes from bind, which passes views it has already checked for
   * null; each argument is stored in the field of the same name.
   */
  private FragmentPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout ControlView, @NonNull ImageView favoriteButton,
      @NonNull RelativeLayout functionView, @NonNull CardNewItemBinding incCard,
      @NonNull LrcviewLayoutBinding incLrc, @NonNull ImageView k10,
      @NonNull LyricAnimationView lyric, @NonNull ImageView lyricsButton,
      @NonNull ImageView moreButton, @NonNull ImageView nextButton,
      @NonNull ImageView playPauseButton, @NonNull MaterialCardView playPauseLayout,
      @NonNull ImageView playlistButton, @NonNull ImageView previousButton,
      @NonNull TextView progressCurrentTime, @NonNull TextView progressTotalTime,
      @NonNull MaterialCardView resumeCard, @NonNull TextView resumeText,
      @NonNull SliderView seekBarView, @NonNull ImageView shareButton, @NonNull ImageView state,
      @NonNull RelativeLayout timeView, @NonNull TextView tvState) {
    this.rootView = rootView;
    this.ControlView = ControlView;
    this.favoriteButton = favoriteButton;
    this.functionView = functionView;
    this.incCard = incCard;
    this.incLrc = incLrc;
    this.k10 = k10;
    this.lyric = lyric;
    this.lyricsButton = lyricsButton;
    this.moreButton = moreButton;
    this.nextButton = nextButton;
    this.playPauseButton = playPauseButton;
    this.playPauseLayout = playPauseLayout;
    this.playlistButton = playlistButton;
    this.previousButton = previousButton;
    this.progressCurrentTime = progressCurrentTime;
    this.progressTotalTime = progressTotalTime;
    this.resumeCard = resumeCard;
    this.resumeText = resumeText;
    this.seekBarView = seekBarView;
    this.shareButton = shareButton;
    this.state = state;
    this.timeView = timeView;
    this.tvState = tvState;
  }

  /**
   * Typed as ConstraintLayout, so callers need no cast to reach root-specific methods.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the inflater has no container to build layout params from, and attributes
   * such as layout_width on the layout's root are not applied.
   */
  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. Passing parent still lets the inflater build the
    // root's layout params, while attaching by hand keeps root as the layout's own view;
    // attachToRoot true would return parent instead, and bind would search and cast the wrong
    // view.
    View root = inflater.inflate(R.layout.fragment_player, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since addView is called on it
      // directly; the one-argument overload passes null with false and never gets here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the layout's own root: each ID is searched below it, and the final cast
   * expects a ConstraintLayout.
   */
  @NonNull
  public static FragmentPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // Example: if every view through lyric is present but lyrics_button is absent, the block exits
    // with id equal to R.id.lyrics_button. The later IDs, from more_button on, are never looked
    // up, so one failure reports exactly one ID.
    missingId: {
      id = R.id.Control_view;
      RelativeLayout ControlView = ViewBindings.findChildViewById(rootView, id);
      if (ControlView == null) {
        break missingId;
      }

      id = R.id.favorite_button;
      ImageView favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      id = R.id.function_View;
      RelativeLayout functionView = ViewBindings.findChildViewById(rootView, id);
      if (functionView == null) {
        break missingId;
      }

      id = R.id.inc_card;
      View incCard = ViewBindings.findChildViewById(rootView, id);
      if (incCard == null) {
        break missingId;
      }
      // Runs only after the include was found, so a missing inc_card is reported by its ID instead
      // of failing inside CardNewItemBinding.bind.
      CardNewItemBinding binding_incCard = CardNewItemBinding.bind(incCard);

      id = R.id.inc_lrc;
      View incLrc = ViewBindings.findChildViewById(rootView, id);
      if (incLrc == null) {
        break missingId;
      }
      LrcviewLayoutBinding binding_incLrc = LrcviewLayoutBinding.bind(incLrc);

      id = R.id.k10;
      ImageView k10 = ViewBindings.findChildViewById(rootView, id);
      if (k10 == null) {
        break missingId;
      }

      id = R.id.lyric;
      LyricAnimationView lyric = ViewBindings.findChildViewById(rootView, id);
      if (lyric == null) {
        break missingId;
      }

      id = R.id.lyrics_button;
      ImageView lyricsButton = ViewBindings.findChildViewById(rootView, id);
      if (lyricsButton == null) {
        break missingId;
      }

      id = R.id.more_button;
      ImageView moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.next_button;
      ImageView nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.play_pause_button;
      ImageView playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.play_pauseLayout;
      MaterialCardView playPauseLayout = ViewBindings.findChildViewById(rootView, id);
      if (playPauseLayout == null) {
        break missingId;
      }

      id = R.id.playlist_button;
      ImageView playlistButton = ViewBindings.findChildViewById(rootView, id);
      if (playlistButton == null) {
        break missingId;
      }

      id = R.id.previous_button;
      ImageView previousButton = ViewBindings.findChildViewById(rootView, id);
      if (previousButton == null) {
        break missingId;
      }

      id = R.id.progress_current_time;
      TextView progressCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (progressCurrentTime == null) {
        break missingId;
      }

      id = R.id.progress_total_time;
      TextView progressTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (progressTotalTime == null) {
        break missingId;
      }

      id = R.id.resume_card;
      MaterialCardView resumeCard = ViewBindings.findChildViewById(rootView, id);
      if (resumeCard == null) {
        break missingId;
      }

      id = R.id.resume_text;
      TextView resumeText = ViewBindings.findChildViewById(rootView, id);
      if (resumeText == null) {
        break missingId;
      }

      id = R.id.seekBar_View;
      SliderView seekBarView = ViewBindings.findChildViewById(rootView, id);
      if (seekBarView == null) {
        break missingId;
      }

      id = R.id.share_button;
      ImageView shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.state;
      ImageView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.time_view;
      RelativeLayout timeView = ViewBindings.findChildViewById(rootView, id);
      if (timeView == null) {
        break missingId;
      }

      id = R.id.tv_state;
      TextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast is the last check, so a root of another
      // class fails with ClassCastException rather than with the missing-view message.
      return new FragmentPlayerBinding((ConstraintLayout) rootView, ControlView, favoriteButton,
          functionView, binding_incCard, binding_incLrc, k10, lyric, lyricsButton, moreButton,
          nextButton, playPauseButton, playPauseLayout, playlistButton, previousButton,
          progressCurrentTime, progressTotalTime, resumeCard, resumeText, seekBarView, shareButton,
          state, timeView, tvState);
    }
    // The String and the block label can share the name missingId because Java keeps labels in a
    // separate namespace. getResourceName gives the package:type/entry form, so an absent k10
    // yields a name ending in ":id/k10".
    String missingId = rootView.getResources().getResourceName(id);
    // Either every field is filled or this exception propagates; no partly bound object is ever
    // returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
