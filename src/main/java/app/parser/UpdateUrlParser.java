/*
 * Keeps the url from the last update text it was given.
 */
package app.parser;

import org.json.JSONObject;

/** Reads appupdate.json (shape: README, "Data"). A null or broken text gives no url. */
public class UpdateUrlParser {
    private String url;

    public void parse(String text) {
        try {
            // optString gives empty text when the key is missing, so only broken JSON leaves null.
            url = new JSONObject(text).optString("url");
        } catch (Exception e) {
            url = null;
        }
    }

    public String getUrl() {
        return url;
    }
}
