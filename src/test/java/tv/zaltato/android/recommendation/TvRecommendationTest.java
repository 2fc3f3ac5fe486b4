/*
 * Checks that a favourite toggle schedules the periodic sync job only once the device has the
 * leanback feature, and that SyncChannelJobService fills the in-memory TV provider with a "trends"
 * row and a favourites row. It also checks that a known row keeps its id while stale ones are
 * deleted, and that a failed network run keeps the rows and asks for a retry. Each sync is driven
 * directly through onStartJob and waited on through Robolectric's job shadow. Favourite changes
 * are waited on through the stub server's own favourites list.
 */
package tv.zaltato.android.recommendation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.media.tv.TvInputService;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import androidx.tvprovider.media.tv.TvContractCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;
import tv.zaltato.android.R;
import tv.zaltato.android.SignedIn;
import tv.zaltato.android.data.Auth;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.data.NetHelper;

/**
 * Android TV recommendations: a favourite change of the signed-in program schedules the channel
 * sync (Data.sendFav → TvUtil.scheduleSyncingChannel) on a TV only, and SyncChannelJobService
 * builds the home-screen channel rows (one per trend category of trendsByFormat, one for the
 * favourites of getList) and their preview programmes in the TV provider (TvProviderRows), whose
 * previews the app's TV input service (PreviewVideoInputService) plays.
 */
public class TvRecommendationTest extends SignedIn.AsAnna {

    private Application app;
    private TvProviderRows provider;

    @Before
    public void tvProvider() {
        app = RuntimeEnvironment.getApplication();
        // A fresh provider is registered under the TV authority before every test, so each test
        // starts with empty tables and row ids counting from 1.
        provider = Robolectric.setupContentProvider(TvProviderRows.class, "android.media.tv");
    }

    @Test
    public void aFavouriteChangeSchedulesTheSyncOnTvAndTheJobBuildsTheRows() throws Exception {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        // No leanback feature yet, so nothing may be scheduled; the short sleep gives any late
        // scheduling time to show before the empty check.
        toggleFavourite(102);                           // a phone: nothing to schedule
        Thread.sleep(300);
        assertTrue(js.getAllPendingJobs().isEmpty());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        toggleFavourite(106);
        // Polled because the schedule follows the asynchronous favourite send; job id 1 is the
        // sync job's id.
        SignedIn.waitFor("the sync job", () -> js.getPendingJob(1) != null);
        JobInfo job = js.getPendingJob(1);
        assertEquals(SyncChannelJobService.class.getName(), job.getService().getClassName());
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());

