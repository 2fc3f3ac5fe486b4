/*
 * A settings view that downloads an APK over HTTP into the app's external cache directory each
 * time it is attached to a window, shows progress in its bar, and on a complete download starts
 * the system installer. update() first runs on the main looper, where it only queues itself
 * through OttApplication.addThread, and the queued run does the blocking download. publishProgress
 * and updateError repost themselves through handler until they run on the main looper, because
 * they touch views. The mDetached flag is written by attach and detach on the main thread and
 * polled by the worker, so leaving the window stops the copy and skips the install prompt.
 */
package tv.zaltato.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;

public class AlphaUpdater extends ConstraintLayout {

    /**
     * Queue that publishProgress and updateError post to when they are called off the main looper.
     */
    private Handler handler = new Handler();
    private ProgressBar mProgress;
    private boolean mDetached;

    public AlphaUpdater(Context context) {
        this(context, null);
    }

    public AlphaUpdater(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaUpdater(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // publishProgress and updateError dereference mProgress, and inflation finishes before the
        // view is attached, so it is set before update runs.
        mProgress = (ProgressBar) findViewById(R.id.progress);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDetached = false;
        // Every attach starts a fresh download from zero, so detaching and re-attaching overwrites
        // update.apk.
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDetached = true;
    }

    private void update() {
        // the download must not run on the main thread, so hop to a worker first
        if(Looper.getMainLooper() == Looper.myLooper()) {
            OttApplication.getInstance().addThread(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        } else {
            OkHttpClient httpClient = new OkHttpClient();
            Call call = httpClient.newCall(new Request.Builder().url("https://downloads.example/apk/app-release.apk").get().build());
            InputStream inputStream = null;
            OutputStream output = null;
            try {
                File dir = getContext().getExternalCacheDir();
                // Without a cache directory there is nowhere to write, so the error is shown
                // before any network request is made.
                if (dir == null || !dir.exists()) {
                    updateError("Not found external cache directory!");
                    return;
                }
                // execute blocks until headers arrive; an IOException here or during the copy ends
                // in the generic "Exception:" message.
                Response response = call.execute();
                if(response.code() == 200) {
                    File updFile = new File(dir, "update.apk");
                    // An existing update.apk is deleted, and a new File object is made for the
                    // same path before writing.
                    if (updFile.exists() && updFile.delete()) {
                        updFile = new File(dir, "update.apk");
                    }
                    inputStream = response.body().byteStream();
                    output = new FileOutputStream(updFile);
                    byte buff[] = new byte[4096];
                    long download = 0;
                    // OkHttp reports -1 when the length is unknown; then download never equals
                    // downloadFull, and the run ends with the "loaded ... from -1" message.
                    long downloadFull = response.body().contentLength();
                    // A value of 0 makes publishProgress reset the bar to 0 out of 100 and show
                    // it.
                    publishProgress(0, downloadFull);
                    // Copies in 4096-byte chunks until end of stream or until the view is
                    // detached; a detach leaves a partial file and shows no message.
                    while (!mDetached) {
                        final int len = inputStream.read(buff);
                        if (len == -1) break;
                        output.write(buff, 0, len);
                        download += len;
                        publishProgress(download, downloadFull);
                    }
                    output.flush();
                    if(!mDetached) {
                        // Installs only when the byte count matches the declared length, e.g.
                        // 3000000 of 3000000 goes on, while 2999000 shows "loaded 2999000 from
                        // 3000000".
                        if(download == downloadFull) {
                            try {
                                android.net.Uri fileLoc;
                                // Below Android N a file Uri is used; from N on a content Uri
                                // comes from the FileProvider whose authority is the package name
                                // plus ".provider", and if that provider cannot serve the file,
                                // getUriForFile throws into the "Install Exception" branch.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    fileLoc = android.net.Uri.fromFile(new File(dir + "/update.apk"));
                                } else {
                                    fileLoc = FileProvider.getUriForFile(
                                            getContext(),
                                            getContext().getApplicationContext().getPackageName() + ".provider",
                                            new File(dir, "update.apk"));
                                }
                                Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(fileLoc, "application/vnd.android.package-archive");
                                // NEW_TASK lets startActivity work even when the view's context is
                                // not an Activity.
                                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Read and write access to the content Uri is granted to every
                                // activity that can handle the install intent.
                                List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(promptInstall, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    getContext().grantUriPermission(packageName, fileLoc, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }
                                // The Last-Modified header, or an empty string when absent, is
                                // saved as "alpha_modified" before the installer opens, whatever
                                // the user then does there.
                                String lastModified = response.header("Last-Modified", "");
                                OttApplication.getInstance().getPreference().edit().putString("alpha_modified", lastModified).apply();
                                getContext().startActivity(promptInstall);
                            } catch (Exception ex) {
                                updateError("Install Exception: " + ex.getMessage());
                            }
                        } else {
                            updateError("loaded " + download + " from " + downloadFull);
                        }
                    }
                } else {
                    // A non-200 response is closed and its code shown, e.g. "Response 404".
                    response.close();
                    updateError("Response " + response.code());
                }
            } catch (IOException ex) {
                updateError("Exception: " + ex.getMessage());
            } finally {
                // Both streams are closed whether the copy finished, stopped on detach or failed.
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                if (output != null)
                    try {
                        output.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
            }
        }
    }

    private void updateError(final String text) {
        if(Looper.getMainLooper() != Looper.myLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateError(text);
                }
            });
        } else {
            mProgress.setVisibility(GONE);
            TextView tv = (TextView) findViewById(R.id.text);
            tv.setText(text);
            tv.setVisibility(VISIBLE);
        }
    }
    /**
     * At zero the bar is reset to a 0 to 100 scale and shown; other values set a percentage, e.g.
     * 1500000 of 3000000 gives part 0.5 and progress 50.
     */
    private void publishProgress(final long download, final long from) {
        if(Looper.getMainLooper() != Looper.myLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    publishProgress(download, from);
                }
            });
        } else if(download == 0) {
            mProgress.setProgress(0);
            mProgress.setMax(100);
            mProgress.setVisibility(VISIBLE);
        } else {
            final float part = download / (float) from;
            mProgress.setProgress((int) (100.0f * part));
        }
    }

}
