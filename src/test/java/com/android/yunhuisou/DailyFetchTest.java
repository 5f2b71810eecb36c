package com.android.yunhuisou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.File;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 3: the main screen's first start and the daily fetch from the coupon server. */
@RunWith(RobolectricTestRunner.class)
public class DailyFetchTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        TestHost.freshInstall();
        prefs = TestHost.settings();
    }

    @Test
    public void firstStartCopiesDatabaseThenFetchesEveryCityAndSecondStartFetchesNothing() throws Exception {
        Set<Thread> before = TestHost.threads();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(new File(DBManager.DB_PATH_NAME).exists());
        assertEquals("false", prefs.getString("firsttimeuse", null));
        assertEquals("Coupons1", prefs.getString("showtable", null));
        assertEquals(" 第 1 页/总 1 页 ", ((TextView) activity.findViewById(R.id.currentpage)).getText().toString());

        TestHost.joinStartedSince(before);
        // Every city of CityInfo, the 35 of 110100 over two pages of 30.
        assertEquals(35, TestHost.count("select count(*) from Coupons1 where divisionCd = '110100'"));
        assertEquals(52, TestHost.count("select count(*) from Coupons1"));
        assertTrue(prefs.getBoolean("lastupdateok", false));
        long stamped = prefs.getLong("lastupdateoktime", 0);
        assertTrue(stamped > 0);
        assertEquals("Coupons1", prefs.getString("showtable", null));
        assertEquals("Coupons2", prefs.getString("freshtable", null));

        TestHost.startMain();
        assertEquals(0, TestHost.count("select count(*) from Coupons2"));
        assertEquals(stamped, prefs.getLong("lastupdateoktime", 0));
    }

    @Test
    public void interruptedFetchResumesAtTheSavedCity() throws Exception {
        prefs.edit().putString("firsttimeuse", "false").putString("showtable", "Coupons1")
                .putString("freshtable", "Coupons2").putBoolean("lastupdateok", false)
                .putInt("lastupdatecityindex", 3).commit();
        TestHost.startMain();

        // CityInfo lists 110100, 310100, 330100, 440100, 440300: the fourth on were fetched.
        assertEquals(8, TestHost.count("select count(*) from Coupons2"));
        assertEquals(0, TestHost.count("select count(*) from Coupons2 where divisionCd in ('110100', '310100', '330100')"));
        assertTrue(prefs.getBoolean("lastupdateok", false));
        assertEquals(0, prefs.getInt("lastupdatecityindex", -1));
        assertEquals("Coupons2", prefs.getString("showtable", null));
        assertEquals("Coupons1", prefs.getString("freshtable", null));
        assertFalse(prefs.getLong("lastupdateoktime", 0) == 0);
    }
}
