/*
 * Drives AppRater through repeated launches on a Robolectric activity and counts prompts by the
 * dialogs Robolectric records as shown. To meet the day rule, the tests move the stored
 * first-launch time back. Answers are clicks on the buttons of the latest alert dialog.
 */
package in.dalnelio.bmr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import in.dalnelio.bmr.util.AppRater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);

    /** Launches the app a number of times, and tells how many prompts have been shown in all. */
    private int launch(int times) {
        for (int i = 0; i < times; i++)
            AppRater.app_launched(activity);
        // The count is cumulative over the whole test, so each assert states the total so far, not
        // the prompts from this batch alone.
        return ShadowDialog.getShownDialogs().size();
    }

    private void installedDaysAgo(int days) {
        // Overwrites the stored first-launch time; since the value is nonzero, app_launched keeps
        // it.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - days * 24L * 60 * 60 * 1000).apply();
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The dialog passes the click to its listener through the main looper. Idling the looper
        // makes the preference write or the store launch happen before the asserts.
        Host.idle();
    }

    @Test
    public void promptsOnceBothThresholdsAreReached() {
        assertEquals(0, launch(7));
        installedDaysAgo(2);
        // Eighth launch: the count passes, but two days is less than three.
        assertEquals(0, launch(1));
        installedDaysAgo(4);
        assertEquals(1, launch(1));
    }

    @Test
    public void rateOpensTheStoreAndEndsThePrompts() {
        installedDaysAgo(4);
        assertEquals(1, launch(7));
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=in.dalnelio.bmr", store.getDataString());
        assertEquals(1, launch(10));
    }

    @Test
    public void noThanksEndsThePromptsAndLaterDefersThem() {
        installedDaysAgo(4);
        assertEquals(1, launch(7));
        answer(DialogInterface.BUTTON_NEUTRAL);
        // Remind me later zeroed the count, so six more launches only reach 6, and the seventh
        // brings the second prompt.
        assertEquals(1, launch(6));
        assertEquals(2, launch(1));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, launch(10));
    }
}
