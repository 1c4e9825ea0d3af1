/*
 * Ties the three note DAOs to one database. It registers each DAO class under schema version 1,
 * creates or drops all three tables together, and opens sessions that receive the registered
 * configs. DevOpenHelper runs table creation and upgrade when the database is opened.
 */
package cn.renrador.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        NoteEntityDao.createTable(db, ifNotExists);
        BlockEntityDao.createTable(db, ifNotExists);
        TrailsEntityDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        NoteEntityDao.dropTable(db, ifExists);
        BlockEntityDao.dropTable(db, ifExists);
        TrailsEntityDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // Registering builds the DaoConfig that newSession hands to DaoSession. A DAO class
        // missing here has no config, so DaoSession's lookup returns null and its clone call
        // fails.
        super(db, SCHEMA_VERSION);
        registerDaoClass(NoteEntityDao.class);
        registerDaoClass(BlockEntityDao.class);
        registerDaoClass(TrailsEntityDao.class);
    }

    public DaoSession newSession() {
        // With Session scope, each session caches loaded entities by id, so loading the same row
        // twice in one session gives the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates the tables on first open; an upgrade drops all tables and creates them again. */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Passing false means CREATE TABLE fails if a table already exists; this runs only
            // when the database file is new.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Any upgrade deletes every stored note, page and trail before creating empty tables
            // again.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
