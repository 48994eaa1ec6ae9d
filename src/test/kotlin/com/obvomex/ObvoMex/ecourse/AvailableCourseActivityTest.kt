/*
 * Drives AvailableCourseActivity through the Host helper, which builds the screen from
 * stubs/examples/available_course.json with the given CourseId. The tests check what the screen
 * shows, which activities it starts and what it sends to CourseServer. The host's texts are "id:
 * text" strings, and act performs a named user action. takeRequests returns the recorded requests,
 * so each test calls it once before the action it checks, to discard the requests made while
 * loading. The last test calls CourseItem.getUnlockTypeForECourse directly.
 */
package com.obvomex.ObvoMex.ecourse

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.obvomex.ObvoMex.ecourse.model.Available_Courses.Result.Course
import com.obvomex.ObvoMex.ecourse.util.CourseItem
import com.obvomex.ObvoMex.ecourse.util.PrefManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CourseServer
import stubs.Host

/** AvailableCourseActivity through the launcher's Host: course details, enrolling, lesson preview; and CourseItem's unlock types. */
@RunWith(RobolectricTestRunner::class)
class AvailableCourseActivityTest {
    /**
     * Removing "user" from the example makes the host start as a guest.
     */
    private fun host(courseId: Int, guest: Boolean = false) = Host(
        JsonParser.parseString(File("stubs/examples/available_course.json").readText()).asJsonObject.apply {
            getAsJsonObject("extras").addProperty("CourseId", courseId)
            if (guest) remove("user")
        })

    private fun shown(h: Host) = h.texts().toSet()
    private fun next(h: Host) = shadowOf(h.activity).nextStartedActivity

    @Test
    fun detailsShowStartDateCaptionInstructorsAndEnabledLessons() {
        val h = host(1)
        val t = shown(h)
        // Only the first instructor is listed until View All Instructors is tapped.
        assertTrue(t.containsAll(listOf("tvStartDate: Course started on Jan 15, 2026", "tvCourseName: Songwriting Basics",
            "tvInstructorName: Ada Reyes", "-: View All Instructors")))
        assertTrue(t.any { it.startsWith("tvCourseDesc: Write, shape") && it.endsWith("... Show More") })
        assertEquals(listOf("Finding Your Hook", "Structure and Bridges"),
            h.texts().filter { it.startsWith("tvLessonTitle") }.map { it.substringAfter(": ") })
        assertTrue("tvInstructorName: Ben Okafor" !in t)
        // The course's theme colours are expected to land in PrefManager in this order.
        assertEquals(listOf("#1e88e5", "#ffffff", "#b0bec5", "#263238"),
            PrefManager.run { listOf(primaryColor, textColor, subTextColor, blackBoxColor) })
        h.act("click View All Instructors")
        assertTrue(shown(h).containsAll(listOf("tvInstructorName: Ben Okafor", "-: View Less")))
        h.act("click Ben Okafor")
        assertEquals(listOf("tvInstructorName: Ben Okafor", "tvInstructorTitle: Lyricist",
            "tvInstructorDescription: Writes for film."), h.texts().take(3))
        h.act("back")
        h.act("click View Less")
        assertTrue("tvInstructorName: Ben Okafor" !in shown(h))
    }

    @Test
    fun enrollRecordsUserCourseOpensCongratsAndFinishes() {
        val h = host(1)
        // Discards the requests made while the screen loaded, so only the enrolment POST remains.
        CourseServer.takeRequests()
        h.act("click tvEnroll")
        // The form fields come from the loaded course, in the order setUserCourseEnroll passes
        // them; its null argument adds no field.
        assertEquals("POST v3/user_courses user_course[community_id]=c1&user_course[feed_id]=101&user_course[course_id]=1" +
            "&user_course[start_date]=2026-01-15T09:00:00.000Z&user_course[title]=Songwriting Basics",
            CourseServer.takeRequests().single().toString())
        // The stub server's state must now hold the new user course, recorded as not started.
        val uc = CourseServer.state.getAsJsonArray("user_courses").last().asJsonObject
        assertEquals(listOf("1", "Songwriting Basics", "false"), listOf("course_id", "title", "started").map { uc[it].asString })
        val i = next(h)
        assertEquals("com.obvomex.ObvoMex.ecourse.ui.activity.CongratsActivity", i.component!!.className)
        assertEquals("Songwriting Basics" to 1, i.getStringExtra("CourseName") to i.getIntExtra("CourseId", 0))
        // After enrolling, the activity opens the congrats screen and finishes itself.
        assertTrue(h.activity.isFinishing)
    }

    @Test
    fun enrollWithoutAccessOpensPromptAndSendsNothing() {
        val vip = host(2) // VIP-only course, user not VIP
        CourseServer.takeRequests()
        vip.act("click tvEnroll")
        assertEquals("com.obvomex.ObvoMex.ui.activity.DialogActivity", next(vip).component!!.className)
        vip.controller.pause().resume() // back from the pop-up: re-checked, still no access
        vip.settle()
        val guest = host(1, guest = true)
        CourseServer.takeRequests()
        guest.act("click tvEnroll")
        // A guest is stopped with a sign-in message and no other screen is opened.
        assertTrue("message: Please sign in to continue." in shown(guest))
        assertEquals(null, next(guest))
        // Only requests made since the guest host was built are checked here, and the guest's tap
        // must have sent none.
        assertEquals(listOf<Any>(), CourseServer.takeRequests())
        assertTrue(!vip.activity.isFinishing && !guest.activity.isFinishing)
    }

    @Test
    fun lessonTapOpensLessonPreview() {
        val h = host(1)
        h.act("row rvLessons 1")
        val i = next(h)
        assertEquals("com.obvomex.ObvoMex.ecourse.ui.activity.MyCourseLessonActivity", i.component!!.className)
        // Lesson row 1 opens lesson 13 as a preview with isCourseStarted false. The default of
        // true makes a missing extra fail the assertion.
        assertEquals(13 to false, i.getIntExtra("LessonId", 0) to i.getBooleanExtra("isCourseStarted", true))
    }

    @Test
    fun unlockTypesFollowAccessControl() {
        // A stored VIP flag is not read: the sign-in stand-in's user is never VIP.
        RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).edit()
            .putString("user", """{"id":"u1","isObvoMexVip":true}""").commit()
        fun type(access: String?) =
            CourseItem().getUnlockTypeForECourse(Gson().fromJson("""{"id":9,"access_control":$access}""", Course::class.java))
        // Each case maps to the code at the same index in the list below. For example, a blank
        // product_id with 5 coins gives 1, while product_id "p1" with 5 coins gives 6.
        val cases = listOf(type(null), type("""{"vip_only":true,"coins":0}"""), type("""{"vip_only":true,"coins":5}"""),
            type("""{"product_id":"p1","coins":5}"""), type("""{"product_id":" ","coins":5}"""), type("""{"coins":0}"""))
        assertEquals(listOf(0, 2, 4, 6, 1, 0), cases)
    }
}
