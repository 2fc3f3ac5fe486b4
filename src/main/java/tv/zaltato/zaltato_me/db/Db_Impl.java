package tv.zaltato.zaltato_me.db;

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

import users.UserDao;

import dbschema.Callback;

/**
 * The single UserDao is created lazily and at most once per instance.
 */
public final class Db_Impl extends Db {
    /**
     * Volatile so the unlocked read returns only a fully constructed DAO.
     */
    public volatile UserDao userDao;

    @Override
    public r_2 e() {
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // Two tables are listed, while j() lists one DAO class.
        return new r_2(this, hashMap, hashMap2, "users", "user_values");
    }

    // Builds the open helper from the configuration, with the schema identity hashes.
    @Override
    public f_2 f(h_2 configuration) {
        g0_2 roomOpenHelper = new g0_2(configuration, new Callback(this, 1, 4), "914803de74da99c425a9f5951f6b338c", "dd203727ba0fb389b77a46d3a06ebdeb");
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
        hashMap.put(UserDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public UserDao getUserDao() {
        UserDao userDao2;
        if (this.userDao != null) {
            return this.userDao;
        }
        // Second check under the lock: a thread that lost the race returns the DAO the winner
        // stored.
        synchronized (this) {
            if (this.userDao == null) {
                this.userDao = new UserDao(this);
            }
            userDao2 = this.userDao;
        }
        return userDao2;
    }
}
