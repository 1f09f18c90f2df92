/*
 * Drives StreakManager by writing its stored day numbers straight into Prefs and then reading the
 * streak back. Days are counted as whole days since the epoch, taken from the current time. The
 * first test covers the next day, the same day, a gap, a last day in the future, and the collected
 * flag. The second test stores an uptime and a boot time from a day earlier and checks that
 * onAppOpen keeps the streak.
 */
package com.tellevan.strategylibrary.gems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.library.zts.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** The daily streak: the next day adds one, the same day keeps it, a missed day (or a clock set back) starts again at one; collecting marks only today. */
@RunWith(RobolectricTestRunner.class)
public class StreakManagerTest {

    @Test
    public void streakFollowsTheDays() {
        StreakManager streaks = new StreakManager(null);
        // This is the same unit as the stored "last_day", so last_day = today - 1 means yesterday.
        long today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
        streaks.resetStreak();
        assertEquals(1, streaks.getStreakInfo().streakDays);

        streaks.setStreak(3, false);
        Prefs.set("last_day", today - 1);
        assertEquals(4, streaks.getStreakInfo().streakDays);
        // The streak is read twice on the same day; the second read must not add another day.
        assertEquals(4, streaks.getStreakInfo().streakDays);

        // A gap of two days breaks the streak, so it drops to 1.
        Prefs.set("last_day", today - 2);
        assertEquals(1, streaks.getStreakInfo().streakDays);
        streaks.setStreak(5, false);
        // A last day after today also restarts the streak, giving 1 rather than 6.
        Prefs.set("last_day", today + 1);
        assertEquals(1, streaks.getStreakInfo().streakDays);

        assertFalse(streaks.getStreakInfo().collectedToday);
        streaks.setCollectedToday();
        assertTrue(streaks.getStreakInfo().collectedToday);
        Prefs.set("collected_day", today - 1);
        // The flag only holds when "collected_day" is today; writing yesterday clears it.
        assertFalse(streaks.getStreakInfo().collectedToday);
    }

    /** A restart of the phone (its time since boot starts again, the wall clock goes on) keeps the streak. */
    @Test
    public void aRestartKeepsTheStreak() {
        StreakManager streaks = new StreakManager(null);
        streaks.setStreak(3, true);
        // the last opening: an hour after a boot a day ago
        Prefs.set("last_realtime", TimeUnit.HOURS.toMillis(1));
        // The boot was a day ago and the last opening came an hour after it, so that opening was
        // about 23 hours ago.
        Prefs.set("last_boot_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        streaks.onAppOpen();
        assertEquals(3, streaks.getStreakInfo().streakDays);
    }
}
