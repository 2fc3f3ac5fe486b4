package tv.zaltato.files.db

import filesdb.CancellableJob
import filesdb.FileDao
import h6.b0_2

/**
 * Abstract; a subclass must supply both DAO accessors.
 */
abstract class FilesDatabase : b0_2() {
    abstract fun fileDao(): FileDao
    abstract fun mediaDao(): CancellableJob
}
