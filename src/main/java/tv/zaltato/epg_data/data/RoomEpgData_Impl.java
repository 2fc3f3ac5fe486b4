/*
 * Supplies the concrete Room database for the EPG store. It registers the channels, items and tags
 * tables for change tracking, builds the SQLite open helper, and reports that there are no
 * auto-migrations and no type converters. It also hands out one lazily built DAO of each of three
 * kinds. Each DAO getter creates its object at most once per database instance and passes this
 * database to the constructor, so all three DAOs share one open helper. clearAllTables() must run
 * off the main thread and works on the writable database from the helper that createOpenHelper()
 * builds.
 */
package tv.zaltato.epg_data.data;

import epgdb.EpgDao;
import epgdb.ChannelDao;
import epgdb.MediaSessionWrapper;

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

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;


public final class RoomEpgData_Impl extends RoomEpgData {
    /**
     * These fields cache the DAOs: channelDao holds the EpgDao, itemDao the ChannelDao and tagDao
     * the MediaSessionWrapper. Each stays null until its getter first runs, and volatile lets the
     * unlocked read return a fully built object.
     */
    public volatile EpgDao channelDao;
    public volatile ChannelDao itemDao;
    public volatile MediaSessionWrapper tagDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty, so the tracker gets no shadow tables and no views.
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // Names exactly the three tables that clearAllTables() clears.
        return new InvalidationTracker(this, hashMap, hashMap2, "channels", "items", "tags");
    }

    // Builds the open helper from the configuration, with the schema identity hashes.
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(configuration, new dbschema.Callback(this, 4, 1), "764d6b76be4d0321de67f83f58917b10", "cd908f622af1ce0af139b26ef22afb77");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        // A null name from the configuration gives an in-memory database rather than a file.
        builder.name(configuration.name);
        builder.callback(roomOpenHelper);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // A fresh empty list on each call, so Room gets no auto-migrations from this database.
        return new ArrayList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO class maps to an empty list, so Room requires no type converter for any of
        // them.
        HashMap hashMap = new HashMap();
        hashMap.put(EpgDao.class, Collections.emptyList());
        hashMap.put(ChannelDao.class, Collections.emptyList());
        hashMap.put(MediaSessionWrapper.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public EpgDao epgDao() {
        EpgDao epgDao;
        // Fast path without locking: once the volatile field is set, it is returned directly.
        if (this.channelDao != null) {
            return this.channelDao;
        }
        synchronized (this) {
            // Re-checked under the lock so two threads that both saw null still create only one
            // EpgDao.
            if (this.channelDao == null) {
                this.channelDao = new EpgDao(this);
            }
            // Read inside the lock so the returned value is the one this call or a racing call
            // stored.
            epgDao = this.channelDao;
        }
        return epgDao;
    }

    @Override
    public ChannelDao channelDao() {
        ChannelDao channelDao;
        if (this.itemDao != null) {
            return this.itemDao;
        }
        synchronized (this) {
            if (this.itemDao == null) {
                // Same double-checked creation as epgDao(), guarding the itemDao field.
                this.itemDao = new ChannelDao(this);
            }
            channelDao = this.itemDao;
        }
        return channelDao;
    }

    @Override
    public MediaSessionWrapper programDao() {
        MediaSessionWrapper mediaSessionWrapper;
        if (this.tagDao != null) {
            return this.tagDao;
        }
        synchronized (this) {
            if (this.tagDao == null) {
                // Same double-checked creation, guarding the tagDao field.
                this.tagDao = new MediaSessionWrapper(this);
            }
            mediaSessionWrapper = this.tagDao;
        }
        return mediaSessionWrapper;
    }

    // Clears all tables in one transaction, then checkpoints the WAL and vacuums when no transaction is open.
    @Override
    public void clearAllTables() {
        // Room throws here on the main thread unless main-thread queries were allowed.
        assertNotMainThread();
        // Fetched before the transaction, so the DELETEs, the checkpoint and the VACUUM all go
        // through this one handle.
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // The finally block runs endTransaction(), the checkpoint and the vacuum even when a DELETE throws.
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `channels`");
            db.execSQL("DELETE FROM `items`");
            db.execSQL("DELETE FROM `tags`");
            // Skipped if any DELETE throws, so endTransaction() rolls back and no table is left
            // partly cleared.
            setTransactionSuccessful();
        } finally {
            endTransaction();
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so it runs after endTransaction() and only when this
            // check passes.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }
}
