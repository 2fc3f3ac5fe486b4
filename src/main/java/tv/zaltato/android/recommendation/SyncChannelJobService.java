/*
 * Runs as a scheduled job that rebuilds this app's preview channels on the Android TV home screen.
 * onStartJob starts a background task that fetches trend categories and the user's favorites over
 * the network, reconciles them by display name with the channels already in the TV provider, then
 * replaces every preview program. The task reports through onPostExecute to jobFinished, and
 * onStopJob cancels it. Returning true from doInBackground ends the job; returning false asks the
 * scheduler to retry.
 */
package tv.zaltato.android.recommendation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseLongArray;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.R;
import tv.zaltato.android.data.Auth;
import tv.zaltato.android.data.NetHelper;

@RequiresApi(api = Build.VERSION_CODES.O)
public class SyncChannelJobService extends JobService {
	private static final String TAG = "RecommendChannelJobSvc";
	private static final String[] CHANNELS_PROJECTION = {
			TvContractCompat.Channels._ID,
			TvContractCompat.Channels.COLUMN_DISPLAY_NAME,
			TvContractCompat.Channels.COLUMN_BROWSABLE
	};

	private SyncChannelTask mSyncChannelTask;

	@SuppressLint("StaticFieldLeak")
	@Override
	public boolean onStartJob(final JobParameters jobParameters) {
		mSyncChannelTask = new SyncChannelTask(getApplicationContext()) {
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The second argument asks for a reschedule, which is requested when
				// doInBackground returns false.
				jobFinished(jobParameters, !(result));
			}
		};
		mSyncChannelTask.execute();
		// True tells the scheduler the work continues on the background task and ends only when
		// jobFinished is called.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		if (mSyncChannelTask != null) {
			mSyncChannelTask.cancel(true);
		}
		// Returning true asks the scheduler to reschedule the job after it was stopped early.
		return true;
	}

	private static class SyncChannelTask extends AsyncTask<Void, Void, Boolean> {
		@SuppressLint("StaticFieldLeak")
        private final Context mContext;

		SyncChannelTask(Context context) {
			mContext = context;
		}

		@Override
		@RequiresApi(api = Build.VERSION_CODES.O)
		protected Boolean doInBackground(Void... voids) {
			// Without a ready session or a key from getOttKey there is nothing to sync, so the job
			// ends as done rather than retrying.
			if(!Auth.getInstance().isReady()) return true;
			String ott_key = Auth.getInstance().getOttKey();
			if(ott_key==null) return true;
			try {
				AppPreferences apr=new AppPreferences(mContext);

				String package_=apr.getString("RecommendationPacket","promo");
				String language=apr.getString("RecommendationLang",null);

				// get liveurl and images
				if(language==null) language = Locale.getDefault().getLanguage();
				// The language comes from the preference, or else from the device locale. A null
				// response means the fetch failed, and the job asks for a retry.
				String rec = NetHelper.getJSON("https://get.streamtv.example/trendsByFormat"
						+ "?pack="+package_+"&lang="+language);
				if (rec == null) return false;
				// channelC maps each category display name to its id, and liveChannels maps that
				// id to the category's program entries. Each entry is kept as a JSON string until
				// programs are inserted.
				HashMap<String, Integer> channelC = new HashMap<>();
				SparseArray<ArrayList<String>> liveChannels = new SparseArray<>();


				String liveUrl=null;
				String urlImages=null;
				if (rec!=null) {
					try {
						// A parse error is logged, and the sync continues with whatever categories
						// were read before it.
						JSONObject jo = new JSONObject(rec);
						liveUrl = jo.getString("live");
						urlImages = jo.getString("images");
						JSONArray ja = jo.getJSONArray("list");
						for (int i = 0; i < ja.length() - 1; i++) {
							JSONObject jc = ja.getJSONObject(i);
							int id = jc.getInt("id");
							channelC.put(jc.getString("name"), id);
							ArrayList<String> channelList = new ArrayList<>();
							JSONArray jl = jc.getJSONArray("list");
							for (int j = 0; j < jl.length() - 1; j++) {
								channelList.add(jl.getJSONObject(j).toString());
							}
							liveChannels.append(id, channelList);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("Recom", "J " + e.getMessage());
					}
				}
				if(liveUrl!=null){
					// The live URL is kept in preferences under url_video and is also used for
					// preview videos below.
					apr.put("url_video", liveUrl);
				}

				// get favorites
				String getListString = getStringByLocal(mContext, R.string.list_favorite,
						language);
				// Favorites become an extra category under id 0, named by the localized
				// list_favorite string. Entries that are not objects or lack a true fav flag are
				// skipped, and each kept entry is reduced to its id and title.
				rec = NetHelper.getJSON("https://play.streamtv.example/getList?key="+ ott_key);
				if (rec!=null) {
					try {
						JSONObject jo = new JSONObject(rec);
						jo = jo.getJSONObject("list");
						ArrayList<String> channelList = new ArrayList<>();

						for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
							String key = it.next();
							if (!(jo.get(key) instanceof JSONObject)) continue;
							JSONObject jc = jo.getJSONObject(key);
							if (!jc.getBoolean("fav")) continue;
							JSONObject jf = new JSONObject();
							jf.put("id", jc.getInt("id"));
							jf.put("title", jc.getString("title"));
							channelList.add(jf.toString());
						}
						channelC.put(getListString, 0);
						liveChannels.put(0, channelList);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("Recom", "J " + e.getMessage());
					}
				}

				// build current map:movie category
				SparseLongArray currentChannelToMovie = new SparseLongArray();
				ArrayList<TvUtil.ChInfo> currentChannels = TvUtil.getChannels(mContext);
				// Walking backwards lets remove(i) drop a matched channel without shifting the
				// ones still to visit. A match is updated in place, keeping its provider id, and
				// taken out of both collections. Afterwards currentChannels holds only stale
				// channels and channelC only new categories. For example, if the provider has News
				// and Old and the feed has News (7) and Sport (9), News is updated and 7 maps to
				// its id, Old is deleted below, and Sport is inserted with 9 mapped to the new id.
				for(int i=currentChannels.size()-1;i>=0;--i){
					TvUtil.ChInfo channel = currentChannels.get(i);
					Integer chId = channelC.get(channel.displayName);
					if(chId!=null){
						Channel c = new Channel.Builder()
								.setType(TvContractCompat.Channels.TYPE_PREVIEW)
								.setDisplayName(channel.displayName)
								.setAppLinkIntentUri(Uri.parse("https://streamtv.example/?channel_id="))
								.build();
						mContext.getContentResolver().update(
								TvContractCompat.buildChannelUri(channel.id),
								c.toContentValues(), null, null);
						ChannelLogoUtils.storeChannelLogo(mContext,
								channel.id,
								convertToBitmap(mContext, R.drawable.ic_lanettv_logo));
						currentChannels.remove(i);
						currentChannelToMovie.append(chId,channel.id);
						channelC.remove(channel.displayName);
					}
				}

				// remove not actual category
				for(TvUtil.ChInfo channel:currentChannels){
					mContext.getContentResolver().delete(
							TvContractCompat.buildChannelUri(channel.id), null, null);
				}

				// add new actual category
				for(Map.Entry<String, Integer> channel : channelC.entrySet()){
					Channel c = new Channel.Builder()
							.setType(TvContractCompat.Channels.TYPE_PREVIEW)
							.setDisplayName(channel.getKey())
							.setAppLinkIntentUri(Uri.parse("https://streamtv.example/?channel_id="))
							.build();
					Uri chUri = mContext.getContentResolver().insert(
							TvContractCompat.Channels.CONTENT_URI, c.toContentValues());
					long chId = ContentUris.parseId(chUri);
					ChannelLogoUtils.storeChannelLogo(mContext,
							chId,
							convertToBitmap(mContext, R.drawable.ic_lanettv_logo));
					// currentChannelToMovie now maps every category id, old or new, to its
					// provider channel id. Only a newly inserted favorites channel is asked to be
					// made browsable; an existing one is left as it is.
					currentChannelToMovie.append(channel.getValue(),chId);
					// favorites genre
					if (channel.getKey().equals(getListString))
						TvContractCompat.requestChannelBrowsable(mContext, chId);
				}

				// remove all program
				mContext.getContentResolver().delete(
						TvContractCompat.PreviewPrograms.CONTENT_URI, null, null);
				// fill all actual program
				for(int i=0;i < currentChannelToMovie.size(); ++i){
					// All preview programs were deleted just before, so programs from earlier runs
					// do not linger. Each category's entries are inserted under the provider
					// channel id found above.
					int nChannel = currentChannelToMovie.keyAt(i);
					long channelId = currentChannelToMovie.get(nChannel);
					for(String channelStr : liveChannels.get(nChannel)) {
						JSONObject jc = new JSONObject(channelStr);
						Uri appLinkUri=Uri.parse("https://streamtv.example/?channel_id=" + jc.getString("id"));
						// The program id serves as the internal provider id and as the poster file
						// name. The current time appended to the poster URI makes it differ on
						// each run.
						PreviewProgram.Builder builder = new PreviewProgram.Builder()
								.setChannelId(channelId)
								.setType(6)
								.setTitle(jc.getString("title"))
								.setLive(true)
								.setIntentUri(appLinkUri);
						// set id for parse in launch activity
						builder.setInternalProviderId(jc.getString("id"));
						// set poster
						if (urlImages != null)
							builder.setPosterArtUri(Uri.parse(urlImages + jc.getString("id")
									+ ".jpg?" + String.valueOf(System.currentTimeMillis())));
						// set preview video
						if (liveUrl != null) {
							// The preview video URI is the program's id under the preview programs
							// URI, tagged with the input id built from the named component class.
							ComponentName videoInputComponent =
									new ComponentName(mContext, "tv.zaltato.android.recommendation.PreviewVideoInputService");
							builder.setPreviewVideoUri(Uri.withAppendedPath(
									TvContractCompat.PreviewPrograms.CONTENT_URI,
									jc.getString("id")).buildUpon().appendQueryParameter(
											"input",
											TvContractCompat.buildInputId(videoInputComponent))
											.build());
						}
						mContext.getContentResolver().insert(
								TvContractCompat.PreviewPrograms.CONTENT_URI,
								builder.build().toContentValues()
						);
					}
				}
			} catch (Exception e) {
				// Any failure ends the run and asks for a retry, and channel changes made so far
				// stay in place.
				Log.e(TAG, "Sync failed", e);
				return false;
			}
			return true;
		}
	}

	/**
	 * BitmapFactory cannot decode a vector drawable, so a vector is drawn onto an 80 dp square
	 * bitmap; at density 2.0 that is 160 by 160 pixels. Any other drawable is decoded directly.
	 */
	public static Bitmap convertToBitmap(Context context, int drawableId) {
		int size;
		Drawable drawable = context.getDrawable(drawableId);
		if (drawable instanceof VectorDrawable) {
			size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
					context.getResources().getDisplayMetrics());
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		}
		return BitmapFactory.decodeResource(context.getResources(), drawableId);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@NonNull
	public static String getStringByLocal(Context context, int id, String local) {
		// A copy of the configuration is given the requested locale, so the string is resolved in
		// that language through a separate context while the app's own configuration stays
		// unchanged.
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(new Locale(local));
		return context.createConfigurationContext(configuration).getResources().getString(id);
	}
}
