package com.android.yunhuisou;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

// 管理配置项
public class ConfigManager {
    /**
     * All types share this one preferences file, so key names must be unique. Reading a key as a
     * different type than it was stored throws ClassCastException.
     */
    private static final String StrConfigName = "yunhuisou";
    /**
     * 存储一个字符串型配置
     * @param context 上下文
     * @param strName 配置项
     * @param strContent 存储的内容
     * @return true 成功， false 失败
     */
    public static boolean SetValueString(Activity context, String strName, String strContent)
    {
        SharedPreferences msp = context.getSharedPreferences(StrConfigName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = msp.edit();
        editor.putString(strName, strContent);
        // commit() writes synchronously on the calling thread. Its result is ignored, so true is
        // returned even if the write failed.
        editor.commit();
        return true;
    }

    /**
     * 存储一个整型数据
     * @param context 上下文
     * @param strName 配置项
     * @param iVal  值
     * @return true 成功， false 失败
     */
    public static boolean SetValueInt(Activity context, String strName, int iVal)
    {
        SharedPreferences msp = context.getSharedPreferences(StrConfigName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = msp.edit();
        editor.putInt(strName, iVal);
        editor.commit();
        return true;
    }

    /**
     * 取一个字符串型配置
     * @param context 上下文
     * @param strName 配置项
     * @return 取得的内容
     */
    public static String GetValueString(Activity context, String strName) {
        SharedPreferences msp = context.getSharedPreferences(StrConfigName, Context.MODE_PRIVATE);
        // A missing key gives null.
        return msp.getString(strName, null);
    }

    /**
     * 取一个整形配置
     * @param context 上下文
     * @param strName 配置项
     * @return 取得的内容
     */
    public static int GetValueInt(Activity context, String strName) {
        SharedPreferences msp = context.getSharedPreferences(StrConfigName, Context.MODE_PRIVATE);
        // A missing key gives 0, which cannot be told apart from a stored 0.
        return msp.getInt(strName, 0);
    }

    /**
     * 存储一个长整型配置
     * @param context 上下文
     * @param strName 配置项
     * @param iVal  值
     * @return true 成功， false 失败
     */
    public static boolean SetValueLong(Activity context, String strName, long iVal)
    {
        SharedPreferences msp = context.getSharedPreferences(StrConfigName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = msp.edit();
        editor.putLong(strName, iVal);
        editor.commit();
        return true;
    }
    public static long GetValueLong(Activity context, String strName) {
        SharedPreferences msp = context.getSharedPreferences(StrConfigName, Context.MODE_PRIVATE);
        // A missing key gives 0.
        return msp.getLong(strName, 0);
    }

    public static boolean SetValueBoolean(Activity context, String strName, boolean is_true){
        SharedPreferences msp = context.getSharedPreferences(StrConfigName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = msp.edit();
        editor.putBoolean(strName, is_true);
        editor.commit();
        return true;
    }

    public static boolean GetValueBoolean(Activity context, String strName) {
        SharedPreferences msp = context.getSharedPreferences(StrConfigName, Context.MODE_PRIVATE);
        // A missing key gives false.
        return msp.getBoolean(strName, false);
    }
}
