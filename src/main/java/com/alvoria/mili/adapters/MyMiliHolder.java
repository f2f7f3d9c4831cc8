package com.alvoria.mili.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.URLImageView;

/**
 * Caches the child views of one row so an adapter looks them up once at inflation and reuses them
 * through the row's tag; each adapter fills only the fields its layout has.
 */
final class MyMiliHolder {
    RelativeLayout leftLayout;
    RelativeLayout midLayout;
    URLImageView logo;
    TextView name;
    TextView loc;
    TextView dis;
    CountDownTextView countDown;
    TextView money;
    ImageView extra;
    TextView goneView;
    
    View dateLayout;
    TextView day;
    TextView number;
    
    View bottomLayout;
}
