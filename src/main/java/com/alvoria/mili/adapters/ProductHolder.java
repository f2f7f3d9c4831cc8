/*
 * Plain view cache for one product cell: an image with its layouts, plus text views for the name
 * and bid details, reused by an adapter.
 */
package com.alvoria.mili.adapters;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class ProductHolder {
        RelativeLayout imageLayout;
        RelativeLayout leftLayout;
        ImageView greenMili;
        URLImageView image;
        TextView name;
        TextView bidTitle;
        TextView bidTime;
        TextView bidMoney;
        TextView bidNum;
        TextView bidOwner;
    }
