package playback

import player.PlayerControl

/** Stops what [control] plays, so a screen starts from, and leaves, a stopped player. */
fun resetPlayer(control: PlayerControl) = control.stop(false)
