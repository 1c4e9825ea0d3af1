/*
 * Holds one NOTE_ENTITY row as plain fields that NoteEntityDao binds and reads by getter and
 * setter. createNoteId supplies a fresh random key for a new note.
 */
package cn.renrador.model.entity.note;

import java.util.UUID;

/**
 * A note: its key, title, times (create in milliseconds or seconds as given, modify in seconds),
 * writing device and orientation.
 */
public class NoteEntity {
    /**
     * Null until the note is inserted; NoteEntityDao then sets it to the row id.
     */
    private Long id;
    private String key;
    private String title;
    private long createTime;
    private long modifyTime;
    private int deviceType;
    /**
     * Kept as int rather than boolean to match the INTEGER NOT NULL column it is stored in.
     */
    private int horizontal;
    private int isPrivate;

    public static String createNoteId() {
        // Returns a random version-4 UUID as a 36-character string, such as the form 8-4-4-4-12
        // hex digits with hyphens.
        return UUID.randomUUID().toString();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getHorizontal() {
        return horizontal;
    }

    public void setHorizontal(int horizontal) {
        this.horizontal = horizontal;
    }

    public int getPrivate() {
        return isPrivate;
    }

    public void setPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
    }
}
