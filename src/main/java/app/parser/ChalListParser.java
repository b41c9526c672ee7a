/*
 * Turns a JSON array of channels into a list keyed 0 to n-1, kept until the next parse or release.
 */
package app.parser;

import android.util.SparseArray;

import com.data.Chal;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the channel list (its shape: README, "Data"). A null or broken text gives no channels. */
public class ChalListParser {
    private SparseArray<Chal> chals = new SparseArray<>();

    public void parse(String text) {
        // A fresh list each time, so one handed out before is left as it was.
        chals = new SparseArray<>();
        try {
            JSONArray list = new JSONArray(text);
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                chals.put(i, new Chal(o.getString("id"), o.getString("name"), o.getString("url")));
            }
        } catch (Exception e) {
            // A missing id, name or url in any entry drops every channel, not just that one.
            chals.clear();
        }
    }

    public SparseArray<Chal> getChals() {
        return chals;
    }

    public int getChalCount() {
        return chals.size();
    }

    /** Drops the parser's hold on the list; whoever took it keeps it. */
    public void release() {
        // After this, getChals gives null until the next parse.
        chals = null;
    }
}
