/*
 * Binds the home heartbeat section: a title TextView and a ViewPager2 under a LinearLayout root.
 * Both inflate overloads end in bind, which checks tv_title first and vp_heartbeat second and
 * throws on the first id it cannot find. The binding only finds the views; the pager adapter and
 * the title text are set by whoever holds it.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.seltanix.rongle.R;

/** Binds the views of R.layout.item_home_section_heartbeat. */
public final class ItemHomeSectionHeartbeatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ViewPager2 vpHeartbeat;

  private ItemHomeSectionHeartbeatBinding(@NonNull LinearLayout rootView, @NonNull TextView tvTitle,
      @NonNull ViewPager2 vpHeartbeat) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
    this.vpHeartbeat = vpHeartbeat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeSectionHeartbeatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeSectionHeartbeatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent only contributes layout params. With attachToParent true the
    // root is added afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.item_home_section_heartbeat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeSectionHeartbeatBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vp_heartbeat;
      ViewPager2 vpHeartbeat = ViewBindings.findChildViewById(rootView, id);
      if (vpHeartbeat == null) {
        break missingId;
      }

      return new ItemHomeSectionHeartbeatBinding((LinearLayout) rootView, tvTitle, vpHeartbeat);
    }
    // id still holds the last id tried, and its resource name goes into the exception message. For
    // example, it holds vp_heartbeat when the title was found but the pager was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
