/*
 * Maps BlockEntity objects to rows of the BLOCK_ENTITY table through greenDAO. createTable and
 * dropTable manage the table, bindValues copies an entity's fields into a statement for insert or
 * update, and readEntity fills an entity from a cursor row. The column order appears in four
 * places: the Properties ordinals, the CREATE TABLE column list, the bind indexes (ordinal plus
 * one) and the cursor offsets. A column added or moved must change in all four together. After an
 * insert, the SQLite row id is copied into the entity's id.
 */
package cn.renrador.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import cn.renrador.model.entity.note.BlockEntity;

/**
 * DAO for table "BLOCK_ENTITY".
 */
public class BlockEntityDao extends AbstractDao<BlockEntity, Long> {

    public static final String TABLENAME = "BLOCK_ENTITY";

    public static class Properties {
        /**
         * The first argument is the column's position in table and cursor rows; the last is the
         * column name used in queries.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property NoteKey = new Property(2, String.class, "noteKey", false, "NOTE_KEY");
        public final static Property PrevKey = new Property(3, String.class, "prevKey", false, "PREV_KEY");
        public final static Property LastTime = new Property(4, long.class, "lastTime", false, "LAST_TIME");
    }

    public BlockEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Only LAST_TIME is NOT NULL, matching the primitive long field; the three text columns
        // may hold NULL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"BLOCK_ENTITY\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "\"KEY\" TEXT,\"NOTE_KEY\" TEXT,\"PREV_KEY\" TEXT,\"LAST_TIME\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BLOCK_ENTITY\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BlockEntity entity) {
        // Clearing first resets every parameter to NULL. A field skipped below because it is null
        // is then stored as NULL, not as a value left over from an earlier bind.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id stays unbound, so SQLite assigns the next AUTOINCREMENT row id.
        if (id != null) stmt.bindLong(1, id);
        String key = entity.getKey();
        if (key != null) stmt.bindString(2, key);
        String noteKey = entity.getNoteKey();
        if (noteKey != null) stmt.bindString(3, noteKey);
        String prevKey = entity.getPrevKey();
        if (prevKey != null) stmt.bindString(4, prevKey);
        stmt.bindLong(5, entity.getLastTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BlockEntity entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id column at the given offset, returning null when that column is NULL.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public BlockEntity readEntity(Cursor cursor, int offset) {
        BlockEntity entity = new BlockEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BlockEntity entity, int offset) {
        // Columns are read relative to offset. With offset 3, for example, KEY comes from column 4
        // and LAST_TIME from column 7.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNoteKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPrevKey(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // No null check here, because LAST_TIME is declared NOT NULL.
        entity.setLastTime(cursor.getLong(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(BlockEntity entity, long rowId) {
        // Storing the row id on the entity lets later updates and deletes find the row it was
        // inserted as.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BlockEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(BlockEntity entity) {
        // An entity without an id is treated as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
