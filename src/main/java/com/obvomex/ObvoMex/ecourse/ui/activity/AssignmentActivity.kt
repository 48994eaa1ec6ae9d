/*
 * Shows one course assignment step and lets the learner submit a file with a description for it.
 * onCreate restores or parses the step, picks which panels to show from the my-course flag and the
 * completion state, fills in the details and HTML content, and wires the upload button. That
 * button opens a bottom sheet; tapping the sheet starts a system file chooser, and its result is
 * checked, stored in the activity's file fields and previewed in the sheet. Submit hands the file
 * to AssignmentVM, and LiveData observers set up in initialiseView chain the upload, the
 * submission and the completion call before the screen closes.
 */
package com.obvomex.ObvoMex.ecourse.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.obvomex.ObvoMex.AppDelegate
import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import com.obvomex.ObvoMex.ecourse.util.mimeType
import com.obvomex.ObvoMex.ecourse.util.preventDoubleClick
import com.obvomex.ObvoMex.ecourse.util.setBackColor
import com.obvomex.ObvoMex.ecourse.util.setTintColor
import com.obvomex.ObvoMex.ecourse.util.showToast
import com.obvomex.ObvoMex.ecourse.util.PrefManager
import com.obvomex.ObvoMex.ecourse.util.Utilities
import com.obvomex.ObvoMex.ecourse.viewmodels.AssignmentVM
import com.obvomex.ObvoMex.ui.widget.CircularImageView
import com.obvomex.ObvoMex.ui.widget.RobotoMediumTextView
import com.obvomex.ObvoMex.ui.widget.RobotoRegularEditText
import com.obvomex.ObvoMex.ui.widget.RobotoRegularTextView
import com.obvomex.ObvoMex.utils.AppUtils
import com.obvomex.ObvoMex.utils.ImageHelper
import com.obvomex.ObvoMex.utils.StringUtils
import com.obvomex.ObvoMex.utils.logs.AndroidLogger
import kotlinx.android.synthetic.main.activity_assignment.*

import java.io.File
import java.net.URL

class AssignmentActivity : ECourseBaseActivity() {
    /**
     * The file fields below are shared by the chooser result, the sheet's cancel button and the
     * submit button. They hold the most recently accepted pick.
     */
    private var fileName: String? = null
    /**
     * One of "audio", "video", "pdf" or "image". It is set from the MIME type in onActivityResult
     * and picks the preview branch in setDataOnDialog.
     */
    private var type: String? = null
    /**
     * Set only by checkFileSizeExceed when a file passes the limit. It holds the byte count
     * divided by 1024, and its string form is passed to submitAssignment.
     */
    private var fileSize: Double? = 0.0
    /**
     * Despite its name, this holds the value returned by mimeType() (for example "video/mp4"). It
     * is matched by substring and passed to both the upload and the submission.
     */
    private var fileExtension: String? = null
    private var filePath: String? = null
    /**
     * Placeholder tokens searched for in the step's HTML. Occurrences are replaced with the user's
     * id and the email-verified flag before the page is loaded.
     */
    private val USER_ID_KEY = "kUserId#End$#$"
    private val EMAIL_CONFERM_KEY = "kUserConfirmed#End$#$"
    /**
     * Stylesheet links with relative paths. They resolve under the assets folder because the page
     * is loaded with that folder as its base URL.
     */
    private val blackBgCss = "<link rel=\"stylesheet\" href=\"css/"+"black_bg_white_text.css\" type=\"text/css\" />\n"
    private val whiteBgCss = "<link rel=\"stylesheet\" href=\"css/"+"white_bg_black_text.css\" type=\"text/css\" />\n"
    private val darkGrayBgCss = "<link rel=\"stylesheet\" href=\"css/"+"dark_gray_bg_white_text.css\" type=\"text/css\" />\n"
    private val grayBgCss = "<link rel=\"stylesheet\" href=\"css/"+"gray_bg_white_text.css\" type=\"text/css\" />\n"
    private val gapcss = "<link rel=\"stylesheet\" href=\"css/"+"gap.css\" type=\"text/css\" />\n"
    private val datecss = "<link rel=\"stylesheet\" href=\"https://code.jquery.com/ui/1.12.1/themes/base/jquery-ui.css\" />\n"
    /**
     * Script tags appended to the page only when the user-id token was found in the HTML.
     */
    private val jsString = "<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.7/jquery.js\"></script>\n"+"<script src=\"https://cdnjs.cloudflare.com/ajax/libs/jquery.form/3.51/jquery.form.min.js\"></script>\n"+"<script src=\"https://code.jquery.com/ui/1.12.1/jquery-ui.js\"></script>\n"+"<script src=\"css/"+"js_form_file.js\"></script>"
    /**
     * The sheet and its views are created again each time openSubmitAssignmentDialog runs.
     * setDataOnDialog and the cancel handler use them, so they must not run before the sheet has
     * been opened once.
     */
    private lateinit var dialog: BottomSheetDialog
    private lateinit var dgIvCancel: AppCompatImageView
    private lateinit var dgClMain: ConstraintLayout
    private lateinit var dgIvUploadIcon: AppCompatImageView
    private lateinit var dgTvAssignmentText: RobotoRegularTextView
    private lateinit var dgTvUserName: TextView
    private lateinit var dgBtnSubmit: RobotoMediumTextView
    private lateinit var dgIvTempIcon: AppCompatImageView
    private lateinit var dgIvSelectedImage: AppCompatImageView
    private lateinit var dgEtText: RobotoRegularEditText
    private lateinit var dgIvUser: CircularImageView

