package com.galrolin.iptv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.galrolin.iptv.stubs.Stubs
import com.galrolin.iptv.stubs.StubsRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start (not a test: surefire runs it only when named, `-Dtest=StartApp`): launches the real
 * MainActivity in Robolectric against the stand-ins, performs the steps given in -Dsteps (separated by ";;"),
 * then writes target/screen.png and target/screen.txt (the screen's texts).
 * Steps: click:TEXT · longclick:TEXT · scroll:TEXT (scrolls the list that holds TEXT to it) · type:LABEL=VALUE
 * (type:=VALUE: the first input field) · key:NAME (Back, Up, Down, Left, Right, Enter, Menu, PlayPause) · wait:TEXT ·
 * register (enters the shown player id and pairing password on the stand-in panel's site; register:SECURITY: an
 * encrypted line that opens with SECURITY).
 * In values, $XTREAM stands for the Xtream stand-in's URL.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class StartApp {
    private val stubs = StubsRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stubs).around(compose)

    private val keys = mapOf("Back" to Key.Back, "Up" to Key.DirectionUp, "Down" to Key.DirectionDown, "Left" to Key.DirectionLeft,
        "Right" to Key.DirectionRight, "Enter" to Key.DirectionCenter, "Menu" to Key.Menu, "PlayPause" to Key.MediaPlayPause)

    @Test
    fun run() {
        val app = AppDriver(compose)
        val steps = System.getProperty("steps").orEmpty().split(";;").map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            val arg = step.substringAfter(':', "").replace("\$XTREAM", Stubs.xtreamUrl.orEmpty())
            println("> $step")
            when (step.substringBefore(':')) {
                "click" -> app.click(arg)
                "longclick" -> app.longClick(arg)
                "scroll" -> {
                    val lists = compose.onAllNodes(hasScrollToNodeAction())
                    check(lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(hasText(arg, substring = true)) }.isSuccess }) {
                        "\"$arg\" is in no list; the screen shows: ${app.screenTexts()}" }
                }
                "type" -> app.type(arg.substringBefore('='), arg.substringAfter('='))
                "wait" -> app.waitFor(arg)
                "key" -> if (arg == "Back") compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
                         else compose.onRoot().performKeyInput { pressKey(keys.getValue(arg)) }
                "register" -> app.registerOnPanel(arg.ifEmpty { null })
                else -> error("unknown step: $step")
            }
            compose.waitForIdle()
        }
        Thread.sleep(1_000L); compose.waitForIdle()
        val out = File("target").apply { mkdirs() }
        val shot = compose.runOnUiThread<Bitmap> {
            val root = compose.activity.window.decorView
            Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        }
        File(out, "screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "screen.txt").writeText(app.screenTexts().joinToString("\n") + "\n")
    }
}
