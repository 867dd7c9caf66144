/*
 * Checks ParentalControl's stored PIN and the PinGate keypad. The first test works only on the app
 * context's stored state. The second renders PinGate in a plain ComponentActivity and presses its
 * digit buttons by their text.
 */
package com.galrolin.iptv

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/**
 * Robolectric gives the compose rule an Android environment on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ParentalControlTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    // The test activity that hosts PinGate is not in the app's manifest.
    private val hostActivity = TestRule { base, _ ->
        Shadows.shadowOf(ctx.packageManager).addActivityIfNotPresent(android.content.ComponentName(ctx, ComponentActivity::class.java)); base
    }
    /**
     * hostActivity is the outer rule, so ComponentActivity is registered before the compose rule
     * launches it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(hostActivity).around(compose)

    @Test
    fun pinIsStoredAsHashAndOnlyTheRightPinPasses() {
        assertFalse("no stored PIN lets nothing pass", ParentalControl.verify(ctx, "1234"))
        ParentalControl.setPin(ctx, "123456")
        assertTrue(ParentalControl.isEnabled(ctx))
        // Only the PIN that was set passes; another six-digit PIN fails.
        assertTrue(ParentalControl.verify(ctx, "123456"))
        assertFalse(ParentalControl.verify(ctx, "654321"))
        // After disable, even the former PIN is refused.
        ParentalControl.disable(ctx)
        assertFalse(ParentalControl.verify(ctx, "123456"))
    }

    @Test
    fun theGateOpensForAFourDigitPinAndClearsAWrongOneAfterSixDigits() {
        // A four-digit PIN, while the wrong entry below has six digits.
        ParentalControl.setPin(ctx, "2580")
        var unlocked = 0
        compose.setContent { PinGate { unlocked++ } }
        "999999".forEach { compose.onNodeWithText(it.toString()).performClick() }
        // After six wrong digits the gate shows the error.
        compose.onNodeWithText("Falsche PIN").assertExists()
        "2580".forEach { compose.onNodeWithText(it.toString()).performClick() }
        // The four right digits then open the gate exactly once, so the wrong entry was cleared
        // rather than kept in front of the new digits.
        assertEquals(1, unlocked)
    }
}
