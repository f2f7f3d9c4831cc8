/*
 * Caches a row's name and detail text views for reuse by recycled rows.
 */
package com.alvoria.mili.adapters;

import android.widget.TextView;

final class ViewHolderLbs {
    TextView detail;
    TextView name;
}
