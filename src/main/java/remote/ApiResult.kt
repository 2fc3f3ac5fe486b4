package remote

import tv.zaltato.android.megogo.Videos

/** The outcome of a Megogo catalogue load: its films, or the error's text. */
sealed class ApiResult {
    class Success(val videos: List<Videos.Video>) : ApiResult()
    class Error(val error: String) : ApiResult()
}
