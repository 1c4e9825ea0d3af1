/*
 * Holds one TRAILS_ENTITY row and keeps its samples in two forms: the raw data blob and a lazily
 * parsed list of PointEntity. getPoints decodes the blob once into the list. From then on, getData
 * encodes the list back on every call, so edits to the list are what gets stored. setData drops
 * the list so the next getPoints parses the new bytes.
 */
package cn.renrador.model.entity.note;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One stroke (type 0), photo placement (type 1), background (type 3) or command of a page. The
 * points are kept in the data column; photo types hold one PhotoEntity.
 */
public class TrailsEntity {
    private Long id;
    private String blockKey;
    private long userId;
    private int color;
    private int type;
    private long startTime;
    private long endTime;
    private String deviceIdent;
    /**
     * When points is null this blob is the only copy of the samples; once points is loaded, the
     * blob is rebuilt from points.
     */
    private byte[] data;
    private List<PointEntity> points;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBlockKey() {
        return blockKey;
    }

    public void setBlockKey(String blockKey) {
        this.blockKey = blockKey;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getDeviceIdent() {
        return deviceIdent;
    }

    public void setDeviceIdent(String deviceIdent) {
        this.deviceIdent = deviceIdent;
    }

    /** The points as records; rebuilt from the points when they are loaded, so edits to them show. */
    public byte[] getData() {
        if (points != null) {
            // One 20-byte record per point, so three points give a 60-byte array.
            ByteBuffer buf = ByteBuffer.allocate(points.size() * PointEntity.SIZE);
            for (PointEntity p : points) p.write(buf);
            data = buf.array();
        }
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        // Dropping the list keeps getData from overwriting the new bytes with stale points.
        points = null;
    }

    public List<PointEntity> getPoints() {
        if (points == null) {
            points = new ArrayList<>();
            // Null data is read as empty, giving an empty list.
            ByteBuffer buf = ByteBuffer.wrap(data != null ? data : new byte[0]);
            // Trailing bytes shorter than one record are ignored; 45 bytes give two records and
            // drop the last 5 bytes.
            while (buf.remaining() >= PointEntity.SIZE) {
                // Types 1 and 3 decode each record as a PhotoEntity, the others as a plain
                // PointEntity.
                PointEntity p = type == 1 || type == 3 ? new PhotoEntity() : new PointEntity();
                p.read(buf);
                points.add(p);
            }
        }
        return points;
    }

    public void setPoints(List<PointEntity> points) {
        // The data field is left unchanged here, but the next getData rebuilds it from this list.
        // A null list makes getPoints parse the old data again.
        this.points = points;
    }

    public void addPoint(PointEntity point) {
        // Loads the points from data first, so the new point is appended after the stored ones.
        getPoints().add(point);
    }
}
