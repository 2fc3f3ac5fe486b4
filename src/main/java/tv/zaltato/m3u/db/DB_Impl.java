package tv.zaltato.m3u.db;

import playlists.ItemDao;
import playlists.ListDao;

import h6.g0_2;
import h6.h_2;
import h6.r_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import l6.c_2;
import l6.d_2;
import l6.f_2;

import dbschema.Callback;

/**
 * Both DAOs are built lazily with double-checked locking on this.
 */
public final class DB_Impl extends DB {
    /**
     * Volatile so the fast path outside the lock never returns a partly built DAO.
     */
    public volatile ItemDao itemDao;
    public volatile ListDao listDao;

    @Override
    public r_2 e() {
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        return new r_2(this, hashMap, hashMap2, "lists", "items");
    }

    // Builds the open helper from the configuration, with the schema identity hashes.
    @Override
    public f_2 f(h_2 configuration) {
        // The helper is placed on the builder before a() is called, since only a()'s result
        // reaches configuration.c.
        g0_2 roomOpenHelper = new g0_2(configuration, new Callback(this, 3, 5), "8f367d0259874a48846a882a6c195056", "0722faa5f9719158e58ae4a932459b21");
        c_2 builder = d_2.a(configuration.a);
        builder.b = configuration.b;
        builder.c = roomOpenHelper;
        return configuration.c.n(builder.a());
    }

    @Override
    public List g(LinkedHashMap linkedHashMap) {
        return new ArrayList();
    }

    @Override
    public Set i() {
        return new HashSet();
    }

    @Override
    public Map j() {
        HashMap hashMap = new HashMap();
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
        // The null test is repeated inside the lock so a thread that waited reuses the DAO already
        // stored.
        synchronized (this) {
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
        // This is the same lock as in getItemDao, so first-time creation of either DAO waits for
        // the other.
        synchronized (this) {
            if (this.listDao == null) {
                this.listDao = new ListDao(this);
            }
            listDao2 = this.listDao;
        }
        return listDao2;
    }
}