    /**
     * Obtained in initialiseView. Its step survives configuration changes, which is why onCreate
     * parses the intent only when the step is still null.
     */
    private lateinit var assignmentVM: AssignmentVM

    private lateinit var iVipIcon: ImageView
    private lateinit var ivVerfied: ImageView
    private lateinit var tvUserLevel: TextView
    private lateinit var tvVerified: TextView

    /**
     * initialiseView must run first, because it assigns assignmentVM, which the lines that follow
     * read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignment)
        initialiseView()
        // The step arrives as JSON in the "AssignmentStep" extra. It is parsed only on first
        // creation; after a rotation the ViewModel already holds it.
        if(assignmentVM.step==null){
            assignmentVM.step= Gson().fromJson(intent.getStringExtra("AssignmentStep"), Available_Courses.Result.Course.Lessons.Steps::class.java )
        }

        clSubmitted.visibility = View.GONE
        clSubmitAssignment.visibility = View.GONE
        clInstructorFeedback.visibility = View.GONE

        // All three panels start hidden. Outside the user's own courses they stay hidden, so only
        // the details and content are shown.
        if (PrefManager.isMyCourse) {
            if (assignmentVM.step?.isComplete == true) {
                clSubmitAssignment.visibility = View.GONE
                clSubmitted.visibility = View.VISIBLE

                // Feedback is shown only for a completed step whose submission has non-empty
                // feedback text.
                if (assignmentVM.step != null && assignmentVM.step?.submitted_assign != null && !assignmentVM.step?.submitted_assign?.feedback_text.isNullOrEmpty()) {
                    clInstructorFeedback.visibility = View.VISIBLE
                    // mutate() gives this view its own drawable state. Recolouring it then does
                    // not change other views that share the same background resource.
                    val drawable = clInstructorFeedback.background as GradientDrawable
                    val drawableWrapper = drawable.mutate() as GradientDrawable
                    drawableWrapper.setColor(Color.parseColor(PrefManager.blackBoxColor))
                    tvFeedbackText.text = assignmentVM.step?.submitted_assign?.feedback_text
                    // The date comes from updated_at on the submission and is force-unwrapped, so
                    // it is expected to be set whenever feedback text is present.
                    tvFeedbackDate.text = Utilities.getAssignmentCompleteDate(assignmentVM.step?.submitted_assign?.updated_at!!)

                    tvInstructorText.setTextColor(Color.parseColor(PrefManager.textColor))
                    tvFeedbackText.setTextColor(Color.parseColor(PrefManager.subTextColor))
                    tvFeedbackDate.setTextColor(Color.parseColor(PrefManager.subTextColor))
                }
            } else {
                clSubmitAssignment.visibility = View.VISIBLE
            }
        }

        // Runs even when the panels stay hidden, so the title, the PDF link and the HTML content
        // always load.
        setAssignmentDetails(assignmentVM.step)

        onClick()

    }

    /**
     * preventDoubleClick guards the button so a quick double tap does not build two sheets.
     */
    private fun onClick() {
        btnUpload.setOnClickListener {
            it.preventDoubleClick()
            openSubmitAssignmentDialog()
        }
    }

