package callbacks

/** Run when a row's emptied list is committed (ContentFrame's second row); it has nothing more to do, as no file tells of more. */
class ClearCallback : Runnable {
    override fun run() {}
}
