/*
 * Each test starts AssignmentActivity through a Host built from stubs/examples/assignment.json.
 * host() injects a lesson step found by id in stubs/seed.json, sets myCourse and drops the file's
 * scripted actions, while submitsAssignment runs the example unchanged. The checks cover the
 * rendered texts and WebView content, the intents fired from the screen, the geolocation prompt,
 * and the upload flow. For uploads, the test follows the stored bytes and the rows that
 * CourseServer adds to or changes in its state.
 */
package com.obvomex.ObvoMex.ecourse.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obvomex.ObvoMex.R
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.CourseServer
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class AssignmentActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A getter, so each use parses the file again and every apply edits a fresh tree.
     */
    private val example get() = JsonParser.parseString(File("stubs/examples/assignment.json").readText()).asJsonObject

    /** The example start file with seed.json step [step] and no actions. */
    private fun host(step: Int, myCourse: Boolean) = Host(example.apply {
        // The step is searched across every course, lesson and step. first throws if no step has
        // that id.
        getAsJsonObject("extras").add("AssignmentStep", JsonParser.parseString(File("stubs/seed.json").readText()).asJsonObject
            .getAsJsonArray("courses").flatMap { it.asJsonObject.getAsJsonArray("lessons") }
            .flatMap { it.asJsonObject.getAsJsonArray("steps") }.first { it.asJsonObject["id"].asInt == step })
        addProperty("myCourse", myCourse)
        remove("actions")
    })

    @Test
    fun showsStepWithPdfContentAndFeedback() {
        var h = host(332, myCourse = false)
        assertTrue(h.texts().containsAll(listOf("tvAssignmentTitle: Submit your mix", "tvAssignmentName: mix-brief")))
        // lastLoadDataWithBaseURL holds the last content loaded into the WebView, together with
        // its base URL.
        val web = shadowOf(h.activity.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", web.baseUrl)
        assertTrue(web.data.startsWith("<link rel=\"stylesheet\" href=\"css/white_bg_black_text.css\""))
        assertTrue("user u1001 (confirmed: true)" in web.data)
        h.act("click clDownload")
        val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The PDF link is expected to open through a Google Docs viewer URL with the storage URL
        // encoded inside it; Uri.encode also encodes ':' and '/'.
        assertEquals("http://docs.google.com/gview?embedded=true&url=" + Uri.encode("${CourseServer.start()}storage/mix-brief.pdf"), i.dataString)
        val answers = mutableListOf<Boolean>()
        // The geolocation prompt is called directly with a callback that records the (allow,
        // retain) pair it receives.
        shadowOf(h.activity.findViewById<WebView>(R.id.webView)).webChromeClient!!
            .onGeolocationPermissionsShowPrompt("https://maps.example.com") { _, allow, retain -> answers += listOf(allow, retain) }
        assertEquals(listOf<Boolean>(), answers) // the user is asked first
        // Accepting the dialog and then settling is expected to grant the permission (true)
        // without remembering it (false).
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        h.settle()
        assertEquals(listOf(true, false), answers)

        h = host(312, myCourse = true)
        assertTrue(h.texts().containsAll(listOf("tvAssignmentComDate: Sep 3, 2025",
            "tvFeedbackText: Nice take; try a warmer vocal.", "tvFeedbackDate: Sep 5, 2025")))
        // With empty extras there is no step to show, and the upload button is expected to be
        // visible.
        h = Host(example.apply { add("extras", JsonObject()); remove("actions") }) // no step
        assertTrue(h.activity.findViewById<View>(R.id.btnUpload).isShown)
    }

    @Test
    fun submitsAssignment() {
        val h = Host(example)
        h.act("click btnUpload")
        assertTrue("tvUserName: Mia Lopez" in h.texts())
        h.act("click clMain")
        h.act("pick stubs/examples/mix.png")
        assertTrue(h.dialog()!!.findViewById<ImageView>(R.id.ivSelectedImage).run { isShown && drawable != null })
        h.act("type etText My first mix")
        h.act("click btnSubmit")
        // The uploaded file is expected to be named "Assignment_" plus the picked file's name.
        val url = CourseServer.start() + "storage/Assignment_mix.png"
        // CourseServer keeps PUT bodies under the path after "storage/", so the stored bytes must
        // equal the picked file's bytes.
        assertArrayEquals(File("stubs/examples/mix.png").readBytes(), CourseServer.file("Assignment_mix.png"))
        // row() takes the last match, so a record added during this test takes precedence over
        // seeded ones.
        assertEquals(url, row("assignments", "lesson_step_id", 604)["file_url"].asString)
        val step = row("lesson_steps", "id", 604)
        assertEquals(url, step["assignment_url"].asString)
        assertEquals(1, step["is_completed"].asInt)
        assertEquals("Assignment submitted", h.toast())
        assertTrue(h.activity.isFinishing)
    }

    @Test
    fun checksPickedFile() {
        // A limit of 1 means 1 MB, checked as 1024 * 1024 bytes, so the file of 1024 * 1024 + 1
        // bytes below is refused.
        RuntimeEnvironment.getApplication().getSharedPreferences("ecourse", 0).edit().putInt("assignMaxFileSize", 1).commit()
        val h = host(332, myCourse = true)
        h.act("click btnUpload")
        // The helper writes a file of the given size, opens the chooser, picks the file and
        // returns the toast that follows.
        fun pick(name: String, size: Int): String? {
            val f = tmp.newFile(name).apply { writeBytes(ByteArray(size)) }
            h.act("click clMain")
            h.act("pick $f")
            return h.toast()
        }
        // .txt is refused for its extension. big.MP3 gets past the extension check despite its
        // capitals and is only refused for its size.
        assertEquals("This file extension is not allowed", pick("notes.txt", 10))
        assertEquals("Please select a file smaller than 1 MB", pick("big.MP3", 1024 * 1024 + 1))
        CourseServer.takeRequests()
        h.act("type etText Rejected files")
        h.act("click btnSubmit")
        // With both files refused, submitting sends no PUT: nothing is uploaded and no step is
        // updated.
        assertTrue(CourseServer.takeRequests().none { it.method == "PUT" })
        // Typing nothing clears the description.
        h.act("type etText")
        pick("brief.pdf", 10)
        assertTrue("tvAssignmentText: Assignment_brief.pdf" in h.texts())
        CourseServer.takeRequests()
        h.act("click btnSubmit")
        // An accepted file with an empty description is still refused.
        assertEquals("Please enter description to submit", h.toast())
        assertTrue(CourseServer.takeRequests().none { it.method == "PUT" })
        val photo = tmp.newFile("photo.png")
        photo.outputStream().use { Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        h.act("click clMain")
        h.act("pick $photo")
        val preview = (h.dialog()!!.findViewById<ImageView>(R.id.ivSelectedImage).drawable as BitmapDrawable).bitmap
        // The 2048 x 1536 photo is expected to be shown at a quarter of its size, 512 x 384, which
        // keeps the 4:3 ratio.
        assertEquals(512 to 384, preview.width to preview.height) // a thumbnail, not the full photo
    }

    private fun row(table: String, key: String, v: Int): JsonObject =
        CourseServer.state.getAsJsonArray(table).map { it.asJsonObject }.last { it[key].asInt == v }
}
