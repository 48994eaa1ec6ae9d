package com.obvomex.ObvoMex.ecourse.ui.activity

import androidx.appcompat.app.AppCompatActivity

/** The plainest screen that opens; nothing more of it is rebuilt. */
class CoursesHomeActivity : AppCompatActivity()
