/*
 * Binds the profile_function_view layout, rooted at a CardView, to five LinearLayouts named
 * function0 to function4, a further LinearLayout, a TextView, and a second reference to the root.
 * inflate creates the tree and forwards the root to bind. bind resolves the child IDs in order,
 * reuses the root for functionLayout, and throws a NullPointerException naming the first ID it
 * cannot find.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;

public final class ProfileFunctionViewBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout function0;

  @NonNull
  public final LinearLayout function1;

  @NonNull
  public final LinearLayout function2;

  @NonNull
  public final LinearLayout function3;

  @NonNull
  public final LinearLayout function4;

  /**
   * Same object as rootView; bind assigns the root here rather than searching for it.
   */
  @NonNull
  public final CardView functionLayout;

  @NonNull
  public final LinearLayout functionView;

  @NonNull
  public final TextView streakDays;

  /**
   * Private; only bind constructs it, after all seven child lookups have returned non-null.
   */
  private ProfileFunctionViewBinding(@NonNull CardView rootView, @NonNull LinearLayout function0,
      @NonNull LinearLayout function1, @NonNull LinearLayout function2,
      @NonNull LinearLayout function3, @NonNull LinearLayout function4,
      @NonNull CardView functionLayout, @NonNull LinearLayout functionView,
      @NonNull TextView streakDays) {
    this.rootView = rootView;
    this.function0 = function0;
    this.function1 = function1;
    this.function2 = function2;
    this.function3 = function3;
    this.function4 = function4;
    this.functionLayout = functionLayout;
    this.functionView = functionView;
    this.streakDays = streakDays;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileFunctionViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileFunctionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the call return the new root, not the parent. The parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.profile_function_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileFunctionViewBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    // Only the first gap is reported. If function2 and streak_days are both absent, the message
    // names function2 and the later lookups never run.
    missingId: {
      id = R.id.function0;
      LinearLayout function0 = ViewBindings.findChildViewById(rootView, id);
      if (function0 == null) {
        break missingId;
      }

      id = R.id.function1;
      LinearLayout function1 = ViewBindings.findChildViewById(rootView, id);
      if (function1 == null) {
        break missingId;
      }

      id = R.id.function2;
      LinearLayout function2 = ViewBindings.findChildViewById(rootView, id);
      if (function2 == null) {
        break missingId;
      }

      id = R.id.function3;
      LinearLayout function3 = ViewBindings.findChildViewById(rootView, id);
      if (function3 == null) {
        break missingId;
      }

      id = R.id.function4;
      LinearLayout function4 = ViewBindings.findChildViewById(rootView, id);
      if (function4 == null) {
        break missingId;
      }

      // findChildViewById looks only beneath the root, so the root itself is cast. If it is not a
      // CardView, this throws ClassCastException before function_view and streak_days are
      // searched.
      CardView functionLayout = (CardView) rootView;

      id = R.id.function_view;
      LinearLayout functionView = ViewBindings.findChildViewById(rootView, id);
      if (functionView == null) {
        break missingId;
      }

      id = R.id.streak_days;
      TextView streakDays = ViewBindings.findChildViewById(rootView, id);
      if (streakDays == null) {
        break missingId;
      }

      return new ProfileFunctionViewBinding((CardView) rootView, function0, function1, function2,
          function3, function4, functionLayout, functionView, streakDays);
    }
    // Reached only after a break, with id naming the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
