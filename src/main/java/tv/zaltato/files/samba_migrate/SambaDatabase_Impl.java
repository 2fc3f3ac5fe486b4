/*
 * Lazily hands out one SambaHostDao for this database and supplies the pieces its base class asks
 * for. These are an r_2 built over the shares and items tables, an open helper built from the
 * configuration with a schema callback and two hashes, and an empty list and an empty set. The
 * last is a map that lists SambaHostDao with no converters.
 */
package tv.zaltato.files.samba_migrate;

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

import samba.SambaHostDao;

import l6.c_2;
import l6.d_2;
import l6.f_2;

import dbschema.Callback;

public final class SambaDatabase_Impl extends SambaDatabase {
    public static final int ZERO;
    public volatile SambaHostDao sambaDao;

    static {
        ZERO = 0;
    }

    @Override
    public r_2 e() {
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // Both maps passed with the table names are empty.
        return new r_2(this, hashMap, hashMap2, "shares", "items");
    }

    // Builds the open helper from the configuration, with the schema identity hashes.
    @Override
    public f_2 f(h_2 configuration) {
        g0_2 roomOpenHelper = new g0_2(configuration, new Callback(this, 3, 3), "88fc4677334ea3cc057a6e9deb7fd8f4", "9bdbe09821847d6626bd14c7f42fc103");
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
        // SambaHostDao maps to an empty list, so it needs no converter classes.
        hashMap.put(SambaHostDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public SambaHostDao getSambaDao() {
        SambaHostDao sambaHostDao;
        if (this.sambaDao != null) {
            return this.sambaDao;
        }
        synchronized (this) {
            // Checked again under the lock so that only one SambaHostDao is built even if threads
            // race; its constructor receives 0 and this database.
            if (this.sambaDao == null) {
                this.sambaDao = new SambaHostDao(0, this);
            }
            sambaHostDao = this.sambaDao;
        }
        return sambaHostDao;
    }
}
