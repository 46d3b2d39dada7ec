/*
 * Binds the views of the fragment_photo_gallery layout to typed, final fields, in the same way as
 * the library binding. The inflate overloads build the view tree and pass its root to bind, which
 * checks each of twelve ids in turn. For the player_include entry, bind does not keep the view
 * itself: it wraps that view in an ExoplayerActivityBinding, so the included layout's views are
 * reached through that nested binding. Any absent id stops the lookups and raises an exception
 * naming it.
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;

public final class FragmentPhotoGalleryBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialCardView btnNext;

    @NonNull
    public final TextView count;

    @NonNull
    public final CardView folderSelectorCard;

    @NonNull
    public final ImageView ivClose;

    @NonNull
    public final LinearLayout mainContentLayout;

    /**
     * The field's type is the nested binding, not a View; reach the included root through that
     * object.
     */
    @NonNull
    public final ExoplayerActivityBinding playerInclude;

    @NonNull
    public final RelativeLayout relativeContent;

    @NonNull
    public final RelativeLayout relativeContent2;

    @NonNull
    public final RecyclerView rvPhotoGroups;

    @NonNull
    public final TextView size;

    @NonNull
    public final TextView tvCurrentFolder;

    @NonNull
    public final TextView tvNext;

    /**
     * Private, so only bind creates instances. The parameter order must match the argument list in
     * bind's constructor call.
     */
    private FragmentPhotoGalleryBinding(@NonNull ConstraintLayout rootView,
            @NonNull MaterialCardView btnNext, @NonNull TextView count,
            @NonNull CardView folderSelectorCard, @NonNull ImageView ivClose,
            @NonNull LinearLayout mainContentLayout, @NonNull ExoplayerActivityBinding playerInclude,
            @NonNull RelativeLayout relativeContent, @NonNull RelativeLayout relativeContent2,
            @NonNull RecyclerView rvPhotoGroups, @NonNull TextView size,
            @NonNull TextView tvCurrentFolder, @NonNull TextView tvNext) {
        this.rootView = rootView;
        this.btnNext = btnNext;
        this.count = count;
        this.folderSelectorCard = folderSelectorCard;
        this.ivClose = ivClose;
        this.mainContentLayout = mainContentLayout;
        this.playerInclude = playerInclude;
        this.relativeContent = relativeContent;
        this.relativeContent2 = relativeContent2;
        this.rvPhotoGroups = rvPhotoGroups;
        this.size = size;
        this.tvCurrentFolder = tvCurrentFolder;
        this.tvNext = tvNext;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false even when a parent is given, so that the returned
        // root is the layout's own view and not the parent.
        View root = inflater.inflate(R.layout.fragment_photo_gallery, parent, false);
        // When attachToParent is true, parent must be non-null, because this call dereferences it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPhotoGalleryBinding bind(@NonNull View rootView) {
        int id;
        // If a break fires, control skips the constructor call and goes to the throw, with id
        // still holding the lookup that failed.
        missingId: {
            // Lookups run in this order, so the first absent id is the one reported, and later ids
            // are not checked.
            id = R.id.btn_next;
            MaterialCardView btnNext = ViewBindings.findChildViewById(rootView, id);
            if (btnNext == null) {
                break missingId;
            }

            id = R.id.count;
            TextView count = ViewBindings.findChildViewById(rootView, id);
            if (count == null) {
                break missingId;
            }

            id = R.id.folder_selector_card;
            CardView folderSelectorCard = ViewBindings.findChildViewById(rootView, id);
            if (folderSelectorCard == null) {
                break missingId;
            }

            id = R.id.iv_close;
            ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
            if (ivClose == null) {
                break missingId;
            }

            id = R.id.main_content_layout;
            LinearLayout mainContentLayout = ViewBindings.findChildViewById(rootView, id);
            if (mainContentLayout == null) {
                break missingId;
            }

            id = R.id.player_include;
            // Looked up as plain View, since only its presence is required here; its concrete type
            // does not matter.
            View playerInclude = ViewBindings.findChildViewById(rootView, id);
            if (playerInclude == null) {
                break missingId;
            }
            // This nested bind runs before the remaining lookups. So whatever it does with the
            // included layout's contents happens before relative_content and the later ids are
            // checked.
            ExoplayerActivityBinding binding_playerInclude = ExoplayerActivityBinding.bind(playerInclude);

            id = R.id.relative_content;
            RelativeLayout relativeContent = ViewBindings.findChildViewById(rootView, id);
            if (relativeContent == null) {
                break missingId;
            }

            id = R.id.relative_content2;
            RelativeLayout relativeContent2 = ViewBindings.findChildViewById(rootView, id);
            if (relativeContent2 == null) {
                break missingId;
            }

            id = R.id.rv_photo_groups;
            RecyclerView rvPhotoGroups = ViewBindings.findChildViewById(rootView, id);
            if (rvPhotoGroups == null) {
                break missingId;
            }

            id = R.id.size;
            TextView size = ViewBindings.findChildViewById(rootView, id);
            if (size == null) {
                break missingId;
            }

            id = R.id.tv_current_folder;
            TextView tvCurrentFolder = ViewBindings.findChildViewById(rootView, id);
            if (tvCurrentFolder == null) {
                break missingId;
            }

            id = R.id.tv_next;
            TextView tvNext = ViewBindings.findChildViewById(rootView, id);
            if (tvNext == null) {
                break missingId;
            }

            // Reached only when every check passed. The nested binding is passed in place of the
            // raw included view.
            return new FragmentPhotoGalleryBinding((ConstraintLayout) rootView, btnNext, count,
                    folderSelectorCard, ivClose, mainContentLayout, binding_playerInclude,
                    relativeContent, relativeContent2, rvPhotoGroups, size, tvCurrentFolder, tvNext);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message uses the full resource name from getResourceName, so it identifies which of
        // the twelve ids was absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
