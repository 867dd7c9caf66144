package com.galrolin.iptv

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w1280dp-h720dp-xhdpi")
class ChannelGridTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cats = listOf(Category("1", "Nachrichten"), Category("2", "Sport"))
    private val chans = listOf(
        LiveStream("11", 3, "Zeta News", null, null, "1"),
        LiveStream("12", 1, "Alpha Info", null, null, "1"),
        LiveStream("21", 2, "Sport Eins", null, null, "2"),
    )

    init {
        AppCtx.set(app)
        val cn = android.content.ComponentName(app, androidx.activity.ComponentActivity::class.java)
        val pm = org.robolectric.Shadows.shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, android.content.IntentFilter(android.content.Intent.ACTION_MAIN).apply { addCategory(android.content.Intent.CATEGORY_LAUNCHER) })
    }

    @get:Rule val rule = createComposeRule()

    @Test
    fun smoke() {
        val played = mutableListOf<String>()
        val vm = MainViewModel(app)
        rule.setContent { ChannelGrid(vm, cats, chans) { played += it.name } }
        rule.onNodeWithText("Alle Kanäle").assertExists()
        rule.onNodeWithText("Favoriten (0)").assertExists()
        rule.onNodeWithText("Sport").performClick()
        rule.onNodeWithText("Sport Eins").assertExists()
        rule.onAllNodesWithText("Zeta News").assertCountEquals(0)
        rule.onNodeWithText("Sport Eins").performClick()
        assertEquals(listOf("Sport Eins"), played)
        rule.onNodeWithText("Sport Eins").performTouchInput { longClick() }
        rule.onNodeWithText("🔒 FSK18 sperren").performClick()
        ParentalControl.setPin(app, "123456")
        rule.onNodeWithText("Eltern-PIN").performTextInput("000000")
        rule.onNodeWithText("Bestätigen").performClick()
        rule.onNodeWithText("Falsche PIN").assertExists()
        rule.onNodeWithText("Eltern-PIN").performTextInput("123456")
        rule.onNodeWithText("Bestätigen").performClick()
        rule.onNodeWithText("Sport Eins").performClick()
        rule.onNodeWithText("PIN eingeben").assertExists()
        "123456".forEach { rule.onNodeWithText(it.toString()).performClick() }
        assertEquals(listOf("Sport Eins", "Sport Eins"), played)
    }
}
