/*
 * Exercises the channel list against the test station resources: what the list shows, what a tap
 * stores and opens, and where the footer appears and leads. It also checks the record button for a
 * recorded station. Robolectric only records started activities and services, so the helpers build
 * RadioActivity from the recorded intent, and Host runs its service.
 */
package in.dalnelio.bmr;

import static in.dalnelio.bmr.Host.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    /**
     * setup runs create, start and resume, so onResume has already set the footer before any test
     * acts.
     */
    private final ActivityController<SlidingTabActivity> controller = Robolectric.buildActivity(SlidingTabActivity.class).setup();
    private final SlidingTabActivity list = controller.get();

    /** Taps a station and opens the screen that the tap asks for, as Android would. */
    private RadioActivity choose(int position) {
        ListView stations = list.findViewById(R.id.channelList);
        // Fires the list's item click listener for that position, as a real tap would.
        shadowOf(stations).performItemClick(position);
        return opened();
    }

    private RadioActivity opened() {
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Checks that the intent targets RadioActivity, then builds the screen with that same
        // intent, extras included.
        assertEquals(RadioActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RadioActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheStations() {
        ListView stations = list.findViewById(R.id.channelList);
        assertEquals(3, stations.getAdapter().getCount());
        assertEquals("Live One", stations.getAdapter().getItem(0));
        assertEquals("Recorded Hits", stations.getAdapter().getItem(2));
    }

    @Test
    public void choosingAStationPlaysIt() {
        // Registered before the tap so that the MediaPlayer used by RadioService can prepare the
        // second station's URL.
        Host.playable("http://localhost:8000/stream/2");
        RadioActivity player = choose(1);
        assertEquals("http://localhost:8000/stream/2", pref().GetCurrentSongURL());
        assertEquals("http://localhost:8000/logo/2", pref().GetCurrentImageUrl());
        assertEquals(1, pref().GetCurrentSongIndex());
        assertFalse(pref().GetIsRecordedStream());
        assertEquals("Live Two", ((TextView) player.findViewById(R.id.songTitle)).getText().toString());
        Host.start(RadioService.class);
        assertEquals("playing", pref().GetPlayerStatus());
    }

    @Test
    public void footerReturnsToThePlayerWithoutRestart() {
        TextView footer = list.findViewById(R.id.footer);
        // Hidden at first because the default status "Stopped" matches "stopped" when case is
        // ignored.
        assertEquals(View.GONE, footer.getVisibility());
        pref().SetCurrentSongTitle("Live One");
        pref().SetPlayerStatus("playing");
        // Pausing and resuming runs onResume again, which reads the new status and title.
        controller.pause().resume();
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("Live One", footer.getText().toString());
        footer.performClick();
        opened();
        // The footer path must leave the running player alone, so no service start may be
        // recorded.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void recordedStationHasNoRecordButton() {
        RadioActivity player = choose(2);
        assertTrue(pref().GetIsRecordedStream());
        // Accepts either GONE or INVISIBLE, so the test doesn't tie the layout to one of them.
        assertTrue(player.findViewById(R.id.btnRecord).getVisibility() != View.VISIBLE);
    }
}
