/*
 * Shows the detail screen of one enrolled course: a header, a start-date or progress section, the
 * instructors and a lesson list, all colored from PrefManager values. onCreate copies the course
 * ids from the intent into MyCourseDetailVM and then observes its LiveData. Each lesson-details
 * result merges the user's progress into the view model's cached course and redraws the screen
 * through setCourseDetails. Starting the course reloads the lesson details. onResume reloads them
 * on the first resume and after a lesson that was not completed when it was opened. Lesson taps go
 * through onItemClick, which enforces lesson order unless the course allows skipping.
 */
package com.obvomex.ObvoMex.ecourse.ui.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import com.obvomex.ObvoMex.ecourse.ui.adaptors.AvailableCourseLessonAdaptor
import com.obvomex.ObvoMex.ecourse.ui.adaptors.MyCourseLessonAdaptor
import com.obvomex.ObvoMex.ecourse.ui.listener.ItemClickListener
import com.obvomex.ObvoMex.ecourse.util.PrefManager
import com.obvomex.ObvoMex.ecourse.util.Utilities
import com.obvomex.ObvoMex.ecourse.util.Utils
import com.obvomex.ObvoMex.ecourse.util.preventDoubleClick
import com.obvomex.ObvoMex.ecourse.util.setBackColor
import com.obvomex.ObvoMex.ecourse.util.setTintColor
import com.obvomex.ObvoMex.ecourse.util.showToast
import com.obvomex.ObvoMex.ecourse.viewmodels.MyCourseDetailVM
import com.obvomex.ObvoMex.ui.ApplicationPager
import com.obvomex.ObvoMex.ui.widget.CircleImageView
import com.obvomex.ObvoMex.ui.widget.RobotoBoldTextView
import com.obvomex.ObvoMex.ui.widget.RobotoMediumTextView
import com.obvomex.ObvoMex.ui.widget.RobotoRegularTextView
import com.obvomex.ObvoMex.utils.AppUtils
import com.obvomex.ObvoMex.utils.OnResultListener

import java.util.ArrayList

/**
 * Of the ItemClickListener callbacks, only onItemClick and onLessonClick do anything here; the
 * other three are empty.
 */
class MyCourseActivity : ECourseBaseActivity(), ItemClickListener {

    /**
     * Created in initialiseView, so it must not be touched in onCreate before that call. Because
     * it comes from ViewModelProvider, it outlives activity recreation.
     */
    private lateinit var viewModel: MyCourseDetailVM
    /**
     * Created only when the course is started; stays null on the not-started screen.
     */
    private var myCourseAdapter: MyCourseLessonAdaptor? = null
    /**
     * Initialised only in the not-started branch of setCourseDetails.
     */
    private lateinit var availableAdapter: AvailableCourseLessonAdaptor
    private var llInstructorInfo: LinearLayout? = null
    /**
     * Inflated instructor rows in display order. Index 0 is the row that setAllInstructors never
     * hides.
     */
    private var listInstructorLayout: MutableList<ConstraintLayout> = ArrayList()
    /**
     * Completion state of the lesson last opened from this screen, captured before it opens. It
     * stays true until a lesson is opened.
     */
    private var isCompleted = true
    /**
     * Makes the first onResume after creation load the lesson details even though isCompleted
     * starts as true.
     */
    private var isFirstTime = true

