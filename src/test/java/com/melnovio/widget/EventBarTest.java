/*
 * Each test makes an EventBar the whole content of a fresh activity and adds and removes
 * EventItems. Items are removed with a new EventItem of the same text and level, so the bar has to
 * match them by value. The tests run the main looper for 100 ms wherever a hide may still be
 * queued.
 */
package com.melnovio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The event bar: its lowest levels (issue 14 item 6), a hide still pending and the list fragment (issue 26). */
@RunWith(RobolectricTestRunner.class)
public class EventBarTest {

    /**
     * Placing the bar in a live activity lets its visibility and layout change as they would on
     * screen.
     */
    private static EventBar shownBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBar bar = new EventBar(activity);
        activity.setContentView(bar);
        return bar;
    }

    @Test
    public void barHintIsRemovedAgain() {
        EventBar bar = shownBar();
        bar.addEvent(new EventBar.EventItem("Connect to the drone", EventBar.EventItem.LEVEL_BAR_ONLY));
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.removeEvent(new EventBar.EventItem("Connect to the drone", EventBar.EventItem.LEVEL_BAR_ONLY));
        // The 100 ms let a queued hide run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void eventAddedAgainWhileItsHideIsPendingIsShown() {
        EventBar bar = shownBar();
        bar.addEvent(new EventBar.EventItem("Low battery", EventBar.EventItem.LEVEL_INFO));
        bar.removeEvent(new EventBar.EventItem("Low battery", EventBar.EventItem.LEVEL_INFO));
        // The item is added again before the looper runs the hide that removal queued. That hide
        // must not blank the bar, which still shows the item's text.
        bar.addEvent(new EventBar.EventItem("Low battery", EventBar.EventItem.LEVEL_INFO));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Low battery", bar.getText().toString());
    }

    @Test
    public void eventsChangeBeforeTheListFragmentHasItsView() {
        EventBar bar = shownBar();
        // The list fragment exists but has no view yet, and adding then removing must still leave
        // getEvents empty.
        bar.createListFragment();
        bar.addEvent(new EventBar.EventItem("Low battery", EventBar.EventItem.LEVEL_INFO));
        bar.removeEvent(new EventBar.EventItem("Low battery", EventBar.EventItem.LEVEL_INFO));
        assertTrue(bar.getEvents().isEmpty());
    }
}
