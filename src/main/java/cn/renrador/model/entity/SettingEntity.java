package cn.renrador.model.entity;

import android.content.Context;

/**
 * Board settings kept in the "news" preferences: a() is the longest recording in seconds
 * ("record_max_duration", 30 minutes unless set).
 */
public class SettingEntity {
    private final int maxDuration;

    public SettingEntity(Context context) {
        maxDuration = context.getSharedPreferences("news", Context.MODE_PRIVATE).getInt("record_max_duration", 30 * 60);
    }

    public int a() {
        return maxDuration;
    }
}
