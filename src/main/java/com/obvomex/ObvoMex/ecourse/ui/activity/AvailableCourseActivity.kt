/*
 * Shows one available e-course and handles enrolling in it. onCreate calls initialiseView to
 * create the view model and lesson adapter, reads the course id, requests the details and observes
 * four LiveData streams. Course details fill the screen through setCourseDetails, an enrol result
 * opens CongratsActivity and closes this screen, errors become toasts, and loading toggles the
 * progress dialog. Tapping enrol runs userHasAccess, which either enrols at once or opens the
 * matching unlock prompt and sets enrollClick. onResume then repeats the check with
 * checkIsEnrolled and enrols once nothing blocks it. The view model's tempResultCourseDetails is
 * the course that these checks, the start-date wording and the instructor clicks all read.
 */
package com.obvomex.ObvoMex.ecourse.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.obvomex.AccessControlBean
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import com.obvomex.ObvoMex.ecourse.ui.adaptors.AvailableCourseLessonAdaptor
import com.obvomex.ObvoMex.ecourse.ui.listener.ItemClickListener
import com.obvomex.ObvoMex.ecourse.util.CourseItem
import com.obvomex.ObvoMex.ecourse.util.PrefManager
import com.obvomex.ObvoMex.ecourse.util.Utilities
import com.obvomex.ObvoMex.ecourse.util.Utils
import com.obvomex.ObvoMex.ecourse.util.preventDoubleClick
import com.obvomex.ObvoMex.ecourse.util.setBackColor
import com.obvomex.ObvoMex.ecourse.util.setTintColor
import com.obvomex.ObvoMex.ecourse.util.showToast
import com.obvomex.ObvoMex.ecourse.viewmodels.AvailableCourseDetailVM
import com.obvomex.ObvoMex.ui.activity.DialogActivity
import com.obvomex.ObvoMex.ui.widget.CircleImageView
import com.obvomex.ObvoMex.ui.widget.RobotoMediumTextView
import com.obvomex.ObvoMex.ui.widget.RobotoRegularTextView
import com.obvomex.ObvoMex.utils.AppUtils
import com.obvomex.ObvoMex.utils.ContentAccessUtil
import kotlinx.android.synthetic.main.activity_available_course.*

class AvailableCourseActivity : ECourseBaseActivity(), ItemClickListener {
    // Assigned in initialiseView. It holds the course id, the fetched course and the enrollClick
    // flag that links a blocked enrol tap to the retry in onResume.
    private lateinit var viewModel: AvailableCourseDetailVM
    // Created in initialiseView. It is only given the enabled lessons, and only when
    // setCourseDetails finishes without an exception.
    private var adapter: AvailableCourseLessonAdaptor? = null
    // Found again each time course details arrive, then emptied and refilled with instructor rows.
    private var llInstructorInfo: LinearLayout? = null
    // Inflated instructor rows in the order they were added, so index 0 is always the first
    // instructor. setAllInstructors relies on this order.
    private val listInstructorLayout = ArrayList<ConstraintLayout>()

