package stubs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.obvomex.ObvoMex.ecourse.api.ApiClient
import com.obvomex.ObvoMex.ecourse.api.Prefs
import com.obvomex.ObvoMex.ecourse.util.PrefManager
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Stands in for the device and its user: under Robolectric, starts the e-course activity a start
 * file describes (see Start), applies actions, lets the main looper and the API calls in flight
 * finish, and reports what the screen shows.
 */
class Host(json: JsonObject) {
    constructor(file: File) : this(JsonParser.parseString(file.readText()).asJsonObject)

    private val start = JsonParser.parseString(json.toString().replace("{base}", CourseServer.start())).asJsonObject
    val actions = start.getAsJsonArray("actions")?.map { it.asString }.orEmpty()
    val controller: ActivityController<out Activity>
    val activity: Activity get() = controller.get()
    /** Every activity started so far, in order. */
    val started = mutableListOf<IntentForResult>()
    private var reported = 0
    private var toasts = 0
    private var shots = 0
    private var note = ""

    init {
        CourseServer.seed(File(start.get("server")?.asString ?: "stubs/seed.json"))
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences(Prefs.NAME, 0).edit()
        for (k in listOf("user", "client")) start.get(k)?.let { prefs.putString(k, "$it") } ?: prefs.remove(k)
        prefs.commit()
        PrefManager.setIsMyCourse(start.get("myCourse")?.asBoolean == true)
        val cls = Class.forName("com.obvomex.ObvoMex.ecourse.ui.activity." + start.get("activity").asString).asSubclass(Activity::class.java)
        val intent = Intent(app, cls)
        start.getAsJsonObject("extras")?.entrySet()?.forEach { (k, v) ->
            val p = v as? JsonPrimitive
            if (p?.isNumber == true) intent.putExtra(k, p.asInt) else if (p?.isBoolean == true) intent.putExtra(k, p.asBoolean)
            else intent.putExtra(k, if (p?.isString == true) p.asString else "$v")
        }
        controller = Robolectric.buildActivity(cls, intent).setup()
        settle()
    }

    /** Idles the main looper until no API call has been in flight for 5 checks (at most 10 s). */
    fun settle() {
        val end = System.currentTimeMillis() + 10_000
        var quiet = 0
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            quiet = if (ApiClient.httpClient.dispatcher.runningCallsCount() > 0) 0 else quiet + 1
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Applies one action (click ID|TEXT, row ID N, type ID TEXT, pick PATH, back), then settles. */
    fun act(line: String) {
        val w = line.trim().split(Regex("\\s+"), limit = 3)
        val arg = line.trim().substringAfter(' ')
        when (w[0]) {
            "click" -> { // the tap goes to the nearest clickable view
                val v = find(arg).let { f -> generateSequence(f) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: f }
                if (v.isShown && v.isEnabled) v.performClick() else note = "$arg is hidden or disabled: not clicked"
            }
            "row" -> {
                val row = (find(w[1]) as RecyclerView).findViewHolderForAdapterPosition(w[2].toInt())?.itemView ?: error("no row $arg")
                (walk(row).firstOrNull { it.hasOnClickListeners() } ?: row).performClick()
            }
            "type" -> (find(w[1]) as TextView).text = w.getOrElse(2) { "" }
            "pick" -> { // answers the latest startActivityForResult with that file
                collect()
                val r = started.lastOrNull { it.requestCode >= 0 } ?: error("nothing to pick for")
                val f = File(arg).absoluteFile
                shadowOf(activity.contentResolver).registerInputStreamSupplier(Uri.fromFile(f)) { f.inputStream() }
                shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            }
            "back" -> dialog()?.onBackPressed() ?: activity.onBackPressed()
            else -> error("unknown action: $line")
        }
        settle()
    }

    /** The top showing dialog. */
    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** The shown views with text, in tree order (top dialog first), as "id: text". */
    fun texts(): List<String> = roots().flatMap { walk(it) }.filter { it.isShown }.mapNotNull { v ->
        when (v) {
            is TextView -> v.text?.toString()
            is WebView -> shadowOf(v).run { (lastLoadDataWithBaseURL?.data ?: lastLoadData?.data)?.replace(Regex("<(link|script)[^>]*>(</script>)?"), "") ?: lastLoadedUrl }
            is PlayerView -> v.player?.currentMediaItem?.playbackProperties?.uri?.let { "[plays] $it" }
            else -> null
        }?.trim()?.takeIf { it.isNotEmpty() }?.let { "${name(v)}: " + it.replace(Regex("\\s*\n\\s*"), " | ") }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The report after the start or an action; also saves a screenshot. */
    fun block(title: String): String {
        collect()
        val b = StringBuilder("== ${activity.javaClass.simpleName}: $title\n")
        if (note.isNotEmpty()) b.append("note: $note\n").also { note = "" }
        texts().forEach { b.append("  $it\n") }
        b.append("toast: ${if (ShadowToast.shownToastCount() > toasts) toast() else "-"}\n")
        toasts = ShadowToast.shownToastCount()
        for (s in started.drop(reported)) {
            val e = s.intent.extras
            b.append("started: ${s.intent.component?.className ?: s.intent.action} ${e?.keySet()?.sorted()?.associateWith { e.get(it) } ?: "{}"}\n")
        }
        reported = started.size
        b.append("finishing: ${activity.isFinishing}\n")
        CourseServer.takeRequests().forEach { b.append("request: $it\n") }
        return b.append("screenshot: ${screenshot()}\n").toString()
    }

    /** Draws the window, and any dialog over it dimmed, into a PNG. */
    fun screenshot(file: File = File("target/start/${activity.javaClass.simpleName}-${shots++}.png")): File {
        val root = activity.window.decorView
        val bm = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bm)
        root.draw(c)
        dialog()?.window?.let { w ->
            c.drawColor(0x99000000.toInt())
            val bottom = w.attributes.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM
            c.translate((bm.width - w.decorView.width) / 2f, (bm.height - w.decorView.height) / if (bottom) 1f else 2f)
            w.decorView.draw(c)
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun collect() {
        started += generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList().reversed()
    }

    private fun roots() = listOfNotNull(dialog()?.window?.decorView, activity.window.decorView)

    private fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())

    private fun name(v: View) = if (v.id == View.NO_ID || v.id ushr 24 == 0) "-" else runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("-")

    /** The view with that id name (a shown one first), else the shown TextView with that text. */
    private fun find(key: String): View {
        val id = listOf(activity.packageName, "android").map { activity.resources.getIdentifier(key, "id", it) }.firstOrNull { it != 0 }
        val all = roots().flatMap { walk(it) }
        return all.filter { id != null && it.id == id }.let { l -> l.firstOrNull { it.isShown } ?: l.firstOrNull() }
            ?: all.firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == key } ?: error("no view $key")
    }
}
