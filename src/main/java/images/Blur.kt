/*
 * Blurs a bitmap with RenderScript's intrinsic blur: the source goes into an input allocation, is
 * blurred into an output allocation of the same type, then is copied into a new ARGB_8888 bitmap.
 */
package images

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/** [bitmap] blurred over [radius] pixels (at most 25), as a new bitmap. */
@Suppress("DEPRECATION")
fun blur(radius: Float, context: Context, bitmap: Bitmap): Bitmap {
    val script = RenderScript.create(context)
    val input = Allocation.createFromBitmap(script, bitmap)
    val output = Allocation.createTyped(script, input.type)
    ScriptIntrinsicBlur.create(script, Element.U8_4(script)).apply {
        setRadius(radius)
        setInput(input)
        forEach(output)
    }
    val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    output.copyTo(result)
    // Destroyed only after copyTo, since the output allocation belongs to this context.
    script.destroy()
    return result
}
