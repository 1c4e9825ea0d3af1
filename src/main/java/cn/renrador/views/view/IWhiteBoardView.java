/*
 * Declares what a whiteboard screen must provide for pen input: its writing and touch modes,
 * turning device pen points into trail entities and saving them, reporting pen movement and photo
 * changes, and exposing frame size and trail block identifiers.
 */
package cn.renrador.views.view;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.views.utils.FrameSizeUtil;

import java.util.List;

/**
 * <p>Description:接口</p>
 */

public interface IWhiteBoardView {

    boolean isWrite();

    boolean isTouchWrite();

    boolean isTouchSmooth();

    TrailsEntity devicePointToTrails(DevicePoint point, int pageIndex, float pressValue, float pressRulerValue, int newPageIndex);

    void saveTrailsEntity(TrailsEntity trailsEntity);

    /**
     * 移动笔迹或者缩放信息
     *
     * @param isWrite       是否写字
     * @param pressValue    压感
     */
    void reportPenRouteStatus(boolean isWrite, float pressValue, float pressRulerVal);

    FrameSizeUtil getFrameSizeObject();

    String getTrailBlock();

    List<String> getBlockList();

    void reportPhotoChange();
}
