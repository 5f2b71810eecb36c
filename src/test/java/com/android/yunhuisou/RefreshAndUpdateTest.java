package com.android.yunhuisou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 6 and 8: refreshing one city from the coupon server, and the version server's update. */
@RunWith(RobolectricTestRunner.class)
public class RefreshAndUpdateTest {
    private MainActivity activity;
    private Process newer;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        TestHost.freshInstall();
        TestHost.fetchedToday(System.currentTimeMillis());
    }

    @After
    public void tearDown() throws Exception {
        if (newer != null) {
            newer.destroy();
        }
        TestHost.start();
    }

    @Test
    public void refreshStoresThatCityInTheShownTableAndListsIt() throws Exception {
        activity = TestHost.startMain();
        ((TextView) activity.findViewById(R.id.inputcity)).setText("上海");
        Set<Thread> before = TestHost.threads();
        activity.findViewById(R.id.refresh).performClick();
        TestHost.joinStartedSince(before);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(7, TestHost.count("select count(*) from Coupons1 where divisionCd = '310100'"));
        assertEquals(7, TestHost.count("select count(*) from Coupons1"));
        assertEquals(7, TestHost.rows(activity));
        assertEquals(" 第 1 页/总 1 页 ", ((TextView) activity.findViewById(R.id.currentpage)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refreshReturnsTheClickAtOnceWhileTheServerIsUnreachable() throws Exception {
        activity = TestHost.startMain();
        ((TextView) activity.findViewById(R.id.inputcity)).setText("上海");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Set<Thread> before = TestHost.threads();
        long start = System.currentTimeMillis();
        activity.findViewById(R.id.refresh).performClick();

        assertTrue(System.currentTimeMillis() - start < 2000);
        TestHost.joinStartedSince(before);
        assertEquals(0, TestHost.count("select count(*) from Coupons1"));
    }

    @Test
    public void refreshWithoutCityShowsTheNoticeAndFetchesNothing() throws Exception {
        activity = TestHost.startMain();
        activity.findViewById(R.id.refresh).performClick();

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请指定需要刷新的城市名称。", shadowOf(notice).getMessage().toString());
        assertEquals(0, TestHost.count("select count(*) from Coupons1"));
        assertEquals(0, TestHost.rows(activity));
    }

    @Test
    public void newerVersionTurnsTheNextClickIntoTheUpdateDialog() throws Exception {
        assertEquals("https://version-server.example/index.php?w=soo&t=20210906-160527", new CVersionCtrl().BuildUrl());
        File versions = new File("target/versions-newer.tsv");
        Files.write(versions.toPath(), "name\tvalue\tpath\nversion\tV1.24\thttps://downloads.example/V1.24.apk\n"
                .getBytes(StandardCharsets.UTF_8));
        newer = TestHost.start(versions.getPath());
        activity = TestHost.startMain();
        activity.findViewById(R.id.button3).performClick();

        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到新版本:V1.24。", shadowOf(update).getMessage().toString());
        assertEquals("下载链接为：https://downloads.example/V1.24.apk",
                ((TextView) shadowOf(update).getView()).getText().toString());
        assertEquals("exit 0", TestHost.exitOf(() -> {
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }));
    }
}
