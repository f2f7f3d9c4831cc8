/*
 * Caches the views of one item cell so a recycled row skips view lookups. It also acts as the
 * click listener that opens the picture gallery.
 */
package com.alvoria.mili.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.URLImageView;

final class NeighborHolder implements View.OnClickListener {
        URLImageView logo;
        ImageView itemPicCover;
        TextView name;
        TextView sellCount;
        RelativeLayout imageViewLayout;
        ImageView locPic;
        TextView distance;
        TextView location;
        TextView money;
        CountDownTextView time;
        ImageView moneyPic;
        ImageView timePic;
        ImageView extra;

        @Override
        public void onClick(View v) {
            // Only the cover view reacts, and only when its tag holds a JSONArray of pictures. The
            // gallery opens at index 0, and the cast needs the view's context to be an Activity.
            if (v == itemPicCover) {
                Object tag = v.getTag();
                if (tag instanceof JSONArray) {
                    MiliPictureGalleryActivity.launch(((Activity)v.getContext()), (JSONArray)tag, 0, "com.alvoria.mili.viewphoto.item_pics");
                }
            }
        }
        
    }
