/*
 * Checks that starting the app sets first-start preference defaults, that the launch counter stops
 * at ten, and that values already stored are kept.
 */
package com.syritro.crushify;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** [build]: AppClass.onCreate's first-start defaults and launch counter. */
public class AppClassTest extends StubTest {

    @Test
    public void openCountsUpToTenAndDefaultsAreSetOnlyWhenMissing() {
        AppClass app = (AppClass) RuntimeEnvironment.getApplication();
        // The application's start has already run once here, so the counter reads 1.
        assertEquals(1, AppClass.preferences.getInt("OPEN", 0));
        assertEquals("0", AppClass.preferences.getString("SORT3", null));
        assertEquals("1", AppClass.preferences.getString("WORLD", null));

        AppClass.preferences.edit().putString("SORT1", "5").putString("WORLD", "0").apply();
        // Twelve more calls would reach 13 without a cap, and 10 is expected; the SORT1 and WORLD
        // values written just before must survive.
        for (int i = 0; i < 12; i++) app.updateOpenThing();
        assertEquals(10, AppClass.preferences.getInt("OPEN", 0));
        assertEquals("5", AppClass.preferences.getString("SORT1", null));
        assertEquals("0", AppClass.preferences.getString("WORLD", null));
    }
}
