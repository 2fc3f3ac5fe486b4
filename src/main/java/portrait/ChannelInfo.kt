package portrait

/** A channel as the portrait screen's catalogue shows it. */
class ChannelInfo(val id: Int, val title: String)
