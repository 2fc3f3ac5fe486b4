/*
 * Loads a logo bitmap for each channel in a SparseArray on its own background thread and keeps
 * each logo as a file in the app cache directory. The constructor starts the thread itself, so
 * callers only construct the object. run walks the channels in index order and passes each result
 * from getLogo to the channel, even when that result is null. getLogo uses a cached file younger
 * than a week, and otherwise downloads the PNG, writes it over the cache file and decodes it from
 * disk.
 */
package tv.zaltato.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogoLoader extends Thread {
    private static final String TAG = "LogoLoader";
    private final SparseArray<Channel> channels;
    private final String dir;

    public LogoLoader(SparseArray<Channel> channels, Context context){
        this.channels = channels;
        // The cache path is resolved on the constructing thread. start() comes last, so both final
        // fields are assigned before run can read them.
        dir = context.getCacheDir().getAbsolutePath();
        start();
    }

    @Override
    public void run() {
        final int n = channels.size();
        for(int i=0; i<n; i++){
            Channel ch = channels.valueAt(i);
            ch.setLogo(getLogo(ch.id));
        }
    }

    private Bitmap getLogo(int id){
        try {
            File file = new File(dir, "logo"+id);
            Bitmap bm;
            if(file.exists()){
                // 604800000 ms is 7 × 24 × 3600 × 1000. A stale file is deleted and the code falls
                // through to download. A failed delete is only logged, because the
                // FileOutputStream below truncates the file anyway.
                long refreshTime = 604800000L; // one week
                if(System.currentTimeMillis()-file.lastModified() > refreshTime){
                    if(!file.delete())
                        Log.e(TAG, "Error delete logo "+id);
                }else{
                    bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                    // A cached file that fails to decode also falls through to a fresh download
                    // instead of returning null.
                    if(bm!=null){
                        return bm;
                    }
                }
            }
            URL url = new URL("http://static.ottprovider.example/tv/logo/"+id+".png");
            HttpURLConnection cDownload = (HttpURLConnection) url.openConnection();
            try {
                cDownload.setUseCaches(false);
                cDownload.connect();
                if(cDownload.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream in = cDownload.getInputStream();
                    try {
                        FileOutputStream os = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = in.read(buffer)) > 0) {
                                os.write(buffer, 0, len);
                            }
                        } finally {
                            os.close();
                        }
                    } finally {
                        in.close();
                    }
                    // The logo is decoded from the file just written. A non-200 response,
                    // undecodable data and an IOException all end in the null return below.
                    bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if(bm!=null){
                        return bm;
                    }
                }
            } finally {
                cDownload.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
