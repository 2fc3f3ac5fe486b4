package timeline

/** A list item that keeps focus while a key is held down (ChannelList.focusSearch). */
interface FocusableItemView
