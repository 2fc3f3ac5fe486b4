/*
 * Supplies the concrete Room database for playlists. It registers the lists and items tables for
 * change tracking, builds the open helper with a schema callback and identity hashes, and reports
 * no auto-migrations and no type converters. It lazily creates one ItemDao and one ListDao. Both
 * getters pass this database to the DAO constructor and build each DAO at most once per instance.
 */
package tv.zaltato.m3u.db;

import playlists.ItemDao;
import playlists.ListDao;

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


public final class DB_Impl extends DB {
    /**
     * Null until the matching getter first runs; volatile makes the unlocked read in each getter
     * safe to return.
     */
    public volatile ItemDao itemDao;
    public volatile ListDao listDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap hashMap = new HashMap(0);
        // Empty maps, so the tracker has no shadow tables or views.
        HashMap hashMap2 = new HashMap(0);
        return new InvalidationTracker(this, hashMap, hashMap2, "lists", "items");
    }

    // Builds the open helper from the configuration, with the schema identity hashes.
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The helper is placed on the builder before build() is called, since only build()'s result
        // reaches the factory.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(configuration, new dbschema.Callback(this, 3, 5), "8f367d0259874a48846a882a6c195056", "0722faa5f9719158e58ae4a932459b21");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        // A null configuration name gives an in-memory database.
        builder.name(configuration.name);
        builder.callback(roomOpenHelper);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // A new empty list on each call, so there are no auto-migrations.
        return new ArrayList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // Both DAO classes map to empty lists, so no type converters are required.
        hashMap.put(ListDao.class, Collections.emptyList());
        hashMap.put(ItemDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public ItemDao getItemDao() {
        ItemDao itemDao2;
        if (this.itemDao != null) {
            return this.itemDao;
        }
        synchronized (this) {
            // Re-checked under the lock so racing first calls create only one ItemDao.
            if (this.itemDao == null) {
                this.itemDao = new ItemDao(this);
            }
            itemDao2 = this.itemDao;
        }
        return itemDao2;
    }

    @Override
    public ListDao getListDao() {
        ListDao listDao2;
        if (this.listDao != null) {
            return this.listDao;
        }
        synchronized (this) {
            // Same double-checked creation, for ListDao.
            if (this.listDao == null) {
                this.listDao = new ListDao(this);
            }
            listDao2 = this.listDao;
        }
        return listDao2;
    }
}
