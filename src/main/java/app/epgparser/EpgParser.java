/*
 * Turns a JSON array of programmes into a list keyed by index, replacing the previous list on each
 * parse; getEpgs hands out that list itself.
 */
package app.epgparser;

import android.util.SparseArray;

import com.data.EpgObj;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads one channel's programmes of one date (shape: README, "Data"). A null or broken text gives none. */
public class EpgParser {
    private SparseArray<EpgObj> epgs = new SparseArray<>();

    public void parse(String text) {
        // A new list each time, so a list handed out earlier is not changed by a later parse.
        epgs = new SparseArray<>();
        try {
            JSONArray list = new JSONArray(text);
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                epgs.put(i, new EpgObj(o.getString("name"), o.getString("start"), o.getString("end")));
            }
        } catch (Exception e) {
            // One bad entry empties the whole list, so a parse gives all the programmes or none.
            epgs.clear();
        }
    }

    public SparseArray<EpgObj> getEpgs() {
        return epgs;
    }

    public int getEpgCount() {
        return epgs.size();
    }
}
