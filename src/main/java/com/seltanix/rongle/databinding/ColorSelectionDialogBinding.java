/*
 * Inflates or wraps the color_selection_dialog layout and keeps typed references to its
 * LinearLayout root and five children, among them a ColorPickerView and an EditText. Both inflate
 * overloads hand the new root to bind. Bind resolves each child by id, stops with an exception at
 * the first one missing, and otherwise calls the private constructor. The fields are final, so an
 * instance stays tied to the single tree it was built from.
 */
package com.seltanix.rongle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanix.rongle.R;
import com.seltanix.rongle.widget.ColorPickerView;

public final class ColorSelectionDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardNext;

  @NonNull
  public final CardView colorDisplay;

  @NonNull
  public final ColorPickerView colorPicker;

  @NonNull
  public final EditText etColor;

  @NonNull
  public final TextView tvTitle;

  private ColorSelectionDialogBinding(@NonNull LinearLayout rootView, @NonNull CardView cardNext,
      @NonNull CardView colorDisplay, @NonNull ColorPickerView colorPicker,
      @NonNull EditText etColor, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cardNext = cardNext;
    this.colorDisplay = colorDisplay;
    this.colorPicker = colorPicker;
    this.etColor = etColor;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ColorSelectionDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ColorSelectionDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root, which bind then casts,
    // while the parent still shapes its layout params. Passing attachToParent as true requires a
    // non-null parent, because addView is called on it directly.
    View root = inflater.inflate(R.layout.color_selection_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ColorSelectionDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The lookups run card_next, color_display, color_picker, et_color, then tv_title. If
    // color_picker and tv_title are both missing, the exception names color_picker, because it
    // comes first.
    missingId: {
      id = R.id.card_next;
      CardView cardNext = ViewBindings.findChildViewById(rootView, id);
      if (cardNext == null) {
        break missingId;
      }

      id = R.id.color_display;
      CardView colorDisplay = ViewBindings.findChildViewById(rootView, id);
      if (colorDisplay == null) {
        break missingId;
      }

      id = R.id.color_picker;
      ColorPickerView colorPicker = ViewBindings.findChildViewById(rootView, id);
      if (colorPicker == null) {
        break missingId;
      }

      id = R.id.et_color;
      EditText etColor = ViewBindings.findChildViewById(rootView, id);
      if (etColor == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or the cast throws a ClassCastException before any
      // instance exists.
      return new ColorSelectionDialogBinding((LinearLayout) rootView, cardNext, colorDisplay,
          colorPicker, etColor, tvTitle);
    }
    // Reached only through a break, so id holds the id of the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
