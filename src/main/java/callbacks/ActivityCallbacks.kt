package callbacks

/** Marks the Hilt generation's activity, the host its fragments call back. */
interface ActivityCallbacks
