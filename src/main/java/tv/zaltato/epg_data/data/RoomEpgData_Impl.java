package tv.zaltato.epg_data.data;

import epg.EpgDao;
import epg.ChannelDao;
import epg.MediaSessionWrapper;

import h6.g0_2;
import h6.h_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import l6.b_2;
import l6.c_2;
import l6.d_2;
import l6.f_2;

import dbschema.Callback;

/**
 * Each DAO is created lazily, at most once per instance, under the lock on this.
 */
public final class RoomEpgData_Impl extends RoomEpgData {
    /**
     * Volatile so a thread taking the unlocked fast path only sees a fully built DAO.
     */
    public volatile EpgDao channelDao;
    public volatile ChannelDao itemDao;
    public volatile MediaSessionWrapper tagDao;

    @Override
    public h6.r_2 e() {
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // Names exactly the three tables that d() clears.
        return new h6.r_2(this, hashMap, hashMap2, "channels", "items", "tags");
    }

    // Builds the open helper from the configuration, with the schema identity hashes.
    @Override
    public f_2 f(h_2 configuration) {
        g0_2 roomOpenHelper = new g0_2(configuration, new Callback(this, 4, 1), "764d6b76be4d0321de67f83f58917b10", "cd908f622af1ce0af139b26ef22afb77");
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
        hashMap.put(EpgDao.class, Collections.emptyList());
        hashMap.put(ChannelDao.class, Collections.emptyList());
        hashMap.put(MediaSessionWrapper.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public EpgDao getChannelDao() {
        EpgDao epgDao;
        if (this.channelDao != null) {
            return this.channelDao;
        }
        // The second null check inside the lock stops two racing threads from both building a DAO.
        // The getters below repeat this pattern.
        synchronized (this) {
            if (this.channelDao == null) {
                this.channelDao = new EpgDao(this);
            }
            epgDao = this.channelDao;
        }
        return epgDao;
    }

    @Override
    public ChannelDao getItemDao() {
        ChannelDao channelDao;
        if (this.itemDao != null) {
            return this.itemDao;
        }
        synchronized (this) {
            if (this.itemDao == null) {
                this.itemDao = new ChannelDao(this);
            }
            channelDao = this.itemDao;
        }
        return channelDao;
    }

    @Override
    public MediaSessionWrapper getTagDao() {
        MediaSessionWrapper mediaSessionWrapper;
        if (this.tagDao != null) {
            return this.tagDao;
        }
        synchronized (this) {
            if (this.tagDao == null) {
                this.tagDao = new MediaSessionWrapper(this);
            }
            mediaSessionWrapper = this.tagDao;
        }
        return mediaSessionWrapper;
    }

    // Clears all tables in one transaction, then checkpoints the WAL and vacuums when no transaction is open.
    @Override
    public void d() {
        a();
        b_2 db = h().B();
        // The finally block runs l(), the checkpoint and the vacuum even when a DELETE throws.
        try {
            c();
            db.k("DELETE FROM `channels`");
            db.k("DELETE FROM `items`");
            db.k("DELETE FROM `tags`");
            q();
        } finally {
            l();
            db.C("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so it runs after l() and only when this
            // check passes.
            if (!db.P()) {
                db.k("VACUUM");
            }
        }
    }
}
