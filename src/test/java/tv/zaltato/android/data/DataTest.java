/*
 * Tests Data against a stub HTTPS server. Before each test the server is started and reset, a key
 * is issued through the same sign-in calls the app makes, and Data is cleared with its native
 * state file deleted. ReInit then builds the channels with a Recorder registered to capture
 * observer callbacks. Tests change list type, sort, genres, tags, search and favourites. They
 * check getActiveList directly, or, for the Handled calls and for server state, poll with waitFor
 * until the Recorder or the server shows the expected result.
 */
package tv.zaltato.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.classes.ZaltatoMePostBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;
import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.R;
import tv.zaltato.android.v2.ui.left.ChannelListAdapter;
import tv.zaltato.android.v2.utils.V2Helper;

/**
 * Data and its native library (native-data) on the stub server's OTT data (stubs/server/data/ott):
 * init, the active list (list type, sort, genre, tag, search), favourites and the EPG, through
 * Data's own public calls. The application is the manifest's AppSingleton.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Bounds each waitFor loop in wall-clock time, since lists are built on other threads and the
     * server is reached over the network.
     */
    private static final long TIMEOUT_MS = 15_000;
    /** getList.json in channel order: number, then id (105 is number 4, 104 number 5). */
    private static final int[] ORDER = {101, 102, 103, 105, 104, 106, 107, 108};
    /** A time of the detailed EPG day 2026-01-15 (12:00 UTC). */
    private static final long EPG_DAY_TS = 1768478400L;

    /**
     * lastList holds the last list Data announced, so tests can compare against it after
     * asynchronous rebuilds.
     */
    private final Recorder recorder = new Recorder();
    private Data data;
    /**
     * The issued key; initData hands it to Auth and ReInit, and serverFavourites puts it in the
     * fav query.
     */
    private String key;

    @Before
    public void initData() throws Exception {
        StubServer.start(443);
        StubServer.reset();
        key = issueKey();
        Auth.getInstance().setOttKey(key);   // as Auth does after the key update
        // a fresh Data (and native state) for this test's application
        Data.clear();
        // File.delete just returns false when the file is absent, so the first test runs the same
        // way as the later ones.
        new File(AppSingleton.getAppContext().getFilesDir(), "native-data.state").delete();
        data = Data.getInstance();
        // Registered before ReInit, so the Recorder sees the STATE_INIT and STATE_COMPLETE
        // callbacks that reInitBuildsTheChannelsOfTheList asserts.
        data.registerObserver(recorder);
        // The message carries Data's error text, so a failed init shows the server's reason.
        assertTrue("ReInit: " + data.getError(), data.ReInit(key));
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void reInitBuildsTheChannelsOfTheList() {
        assertEquals(Data.STATE_COMPLETE, data.getState());
        assertTrue(recorder.states.containsAll(Arrays.asList(Data.STATE_INIT, Data.STATE_COMPLETE)));
        assertArrayEquals(ORDER, recorder.lastList);
        assertArrayEquals(ORDER, data.getActiveList());
        assertEquals(8, data.getChannels().size());
        assertEquals("basic", data.getPackName());

        // Position 4 of ORDER is 104, whose channel number is 5, because 105 (number 4) sorts
        // before it.
        Channel series = data.getChannelByPosition(4);
        assertEquals(104, series.id);
        assertEquals(5, series.number);
        assertEquals("Series Plus", series.title);
        // The delta of 0f makes this an exact float match.
        assertEquals(Ratio._4_3, series.ratio, 0f);
        assertTrue(data.getChannelById(105).isChild);
        assertTrue(data.getChannelById(101).fav);
        assertFalse(data.getChannelById(102).fav);

        // a key the server did not issue: fatal, the server's error text, no channels
        assertFalse(data.ReInit("k-not-issued"));
        // A refused key does more than return false: the error text is kept, the state drops back
        // to STATE_START and the channels are emptied.
        assertEquals("invalid key", data.getError());
        assertEquals(Data.STATE_START, data.getState());
        assertEquals(0, data.getChannels().size());
    }

    @Test
    public void activeListFollowsListTypeAndSort() {
        // the UI's path: DATA thread, then makeList on the pool, then the main thread
        data.setListTypeHandled(0);
        // The Handled call returns before the list exists, so the test polls until the Recorder
        // gets the favourites 101, 103 and 106.
        waitFor("favourites list", () -> Arrays.equals(new int[]{101, 103, 106}, recorder.lastList));
        assertEquals(0, data.getListType());
        // the root's "Lists" section shows each list by the string resource of its name
        for (int i = 0; i < data.getListCount(); i++)
            assertTrue(data.getListName(i), V2Helper.Companion.getResourceId(data.getListName(i), R.string.class) > 0);

        // Plain setters apply at once: reading right after shows the favourites in top order.
        data.setSortType("top");
        assertArrayEquals(new int[]{103, 101, 106}, data.getActiveList());
        // The top sort carries over to list 1, so all eight channels come back in top order.
        data.setListType(1);
        assertArrayEquals(new int[]{103, 101, 102, 107, 105, 104, 106, 108}, data.getActiveList());
        // trends ranks only some channels, and an id (999) that is not in the list
        data.setSortType("trends");
        assertArrayEquals(new int[]{107, 103, 101, 105}, data.getActiveList());
        // An unknown sort name falls back to channel order, giving ORDER.
        data.setSortType("no-such-sort");
        assertArrayEquals(ORDER, data.getActiveList());
        // The Recorder's copy changes only after the main looper runs, so it is polled rather than
        // asserted.
        waitFor("list of the last sort", () -> Arrays.equals(ORDER, recorder.lastList));
    }

    /** The left panel's channel list: after a new sort, the row at the list's position is the one highlighted. */
    @Test
    public void aNewSortHighlightsTheRowAtTheListsPositionOnly() {
        ChannelListAdapter adapter = new ChannelListAdapter();   // as ChannelList makes it, on Data's list
        // Before any sort, the selected row is 101, the head of ORDER.
        assertEquals(101, adapter.getItems().get(adapter.getSelectedPosition()).getId());
        data.setSortType("top");
        // The adapter rebuilds from Data's notification, so the test waits until its first row is
        // 103, the head of the top order.
        waitFor("the adapter's list in top order", () -> adapter.getItems().get(0).getId() == 103);
        List<Integer> highlighted = new ArrayList<>();
        // Collects every row flagged as selected; the assertion below demands exactly one, the row
        // at getSelectedPosition, so a highlight left over from before the sort fails.
        for (ChannelListAdapter.Item item : adapter.getItems()) if (item.getSelected()) highlighted.add(item.getId());
        assertEquals(Arrays.asList(adapter.getItems().get(adapter.getSelectedPosition()).getId()), highlighted);
    }

    @Test
    public void activeListFollowsGenresAndTags() {
        // current programmes (one per channel and year): 101 news, 102 sport, 103 movie,
        // 104 series, 105 kids, 106 music, 107 documentary, 108 none
        assertEquals(8, data.getGenresCount());
        // getGenre is indexed from zero, while setGenreHandled(2) below selects the same sport
        // genre by id; index 1 and id 2 both mean sport.
        assertEquals("sport", data.getGenre(1).name);
        assertEquals("!entertainment", data.getGenre(7).name);   // no channel shows it now

        data.setGenreHandled(2, true);
        waitFor("sport list", () -> Arrays.equals(new int[]{102}, recorder.lastList));
        assertTrue(data.getGenre(1).state);
        // Id 3 (movie) is added to sport, giving 102 and 103.
        data.setGenre(3, true);                                  // genres: OR
        assertArrayEquals(new int[]{102, 103}, data.getActiveList());
        data.setTag(1, true);                                    // genre AND tag "live"
        assertArrayEquals(new int[]{102}, data.getActiveList());
        // One call clears both the genres and the tag, giving back ORDER.
        data.clearFilters();
        assertArrayEquals(ORDER, data.getActiveList());

        // tags by entry: live (101, 102, 106), family (104, 105), ..., talk show (none)
        Tag live = data.getTag(0), family = data.getTag(1), last = data.getTag(data.getTagsCount() - 1);
        assertEquals("live", live.name);
        assertEquals(3, live.entry);
        assertEquals("family", family.name);
        assertEquals(2, family.entry);
        assertEquals("talk show", last.name);
        assertEquals(0, last.entry);
        // getTag takes an index but setTag takes the tag's id, so family.id is passed here.
        data.setTag(family.id, true);
        assertTrue(data.isActiveTags());
        assertArrayEquals(new int[]{family.id}, data.getTagIndexes());
        // The family channels come in channel order: 105 (number 4) before 104 (number 5).
        assertArrayEquals(new int[]{105, 104}, data.getActiveList());
    }

    @Test
    public void activeListFollowsSearch() {
        data.setSearchString("arena");        // title
        assertArrayEquals(new int[]{102}, data.getActiveList());
        // Channel 104 has number 5, which matches when written with three digits.
        data.setSearchString("005");          // three-digit number
        assertArrayEquals(new int[]{104}, data.getActiveList());
        data.setSearchString("PLANET");       // current programme's title, any case
        assertArrayEquals(new int[]{107}, data.getActiveList());
        data.setSearchString("documentary");  // current programme's genre name
        assertArrayEquals(new int[]{107}, data.getActiveList());
        data.setSearchString("non-stop");     // current programme's text
        assertArrayEquals(new int[]{101}, data.getActiveList());
        assertEquals("non-stop", data.getSearchString());
        // An empty string ends the search and gives back ORDER.
        data.setSearchString("");
        assertArrayEquals(ORDER, data.getActiveList());
        waitFor("list after search", () -> Arrays.equals(ORDER, recorder.lastList));
    }

    @Test
    public void favouritesToggleAndTellTheServer() throws Exception {
        // 102 (position 1) becomes a favourite
        assertTrue(data.toggleFavorite(1));
        assertTrue(data.getChannelById(102).fav);
        // The server learns of the change asynchronously, so its fav list is polled.
        waitFor("server favourites with 102", () -> serverFavourites().contains(102L));

        data.setListType(0);
        assertArrayEquals(new int[]{101, 102, 103, 106}, data.getActiveList());
        waitFor("favourites list with 102", () -> Arrays.equals(new int[]{101, 102, 103, 106}, recorder.lastList));
        // 101 (position 0 of the favourites) is dropped; Data asks for list type 0 to be rebuilt
        assertFalse(data.toggleFavorite(0));
        assertFalse(data.getChannelById(101).fav);
        waitFor("favourites list without 101", () -> Arrays.equals(new int[]{102, 103, 106}, recorder.lastList));
        assertArrayEquals(new int[]{102, 103, 106}, data.getActiveList());
        waitFor("server favourites without 101", () -> !serverFavourites().contains(101L));
        // Sorted before comparing, so the order of the server's list does not matter.
        assertEquals(Arrays.asList(102L, 103L, 106L), sorted(serverFavourites()));
    }

    @Test
    public void epgGivesTheProgrammesOfTheData() throws Exception {
        // The expected values come from the same JSON file the stub serves, found through the
        // stub.data system property.
        JSONObject epg = new JSONObject(new String(Files.readAllBytes(
                new File(System.getProperty("stub.data"), "ott/epg_data.json").toPath()), StandardCharsets.UTF_8))
                .getJSONObject("data");
        // Sorting by start lets the scan below take next as the first programme that starts at or
        // after the end of now.
        List<JSONObject> news = programmes(epg.getJSONArray("101"));

        // now and next by the wall clock
        long now = System.currentTimeMillis() / 1000;
        // getEpg fills the two items it is given: now in slot 0, next in slot 1.
        EpgItem[] items = {new EpgItem(), new EpgItem()};
        data.getEpg(101, items);
        JSONObject expNow = null, expNext = null;
        for (JSONObject p : news) {
            if (p.getLong("start") <= now && now < p.getLong("stop")) expNow = p;
            if (expNext == null && expNow != null && p.getLong("start") >= expNow.getLong("stop")) expNext = p;
        }
        assertNotNull("a programme of channel 101 now", expNow);
        assertProgramme(expNow, items[0]);
        // If nothing follows now, expNext stays null and assertProgramme fails on it.
        assertProgramme(expNext, items[1]);
        assertEquals("live, weather", items[0].tagsString);

        // channel 108 has no programmes
        EpgItem[] none = {new EpgItem(), new EpgItem()};
        data.getEpg(108, none);
        // A channel without programmes gives zero starts in both slots and genre -1 in the first.
        assertEquals(0, none[0].start);
        assertEquals(-1, none[0].genre);
        assertEquals(0, none[1].start);

        // the local calendar day around EPG_DAY_TS, through the DATA thread and the main looper
        Calendar day = Calendar.getInstance();
        // from and to are the bounds of the local day in seconds, so the expected list depends on
        // the test machine's time zone.
        day.setTimeInMillis(EPG_DAY_TS * 1000);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long from = day.getTimeInMillis() / 1000;
        day.add(Calendar.DAY_OF_MONTH, 1);
        long to = day.getTimeInMillis() / 1000;
        List<Long> expIds = new ArrayList<>();
        for (JSONObject p : news) {
            // A programme counts when it overlaps the day (stop > from and start < to), so one
            // that crosses midnight is included.
            if (p.getLong("stop") > from && p.getLong("start") < to) expIds.add(p.getLong("id"));
        }

        DayRecorder dayRec = new DayRecorder();
        Handler main = new Handler(Looper.getMainLooper());
        // Both requests share one recorder: 101 should reach onSuccess and 999, which is no
        // channel, onError; the wait needs both.
        data.getEpgDay(101, EPG_DAY_TS, dayRec, main);
        data.getEpgDay(999, EPG_DAY_TS, dayRec, main);
        waitFor("EPG day and error", () -> dayRec.items != null && dayRec.error != null);
        assertEquals(101, dayRec.channel);
        List<Long> ids = new ArrayList<>();
        for (EpgItem it : dayRec.items) ids.add(it.id);
        assertEquals(expIds, ids);
        assertTrue(ids.contains(10100022L));
        for (EpgItem it : dayRec.items) {
            if (it.id == 10100022L) {
                assertEquals("News at 12:00", it.title);
                // The start equals EPG_DAY_TS and the stop is 7200 seconds later, a two-hour slot.
                assertEquals(1768478400L, it.start);
                assertEquals(1768485600L, it.stop);
                assertEquals(1, it.genre);
                assertArrayEquals(new int[]{1, 10}, it.tags);
            }
        }
        assertEquals(999, dayRec.errorChannel);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A key as the app gets it: ZaltatoMe sign-in and app token, the TV cabinet's account switch
     * (the token Auth keeps), then the key update POST of Auth.updateKey, through NetHelper.
     */
    private static String issueKey() throws Exception {
        // The first call signs in and the second asks for the app token, which is why rpcResult
        // reads index 1.
        String me = NetHelper.getJSON_POST("https://api.zaltato.me/", new ZaltatoMePostBuilder()
                .addCall("loginService", "loginByCredentials", new Object[]{"anna", "anna-pass-1"})
                .addCall("authTokenService", "getAuthTokenForApplication", new Object[]{"tv"})
                .build());
        String appToken = rpcResult(me, 1);
        // The cabinet batch signs in with the app token and then switches account; the switch's
        // result (index 1) becomes auth_token.
        String cabinet = NetHelper.getJSON_POST("https://api-billing.zaltato.tv/cabinet.php", new ZaltatoMePostBuilder()
                .addCall("LoginService", "loginByAuthToken", new Object[]{appToken})
                .addCall("Account/AccountSwitch", "switchToAccount", new Object[]{"acc-1001-home"})
                .build());
        JSONObject update = new JSONObject()
                .put("auth_token", rpcResult(cabinet, 1))
                .put("key", JSONObject.NULL)
                .put("version", 19052001)
                .put("device_id", ZaltatoMeSdk.getDeviceId(AppSingleton.getAppContext()));
        // The raw answer is kept so a false status shows the whole reply as the failure message.
        String res = NetHelper.getJSON_POST("https://auth.tvservice.example/app", update.toString());
        assertNotNull("key update answer", res);
        JSONObject j = new JSONObject(res);
        assertTrue(res, j.getBoolean("status"));
        return j.getJSONObject("result").getString("key");
    }

    /**
     * Reads one call's result from a batch answer's result array, failing the test on a null batch
     * or a false status for that call.
     */
    private static String rpcResult(String batch, int index) throws Exception {
        assertNotNull("RPC answer", batch);
        JSONObject call = new JSONObject(batch).getJSONArray("result").getJSONObject(index);
        assertTrue(batch, call.getBoolean("status"));
        return call.getString("result");
    }

    /** The favourites the stub server keeps for the key (the fav address without an action). */
    private List<Long> serverFavourites() {
        List<Long> ids = new ArrayList<>();
        try {
            // Any network or parse failure fails the test instead of returning a partial list.
            JSONArray list = new JSONObject(NetHelper.getJSON("https://user.tvportal.example/fav?key=" + key))
                    .getJSONArray("list");
            for (int i = 0; i < list.length(); i++) ids.add(list.getLong(i));
        } catch (Exception e) {
            fail("fav list: " + e);
        }
        return ids;
    }

    /**
     * Copies before sorting so the caller's list stays unchanged; sort(null) uses the natural Long
     * order.
     */
    private static List<Long> sorted(List<Long> v) {
        List<Long> r = new ArrayList<>(v);
        r.sort(null);
        return r;
    }

    private static List<JSONObject> programmes(JSONArray arr) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) r.add(arr.getJSONObject(i));
        // optLong gives 0 for a missing start, so such entries sort first.
        r.sort((a, b) -> Long.compare(a.optLong("start"), b.optLong("start")));
        return r;
    }

    private static void assertProgramme(JSONObject exp, EpgItem item) throws Exception {
        assertNotNull(exp);
        assertEquals(exp.getLong("id"), item.id);
        assertEquals(exp.getLong("start"), item.start);
        assertEquals(exp.getLong("stop"), item.stop);
        assertEquals(exp.getString("title"), item.title);
        assertEquals(exp.getString("text"), item.text);
        assertEquals(exp.getInt("genre"), item.genre);
    }

    /** Runs the main looper until cond holds; fails after TIMEOUT_MS. */
    private static void waitFor(String what, BooleanSupplier cond) {
        // The deadline is checked only after cond is false, so a cond that holds on the last turn
        // still passes.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Idling runs the callbacks posted to the main looper, which is where Data's observers
            // and the day callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The 20 ms pause gives background threads and the stub server time to work
                // between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing, so the runner still sees it.
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }

    private static class DayRecorder implements EpgDayCallback {
        /**
         * volatile, so values written on the callback's thread are seen by waitFor's polling on
         * the test thread.
         */
        volatile int channel, errorChannel;
        volatile EpgItem[] items;
        volatile String error;

        @Override
        public void onSuccess(int channelId, EpgItem[] items) {
            channel = channelId;
            this.items = items;
        }

        @Override
        public void onError(int channelId, String message) {
            errorChannel = channelId;
            error = message;
        }
    }

    /** Records what Data tells its observers (on the main thread). */
    private static class Recorder implements Data.Observer {
        final List<Integer> states = new ArrayList<>();
        volatile int[] lastList;

        @Override public void onChangeDataState(int state) { states.add(state); }
        @Override public void onInitProgress(int progress, int max) { }
        @Override public void onSpriteEvent(int type) { }
        /**
         * Only list creation and state changes are recorded; the other callbacks do nothing.
         */
        @Override public void onChannelListCreate(int[] list, int position, boolean showAtFirst) { lastList = list; }
        @Override public void onChannelActiveChange(Channel ch, int position) { }
        @Override public void onRemoveListPosition(int position) { }
        @Override public void onChannelBlocked(Channel ch, int position) { }
        @Override public void onCallOff() { }
        @Override public void onDataStop() { }
        @Override public void onUpdatedEntry(int from) { }
        @Override public void onListCreatedStart(boolean value) { }
    }
}
