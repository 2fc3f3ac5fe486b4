/*
 * Channel holds one TV channel's number, title, base stream address, favourite flag and its
 * current and next programme entries, and tells observers when the logo or programme data changes.
 * The constructor creates empty placeholder entries and at once queues an EpgUpdater through Data.
 * Each updater fills now and next, formats their tag strings, posts an EPG-change notification to
 * the main thread, and queues its own successor for the moment the current programme ends. getUrl
 * and getEcoUrl add query parameters to the base address, built from the OTT key and the playback
 * preferences.
 */
package tv.zaltato.android.data;

import android.content.Context;
import android.database.Observable;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caverock.androidsvg.SVG;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.view.SVGImageView2;

public class Channel {
    public int id;
    public int number;

    /**
     * Holds whatever float the constructor receives; setRatio overwrites it with Ratio._16_9 or
     * Ratio._4_3.
     */
    public float ratio = 0;

    public int zoom = 0;

    public String title;

    /** The title, under the name the Hilt generation reads. */
    public String getName() {
        return title;
    }
    /**
     * Base stream address without a query string; getUrl and getEcoUrl append their parameters to
     * it.
     */
    private final String url;

    private SoftReference<SVGImageView2> mImageReference;

    public Bitmap graph;
    public Bitmap screen;

    private SVG svg;
    private String svgError;

    public boolean isChild;

    private final int format;

    public EpgItem now;
    public EpgItem next;
	public boolean fav;
    boolean pinRequest;

    /**
     * Notified synchronously by setLogo, and through a main-thread post by EpgUpdater.
     */
    private final ChannelObservable mObservable = new ChannelObservable();

    public Bitmap logo;

    public Channel(int _id, int _num, int format, float _ratio, int _zoom, String _title, String _url, boolean fav, boolean isPinRequest) {
        // isChild is true only when format equals 7.
        isChild = format == 7;

        id = _id;
        number = _num;
		ratio = _ratio;
		title = _title;
        url = _url;
        zoom = _zoom;

        // now and next are created once here, and the updater never reassigns them, so every
        // holder of a reference keeps the same two objects.
        now = new EpgItem();
        next = new EpgItem();

        this.fav = fav;
        this.format = format;

        pinRequest = isPinRequest;

        Data.getInstance().updateEpg(new EpgUpdater());
    }

    void onEpgUpdate() {
        Data.getInstance().updateEpg(new EpgUpdater());
    }

    /**
     * Reloads the channel's programme data; each run reschedules itself as long as the current
     * entry has a stop time.
     */
    class EpgUpdater implements Callable<Integer> {

