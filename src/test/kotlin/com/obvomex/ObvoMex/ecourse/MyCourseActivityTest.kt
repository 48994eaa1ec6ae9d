/*
 * Each test builds a Host from stubs/examples/my_course.json with extras naming the course, the
 * user course, whether it is started and which list it was opened from; a seed lambda instead
 * writes an edited copy of stubs/seed.json to a temp file and puts that file's path in the
 * "server" property. The tests then drive the screen with h.act strings and check on-screen texts,
 * toasts, the next started Intent and the requests CourseServer logged. CourseServer.takeRequests
 * empties the log, so a test drains it before an action to see only the requests that action
 * causes.
 */
package com.obvomex.ObvoMex.ecourse

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obvomex.ObvoMex.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CourseServer
import stubs.Host

/** MyCourseActivity through the launcher's Host: progress, starting, opening lessons in order, discussion, back; and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class MyCourseActivityTest {
    /** Course [c] of user course [uc]; [seed] edits a copy of stubs/seed.json (its course [c] passed in). */
    private fun host(c: Int, uc: Int, started: Boolean, from: String = "All", seed: (JsonObject.() -> Unit)? = null) = Host(
        json(File("stubs/examples/my_course.json")).apply {
            // The extras are built as text: numbers and booleans go in bare and from goes in
            // quoted, so host(3, 301, true) gives
            // {"courseId":3,"userCourseId":301,"started":true,"from":"All"}.
            add("extras", json("""{"courseId":$c,"userCourseId":$uc,"started":$started,"from":"$from"}"""))
            // The server property is only added when a seed lambda is given; every other host uses
            // the example file's settings as they are.
            if (seed != null) addProperty("server", File.createTempFile("seed", ".json").apply {
                // Each call makes a new temp file, and it is only removed when the JVM exits.
                deleteOnExit()
                // The courses array is zero-based, so course c sits at index c - 1. The lambda
                // gets that course as its receiver, and the edited tree is turned back into JSON
                // text through the string template.
                writeText("${json(File("stubs/seed.json")).apply { getAsJsonArray("courses")[c - 1].asJsonObject.seed() }}")
            }.path)
        })

    private fun json(f: File) = json(f.readText())
    private fun json(s: String) = JsonParser.parseString(s).asJsonObject
    /**
     * Robolectric hands out started activities from a queue, so each call takes the next Intent,
     * and once none is left it returns null.
     */
    private fun next(h: Host): Intent? = shadowOf(h.activity).nextStartedActivity
    /**
     * The log is drained before the tap, so a takeRequests right after this shows only the
     * requests the row tap caused.
     */
    private fun lessonTo(h: Host, row: Int) = CourseServer.takeRequests().let { h.act("row rvLessons $row"); next(h) }
    /**
     * Lesson indices are zero-based: lesson(1) is a course's second lesson.
     */
    private fun JsonObject.lesson(i: Int) = getAsJsonArray("lessons")[i].asJsonObject

    @Test
    fun startedCourseShowsProgress() {
        val h = host(3, 301, true)
        assertTrue("tvProgress: 1 of 3 Lessons Completed" in h.texts())
        // With 1 of 3 lessons done, 100 * 1 / 3 = 33.3, and the bar is expected to show 33.
        assertEquals(33, h.activity.findViewById<ProgressBar>(R.id.ProgressBar).progress)
        // Only v3 API calls are kept, in the order they were sent: the course first, then the
        // lesson records of user course 301.
        assertEquals(listOf("GET v3/courses/3?oauth_token=", "GET v3/course_lessons?user_course_id=301"),
            CourseServer.takeRequests().map { "$it" }.filter { it.startsWith("GET v3") })
    }

    @Test
    fun startButtonStartsCourseOnlyOnceStartDateIsPast() {
        val h = host(1, 302, false)
        val btn = h.activity.findViewById<View>(R.id.btnStartDate)
        assertTrue(btn.isShown && btn.isEnabled)
        assertTrue("tvStartDate: Course started on Jan 15, 2026" in h.texts())
        // The log is drained here so that first() below is the start call and not one of the
        // loading requests.
        CourseServer.takeRequests()
        h.act("click btnStartDate")
        assertEquals("POST v3/user_courses/302/start_course", CourseServer.takeRequests().first().toString())
        // The test expects index 1 (the second user_courses record) to be user course 302; the
        // start_course route in CourseServer sets its started flag to true.
        assertTrue(CourseServer.state.getAsJsonArray("user_courses")[1].asJsonObject["started"].asBoolean)
        assertFalse(btn.isShown)
        assertTrue(h.texts().containsAll(listOf("tvProgress: 0 of 3 Lessons Completed", "tvLessonStatus: Not completed")))
        // Each variant edits course 1 in a fresh seed copy. A start date in the future disables
        // the button and changes the wording from "started on" to "starts on".
        val future = host(1, 302, false) { addProperty("start_date", "2099-01-15") }
        assertFalse(future.activity.findViewById<View>(R.id.btnStartDate).isEnabled)
        assertTrue("tvStartDate: Course starts on Jan 15, 2099" in future.texts())
        // With no start_date at all, the button stays enabled.
        val undated = host(1, 302, false) { remove("start_date") }
        assertTrue(undated.activity.findViewById<View>(R.id.btnStartDate).isEnabled)
        assertTrue("tvLessonTitle: Finding Your Hook" in undated.texts())
    }

    @Test
    fun lessonsOpenInOrderCreatingTheRecordFirst() {
        val h = host(3, 301, true)
        // Row 2 is the third lesson. With only one lesson completed it is refused: a toast is
        // shown and no activity starts.
        assertEquals(null, lessonTo(h, 2))
        assertEquals("Please complete the previous lessons in order to start this lesson", h.toast())
        // Row 1 (lesson 32) comes next in order, so it opens. Before it does, a course_lessons
        // record is posted; CourseServer gives it the highest id plus one and links it to the last
        // user course of course 3.
        val i = lessonTo(h, 1)!!
        assertEquals("POST v3/course_lessons {\"course_id\":3,\"lesson_id\":32}", CourseServer.takeRequests().single().toString())
        val rec = CourseServer.state.getAsJsonArray("course_lessons").last().asJsonObject
        assertEquals(32 to 301, rec["lesson_id"].asInt to rec["user_course_id"].asInt)
        assertEquals("com.obvomex.ObvoMex.ecourse.ui.activity.MyCourseLessonActivity", i.component!!.className)
        val e = i.extras!!
        // CourseLessonId must be the id of the record just created, and LessonNo follows the row:
        // row 1 gives "Lesson 2".
        assertEquals(listOf(rec["id"].asInt, "Lesson 2", 32, false, true, true),
            listOf("CourseLessonId", "LessonNo", "LessonId", "skipSteps", "isGDVisible", "isCourseStarted").map { e.get(it) })
        assertTrue("\"name\":\"Home Studio\"" in e.getString("GroupItem")!!)
    }

    @Test
    fun skipLessonsOpensLaterLessonWithItsRecord() {
        // With skip_lessons on course 3, row 2 opens although lesson 32 is not done. Lesson 33
        // already has record 503, so no POST is expected.
        val h = host(3, 301, true) { addProperty("skip_lessons", true) }
        val i = lessonTo(h, 2)!!
        assertEquals(33 to 503, i.getIntExtra("LessonId", 0) to i.getIntExtra("CourseLessonId", 0))
        assertEquals(listOf<Any>(), CourseServer.takeRequests())
    }

    @Test
    fun progressMergesByLessonIdAndCountsDisabledLessonsInTotal() {
        // Lesson 32 disabled: rows are lessons 31 and 33; record 503 belongs to lesson 33.
        val h = host(3, 301, true) { lesson(1).addProperty("is_enabled", false) }
        // Only two rows remain. Their statuses come from the records matched by lesson id, not by
        // row position: lesson 33 shows Not completed even though a record exists for it.
        assertEquals(listOf("tvLessonTitle: Your First Session", "tvLessonStatus: Completed", "tvLessonTitle: Mixing",
            "tvLessonStatus: Not completed"), h.texts().filter { it.startsWith("tvLessonTitle") || it.startsWith("tvLessonStatus") })
        // The disabled lesson still counts in the total, which stays at 3.
        assertTrue("tvProgress: 1 of 3 Lessons Completed" in h.texts())
        val i = lessonTo(h, 1)!!
        // Row 1 is now lesson 33. It takes its existing record 503, and LessonNo is still "Lesson
        // 2" from the row position.
        assertEquals(listOf(33, 503, "Lesson 2"), listOf("LessonId", "CourseLessonId", "LessonNo").map { i.extras!!.get(it) })
        assertEquals(listOf<Any>(), CourseServer.takeRequests())
    }

    @Test
    fun discussionOpensOnlyForGroupWithDescription() {
        // The test expects course 4 to have no discussion group with a description, so the tap
        // only shows a toast.
        val none = host(4, 303, false)
        none.act("click ivDiscussion")
        assertEquals("Group Discussion not available right now.", none.toast())
        assertEquals(null, next(none))
        val h = host(3, 301, true)
        h.act("click ivDiscussion")
        val i = next(h)!!
        assertEquals("com.obvomex.ObvoMex.ui.activity.GroupDiscussionsActivity", i.component!!.className)
        // The group is passed on as JSON text, and for course 3 that JSON is expected to contain
        // group id 73.
        assertTrue("\"id\":73" in i.getStringExtra("GroupItem")!!)
    }

    @Test
    fun backReopensTheListItCameFrom() {
        // The helper builds a fresh screen for each case, optionally starts the course, then
        // presses back. It returns the simple class name of whatever activity was launched, or
        // null if none was.
        fun back(from: String, start: Boolean): String? {
            val h = host(1, 302, false, from)
            if (start) h.act("click btnStartDate")
            h.act("back")
            assertTrue(h.activity.isFinishing)
            return next(h)?.component?.className?.substringAfterLast('.')
        }
        // From All after starting, back opens AllMyCoursesActivity. From Single or Congrats it
        // opens CoursesHomeActivity. From All without starting, the screen only finishes and opens
        // nothing.
        assertEquals(listOf("AllMyCoursesActivity", "CoursesHomeActivity", "CoursesHomeActivity", null),
            listOf(back("All", true), back("Single", true), back("Congrats", false), back("All", false)))
    }
}
