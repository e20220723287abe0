// Stand-in for the Android device (Robolectric is the host): starts the app's launcher activity through its
// Application class beside the stand-in server, runs the activities the app starts, prints what the screen
// shows and reads typed lines as the device's touch and as the server's operator.
package standin.host

import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.BoardServer

class Device(val server: BoardServer = BoardServer().start()) {
    val app: Context get() = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<Pair<ActivityController<out Activity>, Intent>>()
    private var toasts = 0
    val activity: Activity? get() = stack.lastOrNull()?.first?.get()

    init {
        // okhttp's request log is the server's business, not the screen's
        java.util.logging.LogManager.getLogManager().reset()
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T {
        stack.lastOrNull()?.first?.pause()?.stop()
        stack.add(Robolectric.buildActivity(type, intent).setup() to intent)
        return stack.last().first.get() as T
    }

    /** Runs the main looper for about that long while the background threads work, and follows the activities. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            fireAlarms()
            follow()
            Thread.sleep(50)
        }
    }

    private fun fireAlarms() {
        val manager = app.getSystemService(AlarmManager::class.java)
        // Alarms fire only while settle() runs, once per 50 ms slice after their trigger time has
        // passed on the wall clock; on a device the AlarmManager delivers them by itself.
        shadowOf(manager).scheduledAlarms.filter { it.triggerAtTime <= System.currentTimeMillis() }.forEach {
            manager.cancel(it.operation!!)
            it.operation!!.send()
        }
    }

    private fun follow() {
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { next ->
            val component = next.component ?: app.packageManager.resolveActivity(next, 0)?.activityInfo?.let { android.content.ComponentName(it.packageName, it.name) }
            // An intent that resolves to no activity class, such as the permission prompt, only
            // prints a line and no screen is shown for it, unlike on a device.
            val type = Class.forName(component?.className ?: return@let println(
                if (next.action == PackageManager.ACTION_REQUEST_PERMISSIONS) "[device] permission prompt: allow | deny" else "[device] ${next.action}")) as Class<Activity>
            println("[device] start ${type.simpleName}")
            launch(type, next)
        }
        stack.filter { it.first.get().isFinishing }.forEach { done ->
            val finished = done.first.get()
            val wasTop = done == stack.last()
            stack.remove(done)
            if (wasTop) done.first.pause().stop()
            done.first.destroy()
            println("[device] finished ${finished.javaClass.simpleName}")
            if (wasTop) stack.lastOrNull()?.first?.let {
                // an activity started for a result hands it back
                runCatching { shadowOf(it.get()).receiveResult(done.second, shadowOf(finished).resultCode, shadowOf(finished).resultIntent) }
                it.restart().resume()
            }
        }
    }

    /** The dialog on top, if one shows. */
    private fun dialog(): Dialog? = (activity as? FragmentActivity)?.supportFragmentManager?.let { fm ->
        fm.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
    }?.filterIsInstance<DialogFragment>()?.lastOrNull { it.dialog?.isShowing == true }?.dialog
        ?: ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The top window's views: a shown dialog's, else the activity's. */
    private fun root(): View? = dialog()?.window?.decorView ?: activity?.window?.decorView

    fun find(key: String): View? = root()?.let { find(it, key) } ?: activity?.window?.decorView?.let { find(it, key) }

    private fun find(view: View, key: String): View? {
        if (name(view) == key || (view is TextView && view.text.toString() == key)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), key)?.let { return it }
        return null
    }

    /** The app's own id of the view, if it has one. */
    private fun name(view: View) = if (view.id > 0) try {
        view.resources.getResourceEntryName(view.id).takeIf { view.resources.getResourcePackageName(view.id) == app.packageName }
    } catch (e: Exception) { null } else null

    fun tap(key: String) {
        val view = find(key) ?: return println("[device] no view $key")
        val list = view.parent as? AdapterView<*>
        // A tap calls the click handlers directly, with no touch events; a child of an AdapterView
        // gets an item click with its child index as position and 0 as id.
        if (list != null) list.performItemClick(view, list.indexOfChild(view), 0) else view.performClick()
    }

