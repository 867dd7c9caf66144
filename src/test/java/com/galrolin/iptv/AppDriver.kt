package com.galrolin.iptv

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.galrolin.iptv.stubs.Stubs
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the main looper, moving the device clock on by [stepMs] each round (the player's waits follow that clock),
 * until [cond] holds; fails after [timeoutMs] of real time.
 */
fun idleUntil(what: String, timeoutMs: Long = 20_000L, stepMs: Long = 0L, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS); Thread.sleep(20)
    }
}

/** Drives MainActivity as a user would: texts are clicked and fields typed into, waiting for the app's own loading. */
class AppDriver(val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    val activity: MainActivity get() = rule.activity

    fun has(text: String, substring: Boolean = true): Boolean =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** The texts on screen, input fields in brackets. */
    fun screenTexts(): List<String> {
        val texts = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.children.forEach(::walk)
        }
        // A dialog or popup is a root of its own beside the activity's.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return texts
    }

    fun waitFor(text: String, timeoutMs: Long = 20_000L): SemanticsNodeInteraction {
        try { rule.waitUntil(timeoutMs) { has(text) } }
        catch (e: ComposeTimeoutException) { throw AssertionError("\"$text\" not shown; the screen shows: ${screenTexts()}", e) }
        return rule.onAllNodesWithText(text, substring = true).onFirst()
    }

    fun click(text: String) { waitFor(text).performClick(); rule.waitForIdle() }

    fun longClick(text: String) { waitFor(text).performTouchInput { longClick() }; rule.waitForIdle() }

    /** Types into the input field labelled exactly [label]; with an empty label, into the first input field. */
    fun type(label: String, value: String) {
        waitFor(label)
        rule.onAllNodes(if (label.isEmpty()) hasSetTextAction() else hasSetTextAction() and hasText(label)).onFirst().performTextReplacement(value); rule.waitForIdle()
    }

    /** Profile picker -> pairing screen, with the default profile. */
    fun chooseProfile(name: String = "Standard") { click(name); waitFor("Gerät koppeln") }

    /** Enters the player id and pairing password the screen shows on the stand-in panel's site, with its demo line. */
    fun registerOnPanel(security: String? = null) {
        Stubs.catalogue!!.register(CredStore.playerId(activity), CredStore.pairingPw(activity), security)
    }

    /** Direct Xtream login against the running Xtream stand-in; ends on the loaded home (Live TV). */
    fun loginDirect(user: String = "demo", pass: String = "demo123") {
        chooseProfile()
        type("Server-URL", Stubs.xtreamUrl!!)
        type("Benutzername", user)
        type("Passwort", pass)
        click("Anmelden")
        waitFor("Alle Kanäle")
    }
}
