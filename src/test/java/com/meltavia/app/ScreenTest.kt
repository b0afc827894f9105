package com.meltavia.app

import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScreenTest : AppTest() {

    @Test
    fun startShowsFreeBadgeHintAndAsksForNotifications() {
        boot()
        assertEquals("💯 100% Muft • Unlimited downloads!", text(R.id.tvQuota))
        assertEquals("✓ 360p — bilkul muft!", text(R.id.tvFormatHint))
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertChip(R.id.btn360)
    }

    @Test
    fun eachChipSelectsItselfAndSetsTheHint() {
        boot()
        for ((chip, hint) in listOf(R.id.btn1080 to "✓ 1080p Full HD — bilkul muft!",
                R.id.btn720 to "✓ 720p HD — bilkul muft!",
                R.id.btnAudio to "🎵 Audio (MP3) — bilkul muft aur unlimited!",
                R.id.btn360 to "✓ 360p — bilkul muft!")) {
            click(chip)
            assertChip(chip)
            assertEquals(hint, text(R.id.tvFormatHint))
        }
    }

    @Test
    fun whatsappOpensWaMeWithTheMessageOrToasts() {
        boot()
        click(R.id.btnWhatsapp)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://wa.me/920000000000?text=Assalam+o+Alaikum%21+Mujhe+Sample+Owner+Download+" +
            "Manager+ke+baare+mein+maloomat+chahiye.", started.dataString)

        shadowOf(activity.application).checkActivities(true)
        click(R.id.btnWhatsapp)
        assertEquals("WhatsApp nahi khul saka", ShadowToast.getTextOfLatestToast())
    }

    private fun assertChip(selected: Int) {
        for (chip in listOf(R.id.btn1080, R.id.btn720, R.id.btn360, R.id.btnAudio)) {
            val button = view(chip) as Button
            val look = if (chip == selected) R.drawable.chip_selected else R.drawable.chip_bg
            assertEquals(look, shadowOf(button.background).createdFromResId)
            assertEquals(if (chip == selected) 0xFFFFFFFF.toInt() else 0xFF1A1A2E.toInt(), button.currentTextColor)
        }
    }
}
