/*
 * Collects a dialog's text, buttons, card style, margins, dimming, blur and animation choices
 * through chained setters, and only show() turns them into views on the host activity's content
 * view. show() inflates the card, fills it or swaps in the caller's layout, wraps it in a
 * full-screen OverlayFrame that dims the screen and takes outside taps, and registers the result
 * with TipsOverlayManager. Every dismissal path, whether a button, an outside tap, a swipe,
 * TipsOverlayManager.dismiss() or the activity's destruction, ends in the local close function,
 * which unregisters before doing anything else, so later calls do nothing. The builder's settings
 * are not reset by show(), and each call builds fresh views.
 */
package bm.ui.overlay

import android.content.Context
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import kotlin.math.abs

/**
 * Builds a tips dialog: a card (tipsext_title, or the caller's layout given to setView) over a dimmed
 * layer on the current activity, shown through TipsOverlayManager. Sizes are in dp.
 */
class TipsDialogBuilder(private val context: Context) {

    private var title = ""
    private var message = ""
    private var iconRes: Int? = null
    private var iconVisible = false
    private var negativeText = ""
    private var negativeAction: (() -> Unit)? = null
    private var positiveText = ""
    private var positiveAction: (() -> Unit)? = null
    private var cancelTextColor: Int? = null
    private var confirmBackground: Drawable? = null
    private var position = TipsDialogPosition.BOTTOM
    private var layoutRes: Int? = null
    private var onViewCreated: ((View) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null
    /**
     * Held in dp and converted to pixels in show(), in the order top-left, top-right,
     * bottom-right, bottom-left; null keeps the radius from the layout's attributes.
     */
    private var cornerRadii: IntArray? = null
    private var strokeWidth: Int? = null
    private var cardBackgroundColor: Int? = null
    /**
     * All four margins are in dp and become the card's layout margins; the top margin is 0 by
     * default, the other sides 16.
     */
    private var marginLeft = 16
    private var marginTop = 0
    private var marginRight = 16
    private var marginBottom = 16
    /**
     * Fraction of black laid over the activity; show() turns the default 0.5 into alpha (0.5 *
     * 255).toInt() = 127.
     */
    private var dimAmount = 0.5f
    /**
     * Blur radius passed to RenderEffect for both axes; it is used only when blurEnabled is set
     * and the device runs API 31 or later.
     */
    private var blurRadius = 20f
    private var blurEnabled = false
    private var rightTranslateOnly = false
    private var rightInDuration = 300L
    private var rightOutDuration = 300L
    private var rightSwipeDismissDisabled = false
    private var useCardBottomPadding = false
    private var followIme = false
    /**
     * Read when the tap happens, by the overlay's click listener, not when the listener is
     * installed.
     */
    private var cancelable = true

    fun setTitle(title: String) = apply { this.title = title }

    fun setMessage(message: String) = apply { this.message = message }

    fun setIcon(iconRes: Int) = apply { this.iconRes = iconRes }

    fun setIconVisible(visible: Boolean) = apply { iconVisible = visible }

    /** An empty text leaves the button out. */
    fun setNegativeButton(text: String, action: () -> Unit) = apply {
        negativeText = text
        negativeAction = action
    }

    fun setPositiveButton(text: String, action: () -> Unit) = apply {
        positiveText = text
        positiveAction = action
    }

    fun setCancelTextColor(color: Int) = apply { cancelTextColor = color }

    fun setConfirmBackgroundDrawable(drawable: Drawable?) = apply { confirmBackground = drawable }

    fun setPosition(position: TipsDialogPosition) = apply { this.position = position }

    /** Puts layoutRes in the card instead of the title, message and buttons; onViewCreated gets its root once shown. */
    fun setView(layoutRes: Int, onViewCreated: (View) -> Unit) = apply {
        this.layoutRes = layoutRes
        this.onViewCreated = onViewCreated
    }

    fun setOnDismissListener(listener: () -> Unit) = apply { onDismiss = listener }

    fun setTipsCardRadius(radius: Int) = setTipsCardRadius(radius, radius, radius, radius)

    fun setTipsCardRadius(topLeft: Int, topRight: Int, bottomRight: Int, bottomLeft: Int) = apply {
        cornerRadii = intArrayOf(topLeft, topRight, bottomRight, bottomLeft)
    }

    fun setTipsStrokeWidth(width: Int) = apply { strokeWidth = width }

    fun setTipsCardBackgroundColor(color: Int) = apply { cardBackgroundColor = color }

    fun setLayoutMargin(left: Int, top: Int, right: Int, bottom: Int) = apply {
        marginLeft = left
        marginTop = top
        marginRight = right
        marginBottom = bottom
    }

    fun setLayoutMarginHorizontal(margin: Int) = apply {
        marginLeft = margin
        marginRight = margin
    }

    fun setLayoutMarginTop(margin: Int) = apply { marginTop = margin }

    fun setLayoutMarginBottom(margin: Int) = apply { marginBottom = margin }

    /** 0 leaves the activity behind undimmed, 1 hides it. */
    fun setBackgroundDimAmount(amount: Float) = apply { dimAmount = amount }

    fun setBlurRadius(radius: Float) = apply { blurRadius = radius }

    /** Blurs the activity behind (Android 12 and later). */
    fun setBlurBackgroundEnabled(enabled: Boolean) = apply { blurEnabled = enabled }

    /** The RIGHT card slides in and out without fading. */
    fun setRightTranslateOnlyEnabled(enabled: Boolean) = apply { rightTranslateOnly = enabled }

    /** How long the RIGHT card takes to slide in and out, in ms. */
    fun setRightSmoothDuration(inDuration: Long, outDuration: Long) = apply {
        rightInDuration = inDuration
        rightOutDuration = outDuration
    }

    /** A RIGHT card is otherwise dismissed by dragging it to the right. */
    fun setRightSwipeDismissDisabled(disabled: Boolean) = apply { rightSwipeDismissDisabled = disabled }

    /** Pads the card's bottom by the navigation bar's height. */
    fun setUseCardBottomPadding(enabled: Boolean) = apply { useCardBottomPadding = enabled }

    /** Lifts the card above the soft keyboard. */
    fun setFollowImeEnabled(enabled: Boolean) = apply { followIme = enabled }

    /** When cancelable, a tap outside the card dismisses it. */
    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

    /**
     * Returns without showing anything when there is no live host activity or no content view. The
     * steps run in order: style the card, fill it, lay it out, set up the overlay, start the
     * slide-in and blur, then attach and register, with onViewCreated last so the caller gets a
     * view already in the window.
     */
    fun show() {
        val activity = TipsOverlayManager.hostActivity(context) ?: return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val density = activity.resources.displayMetrics.density
        // Truncates toward zero: 16 dp at density 2.75 gives 44 px.
        fun dp(value: Int) = (value * density).toInt()
        val inflater = LayoutInflater.from(activity)
        // A snapshot of the content's children taken before the overlay is added, so the blur and
        // its removal in close touch the activity's own views but never the overlay.
        val behind = content.children.toList()
        val overlay = OverlayFrame(activity)
        // Inflated without attaching so that its layout params can be replaced below; the cast
        // needs tipsext_title's root to be a TipsCardContainer.
        val card = inflater.inflate(R.layout.tipsext_title, overlay, false) as TipsCardContainer
        val right = position == TipsDialogPosition.RIGHT
        // lateinit because close and Shown refer to each other: Shown needs close, and close
        // removes shown; close must not run before shown is assigned just below.
        lateinit var shown: TipsOverlayManager.Shown

        fun close(animate: Boolean) {
            // remove returns false once this overlay is gone, so a repeated call, such as a button
            // tap during the slide-out followed by the activity's destruction, skips all cleanup
            // and onDismiss runs only once.
            if (!TipsOverlayManager.remove(shown)) return
            // Clears the effect on the same snapshot of views that show() blurred.
            if (blurEnabled && Build.VERSION.SDK_INT >= 31) behind.forEach { it.setRenderEffect(null) }
            onDismiss?.invoke()
            // Only RIGHT cards animate out; with rightTranslateOnly the alpha target is 1, so the
            // card slides off without fading. The overlay stays attached and dimmed until the
            // animation ends, then removes itself.
            if (animate && right) {
                card.animate().translationX(content.width.toFloat()).alpha(if (rightTranslateOnly) 1f else 0f)
                    .setDuration(rightOutDuration).withEndAction { content.removeView(overlay) }
            } else {
                content.removeView(overlay)
            }
        }
        // ::close hands the local function to TipsOverlayManager, which calls it with true from
        // dismiss() and with false when the activity is destroyed.
        shown = TipsOverlayManager.Shown(activity, ::close)

        // A button with empty text is hidden. A click runs the caller's action before close(true),
        // so the action still finds this overlay registered and on screen.
        fun bindButton(button: TextView, text: String, action: (() -> Unit)?) {
            button.text = text
            button.isVisible = text.isNotEmpty()
            button.setOnClickListener {
                action?.invoke()
                close(true)
            }
        }

        // Destructures the four dp radii and multiplies by density without rounding: 20 dp at
        // density 3 gives 60f.
        cornerRadii?.let { (topLeft, topRight, bottomRight, bottomLeft) ->
            card.setCornerRadii(topLeft * density, topRight * density, bottomRight * density, bottomLeft * density)
        }
        strokeWidth?.let { card.setStrokeWidth(dp(it)) }
        cardBackgroundColor?.let(card::setCardBackgroundColor)
        // A custom layout replaces all of tipsext_title's children, so the title, message, icon
        // and buttons below are bound only when no layout was given.
        val customView = layoutRes?.let { res ->
            card.removeAllViews()
            inflater.inflate(res, card, false).also(card::addView)
        }
        if (customView == null) {
            // These lookups are not null-checked, so tipsext_title must contain every one of these
            // IDs.
            card.findViewById<TextView>(R.id.titleText).text = title
            card.findViewById<TextView>(R.id.messageText).text = message
            card.findViewById<ImageView>(R.id.imageView).apply {
                iconRes?.let(::setImageResource)
                isVisible = iconVisible
            }
            val cancel = card.findViewById<TextView>(R.id.one_cancel_button)
            val confirm = card.findViewById<TextView>(R.id.one_confirm_button)
            bindButton(cancel, negativeText, negativeAction)
            bindButton(confirm, positiveText, positiveAction)
            cancelTextColor?.let(cancel::setTextColor)
            confirmBackground?.let { confirm.background = it }
        }

        // RIGHT cards fill the height and sit at the end edge; BOTTOM and CENTER wrap their
        // content. The when needs no else because it covers every TipsDialogPosition value.
        card.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (right) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
            when (position) {
                TipsDialogPosition.BOTTOM -> Gravity.BOTTOM
                TipsDialogPosition.RIGHT -> Gravity.END
                TipsDialogPosition.CENTER -> Gravity.CENTER
            }
        ).apply { setMargins(dp(marginLeft), dp(marginTop), dp(marginRight), dp(marginBottom)) }
        // Taps on the card stay on it; taps beside it reach the dimmed layer.
        card.isClickable = true
        overlay.addView(card)
        // Example: dimAmount 0.4 gives alpha (0.4 * 255).toInt() = 102 on the black colour.
        overlay.setBackgroundColor(
            ColorUtils.setAlphaComponent(ContextCompat.getColor(activity, R.color.black), (dimAmount * 255).toInt())
        )
        // Taps outside the card land here; when the dialog is not cancelable they are still
        // consumed, so nothing behind the overlay receives them.
        overlay.setOnClickListener { if (cancelable) close(true) }
        // Above the activity's raised views, without a shadow of its own.
        overlay.outlineProvider = null
        overlay.translationZ = dp(100).toFloat()
        // The card gets the navigation bar's bottom inset as padding, and the overlay gets the
        // keyboard's bottom inset, which pushes a bottom-aligned card up by the keyboard's height
        // and back to 0 when it hides. The insets are returned unchanged.
        if (useCardBottomPadding || followIme) {
            ViewCompat.setOnApplyWindowInsetsListener(overlay) { _, insets ->
                if (useCardBottomPadding) {
                    card.updatePadding(bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
                }
                if (followIme) overlay.updatePadding(bottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom)
                insets
            }
        }
        if (right) {
            // Starts the card one screen width to the right, then animates it to 0; alpha starts
            // at 0 and fades in unless rightTranslateOnly is set.
            card.translationX = activity.resources.displayMetrics.widthPixels.toFloat()
            if (!rightTranslateOnly) card.alpha = 0f
            card.animate().translationX(0f).alpha(1f).setDuration(rightInDuration)
            if (!rightSwipeDismissDisabled) {
                // Setting swipeCard is what turns on OverlayFrame's drag handling; without it the
                // overlay never intercepts touches.
                overlay.swipeCard = card
                overlay.onSwiped = { close(true) }
            }
        }
        if (blurEnabled && Build.VERSION.SDK_INT >= 31) {
            // Applied to each view in the snapshot taken earlier; View.setRenderEffect exists only
            // from API 31, hence the version check here and in close.
            val blur = RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP)
            behind.forEach { it.setRenderEffect(blur) }
        }

        // Added last, so it covers the earlier children and, with its translationZ, draws above
        // them. It is registered only after attaching, so dismiss() reaches overlays that are
        // already on screen.
        content.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        TipsOverlayManager.add(shown)
        // onViewCreated runs only for a custom layout, once the overlay is attached and
        // registered.
        customView?.let { onViewCreated?.invoke(it) }
    }

