/*
 * A bottom-sheet DialogFragment configured through chainable setters before it is shown.
 * onCreateDialog applies the close flags, and once the sheet is shown it sets the sheet
 * container's height and background, expands it and can lock dragging. onCreateView inflates
 * either the caller's layout or a default one titled from the arguments, then hands the view to
 * the listener. On Android 12 and later, the host activity's decor view is blurred from onStart
 * until onDismiss, which also reports the dismissal to the listener.
 */
package com.seltanix.rongle.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.seltanix.rongle.util.BackgroundBlur;

public class BottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * The listener and settings are plain fields, not arguments, so they must be set on this
     * instance before showing it.
     */
    private OnBottomSheetActionListener actionListener;
    /**
     * -1 means no custom layout and selects the default bottom_dialog layout in onCreateView.
     */
    private int customLayoutResId = -1;
    /**
     * Applied to the sheet container's height when shown; WRAP_CONTENT, MATCH_PARENT or a pixel
     * value.
     */
    private int customHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int backgroundColor = Color.TRANSPARENT;
    private boolean disableDrag = false;

    private boolean disableClose = false;

    public interface OnBottomSheetActionListener {
        // 布局加载完成后回调
        void onLayoutInflated(View layoutView);
        void onDismissed();
    }

    public void setActionListener(OnBottomSheetActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Stores the title and content in the arguments; the default layout shows the title.
     */
    public static BottomSheetDialog newInstance(String title, String content) {
        BottomSheetDialog dialog = new BottomSheetDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", content);
        dialog.setArguments(args);
        return dialog;
    }

    public BottomSheetDialog setCustomLayout(int layoutResId) {
        this.customLayoutResId = layoutResId;
        return this;
    }

    public BottomSheetDialog setHeight(int height) {
        this.customHeight = height;
        return this;
    }

    public BottomSheetDialog setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public BottomSheetDialog setDisableDrag(boolean disableDrag) {
        this.disableDrag = disableDrag;
        return this;
    }

    public BottomSheetDialog setDisableClose(boolean disableClose) {
        // onCreateDialog applies the same flag to the dialog again, covering outside taps as well.
        this.disableClose = disableClose;
        // 同步 DialogFragment 的可取消标志
        setCancelable(!disableClose);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog =
                (com.google.android.material.bottomsheet.BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // 如果设置为不可关闭，则阻止相关关闭行为（点击外部、返回键等）
        dialog.setCancelable(!disableClose);
        // With disableClose true, both back-press cancel and outside taps are blocked.
        dialog.setCanceledOnTouchOutside(!disableClose);

        // The sheet container exists only once the dialog is shown, so its height, background and
        // behaviour are set here.
        dialog.setOnShowListener(dialogInterface -> {
            com.google.android.material.bottomsheet.BottomSheetDialog d = (com.google.android.material.bottomsheet.BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                layoutParams.height = customHeight;
                bottomSheet.setLayoutParams(layoutParams);
                bottomSheet.setBackground(new ColorDrawable(backgroundColor));
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // Opens fully expanded rather than peeking; with dragging disabled it also cannot
                // be dragged down or swiped away.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                if (disableDrag) {
                    behavior.setDraggable(false);
                    behavior.setHideable(false);
                }
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 自定义布局使用基于 requireContext() 克隆的 inflater
        Context themeContext = requireContext();
        LayoutInflater themeInflater = inflater.cloneInContext(themeContext);

        View view;

        // A custom layout is inflated with the cloned inflater; the default layout uses the
        // inflater passed in.
        if (customLayoutResId != -1) {
            view = themeInflater.inflate(customLayoutResId, container, false);
        } else {
            // 默认布局使用原始 inflater 加载 bottom_dialog.xml
            view = inflater.inflate(com.seltanix.rongle.R.layout.bottom_dialog, container, false);

            TextView titleView = view.findViewById(com.seltanix.rongle.R.id.customTitle);

            // Without arguments, for example when newInstance is not used, the title keeps the
            // text from the layout.
            if (getArguments() != null) {
                titleView.setText(getArguments().getString("title"));
            }
        }

        if (actionListener != null) {
            // Runs before the view is returned and attached, so the listener can find and bind
            // child views here.
            actionListener.onLayoutInflated(view);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 对 Activity 的 DecorView 做 View 级模糊
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Activity act = requireActivity();
            View root = act.getWindow().getDecorView();
            // Blur radius 24 is applied only on API 31 and later; onDismiss clears it under the
            // same check.
            BackgroundBlur.INSTANCE.setBlur(root, 24f);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is told after the superclass has handled the dismissal, and the blur is
        // removed afterwards.
        if (actionListener != null) {
            actionListener.onDismissed();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Activity act = requireActivity();
            View root = act.getWindow().getDecorView();
            BackgroundBlur.INSTANCE.clearBlur(root);
        }
    }

    public void showDialog(FragmentManager fragmentManager, String tag) {
        show(fragmentManager, tag);
    }

    public void closeDialog() {
        dismiss();
    }

}
