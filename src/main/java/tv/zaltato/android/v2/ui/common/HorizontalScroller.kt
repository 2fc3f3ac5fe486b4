/*
 * A LinearSmoothScroller for RecyclerView that holds an extra offset, 0 by default.
 */
package tv.zaltato.android.v2.ui.common

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

class HorizontalScroller(context: Context, val offset: Int = 0) : LinearSmoothScroller(context)
