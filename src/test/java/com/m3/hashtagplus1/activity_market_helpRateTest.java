/*
 * Drives activity_market_helpRate on a fake clock and checks its panel animation and closing
 * schedule. The advance helper moves the main looper forward in 10 ms steps, so each animation
 * frame runs in order instead of jumping straight to the end.
 */
package com.m3.hashtagplus1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class activity_market_helpRateTest {

    @Test
    public void panelFloatsUpTwiceThenTheScreenCloses() {
        // With the choreographer paused, frames fire only as looper time is advanced, so the
        // animation's progress follows advance exactly.
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_market_helpRate.class);
        activity_market_helpRate activity = Robolectric.buildActivity(activity_market_helpRate.class, intent).setup().get();
        View panel = activity.findViewById(R.id.activity_market_help_linerlayoutGestor_xjp);
        assertEquals(View.GONE, panel.getVisibility());

        // The cumulative timeline is 1000 ms shown, 2500 ms risen above -290 px and nearly
        // transparent, 2900 ms shown again and almost opaque (the second rise), 5600 ms hidden but
        // still open, and 6000 ms finishing.
        advance(1000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        advance(1500);
        assertTrue(panel.getTranslationY() < -290 && panel.getAlpha() < 0.05f);
        advance(400);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(panel.getAlpha() > 0.9f);
        advance(2700);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());
        advance(400);
        assertTrue(activity.isFinishing());
    }

    private static void advance(long millis) {
        // Each 10 ms idle step lets the delayed posts and animation frames due in that slice run.
        // 1500 ms, for example, takes 150 steps.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
