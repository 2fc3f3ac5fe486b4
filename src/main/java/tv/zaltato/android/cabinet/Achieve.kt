package tv.zaltato.android.cabinet

/**
 * One achievement of the TV cabinet as the wizard reads it: whether it is reached (done) and the
 * wizard step it stands for (see AchieveCallback).
 */
class Achieve(val done: Boolean, val step: Int)