        @Override
        public Integer call() throws Exception {
            // Old tags and genre are captured before getEpg refreshes the entries, so updateEntry
            // can be given both old and new values; null tags become empty arrays.
            int[] oldTags = now.tags != null ? now.tags : new int[] {};
            int oldGenre = now.genre;

            Data.getInstance().getEpg(id, new EpgItem[] {now, next});
            // The format must be set before makeTagString, which falls back to the format name
            // when the genre is not positive.
            now.setFormat(format);
            next.setFormat(format);
            now.makeTagString();
            next.makeTagString();

            // call runs on whatever thread Data uses, so observers are notified on the main looper
            // instead.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mObservable.notifyEpgChange();
                }
            });

            // stop is in seconds and the delay in milliseconds: a programme ending 30 s from now
            // gives a delay of 30000, and one already ended gives 0. An entry with stop 0 queues
            // no further update.
            if (now.stop != 0) {
                long delay = now.stop * 1000 - System.currentTimeMillis();
                Data.getInstance().updateEpg(new EpgUpdater(), delay <= 0 ? 0 : delay);
            }

            int[] newTags = now.tags != null ? now.tags : new int[] {};
            Data.getInstance().updateEntry(id, oldTags, newTags, oldGenre, now.genre);

            return null;
        }
    }

    /**
     * Expects a width and a height, e.g. ["1280","720"]: the 16:9 height is 720 (diff 0) and the
     * 4:3 height is 960 (diff 240), so _16_9 wins. Arrays of any other length leave ratio
     * unchanged, and non-integer text throws NumberFormatException.
     */
    private void setRatio(String[] vals) {
        if(vals.length == 2) {
            if(Integer.valueOf(vals[0]) == 16 && Integer.valueOf(vals[1]) == 9) {
                ratio = Ratio._16_9;
            } else if(Integer.valueOf(vals[0]) == 4 && Integer.valueOf(vals[1]) == 3) {
                ratio = Ratio._4_3;
            } else {
                float width = Float.valueOf(vals[0]);
                float height = Float.valueOf(vals[1]);

                float diff16x9 = Math.abs(height - ((width / 16) * 9));
                float diff4x3 = Math.abs(height - ((width / 4) * 3));

                ratio = diff16x9 < diff4x3 ? Ratio._16_9 : Ratio._4_3;
            }
        }
    }

    /**
     * ssl=false always comes first, then key when an OTT key exists, then q from the bitrate
     * preference: min, std, hight and max map to eco, sd, hq and max. "adaptive" or any unknown
     * value adds no q, and ignoreSettings forces max. For example, no key, bitrate std and res
     * "true" give url?ssl=false&q=sd.
     */
    public String getUrl(Context context, boolean ignoreSettings) {
        List<String> params = new ArrayList<String>();
        params.add("ssl=false");
        int pos = Data.getInstance().version;
        String ott = Auth.getInstance().getOttKey();
        if (ott != null) {
            params.add("key=" + ott);
        }
        int q = -1;
        String bitrate = ignoreSettings ? "max" : AppSingleton.getPreference().getString("settings.play.bitrate", "adaptive");
        switch (bitrate) {
            case "min":
                q = 0;
                break;
            case "std":
                q = 1;
                break;
            case "hight":
                q = 2;
                break;
            case "max":
                q = 3;
                break;
        }
        switch (q) {
            case 0: params.add("q=eco"); break;
            case 1: params.add("q=sd"); break;
            case 2: params.add("q=hq"); break;
            case 3: params.add("q=max"); break;
        }

        if(!AppSingleton.getPreference().getString("settings.play.res", "true").equals("true")) {
            params.add("no_res=true");
        }

        String prms = TextUtils.join("&", params);
        return this.url + (prms != null && !prms.equals("") ? "?" + prms : "");
    }

    /**
     * Same parameters as getUrl except that q=eco is always added, whatever the bitrate
     * preference.
     */
    public String getEcoUrl() {
        List<String> params = new ArrayList<String>();
        params.add("ssl=false");
        String ott = Auth.getInstance().getOttKey();
        if (ott != null) {
            params.add("key=" + ott);
        }
        params.add("q=eco");

        if(!AppSingleton.getPreference().getString("settings.play.res", "true").equals("true")) {
            params.add("no_res=true");
        }

        String prms = TextUtils.join("&", params);
        return this.url + (prms != null && !prms.equals("") ? "?" + prms : "");
    }

    public int getFormat() {
        return format;
    }

    public String getUrl(Context context) {
        return getUrl(context, false);
    }

    /**
     * The platform Observable throws IllegalStateException on a duplicate registration; it is
     * swallowed here, so registering twice does nothing.
     */
    public void registerObserver(Observer observer) {
        try { mObservable.registerObserver(observer); } catch (IllegalStateException e) {}
    }

    /**
     * Unregistering an observer that is not registered throws IllegalStateException, which is
     * ignored.
     */
    public void unregisterObserver(Observer observer) {
        try { mObservable.unregisterObserver(observer); } catch (IllegalStateException e) { }
    }

    @Override
    protected void finalize() throws Throwable {
        mObservable.unregisterAll();
        super.finalize();
    }

    @Override
    public String toString() {
        return title + " fav:" + fav;
    }

    /**
     * Observers are called synchronously on the caller's thread, unlike EPG changes, which go
     * through the main looper.
     */
    public void setLogo(Bitmap logo) {
        this.logo = logo;
        mObservable.notifyChangeLogo();
    }

    public interface Observer {
        void onChangeLogo();
        void onEpgChange();
    }

    private class ChannelObservable extends Observable<Observer> {
        void notifyChangeLogo() {
            for (int i = 0; i<mObservers.size(); i++)
                mObservers.get(i).onChangeLogo();
        }

        void notifyEpgChange() {
            for (int i = 0; i<mObservers.size(); i++)
                mObservers.get(i).onEpgChange();
        }
    }
}
