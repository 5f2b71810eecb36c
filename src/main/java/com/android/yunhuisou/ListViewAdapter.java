/*
 * Binds a list of CouponInfo to rows built from the new_item layout, one row per entry. The
 * adapter keeps the caller's list reference, so addItem, addItems and delAll change the same list
 * the caller holds. None of them calls notifyDataSetChanged, so the caller must call it for the
 * list to redraw.
 */
package com.android.yunhuisou;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class ListViewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<CouponInfo> items;
    public ListViewAdapter(Context context, List<CouponInfo> items) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it follows the slot, not the coupon.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old content, and the views set below are rewritten on each call
        // so the row shows this coupon.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.new_item, null);
        }
        // 设置专题图标
        ImageView ivIcon = convertView.findViewById(R.id.coupon_icon);
        CouponInfo couponInfo = items.get(position);
        // Glide ties the load to the row view and puts the image into ivIcon when it arrives.
        Glide.with(convertView).load(couponInfo.couponThumbnail).into(ivIcon);

        // 设置优惠卷总数量
        TextView takeNumView = convertView.findViewById(R.id.acquire_coupon);
        takeNumView.setText(couponInfo.couponQuota);
        TextView numView = convertView.findViewById(R.id.available_count);

        TextView nameView = convertView.findViewById(R.id.coupon_name);
        nameView.setText(couponInfo.couponNm);
        TextView descriptView = convertView.findViewById(R.id.coupon_description);
        descriptView.setText(couponInfo.couponValidTime);
        TextView distanceView = convertView.findViewById(R.id.coupon_distance);
        // The location line is the city name, followed by ", " and the scene when the scene is
        // non-empty; e.g. Shanghai and Dining give "Shanghai, Dining". couponScene must not be
        // null.
        String s = couponInfo.strCityName;
        if (couponInfo.couponScene.length() > 0) {
            s += ", " + couponInfo.couponScene;
        }
        distanceView.setText(s);
        return convertView;
    }

    /**
     * 添加一项数据
     * @param couponInfo 数据
     */
    public void addItem(CouponInfo couponInfo) {
        this.items.add(couponInfo);
    }

    /**
     * 添加多项数据
     * @param list 数据列表
     */
    public void addItems(List<CouponInfo> list) {
        this.items.addAll(list);
    }

    /**
     * 删除所有数据
     */
    public void delAll()
    {
        this.items.clear();
    }
}
