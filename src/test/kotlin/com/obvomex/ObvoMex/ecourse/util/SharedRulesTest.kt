package com.obvomex.ObvoMex.ecourse.util

import android.widget.TextView
import com.obvomex.ObvoMex.AppDelegate
import com.obvomex.ObvoMex.ecourse.api.Prefs
import com.obvomex.ObvoMex.ecourse.model.ThemeInfo
import com.obvomex.ObvoMex.ui.activity.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The rules the screens rest on: the guest check, compareDates, acceptExtension, setPreferences. */
@RunWith(RobolectricTestRunner::class)
class SharedRulesTest {

    @Test
    fun guestGetsWarningAndFalse_signedInGetsTrue() {
        val a = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        assertFalse(a.checkGuestUserWithWarning())
        val d = ShadowDialog.getLatestDialog()
        assertEquals("Please sign in to continue.", d.findViewById<TextView>(android.R.id.message).text.toString())
        d.dismiss()
        AppDelegate.getAppContext().getSharedPreferences(Prefs.NAME, 0).edit()
            .putString("user", """{"id":"7","displayName":"Ann"}""").commit()
        assertTrue(a.checkGuestUserWithWarning())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun compareDatesIsTrueOnlyWhileAhead() {
        assertTrue(Utilities.compareDates("2999-01-15T09:00:00.000Z"))
        assertTrue(Utilities.compareDates("2999-01-15"))
        assertFalse(Utilities.compareDates("2025-01-15T09:00:00.000Z"))
        assertFalse(Utilities.compareDates(null))
    }

    @Test
    fun acceptExtensionTakesAudioImagePdfVideoOnly() {
        for (f in listOf("song.MP3", "photo.jpg", "brief.pdf", "take.mp4")) assertTrue(f, Utilities.acceptExtension(f))
        for (f in listOf("setup.exe", "pdf")) assertFalse(f, Utilities.acceptExtension(f))
    }

    @Test
    fun setPreferencesKeepsDefaultOrStoredColourForNull() {
        fun theme(title: String?, text: String?, sub: String?, box: String?) = ThemeInfo("C", "A", "Mentors", "Parts", "M", "S",
            text, sub, title, box, "", "", "", "", "", 0)
        val ctx = AppDelegate.getAppContext()
        Utilities.setPreferences(ctx, theme("#ffca28", null, "#b0bec5", null))
        assertEquals(listOf("#ffca28", "#FFFFFF", "#b0bec5", "#212121", "Mentors", "Parts"), saved())
        Utilities.setPreferences(ctx, theme(null, "#eeeeee", null, "#263238"))
        assertEquals(listOf("#ffca28", "#eeeeee", "#b0bec5", "#263238", "Mentors", "Parts"), saved())
    }

    private fun saved() = PrefManager.run { listOf(primaryColor, textColor, subTextColor, blackBoxColor, instructorName, lessonName) }
}
