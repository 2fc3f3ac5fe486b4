/*
 * Supplies the concrete Room database for users. It registers the users and user_values tables for
 * change tracking, builds the open helper with a schema callback and identity hashes, and declares
 * no auto-migrations and no type converters. It lazily creates a single UserDao that receives this
 * database.
 */
package tv.zaltato.zaltato_me.db;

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

import users.UserDao;


public final class Db_Impl extends Db {
    /**
     * Null until getUserDao() first runs; volatile so the unlocked read sees a fully built
     * UserDao.
     */
    public volatile UserDao userDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Empty maps, so no shadow tables or views are registered with the tracker.
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // Two tables are listed, while getRequiredTypeConverters() lists one DAO class.
        return new InvalidationTracker(this, hashMap, hashMap2, "users", "user_values");
    }

    // Builds the open helper from the configuration, with the schema identity hashes.
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(configuration, new dbschema.Callback(this, 1, 4), "914803de74da99c425a9f5951f6b338c", "dd203727ba0fb389b77a46d3a06ebdeb");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        // A null name from the configuration gives an in-memory database.
        builder.name(configuration.name);
        builder.callback(roomOpenHelper);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // A fresh empty list, so there are no auto-migrations.
        return new ArrayList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // UserDao maps to an empty list, so no converters are required.
        hashMap.put(UserDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public UserDao getUserDao() {
        UserDao userDao2;
        if (this.userDao != null) {
            return this.userDao;
        }
        synchronized (this) {
            // Re-checked under the lock so threads racing through the first call build only one
            // UserDao; later calls return from the fast path above.
            if (this.userDao == null) {
                this.userDao = new UserDao(this);
            }
            userDao2 = this.userDao;
        }
        return userDao2;
    }
}
