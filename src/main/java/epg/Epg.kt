package epg

/** Hears the EPG store: programmes of list place [order] changed (-1: any), or all were dropped. */
interface Styleable {
    fun onEpgUpdated(order: Int)
    fun onEpgReset()
}

/** Where a programme is: recorded (in the archive, once ended), on air, or to come. */
sealed interface ProgramStatus

object ArchiveStatus : ProgramStatus

object LiveStatus : ProgramStatus

object UpcomingStatus : ProgramStatus
