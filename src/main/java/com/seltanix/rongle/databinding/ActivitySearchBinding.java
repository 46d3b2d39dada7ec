/*
 * Binds the views of the activity_search layout into typed, final fields, so callers reach each
 * widget without calling findViewById themselves. The inflate overloads create the layout from its
 * resource, attach it to a parent if asked, and hand the new root to bind. bind looks up each
 * required child by id in a fixed order and builds the binding only when every lookup succeeds. If
 * any lookup fails, it throws at once and names the missing id. An instance holds no other state,
 * and its fields never change after construction.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.FlowLayout;

public final class ActivitySearchBinding implements ViewBinding {
    /**
     * Kept private and returned only by getRoot, which gives it the RelativeLayout type instead of
     * the plain View type the interface declares.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * This and chipGroupHistorySearch are looked up under two different ids, so they are separate
     * views even though their names differ only by a suffix.
     */
    @NonNull
    public final FlowLayout chipGroupHistory;

    @NonNull
    public final FlowLayout chipGroupHistorySearch;

    @NonNull
    public final MaterialCardView cloudType;

    @NonNull
    public final MaterialCardView coolmeType;

    @NonNull
    public final RelativeLayout deleteLayout;

    @NonNull
    public final RelativeLayout deleteLayoutSearch;

    @NonNull
    public final ImageView deleteSearchLog;

    @NonNull
    public final ImageView deleteSearchLogSearch;

    @NonNull
    public final EditText edit;

    @NonNull
    public final ImageView iv0;

    @NonNull
    public final ImageView ivClearEdit;

    @NonNull
    public final ImageView ivClearMain;

    @NonNull
    public final ImageView ivEnd;

    @NonNull
    public final ImageView ivQrcode;

    @NonNull
    public final FrameLayout loadingOverlay;

    @NonNull
    public final MaterialCardView openPlayer;

    @NonNull
    public final LinearLayout openScan;

    @NonNull
    public final RelativeLayout openSearchLayout;

    @NonNull
    public final CircularProgressIndicator progressLoading;

    @NonNull
    public final RecyclerView rvContent;

    @NonNull
    public final LinearLayout searchLayout;

    @NonNull
    public final ImageView shutSearchLayout;

    @NonNull
    public final ImageView startSearch;

    private ActivitySearchBinding(@NonNull RelativeLayout rootView, @NonNull FlowLayout chipGroupHistory,
            @NonNull FlowLayout chipGroupHistorySearch, @NonNull MaterialCardView cloudType,
            @NonNull MaterialCardView coolmeType, @NonNull RelativeLayout deleteLayout,
            @NonNull RelativeLayout deleteLayoutSearch, @NonNull ImageView deleteSearchLog,
            @NonNull ImageView deleteSearchLogSearch, @NonNull EditText edit, @NonNull ImageView iv0,
            @NonNull ImageView ivClearEdit, @NonNull ImageView ivClearMain, @NonNull ImageView ivEnd,
            @NonNull ImageView ivQrcode, @NonNull FrameLayout loadingOverlay, @NonNull MaterialCardView openPlayer,
            @NonNull LinearLayout openScan, @NonNull RelativeLayout openSearchLayout,
            @NonNull CircularProgressIndicator progressLoading, @NonNull RecyclerView rvContent,
            @NonNull LinearLayout searchLayout, @NonNull ImageView shutSearchLayout, @NonNull ImageView startSearch) {
        this.rootView = rootView;
        this.chipGroupHistory = chipGroupHistory;
        this.chipGroupHistorySearch = chipGroupHistorySearch;
        this.cloudType = cloudType;
        this.coolmeType = coolmeType;
        this.deleteLayout = deleteLayout;
        this.deleteLayoutSearch = deleteLayoutSearch;
        this.deleteSearchLog = deleteSearchLog;
        this.deleteSearchLogSearch = deleteSearchLogSearch;
        this.edit = edit;
        this.iv0 = iv0;
        this.ivClearEdit = ivClearEdit;
        this.ivClearMain = ivClearMain;
        this.ivEnd = ivEnd;
        this.ivQrcode = ivQrcode;
        this.loadingOverlay = loadingOverlay;
        this.openPlayer = openPlayer;
        this.openScan = openScan;
        this.openSearchLayout = openSearchLayout;
        this.progressLoading = progressLoading;
        this.rvContent = rvContent;
        this.searchLayout = searchLayout;
        this.shutSearchLayout = shutSearchLayout;
        this.startSearch = startSearch;
    }

    /**
     * Returns the same root object on every call, namely the view that bind was given.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and false, so the inflated layout is not attached anywhere, and the
     * caller must add it to a window or container, for example with
     * setContentView(binding.getRoot()).
     */
    @NonNull
    public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always passes false here, even when attachToParent is true. With true, LayoutInflater
        // returns the parent instead of the layout's own root. bind would then search and cast the
        // wrong view. The parent is still passed so the root can get layout params from it.
        View root = inflater.inflate(R.layout.activity_search, parent, false);
        // When attachToParent is true, parent must be non-null. Attaching happens before bind, so
        // if bind throws, the root has already been added to the parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // Hands over the root that was just inflated, so the lookups below run on a complete view
        // tree.
        return bind(root);
    }

    /**
     * Can also be used on a view that was inflated elsewhere, as long as its tree holds every id
     * below and the root is a RelativeLayout. The lookups run in a fixed order, and the first
     * missing one decides the error.
     */
    @NonNull
    public static ActivitySearchBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // Each lookup first stores its id in id and only then tests the result. A break therefore
        // always leaves the id of the view that failed. The successful path returns from inside
        // the block, so the code after the block runs only after a break.
        missingId: {
            id = R.id.chip_group_history;
            // findChildViewById returns null when no view with this id exists under rootView, and
            // it casts the match to the declared type. A view that has the right id but the wrong
            // type fails with a ClassCastException rather than through this null check.
            FlowLayout chipGroupHistory = ViewBindings.findChildViewById(rootView, id);
            if (chipGroupHistory == null) {
                break missingId;
            }

            id = R.id.chip_group_history_search;
            FlowLayout chipGroupHistorySearch = ViewBindings.findChildViewById(rootView, id);
            if (chipGroupHistorySearch == null) {
                break missingId;
            }

            id = R.id.cloud_type;
            MaterialCardView cloudType = ViewBindings.findChildViewById(rootView, id);
            if (cloudType == null) {
                break missingId;
            }

            id = R.id.coolme_type;
            MaterialCardView coolmeType = ViewBindings.findChildViewById(rootView, id);
            if (coolmeType == null) {
                break missingId;
            }

            id = R.id.delete_layout;
            RelativeLayout deleteLayout = ViewBindings.findChildViewById(rootView, id);
            if (deleteLayout == null) {
                break missingId;
            }

            id = R.id.delete_layout_search;
            RelativeLayout deleteLayoutSearch = ViewBindings.findChildViewById(rootView, id);
            if (deleteLayoutSearch == null) {
                break missingId;
            }

            id = R.id.delete_search_log;
            ImageView deleteSearchLog = ViewBindings.findChildViewById(rootView, id);
            if (deleteSearchLog == null) {
                break missingId;
            }

            id = R.id.delete_search_log_search;
            ImageView deleteSearchLogSearch = ViewBindings.findChildViewById(rootView, id);
            if (deleteSearchLogSearch == null) {
                break missingId;
            }

            id = R.id.edit;
            EditText edit = ViewBindings.findChildViewById(rootView, id);
            if (edit == null) {
                break missingId;
            }

            id = R.id.iv_0;
            ImageView iv0 = ViewBindings.findChildViewById(rootView, id);
            if (iv0 == null) {
                break missingId;
            }

            id = R.id.iv_clear_edit;
            ImageView ivClearEdit = ViewBindings.findChildViewById(rootView, id);
            if (ivClearEdit == null) {
                break missingId;
            }

            id = R.id.iv_clear_main;
            ImageView ivClearMain = ViewBindings.findChildViewById(rootView, id);
            if (ivClearMain == null) {
                break missingId;
            }

            id = R.id.iv_end;
            ImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
            if (ivEnd == null) {
                break missingId;
            }

            id = R.id.iv_Qrcode;
            ImageView ivQrcode = ViewBindings.findChildViewById(rootView, id);
            if (ivQrcode == null) {
                break missingId;
            }

            id = R.id.loading_overlay;
            FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
            if (loadingOverlay == null) {
                break missingId;
            }

            id = R.id.open_player;
            MaterialCardView openPlayer = ViewBindings.findChildViewById(rootView, id);
            if (openPlayer == null) {
                break missingId;
            }

            id = R.id.open_scan;
            LinearLayout openScan = ViewBindings.findChildViewById(rootView, id);
            if (openScan == null) {
                break missingId;
            }

            id = R.id.open_search_layout;
            RelativeLayout openSearchLayout = ViewBindings.findChildViewById(rootView, id);
            if (openSearchLayout == null) {
                break missingId;
            }

            id = R.id.progress_loading;
            CircularProgressIndicator progressLoading = ViewBindings.findChildViewById(rootView, id);
            if (progressLoading == null) {
                break missingId;
            }

            id = R.id.rv_content;
            RecyclerView rvContent = ViewBindings.findChildViewById(rootView, id);
            if (rvContent == null) {
                break missingId;
            }

            id = R.id.search_layout;
            LinearLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
            if (searchLayout == null) {
                break missingId;
            }

            id = R.id.shut_search_layout;
            ImageView shutSearchLayout = ViewBindings.findChildViewById(rootView, id);
            if (shutSearchLayout == null) {
                break missingId;
            }

            id = R.id.start_search;
            ImageView startSearch = ViewBindings.findChildViewById(rootView, id);
            if (startSearch == null) {
                break missingId;
            }

            // The cast assumes the layout's root is a RelativeLayout. A different root type throws
            // ClassCastException here, after all child lookups have passed.
            return new ActivitySearchBinding((RelativeLayout) rootView, chipGroupHistory, chipGroupHistorySearch,
                    cloudType, coolmeType, deleteLayout, deleteLayoutSearch, deleteSearchLog, deleteSearchLogSearch,
                    edit, iv0, ivClearEdit, ivClearMain, ivEnd, ivQrcode, loadingOverlay, openPlayer, openScan,
                    openSearchLayout, progressLoading, rvContent, searchLayout, shutSearchLayout, startSearch);
        }
        // Example: if every view up to iv_0 is found but iv_clear_edit is missing, id still holds
        // R.id.iv_clear_edit. getResourceName turns that id into its full name in
        // package:type/entry form, ending in id/iv_clear_edit.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported as a NullPointerException rather than a checked exception, so
        // callers do not need a try block. The message names exactly one id, the first missing one
        // in lookup order, even when several are absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
