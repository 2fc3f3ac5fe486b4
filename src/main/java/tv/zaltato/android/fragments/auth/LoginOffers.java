/*
 * Collects offers parsed from JSON objects in the order they arrive and hands them out by index.
 * Each offer keeps its pack name upper-cased with a leading slash, a channel count, and text for
 * the ru and uk keys.
 */
package tv.zaltato.android.fragments.auth;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginOffers {
    private ArrayList<Offer> mOffers;

    public LoginOffers() {
        mOffers = new ArrayList<>();
    }

    public void addOffer(JSONObject jsonObject) throws JSONException {
        Offer offer = new Offer();
        // Example: pack "basic" is stored as "/BASIC".
        offer.pack = "/" + jsonObject.getString("pack").toUpperCase();
        offer.chCount = jsonObject.getInt("count");
        JSONObject object = jsonObject.optJSONObject("text");
        offer.text.put("ru", object.getString("ru"));
        offer.text.put("uk", object.getString("uk"));
        mOffers.add(offer);
    }

    /**
     * An index outside 0 to size - 1 throws IndexOutOfBoundsException.
     */
    public Offer getOffer(int i) {
        return mOffers.get(i);
    }

    public class Offer {
        public int chCount;
        public String pack;
        private HashMap<String, String> text = new HashMap<>();

        public String getText(String lang) {
            return text.get(lang);
        }
    }
}
