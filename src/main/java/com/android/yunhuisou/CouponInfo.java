/*
 * Plain holder for one coupon's text fields, which ListViewAdapter reads to fill a row.
 */
package com.android.yunhuisou;

public class CouponInfo {
    String couponThumbnail;
    String strCouponID;
    String couponQuota;
    String couponNm;
    String couponValidTime;
    String couponScene;
    String strCityName;
    String strCityCd;
    String updTs;
    CouponInfo()
    {

    }
}
