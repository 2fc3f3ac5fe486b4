package poster

import android.content.Context
import android.graphics.Bitmap

/** The user's avatar on the profile card. */
open class AvatarPoster(context: Context, val bitmap: Bitmap?) : Poster(context)

/** A loaded picture on the profile card, shown as the avatar. */
class BitmapPoster(context: Context, bitmap: Bitmap?) : AvatarPoster(context, bitmap)
