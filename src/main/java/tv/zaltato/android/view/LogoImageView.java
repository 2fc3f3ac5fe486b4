/*
 * Shows the logo for a channel id by asking Logos for a bitmap sized to the view whenever the id,
 * the size or the window attachment changes. Whatever getLogo returns is shown at once, and this
 * view is passed as the callback for a later result. A later bitmap is applied only if it still
 * matches the current channel and size. The image can be cleared from any thread, because the call
 * is reposted to the main thread.
 */
package tv.zaltato.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import tv.zaltato.android.utils.Logos;

public class LogoImageView extends AppCompatImageView implements Logos.LogosCallback {

    /**
     * A channel id of 0 or below means no logo is requested.
     */
    private int mChannelId;
    /**
     * Created on the looper of the thread that builds the view; setLogoDummy uses it to leave
     * non-main threads.
     */
    private Handler mHandler = new Handler();

    public LogoImageView(Context context) {
        super(context);
    }

    public LogoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LogoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Width and height may still be 0 before the first layout; onSizeChanged requests the logo
        // again once the size is known.
        if (mChannelId>0)updateLogo(getWidth(),getHeight());
    }

    private void updateLogo(int width,int height){
        if (mChannelId>0){
            // The returned bitmap is set even when it is null.
            Bitmap logo = Logos.getInstance().getLogo(mChannelId,width,height,LogoImageView.this);
            setImageBitmap(logo);

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mChannelId>0) {
            updateLogo(w,h);
        }
    }

    public void setLogo(int channelId) {
        mChannelId = channelId;
        updateLogo(getWidth(),getHeight());
    }

    @Override
    public void setLogoDummy() {
        // When called off the main thread, it posts itself to the handler and runs again there.
        if (Looper.myLooper() != Looper.getMainLooper()){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setLogoDummy();
                }
            });
            return;
        }
        setImageBitmap(null);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
    }

    @Override
    public void setLogoBitmap(Bitmap logo, int channelId, int width, int height) {
        // Drops late results for an older channel or size, e.g. a bitmap built for 100x50 arriving
        // after the view resized to 120x60.
        if (mChannelId == channelId && getHeight() == height && getWidth()==width){
            setImageBitmap(logo);
        }
    }

    @Override
    public void onLogoError(String error) {
        Log.e("LOGO","ERROR: "+error);
    }

    @Override
    public boolean isLogoNoActual(int channelId, int width, int height) {
        // Only the channel is compared here; setLogoBitmap also checks the size.
        return (mChannelId != channelId);
    }
}
