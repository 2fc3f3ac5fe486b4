package tv.zaltato.android.ui.right.profile

import android.graphics.Bitmap

/**
 * What the profile card shows: a [logo] (in colour when [showLogo]), a [name], a [bitmap] or a
 * picture by its [url]; [logoOnly] when the logo is the whole card.
 */
class PosterItem(val logo: Int?, val name: String?, val bitmap: Bitmap?, val url: String?, val logoOnly: Boolean,
                 val showLogo: Boolean, val onFocus: (() -> Unit)?)
