/*
 * DataContent holds the loaded catalogue state: sort orders by name, genres, tags, channels by id,
 * favourite ids and the active channel id. The constructor restores the active channel and the
 * favourites from preferences, and saveData writes the favourites back. The create methods fill
 * the collections from JSON responses. ListCreator reads sort, favorites, channels and
 * mActiveChannelId to build lists.
 */
package tv.zaltato.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.R;

public class DataContent {

    /**
     * Only index 0 is filled here, with the favourites label from resources.
     */
    public String[] lists = new String[2];
    /**
     * Maps a sort name such as ListFilter.SORT_ORDER to channel ids in display order.
     */
    HashMap<String, int[]> sort = new HashMap<>();

    public ArrayList<Pair<Integer, String>> genres = new ArrayList<>();
    public ArrayList<String> tags = new ArrayList<>();

    SparseArray<Channel> channels = new SparseArray<>();

    ArrayList<Integer> favorites = new ArrayList<>();

    int mActiveChannelId;

    public String pack;
    String[] packs;
    String images;

    DataContent(Context context) {
        lists[0] = context.getResources().getString(R.string.list_favorite);

        SharedPreferences preferences = AppSingleton.getPreference();
        setActiveChannelId(preferences.getInt("activeChannel", 0));

        // Stored as "3,7,12,"; StringTokenizer skips empty tokens, so a trailing comma or an empty
        // string adds nothing, while non-numeric tokens throw NumberFormatException.
        String f = preferences.getString("favorites", "");
        StringTokenizer st = new StringTokenizer(f, ",");
        while(st.hasMoreTokens()) {
            favorites.add(Integer.parseInt(st.nextToken()));
        }
    }

    void setActiveChannelId(int id) {
        mActiveChannelId = id;
    }

    /**
     * Writes every id followed by a comma, the format the constructor parses; apply saves
     * asynchronously.
     */
    void saveData(SharedPreferences preferences) {
        StringBuilder builder = new StringBuilder();
        for (Integer d : favorites) {
            builder.append(d.intValue());
            builder.append(',');
        }
        preferences.edit().putString("favorites", builder.toString()).apply();
    }

    /**
     * Each key gets its own id array; a later call replaces keys it contains and keeps the others.
     */
    void createSort(JSONObject sortResponse) throws JSONException {
        Iterator<String> it = sortResponse.keys();
        while (it.hasNext()) {
            String key = it.next();
            JSONArray json = sortResponse.getJSONArray(key);
            int[] sortItems = new int[json.length()];
            for (int i = 0; i < json.length(); i ++)
                sortItems[i] = json.getInt(i);

            sort.put(key, sortItems);
        }
    }

    /**
     * Appends, so calling it twice lists every genre twice.
     */
    void createGenres(JSONArray genresResponse) throws JSONException {
        for (int i = 0; i < genresResponse.length(); i++) {
            JSONObject item = genresResponse.getJSONObject(i);
            genres.add(new Pair<>(item.getInt("id"), item.getString("name")));
        }
    }

    void createTags(JSONArray tagsResponse) throws JSONException {
        for (int i = 0; i < tagsResponse.length(); i++) {
            tags.add(tagsResponse.getString(i));
        }
    }

    /**
     * Linear search returning "" when no genre matches, e.g. for genre -1 of an empty EpgItem.
     */
    String getGenreName(int id) {
        for (Pair<Integer, String> item : genres) {
            if (item.first == id)
                return item.second;
        }
        return "";
    }

    /**
     * Returns null when the stored active id is not among the channels.
     */
    public Channel getActiveChannel() {
        return channels.get(mActiveChannelId);
    }

    public void updateEpg(int id, String json) throws JSONException {
        final Channel channel = channels.get(id);
    }
}
