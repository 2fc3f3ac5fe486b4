/*
 * ListCreator is a worker thread with its own Looper that builds filtered, ordered channel lists.
 * The constructor starts the thread and waits until run has created mHandler. makeList drops
 * queued jobs and posts a Creator. The Creator resolves the id order, keeps matching channels,
 * finds the active channel's index and repeats while needCreate is set again. It then reports the
 * list to the listener on the worker thread.
 */
package tv.zaltato.android.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Locale;

public class ListCreator extends Thread {
    ListStateListener listStateListener;

    /**
     * Volatile because makeList sets it on the caller's thread, while the running Creator reads
     * and clears it on the worker.
     */
    private volatile boolean needCreate = false;

    public Handler mHandler;

    private final Object syncStart = new Object();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        listStateListener = null;
    }

    /**
     * Blocks the caller, polling every 10 ms, until run has assigned mHandler, so makeList can
     * post right after construction.
     */
    public ListCreator(ListStateListener _listStateListener) {
        listStateListener = _listStateListener;
        synchronized (syncStart) {
            start();
            while (mHandler == null)
                SystemClock.sleep(10);
        }
    }

    /**
     * Quitting the looper lets run return; mHandler is then null, so makeList must not be called
     * afterwards.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        if (mHandler != null) {
            mHandler.getLooper().quit();
            mHandler = null;
        }

    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new Handler();
        Looper.loop();
    }

    /**
     * removeCallbacksAndMessages drops Creators that have not started, so only the latest queued
     * request runs. needCreate makes a Creator already running rebuild once more with its own
     * filter before the new one starts.
     */
    void makeList(Context context, ListFilter filter, DataContent dataContent, CreatorCallback creatorCallback) {
        needCreate = true;
        if (dataContent == null)
            return;

        mHandler.removeCallbacksAndMessages(null);
        synchronized (syncStart) {
            mHandler.post(new Creator(context, filter, dataContent, creatorCallback));
        }
    }

    class Creator implements Runnable {
        private final CreatorCallback callback;
        private final DataContent dataContent;
        private final int listType;
        private final int[] sort;
        private final ArrayList<Integer> genres;
        private final String searchString;
        private final ArrayList<String> tags;
        private final Context context;

        /**
         * Filter lists are stored by reference, not copied. The sort order is looked up under the
         * filter's sort key (SORT_ORDER when null) and is null if DataContent has no such key.
         */
        Creator(Context context, ListFilter filter, DataContent dataContent, CreatorCallback callback) {
            this.callback = callback;

            listType = filter.listType;
            genres = filter.genres;
            tags = filter.tags;
            searchString = filter.searchString;
            sort = dataContent.sort.get(filter.sort == null ? ListFilter.SORT_ORDER : filter.sort);
            this.dataContent = dataContent;
            this.context = context;
        }

        @Override
        public void run() {
            int[] sortItems = null;
            ArrayList<Channel> list = new ArrayList<>();
            int selected = -1;

            do {
                needCreate = false;

                // listType 0 walks the sort order and keeps favourite ids, so sort [5,2,9] with
                // favourites [9,5] gives [5,9]; favourites absent from the sort order are dropped.
                if (listType == 0) {
                    ArrayList<Integer> favs = dataContent.favorites;
                    ArrayList<Integer> fav = new ArrayList<>();
                    if (sort != null) {
                        for (Integer item : sort) {
                            if (favs.indexOf(item) >= 0)
                                fav.add(item);
                        }
                    }
                    sortItems = new int[fav.size()];
                    for (int i = 0; i < fav.size(); i++)
                        sortItems[i] = fav.get(i);
                } else {
                    sortItems = sort != null ? sort : new int[] {};
                }

                list.clear();
                // With no search, tags or genres every channel passes; otherwise a channel passes
                // if any single check matches.
                boolean allItems = searchString.equals("") && tags.size() == 0 && genres.size() == 0;
                int activeId = dataContent.mActiveChannelId;

                selected = -1;

                for (int channelId : sortItems) {
                    Channel channel = dataContent.channels.get(channelId);
                    if (channel != null && (allItems || checkGenre(channel) || checkTags(channel) || checkSearch(channel))) {
                        list.add(channel);

                        // selected is the active channel's index in the filtered list, or -1 when
                        // that channel was filtered out.
                        if (channel.id == activeId) {
                            selected = list.size() - 1;
                        }
                    }
                }
            } while (needCreate);
            // Called on the worker thread, so the listener must switch threads itself before
            // touching views.
            listStateListener.listReady(context, list, selected);

            if (callback != null)
                callback.Ok();
        }

        /**
         * Fields are lower-cased but searchString is not, so letters match only lower-case input.
         * Numbers are padded to three digits: channel 7 is "007", which "07" matches. Programme
         * title and text are checked only when now.start is not 0.
         */
        private boolean checkSearch(Channel channel) {
            if (searchString.equals(""))
                return false;

            if (String.format(Locale.getDefault(), "%03d", channel.number).contains(searchString))
                return true;

            if (dataContent.getGenreName(channel.now.genre).toLowerCase().contains(searchString))
                return true;

            if (channel.title.toLowerCase().contains(searchString))
                return true;

            if (channel.now.start != 0) {
                if (channel.now.title.toLowerCase().contains(searchString))
                    return true;

                if (channel.now.text.toLowerCase().contains(searchString))
                    return true;
            }

            return false;
        }

        private boolean checkGenre(Channel channel) {
            // The int genre is boxed and compared with equals against the selected genre ids.
            if (genres.indexOf(channel.now.genre) < 0)
                return false;

            return true;
        }

        private boolean checkTags(Channel channel) {
            return false;
        }

    }

    /**
     * Only Ok is called in this class, after listReady.
     */
    interface CreatorCallback {
        void Ok();
        void Error(String errormessage);
    }

    interface ListStateListener {
        void listReady(Context context, ArrayList<Channel> list, int selected);
    }
}
