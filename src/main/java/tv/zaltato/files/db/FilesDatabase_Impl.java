/*
 * Supplies the concrete Room database for files. It registers nine tables for change tracking,
 * builds the open helper with a schema callback and identity hashes, and declares no
 * auto-migrations and no type converters. It lazily creates a FileDao and a CancellableJob. Both
 * getters build their object at most once per instance and pass this database, so both share the
 * one open helper.
 */
package tv.zaltato.files.db;

import filesdb.CancellableJob;
import filesdb.FileDao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.sqlite.db.SupportSQLiteOpenHelper;


public final class FilesDatabase_Impl extends FilesDatabase {
    /**
     * Null until the matching getter first runs; volatile lets the unlocked reads in fileDao() and
     * mediaDao() see a fully built object. shareDao holds what mediaDao() returns.
     */
    public volatile FileDao fileDao;
    public volatile CancellableJob shareDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap hashMap = new HashMap(0);
        // Empty maps, so no shadow tables and no views are tracked.
        HashMap hashMap2 = new HashMap(0);
        // Nine tables are listed against the two DAO classes in getRequiredTypeConverters(), so tables and DAOs do not map
        // one to one.
        return new InvalidationTracker(this, hashMap, hashMap2, "shares", "files", "images", "videos", "serials", "movies", "music", "dirs", "progress");
    }

    // Builds the open helper from the configuration, with the schema identity hashes.
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(configuration, new dbschema.Callback(this, 2, 2), "5c74aa3241f3b49f4a93f9e5c47fef67", "729dfeed6c41438ba8b5c31823971406");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        // A null name here yields an in-memory database.
        builder.name(configuration.name);
        // The helper must be set before build() makes the configuration handed to the factory.
        builder.callback(roomOpenHelper);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // A fresh empty list on each call, so there are no auto-migrations.
        return new ArrayList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Both DAO classes map to empty lists, so Room checks for no type converters.
        HashMap hashMap = new HashMap();
        hashMap.put(CancellableJob.class, Collections.emptyList());
        hashMap.put(FileDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public FileDao fileDao() {
        FileDao fileDao2;
        // Unlocked fast path once the field is set.
        if (this.fileDao != null) {
            return this.fileDao;
        }
        synchronized (this) {
            // The second check under the lock keeps two racing callers from building two FileDao
            // objects.
            if (this.fileDao == null) {
                this.fileDao = new FileDao(this);
            }
            fileDao2 = this.fileDao;
        }
        return fileDao2;
    }

    @Override
    public CancellableJob mediaDao() {
        CancellableJob cancellableJob;
        if (this.shareDao != null) {
            return this.shareDao;
        }
        synchronized (this) {
            // Same double-checked creation as fileDao(), for the object kept in shareDao.
            if (this.shareDao == null) {
                this.shareDao = new CancellableJob(this);
            }
            cancellableJob = this.shareDao;
        }
        return cancellableJob;
    }
}
