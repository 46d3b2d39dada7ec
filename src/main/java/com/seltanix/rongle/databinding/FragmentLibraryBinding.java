/*
 * Binds the views of the fragment_library layout to typed, final fields, so callers can reach each
 * view without calling findViewById themselves. Either inflate overload turns the layout resource
 * into a view tree and passes its root to bind. bind then looks up each required id beneath that
 * root in a fixed order. Only when all twenty-nine lookups succeed does bind call the private
 * constructor, so every field of a returned object is non-null. If any id is absent, the lookup
 * stops and bind throws an exception naming that id. An instance holds only these references and
 * sets no listeners or view properties.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.card.MaterialCardView;
import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.TagTabLayout;

/**
 * Implementing ViewBinding obliges getRoot; the view fields are public and final and are assigned
 * once, in the constructor.
 */
public final class FragmentLibraryBinding implements ViewBinding {
    /**
     * The same view that was passed to bind, narrowed to ConstraintLayout; it is exposed only
     * through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final CollapsingToolbarLayout backLinear2;

    @NonNull
    public final MaterialCardView btMore;

    @NonNull
    public final MaterialCardView cardCreateLibraryIcon;

    @NonNull
    public final MaterialCardView cardCreateLibraryMain;

    @NonNull
    public final MaterialCardView cardImportLibraryIcon;

    @NonNull
    public final MaterialCardView cardImportLibraryMain;

    @NonNull
    public final MaterialCardView cardThirdPartyLibraryIcon;

    @NonNull
    public final MaterialCardView cardThirdPartyLibraryMain;

    @NonNull
    public final LinearLayout createLibraryContainer;

    @NonNull
    public final FrameLayout detailContainer;

    @NonNull
    public final ImageView iconCreateLibrary;

    @NonNull
    public final ImageView iconImportLibrary;

    @NonNull
    public final ImageView iconThirdPartyLibrary;

    @NonNull
    public final LinearLayout importLibraryContainer;

    @NonNull
    public final ImageView ivNotify;

    @NonNull
    public final ImageView ivRongle;

    @NonNull
    public final ImageView ivSearch;

    @NonNull
    public final ImageView ivSettings;

    @NonNull
    public final LinearLayout ll1;

    @NonNull
    public final View overlayMask;

    @NonNull
    public final RelativeLayout ronglePlaylist;

    @NonNull
    public final AppBarLayout rvAppBarLayout;

    @NonNull
    public final TagTabLayout tagTabLayout;

    @NonNull
    public final LinearLayout thirdPartyLibraryContainer;

    @NonNull
    public final RelativeLayout topLayout;

    @NonNull
    public final TextView tvMoreLabel;

    @NonNull
    public final ViewPager2 vpLibrary;

    /**
     * Holds the ViewStub object itself, not what it later inflates; inflating the stub does not
     * update this field.
     */
    @NonNull
    public final ViewStub vs;

    @NonNull
    public final LinearLayout vsContainer;

    private FragmentLibraryBinding(@NonNull ConstraintLayout rootView,
            @NonNull CollapsingToolbarLayout backLinear2, @NonNull MaterialCardView btMore,
            @NonNull MaterialCardView cardCreateLibraryIcon,
            @NonNull MaterialCardView cardCreateLibraryMain,
            @NonNull MaterialCardView cardImportLibraryIcon,
            @NonNull MaterialCardView cardImportLibraryMain,
            @NonNull MaterialCardView cardThirdPartyLibraryIcon,
            @NonNull MaterialCardView cardThirdPartyLibraryMain,
            @NonNull LinearLayout createLibraryContainer, @NonNull FrameLayout detailContainer,
            @NonNull ImageView iconCreateLibrary, @NonNull ImageView iconImportLibrary,
            @NonNull ImageView iconThirdPartyLibrary, @NonNull LinearLayout importLibraryContainer,
            @NonNull ImageView ivNotify, @NonNull ImageView ivRongle, @NonNull ImageView ivSearch,
            @NonNull ImageView ivSettings, @NonNull LinearLayout ll1, @NonNull View overlayMask,
            @NonNull RelativeLayout ronglePlaylist, @NonNull AppBarLayout rvAppBarLayout,
            @NonNull TagTabLayout tagTabLayout,
            @NonNull LinearLayout thirdPartyLibraryContainer,
            @NonNull RelativeLayout topLayout, @NonNull TextView tvMoreLabel,
            @NonNull ViewPager2 vpLibrary, @NonNull ViewStub vs,
            @NonNull LinearLayout vsContainer) {
        // Each assignment maps a parameter to the field of the same name; keep the parameter order
        // in step with the call at the end of bind.
        this.rootView = rootView;
        this.backLinear2 = backLinear2;
        this.btMore = btMore;
        this.cardCreateLibraryIcon = cardCreateLibraryIcon;
        this.cardCreateLibraryMain = cardCreateLibraryMain;
        this.cardImportLibraryIcon = cardImportLibraryIcon;
        this.cardImportLibraryMain = cardImportLibraryMain;
        this.cardThirdPartyLibraryIcon = cardThirdPartyLibraryIcon;
        this.cardThirdPartyLibraryMain = cardThirdPartyLibraryMain;
        this.createLibraryContainer = createLibraryContainer;
        this.detailContainer = detailContainer;
        this.iconCreateLibrary = iconCreateLibrary;
        this.iconImportLibrary = iconImportLibrary;
        this.iconThirdPartyLibrary = iconThirdPartyLibrary;
        this.importLibraryContainer = importLibraryContainer;
        this.ivNotify = ivNotify;
        this.ivRongle = ivRongle;
        this.ivSearch = ivSearch;
        this.ivSettings = ivSettings;
        this.ll1 = ll1;
        this.overlayMask = overlayMask;
        this.ronglePlaylist = ronglePlaylist;
        this.rvAppBarLayout = rvAppBarLayout;
        this.tagTabLayout = tagTabLayout;
        this.thirdPartyLibraryContainer = thirdPartyLibraryContainer;
        this.topLayout = topLayout;
        this.tvMoreLabel = tvMoreLabel;
        this.vpLibrary = vpLibrary;
        this.vs = vs;
        this.vsContainer = vsContainer;
    }

