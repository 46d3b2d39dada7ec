/*
 * Gives typed access to the views of the activity_setting layout. inflate turns the layout
 * resource into a view tree and passes its root to bind. bind looks up 39 child views by resource
 * ID and hands them, with the root cast to RelativeLayout, to the private constructor. Callers
 * reach the root through getRoot and each row, switch, text and container through public final
 * fields that are set once. bind is all-or-nothing: the first ID with no matching descendant
 * aborts it with a NullPointerException naming that ID, so no instance ever holds a null view.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.PrettySwitch;

/**
 * Every instance comes from bind, so each field points into one inflated activity_setting tree,
 * and holding the binding keeps that whole tree reachable.
 */
public final class ActivitySettingBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which narrows ViewBinding's View return type
     * to RelativeLayout to match the cast in bind.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Bound from R.id.Control_view; each field name is the camel-case form of its layout ID, so
     * R.id.floating_lyricsLayout becomes floatingLyricsLayout and R.id.b_o becomes bO.
     */
    @NonNull
    public final LinearLayout ControlView;

    @NonNull
    public final RelativeLayout aboutLayout;

    @NonNull
    public final RelativeLayout accountLayout;

    @NonNull
    public final RelativeLayout animatorLayout;

    @NonNull
    public final TextView bO;

    @NonNull
    public final RelativeLayout batteryLayout;

    @NonNull
    public final RelativeLayout cacheLayout;

    @NonNull
    public final TextView cacheStrategyText;

    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final RelativeLayout failLayout;

    /**
     * PrettySwitch comes from the app's own widget package, and bind requires the view at
     * R.id.fail_switch to be one, as it does for every PrettySwitch field here.
     */
    @NonNull
    public final PrettySwitch failSwitch;

    @NonNull
    public final RelativeLayout floatingLyricsLayout;

    @NonNull
    public final PrettySwitch floatingLyricsSwitch;

    @NonNull
    public final RelativeLayout imgOpen;

    @NonNull
    public final PrettySwitch imgSwitch;

    @NonNull
    public final ImageView ivEnd;

    @NonNull
    public final RelativeLayout logLayout;

    @NonNull
    public final TextView mess;

    @NonNull
    public final RelativeLayout mobileDownloadLayout;

    @NonNull
    public final PrettySwitch mobileDownloadSwitch;

    @NonNull
    public final RelativeLayout mobilePlayLayout;

    @NonNull
    public final PrettySwitch mobilePlaySwitch;

    @NonNull
    public final RelativeLayout musicCache;

    @NonNull
    public final PrettySwitch musicSwitch;

    @NonNull
    public final RelativeLayout musicTogether;

    @NonNull
    public final ImageView openIcon;

    @NonNull
    public final LinearLayout opinionContainer;

    @NonNull
    public final RelativeLayout opinionLayout;

    @NonNull
    public final RelativeLayout qualityLayout;

    @NonNull
    public final RelativeLayout qualitySizeLayout;

    @NonNull
    public final PrettySwitch qualitySizeSwitch;

    /**
     * Written with the fully qualified androidx NestedScrollView name because that class is not
     * imported; the view with R.id.settingsScroll must be of that type.
     */
    @NonNull
    public final androidx.core.widget.NestedScrollView settingsScroll;

    @NonNull
    public final RelativeLayout startOpen;

    @NonNull
    public final PrettySwitch startSwitch;

    @NonNull
    public final RelativeLayout themeLayout;

    @NonNull
    public final PrettySwitch togetherSwitch;

    @NonNull
    public final TextView tvType;

    @NonNull
    public final RelativeLayout vibrationLayout;

    @NonNull
    public final PrettySwitch vibrationSwitch;

    /**
     * Private, so bind is the only way to build an instance, and bind calls it only after all 39
     * lookups returned non-null; the parameters follow field order.
     */
    private ActivitySettingBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout ControlView,
            @NonNull RelativeLayout aboutLayout, @NonNull RelativeLayout accountLayout,
            @NonNull RelativeLayout animatorLayout, @NonNull TextView bO,
            @NonNull RelativeLayout batteryLayout, @NonNull RelativeLayout cacheLayout,
            @NonNull TextView cacheStrategyText, @NonNull LinearLayout contentLayout,
            @NonNull RelativeLayout failLayout, @NonNull PrettySwitch failSwitch,
            @NonNull RelativeLayout floatingLyricsLayout, @NonNull PrettySwitch floatingLyricsSwitch,
            @NonNull RelativeLayout imgOpen, @NonNull PrettySwitch imgSwitch, @NonNull ImageView ivEnd,
            @NonNull RelativeLayout logLayout, @NonNull TextView mess,
            @NonNull RelativeLayout mobileDownloadLayout, @NonNull PrettySwitch mobileDownloadSwitch,
            @NonNull RelativeLayout mobilePlayLayout, @NonNull PrettySwitch mobilePlaySwitch,
            @NonNull RelativeLayout musicCache, @NonNull PrettySwitch musicSwitch,
            @NonNull RelativeLayout musicTogether, @NonNull ImageView openIcon,
            @NonNull LinearLayout opinionContainer, @NonNull RelativeLayout opinionLayout,
            @NonNull RelativeLayout qualityLayout, @NonNull RelativeLayout qualitySizeLayout,
            @NonNull PrettySwitch qualitySizeSwitch, @NonNull androidx.core.widget.NestedScrollView settingsScroll,
            @NonNull RelativeLayout startOpen, @NonNull PrettySwitch startSwitch,
            @NonNull RelativeLayout themeLayout, @NonNull PrettySwitch togetherSwitch,
            @NonNull TextView tvType, @NonNull RelativeLayout vibrationLayout,
            @NonNull PrettySwitch vibrationSwitch) {
        // Plain assignments with no checks, since bind has already rejected every null.
        this.rootView = rootView;
        this.ControlView = ControlView;
        this.aboutLayout = aboutLayout;
        this.accountLayout = accountLayout;
        this.animatorLayout = animatorLayout;
        this.bO = bO;
        this.batteryLayout = batteryLayout;
        this.cacheLayout = cacheLayout;
        this.cacheStrategyText = cacheStrategyText;
        this.contentLayout = contentLayout;
        this.failLayout = failLayout;
        this.failSwitch = failSwitch;
        this.floatingLyricsLayout = floatingLyricsLayout;
        this.floatingLyricsSwitch = floatingLyricsSwitch;
        this.imgOpen = imgOpen;
        this.imgSwitch = imgSwitch;
        this.ivEnd = ivEnd;
        this.logLayout = logLayout;
        this.mess = mess;
        this.mobileDownloadLayout = mobileDownloadLayout;
        this.mobileDownloadSwitch = mobileDownloadSwitch;
        this.mobilePlayLayout = mobilePlayLayout;
        this.mobilePlaySwitch = mobilePlaySwitch;
        this.musicCache = musicCache;
        this.musicSwitch = musicSwitch;
        this.musicTogether = musicTogether;
        this.openIcon = openIcon;
        this.opinionContainer = opinionContainer;
        this.opinionLayout = opinionLayout;
        this.qualityLayout = qualityLayout;
        this.qualitySizeLayout = qualitySizeLayout;
        this.qualitySizeSwitch = qualitySizeSwitch;
        this.settingsScroll = settingsScroll;
        this.startOpen = startOpen;
        this.startSwitch = startSwitch;
        this.themeLayout = themeLayout;
        this.togetherSwitch = togetherSwitch;
        this.tvType = tvType;
        this.vibrationLayout = vibrationLayout;
        this.vibrationSwitch = vibrationSwitch;
    }

    /**
     * Returns the same RelativeLayout that was passed to bind, whether it came from inflate or
     * from the caller.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout params from one and is not attached;
     * the caller adds it, for example with setContentView(binding.getRoot()).
     */
    @NonNull
    public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because addView is called on it; when
     * false, parent may be null and only shapes the root's layout params.
     */
    @NonNull
    public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes parent but always false, letting the inflater build the root's layout params from
        // the parent's type while the explicit addView below does the attach, so the root is added
        // at most once.
        View root = inflater.inflate(R.layout.activity_setting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs the same lookups whether or not the root was attached, so when a lookup fails
        // the exception propagates after the root has already been added to parent.
        return bind(root);
    }

    /**
     * rootView must be the root of an activity_setting tree, a RelativeLayout with all 39 IDs
     * among its descendants, or the cast or a lookup below fails.
     */
    @NonNull
    public static ActivitySettingBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so it still holds the last looked-up ID after a break
        // and can name the missing view in the exception.
        int id;
        // Each failed lookup breaks out of this block to the throw after it; the success path
        // returns from inside, so the throw runs only on a miss.
        missingId: {
        // The ID is stored before each lookup. Example: if Control_view is found but aboutLayout
        // is not, id is R.id.aboutLayout at the break, the message names aboutLayout, and the 37
        // later lookups never run.
        id = R.id.Control_view;
        // findChildViewById searches the descendants of rootView, not rootView itself, and the
        // result is cast to the declared local type, so a view of another class under this ID
        // throws ClassCastException here instead of the NullPointerException below.
        LinearLayout ControlView = ViewBindings.findChildViewById(rootView, id);
        if (ControlView == null) {
            break missingId;
        }

        id = R.id.aboutLayout;
        RelativeLayout aboutLayout = ViewBindings.findChildViewById(rootView, id);
        if (aboutLayout == null) {
            break missingId;
        }

        id = R.id.accountLayout;
        RelativeLayout accountLayout = ViewBindings.findChildViewById(rootView, id);
        if (accountLayout == null) {
            break missingId;
        }

        id = R.id.animator_layout;
        RelativeLayout animatorLayout = ViewBindings.findChildViewById(rootView, id);
        if (animatorLayout == null) {
            break missingId;
        }

        // Looked up like every other view; the order of these lookups only decides which ID is
        // reported when several are missing.
        id = R.id.b_o;
        TextView bO = ViewBindings.findChildViewById(rootView, id);
        if (bO == null) {
            break missingId;
        }

        id = R.id.battery_layout;
        RelativeLayout batteryLayout = ViewBindings.findChildViewById(rootView, id);
        if (batteryLayout == null) {
            break missingId;
        }

        id = R.id.cacheLayout;
        RelativeLayout cacheLayout = ViewBindings.findChildViewById(rootView, id);
        if (cacheLayout == null) {
            break missingId;
        }

        id = R.id.cache_strategy_text;
        TextView cacheStrategyText = ViewBindings.findChildViewById(rootView, id);
        if (cacheStrategyText == null) {
            break missingId;
        }

        id = R.id.content_layout;
        LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
        if (contentLayout == null) {
            break missingId;
        }

        id = R.id.fail_layout;
        RelativeLayout failLayout = ViewBindings.findChildViewById(rootView, id);
        if (failLayout == null) {
            break missingId;
        }

        // fail_layout and fail_switch are separate required IDs; finding one does not satisfy the
        // other.
        id = R.id.fail_switch;
        PrettySwitch failSwitch = ViewBindings.findChildViewById(rootView, id);
        if (failSwitch == null) {
            break missingId;
        }

        id = R.id.floating_lyricsLayout;
        RelativeLayout floatingLyricsLayout = ViewBindings.findChildViewById(rootView, id);
        if (floatingLyricsLayout == null) {
            break missingId;
        }

        // The layout IDs mix underscores and camel case, as in floating_lyrics_switch next to
        // floating_lyricsLayout; the Java names put both in camel case.
        id = R.id.floating_lyrics_switch;
        PrettySwitch floatingLyricsSwitch = ViewBindings.findChildViewById(rootView, id);
        if (floatingLyricsSwitch == null) {
            break missingId;
        }

        id = R.id.img_open;
        RelativeLayout imgOpen = ViewBindings.findChildViewById(rootView, id);
        if (imgOpen == null) {
            break missingId;
        }

        id = R.id.img_switch;
        PrettySwitch imgSwitch = ViewBindings.findChildViewById(rootView, id);
        if (imgSwitch == null) {
            break missingId;
        }

        id = R.id.iv_end;
        ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
        if (ivEnd == null) {
            break missingId;
        }

        id = R.id.logLayout;
        RelativeLayout logLayout = ViewBindings.findChildViewById(rootView, id);
        if (logLayout == null) {
            break missingId;
        }

        id = R.id.mess;
        TextView mess = ViewBindings.findChildViewById(rootView, id);
        if (mess == null) {
            break missingId;
        }

        id = R.id.mobile_download_layout;
        RelativeLayout mobileDownloadLayout = ViewBindings.findChildViewById(rootView, id);
        if (mobileDownloadLayout == null) {
            break missingId;
        }

        id = R.id.mobile_download_switch;
        PrettySwitch mobileDownloadSwitch = ViewBindings.findChildViewById(rootView, id);
        if (mobileDownloadSwitch == null) {
            break missingId;
        }

        id = R.id.mobile_play_layout;
        RelativeLayout mobilePlayLayout = ViewBindings.findChildViewById(rootView, id);
        if (mobilePlayLayout == null) {
            break missingId;
        }

        id = R.id.mobile_play_switch;
        PrettySwitch mobilePlaySwitch = ViewBindings.findChildViewById(rootView, id);
        if (mobilePlaySwitch == null) {
            break missingId;
        }

        id = R.id.music_cache;
        RelativeLayout musicCache = ViewBindings.findChildViewById(rootView, id);
        if (musicCache == null) {
            break missingId;
        }

        id = R.id.music_switch;
        PrettySwitch musicSwitch = ViewBindings.findChildViewById(rootView, id);
        if (musicSwitch == null) {
            break missingId;
        }

        id = R.id.music_together;
        RelativeLayout musicTogether = ViewBindings.findChildViewById(rootView, id);
        if (musicTogether == null) {
            break missingId;
        }

        id = R.id.open_icon;
        ImageView openIcon = ViewBindings.findChildViewById(rootView, id);
        if (openIcon == null) {
            break missingId;
        }

        id = R.id.opinion_container;
        LinearLayout opinionContainer = ViewBindings.findChildViewById(rootView, id);
        if (opinionContainer == null) {
            break missingId;
        }

        id = R.id.opinionLayout;
        RelativeLayout opinionLayout = ViewBindings.findChildViewById(rootView, id);
        if (opinionLayout == null) {
            break missingId;
        }

        id = R.id.quality_layout;
        RelativeLayout qualityLayout = ViewBindings.findChildViewById(rootView, id);
        if (qualityLayout == null) {
            break missingId;
        }

        id = R.id.quality_size_layout;
        RelativeLayout qualitySizeLayout = ViewBindings.findChildViewById(rootView, id);
        if (qualitySizeLayout == null) {
            break missingId;
        }

        id = R.id.quality_size_switch;
        PrettySwitch qualitySizeSwitch = ViewBindings.findChildViewById(rootView, id);
        if (qualitySizeSwitch == null) {
            break missingId;
        }

        // settingsScroll is found as a descendant like the others; the root itself is never looked
        // up and is taken from rootView by the cast below.
        id = R.id.settingsScroll;
        androidx.core.widget.NestedScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
        if (settingsScroll == null) {
            break missingId;
        }

        id = R.id.start_open;
        RelativeLayout startOpen = ViewBindings.findChildViewById(rootView, id);
        if (startOpen == null) {
            break missingId;
        }

        id = R.id.start_switch;
        PrettySwitch startSwitch = ViewBindings.findChildViewById(rootView, id);
        if (startSwitch == null) {
            break missingId;
        }

        id = R.id.theme_layout;
        RelativeLayout themeLayout = ViewBindings.findChildViewById(rootView, id);
        if (themeLayout == null) {
            break missingId;
        }

        id = R.id.together_switch;
        PrettySwitch togetherSwitch = ViewBindings.findChildViewById(rootView, id);
        if (togetherSwitch == null) {
            break missingId;
        }

        id = R.id.tv_type;
        TextView tvType = ViewBindings.findChildViewById(rootView, id);
        if (tvType == null) {
            break missingId;
        }

        id = R.id.vibration_layout;
        RelativeLayout vibrationLayout = ViewBindings.findChildViewById(rootView, id);
        if (vibrationLayout == null) {
            break missingId;
        }

        // Last of the 39 lookups; reaching the return below means every ID was found with its
        // declared type.
        id = R.id.vibration_switch;
        PrettySwitch vibrationSwitch = ViewBindings.findChildViewById(rootView, id);
        if (vibrationSwitch == null) {
            break missingId;
        }

        // rootView is cast only after all lookups succeed, so a root of another type that has
        // every ID throws ClassCastException here, while a root missing an ID reports that ID
        // first.
        return new ActivitySettingBinding((RelativeLayout) rootView, ControlView, aboutLayout,
                accountLayout, animatorLayout, bO, batteryLayout, cacheLayout,
                cacheStrategyText, contentLayout, failLayout, failSwitch,
                floatingLyricsLayout, floatingLyricsSwitch, imgOpen, imgSwitch, ivEnd,
                logLayout, mess, mobileDownloadLayout, mobileDownloadSwitch, mobilePlayLayout,
                mobilePlaySwitch, musicCache, musicSwitch, musicTogether, openIcon,
                opinionContainer, opinionLayout, qualityLayout, qualitySizeLayout,
                qualitySizeSwitch, settingsScroll, startOpen, startSwitch, themeLayout,
                togetherSwitch, tvType, vibrationLayout, vibrationSwitch);
        }
        // Reached only through a break. getResourceName gives the full package:type/entry name of
        // the ID, so in the example above the message ends in id/aboutLayout.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
