package screens

/** A screen of the Hilt generation (a page that the cabinet shows). */
interface Screen
