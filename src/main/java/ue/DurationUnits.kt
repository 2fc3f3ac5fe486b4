package ue

/** The units and states of a service's periods. */
object DurationUnits {
    /** The unit a service's period is counted and shown in (a week is 7 days). */
    enum class DurationUnit { DAY, WEEK }
}