    // A blocked enrol tap leaves enrollClick set, so coming back to this screen re-checks the
    // course. The flag is cleared before enrolling, so the enrolment is sent only once.
    override fun onResume() {
        super.onResume()
        if (viewModel?.enrollClick == true){
            if (checkIsEnrolled(viewModel?.tempResultCourseDetails)) {
                viewModel?.enrollClick = false
                viewModel?.setUserCourseEnroll()
            }
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        setContentView(R.layout.activity_available_course)
        // Must run before anything below, because it creates the view model that every later step
        // uses.
        initialiseView()

        //getting course id
        if (viewModel?.courseId == null) {
            // Only filled when the view model has no id yet. A missing extra gives -1.
            viewModel?.courseId = intent.getIntExtra("CourseId", -1)
        }

        //getting course details
        viewModel?.getCourseDetails()
        // Each emission first stores the theme info and then rebuilds the whole screen. A repeated
        // emission therefore replaces the instructor rows rather than adding more.
        viewModel?.resultCourseDetails?.observe(this, Observer {
            //SAVE THEME INFO
            Utilities.setPreferences(
                this@AvailableCourseActivity,
                viewModel?.themeInfo!!
            )

            //setting up data
            val lessons = it?.lessons!!.filter {
                // Disabled lessons are dropped. For example, 5 lessons with 2 disabled hand 3 to
                // the adapter, and the lesson heading is only styled when at least one lesson
                // remains.
                it.is_enabled
            }
            setCourseDetails(it, lessons)
        })

        viewModel?.getResultEnrollCourseDetails()?.observe(this, Observer {
            //open result activity
            val intent = Intent(this@AvailableCourseActivity, CongratsActivity::class.java)
            // The title comes from the view model's stored course, not from the enrol result.
            intent.putExtra("CourseName", viewModel?.tempResultCourseDetails!!.title)
            intent.putExtra("CourseId", viewModel?.courseId!!)
            startActivity(intent)
            // Closing this screen means the back button in CongratsActivity does not return here.
            finish()
        })

        viewModel?.errorMessage?.observe(this, Observer {
            showToast(it)
        })

        viewModel?.loading?.observe(this, Observer {
            // true shows the progress dialog and false dismisses it.
            if (it) showProgressDialog() else dismissProgressDialog1()
        })
    }


    private fun setCourseDetails(
        course: Available_Courses.Result.Course?,
        lessons: List<Available_Courses.Result.Course.Lessons>
    ) {
        // Color.parseColor throws on an unparseable theme colour, and course!! throws when it is null.
        // Either one is logged here and skips the rest of the setup, including the lesson adapter
        // update.
        try {
            clMain.setBackColor(Color.parseColor(PrefManager.backgroundColor))
            Glide.with(this).load(course!!.images.thumbnail.original_url)
                .into(ivCourseThumbnail)
            val startDate = course.start_date
            if (startDate != null) {
                // The "starts"/"started" wording is chosen by Utilities.compareDates on the view
                // model's stored start date, while the date shown comes from the course argument.
                if (Utilities.compareDates(viewModel?.tempResultCourseDetails?.start_date!!)){
                    tvStartDate.text = "Course starts on " + Utilities.getFormattedDate(startDate)
                } else {
                    tvStartDate.text = "Course started on " + Utilities.getFormattedDate(startDate)
                }
                tvStartDate.setTextColor(Color.parseColor(PrefManager.subTextColor))
            }
            tvCourseName.text = course.title
            tvCourseName.setTextColor(Color.parseColor(PrefManager.textColor))
            tvCourseDesc.text = course.caption
            tvCourseDesc.setTextColor(Color.parseColor(PrefManager.subTextColor))
            // A description longer than two lines is cut to two lines with a "Show More" toggle.
            // Shorter text is left as it is.
            if (Utilities.countLines(tvCourseDesc) > 2) {
                Utils(this).makeTextViewResizable(tvCourseDesc, 2, "Show More", true)
            }
            // The instructor and lesson headings are only given text and colour when their section
            // has entries.
            if (course.instructors.isNotEmpty()){
                tvInstructorText.text = PrefManager.instructorName
                tvInstructorText.setTextColor(Color.parseColor(PrefManager.textColor))
                viewInstructor.setBackgroundColor(Color.parseColor(PrefManager.primaryColor))
            }

            if (lessons.isNotEmpty()){
                tvLessonText.text = PrefManager.lessonName
                tvLessonText.setTextColor(Color.parseColor(PrefManager.textColor))
                viewLesson.setBackgroundColor(Color.parseColor(PrefManager.primaryColor))
            }

            tvEnroll.visibility = View.VISIBLE
            tvEnroll.setTintColor(Color.parseColor(PrefManager.primaryColor))
            llInstructorInfo = findViewById<LinearLayout>(R.id.llInstructorInfo)
            llInstructorInfo?.setBackgroundColor(Color.parseColor(PrefManager.blackBoxColor))
            // The list and the container are cleared together, so they stay index-aligned and a
            // repeated emission adds no duplicate rows.
            listInstructorLayout.clear()
            llInstructorInfo?.removeAllViews()
            for (i in 0 until course.instructors.size) {
                val instructorLayout: ConstraintLayout =
                    layoutInflater.inflate(R.layout.layout_item_instructor, null) as ConstraintLayout
                val clInstructorInfo: ConstraintLayout =
                    instructorLayout.findViewById(R.id.clInstructorInfo)
                val tvInstructorName: RobotoMediumTextView =
                    instructorLayout.findViewById(R.id.tvInstructorName)
                val tvProfession: RobotoRegularTextView =
                    instructorLayout.findViewById(R.id.tvProfession)
                val ivInstructorImage: CircleImageView =
                    instructorLayout.findViewById(R.id.ivInstructorImage)
                Glide.with(this).load(course.instructors[i].image)
                        .into(ivInstructorImage)
                tvInstructorName.text = course.instructors[i].name
                tvInstructorName.setTextColor(Color.parseColor(PrefManager.textColor))
                tvProfession.text = course.instructors[i].title
                tvProfession.setTextColor(Color.parseColor(PrefManager.subTextColor))
                // The instructor id becomes the view id. The click handler finds the instructor in
                // tempResultCourseDetails by comparing ids with instructorLayout.id, and first
                // throws NoSuchElementException when no instructor matches.
                clInstructorInfo.id = course.instructors[i].id
                clInstructorInfo.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                      val instructor = viewModel?.tempResultCourseDetails!!.instructors!!.first {
                          it.id == instructorLayout.id
                      }
                        Utilities.openInstructorInfoDialog(this@AvailableCourseActivity, instructor, false)
                    }
                })
                // Adding to the container and the list in the same step keeps both in the same
                // order.
                llInstructorInfo!!.addView(instructorLayout)
                listInstructorLayout.add(instructorLayout)
            }
            // With more than one instructor, only the first row stays visible and a toggle is
            // added at the end. For example, with 3 instructors, rows 1 and 2 are hidden until the
            // toggle is tapped.
            if (course.instructors.size > 1) {

                val tvViewAllInstructors =
                    RobotoMediumTextView(
                        this
                    )
                tvViewAllInstructors.layoutParams =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 140)
                tvViewAllInstructors.gravity = Gravity.CENTER
                tvViewAllInstructors.setTextSize(15F)
                tvViewAllInstructors.text = "View All Instructors"
                tvViewAllInstructors.setTextColor(Color.parseColor(PrefManager.primaryColor))

