/*
 * Inflates every generated view-binding class found on the test classpath through its static
 * inflate(LayoutInflater, ViewGroup, Boolean) method. The activity's theme is set to the app theme
 * before setup() creates it, and errors are collected per class, so one run reports every failing
 * layout.
 */
package com.seltanix.rongle.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.seltanix.rongle.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Every binding class that is in the build inflates its layout under the app theme and finds all its views.
@RunWith(RobolectricTestRunner::class)
class BindingInflateTest {
    @Test
    fun everyBindingInflatesWithTheAppTheme() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.Theme_rongle)
        val activity = controller.setup().get()
        val bindings = javaClass.classLoader!!.getResources("com/seltanix/rongle/databinding").toList()
            .flatMap { File(it.toURI()).list()!!.toList() }.filter { it.endsWith("Binding.class") }.distinct().sorted()
        // A floor on the count stops an empty directory scan from passing with no failures.
        assertTrue(bindings.size > 50)
        val failures = bindings.mapNotNull { file ->
            val type = Class.forName("com.seltanix.rongle.databinding." + file.removeSuffix(".class"))
            val inflate = type.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
            runCatching { inflate.invoke(null, activity.layoutInflater, FrameLayout(activity), false) }
                .exceptionOrNull()?.let { "${type.simpleName}: ${(it.cause ?: it).let { e -> e.cause ?: e }}" }
        }
        assertEquals("", failures.joinToString("\n"))
    }
}