    override fun onResume() {
        super.onResume()
        // The first resume always loads. Later resumes reload only if the lesson just opened was
        // incomplete at the moment it was opened. Returning from a lesson that was already
        // complete skips the network call.
        if (!isCompleted || isFirstTime) {
            isFirstTime = false
            viewModel.getCourseLessonDetails()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen bounds, so the layout can
        // draw under the system bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        setContentView(R.layout.activity_my_course)
        // Must run before the next check, because it is what assigns viewModel.
        initialiseView()

        // courseId is null only on the first creation; a recreated activity keeps the view model's
        // values and does not reread the intent. Missing int extras fall back to -1. A missing
        // "from" extra throws.
        if (viewModel.courseId == null) {
            viewModel.courseId = intent.getIntExtra("courseId", -1)
            viewModel.userCourseId = intent.getIntExtra("userCourseId", -1)
            viewModel.started = intent.getBooleanExtra("started", false)
            viewModel.from = intent.getStringExtra("from")!!
        }

        // Only stores the theme info in preferences. The visible screen is drawn by the
        // lesson-details observer below.
        viewModel.resultCourseDetails.observe(this, { itCourse ->
            Utilities.setPreferences(this, viewModel.themeInfo!!)
        })

        viewModel.resultCourseLessonsDetails.observe(this, {
            // For each progress item, the cached lesson with the same id as item.lesson_id
            // receives the user's fields; items without a match are ignored. A lesson is marked
            // completed when its step counts are equal, for example 5 of 5, but it is never set
            // back to false here.
            for (item in it) {
                viewModel.tempResultCourseDetails?.lessons?.find { lesson -> lesson.id == item.lesson_id }
                    ?.apply {
                        course_lesson_id = item.id
                        user_course_id = item.user_course_id
                        feed_id = item.feed_id
                        completed_at = item.completed_at
                        completed_steps = item.completed_steps
                        if (total_steps == completed_steps) {
                            is_completed = true
                        }
                    }
            }
            // The second argument holds only the enabled lessons. The course object keeps the full
            // lesson list, which the not-started check and total_lessons still rely on.
            setCourseDetails(
                viewModel.tempResultCourseDetails!!,
                viewModel.tempResultCourseDetails!!.lessons!!.filter { lesson -> lesson.is_enabled })
        })

        // Fires after the start request succeeds. isStartedNow is what onBackPressed later uses to
        // choose where to navigate.
        viewModel.tempStarted.observe(this, {
            viewModel.started = true
            viewModel.isStartedNow = true
            viewModel.getCourseLessonDetails()
        })

        // The my-course flag is set before the group discussion screen opens.
        viewModel.responseGroup.observe(this, { response ->
            PrefManager.setIsMyCourse(true)
            ApplicationPager.openSelectedGroupDiscussionsActivity(this, response)
        })

        viewModel.errorMessage.observe(this, {
            showToast(it)
        })

        // true shows the progress dialog, false dismisses it.
        viewModel.loading.observe(this, {
            if (it) {
                showProgressDialog()
            } else {
                dismissProgressDialog1()
            }
        })


    }


    /**
     * Rebuilds the whole screen and runs again on every lesson-details result. For that reason,
     * the instructor rows are cleared and a new lesson adapter is created each time. Any
     * exception, such as a bad color string or a null hit by !!, is only logged, and the views
     * after the failing step keep their earlier state.
     */
    private fun setCourseDetails(course: Available_Courses.Result.Course, list: List<Available_Courses.Result.Course.Lessons>) {
        try {
            findViewById<ConstraintLayout>(R.id.clMain).setBackColor(Color.parseColor(PrefManager.backgroundColor))

            findViewById<RobotoMediumTextView>(R.id.btnStartDate)
                .setTintColor(Color.parseColor(PrefManager.primaryColor))

            findViewById<RobotoMediumTextView>(R.id.ivDiscussionBack)
                .setTintColor(Color.parseColor(PrefManager.primaryColor))

            Glide.with(this).load(course.images.thumbnail.original_url)
                .into(findViewById<AppCompatImageView>(R.id.ivCourseThumbnail))

            findViewById<RobotoMediumTextView>(R.id.tvCourseName).text = course.title
            findViewById<RobotoMediumTextView>(R.id.tvCourseName)
                .setTextColor(Color.parseColor(PrefManager.textColor))

            findViewById<RobotoRegularTextView>(R.id.tvCourseDesc).text = course.caption
            findViewById<RobotoRegularTextView>(R.id.tvCourseDesc)
                .setTextColor(Color.parseColor(PrefManager.subTextColor))

            // Descriptions longer than two lines are collapsed to two lines with a "Show More"
            // toggle.
            if (Utilities.countLines(findViewById(R.id.tvCourseDesc)) > 2) {
                Utils(this).makeTextViewResizable(
                    findViewById(R.id.tvCourseDesc),
                    2,
                    "Show More",
                    true
                )
            }

            // The course's own lesson count is used, not list.size, so disabled lessons still
            // count toward the total.
            val totalLessons = course.total_lessons
            if (viewModel.started) {
                if (list.isNotEmpty()) {
                    findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
                    val completedLessonsCount = list.count { it.is_completed }

                    // The guard avoids division by zero; with a total of 0, the bar keeps its
                    // previous value.
                    if (totalLessons != 0) {
                        // Integer percentage, truncated: 3 completed of 8 gives 300 / 8 = 37.
                        findViewById<ProgressBar>(R.id.ProgressBar)
                            .progress = completedLessonsCount.times(100) / totalLessons
                    }
                    // For example, "3 of 8 Lessons Completed".
                    findViewById<RobotoRegularTextView>(R.id.tvProgress).text =
                        completedLessonsCount.toString() + " of " + totalLessons + " Lessons Completed"

                    findViewById<RobotoRegularTextView>(R.id.tvProgress)
                        .setTextColor(Color.parseColor(PrefManager.subTextColor))
                } else {
                    findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                }
                findViewById<RobotoMediumTextView>(R.id.btnStartDate).visibility = View.GONE
                findViewById<RobotoMediumTextView>(R.id.viewStartDate).visibility = View.GONE
                findViewById<RobotoMediumTextView>(R.id.tvStartDate).visibility = View.GONE
            } else {
                // Not started: progress is hidden and the start button is shown. When compareDates
                // returns true for start_date, the button is disabled and viewStartDate is shown;
                // otherwise the button is enabled. Both cases tint it with the primary color.
                findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                findViewById<RobotoMediumTextView>(R.id.btnStartDate).visibility = View.VISIBLE
                if (Utilities.compareDates(viewModel.tempResultCourseDetails!!.start_date)) {
                    findViewById<RobotoMediumTextView>(R.id.btnStartDate).isEnabled = false
                    findViewById<RobotoMediumTextView>(R.id.btnStartDate).setTintColor(
                        Color.parseColor(
                            PrefManager.primaryColor
                        )
                    )
                    findViewById<RobotoMediumTextView>(R.id.viewStartDate).visibility = View.VISIBLE
                } else {
                    findViewById<RobotoMediumTextView>(R.id.btnStartDate).isEnabled = true
                    findViewById<RobotoMediumTextView>(R.id.btnStartDate).setTintColor(
                        Color.parseColor(
                            PrefManager.primaryColor
                        )
                    )
                }


                // The start-date label appears only when start_date is non-null. The same
                // compareDates result picks "starts on" or "started on".
                course.start_date?.let {
                    findViewById<RobotoMediumTextView>(R.id.tvStartDate).visibility = View.VISIBLE
                    if (Utilities.compareDates(viewModel.tempResultCourseDetails!!.start_date!!)) {
                        findViewById<RobotoMediumTextView>(R.id.tvStartDate).text =
                            "Course starts on ${Utilities.getFormattedDate(it)}"
                    } else {
                        findViewById<RobotoMediumTextView>(R.id.tvStartDate).text =
                            "Course started on ${Utilities.getFormattedDate(it)}"
                    }

                    findViewById<RobotoMediumTextView>(R.id.tvStartDate)
                        .setTextColor(Color.parseColor(PrefManager.subTextColor))
                }
            }

            // The instructor header is styled only when there is at least one instructor.
            if (course.instructors.isNotEmpty()) {
                findViewById<RobotoBoldTextView>(R.id.tvInstructorText).text =
                    PrefManager.getInstructorName()
                findViewById<RobotoBoldTextView>(R.id.tvInstructorText)
                    .setTextColor(Color.parseColor(PrefManager.textColor))
                findViewById<View>(R.id.viewInstructor)
                    .setBackgroundColor(Color.parseColor(PrefManager.primaryColor))
            }

            // Started courses use the enabled lessons, not-yet-started ones use the full lesson list
            if (list.isNotEmpty() && viewModel.started || course.lessons!!.isNotEmpty() && !viewModel.started) {
                findViewById<RobotoBoldTextView>(R.id.tvLessonText).text =
                    PrefManager.getLessonName()
                findViewById<RobotoBoldTextView>(R.id.tvLessonText)
                    .setTextColor(Color.parseColor(PrefManager.textColor))
                findViewById<View>(R.id.viewLesson)
                    .setBackgroundColor(Color.parseColor(PrefManager.primaryColor))
            }

            // The container and the tracking list are emptied first, so repeated redraws do not
            // stack duplicate instructor rows.
            llInstructorInfo = findViewById(R.id.llInstructorInfo)
            llInstructorInfo?.setBackgroundColor(Color.parseColor(PrefManager.blackBoxColor))


            listInstructorLayout.clear()
            llInstructorInfo?.removeAllViews()
            for (i in course.instructors.indices) {


                // Inflated with a null parent, so the root's layout_ attributes are not applied;
                // addView gives the row default LinearLayout params.
                val instructorLayout = layoutInflater.inflate(
                    R.layout.layout_item_instructor,
                    null
                ) as ConstraintLayout
                val clInstructorInfo = instructorLayout.findViewById<ConstraintLayout>(
                    R.id.clInstructorInfo
                )
                val tvInstructorName =
                    instructorLayout.findViewById<RobotoMediumTextView>(R.id.tvInstructorName)
                val tvProfession =
                    instructorLayout.findViewById<RobotoRegularTextView>(R.id.tvProfession)
                val ivInstructorImage =
                    instructorLayout.findViewById<CircleImageView>(R.id.ivInstructorImage)

                Glide.with(this).load(course.instructors[i].image)
                    .into(ivInstructorImage)

                tvInstructorName.text = course.instructors[i].name
                tvInstructorName.setTextColor(Color.parseColor(PrefManager.textColor))
                tvProfession.text = course.instructors[i].title
                tvProfession.setTextColor(Color.parseColor(PrefManager.subTextColor))

                // The clickable inner view takes the instructor's id as its view id.
                clInstructorInfo.id = course.instructors[i].id

                clInstructorInfo.setOnClickListener {

                    val instructors = viewModel.tempResultCourseDetails?.instructors
                        ?.first { instructor -> instructor.id == instructorLayout.id }

                    Utilities.openInstructorInfoDialog(this, instructors!!, true)

                }
                llInstructorInfo!!.addView(instructorLayout)
                listInstructorLayout.add(instructorLayout)
            }

            // With two or more instructors, only the first row starts visible, and a toggle row
            // 140 px high is appended. The toggle reads its state from its own text.
            if (course.instructors.size > 1) {
                val tvViewAllInstructors = RobotoMediumTextView(this)
                tvViewAllInstructors.layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        140
                    )
                tvViewAllInstructors.gravity = Gravity.CENTER
                tvViewAllInstructors.textSize = 15f
                tvViewAllInstructors.text = "View All Instructors"
                tvViewAllInstructors.setTextColor(Color.parseColor(PrefManager.primaryColor))

                setAllInstructors(View.GONE)

                tvViewAllInstructors.setOnClickListener(View.OnClickListener { v ->
                    if (TextUtils.equals(tvViewAllInstructors.text, "View All Instructors")) {
                        setAllInstructors(View.VISIBLE)
                        tvViewAllInstructors.text = "View Less"
                    } else {
                        setAllInstructors(View.GONE)
                        tvViewAllInstructors.text = "View All Instructors"
                    }
                })
                llInstructorInfo!!.addView(tvViewAllInstructors)
            }


            // A started course uses MyCourseLessonAdaptor; its flag is true when list.size differs
            // from total_lessons, for example 6 enabled out of 8. A not-started course lists its
            // lessons through AvailableCourseLessonAdaptor, which reports taps through
            // onLessonClick.
            if (viewModel.started) {
                myCourseAdapter = MyCourseLessonAdaptor(this, this)
                findViewById<RecyclerView>(R.id.rvLessons).adapter = myCourseAdapter
                myCourseAdapter?.setCourseCategories(list, (list.size != totalLessons))

            } else {
                availableAdapter = AvailableCourseLessonAdaptor(this, this)
                findViewById<RecyclerView>(R.id.rvLessons).adapter = availableAdapter
                availableAdapter.setCourseCategories(list)
            }

        } catch (e: Exception) {
            Log.i("TAG", "setCourseDetails: " + e.message)
        }
    }

