package com.alvoria.view;

import android.widget.BaseAdapter;

/**
 * Adapter of a PagedView: one view per page.
 */
public abstract class PagedAdapter extends BaseAdapter {
}
