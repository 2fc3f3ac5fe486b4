package tv.zaltato.files.db;

import files.CancellableJob;
import files.FileDao;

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
 * DAOs are built lazily, one per instance, by double-checked locking on this.
 */
public final class FilesDatabase_Impl extends FilesDatabase {
    /**
     * Volatile fields let the unlocked read return only a fully constructed DAO.
     */
    public volatile FileDao fileDao;
    public volatile CancellableJob shareDao;

    @Override
    public r_2 e() {
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // Nine tables are listed against the two DAO classes in j(), so tables and DAOs do not map
        // one to one.
        return new r_2(this, hashMap, hashMap2, "shares", "files", "images", "videos", "serials", "movies", "music", "dirs", "progress");
    }

    // Builds the open helper from the configuration, with the schema identity hashes.
    @Override
    public f_2 f(h_2 configuration) {
        g0_2 roomOpenHelper = new g0_2(configuration, new Callback(this, 2, 2), "5c74aa3241f3b49f4a93f9e5c47fef67", "729dfeed6c41438ba8b5c31823971406");
        c_2 builder = d_2.a(configuration.a);
        builder.b = configuration.b;
        // The helper must be set before a() builds the value handed to configuration.c.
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
        // Every DAO with a getter below is listed here, each with an empty list.
        hashMap.put(CancellableJob.class, Collections.emptyList());
        hashMap.put(FileDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public FileDao getFileDao() {
        FileDao fileDao2;
        if (this.fileDao != null) {
            return this.fileDao;
        }
        // Re-checking under the lock stops two threads from both creating the DAO.
        synchronized (this) {
            if (this.fileDao == null) {
                this.fileDao = new FileDao(this);
            }
            fileDao2 = this.fileDao;
        }
        return fileDao2;
    }

    @Override
    public CancellableJob getShareDao() {
        CancellableJob cancellableJob;
        if (this.shareDao != null) {
            return this.shareDao;
        }
        synchronized (this) {
            if (this.shareDao == null) {
                this.shareDao = new CancellableJob(this);
            }
            cancellableJob = this.shareDao;
        }
        return cancellableJob;
    }
}
