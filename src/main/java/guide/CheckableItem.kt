package guide

/** An item of a list that can be checked. */
interface CheckableItem {
    var checked: Boolean
}
