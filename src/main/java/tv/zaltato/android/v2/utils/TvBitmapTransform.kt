/*
 * Picasso transformation that scales an image to cover a fixed width and height over a solid
 * backdrop, then cuts it to a rounded outline. The path is built once per instance and reused for
 * every bitmap.
 */
package tv.zaltato.android.v2.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import com.squareup.picasso.Transformation

class TvBitmapTransform constructor(val width: Int, val height: Int) :
    Transformation {

    /**
     * Each side curves between corners inset by dx, with control points on the bitmap edges so the
     * sides bow outward; width 200 gives a dx of 10.
     */
    val path: Path = Path().let {
        val dx = width.toFloat() / 20
        it.setLastPoint(dx, dx)
        it.cubicTo(0f, 0f, width - dx, 0f, width - dx, dx)
        it.cubicTo(
            width.toFloat(),
            dx,
            width.toFloat(),
            height - dx,
            width - dx,
            height - dx
        )
        it.cubicTo(width - dx, height.toFloat(), 0f, height.toFloat(), dx, height - dx)
        it.cubicTo(0f, height - dx, 0f, dx, dx, dx)
        it.close()
        return@let it
    }

    override fun transform(source: Bitmap): Bitmap {
        // The larger ratio makes the image cover the whole target. For example, 400 by 400 into
        // 200 by 100 scales by 0.5 to 200 by 200 and is drawn at 0,-50, so the overflow is split
        // evenly.
        val scale = Math.max(
            width.toFloat() / source.width,
            height.toFloat() / source.height
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)


        val resized = Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt(),
            (source.height * scale).toInt(),
            false
        )

        val recolored = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(recolored)
        canvas.drawColor(0xFF546E7A.toInt())

        canvas.drawBitmap(
            resized,
            (width - resized.width).toFloat() / 2, (height - resized.height).toFloat() / 2, paint
        )

        // Picasso expects the source to be recycled when a new bitmap is returned.
        source.recycle()
        resized.recycle()
        paint.shader = BitmapShader(recolored, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val bitmap =
            Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
            )
        val roundedCanvas = Canvas(bitmap)
        // Only pixels inside the path are painted; the rest of the new bitmap stays transparent.
        roundedCanvas.drawPath(path, paint)
        recolored.recycle()

        return bitmap
    }

    override fun key(): String {
        return "inTv"
    }
}
