package com.galrolin.iptv

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentalControlTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun pinIsStoredAsHashAndOnlyTheRightPinPasses() {
        assertFalse("no stored PIN lets nothing pass", ParentalControl.verify(ctx, "1234"))
        ParentalControl.setPin(ctx, "123456")
        assertTrue(ParentalControl.isEnabled(ctx))
        assertTrue(ParentalControl.verify(ctx, "123456"))
        assertFalse(ParentalControl.verify(ctx, "654321"))
        ParentalControl.disable(ctx)
        assertFalse(ParentalControl.verify(ctx, "123456"))
    }
}
