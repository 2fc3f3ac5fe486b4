package player


object PlayerUtils {
    /** Puts the player's volume back to full, as it was before a fade. */
    fun restore(control: PlayerControl) = (control as PlayerControl2).volumeBar.applyVolume(1f)
}
