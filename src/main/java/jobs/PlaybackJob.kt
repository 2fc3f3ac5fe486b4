package jobs

import kotlinx.coroutines.Job

/** A running playback task of the media player. */
typealias PlaybackJob = Job
