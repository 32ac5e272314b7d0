/*
 * Robolectric tests that drive MTFPAchievement against a started BootActivity and read back the
 * MTFPAchievementEvent it records for each call. Every call is followed by next, which runs the
 * main looper and expects exactly one new event. The first parameter tells which kind of answer an
 * event is. In these tests it is 2 for an unlock, 4 for one achievement's state and 3 for a load.
 * A failure of an unlock or a load is kind 1, with its status code as the second parameter.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AchievementTest {
    private BootActivity activity;
    private MTFPAchievement achievements;

    @Before
    public void start() {
        // setup runs create, start and resume, so the activity's client is already connected when
        // MTFPAchievement is built around it.
        activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        achievements = new MTFPAchievement(activity, activity.getApiClient());
        // Cleared after setup so the lifecycle notifications recorded while building the activity
        // are not counted by next.
        Engine.clear();
    }

    private MTFPEvent next() {
        // Results come back through callbacks posted to the main looper, so the looper is idled
        // before the recorded events are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<MTFPEvent> events = Engine.events("MTFPAchievementEvent");
        assertEquals(1, events.size());
        // Clearing here lets each later call to next count only its own event.
        Engine.clear();
        return events.get(0);
    }

    @Test
    public void unlockedAchievementIsReportedUnlocked() {
        achievements.unlockAchievement("achievement_first_win");
        MTFPEvent unlocked = next();
        assertEquals(2, unlocked.getIntegerParameter(0));
        assertEquals(0, unlocked.getIntegerParameter(1));

        achievements.getAchievement("achievement_first_win");
        MTFPEvent state = next();
        assertEquals(4, state.getIntegerParameter(0));
        // The second parameter of a state event is whether the achievement is unlocked, true here
        // because of the unlock just before.
        assertTrue(state.getBooleanParameter(1));

        achievements.loadAchievement();
        assertEquals(3, next().getIntegerParameter(0));

        achievements.showAchievement();
        // The achievements screen is started for a result under REQUEST_ACHIEVEMENTS, the code
        // that onActivityResult later hands back to the engine.
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MTFPJNI.REQUEST_ACHIEVEMENTS, shown.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
    }

    @Test
    public void cacheFollowsUnlocksByIdAndFailuresCarryTheirStatus() {
        achievements.getAchievement("achievement_collector");
        // The cache tracks state per id: false before the unlock, true for the same id afterwards,
        // and false, not an error, for an id never seen.
        assertFalse(next().getBooleanParameter(1));
        achievements.unlockAchievement("achievement_collector");
        next();
        achievements.getAchievement("achievement_collector");
        assertTrue(next().getBooleanParameter(1));
        achievements.getAchievement("not_an_achievement");
        assertFalse(next().getBooleanParameter(1));

        // Unlocking an unknown id fails as kind 1 with status 3001 in its second parameter.
        achievements.unlockAchievement("not_an_achievement");
        MTFPEvent unknown = next();
        assertEquals(1, unknown.getIntegerParameter(0));
        assertEquals(3001, unknown.getIntegerParameter(1));

        // Disconnecting the shared client makes the next load fail, and the failure is still
        // reported, as kind 1 with status 2, rather than being dropped.
        activity.getApiClient().disconnect();
        achievements.loadAchievement();
        MTFPEvent disconnected = next();
        assertEquals(1, disconnected.getIntegerParameter(0));
        assertEquals(2, disconnected.getIntegerParameter(1));
    }

    /** A successful load of these achievements, of which only the one named unlocked is unlocked. */
    private static Achievements.LoadAchievementsResult loaded(List<String> ids, String unlocked) {
        List<Achievement> list = new ArrayList<>();
        for (String id : ids) {
            // Each Achievement is built reflectively with its id and STATE_UNLOCKED when it
            // matches unlocked, otherwise STATE_REVEALED; passing null leaves every one revealed.
            list.add(ReflectionHelpers.callConstructor(Achievement.class, ClassParameter.from(String.class, id),
                    ClassParameter.from(int.class, id.equals(unlocked) ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED)));
        }
        final AchievementBuffer buffer = ReflectionHelpers.callConstructor(AchievementBuffer.class, ClassParameter.from(List.class, list));
        return new Achievements.LoadAchievementsResult() {
            public AchievementBuffer getAchievements() {
                return buffer;
            }

            public Status getStatus() {
                // STATUS_OK makes the load read as successful.
                return new Status(GamesStatusCodes.STATUS_OK);
            }
        };
    }

    @Test
    public void loadsLongerOrShorterThanTheCacheKeepEveryCachedState() {
        // Asking for one id first puts it in the cache before any load arrives.
        achievements.getAchievement("achievement_collector");
        next();
        // This load lists more achievements than the cache holds, including one never seen, and
        // marks the cached id unlocked; the event it produces has true as its second parameter.
        achievements.onAchievementsLoaded(loaded(Arrays.asList("achievement_first_win", "achievement_ten_wins",
                "achievement_collector", "achievement_published_later"), "achievement_collector"));
        assertTrue(next().getBooleanParameter(1));
        // A later load listing only one other achievement, with none unlocked, must not reset the
        // cached unlock, so its event still carries true.
        achievements.onAchievementsLoaded(loaded(Arrays.asList("achievement_first_win"), null));
        assertTrue(next().getBooleanParameter(1));
    }
}
