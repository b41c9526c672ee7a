/*
 * Feeds a list view the channels given to setChals, one text row per channel showing its name. It
 * also keeps a selected position that other code reads back through getSelectedChal; selecting a
 * channel does not redraw any row.
 */
package adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.data.Chal;
import com.hdreplay.R;

/** The channel list; one channel is the selected one, whose programmes are shown and played. */
public class ChalAdapter extends BaseAdapter {
    private SparseArray<Chal> chals;
    private int selectedPosition;

    public void setChals(SparseArray<Chal> chals) {
        this.chals = chals;
        notifyDataSetChanged();
    }

    public void select(int pos) {
        selectedPosition = pos;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public Chal getSelectedChal() {
        return getItem(selectedPosition);
    }

    public Chal getCurrentChal() {
        return getSelectedChal();
    }

    @Override
    public int getCount() {
        return chals == null ? 0 : chals.size();
    }

    @Override
    public Chal getItem(int position) {
        // Reads by index, not by key; any position outside 0 to count-1 gives null, including the
        // default 0 on an empty list.
        return position >= 0 && position < getCount() ? chals.valueAt(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when there is one; the root of item_chal must be a TextView for
        // the cast.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chal, parent, false));
        row.setText(getItem(position).getShowName());
        return row;
    }
}