    /**
     * Accepts any MIME type. Filtering by extension and size happens afterwards in
     * onActivityResult.
     */
    private fun openFileChooser() {
        val intent = Intent()
        intent.type = "*/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Request code 10 is the value onActivityResult checks to recognise this chooser's result.
        startActivityForResult(
            Intent.createChooser(intent, "Select File"),
            10
        )
    }

    /**
     * Handles the file chooser's result: copy the file, validate it, store it, then preview it.
     * Any exception, including a null URI on the forced unwrap, is caught and reported with a
     * toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            try {

                val uri = data?.data

                // Copies the content URI into a local File. The size check and thumbnail decoding
                // need a real path.
                val file= Utilities.createFileFromContentUri(this,uri!!)
                var thumb: Bitmap? = null

                // The "Assignment_" prefix goes into the stored name and also into the extension
                // check. For example, a picked "essay.pdf" is checked and submitted as
                // "Assignment_essay.pdf".
                val pickedName = "Assignment_"+file.name
                if(!Utilities.acceptExtension(pickedName)){
                    showToast("This file extension is not allowed")
                    return
                }
                // Checked after the extension test. On success this also records fileSize as a
                // side effect.
                if (checkFileSizeExceed(file)) {
                    showToast("Please select a file smaller than " + PrefManager.assignMaxFileSize + " MB")
                    return
                }
                // A rejected pick leaves the earlier one as it was
                filePath = file.absolutePath
                // All three fields are written together, only after both checks have passed.
                fileName = pickedName
                fileExtension= file.mimeType()

                // The checks run in order on substrings of the MIME type. "audio/mpeg" becomes
                // audio, "video/mp4" becomes video, "application/pdf" becomes pdf, and "image/png"
                // becomes image.
                if (fileExtension!!.contains("audio")) {
                    type = "audio"
                } else if (fileExtension!!.contains("video")) {
                    type = "video"
                    thumb = ThumbnailUtils.createVideoThumbnail(
                        filePath!!,
                        MediaStore.Images.Thumbnails.MINI_KIND
                    )
                } else if (fileExtension!!.contains("pdf")) {
                    type = "pdf"
                } else if (fileExtension!!.contains("image")) {
                    type = "image"
                    // With inJustDecodeBounds set, the first decode reads only the width and
                    // height, without allocating pixels.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(filePath, bounds)
                    // Decoded at about thumbnail size, as a full-size photo may not fit in memory
                    thumb = BitmapFactory.decodeFile(filePath, BitmapFactory.Options().apply {
                        // The sample size is the longer side divided by 512, never less than 1. A
                        // 4000x3000 photo gives 7, so it is decoded at a fraction of its size. A
                        // 300x200 image gives 0, which is raised to 1 so it decodes at full size.
                        inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 512) })
                }

                // filePath was set above, so after a successful pick the preview always updates.
                if (!filePath.isNullOrEmpty()) {
                    setDataOnDialog(filePath, fileName, type, thumb)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                showToast("The selected file could not be read")
            }
        }
    }

    /**
     * Resets the sheet's preview views, then shows the one that fits the type. Video and image
     * show the bitmap in place of the hint text; audio and PDF show an icon with the underlined
     * file name. frameAtTime is the thumbnail from onActivityResult and is null for audio and PDF.
     */
    private fun setDataOnDialog(
        filePath: String?,
        fileName: String?,
        type: String?,
        frameAtTime: Bitmap?
    ) {
        dgIvUploadIcon.visibility = View.GONE
        dgIvTempIcon.visibility = View.GONE
        dgIvSelectedImage.visibility = View.GONE
        dgIvCancel.visibility = View.VISIBLE
        // With a null path or type, only the reset above takes effect, leaving the cancel button
        // visible.
        if (filePath != null && type != null) {
            when (type) {
                "video" -> {
                    dgTvAssignmentText.visibility = View.GONE
                    dgIvSelectedImage.visibility = View.VISIBLE
                    dgIvSelectedImage.setImageBitmap(frameAtTime)
                }
                "image" -> {
                    dgTvAssignmentText.visibility = View.GONE
                    dgIvSelectedImage.visibility = View.VISIBLE
                    dgIvSelectedImage.setImageBitmap(frameAtTime)
                }
                "audio" -> {
                    dgIvTempIcon.visibility = View.VISIBLE
                    dgIvTempIcon.setImageResource(R.drawable.ic_wave_form)
                    DrawableCompat.setTint(dgIvTempIcon.drawable, Color.parseColor(PrefManager.primaryColor))
                    dgTvAssignmentText.text = fileName
                    dgTvAssignmentText.paint?.isUnderlineText = true
                }
                "pdf" -> {
                    dgIvTempIcon.visibility = View.VISIBLE
                    dgIvTempIcon.setImageResource(R.drawable.ic_pdf)
                    dgTvAssignmentText.text = fileName
                    dgTvAssignmentText.paint?.isUnderlineText = true
                }

            }
        }
    }