                setAllInstructors(View.GONE)
                tvViewAllInstructors.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The toggle's state is read from its own label: "View All Instructors"
                        // means the extra rows are hidden.
                        if (TextUtils.equals(
                                tvViewAllInstructors.text,
                                "View All Instructors"
                            )
                        ) {
                            setAllInstructors(View.VISIBLE)
                            tvViewAllInstructors.text = "View Less"
                        } else {
                            setAllInstructors(View.GONE)
                            tvViewAllInstructors.text = "View All Instructors"
                        }
                    }

                })
                llInstructorInfo!!.addView(tvViewAllInstructors)

            }

            // Skipped whenever an earlier step threw, so the lesson list only updates after a full
            // setup.
            adapter?.setCourseCategories(lessons)
        } catch (e: Exception) {
            Log.i("TAG", "setCourseDetails: " + e.message)
        }
    }

    // Starts at index 1, so the first instructor row never changes. With zero or one row, nothing
    // happens.
    private fun setAllInstructors(visibility: Int) {
        for (i in 1 until listInstructorLayout.size) {
            listInstructorLayout[i].visibility = visibility
        }
    }

    private fun initialiseView() {
        setToolbar(true)
        ivBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
        AppUtils.changeHeaderImageViewTintColor(this, ivBackButton)
        viewModel =
            ViewModelProvider(this).get(AvailableCourseDetailVM::class.java)
        // The activity serves as both the context and the ItemClickListener that receives
        // onLessonClick.
        adapter = AvailableCourseLessonAdaptor(this, this)
        rvLessons.adapter = adapter
        tvEnroll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // preventDoubleClick guards the enrol button against repeated taps.
                view!!.preventDoubleClick()
                // When access is granted, the course is enrolled at once and the flag is cleared.
                // Otherwise userHasAccess may have opened an unlock prompt, and enrollClick tells
                // onResume to retry when the user comes back.
                if (userHasAccess(viewModel?.tempResultCourseDetails)) {
                    viewModel?.enrollClick = false
                    viewModel?.setUserCourseEnroll()
                }else {
                    viewModel?.enrollClick = true
                }
            }
        })


    }

    override fun onCourseClick(position: Int) {
    }

    override fun onItemClick(position: Int) {
    }

    // Opens the lesson with isCourseStarted false, since the course is not yet enrolled on this
    // screen.
    override fun onLessonClick(lessonId: Int) {
        val intent = Intent(this, MyCourseLessonActivity::class.java)
        intent.putExtra("LessonId", lessonId)
        intent.putExtra("isCourseStarted", false)
        startActivity(intent)
    }

    override fun onItemClickAllAvailableCourses(category: Available_Courses.Result) {

    }

    override fun onMyCourseClick(position: Int, count: Int?, isStarted: Boolean) {
    }

    // Returns false for a null course, and for a guest returns whatever checkGuestUserWithWarning
    // returns. Unlock types 1, 2, 3, 4, 6, 7, 8, 9, 10 and 11 give false, and any other value,
    // such as 0 or 5, gives true. Unlike userHasAccess, it opens no unlock prompt.
    private fun checkIsEnrolled(course: Available_Courses.Result.Course?): Boolean {
        if (null == course) {
            return false
        }

        val mainUser = AppSession.getInstance().mainUser

        // Guest user check
        if (mainUser.isGuest()) {
            return checkGuestUserWithWarning()
        }

        // any unlock restriction means the course is not enrolled yet
        val unlockType: Int = CourseItem().getUnlockTypeForECourse(course)
        if (unlockType == 4 || unlockType == 7 || unlockType == 10) {
            return false
        }
        if (unlockType == 2 || unlockType == 8) {
            return false
        }
        if (unlockType == 9) {
            return false
        }
        if (unlockType == 1) {
            return false
        }
        if (unlockType == 3) {
            return false
        }
        if (unlockType == 6) {
            return false
        }
        if (unlockType == 11) {
            return false
        }

        return true
    }


    // Blocks the same unlock types as checkIsEnrolled but also opens a prompt for each. Types 4,
    // 7, 10, 2 and 8 open the DialogActivity VIP pop-up with the course's AccessControlBean. Type
    // 9 shows the fixed-price start date. Types 1 and 3 open the coin unlock card, and types 6 and
    // 11 open the in-app purchase pop-up. Any other type returns true.
    private fun userHasAccess(course: Available_Courses.Result.Course?): Boolean {
        if (null == course) {
            return false
        }

        val mainUser = AppSession.getInstance().mainUser

        // Guest user check
        if (mainUser.isGuest()) {
            return checkGuestUserWithWarning()
        }

        val unlockType: Int =
            CourseItem().getUnlockTypeForECourse(course)
        if (unlockType == 4 || unlockType == 7 || unlockType == 10) {
            // Each prompt opens only when checkGuestUserWithWarning returns true, and the branch
            // returns false either way.
            if (checkGuestUserWithWarning()) {
                val bundle = Bundle()
                bundle.putParcelable(
                    "access_control_bean", AccessControlBean.from(course)
                )
                DialogActivity.Builder(this)
                    .vipPopUpType(AppSession.getInstance().mainUser.isObvoMexVip)
                    .dimBackground(true)
                    .withExtras(bundle)
                    .enableCloseButton(true)
                    .show()
            }
            return false
        } else if (unlockType == 2 || unlockType == 8) {
            if (checkGuestUserWithWarning()) {
                val bundle = Bundle()
                bundle.putParcelable(
                    "access_control_bean", AccessControlBean.from(course)
                )
                DialogActivity.Builder(this)
                    .vipPopUpType(AppSession.getInstance().mainUser.isObvoMexVip)
                    .dimBackground(true)
                    .withExtras(bundle)
                    .enableCloseButton(true)
                    .show()
            }
            return false
        } else if (unlockType == 9) {
            if (checkGuestUserWithWarning()) {
                // The date comes from the client's subscription controls and is shown as it is,
                // without formatting.
                val fixedPriceStartDate = AppSession.getInstance()
                    .obvoMexClient.subscription_controls
                    .fixed_price_start_date
                val dialog =
                    AlertDialog.Builder(this@AvailableCourseActivity)
                        .setMessage("Your VIP Subscription will begin on $fixedPriceStartDate")
                        .setNeutralButton(R.string.button_ok) { dialogInterface, _ -> dialogInterface.dismiss() }
                        .create()
                dialog.show()
                // getButton only returns the button after show(), so the tint is applied
                // afterwards. A null button is skipped.
                val button: Button? = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                if (null != button) {
                    button.setTextColor(AppUtils.getObvomexPrimaryColorCms(this))
                }
            }
            return false
        } else if (unlockType == 1) {

            if (checkGuestUserWithWarning()) {
                ContentAccessUtil.unlockCoinCard(
                    this,
                    AccessControlBean.from(course)
                )
            }

            return false
        } else if (unlockType == 3) {

            if (checkGuestUserWithWarning()) {
                ContentAccessUtil.unlockCoinCard(
                    this,
                    AccessControlBean.from(course)
                )
            }

            return false
        } else if (unlockType == 6) {
            if (checkGuestUserWithWarning()) {
                ContentAccessUtil.openVipPopUpForInAppPurchase(
                    this,
                    AccessControlBean.from(course)
                )
            }
            return false
        } else if (unlockType == 11) {
            if (checkGuestUserWithWarning()) {
                ContentAccessUtil.openVipPopUpForInAppPurchase(
                    this,
                    AccessControlBean.from(course)
                )
            }
            return false
        }

        // no unlock restriction applies
        return true

    }

}
