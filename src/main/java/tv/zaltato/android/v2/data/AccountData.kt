/*
 * Builds an account record from one JSON object and reads its required fields when the object is
 * constructed. When the provider logo URL ends in ".svg", the logo is downloaded and rasterized
 * into a bitmap whose height is the requested size in dp. The download uses a blocking execute
 * call, so construction waits for the network round trip. If the response is not 200, or if
 * parsing or rendering throws, provider_bitmap is null.
 */
package tv.zaltato.android.v2.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.PictureDrawable
import android.util.Log
import android.util.TypedValue

import com.caverock.androidsvg.SVG

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import tv.zaltato.android.AppSingleton

class AccountData(jsonObject: JSONObject, sizeInDp: Int = 40) {

    val account_id: String = jsonObject.getString("account_id")
    val account_description: String = jsonObject.getString("account_description")
    /**
     * isNull is true both for a missing key and for an explicit JSON null, so either case gives
     * null instead of a JSONException.
     */
    val provider_logo: String? = if (jsonObject.isNull("provider_logo")) null else jsonObject.getString("provider_logo")
    val partner: Boolean = jsonObject.getBoolean("partner_driven")
    /**
     * Properties initialize in declaration order, so provider_logo is already set when this call
     * runs.
     */
    var provider_bitmap: Bitmap? = loadProviderBitmap(provider_logo, sizeInDp)

    private fun loadProviderBitmap(logo: String?, sizeInDp: Int): Bitmap? {
        if (null != logo && logo.substring(logo
                .lastIndexOf(".")) == ".svg") {
            val response = OkHttpClient().newCall(Request.Builder()
                .url(logo)
                .build()).execute()
            // A non-200 response is closed in the else branch and falls through to return null.
            if (response.code == 200) {
                try {
                    // Converts dp to pixels with the display density. For example, 40 dp at
                    // density 2.0 gives 80 px.
                    val sizeInPixels = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        sizeInDp.toFloat(),
                        AppSingleton.getAppContext()!!.resources.displayMetrics
                    ).toInt()

                    val inputStream = response.body!!.byteStream()
                    val svgObject = SVG.getFromInputStream(inputStream)
                    inputStream.close()

                    // Scale the SVG so that its height matches the requested size
                    val scale = svgObject.documentViewBox.height() / sizeInPixels
                    // The width keeps the aspect ratio. A 300x200 viewBox with an 80 px target
                    // gives scale 2.5, so the picture is 120x80.
                    val svgPicture = svgObject.renderToPicture(
                        (svgObject.documentViewBox.width() / scale).toInt(),
                        sizeInPixels
                    )

                    val drawable = PictureDrawable(svgPicture)
                    val bitmap = Bitmap.createBitmap(
                        drawable.intrinsicWidth,
                        drawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    canvas.drawPicture(drawable.picture)

                    return bitmap
                }
                catch (e: Exception) {
                    Log.e(javaClass.name, "Logo ex " + e.toString() + "\n" + logo)
                }
                finally {
                    // Runs on both the success return and the caught-exception path, so the
                    // response is always closed once the body has been read.
                    response.close()
                }
            } else {
                response.close()
            }
        }
        return null
    }
}