    fun longPress(key: String) = find(key)?.performLongClick() ?: println("[device] no view $key")

    fun type(key: String, text: String) = (find(key) as? EditText)?.setText(text) ?: println("[device] no text field $key")

    /** Answers the permission prompt. */
    fun permissions(allow: Boolean) {
        val top = activity ?: return
        val request = shadowOf(top).lastRequestedPermission ?: return println("[device] no permission prompt")
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    /** The back key goes to the window on top: a shown dialog, else the activity. */
    fun back() = dialog()?.onBackPressed() ?: activity?.onBackPressed()

    /** Closes every activity and the server. */
    fun close() {
        stack.reversed().forEach { runCatching { it.first.pause().stop() }; runCatching { it.first.destroy() } }
        stack.clear()
        server.shutdown()
    }

    /** What the screen shows: each shown view with an id or a text, the dialog on top, and new toasts. */
    fun screen(): String {
        val out = StringBuilder("== ${activity?.javaClass?.simpleName}\n")
        activity?.window?.decorView?.let { print(it, out, "") }
        root()?.takeIf { it != activity?.window?.decorView }?.let { out.append("-- dialog\n"); print(it, out, "") }
        while (toasts < ShadowToast.shownToastCount()) {
            out.append("-- toast: ${ShadowToast.getTextOfLatestToast()}\n")
            toasts = ShadowToast.shownToastCount()
        }
        return out.toString()
    }

    private fun print(view: View, out: StringBuilder, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = name(view)
        val text = when (view) {
            is EditText -> "[${view.text.ifEmpty { view.hint ?: "" }}]"
            is TextView -> view.text.toString().takeIf { it.isNotEmpty() }
            is ImageView -> view.drawable?.let { shadowOf(it).createdFromResId.takeIf { id -> id > 0 }?.let { id -> view.resources.getResourceEntryName(id) } ?: "image" }
            else -> null
        }
        if (name != null || text != null) out.append("$indent${name ?: "-"}: ${text ?: ""}\n")
        if (view is ViewGroup && !view.javaClass.name.startsWith("com.google.android.exoplayer2")) {
            for (i in 0 until view.childCount) print(view.getChildAt(i), out, if (name != null) "$indent  " else indent)
        }
    }

    /** One typed line; false on quit. */
    fun command(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        val rest = line.trim().substringAfter(' ', "")
        when (words[0]) {
            "allow", "deny" -> permissions(words[0] == "allow")
            "type" -> type(words[1], rest.substringAfter(' ', ""))
            "tap" -> tap(rest)
            "long" -> longPress(rest)
            "back" -> back()
            "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            "wait" -> settle((rest.toDoubleOrNull() ?: 1.0).times(1000).toLong())
            "call" -> server.callQueue(words[1], words[2], words.getOrElse(3) { "BOARD1" })
            "current" -> server.currentQueue(words.drop(1), "BOARD1")
            "fullscreen" -> server.adsFullScreen(words.getOrNull(1) == "on", words.getOrNull(2)?.toLongOrNull() ?: 5000)
            "invalid" -> server.invalidStaff()
            "ads" -> server.pushFiles("ads")
            "sounds" -> server.pushFiles("sound")
            "reqads" -> server.reqAdsBanner()
            "screen", "" -> {}
            "quit" -> return false
            else -> println(HELP)
        }
        settle()
        println(screen())
        return true
    }
}

const val HELP = """device: allow | deny | type <id> <text> | tap <id or text> | long <id> | back | boot | wait <s> | screen | quit
operator: call <queue> <counter> [board] | current <queue:counter>... | fullscreen on <ms> | fullscreen off | invalid | ads | sounds | reqads"""

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val device = Device()
        println("stand-in server at ${device.server.origin}\n$HELP")
        device.launch(Class.forName("com.mivovel.counter.board.presentation.ui.auth.AuthenticationActivity") as Class<Activity>)
        device.settle()
        println(device.screen())
        val input = System.`in`.bufferedReader()
        while (device.command(input.readLine() ?: "quit")) Unit
        device.server.shutdown()
    }
}

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
