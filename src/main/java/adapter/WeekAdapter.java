/*
 * Shows the dates given to setDates in a RecyclerView, each row holding the date and its weekday
 * name, with the checked row activated and the playing row carrying an icon. Clicks, focus gains
 * and key presses on rows go to the AdapterItemListener along with the row's current position. The
 * checked and playing setters redraw every row, while the selected position is only stored for
 * callers. focusPosition needs the adapter to be attached to its RecyclerView first.
 */
package adapter;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.data.ChalDate;
import com.hdreplay.R;

import adapterlistener.AdapterItemListener;

/**
 * The strip of dates. The selected date is the browsed one, the checked date is marked while the
 * focus is elsewhere, and the playing date carries the play icon; -1 is none.
 */
public class WeekAdapter extends RecyclerView.Adapter<WeekAdapter.DateHolder> {
    static class DateHolder extends RecyclerView.ViewHolder {
        DateHolder(View itemView) {
            super(itemView);
        }
    }

    private SparseArray<ChalDate> dates;
    private int selectedPosition;
    private int checkedPosition;
    private int playingPosition = -1;
    private AdapterItemListener listener;
    private RecyclerView recyclerView;

    public WeekAdapter() {
        // stable ids keep the focused date focused when the marks are redrawn
        setHasStableIds(true);
    }

    public void setDates(SparseArray<ChalDate> dates) {
        this.dates = dates;
        notifyDataSetChanged();
    }

    public ChalDate getChalDate(int i) {
        // Looks up by key, while binding reads by index; the two agree when the keys run from 0 to
        // size-1.
        return dates == null ? null : dates.get(i);
    }

    public void setOnAdapterItemListener(AdapterItemListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
        notifyDataSetChanged();
    }

    public void clearChecked() {
        setCheckedPosition(-1);
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
        notifyDataSetChanged();
    }

    public void focusPosition(int i) {
        // Gives null for a row that is not laid out right now, so a date scrolled off screen gets
        // no focus.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
        if (holder != null) {
            holder.itemView.requestFocus();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public DateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_week, parent, false);
        DateHolder holder = new DateHolder(item);
        // The position is read when the event comes, not when the row is made, because a recycled
        // holder may now show another date; it can be -1 while the list changes.
        item.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
        // Only gaining focus is reported; losing it is ignored.
        item.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                listener.onItemSelected(v, holder.getAdapterPosition());
            }
        });
        item.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                listener.onItemKey(v, holder.getAdapterPosition(), keyCode, event);
            }
            // Returning false leaves the key to the default handling, so arrow keys still move the
            // focus between dates.
            return false;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DateHolder holder, int position) {
        ChalDate date = dates.valueAt(position);
        TextView item = (TextView) holder.itemView;
        // weekId picks the weekday name by index in the weekdays array, so it must lie inside that
        // array; with 0 the first name is shown.
        item.setText(date.getDate() + "\n" + item.getResources().getStringArray(R.array.weekdays)[date.getWeekId()]);
        // A checkedPosition of -1 matches no row, so no date is activated.
        item.setActivated(position == checkedPosition);
        // A zero resource removes the drawable, so a recycled row loses the icon when it is not
        // the playing date; with playingPosition 2 only the third row shows it.
        item.setCompoundDrawablesWithIntrinsicBounds(0, 0, position == playingPosition ? R.drawable.onplay : 0, 0);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its position, which is what the stable ids set in the constructor rely on.
        return position;
    }

    @Override
    public int getItemCount() {
        return dates == null ? 0 : dates.size();
    }
}
