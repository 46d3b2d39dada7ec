/*
 * Checks that SecurePlaytimeManager keeps listening minutes per signed-in user, where the user is
 * the EnigmaMage-encrypted id stored in sponsor_config. safeReadTotalMinutes returns the total
 * paired with whether the stored value passed its check.
 */
package com.seltanix.rongle.util

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SecurePlaytimeManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * commit writes synchronously, so the next manager call already sees the new user.
     */
    private fun signIn(id: String) = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        .edit().putString("id", EnigmaMage.encrypt(id)).commit()

    @Test
    fun minutesAddUpPerSignedInUserAndClear() {
        signIn("alice")
        SecurePlaytimeManager.addListeningMinutes(context, 1)
        SecurePlaytimeManager.addListeningMinutes(context, 1)
        signIn("bob")
        // Trace: alice adds 1 and 1; bob starts at 0 and adds 1; back on alice the total is 2,
        // untouched by bob's minute.
        assertEquals(0L to true, SecurePlaytimeManager.safeReadTotalMinutes(context))
        SecurePlaytimeManager.addListeningMinutes(context, 1)
        signIn("alice")
        assertEquals(2L to true, SecurePlaytimeManager.safeReadTotalMinutes(context))
        SecurePlaytimeManager.clearAll(context)
        assertEquals(0L to true, SecurePlaytimeManager.safeReadTotalMinutes(context))
    }

    @Test
    fun editedTotalFailsTheCheckAndDeletedFilesStartOver() {
        signIn("alice")
        SecurePlaytimeManager.addListeningMinutes(context, 5)
        val values = context.getSharedPreferences("flash_moment", Context.MODE_PRIVATE)
        val key = values.all.keys.single()
        // The only entry is rewritten in the same key:minutes form, but with 500. The read still
        // flags it as failing.
        values.edit().putString(key, EnigmaMage.encrypt("$key:500")).commit()
        assertEquals(false, SecurePlaytimeManager.safeReadTotalMinutes(context).second)

        // Comethod deletes both files after an upload; the next read starts from zero.
        SecurePlaytimeManager.addListeningMinutes(context, 3)
        // After the failed check, adding 3 gives 3, not 503 or 8: the edited total is not carried
        // on.
        assertEquals(3L to true, SecurePlaytimeManager.safeReadTotalMinutes(context))
        File(context.applicationInfo.dataDir, "shared_prefs/flash_moment.xml").delete()
        File(context.applicationInfo.dataDir, "shared_prefs/dress.xml").delete()
        // With both preference files gone, the read gives 0 and reports the check as passed.
        assertEquals(0L to true, SecurePlaytimeManager.safeReadTotalMinutes(context))
    }
}
