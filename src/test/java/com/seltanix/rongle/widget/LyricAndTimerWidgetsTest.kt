/*
 * Tests three widgets. LrcParser turns an LRC file into timed lines. TimeScaleView changes its
 * minutes by horizontal drags and reports them. PrettySwitch calls its listener only when the
 * checked state actually changes.
 */
package com.seltanix.rongle.widget

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LyricAndTimerWidgetsTest {

    @Test
    fun lrcLinesAreTimedSortedAndKeepTranslationsAfterTheirLine() {
        val file = File.createTempFile("song", ".lrc")
        // Trace: the ti tag gives no line. Both stamps on the chorus line give a line each: 3.5 is
        // 3500 ms and .50 is 500 ms. The empty line at 4 s is dropped. Lines at the same time keep
        // file order, so the translation stays after its line.
        file.writeText("[ti:Song]\n[00:01.00]line a\n[00:01.00]a translated\n[00:03.5][00:00.50]chorus\n[00:04.00]\n")
        val lines = LrcParser.parseLrcFile(file.path)!!.map { it.time to it.text }
        assertEquals(listOf(500L to "chorus", 1000L to "line a", 1000L to "a translated", 3500L to "chorus"), lines)
        assertNull(LrcParser.parseLrcFile(File(file.parentFile, "missing.lrc").path))
    }

    @Test
    fun draggingTheTimeScaleChangesMinutesWithinTheTimerRange() {
        val view = TimeScaleView(RuntimeEnvironment.getApplication())
        val reported = mutableListOf<Int>()
        view.setOnTimeChangedListener { reported.add(it) }
        // Ticks are 12 dp apart; touches are in pixels, so distances are scaled by density.
        val spacing = 12f * view.resources.displayMetrics.density
        fun touch(action: Int, x: Float) = view.onTouchEvent(
            MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10f, 0)
        )
        touch(MotionEvent.ACTION_DOWN, 500f)
        touch(MotionEvent.ACTION_MOVE, 500f - 5 * spacing)
        // Dragging left by five tick spacings leaves 35 minutes.
        touch(MotionEvent.ACTION_UP, 500f - 5 * spacing)
        assertEquals(35, view.getCurrentMinutes())
        touch(MotionEvent.ACTION_DOWN, 0f)
        // Dragging right by 100 ticks overshoots the range, and the value stops at its lower end,
        // 1.
        touch(MotionEvent.ACTION_MOVE, 100 * spacing)
        assertEquals(1, view.getCurrentMinutes())
        // The first drag reports once though both a move and an up came. The second reports with
        // no up at all, so reports follow moves that change the value.
        assertEquals(listOf(35, 1), reported)
    }

    @Test
    fun prettySwitchReportsTapsAndCodeChangesButNotRepeats() {
        val switch = PrettySwitch(RuntimeEnvironment.getApplication())
        val reported = mutableListOf<Boolean>()
        switch.setOnCheckedChangeListener { _, checked -> reported.add(checked) }
        switch.performClick()
        // Setting true when it is already true is not reported, so the list holds only the tap's
        // true and the later false.
        switch.isChecked = true
        switch.isChecked = false
        assertEquals(listOf(true, false), reported)
    }
}
