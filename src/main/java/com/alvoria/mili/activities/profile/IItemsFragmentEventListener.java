/*
 * Callbacks a fragment fires when an item changes or more items are needed.
 */
package com.alvoria.mili.activities.profile;

public interface IItemsFragmentEventListener {

    void onItemChanged();
    
    void onGetMore(final int index);
}
