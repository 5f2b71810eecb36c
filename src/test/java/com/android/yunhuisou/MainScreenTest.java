package com.android.yunhuisou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 4, 5, 7, 9 and 10 on the main screen, its coupons put in the shown table by the app. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private SharedPreferences prefs;
    private long fetchedAt;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        TestHost.freshInstall();
        prefs = TestHost.settings();
        fetchedAt = System.currentTimeMillis();
        TestHost.fetchedToday(fetchedAt);
    }

    private void insert(String cityCd, String id, String name, String quota, String scene) throws Exception {
        JSONObject coupon = new JSONObject().put("couponId", id).put("couponNm", name).put("couponType", 1)
                .put("couponThumbnail", "https://content.95516.com/thumb/" + id + ".png")
                .put("couponQuota", quota).put("brandNms", "商户").put("productNms", name)
                .put("couponQuotaLow", 0).put("couponQuotaUseOut", 0)
                .put("couponValidTime", "2026.12.01-2026.12.31").put("updTs", "2026-12-01 08:00:00")
                .put("couponScene", scene).put("launchBankNm", "银行").put("couponQuotaPercent", quota);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH_NAME, null);
        activity.insertCouponShowTable(coupon, db, cityCd);
        db.close();
    }

    private void insertMany(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            insert("110100", "N" + i, "优惠" + i, "剩余" + i + "张", "餐饮美食");
        }
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void search(String city, String keyword, String without, boolean notZero, boolean unique, String num) {
        type(R.id.inputcity, city);
        type(R.id.inputkeyword, keyword);
        type(R.id.inputwithoutkeywork, without);
        type(R.id.inputNum, num);
        ((CheckBox) activity.findViewById(R.id.notzerocouponcheckbox)).setChecked(notZero);
        ((CheckBox) activity.findViewById(R.id.unique)).setChecked(unique);
        click(R.id.button3);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int rows() {
        return TestHost.rows(activity);
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.currentpage)).getText().toString();
    }

    private View row(int position) {
        ListView list = activity.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void searchNarrowsByCityKeywordsQuantityAndCoupon() throws Exception {
        activity = TestHost.startMain();
        insert("110100", "A", "美食满100减20", "剩余10张", "餐饮美食");
        insert("110100", "B", "超市满50减10", "已抢完", "商超便利");
        insert("110100", "C", "加油满200减30", "不可用", "加油出行");
        insert("310100", "D", "咖啡满30减8", "剩余5张", "餐饮美食");
        insert("110100", "S", "通用满20减5", "剩余9张", "全国通用");
        insert("310100", "S", "通用满20减5", "剩余9张", "全国通用");

        search("", "", "", false, false, "");
        assertEquals(6, rows());
        search("北京", "", "", false, false, "");
        assertEquals(4, rows());
        assertEquals("北京市, 餐饮美食", rowText(0, R.id.coupon_distance));
        search("", "餐饮", "", false, false, "");
        assertEquals(2, rows());
        search("北京", "满", "美食", false, false, "");
        assertEquals(3, rows());
        search("", "", "", true, false, "");
        assertEquals(4, rows());
        search("", "", "", false, true, "");
        assertEquals(5, rows());
        search("北京", "美食", "", true, true, "");
        assertEquals(1, rows());
        assertEquals(" 第 1 页/总 1 页 ", label());
    }

    @Test
    public void rowsPerPageFallsBackToTenUnlessAPositiveNumber() throws Exception {
        activity = TestHost.startMain();
        insertMany(12);
        for (String num : new String[] {"", "abc", "0", "-3"}) {
            search("", "", "", false, false, num);
            assertEquals(num, 10, rows());
            assertEquals(num, " 第 1 页/总 2 页 ", label());
        }
        search("", "", "", false, false, "5");
        assertEquals(5, rows());
        assertEquals(" 第 1 页/总 3 页 ", label());
    }

    @Test
    public void pagingStaysBetweenFirstAndLastPage() throws Exception {
        activity = TestHost.startMain();
        insertMany(12);
        search("", "", "", false, false, "5");
        click(R.id.uppage);
        assertEquals(" 第 1 页/总 3 页 ", label());
        assertEquals("优惠0", rowText(0, R.id.coupon_name));
        click(R.id.downpage);
        assertEquals(" 第 2 页/总 3 页 ", label());
        assertEquals("优惠5", rowText(0, R.id.coupon_name));
        click(R.id.downpage);
        click(R.id.downpage);
        assertEquals(" 第 3 页/总 3 页 ", label());
        assertEquals(2, rows());
        click(R.id.uppage);
        assertEquals(" 第 2 页/总 3 页 ", label());
    }

    @Test
    public void aboutShowsVersionAndUpdateTime() throws Exception {
        activity = TestHost.startMain();
        click(R.id.about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = (TextView) shadowOf(dialog).getCustomTitleView().findViewById(R.id.aboutversion);
        assertEquals("银行卡优惠券搜索版本：V1.23", title.getText().toString());
        String about = ((TextView) shadowOf(dialog).getView().findViewById(R.id.about)).getText().toString();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fetchedAt);
        assertTrue(about, about.startsWith("当前数据更新时间：" + time));
        assertEquals(time, ((TextView) activity.findViewById(R.id.updatetime)).getText().toString());
    }

    @Test
    public void aboutBeforeAnyFetchShowsTheFirstRunText() throws Exception {
        prefs.edit().clear().commit();
        Set<Thread> before = TestHost.threads();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.about);
        TestHost.joinStartedSince(before);
        String about = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()
                .findViewById(R.id.about)).getText().toString();
        assertTrue(about, about.startsWith("当前数据更新时间：首次运行,正在获取数据。"));
    }

    @Test
    public void loadMoreAppendsEveryMatchingCoupon() throws Exception {
        activity = TestHost.startMain();
        insertMany(12);
        insert("310100", "D", "咖啡满30减8", "剩余5张", "餐饮美食");
        search("北京", "", "", false, false, "5");
        assertEquals(5, rows());
        activity.findViewById(R.id.loadMoreButton).performClick();
        assertEquals(17, rows());
        assertEquals("优惠0", rowText(5, R.id.coupon_name));
        assertEquals("优惠11", rowText(16, R.id.coupon_name));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rowShowsNameQuotaValidityCityAndScene() throws Exception {
        activity = TestHost.startMain();
        insert("310100", "A", "美食满100减20", "剩余10张", "餐饮美食");
        insert("440100", "B", "超市满50减10", "剩余3张", "");
        search("上海", "", "", false, false, "");
        assertEquals("美食满100减20", rowText(0, R.id.coupon_name));
        assertEquals("剩余10张", rowText(0, R.id.acquire_coupon));
        assertEquals("2026.12.01-2026.12.31", rowText(0, R.id.coupon_description));
        assertEquals("上海市, 餐饮美食", rowText(0, R.id.coupon_distance));
        // Glide loads the thumbnail from the coupon server's stand-in.
        ImageView icon = row(0).findViewById(R.id.coupon_icon);
        for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        search("广州", "", "", false, false, "");
        assertEquals("广州市", rowText(0, R.id.coupon_distance));
    }

    @Test
    public void leftoverCityIndexIsStoredSoTheNextStartReadsIt() throws Exception {
        prefs.edit().putInt("lastupdatecityindex", 3).commit();
        activity = TestHost.startMain();
        activity = TestHost.startMain();
        assertEquals(0, prefs.getInt("lastupdatecityindex", -1));
    }
}
