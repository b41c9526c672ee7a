/*
 * Supplies a list view with the programmes given to setEpgs, binding a title and the replay icon
 * into rows that keep their views in an EpgViewHolder tag. It also keeps the playing programme, so
 * getNextEpg can find the entry after it in the same list.
 */
package adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.data.EpgObj;
import com.hdreplay.R;

/**
 * The programmes of the browsed channel and date. Rows are bound plain (title, replay icon): the
 * activity marks the playing row itself.
 */
public class EpgAdapter extends BaseAdapter {
    /** The views of a row, kept as its tag. */
    public static class EpgViewHolder {
        public TextView title;
        public ImageView icon;
    }

    private SparseArray<EpgObj> epgs;
    private ChalAdapter chalAdapter;
    private int selectPosition;
    private int clickPosition = -1;
    private EpgObj playingEpg;

    public void setEpgs(SparseArray<EpgObj> epgs) {
        this.epgs = epgs;
        notifyDataSetChanged();
    }

    public void setChalAdapter(ChalAdapter chalAdapter) {
        this.chalAdapter = chalAdapter;
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    public void setClickPosition(int clickPosition) {
        this.clickPosition = clickPosition;
    }

    public void setPlayingEpg(EpgObj playingEpg) {
        this.playingEpg = playingEpg;
    }

    public EpgObj getPlayingEpg() {
        return playingEpg;
    }

    /** The programme after the playing one in this list, or null. */
    public EpgObj getNextEpg() {
        // indexOfValue compares with ==, so playingEpg must be the very object from this list;
        // once setEpgs replaces the list, the old programme is not found and the result is null.
        int playing = epgs == null || playingEpg == null ? -1 : epgs.indexOfValue(playingEpg);
        // The last programme has none after it: with five programmes and the fifth playing,
        // getItem(5) fails the bound check and gives null.
        return playing < 0 ? null : getItem(playing + 1);
    }

    @Override
    public int getCount() {
        return epgs == null ? 0 : epgs.size();
    }

    @Override
    public EpgObj getItem(int position) {
        return position < getCount() ? epgs.valueAt(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated and has its two views looked up; a recycled row brings its
        // holder as its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_epg, parent, false);
            EpgViewHolder holder = new EpgViewHolder();
            holder.title = convertView.findViewById(R.id.epg_title);
            holder.icon = convertView.findViewById(R.id.epg_icon);
            convertView.setTag(holder);
        }
        EpgViewHolder holder = (EpgViewHolder) convertView.getTag();
        holder.title.setText(getItem(position).getShowName());
        // Set on every bind, so a recycled row drops any icon the activity put on it.
        holder.icon.setImageResource(R.drawable.huikan);
        return convertView;
    }
}
