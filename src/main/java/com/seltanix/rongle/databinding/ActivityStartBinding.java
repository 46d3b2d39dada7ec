/*
 * Gives typed access to the activity_start layout: inflate builds the view tree, and bind finds
 * its LottieAnimationView and TextView below the ConstraintLayout root by ID. bind checks them in
 * that order and throws a NullPointerException naming the first missing ID, so a constructed
 * binding never holds a null view.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.seltanix.rongle.R;

public final class ActivityStartBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LottieAnimationView lottieAnimationView;

    @NonNull
    public final TextView textView;

    private ActivityStartBinding(@NonNull ConstraintLayout rootView,
            @NonNull LottieAnimationView lottieAnimationView, @NonNull TextView textView) {
        this.rootView = rootView;
        this.lottieAnimationView = lottieAnimationView;
        this.textView = textView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes parent only for the root's layout params; attaching happens through the addView
        // below, which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_start, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityStartBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
        // If both views are missing, the lookups stop here and the message names
        // R.id.lottieAnimationView.
        id = R.id.lottieAnimationView;
        LottieAnimationView lottieAnimationView = ViewBindings.findChildViewById(rootView, id);
        if (lottieAnimationView == null) {
            break missingId;
        }

        id = R.id.textView;
        TextView textView = ViewBindings.findChildViewById(rootView, id);
        if (textView == null) {
            break missingId;
        }

        // The root must be a ConstraintLayout, or this cast throws ClassCastException after both
        // lookups have succeeded.
        return new ActivityStartBinding((ConstraintLayout) rootView, lottieAnimationView, textView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
