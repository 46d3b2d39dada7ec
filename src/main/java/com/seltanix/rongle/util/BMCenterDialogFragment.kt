/*
 * Builds a centred dialog fragment from a layout resource plus an optional title and message, all
 * passed through arguments by newInstance. onCreate reads the arguments, and onCreateView inflates
 * the layout. onViewCreated binds whichever title, message, confirm and cancel views exist, and
 * onStart styles the window. The click and dismiss callbacks are plain properties, not arguments,
 * so an instance recreated by the system from saved state has them all null.
 */
package com.seltanix.rongle.util

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.seltanix.rongle.R

import kotlin.math.roundToInt

class BMCenterDialogFragment : DialogFragment() {
    /**
     * Holds 0 only until onCreate reads the argument, and onCreateView needs the real resource.
     */
    private var layoutRes: Int = 0
    private var argTitle: CharSequence? = null
    private var argMessage: CharSequence? = null
    var onConfirmClick: (() -> Unit)? = null
    var onCancelClick: (() -> Unit)? = null
    var onPromptClick: (() -> Unit)? = null
    var onDismissCallback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments() throws if the fragment was built without arguments, so instances must
        // come from newInstance. An absent title or message key reads as null.
        layoutRes = requireArguments().getInt(KEY_LAYOUT)
        argTitle = requireArguments().getCharSequence(KEY_TITLE)
        argMessage = requireArguments().getCharSequence(KEY_MESSAGE)
        // A theme of 0 keeps the default dialog theme and only drops the title bar.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(requireContext(), theme) {
            /**
             * Back presses close the dialog only while isCancelable is true, and are ignored
             * otherwise.
             */
            override fun onBackPressed() {
                if (isCancelable) super.onBackPressed()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutRes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both views are optional. A null argument leaves whatever text the layout itself defines.
        view.findViewById<TextView?>(R.id.title)?.let { tv ->
            argTitle?.let { tv.text = it }
        }
        view.findViewById<TextView?>(R.id.message)?.let { tv ->
            argMessage?.let { tv.text = it }
        }
        // The callback runs before dismissal. dismissAllowingStateLoss still closes the dialog
        // after the host's state has been saved.
        view.findViewById<View?>(R.id.confirm_content)?.setOnClickListener {
            onConfirmClick?.invoke()
            dismissAllowingStateLoss()
        }
        view.findViewById<View?>(R.id.cancel_content)?.setOnClickListener {
            onCancelClick?.invoke()
            dismissAllowingStateLoss()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            // At density 2.75, 60dp gives 165px and 50dp gives 137.5, which rounds to 138px. The
            // padding on the full-width decor view insets the content from the sides and the
            // bottom.
            val marginHorizontal = (60f * resources.displayMetrics.density).roundToInt()
            val marginBottom = (50f * resources.displayMetrics.density).roundToInt()
            decorView.setPadding(marginHorizontal, 0, marginHorizontal, marginBottom)
            setWindowAnimations(R.style.BMDialogAnim)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.35f)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs after every dismissal path: confirm, cancel, back and programmatic dismiss.
        onDismissCallback?.invoke()
    }

    companion object {
        private const val KEY_LAYOUT = "key_layout"
        private const val KEY_TITLE = "key_title"
        private const val KEY_MESSAGE = "key_message"
        fun newInstance(layoutRes: Int, title: CharSequence? = null, message: CharSequence? = null): BMCenterDialogFragment {
            return BMCenterDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_LAYOUT, layoutRes)
                    // Empty strings are not stored, so onCreate reads null and the layout's own
                    // text is kept.
                    if (!title.isNullOrEmpty()) putCharSequence(KEY_TITLE, title)
                    if (!message.isNullOrEmpty()) putCharSequence(KEY_MESSAGE, message)
                }
            }
        }
    }
}
