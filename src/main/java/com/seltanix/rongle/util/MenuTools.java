/*
 * Builds a dropdown popup menu from a menu resource. The constructor inflates the resource into a
 * MenuBuilder and reads four theme colours. It then builds, once, a CardView holding a ScrollView
 * of item rows separated by thin dividers, all wrapped in a focusable PopupWindow. openMenu shows
 * that popup below an anchor view; tapping a row dismisses it and then reports the row's menu
 * index and title to the listener. contentView and itemViews keep references to the built views,
 * so the icon size, text size and width setters can restyle the existing rows in place.
 */
package com.seltanix.rongle.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.seltanix.rongle.R;

import java.util.ArrayList;
import java.util.List;

public class MenuTools {

    private final Context context;
    private View contentView;             // 缓存菜单内容 View
    private final Menu menu;
    private PopupWindow popupWindow;
    private MenuTools.OnItemClickListener mListener;
    /**
     * Every row's TextView in menu order, filled by createMenuItem, so setTextSize can resize all
     * titles after construction.
     */
    private final List<TextView> itemViews = new ArrayList<>();

    // ==================== 可配置参数（默认值） ====================
    private int iconSizeDp = 23;          // 默认图标大小
    private int iconLeftMarginDp = 0;     // 默认图标左侧边距
    private int textRightMarginDp = 20;   // 默认文字右侧边距
    private int cardWidthMode = ViewGroup.LayoutParams.WRAP_CONTENT;  // 默认自适应宽度
    private int cardCornerRadius = 13;    // 默认圆角
    private int cardElevation = 2;       // 默认阴影
    private int textSize = 15;            // 文本大小
    private int dividerMarginStart = 5;   // 分割线左边距
    private int dividerMarginEnd = 5;     // 分割线右边距
    /**
     * These four colours are final because the constructor reads them once from the theme. Each
     * falls back to an app colour resource, or for the ripple a fixed translucent grey, when the
     * theme does not define the attribute.
     */
    private final int cardBackgroundColor;    // 菜单背景颜色
    private final int textColor;            // 文字颜色
    private final int rippleColor;             // 波纹颜色
    private final int dividerColor;
    // 回调接口
    public interface OnItemClickListener {
        /**
         * position is the item's index in the inflated menu, counting menu items only and not the
         * dividers between them.
         */
        void onItemClick(int position, String title);
    }

    public MenuTools(Context context, int menuRes) {
        this.context = context;
        // The MenuBuilder serves only as a container to inflate the resource into;
        // initPopupContent reads its items back by index.
        this.menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(menuRes, menu);

        // 读取主题属性
        TypedArray ta = context.obtainStyledAttributes(new int[]{
                R.attr.bm_menuBackground,
                R.attr.bm_menuTextColor,
                R.attr.bm_menuRippleColor,
                R.attr.bm_menuDividerColor
        });
        // The indices passed to getColor follow the order of the attribute array above: background
        // 0, text 1, ripple 2, divider 3.
        cardBackgroundColor = ta.getColor(0, ContextCompat.getColor(context, R.color.b_1));
        textColor = ta.getColor(1, ContextCompat.getColor(context, R.color.t_0));
        rippleColor = ta.getColor(2, 0x55B2B2B2);
        dividerColor = ta.getColor(3, ContextCompat.getColor(context, R.color.point));
        // Recycled only after all four reads, since a recycled TypedArray must not be read again.
        ta.recycle();

        // 初始化 contentView 与 PopupWindow；createMenuItem内部使用 textColor
        initPopupContent();
    }

    /**
     * Returns a fixed red for labels matched by isDestructiveLabel and the theme text colour for
     * everything else; createMenuItem uses it to colour each title.
     */
    public int getMenuTextColor(String label) {
        if (isDestructiveLabel(label)) {
            return Color.parseColor("#ED6C60");
        }
        return textColor;
    }

    /**
     * Trims the label, then matches it exactly against a fixed set of destructive-action labels,
     * with the English "delete" compared case-insensitively. Null, empty or whitespace-only labels
     * give false.
     */
    private boolean isDestructiveLabel(String label) {
        if (label == null) return false;
        String value = label.trim();
        if (value.isEmpty()) return false;
        return "删除".equals(value)
                || "删除盘".equals(value)
                || "delete".equalsIgnoreCase(value)
                || "DELETE".equals(value)
                || "退出登录".equals(value);
    }

