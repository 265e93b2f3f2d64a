package com.melnovio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Issue 14 item 6: the event bar's lowest levels. */
@RunWith(RobolectricTestRunner.class)
public class EventBarTest {

    @Test
    public void barHintIsRemovedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBar bar = new EventBar(activity);
        activity.setContentView(bar);
        bar.addEvent(new EventBar.EventItem("Connect to the drone", EventBar.EventItem.LEVEL_B_A_R));
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.removeEvent(new EventBar.EventItem("Connect to the drone", EventBar.EventItem.LEVEL_B_A_R));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotEquals(View.VISIBLE, bar.getVisibility());
    }
}
