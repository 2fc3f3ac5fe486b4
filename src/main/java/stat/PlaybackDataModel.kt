package stat

/** One quarter hour of viewing: its speed [level] (0 to 5) and the device [id]. */
class PlaybackCell(val level: Int, val id: Int)

/**
 * A week of viewing from [start] (ms): for each of its seven days 96 quarter hours, null where
 * nothing played; [useToFormatter] puts the year on the end date.
 */
class PlaybackDataModel(val start: Long, val days: List<List<PlaybackCell?>>?, val useToFormatter: Boolean)
