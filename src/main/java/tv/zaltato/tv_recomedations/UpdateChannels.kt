package tv.zaltato.tv_recomedations

import android.provider.BaseColumns
import androidx.tvprovider.media.tv.TvContractCompat

/** Fills each of the app's channels on the TV home screen with the OTT service's channels, now on. */
internal suspend fun updateChannels(job: RecommendationChannelsJob) {
    val cursor = job.applicationContext.contentResolver.query(TvContractCompat.Channels.CONTENT_URI, arrayOf(BaseColumns._ID), null, null, null) ?: return
    val previewChannelIds = cursor.use { generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList() }
    val channels = job.ottService.channelList().map { it.channel }
    previewChannelIds.forEach { RecommendationChannelsJob.updateRecommendations(job, it, channels) }
}
