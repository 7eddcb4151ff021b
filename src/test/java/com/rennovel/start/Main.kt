package com.rennovel.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.rennovel.stubs.DocumentPicker
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: runs the app under Robolectric from SelectorActivity (or the activity named as the first
 * argument) and reads commands on standard input, one per line. The outside servers are the ones of
 * stubs/servers on this machine unless -Dmasjid.server.<host>=... says otherwise.
 */
object Main {
    @JvmStatic fun main(args: Array<String>) {
        args.firstOrNull()?.let { System.setProperty("start.activity", it) }
        LOCAL_SERVERS.forEach { (host, url) -> if (System.getProperty("masjid.server.$host") == null) System.setProperty("masjid.server.$host", url) }
        // Commands from a file first (-Dstart.script=...), then from standard input as they are typed.
        System.getProperty("start.script")?.let { File(it).readLines().forEach(commands::put) }
        Thread({ System.`in`.bufferedReader().lineSequence().forEach(commands::put); commands.put(END) }, "stdin").apply { isDaemon = true }.start()
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.out.flush()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    // Session runs in Robolectric's sandbox, which loads a second copy of this object; the JVM's
    // system properties are one for both, so both copies take the one queue from there.
    @Suppress("UNCHECKED_CAST")
    val commands = System.getProperties().computeIfAbsent("start.commands") { java.util.concurrent.LinkedBlockingQueue<String>() }
        as java.util.concurrent.LinkedBlockingQueue<String>
    const val END = "\u0000end"
    const val TV_SCREEN = "w960dp-h540dp-land-xhdpi"
    const val PHONE_SCREEN = "w360dp-h640dp-port-xhdpi"

    /** Where the replacements of stubs/servers listen (see README). */
    val LOCAL_SERVERS = mapOf("remote-host.example" to "http://127.0.0.1:8780", "api.aladhan.com" to "http://127.0.0.1:8781",
        // ShowMap's geocoding and place services, each under its own path of the geocoding replacement
        "nominatim.openstreetmap.org" to "http://127.0.0.1:8782/nominatim", "photon.komoot.io" to "http://127.0.0.1:8782/photon",
        "overpass-api.de" to "http://127.0.0.1:8782/overpass")
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Session {
    private val stack = ArrayDeque<Activity>()
    /** The intent each activity was started with, to hand a result back to the one below it. */
    private val startedWith = HashMap<Activity, Intent>()
    private val controllers = HashMap<Activity, org.robolectric.android.controller.ActivityController<*>>()
    private val top get() = stack.last()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Suppress("UNCHECKED_CAST")
    private fun start(name: String, intent: Intent? = null) {
        val cls = Class.forName(name) as Class<Activity>
        // The TV display gets a 1920x1080 TV screen, every other screen a phone's.
        RuntimeEnvironment.setQualifiers(if (name.endsWith(".TvDisplayActivity")) Main.TV_SCREEN else System.getProperty("start.qualifiers", Main.PHONE_SCREEN))
        // The screen below stops while this one covers it, and resumes when this one finishes.
        stack.lastOrNull()?.let { controllers[it]?.pause()?.stop() }
        val activity = (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)).setup().also { controllers[it.get()] = it }.get()
        intent?.let { startedWith[activity] = it }
        stack += activity
    }

    /** Follows startActivity() and finish() as the system would. */
    private fun settle() {
        idle()
        while (true) {
            val next = shadowOf(top).nextStartedActivity ?: break
            // An intent for the system (the document picker) stays open until "pick" answers it.
            if (next.component == null) { picker = top to next; continue }
            start(next.component!!.className, next); idle()
        }
        while (stack.isNotEmpty() && top.isFinishing) {
            val done = stack.removeLast()
            val below = stack.lastOrNull()
            val intent = startedWith.remove(done)
            if (below != null && intent != null) {
                val shadow = shadowOf(done)
                runCatching { shadowOf(below).receiveResult(intent, shadow.resultCode, shadow.resultIntent) }
            }
            below?.let { controllers[it]?.restart()?.resume() }
            idle()
        }
        check(stack.isNotEmpty()) { "the last screen closed" }
        allowPermissions()
        keepData()
    }

    /** The app's own files (saved session, settings) outlive a start, as on a device: kept in -Dstart.data=... */
    private val keptData = File(System.getProperty("start.data") ?: "target/start-data")
    private fun keepData() {
        android.app.QueuedWork.waitToFinish()
        keptData.deleteRecursively()
        RuntimeEnvironment.getApplication().dataDir.copyRecursively(keptData)
    }

    private val answered = HashSet<Any>()

    /** Answers the top screen's permission request as a person tapping "Allow" would, for what the manifest asks. */
    private fun allowPermissions() {
        val request = shadowOf(top).lastRequestedPermission ?: return
        if (!answered.add(request)) return
        val declared = top.packageManager.getPackageInfo(top.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        val allowed = request.requestedPermissions.filter { it in declared }
        shadowOf(top.application).grantPermissions(*allowed.toTypedArray())
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            request.requestedPermissions.map { if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        idle()
    }

    /** The device's position: the location service reports it as a GPS fix. */
    private fun gps(latitude: Double, longitude: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(top.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    /** Keeps the main looper running while background work (network, coroutines) finishes. */
    private fun waitFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(20)
        }
    }

    private var picker: Pair<Activity, Intent>? = null

    /** What a person sees: a showing dialog covers its screen (the last one shown, e.g. a time picker over its form). */
    private fun shownDialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
    private fun screen() = (shownDialog()?.window ?: top.window).decorView

    private fun views(v: View = screen()): Sequence<View> = sequence {
        yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }
    private fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequence { yield(n); n.children.forEach { yieldAll(nodes(it)) } }
    private fun composeNodes() = views().filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
    private fun label(n: SemanticsNode) = listOfNotNull(
        n.config.getOrNull(SemanticsProperties.TestTag)?.let { "tag=$it" },
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString("|")?.let { "text=$it" },
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("|")?.let { "desc=$it" }).joinToString(" ")

    private fun find(name: String): View? {
        val id = top.resources.getIdentifier(name, "id", top.packageName)
        return if (id == 0) null else screen().findViewById(id)
    }

    private fun click(name: String) {
        // A disabled view takes no tap, as on a device (performClick alone would still run it).
        find(name)?.let { check(it.isEnabled) { "'$name' is disabled" }; it.performClick(); return }
        views().firstOrNull { it.isShown && ((it is TextView && it.text.toString() == name) || it.contentDescription?.toString() == name) }
            ?.let { check(it.isEnabled) { "'$name' is disabled" }; it.performClick(); return }
        // "#n" is the n-th clickable compose node without a label (texts lists them).
        val node = (if (name.startsWith("#")) unlabeledClickables().elementAtOrNull(name.drop(1).toInt())
            else composeNodes().firstOrNull { label(it).split(' ').any { p -> p.substringAfter('=') == name } })
            ?: popupList()?.let { list -> (0 until list.count).firstOrNull { list.adapter.getItem(it).toString() == name }
                ?.let { list.performItemClick(list.getChildAt(it), it, list.adapter.getItemId(it)); return } }
            ?: error("no view id, text or compose node '$name'")
        (node.config.getOrNull(SemanticsActions.OnClick) ?: error("node '$name' is not clickable")).action!!.invoke()
    }

    /** The list of a showing drop-down (e.g. search suggestions), which has a window of its own. */
    private fun popupList() = shadowOf(top.application).latestListPopupWindow?.takeIf { it.isShowing && it.anchorView?.rootView == top.window.decorView }?.listView

    private fun unlabeledClickables() = composeNodes().filter { label(it).isEmpty() && it.config.getOrNull(SemanticsActions.OnClick) != null }

    private fun tap(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t + if (action == MotionEvent.ACTION_UP) 50 else 0, action, x, y, 0)
            top.dispatchTouchEvent(e); e.recycle(); idle()
        }
    }

    private fun shot(path: String) {
        val v = top.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        v.draw(canvas)
        popupList()?.rootView?.let { popup -> val at = IntArray(2).also(popup::getLocationOnScreen); canvas.translate(at[0].toFloat(), at[1].toFloat()); popup.draw(canvas) }
        File(path).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $path ${bmp.width}x${bmp.height}")
    }

    private fun texts() {
        println("activity ${top.javaClass.name}")
        views().forEach { v ->
            val id = if (v.id != View.NO_ID) runCatching { top.resources.getResourceEntryName(v.id) }.getOrNull() else null
            if (v is TextView && v.isShown) println("  view ${id ?: "-"} ${v.javaClass.simpleName} \"${v.text}\"")
        }
        composeNodes().map(::label).filter { it.isNotEmpty() }.forEach { println("  node $it") }
        unlabeledClickables().forEachIndexed { i, n -> println("  node #$i clickable at ${n.boundsInWindow}") }
        popupList()?.let { list -> (0 until list.count).forEach { println("  item \"${list.adapter.getItem(it)}\"") } }
        ShadowToast.getLatestToast()?.let { println("  last toast \"${ShadowToast.getTextOfLatestToast()}\"") }
    }

    @Test fun run() {
        if (keptData.isDirectory) keptData.copyRecursively(RuntimeEnvironment.getApplication().dataDir, overwrite = true)
        // The phone's Wi-Fi address is this machine's loopback, so what the phone serves (the live stream) is reached here only.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.wifi.WifiManager::class.java)).setConnectionInfo(
            org.robolectric.shadows.ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(java.net.InetAddress.getLoopbackAddress()) })
        start(System.getProperty("start.activity") ?: "com.rennovel.masjidtv.SelectorActivity"); settle()
        println("READY"); System.out.flush()
        while (true) {
            val line = Main.commands.take().takeIf { it != Main.END }?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            val p = line.split(' ', limit = 3)
            try {
                when (p[0]) {
                    "start" -> start(p[1])
                    // Brings a screen already open (e.g. the TV under the remote) to the front, as switching apps does.
                    "front" -> stack.last { it.javaClass.simpleName == p[1] }.let { stack.remove(it); stack += it }
                    "click" -> click(line.substringAfter(' '))
                    // A field without an id (in a dialog) is named by its hint, spaces written as _.
                    "type" -> ((find(p[1]) ?: views().firstOrNull { it is EditText && it.hint?.toString()?.replace(' ', '_') == p[1] }) as EditText).setText(p.getOrElse(2) { "" })
                    "tap" -> tap(p[1].toFloat(), p[2].toFloat())
                    "wait" -> waitFor(p[1].toLong())
                    "shot" -> shot(p[1])
                    "texts" -> texts()
                    // The Google account the sign-in stand-in answers with: an email, "cancel" or "none".
                    "google" -> System.setProperty("masjid.google.email", p[1])
                    "gps" -> gps(p[1].toDouble(), p[2].toDouble())
                    // Sets the showing time picker to HH:mm; its clock face takes no typed time.
                    "time" -> (shownDialog() as android.app.TimePickerDialog).updateTime(p[1].substringBefore(':').toInt(), p[1].substringAfter(':').toInt())
                    // Answers the open document picker with a file of this machine.
                    "pick" -> picker.also { picker = null }?.let { (activity, request) -> DocumentPicker.answer(activity, request, java.io.File(line.substringAfter(' '))) }
                        ?: error("no picker is open")
                    "back" -> shownDialog()?.cancel() ?: (top as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: top.finish()
                    "quit" -> return
                    else -> error("unknown command")
                }
                settle(); println("ok $line")
            } catch (t: Throwable) { println("error $line: $t") }
            System.out.flush()
        }
    }
}
