/*
 * Wraps one private preferences file, named bmr, with typed getters and setters for the chosen
 * station and for the player's and recorder's status. The station is kept as its URL, title, logo
 * URL, whether it is recorded, and its list index. Each setter writes one key through apply, and
 * each getter supplies a default when the key is absent.
 */
package in.dalnelio.bmr.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The current station and the player's and recorder's status, kept in shared preferences so that
 * the screens and services read the same values. Status getters never return null.
 */
public class PrefManager {
    private static final String PREF_NAME = "bmr";
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply changes the in-memory values at once and writes to disk later, so a get right after a
     * set already sees the new value.
     */
    private void put(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    private void put(String key, int value) {
        pref.edit().putInt(key, value).apply();
    }

    public String GetCurrentSongURL() {
        return pref.getString("songURL", "");
    }

    public void SetCurrentSongURL(String url) {
        put("songURL", url);
    }

    public String GetCurrentSongTitle() {
        return pref.getString("songTitle", "");
    }

    public void SetCurrentSongTitle(String title) {
        put("songTitle", title);
    }

    public String GetCurrentImageUrl() {
        return pref.getString("imageUrl", "");
    }

    public void SetCurrentImageUrl(String url) {
        put("imageUrl", url);
    }

    public boolean GetIsRecordedStream() {
        return pref.getBoolean("isRecordedStream", false);
    }

    public void SetIsRecordedStream(boolean recorded) {
        pref.edit().putBoolean("isRecordedStream", recorded).apply();
    }

    public int GetCurrentSongIndex() {
        // The default 0 is also the first station's position, so an index that was never set reads
        // as the first station.
        return pref.getInt("songIndex", 0);
    }

    public void SetCurrentSongIndex(int index) {
        put("songIndex", index);
    }

    /**
     * "playing", "loading", "paused" or "Stopped", as RadioService writes it.
     */
    public String GetPlayerStatus() {
        // This default is capitalized while the record status default is lowercase, so a check
        // against "stopped" must ignore case to match it.
        return pref.getString("playerStatus", "Stopped");
    }

    public void SetPlayerStatus(String status) {
        put("playerStatus", status);
    }

    public void SetPlayerStatusCode(int code) {
        put("playerStatusCode", code);
    }

    public void SetTotalDuration(int duration) {
        put("totalDuration", duration);
    }

    public String GetRecordStatus() {
        return pref.getString("recordStatus", "stopped");
    }

    public void SetRecordStatus(String status) {
        put("recordStatus", status);
    }
}