        runSync();
        Map<String, ContentValues> rows = provider.channels();
        String favourites = app.getString(R.string.list_favorite);
        // Rows are keyed by display name, so this asserts exactly two rows: "trends" and the
        // localized favourites name.
        assertEquals(new java.util.HashSet<>(Arrays.asList("trends", favourites)), rows.keySet());
        ContentValues trends = rows.get("trends");
        assertEquals("TYPE_PREVIEW", trends.getAsString("type"));
        // trends of sort.json that are channels (999 is not), in order; favourites 101, 102, 103
        assertEquals(Arrays.asList("107", "103", "101", "105"), programmeIds(trends));
        // Only membership is checked for favourites, hence the sort; the trends order above is
        // checked as the job inserted it.
        assertEquals(Arrays.asList("101", "102", "103"), sorted(programmeIds(rows.get(favourites))));
        ContentValues p = provider.programs(trends.getAsLong("_id")).get(0);
        assertEquals("https://streamtv.example/?channel_id=107", p.getAsString("intent_uri"));
        assertEquals(1, (int) p.getAsInteger("live"));
        // Only the prefix is compared; the query string after "?" is left unchecked.
        assertTrue(p.getAsString("poster_art_uri").startsWith("https://cache.tvapp.example/charts/107.jpg?"));
        assertEquals("tv.zaltato.android/.recommendation.PreviewVideoInputService",
                Uri.parse(p.getAsString("preview_video_uri")).getQueryParameter("input"));
        // TvProviderRows registered an output stream for this channel's logo URI at insert, so a
        // non-empty stream means the job wrote logo bytes.
        assertTrue("channel logo stored", provider.logos.get(trends.getAsLong("_id")).size() > 0);
    }

    @Test
    public void aNewSyncKeepsTheRowOfAKnownCategoryAndDropsTheRest() throws Exception {
        Uri channels = Uri.parse("content://android.media.tv/channel");
        // Seeds a "trends" row with one old programme plus an unknown row. After the sync there
        // are 4 trends programmes, not 5, so the old one was replaced rather than kept beside the
        // new ones.
        long trendsId = Long.parseLong(app.getContentResolver().insert(channels, values("display_name", "trends")).getLastPathSegment());
        app.getContentResolver().insert(channels, values("display_name", "Old category"));
        app.getContentResolver().insert(Uri.parse("content://android.media.tv/preview_program"),
                values("channel_id", String.valueOf(trendsId)));

        runSync();
        Map<String, ContentValues> rows = provider.channels();
        assertNull(rows.get("Old category"));
        assertEquals(trendsId, (long) rows.get("trends").getAsLong("_id"));
        // The app link ends at "channel_id=" with no id appended.
        assertEquals("https://streamtv.example/?channel_id=", rows.get("trends").getAsString("app_link_intent_uri"));
        assertEquals(4, provider.programs(trendsId).size());
        assertEquals(3, provider.programs(rows.get(app.getString(R.string.list_favorite)).getAsLong("_id")).size());
    }

    @Test
    public void aFailedTrendsRequestKeepsTheRowsAndAsksForARetry() throws Exception {
        app.getContentResolver().insert(Uri.parse("content://android.media.tv/channel"), values("display_name", "trends"));
        // With the stub server stopped, every request fails, yet onStartJob still returns true and
        // the job later finishes with a reschedule request.
        StubServer.stop();                              // no answer from the network
        SyncChannelJobService service = Robolectric.buildService(SyncChannelJobService.class).create().get();
        assertTrue(service.onStartJob(null));
        SignedIn.waitFor("the sync job to finish", () -> shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        assertNotNull(provider.channels().get("trends"));
    }

    @Test
    public void thePreviewInputPlaysTheStreamOfASyncedRow() throws Exception {
        runSync();
        long trends = provider.channels().get("trends").getAsLong("_id");
        TvInputService.Session session = Robolectric.buildService(PreviewVideoInputService.class).create().get()
                .onCreateSession("tv.zaltato.android/.recommendation.PreviewVideoInputService");
        assertTrue(session.onTune(TvContractCompat.buildChannelUri(trends)));
        // The player is private to the session and is read by reflection; the expected URI embeds
        // the signed-in OTT key.
        SimpleExoPlayer player = ReflectionHelpers.getField(session, "player");
        // the first trend's stream (stubs/server: trendsByFormat "live"), with the signed-in key
        assertEquals("https://stream.tvportal.example/107/index.m3u8?ssl=false&q=eco&key=" + Auth.getInstance().getOttKey(),
                player.getCurrentMediaItem().playbackProperties.uri.toString());
        SignedIn.waitFor("the preview playing", () -> player.getPlaybackState() == Player.STATE_READY);
        assertTrue(player.getPlayWhenReady());
        session.onRelease();
    }

    private void runSync() throws Exception {
        SyncChannelJobService service = Robolectric.buildService(SyncChannelJobService.class).create().get();
        // A true return means the work goes on off the test thread, hence the wait on
        // getIsJobFinished; a successful run must not ask for a reschedule.
        assertTrue("works on in the background", service.onStartJob(null));
        SignedIn.waitFor("the sync job to finish", () -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    /** Toggles a favourite as the channel list does and waits until the server has it. */
    private static void toggleFavourite(int id) throws Exception {
        Data data = Data.getInstance();
        int position = -1;
        // Linear scan over the channel list; position stays -1 if no channel has the id.
        for (int p = 0; p < data.getChannelsCount(); p++) if (data.getChannelByPosition(p).id == id) position = p;
        // toggleFavorite returns the new state, so the wait below works both for adding and for
        // removing a favourite.
        boolean fav = data.toggleFavorite(position);
        String key = tv.zaltato.android.data.Auth.getInstance().getOttKey();
        SignedIn.waitFor("the server's favourites", () -> {
            try {
                JSONArray list = new JSONObject(NetHelper.getJSON("https://user.tvportal.example/fav?key=" + key)).getJSONArray("list");
                boolean has = false;
                // Any matching entry sets has; duplicates do not matter.
                for (int i = 0; i < list.length(); i++) has |= list.getInt(i) == id;
                return has == fav;
            } catch (Exception e) {
                // Network or JSON errors count as "not yet", so waitFor keeps polling.
                return false;
            }
        });
    }

    private List<String> programmeIds(ContentValues channel) {
        List<String> ids = new ArrayList<>();
        // programs returns rows in row-id order (a TreeMap), which is the order the job inserted
        // them; internal_provider_id holds the channel id as a string.
        for (ContentValues p : provider.programs(channel.getAsLong("_id"))) ids.add(p.getAsString("internal_provider_id"));
        return ids;
    }

    private static List<String> sorted(List<String> l) {
        List<String> r = new ArrayList<>(l);
        // A null comparator means natural String order, e.g. "103","101","102" becomes
        // "101","102","103".
        r.sort(null);
        return r;
    }

    private static ContentValues values(String key, String value) {
        ContentValues v = new ContentValues();
        v.put(key, value);
        return v;
    }
}
