package com.galrolin.iptv

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class ChannelGridTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cats = listOf(Category("1", "Nachrichten"), Category("2", "Sport"))
    private val chans = listOf(
        LiveStream("11", 1, "Zeta News", null, null, "1"),
        LiveStream("12", 3, "Alpha Info", null, null, "1"),
        LiveStream("21", 2, "Sport Eins", null, null, "2"),
    )
    private val played = mutableListOf<String>()

    init {
        AppCtx.set(app)
        val cn = android.content.ComponentName(app, androidx.activity.ComponentActivity::class.java)
        val pm = org.robolectric.Shadows.shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, android.content.IntentFilter(android.content.Intent.ACTION_MAIN)
            .apply { addCategory(android.content.Intent.CATEGORY_LAUNCHER) })
    }

    @get:Rule val rule = createComposeRule()

    private fun show(vm: MainViewModel = MainViewModel(app)) =
        vm.also { rule.setContent { ChannelGrid(it, cats, chans) { ch -> played += ch.name } } }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun menu(channel: String) = rule.onNodeWithText(channel).performTouchInput { longClick() }
    private fun order() = chans.map { it.name }
        .filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        .sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }

    @Test
    fun categoriesFavouritesSortAndEpg() {
        val vm = show()
        vm.epgCache["11"] = listOf(EpgEntry("Tagesschau", "20:00", "20:15"), EpgEntry("Wetter", "20:15", "20:20"))
        rule.onNodeWithText("Jetzt: 20:00 Tagesschau  ·  Danach: 20:15 Wetter").assertExists()
        assertEquals(listOf("Zeta News", "Sport Eins", "Alpha Info"), order())
        click("A–Z")
        assertEquals(listOf("Alpha Info", "Sport Eins", "Zeta News"), order())
        click("Sport")
        assertEquals(listOf("Sport Eins"), order())
        rule.onAllNodesWithText("☆ Merken").onFirst().performClick()
        click("Favoriten (1)")
        assertEquals(listOf("Sport Eins"), order())
        click("Sport Eins")
        assertEquals(listOf("Sport Eins"), played)
    }

    @Test
    fun moveHideAndUnhide() {
        show()
        menu("Alpha Info")
        click("▲ Nach oben")
        assertEquals(listOf("Zeta News", "Alpha Info", "Sport Eins"), order())
        menu("Sport Eins")
        click("🚫 Ausblenden")
        assertEquals(listOf("Zeta News", "Alpha Info"), order())
        click("👁 Ausgeblendete zeigen (1)")
        menu("Sport Eins")
        click("👁 Wieder einblenden")
        click("Ausgeblendete verbergen")
        assertEquals(listOf("Zeta News", "Alpha Info", "Sport Eins"), order())
    }

    @Test
    fun categoryMenuMovesRenamesAndHides() {
        show()
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        menu("Sport")
        click("▲ Nach oben")
        assert(top("Sport") < top("Nachrichten"))
        menu("Sport")
        click("✏️ Umbenennen")
        rule.onNode(hasSetTextAction()).performTextReplacement("Fußball")
        click("Speichern")
        click("Schließen")
        click("Fußball")
        assertEquals(listOf("Sport Eins"), order())
        menu("Fußball")
        click("🚫 Ausblenden")
        rule.onAllNodesWithText("Fußball").assertCountEquals(0)
    }

    @Test
    fun lockNeedsTheRightPinAndLockedChannelAsksBeforePlaying() {
        ParentalControl.setPin(app, "123456")
        show()
        menu("Sport Eins")
        click("🔒 FSK18 sperren")
        rule.onNodeWithText("Eltern-PIN").performTextInput("000000")
        click("Bestätigen")
        rule.onNodeWithText("Falsche PIN").assertExists()
        rule.onNodeWithText("Eltern-PIN").performTextInput("123456")
        click("Bestätigen")
        click("Sport Eins")
        rule.onNodeWithText("PIN eingeben").assertExists()
        assertEquals(emptyList<String>(), played)
        "123456".forEach { click(it.toString()) }
        assertEquals(listOf("Sport Eins"), played)
    }
}