    /**
     * Narrows the ViewBinding return type to ConstraintLayout, so callers can use layout-specific
     * methods without a cast.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflating with no parent and no attachment. The root then has no parent to
     * supply its layout params.
     */
    @NonNull
    public static FragmentLibraryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: when attachToParent is true, parent must be non-null, because the
     * parent.addView call below dereferences it.
     */
    @NonNull
    public static FragmentLibraryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A non-null parent is passed only so the inflater can build layout params that fit it.
        // Attachment is always false here and is done by hand below, so the root's own view is
        // what reaches bind.
        View root = inflater.inflate(R.layout.fragment_library, parent, false);
        // The attach step runs before bind, so if bind then throws for a missing id, the root has
        // already been added to parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // Every path through inflate ends here, so a layout that lacks any required id fails the
        // same way it would through a direct bind call.
        return bind(root);
    }

    /**
     * Accepts any inflated view whose tree holds the required ids. The root must be a
     * ConstraintLayout, or the cast at the constructor call throws ClassCastException after all
     * lookups succeed.
     */
    @NonNull
    public static FragmentLibraryBinding bind(@NonNull View rootView) {
        // id is declared outside the labeled block so that, after a break, it still holds the id
        // whose lookup failed.
        int id;
        // A break out of this block skips the constructor call and jumps straight to the throw.
        // The label and the later String share a name, which Java allows because labels and
        // variables live in separate namespaces.
        missingId: {
            // id is reassigned before each lookup, and the checks run in this order. So if both
            // iv_search and vs_container were absent, only iv_search would be reported, since the
            // block is left at the first failure.
            id = R.id.back_Linear2;
            // findChildViewById is generic over the target type. A view found under the right id
            // but of another class fails with ClassCastException at this assignment, not with the
            // missing-id message.
            CollapsingToolbarLayout backLinear2 = ViewBindings.findChildViewById(rootView, id);
            if (backLinear2 == null) {
                break missingId;
            }

            id = R.id.bt_more;
            MaterialCardView btMore = ViewBindings.findChildViewById(rootView, id);
            if (btMore == null) {
                break missingId;
            }

            id = R.id.card_create_library_icon;
            MaterialCardView cardCreateLibraryIcon = ViewBindings.findChildViewById(rootView, id);
            if (cardCreateLibraryIcon == null) {
                break missingId;
            }

            id = R.id.card_create_library_main;
            MaterialCardView cardCreateLibraryMain = ViewBindings.findChildViewById(rootView, id);
            if (cardCreateLibraryMain == null) {
                break missingId;
            }

            id = R.id.card_import_library_icon;
            MaterialCardView cardImportLibraryIcon = ViewBindings.findChildViewById(rootView, id);
            if (cardImportLibraryIcon == null) {
                break missingId;
            }

            id = R.id.card_import_library_main;
            MaterialCardView cardImportLibraryMain = ViewBindings.findChildViewById(rootView, id);
            if (cardImportLibraryMain == null) {
                break missingId;
            }

            id = R.id.card_third_party_library_icon;
            MaterialCardView cardThirdPartyLibraryIcon = ViewBindings.findChildViewById(rootView, id);
            if (cardThirdPartyLibraryIcon == null) {
                break missingId;
            }

            id = R.id.card_third_party_library_main;
            MaterialCardView cardThirdPartyLibraryMain = ViewBindings.findChildViewById(rootView, id);
            if (cardThirdPartyLibraryMain == null) {
                break missingId;
            }

            id = R.id.create_library_container;
            LinearLayout createLibraryContainer = ViewBindings.findChildViewById(rootView, id);
            if (createLibraryContainer == null) {
                break missingId;
            }

            id = R.id.detail_container;
            FrameLayout detailContainer = ViewBindings.findChildViewById(rootView, id);
            if (detailContainer == null) {
                break missingId;
            }

            id = R.id.icon_create_library;
            ImageView iconCreateLibrary = ViewBindings.findChildViewById(rootView, id);
            if (iconCreateLibrary == null) {
                break missingId;
            }

            id = R.id.icon_import_library;
            ImageView iconImportLibrary = ViewBindings.findChildViewById(rootView, id);
            if (iconImportLibrary == null) {
                break missingId;
            }

            id = R.id.icon_third_party_library;
            ImageView iconThirdPartyLibrary = ViewBindings.findChildViewById(rootView, id);
            if (iconThirdPartyLibrary == null) {
                break missingId;
            }

            id = R.id.import_library_container;
            LinearLayout importLibraryContainer = ViewBindings.findChildViewById(rootView, id);
            if (importLibraryContainer == null) {
                break missingId;
            }

            id = R.id.iv_notify;
            ImageView ivNotify = ViewBindings.findChildViewById(rootView, id);
            if (ivNotify == null) {
                break missingId;
            }

            id = R.id.iv_Rongle;
            ImageView ivRongle = ViewBindings.findChildViewById(rootView, id);
            if (ivRongle == null) {
                break missingId;
            }

            id = R.id.iv_search;
            ImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
            if (ivSearch == null) {
                break missingId;
            }

            id = R.id.iv_settings;
            ImageView ivSettings = ViewBindings.findChildViewById(rootView, id);
            if (ivSettings == null) {
                break missingId;
            }

            id = R.id.ll_1;
            LinearLayout ll1 = ViewBindings.findChildViewById(rootView, id);
            if (ll1 == null) {
                break missingId;
            }

            // Declared as plain View, so any view class under overlay_mask satisfies the lookup;
            // only its presence is checked.
            id = R.id.overlay_mask;
            View overlayMask = ViewBindings.findChildViewById(rootView, id);
            if (overlayMask == null) {
                break missingId;
            }

            id = R.id.rongle_playlist;
            RelativeLayout ronglePlaylist = ViewBindings.findChildViewById(rootView, id);
            if (ronglePlaylist == null) {
                break missingId;
            }

            id = R.id.rv_appBarLayout;
            AppBarLayout rvAppBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (rvAppBarLayout == null) {
                break missingId;
            }

            // The type is the app's own TagTabLayout class, so a stock tab layout under this id
            // would fail the implicit cast.
            id = R.id.tagTabLayout;
            TagTabLayout tagTabLayout = ViewBindings.findChildViewById(rootView, id);
            if (tagTabLayout == null) {
                break missingId;
            }

            id = R.id.third_party_library_container;
            LinearLayout thirdPartyLibraryContainer = ViewBindings.findChildViewById(rootView, id);
            if (thirdPartyLibraryContainer == null) {
                break missingId;
            }

            id = R.id.topLayout;
            RelativeLayout topLayout = ViewBindings.findChildViewById(rootView, id);
            if (topLayout == null) {
                break missingId;
            }

            id = R.id.tv_more_label;
            TextView tvMoreLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvMoreLabel == null) {
                break missingId;
            }

            id = R.id.vp_library;
            ViewPager2 vpLibrary = ViewBindings.findChildViewById(rootView, id);
            if (vpLibrary == null) {
                break missingId;
            }

            // This lookup succeeds only while the stub is still in the tree. A ViewStub removes
            // itself from its parent when it inflates, so a bind on a tree after that would stop
            // here unless another view carries this id.
            id = R.id.vs;
            ViewStub vs = ViewBindings.findChildViewById(rootView, id);
            if (vs == null) {
                break missingId;
            }

            id = R.id.vs_container;
            LinearLayout vsContainer = ViewBindings.findChildViewById(rootView, id);
            if (vsContainer == null) {
                break missingId;
            }

            // Reached only when no break fired, so every local passed here is non-null.
            return new FragmentLibraryBinding((ConstraintLayout) rootView, backLinear2, btMore,
                    cardCreateLibraryIcon, cardCreateLibraryMain, cardImportLibraryIcon,
                    cardImportLibraryMain, cardThirdPartyLibraryIcon, cardThirdPartyLibraryMain,
                    createLibraryContainer, detailContainer, iconCreateLibrary, iconImportLibrary,
                    iconThirdPartyLibrary, importLibraryContainer, ivNotify, ivRongle, ivSearch,
                    ivSettings, ll1, overlayMask, ronglePlaylist, rvAppBarLayout, tagTabLayout,
                    thirdPartyLibraryContainer, topLayout, tvMoreLabel, vpLibrary, vs,
                    vsContainer);
        }
        // getResourceName returns the full "package:type/entry" form, for example
        // "com.seltanix.rongle:id/bt_more", so the message names the exact layout id. The id always
        // comes from R.id here, so the name lookup itself has a resource to resolve.
        String missingId = rootView.getResources().getResourceName(id);
        // The type is NullPointerException, not a resource exception, so callers that catch it
        // receive the resolved id name in the message.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
