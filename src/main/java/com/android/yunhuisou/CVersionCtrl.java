/*
 * Queries a remote page for the newest app version and its download location, and reads the
 * installed version from the package manager. GetNewestVersion posts a fixed form to the address
 * from BuildUrl, scrapes two table cells out of the returned HTML and stores them in
 * strNewestVersion and strPath. GetNewestPath only returns what that call stored, so it yields
 * null until a GetNewestVersion run has found a path. Each of the three fields acts as a cache:
 * once it is non-empty, its getter returns it without repeating the work.
 */
package com.android.yunhuisou;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CVersionCtrl {
    // 获取当前版本信息
    public static final String strVersionHost = "version-server.example";
    /**
     * Stays null after a failed or unparsable request, so the next GetNewestVersion call tries
     * again.
     */
    public String strNewestVersion; // 最新版本
    public String strPath; // 下载地址
    public String strCurVersion; // 当前版本

    /**
     * 拼接Url
     * @return 地址
     */
    public String BuildUrl()
    {
        return String.format("%s/%s", "https://" + strVersionHost, "index.php?w=soo&t=20210906-160527");

    }


    /**
     * 获取最新版本号 (需要在后台线程中执行)
     * @return 版本号，null表示失败
     */
    public String GetNewestVersion() {
        // 只发生一次请求
        if (strNewestVersion != null && strNewestVersion.length() > 0)
        {
            return strNewestVersion;
        }

        try {
            // 配置超时时间
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .pingInterval(3, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();

            // 传入参数
            FormBody.Builder fb = new FormBody.Builder();
            fb.add("time", "1732");
            fb.add("name", "version");
            fb.add("tips", "输入key");
            fb.add("tits", "---0---");
            fb.add("button", "立即查询");
            final FormBody requestBody = fb.build();

            // 访问数据
            String url = BuildUrl();
            final Request requestData = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            Call call = client.newCall(requestData);

            // 解析版本号
            Response response = call.execute();
            // A non-2xx reply falls through to close the response and return null, leaving the
            // fields as they were.
            if (response.isSuccessful()) {
                String strItem1 = "<td data-label=\"value\">";
                String strItem2 = "<td data-label=\"path\">";
                String strEnd = "</td>";
                String strResponse = response.body().string();
                // Each value is the text between its marker and the first following </td>; e.g. a
                // body containing <td data-label="value">2.1.0</td> gives 2.1.0. A missing marker
                // or end tag leaves that field unchanged.
                int ipos1 = strResponse.indexOf(strItem1);
                if (ipos1 > 0)
                {
                    int ipos2 = strResponse.indexOf(strEnd, ipos1);
                    if (ipos2 > 0)
                    {
                        strNewestVersion = strResponse.substring(ipos1 + strItem1.length(), ipos2);
                    }
                }
                // 下载地址
                ipos1 = strResponse.indexOf(strItem2);
                if (ipos1 > 0)
                {
                    int ipos2 = strResponse.indexOf(strEnd, ipos1);
                    if (ipos2 > 0)
                    {
                        strPath = strResponse.substring(ipos1 + strItem2.length(), ipos2);
                    }
                }
                // Can still be null when the page lacked the value cell, even if strPath was set
                // just above.
                return strNewestVersion;
            }
            response.close();
        }
        catch (Exception ex)
        {
            // Timeouts, connection failures and body-read errors all end here and make the method
            // return null.
            Log.e("GetNewestVersion", ex.toString());
        }
        return null;
    }

    /**
     *  下载新版本
     * @return 地址
     */
    public String GetNewestPath() {
        if (strPath != null && strPath.length() > 0)
        {
            return strPath;
        }
        return null;
    }

    /**
     * 获取当前版本号
     * @param context 上下文
     * @return 版本号
     */
    public String GetCurVersion(Context context)
    {
        if (strCurVersion != null && strCurVersion.length() > 0)
        {
            return strCurVersion;
        }

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // versionName is null when the manifest sets none; the cache then stays empty and the
            // lookup repeats on the next call.
            strCurVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return strCurVersion;
    }
}
