/*
 * Sends a boot-completed broadcast and drains the main looper so the receiver runs. It then reads
 * the alarm the receiver scheduled and the intent inside that alarm's PendingIntent. The alarm
 * must be set about 100 ms after the broadcast. The two tests differ only in which activity
 * resolves as the home launcher.
 */
package com.mivovel.counter.board.manager

import android.app.AlarmManager
import android.content.Intent
import com.mivovel.counter.board.BoardTest
import com.mivovel.counter.board.presentation.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BootCompletedReceiverTest : BoardTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun bootAlarm(): Intent {
        val before = System.currentTimeMillis()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val after = System.currentTimeMillis()
        assertEquals("Receiver : android.intent.action.BOOT_COMPLETED", ShadowToast.getTextOfLatestToast())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // Times taken before and after the broadcast allow for how long the receiver ran: sent at
        // 1000 and done at 1004, the trigger must fall within 1100..1104.
        assertTrue(alarm.triggerAtTime in before + 100..after + 100)
        return shadowOf(alarm.operation).savedIntent
    }

    @Test
    fun boot_opensHomeWhenThisAppIsTheLauncher() {
        val intent = bootAlarm()
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun boot_opensTheBoardWhenAnotherAppIsTheLauncher() {
        val home = android.content.ComponentName(app, "com.mivovel.counter.board.presentation.ui.auth.AuthenticationActivity")
        // Disabling this component means the home intent no longer resolves to this package, so
        // the boot alarm must open MainActivity instead.
        app.packageManager.setComponentEnabledSetting(home, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        assertEquals(MainActivity::class.java.name, bootAlarm().component?.className)
    }
}