    /**
     * Starts at index 1, so the first instructor row is never changed. With 0 or 1 rows, the loop
     * does nothing.
     */
    private fun setAllInstructors(visibility: Int) {
        for (index in 1 until listInstructorLayout.size) {
            listInstructorLayout[index].visibility = visibility
        }
    }


    private fun initialiseView() {
        setToolbar(true)

        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener { onBackPressed() }

        AppUtils.changeHeaderImageViewTintColor(this, findViewById(R.id.ivBackButton))

        // The llProgress background is mutate()d before it is recolored, so the color change does
        // not spread to other views that share the same drawable state.
        viewModel = ViewModelProvider(this).get(MyCourseDetailVM::class.java)

        ((findViewById<LinearLayout>(R.id.llProgress).background as GradientDrawable)
            .mutate() as GradientDrawable)
            .setColor(Color.parseColor(PrefManager.blackBoxColor))

        findViewById<ProgressBar>(R.id.ProgressBar).progressDrawable =
            Utilities.createDrawable()

        // preventDoubleClick guards against repeated taps. The result arrives through the
        // tempStarted observer.
        findViewById<RobotoMediumTextView>(R.id.btnStartDate).setOnClickListener {
            it.preventDoubleClick()
            viewModel.setStartCourse()
        }

        findViewById<RobotoMediumTextView>(R.id.ivDiscussion).setOnClickListener {
            it.preventDoubleClick()
            // Discussion opens only when the lesson details contain a forum_group with a non-empty
            // description; otherwise a toast is shown.
            val groupItem = viewModel.tempResultCourseLessonDetails?.forum_group
            if (groupItem?.description == null || groupItem.description.isEmpty()) {
                showToast("Group Discussion not available right now.")
            } else {
                viewModel.getGroupDetails(groupItem)
            }
        }
    }

