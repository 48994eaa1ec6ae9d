/*
 * Shows one group's name and description from the "GroupItem" extra. ApplicationPager writes that
 * extra with Gson, and reading it back with Gson keeps the two sides in step.
 */
package com.obvomex.ObvoMex.ui.activity

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.obvomex.ObvoMex.api.model.response.GroupItem

/** The plainest discussions screen: the name and description of the "GroupItem" extra (JSON). */
class GroupDiscussionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gson returns null for a missing extra, and the safe calls below then leave both texts
        // empty.
        val group = Gson().fromJson(intent.getStringExtra("GroupItem"), GroupItem::class.java)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(48, 48, 48, 48)
        root.addView(TextView(this).apply { text = group?.name })
        root.addView(TextView(this).apply { text = group?.description })
        setContentView(root)
    }
}