    /**
     * Fills the header, the completion date, the PDF download row and the HTML body. The whole
     * body is in one try block, so an exception at any step skips the steps after it and only
     * logs.
     */
    private fun setAssignmentDetails(step: Available_Courses.Result.Course.Lessons.Steps?) {
        try {

            tvAssignmentTitle.text = step?.title
            tvAssignmentTitle.setTextColor(Color.parseColor(PrefManager.textColor))
            tvDownloadText.setTextColor(Color.parseColor(PrefManager.textColor))
            viewD.setBackgroundColor(Color.parseColor(PrefManager.primaryColor))

            if (PrefManager.isMyCourse) {
                // Force-unwraps isComplete, so a null flag throws here and is caught by the
                // block's handler.
                if (assignmentVM.step?.isComplete!!) {
                    tvAssignmentTxt.setTextColor(Color.parseColor(PrefManager.textColor))
                    tvAssignmentComDate.setTextColor(Color.parseColor(PrefManager.subTextColor))
                    tvAssignmentComDate.text = step?.completed_at?.let { Utilities.getAssignmentCompleteDate(it) }
                }
            }

            // The download row is shown only for a non-blank PDF address.
            val pdfUrl: String? = step?.pdf
            if (pdfUrl.isNullOrBlank()) {
                clDownload.visibility = View.GONE
            } else {
                clDownload.visibility = View.VISIBLE
                // A malformed address throws here, which skips the click listener and the web
                // content below. For a path ending in "/files/week1.pdf", the row shows "week1".
                val url: URL = URL(pdfUrl)
                tvAssignmentName.text = File(url.file).nameWithoutExtension
                tvAssignmentName.setTextColor(Color.parseColor(PrefManager.subTextColor))
            }


            // Opens the PDF through an embedded document viewer URL. Uri.encode percent-encodes
            // the PDF address so its own query characters stay inside the url parameter.
            clDownload.setOnClickListener {
                AppUtils.openUrl(AppDelegate.getAppContext(),
                    "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(step?.pdf),
                    true,
                    true,
                    null
                )
            }



            // step!! throws when the step is null, and the catch below absorbs it. Blank content
            // leaves the WebView unloaded.
            val htmlData = step!!.internal_content
            if (!TextUtils.isEmpty(htmlData)) {
                // Client setting 0 gives black, 1 white, 2 dark gray and 3 gray. Any other value
                // falls back to black. Each branch sets a matching WebView background and prepends
                // the matching stylesheet.
                var data = when (AppSession.getInstance().obvoMexClient.internal_content_color) {
                    0 -> {
                        webView.setBackgroundColor(Color.parseColor("#000000"))
                        blackBgCss + gapcss + datecss + htmlData
                    }
                    1 -> {
                        webView.setBackgroundColor(Color.parseColor("#ffffff"))
                        whiteBgCss + gapcss + datecss + htmlData
                    }
                    2 -> {
                        webView.setBackgroundColor(Color.parseColor("#2b2b2b"))
                        darkGrayBgCss + gapcss + datecss + htmlData
                    }
                    3 -> {
                        webView.setBackgroundColor(Color.parseColor("#585858"))
                        grayBgCss + gapcss + datecss + htmlData
                    }
                    else -> {
                        webView.setBackgroundColor(Color.parseColor("#000000"))
                        blackBgCss + gapcss + datecss + htmlData
                    }
                }

                // The email-verified token is replaced, and the scripts appended, only when the
                // user-id token is present. A page with just the email token keeps it unreplaced.
                val userId: String = AppSession.getInstance().mainUser.id
                if (data.contains(USER_ID_KEY)) {
                    data = data.replace(USER_ID_KEY, userId)

                    if (data.contains(EMAIL_CONFERM_KEY)) {
                        val key: String = if (AppSession.getInstance().mainUser.isEmailVerified) {
                            "true"
                        } else {
                            "false"
                        }
                        data = data.replace(EMAIL_CONFERM_KEY, key)
                    }
                    data += jsString
                }
                // The assets folder is used as the base URL so the relative "css/" links and
                // script resolve against bundled files.
                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "")
            }
        } catch (e: Exception) {
            Log.i("TAG", "setReadingStep: " + e.message)
        }
    }

    /**
     * Applies theme colours, configures the WebView and registers every ViewModel observer.
     * onCreate calls it once, before it reads assignmentVM.
     */
    private fun initialiseView() {
        setScreenTitle("Assignment")
        setToolbar(false)
        clMain.setBackColor(Color.parseColor(PrefManager.backgroundColor))
        clMain2.setBackColor(Color.parseColor(PrefManager.backgroundColor))
        clDownload.setBackColor(Color.parseColor(PrefManager.backgroundColor))
        clSubmitAssignment.setBackColor(Color.parseColor(PrefManager.backgroundColor))
        clSubmitted.setBackColor(Color.parseColor(PrefManager.backgroundColor))
        // ViewModelProvider returns the same AssignmentVM instance for this activity across
        // configuration changes.
        assignmentVM = ViewModelProvider(this).get(AssignmentVM::class.java)

        // textZoom is a percentage, so 95 renders page text slightly below its default size.
        val webSettings = webView.settings
        if (webView != null) {
            webSettings.textZoom = 95
        }
        webSettings.javaScriptEnabled = true
        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setGeolocationEnabled(true)
        // clearCache(false) clears the in-memory cache but keeps disk files. Compatibility mode
        // lets the page mix secure and plain content as the platform allows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.clearCache(false)
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webView.settings.javaScriptCanOpenWindowsAutomatically = true


        // Links followed inside the page are routed to HelloWebViewClient. Alerts and location
        // prompts go to GeoWebChromeClient.
        webView.webViewClient = HelloWebViewClient()
        webView.webChromeClient = GeoWebChromeClient()

        tvSizeValidationMsg.text = "Max Size " + PrefManager.assignMaxFileSize + " MB(Video, Image, PDF, Audio)"

        tvSizeValidationMsg.setTextColor(Color.parseColor(PrefManager.subTextColor))

        btnUpload.setTintColor(Color.parseColor(PrefManager.primaryColor))



        // Any error hides the upload overlay and shows the message as a toast.
        assignmentVM.errorMessage.observe(this, Observer<String> {
            progress_parent.visibility = View.GONE
            showToast(it)
        })

        // Each time loading starts, the bar is reset to 0 so a new upload does not begin from an
        // earlier value.
        assignmentVM.loading.observe(this, Observer<Boolean> {
            if (it) {
                progress_parent.visibility = View.VISIBLE
                progressbar.progress = 0
                tv_progress_msg.setText(R.string.msg_uploading)
            } else {
                progress_parent.visibility = View.GONE
            }
        })

        assignmentVM.uploadProgress.observe(this, Observer<Int> {
            progressbar.progress = it
        })

        // Second step of the chain: once the upload reports a URL, the assignment is submitted
        // with the sheet's description and the stored file fields. The sheet was dismissed but its
        // views are still referenced, so the text remains readable.
        assignmentVM.uploadedURL.observe(this, Observer<String> {
            assignmentVM.submitAssignment(
                dgEtText.text.toString(),
                fileName,
                fileExtension,
                fileSize?.toString()
            )
        })



        // Third step: a successful submission triggers the completion call with the URL kept in
        // tempUploadedURL, which must be set by then.
        assignmentVM.assignmentSubmitted.observe(this, Observer<String> {
            assignmentVM.sendPostResumeCompletion(assignmentVM.tempUploadedURL!!)
        })

        // Last step: the result message is shown and the activity closes.
        assignmentVM.submitAssignmentMessage.observe(this, Observer<String> {
            showToast(it)
            onBackPressed()
        })

    }


    /**
     * Builds a new bottom sheet on each call, binds its views into the lateinit fields, and fills
     * in the user's name, picture, level and verified badge. It then wires picking, clearing and
     * submitting.
     */
    @SuppressLint("SetTextI18n")
    private fun openSubmitAssignmentDialog() {
        // Clears the path so a file picked in an earlier sheet cannot be submitted without a new
        // pick.
        filePath = null

        dialog = BottomSheetDialog(this, android.R.style.ThemeOverlay_Material_Dialog_Alert)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_assignment_submit)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        // Open the sheet fully expanded
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheet = (dialogInterface as BottomSheetDialog)
                .findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            // The sheet is expanded only when the design container is found. Otherwise it opens in
            // its default state.
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        dialog.setCancelable(true)

        // These lookups cast without null checks, so the layout must contain every id.
        dgBtnSubmit = dialog.findViewById<View>(R.id.btnSubmit) as RobotoMediumTextView
        dgClMain = dialog.findViewById<View>(com.obvomex.IceNineKills.R.id.clMain) as ConstraintLayout
        dgIvCancel = dialog.findViewById<View>(R.id.ivCancel) as AppCompatImageView
        dgIvUploadIcon = dialog.findViewById<View>(R.id.ivUploadIcon) as AppCompatImageView
        dgIvTempIcon = dialog.findViewById<View>(R.id.ivTempIcon) as AppCompatImageView
        dgIvUser = dialog.findViewById<View>(R.id.ivUserPicture) as CircularImageView
        dgTvUserName = dialog.findViewById<View>(R.id.tvUserName) as TextView
        dgTvAssignmentText = dialog.findViewById<View>(R.id.tvAssignmentText) as RobotoRegularTextView
        dgTvAssignmentText.text = Html.fromHtml("<u>Upload type accepted: Audio, Image, PDF &amp; Video<br />(Max upload size "+PrefManager.assignMaxFileSize+" MB)</u>")
                dgTvAssignmentText.paint?.isUnderlineText = true
        dgEtText = dialog.findViewById<View>(R.id.etText) as RobotoRegularEditText
        dgIvSelectedImage = dialog.findViewById<View>(R.id.ivSelectedImage) as AppCompatImageView
        iVipIcon = dialog.findViewById<View>(R.id.newdiscussion_vip_coin) as ImageView
        ivVerfied = dialog.findViewById<View>(R.id.ivVerified) as ImageView
        tvUserLevel = dialog.findViewById<View>(R.id.tvUserLevel) as TextView
        tvVerified = dialog.findViewById<View>(com.obvomex.IceNineKills.R.id.tvVerified) as TextView


        // Tapping anywhere on the sheet's main area opens the chooser, whose result comes back
        // through onActivityResult.
        dgClMain.setOnClickListener {
            it.preventDoubleClick()
            openFileChooser()
        }

        // Restores the empty state and blanks every file field. The submit check treats "" the
        // same as null.
        dgIvCancel.setOnClickListener {
            dgIvUploadIcon.visibility = View.VISIBLE
            dgTvAssignmentText.visibility = View.VISIBLE
            dgTvAssignmentText.text = Html.fromHtml("<u>Upload type accepted: Audio, Image, PDF &amp; Video<br />(Max upload size "+PrefManager.assignMaxFileSize+" MB)</u>")
                    dgTvAssignmentText.paint?.isUnderlineText = true
            dgIvTempIcon.visibility = View.GONE
            dgIvTempIcon.setImageResource(0)
            dgIvSelectedImage.visibility = View.GONE
            dgIvSelectedImage.setImageResource(0)
            dgIvCancel.visibility = View.GONE
            // Empty strings, not null, so filePath.isNullOrEmpty() in submit blocks submission.
            filePath = ""
            fileName = ""
            fileSize = 0.0
            fileExtension = ""
        }

        // Lower-cased so the comparison with the four level names below ignores case.
        val supporterLevel = AppSession.getInstance().mainUser.level.toLowerCase()
        var supporterLevelDisplay =
            AppUtils.getSupporterLevelDisplay(supporterLevel, AppSession.getInstance().mainUser.displayLevel)

        var subscriptionProgameName = ""

        // The program name is set only for VIP users and defaults to "VIP" when the client leaves
        // it blank. Non-VIP users keep it empty and have the VIP icon hidden.
        if (AppSession.getInstance().mainUser.isObvoMexVip) {
            val objSubscriptionControls =
                AppSession.getInstance().obvoMexClient.subscription_controls

            subscriptionProgameName = objSubscriptionControls.subscription_program_name

            if (StringUtils.isBlank(subscriptionProgameName)) {
                subscriptionProgameName = "VIP"
            }

            if (!StringUtils.isBlank(objSubscriptionControls.subscription_small_icon)) {
                iVipIcon.visibility = View.VISIBLE
                ImageHelper.displayDefaultImage(objSubscriptionControls.subscription_small_icon,
                    iVipIcon);
            }

        } else {
            iVipIcon.visibility = View.GONE
        }


        // For these four levels the display text is joined to the program name. For example, "VIP"
        // and "Gold" give "VIP - Gold".
        if (supporterLevel == "platinum" || supporterLevel == "gold" || supporterLevel == "silver" || supporterLevel == "bronze") {

            if (StringUtils.isBlank(supporterLevelDisplay)) {
                supporterLevelDisplay = subscriptionProgameName
            } else {
                supporterLevelDisplay = subscriptionProgameName + " - " + supporterLevelDisplay
            }

        }
        // With no program name, the first two characters are dropped. For a listed level this
        // turns " - Gold" into " Gold".
        if (!StringUtils.isBlank(supporterLevelDisplay) && StringUtils.isBlank(subscriptionProgameName))
            supporterLevelDisplay = supporterLevelDisplay.substring(2);
        tvUserLevel.text = supporterLevelDisplay

        val currentUser = AppSession.getInstance().mainUser
        // Verified or tagged users get the label and the badge. Users who are only validated get
        // the badge without the label. In either case the level text and the VIP icon are hidden.
        val USERVERIFICATIONALLOW = currentUser != null && (currentUser.isVarifieduser || currentUser.isTaggedUser) ||
                currentUser != null && currentUser.isValidatedUser

        if (USERVERIFICATIONALLOW) {

            if (currentUser!!.isVarifieduser || currentUser.isTaggedUser) {
                tvVerified.text = currentUser.getVerified_user_label(this);
                tvVerified.visibility = View.VISIBLE;
                tvVerified.setTextColor(AppUtils.getObvomexPrimaryColorCms(this));
            } else {
                tvVerified.visibility = View.GONE;
            }

            val assetName: String? = currentUser!!.verified_user_icon
            AppUtils.setVerifiedDrawable(this, assetName, ivVerfied)

            ivVerfied.visibility = View.VISIBLE;
            tvUserLevel.visibility = View.GONE;
            ivVerfied.setColorFilter(AppUtils.getObvomexPrimaryColorCms(this))
            iVipIcon.visibility = View.GONE;

        } else {
            ivVerfied.visibility = View.GONE;
            tvVerified.visibility = View.GONE;
            tvUserLevel.visibility = View.VISIBLE;
        }

        // The user's name and picture come from the session user and are loaded into the sheet's
        // header.
        dgTvUserName.text = AppSession.getInstance().mainUser.displayName
        AppUtils.loadThumbnailImage(dgIvUser,AppSession.getInstance().mainUser.thumbImgUrl,AppSession.getInstance().mainUser.imgFullUrl,true,false)

        // The description is checked before the file, so an empty sheet first asks for text. Only
        // when both are present is the sheet dismissed and the upload started, which begins the
        // observer chain.
        dgBtnSubmit.setOnClickListener {
            it.preventDoubleClick()

            if (TextUtils.isEmpty(dgEtText.text)) {
                showToast("Please enter description to submit")
            } else if (filePath.isNullOrEmpty()) {
                showToast("Please select a file to submit")
            } else {
                dialog.dismiss()
                assignmentVM.uploadFileOnAws(filePath, fileName, fileExtension)
            }
        }



        dialog.show()
    }

    /**
     * Returns true when the file is over PrefManager.assignMaxFileSize megabytes. Only when it is
     * within the limit does it record the size.
     */
    private fun checkFileSizeExceed(file: File): Boolean {

        val fileSizeInBytes: Long = file.length()
        // Dividing by 1024 once gives kilobytes, and the comparison below divides again to get
        // megabytes. For example, 5,242,880 bytes gives 5120.0, then 5.0, which fails only when
        // the limit is below 5.
        val fileSizeInMB: Double = fileSizeInBytes.toDouble() / 1024.0

        if (fileSizeInMB / 1024 > PrefManager.assignMaxFileSize) {
            return true
        }

        // The stored value is the single-division figure (5120.0 in the example above).
        fileSize = fileSizeInMB
        return false
    }

    /**
     * Returning true stops the WebView from navigating itself. Every link the page follows is
     * opened through AppUtils.openUrl instead.
     */
    private class HelloWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            AppUtils.openUrl(AppDelegate.getAppContext(), url, true, true, null)
            return true
        }


    }

    /**
     * An inner class, so it can use the activity as the context for the location dialog.
     */
    inner class GeoWebChromeClient : WebChromeClient() {

        private var isFileChooserOptionSelected = false

        /**
         * Shows an Allow/Deny dialog for each request from the page. Cancelling the dialog counts
         * as a denial.
         */
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            // Asks the user each time; the answer is not retained
            AlertDialog.Builder(this@AssignmentActivity)
                .setMessage("$origin wants to use your location")
                .setPositiveButton("Allow") { _, _ -> callback.invoke(origin, true, false) }
                .setNegativeButton("Deny") { _, _ -> callback.invoke(origin, false, false) }
                .setOnCancelListener { callback.invoke(origin, false, false) }
                .show()
        }

        /**
         * Handles every JavaScript alert from the page. Returning true tells the WebView the alert
         * was handled, so its own dialog is not shown.
         */
        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            try {
                // An alert whose text is exactly "451" is not shown. Instead it sends the
                // email-not-verified broadcast.
                if (!StringUtils.isBlank(message) && message == "451") {
                    view.context.sendBroadcast(
                        Intent("com.geekchat.intent.action.EMAIL_NOT_VERIFIED")
                    )
                } else {
                    // Other alerts appear in a native dialog titled with the app name, with a
                    // single OK button.
                    val dialog = AlertDialog.Builder(view.context)
                        .setTitle(view.context.getString(R.string.app_name))
                        .setMessage(message)
                        .setPositiveButton(view.context.getString(R.string.button_ok), null).create()
                    dialog.show()
                    // The button exists only after show(), so styling must happen after that call.
                    // The null check covers a dialog without that button.
                    val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    if(button != null) {
                        button.setTextColor(AppUtils.getObvomexPrimaryColorCms(view.context))
                        button.isAllCaps = false
                    }
                }
                // Confirming releases the page's alert() call so its script can continue. An
                // exception thrown earlier skips this and is only logged.
                result.confirm()
            } catch (ex: Exception) {
                AndroidLogger.logException(ex.message)
            }
            return true
        }
    }

}