    /**
     * Handles taps on started-course lesson rows. position indexes the enabled lessons.
     */
    override fun onItemClick(position: Int) {
        PrefManager.setIsMyCourse(true)
        // Access is allowed by default; only the order check below can deny it.
        var skipLessons = true
        // The rows, and so position, cover the enabled lessons only.
        val enabledLessons = viewModel.tempResultCourseDetails?.lessons?.filter { it.is_enabled }

        // Unless skipping is allowed, every earlier lesson must be completed first
        if (!viewModel.tempResultCourseDetails?.skip_lessons!!) {
            // Position 0 has no earlier lessons, so it is always allowed. At position 2, with
            // lesson 0 completed and lesson 1 not, access is denied and the toast is shown.
            for (index in 0 until position) {
                if (!enabledLessons!![index].is_completed) {
                    skipLessons = false
                    break
                }
            }
        } else {
            skipLessons = true
        }

        if (skipLessons) {
            val selectedLesson =
                enabledLessons?.get(
                    position
                )

            // A course_lesson_id of 0 makes the lesson register first through
            // setCourseLessonsOnTamm. The returned id is stored on the lesson before it opens; any
            // other value opens it directly.
            if (selectedLesson != null && selectedLesson.course_lesson_id == 0) {
                viewModel.setCourseLessonsOnTamm(
                    viewModel.courseId!!, selectedLesson.id,
                    object : OnResultListener<Int> {
                        override fun onResult(data: Int) {
                            selectedLesson.course_lesson_id = data
                            // Captured before the lesson screen opens, so onResume can decide
                            // whether to reload progress on return.
                            isCompleted = selectedLesson.is_completed
                            val intent =
                                Intent(this@MyCourseActivity, MyCourseLessonActivity::class.java)
                            val gson = Gson()
                            intent.putExtra(
                                "GroupItem", gson.toJson(
                                    viewModel.tempResultCourseLessonDetails?.forum_group
                                )
                            )
                            // 1-based label among the enabled lessons: position 0 becomes "Lesson
                            // 1".
                            intent.putExtra("LessonNo", "Lesson " + (position + 1))
                            intent.putExtra("LessonId", selectedLesson.id)
                            intent.putExtra("CourseLessonId", selectedLesson.course_lesson_id)
                            intent.putExtra("skipSteps", selectedLesson.skip_steps)
                            intent.putExtra("isGDVisible", true)
                            intent.putExtra("isCourseStarted", true)
                            startActivity(intent)

                        }
                    })
            } else {
                isCompleted = selectedLesson!!.is_completed
                val intent = Intent(this, MyCourseLessonActivity::class.java)
                val gson = Gson()
                intent.putExtra(
                    "GroupItem", gson.toJson(
                        viewModel.tempResultCourseLessonDetails?.forum_group
                    )
                )
                intent.putExtra("LessonNo", "Lesson " + (position + 1))
                intent.putExtra("LessonId", selectedLesson.id)
                intent.putExtra("CourseLessonId", selectedLesson.course_lesson_id)
                intent.putExtra("skipSteps", selectedLesson.skip_steps)
                intent.putExtra("isGDVisible", true)
                intent.putExtra("isCourseStarted", true)
                startActivity(intent)
            }
        } else {
            showToast("Please complete the previous lessons in order to start this lesson")
        }
    }

