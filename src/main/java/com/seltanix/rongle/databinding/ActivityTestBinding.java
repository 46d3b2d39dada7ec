/*
 * Gives typed access to the activity_test layout under a ScrollView root. inflate builds the view
 * tree, and bind looks up 11 children by ID in a fixed order: three Buttons, an EditText, a
 * TextView and six bm.dynamic widgets. It stores them in public final fields that the private
 * constructor sets once. The first ID with no match stops bind with a NullPointerException naming
 * it, and a view whose class differs from its field type fails with a ClassCastException at its
 * lookup.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bm.dynamic.DynamicColorCardView;
import bm.dynamic.DynamicColorImageView;
import bm.dynamic.DynamicColorLinearLayout;
import bm.dynamic.DynamicColorMaterialCardView;
import bm.dynamic.DynamicColorRelativeLayout;
import bm.dynamic.DynamicColorTextView;

import com.seltanix.rongle.R;

public final class ActivityTestBinding implements ViewBinding {
    /**
     * A ScrollView holds one direct child, so the 11 bound views are all found inside that child's
     * subtree.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnDynamicColor;

    @NonNull
    public final Button btnGetQuality;

    @NonNull
    public final DynamicColorCardView cvDynamic;

    @NonNull
    public final Button dialog;

    @NonNull
    public final EditText etRoute;

    @NonNull
    public final DynamicColorImageView ivDynamicTint;

    @NonNull
    public final DynamicColorLinearLayout llDynamicBg;

    @NonNull
    public final DynamicColorMaterialCardView mcvDynamic;

    @NonNull
    public final DynamicColorRelativeLayout rlDynamicBg;

    @NonNull
    public final DynamicColorTextView tvDynamicColor;

    @NonNull
    public final TextView tvQualityResult;

    /**
     * Only bind calls this, after every lookup returned a non-null view of the declared type.
     */
    private ActivityTestBinding(@NonNull ScrollView rootView, @NonNull Button btnDynamicColor,
            @NonNull Button btnGetQuality, @NonNull DynamicColorCardView cvDynamic,
            @NonNull Button dialog, @NonNull EditText etRoute,
            @NonNull DynamicColorImageView ivDynamicTint,
            @NonNull DynamicColorLinearLayout llDynamicBg,
            @NonNull DynamicColorMaterialCardView mcvDynamic,
            @NonNull DynamicColorRelativeLayout rlDynamicBg,
            @NonNull DynamicColorTextView tvDynamicColor, @NonNull TextView tvQualityResult) {
        this.rootView = rootView;
        this.btnDynamicColor = btnDynamicColor;
        this.btnGetQuality = btnGetQuality;
        this.cvDynamic = cvDynamic;
        this.dialog = dialog;
        this.etRoute = etRoute;
        this.ivDynamicTint = ivDynamicTint;
        this.llDynamicBg = llDynamicBg;
        this.mcvDynamic = mcvDynamic;
        this.rlDynamicBg = rlDynamicBg;
        this.tvDynamicColor = tvDynamicColor;
        this.tvQualityResult = tvQualityResult;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is neither attached nor given parent layout params, so the
        // caller must add it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only for layout params; the attach happens once, below, and needs a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_test, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityTestBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
        // id records the ID being looked up, so after a break it names the missing view; if
        // btnDynamicColor is missing, the message names it and the other 10 lookups are skipped.
        id = R.id.btnDynamicColor;
        Button btnDynamicColor = ViewBindings.findChildViewById(rootView, id);
        if (btnDynamicColor == null) {
            break missingId;
        }

        id = R.id.btnGetQuality;
        Button btnGetQuality = ViewBindings.findChildViewById(rootView, id);
        if (btnGetQuality == null) {
            break missingId;
        }

        id = R.id.cvDynamic;
        // The view under R.id.cvDynamic must be a DynamicColorCardView, or this line throws
        // ClassCastException; the same holds for the other five bm.dynamic fields.
        DynamicColorCardView cvDynamic = ViewBindings.findChildViewById(rootView, id);
        if (cvDynamic == null) {
            break missingId;
        }

        id = R.id.dialog;
        Button dialog = ViewBindings.findChildViewById(rootView, id);
        if (dialog == null) {
            break missingId;
        }

        id = R.id.etRoute;
        EditText etRoute = ViewBindings.findChildViewById(rootView, id);
        if (etRoute == null) {
            break missingId;
        }

        id = R.id.ivDynamicTint;
        DynamicColorImageView ivDynamicTint = ViewBindings.findChildViewById(rootView, id);
        if (ivDynamicTint == null) {
            break missingId;
        }

        id = R.id.llDynamicBg;
        DynamicColorLinearLayout llDynamicBg = ViewBindings.findChildViewById(rootView, id);
        if (llDynamicBg == null) {
            break missingId;
        }

        // mcvDynamic and cvDynamic are distinct IDs with distinct declared types,
        // DynamicColorMaterialCardView and DynamicColorCardView, and each must be present.
        id = R.id.mcvDynamic;
        DynamicColorMaterialCardView mcvDynamic = ViewBindings.findChildViewById(rootView, id);
        if (mcvDynamic == null) {
            break missingId;
        }

        id = R.id.rlDynamicBg;
        DynamicColorRelativeLayout rlDynamicBg = ViewBindings.findChildViewById(rootView, id);
        if (rlDynamicBg == null) {
            break missingId;
        }

        id = R.id.tvDynamicColor;
        DynamicColorTextView tvDynamicColor = ViewBindings.findChildViewById(rootView, id);
        if (tvDynamicColor == null) {
            break missingId;
        }

        // Last lookup; passing it means all 11 views were found.
        id = R.id.tvQualityResult;
        TextView tvQualityResult = ViewBindings.findChildViewById(rootView, id);
        if (tvQualityResult == null) {
            break missingId;
        }

        // The ScrollView cast runs after all lookups, so a wrong root type that has every ID fails
        // here with ClassCastException.
        return new ActivityTestBinding((ScrollView) rootView, btnDynamicColor, btnGetQuality,
                cvDynamic, dialog, etRoute, ivDynamicTint, llDynamicBg, mcvDynamic, rlDynamicBg,
                tvDynamicColor, tvQualityResult);
        }
        // Reached only after a break; getResourceName turns the stored id into its full resource
        // name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
