/*
 * Lazily builds one SimpleCache for the player and returns that same instance on later calls.
 */
package tv.zaltato.android.player

import android.content.Context
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

object SimpleCacheInstance {
  private var downloadCache: SimpleCache? = null

  /**
   * Falls back to internal storage when the external files dir is null; NoOpCacheEvictor never
   * evicts, so the cache keeps growing.
   */
  fun getDownloadCache(ctx: Context): SimpleCache = downloadCache ?: SimpleCache(
    File(
      ctx.getExternalFilesDir(null) ?: ctx.filesDir,
      "cachePlayer"
    ),
    NoOpCacheEvictor()
  ).also { downloadCache = it }
}