    /**
     * Opens a lesson from the not-started list. It clears the my-course flag and passes no
     * CourseLessonId, no lesson number and isCourseStarted false.
     */
    override fun onLessonClick(id: Int) {
        PrefManager.setIsMyCourse(false)
        val intent = Intent(this, MyCourseLessonActivity::class.java)
        intent.putExtra("LessonId", id)
        val gson = Gson()
        intent.putExtra(
            "GroupItem", gson.toJson(
                viewModel.tempResultCourseLessonDetails?.forum_group
            )
        )
        intent.putExtra("isGDVisible", true)
        intent.putExtra("isCourseStarted", false)
        startActivity(intent)
    }

    /**
     * If the course was started during this visit, from "All" opens AllMyCoursesActivity and from
     * "Single" opens CoursesHomeActivity. Otherwise only from "Congrats" opens
     * CoursesHomeActivity. super.onBackPressed runs in every case.
     */
    override fun onBackPressed() {
        if (viewModel.isStartedNow!!) {
            if (viewModel.from == "All") {
                val intent = Intent(this, AllMyCoursesActivity::class.java)
                startActivity(intent)
            } else if (viewModel.from == "Single") {
                val intent = Intent(this, CoursesHomeActivity::class.java)
                startActivity(intent)
            }
        } else if (viewModel.from == "Congrats") {
            val intent = Intent(this, CoursesHomeActivity::class.java)
            startActivity(intent)
        }
        super.onBackPressed()
    }

    /**
     * Unused by this screen; the callback is required by ItemClickListener.
     */
    override fun onCourseClick(courseId: Int) {}

    override fun onMyCourseClick(lessonId: Int, userCourseId: Int?, is_completed: Boolean) {}

    override fun onItemClickAllAvailableCourses(category: Available_Courses.Result) {}
}
