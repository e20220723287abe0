/*
 * Reacts to boot-completed broadcasts by opening the TeamViewer host app if it is installed, then
 * setting an alarm about 100 ms later that opens either MainActivity or the home screen.
 * MainActivity is chosen when isMyLauncher returns false, and the home intent when it returns
 * true. A toast showing the received action appears for every broadcast, including ones that skip
 * all of this.
 */
package com.mivovel.counter.board.manager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.mivovel.counter.board.presentation.ui.MainActivity
import com.mivovel.counter.board.util.isMyLauncher
import timber.log.Timber

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("action: ${intent?.action}")

        // Any other action, or a null context or intent, skips the launch and the alarm but still
        // reaches the toast.
        if ((context != null && intent != null) && intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Launch the TeamViewer host app if it is installed
            context.packageManager?.getLaunchIntentForPackage("com.teamviewer.host.market")
                ?.let {
                    // An activity started from a receiver's context needs a new task.
                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(it)
                }

            val startIntent = if (!isMyLauncher(context)) {
                Intent(context, MainActivity::class.java)
            } else {
                Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }

            // Request code 667 with no flags identifies this PendingIntent, and a later call with
            // the same code and an equal intent gets the same one back.
            val pi = PendingIntent.getActivity(context, 667, startIntent, 0)
            // RTC uses wall-clock time and does not wake the device if it is asleep.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi)

        }
        Toast.makeText(context, "Receiver : ${intent?.action}", Toast.LENGTH_LONG).show()
    }
}
