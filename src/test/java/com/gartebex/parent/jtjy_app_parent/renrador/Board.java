/*
 * Test helper that starts RecordBoardActivity with its usual extras and waits until the board has
 * a page. Tests then draw finger strokes on the pen layer, click buttons and read stored strokes
 * and photos back from the app's database. Each action idles the main looper afterwards, so the
 * board's reactions have run before the test looks. Bluetooth is switched on or off in the shadow
 * adapter before launch, so a test chooses the state the board starts with.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import com.gartebex.parent.jtjy_app_parent.Teacher;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import cn.renrador.model.db.TrailsEntityDao;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.record.widget.RecordBoardView;
import cn.renrador.views.widget.PenDrawView;

/** Drives the board screen as a user does: started with its extras, touched, read back from its note store. */
final class Board {
    /**
     * The controller is kept so tests can drive later lifecycle steps; activity and view are taken
     * once, right after setup.
     */
    final ActivityController<RecordBoardActivity> controller;
    final RecordBoardActivity activity;
    final RecordBoardView view;

    Board(ActivityController<RecordBoardActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        view = activity.findViewById(R.id.recordBoardView);
    }

    /** Starts the board as MicroCreateActivity does and waits for its first page. */
    static Board start(int type, String name, boolean isNote, String path) throws Exception {
        Board board = launch(intent(type, name, isNote, path), true);
        // getNextStartedActivity removes each intent it returns, so the loop ends once the queue
        // is empty and later reads see only intents the test's own actions start.
        while (shadowOf(board.activity).getNextStartedActivity() != null) {
            // drops the start-up requests (Bluetooth permissions) the tests do not answer
        }
        return board;
    }

    static Intent intent(int type, String name, boolean isNote, String path) {
        return new Intent().putExtra("type", type).putExtra("name", name).putExtra("info", "说明")
                .putExtra("isNote", isNote).putExtra("course", "数学").putExtra("path", path);
    }

    static Board launch(Intent intent, boolean bluetoothOn) throws Exception {
        // Set before the activity is built, so setup already sees this adapter state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        Board board = new Board(Robolectric.buildActivity(RecordBoardActivity.class, intent).setup());
        // Both the board view's trail block and h() must be non-null before strokes can be drawn
        // and stored.
        Teacher.waitFor("first page", () -> board.view.getTrailBlock() != null && board.activity.h() != null);
        return board;
    }

    PenDrawView penLayer() {
        // Only direct children of the board view are searched; without a PenDrawView the helper
        // throws AssertionError.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof PenDrawView) return (PenDrawView) view.getChildAt(i);
        }
        throw new AssertionError("no pen layer");
    }

    /** A finger stroke from (x0,y0) to (x1,y1). */
    void stroke(float x0, float y0, float x1, float y1) {
        View pen = penLayer();
        long t = SystemClock.uptimeMillis();
        // Example: stroke(0, 0, 100, 50) sends DOWN at (0,0), MOVEs at (20,10), (40,20) up to
        // (100,50) at t+10 to t+50, and UP at (100,50) at t+60. Float division keeps the steps
        // exact.
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            pen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        // Idling runs the handlers the board posted while taking in the stroke.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The strokes (type 0) and photos (type 1) stored for a page. */
    static List<TrailsEntity> stored(String block, int type) {
        // Filters by page block key and type together; a page with nothing of that type gives an
        // empty list.
        return ExampleApplication.getInstance().getDatabase().getTrailsEntityDao().queryBuilder()
                .where(TrailsEntityDao.Properties.BlockKey.eq(block), TrailsEntityDao.Properties.Type.eq(type)).list();
    }

    /** The view with this id in the newest dialog. */
    static View inDialog(int id) {
        return ((ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).findViewById(id);
    }
}
