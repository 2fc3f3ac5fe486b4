/*
 * Checks that a bitmap request from the application's Glide instance carries exactly the expected
 * options: ARGB_8888 preferred for bitmap and GIF decoding, and no hardware bitmaps.
 */
package tv.zaltato.android;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.request.RequestOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Glide picks up the app's ZaltatoAppGlideModule: the app's requests start with its options. */
@RunWith(RobolectricTestRunner.class)
public class GlideModuleTest {

    @Test
    public void theAppsRequestsCarryTheModulesDecodeFormat() {
        RequestOptions module = new RequestOptions()
                .set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888)
                .set(GifOptions.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888)
                .disallowHardwareConfig();
        // Comparing whole Options means any extra or missing option also fails; load only builds
        // the request, so nothing is fetched.
        assertEquals(module.getOptions(),
                Glide.with(RuntimeEnvironment.getApplication()).asBitmap().load("https://cache.tvapp.example/charts/101.png").getOptions());
    }
}