    // ---------------------- 核心：初始化菜单内容（构造时调用一次） ----------------------
    private void initPopupContent() {
        // 创建内容 View
        CardView cardView = new CardView(context);
        // The card starts at cardWidthMode, which is WRAP_CONTENT here because no setter can run
        // before the constructor; setCardWidthMode later rewrites both this width and the popup's.
        cardView.setLayoutParams(new ViewGroup.LayoutParams(cardWidthMode, ViewGroup.LayoutParams.WRAP_CONTENT));
        cardView.setCardElevation(dp(cardElevation));
        cardView.setRadius(dp(cardCornerRadius));
        cardView.setCardBackgroundColor(cardBackgroundColor);
        cardView.setUseCompatPadding(true);
        cardView.setContentPadding(dp(0), dp(5), dp(0), dp(5));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);

        LinearLayout menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // 创建菜单项
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            LinearLayout menuItem = createMenuItem(item.getTitle().toString(), item.getIcon(), i);
            menuLayout.addView(menuItem);

            // Dividers go only between rows, so n items give n-1 dividers and none after the last
            // row.
            if (i < menu.size() - 1) {
                View divider = new View(context);
                LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(0.5f));
                divParams.setMargins(dp(dividerMarginStart), 0, dp(dividerMarginEnd), 0);
                divider.setLayoutParams(divParams);
                divider.setBackgroundColor(dividerColor);
                menuLayout.addView(divider);
            }
        }

        scrollView.addView(menuLayout);
        cardView.addView(scrollView);
        // Kept in a field so updateIconSize and setCardWidthMode can reach the built hierarchy
        // later.
        contentView = cardView;

        // 创建 PopupWindow（固定 contentView，已包装为可滚动 CardView）
        popupWindow = new PopupWindow(
                contentView,
                cardWidthMode,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );
        popupWindow.setWidth(cardWidthMode);

        // The card draws the visible surface and corners, so the window's own background is
        // transparent.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        // Window elevation is zero so that only the card's own elevation casts a shadow.
        popupWindow.setElevation(dp(0));
    }

    // ---------------------- 创建菜单项 ----------------------
    private LinearLayout createMenuItem(String title, Drawable icon, int position) {
        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        itemLayout.setPadding(dp(16), dp(13), dp(16), dp(13));

        // Items without an icon get no ImageView, so their title starts at the row padding and
        // updateIconsInLayout finds nothing to resize in that row.
        if (icon != null) {
            ImageView iconView = new ImageView(context);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(iconSizeDp), dp(iconSizeDp));
            iconParams.setMargins(dp(iconLeftMarginDp), 0, dp(12), 0);
            iconView.setLayoutParams(iconParams);
            iconView.setImageDrawable(icon);
            iconView.setColorFilter(textColor);
            itemLayout.addView(iconView);
        }

        TextView textView = new TextView(context);
        textView.setText(title);
        itemViews.add(textView);
        textView.setTextColor(textColor);
        textView.setTextSize(textSize);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // Being set last, the colour from getMenuTextColor is the one that takes effect, turning
        // destructive labels red.
        textView.setTextColor(getMenuTextColor(title));

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, 0, dp(textRightMarginDp), 0);
        textView.setLayoutParams(textParams);
        itemLayout.addView(textView);

        // The ripple draws rippleColor over a square GradientDrawable filled with the card colour;
        // with a null mask it is bounded by that content drawable.
        itemLayout.setBackground(new RippleDrawable(
                ColorStateList.valueOf(rippleColor),
                getRoundedBackground(), null));
        // Closes the menu before calling back, so a listener that opens another popup or dialog
        // finds this one already dismissed.
        itemLayout.setOnClickListener(v -> {
            closeMenu();
            if (mListener != null) {
                mListener.onItemClick(position, title);
            }
        });

        return itemLayout;
    }

    /**
     * Rows stay square-cornered; only the CardView carries the configured corner radius.
     */
    private GradientDrawable getRoundedBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(cardBackgroundColor);
        bg.setCornerRadius(0);
        return bg;
    }

    // ---------------------- 工具：dp 转 px（传入 int 或 float 均可） ----------------------
    private int dp(int dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating: 23dp at density 2.75 gives
        // 63.25+0.5=63.75, which becomes 63.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Float overload for fractional sizes such as the 0.5dp divider, rounded the same way.
     */
    private int dp(float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---------------------- 常用方法 ----------------------
    public void openMenu(View anchorView) {
        // 显示 PopupWindow（contentView 已经在 initPopupContent 中被包装为 CardView + ScrollView）
        popupWindow.showAsDropDown(anchorView, 0, 0);
    }

    /**
     * Dismisses only when showing, so a call on a closed popup does nothing; row clicks call this
     * before the listener.
     */
    public void closeMenu() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    // ---------------------- Setter ----------------------
    public void setIconSize(int sizeDp) {
        // Stores the new size and resizes the icons already built.
        this.iconSizeDp = sizeDp;
        if (contentView != null) {
            updateIconSize();
        }
    }

    /**
     * Walks the hierarchy built by initPopupContent, from the CardView through its ScrollView to
     * the vertical LinearLayout of rows, and passes that list on. The instanceof checks skip any
     * child of another type.
     */
    private void updateIconSize() {
        if (!(contentView instanceof CardView)) return;
        CardView cardView = (CardView) contentView;
        for (int i = 0; i < cardView.getChildCount(); i++) {
            View child = cardView.getChildAt(i);
            if (child instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) child;
                if (scrollView.getChildCount() > 0) {
                    View inner = scrollView.getChildAt(0);
                    if (inner instanceof LinearLayout) {
                        LinearLayout layout = (LinearLayout) inner;
                        updateIconsInLayout(layout);
                    }
                }
            }
        }
    }

    /**
     * Divider Views are not LinearLayouts and are skipped. In each row, every ImageView gets its
     * width and height reset in pixels while keeping its margins.
     */
    private void updateIconsInLayout(LinearLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout itemLayout = (LinearLayout) child;
                for (int j = 0; j < itemLayout.getChildCount(); j++) {
                    View itemChild = itemLayout.getChildAt(j);
                    if (itemChild instanceof ImageView) {
                        ImageView iconView = (ImageView) itemChild;
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconView.getLayoutParams();
                        params.width = dp(iconSizeDp);
                        params.height = dp(iconSizeDp);
                        iconView.setLayoutParams(params);
                    }
                }
            }
        }
    }

    public void setIconLeftMargin(int marginDp) {
        this.iconLeftMarginDp = marginDp;
    }

    public void setTextRightMargin(int marginDp) {
        this.textRightMarginDp = marginDp;
    }

    /**
     * 设置卡片宽度模式
     * 支持：
     *   - ViewGroup.LayoutParams.WRAP_CONTENT（自适应）
     *   - ViewGroup.LayoutParams.MATCH_PARENT（充满屏幕）
     *   - 或固定 px 值（dp 请使用 setCardWidth）
     */
    public void setCardWidthMode(int widthMode) {
        // Accepts WRAP_CONTENT, MATCH_PARENT or a pixel width. Both the card's layout params and
        // the popup window are updated, so the two widths agree.
        this.cardWidthMode = widthMode;
        if (popupWindow != null) {
            // 直接改 contentView 的 LayoutParams（影响 PopupWindow 外观）
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.width = widthMode;
            contentView.setLayoutParams(params);

            // The popup window keeps its own width, separate from the content's layout params, so
            // it must be updated as well.
            popupWindow.setWidth(widthMode);
        }
    }

    /**
     * Converts dp to px first: 200dp at density 2 becomes setCardWidthMode(400).
     */
    public void setCardWidth(int widthDp) {
        setCardWidthMode(dp(widthDp));
    }

    public void setCardCornerRadius(int radiusDp) {
        this.cardCornerRadius = radiusDp;
    }

    public void setCardElevation(int elevationDp) {
        this.cardElevation = elevationDp;
    }

    /**
     * Applies the size in sp, the same unit the single-argument setTextSize uses in
     * createMenuItem, and resizes every existing title immediately.
     */
    public void setTextSize(int sizeDp) {
        this.textSize = sizeDp;
        for (TextView itemView : itemViews) {
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    public void setDividerMargin(int leftDp, int rightDp) {
        this.dividerMarginStart = leftDp;
        this.dividerMarginEnd = rightDp;
    }

    // ---------------------- 监听器 ----------------------
    public void setOnItemClickListener(MenuTools.OnItemClickListener listener) {
        // Rows read mListener only when clicked, so it can be set at any time; null stops the
        // callbacks.
        this.mListener = listener;
    }
}
