package es.fenvoza.cartoapp;

import android.view.View;

/**
 * Definimos una interface mediante la cuál definimos un método 'onItemClick'
 */
interface ItemClickListener {
    /**
     * Called with the clicked view and its position in the list.
     */
    void onItemClick(View view, int position);
}
