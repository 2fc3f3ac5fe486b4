/*
 * Downloads one sprite image and slices it into per-channel PNG files under a THUMBS or CHARTS
 * folder of the given cache directory. The sprite is either a chart strip or a thumbnail strip for
 * the pack current at construction. All the work runs synchronously inside the constructor, on the
 * calling thread, so construction blocks on network and disk. The listener, held through a
 * SoftReference, is told the type only after every tile was written. Data.getInstance supplies the
 * pack name, the images base URL and the channel order.
 */
package tv.zaltato.android.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class SpriteUpdater {
    public static final int THUMBS = 1;
    public static final int CHARTS = 2;
    private final int mType;
    private final String mStartPack;
    private final SoftReference<UpdateListener> listener;

    public SpriteUpdater(int type, String cacheDir, UpdateListener updateListener){
        mType = type;
        // The pack is captured once. update later compares it with the current pack to drop a
        // sprite whose pack was switched away from mid-download. Without Data the value is empty.
        mStartPack = Data.getInstance()!=null ? Data.getInstance().getPackName() : "";
        listener = new SoftReference<>(updateListener);
        // The callback also needs a listener that the garbage collector has not yet cleared.
        if(update(type, cacheDir) && listener.get()!=null)
            listener.get().onSpriteUpdate(mType);
    }

    private Boolean update(int t, String cacheDir){
        String sprite;
        // Any type other than CHARTS takes the thumbnail branch, which needs Data for its base
        // URL.
        if(t==CHARTS)//chart
            sprite = "http://api.ottprovider.example/chart/"+mStartPack+"/sprite.png";
        else if(Data.getInstance()==null)//thumbs need the images url
            return false;
        else//thumbs
            sprite = Data.getInstance().getImagesUrl()+"sprite_"+mStartPack+".jpg";
        HttpURLConnection cDownload = null;
        try {
            URL url = new URL(sprite);
            cDownload = (HttpURLConnection) url.openConnection();
            cDownload.setUseCaches(false);
            // The 3000 ms connect and read timeouts limit how long the constructor can block.
            cDownload.setConnectTimeout(3000);
            cDownload.setReadTimeout(3000);
            cDownload.connect();
            if(cDownload.getResponseCode() == HttpURLConnection.HTTP_OK){
                final InputStream in = cDownload.getInputStream();
                BitmapFactory.Options bfo = new BitmapFactory.Options();
                // An inSampleSize of 1 or less decodes at full size, so the tiles keep the
                // sprite's pixels.
                bfo.inSampleSize = 0;
                Bitmap srcBitmap;
                try{
                    srcBitmap = BitmapFactory.decodeStream(in,null,bfo);
                }catch(OutOfMemoryError e){
                    FirebaseCrash.report(new Throwable("OutOfMemory decode "+ (t==THUMBS ? "THUMBS " : "CHARTS ")+"stream"));
                    cDownload.disconnect();
                    return false;
                }
                cDownload.disconnect();
                if(srcBitmap==null){ //if download fail
                    Log.e("SPRITES","Src null");
                    return false;
                }
                if(Data.getInstance()==null || !mStartPack.equals(Data.getInstance().getPackName())) {
                    // pack changed while downloading, sprite no longer usable
                    srcBitmap.recycle();
                    return false;
                }
                int[] chArr = Data.getInstance().getSort("order");
                if(chArr==null){
                    Log.e("SPRITES","chArr null");
                    srcBitmap.recycle();
                    return false;
                }
                // sprite is a horizontal strip, one tile per channel in sort order
                int inc = srcBitmap.getWidth()/chArr.length;
                int hite = srcBitmap.getHeight();
                if(inc<=0 || hite<=0)
                    return false;
                for(int it=0; it<chArr.length; it++){
                    File dir = new File(cacheDir,t==THUMBS ? "THUMBS" : "CHARTS");
                    if(!dir.exists() && !dir.mkdirs())
                        return false;
                    // Each tile file is named by the channel id at that position, so tile i
                    // belongs to chArr[i]. An existing file is overwritten.
                    File file = new File(dir, chArr[it]+".png");
                    FileOutputStream o = new FileOutputStream(file);
                    try {
                        Bitmap.createBitmap(srcBitmap,inc*it,0,inc,hite)
                                .compress(Bitmap.CompressFormat.PNG, 85, o);
                        o.flush();
                    } finally {
                        o.close();
                    }
                }
                return true;
            }else{
                Log.e("SPRITES","Resp "+cDownload.getResponseMessage());
                cDownload.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("SPRITES","Sprite Ex "+e.getMessage());
            if(cDownload!=null)
                cDownload.disconnect();
        }
        return false;
    }

    public interface UpdateListener{
        void onSpriteUpdate(int type);
    }

}
