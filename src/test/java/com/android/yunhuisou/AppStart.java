package com.android.yunhuisou;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as the launcher does (README's start command; no test, it asserts
 * nothing): the consent screen, OK, the main screen, its daily fetch from the stand-ins, then 查询
 * and the screen printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestHost.start();
        TestHost.freshInstall();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        System.out.println("consent screen: " + ((TextView) start.findViewById(R.id.linkyinsi)).getText()
                + " [" + ((TextView) start.findViewById(R.id.cancel)).getText() + "] ["
                + ((TextView) start.findViewById(R.id.ok)).getText() + "]");
        start.findViewById(R.id.ok).performClick();

        Set<Thread> before = TestHost.threads();
        Intent next = shadowOf(start).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestHost.joinStartedSince(before);
        main.findViewById(R.id.button3).performClick();

        System.out.println("main screen: " + ((TextView) main.findViewById(R.id.currentpage)).getText()
                + " updated " + ((TextView) main.findViewById(R.id.updatetime)).getText());
        ListView list = main.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < TestHost.rows(main); i++) {
            View row = rows.getView(i, null, list);
            System.out.println("  " + text(row, R.id.coupon_name) + " | " + text(row, R.id.acquire_coupon)
                    + " | " + text(row, R.id.coupon_description) + " | " + text(row, R.id.coupon_distance));
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
