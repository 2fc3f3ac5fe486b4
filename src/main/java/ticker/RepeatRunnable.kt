package ticker

/** An item of the news ticker's running line. */
sealed interface RepeatRunnable

/** A piece of the running line: [text] in [color] (0: the line's own colour). */
data class AnimationUpdateListener(val text: String, val color: Int) : RepeatRunnable
