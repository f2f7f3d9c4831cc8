/*
 * Caches the views of one notice cell: two URL images, notice and time text, layout containers, a
 * local picture and a loading view, so recycled rows avoid repeated findViewById calls.
 */
package com.alvoria.mili.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class NoticeHolder {
        URLImageView logo;
        URLImageView URLPic;
        TextView notice;
        TextView time;
        RelativeLayout midLayout;
        RelativeLayout leftLayout;
        RelativeLayout rightImageLayout;
        RelativeLayout rightURLImageLayout;
        ImageView localPic;
        TextView goneView1;
        TextView goneView2;
        View addFriendLoading;
        View rightCornerView;
    }
