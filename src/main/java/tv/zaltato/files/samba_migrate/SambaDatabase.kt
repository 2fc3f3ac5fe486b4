/*
 * Declares the SambaHostDao accessor and a static MIGRATION field created as x_2(1).
 */
package tv.zaltato.files.samba_migrate

import h6.b0_2
import sambadb.SambaHostDao
import y6.x_2

abstract class SambaDatabase : b0_2() {
    abstract fun sambaHostDao(): SambaHostDao

    companion object {
        @JvmField
        val MIGRATION = x_2(1)
    }
}
