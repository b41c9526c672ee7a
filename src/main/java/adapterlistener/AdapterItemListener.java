/*
 * An adapter calls it with the item view and that item's current adapter position; WeekAdapter
 * calls it for each date row.
 */
package adapterlistener;

import android.view.KeyEvent;
import android.view.View;

/** Hears a RecyclerView adapter's items: a click, the focus coming to one, and keys pressed on one. */
public interface AdapterItemListener {
    void onItemClick(View v, int position);

    void onItemSelected(View v, int position);

    void onItemKey(View v, int position, int keyCode, KeyEvent event);
}
