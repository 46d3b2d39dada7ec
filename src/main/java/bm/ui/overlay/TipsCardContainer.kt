/*
 * Builds one GradientDrawable in init from the styled attributes, falling back to the card
 * defaults, and makes it the view's background with clipToOutline so children are clipped to its
 * rounded shape. The setters below change that same drawable after inflation, which lets
 * TipsDialogBuilder override the XML colour, stroke and radii for each dialog.
 */
package bm.ui.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat

/** The rounded card that holds a tips dialog's content: background colour, corner radii, stroke and elevation. */
class TipsCardContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val shape = GradientDrawable()
    /**
     * Kept because GradientDrawable.setStroke needs a colour with every width, so setStrokeWidth
     * reuses the colour read from attributes, transparent when none is given.
     */
    private val strokeColor: Int

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.TipsCardContainer)
        shape.setColor(
            a.getColor(
                R.styleable.TipsCardContainer_tipsCardBackgroundColor,
                ContextCompat.getColor(context, R.color.card_default_background)
            )
        )
        shape.cornerRadius = a.getDimension(
            R.styleable.TipsCardContainer_tipsCardRadius,
            resources.getDimension(R.dimen.card_default_corner_radius)
        )
        strokeColor = a.getColor(R.styleable.TipsCardContainer_tipsStrokeColor, Color.TRANSPARENT)
        shape.setStroke(a.getDimensionPixelSize(R.styleable.TipsCardContainer_tipsStrokeWidth, 0), strokeColor)
        elevation = a.getDimension(
            R.styleable.TipsCardContainer_tipsElevation,
            resources.getDimension(R.dimen.card_default_shadow_radius)
        )
        a.recycle()
        // The shadow colour properties exist only from API 28; older versions keep the platform's
        // shadow colour.
        if (Build.VERSION.SDK_INT >= 28) {
            outlineSpotShadowColor = ContextCompat.getColor(context, R.color.card_default_shadow)
            outlineAmbientShadowColor = outlineSpotShadowColor
        }
        background = shape
        clipToOutline = true
    }

    fun setCardBackgroundColor(color: Int) = shape.setColor(color)

    fun setStrokeWidth(px: Int) = shape.setStroke(px, strokeColor)

    fun setCornerRadii(topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float) {
        // GradientDrawable wants eight values, an x and a y radius per corner in the order
        // top-left, top-right, bottom-right, bottom-left; both values of a corner are equal, so
        // each corner is circular. This replaces the single cornerRadius set in init.
        shape.cornerRadii = floatArrayOf(
            topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft
        )
    }
}
