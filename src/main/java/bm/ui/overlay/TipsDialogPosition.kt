package bm.ui.overlay

/** Where a tips dialog's card stands over the activity: along the bottom, as a page sliding in from the right, or centred. */
enum class TipsDialogPosition {
    BOTTOM,
    RIGHT,
    CENTER
}
