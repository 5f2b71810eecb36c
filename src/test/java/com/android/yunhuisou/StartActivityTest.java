package com.android.yunhuisou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the privacy consent screen that the launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = TestHost.settings();
    }

    @Test
    public void firstStartShowsConsentAndOkOpensMainActivity() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView link = activity.findViewById(R.id.linkyinsi);
        assertEquals("隐私政策", link.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.ok).performClick();

        assertEquals(1, prefs.getInt("opentimes", -1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelStoresZeroAndExits() {
        prefs.edit().putInt("opentimes", 0).commit();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("exit 0", TestHost.exitOf(() -> activity.findViewById(R.id.cancel).performClick()));
        assertEquals(0, prefs.getInt("opentimes", -1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterStartSkipsConsentAndCountsTheStart() {
        prefs.edit().putInt("opentimes", 3).commit();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertEquals(4, prefs.getInt("opentimes", -1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