    /** The dimmed layer; when swipeCard is set, dragging it to the right past a quarter of its width calls onSwiped. */
    private class OverlayFrame(context: Context) : FrameLayout(context) {
        var swipeCard: View? = null
        var onSwiped: () -> Unit = {}
        /**
         * Smallest move in pixels, for this device, that can count as a drag.
         */
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var dragging = false

        /**
         * Intercepts only after a rightward move passes the touch slop and exceeds the vertical
         * move: with a slop of 24, dx 30 and dy 10 start a drag, while dx 30 and dy 40 stay with
         * the card's children. Once this returns true the rest of the gesture goes to
         * onTouchEvent.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            if (swipeCard == null) return false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x
                    downY = ev.y
                    // Reset on each new gesture so that a drag from an earlier gesture is not
                    // carried over.
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.x - downX
                    if (dx > touchSlop && dx > abs(ev.y - downY)) dragging = true
                }
            }
            return dragging
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            val card = swipeCard
            // When no drag is under way, normal FrameLayout handling applies, which includes the
            // overlay's outside-tap click listener.
            if (!dragging || card == null) return super.onTouchEvent(ev)
            when (ev.actionMasked) {
                // Follows the finger from the down point, clamped so the card never moves left of
                // where it rests.
                MotionEvent.ACTION_MOVE -> card.translationX = (ev.x - downX).coerceAtLeast(0f)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dragging = false
                    // Dismisses past a quarter of the card's width: a 1080 px card must move more
                    // than 270 px. Otherwise it springs back to 0. On dismissal the card keeps its
                    // dragged offset and close slides it out from there.
                    if (card.translationX > card.width / 4f) onSwiped() else card.animate().translationX(0f)
                }
            }
            return true
        }
    }
}
