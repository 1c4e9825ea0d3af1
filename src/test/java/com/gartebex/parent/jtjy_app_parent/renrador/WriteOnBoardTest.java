/*
 * Exercises the board's drawing tools: pen size and colour chosen in dialogs, the eraser, clearing
 * a page, switching pages, and inserting pictures from the gallery or the camera through a crop
 * step. Results are read through Board.stored, given a page's trail block id and a kind, with 0
 * used here for strokes and 1 for pictures. The picture test plays each outside app with
 * Robolectric's activity shadow: it takes the started intent, writes a PNG wherever the intent
 * asks, and returns RESULT_OK. png builds that image, and answerCrop does this for the crop step.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.gartebex.parent.jtjy_app_parent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import cn.renrador.model.entity.note.PhotoEntity;
import cn.renrador.model.entity.note.TrailsEntity;

/** Job 2: writing on the board by touch, with pen size and colour, eraser, clearing, pages and pictures. */
@RunWith(RobolectricTestRunner.class)
public class WriteOnBoardTest {

    @Test
    public void strokesAreStoredPerPage() throws Exception {
        Pen.startAsTeacher();
        Board board = Board.start(50, "练习", false, "");
        // Each page has its own trail block id, so page 1's id is kept before moving on.
        String first = board.view.getTrailBlock();
        board.click(R.id.changePenBut);
        Board.inDialog(R.id.pensize3).performClick();
        board.click(R.id.changePenColorBut);
        Board.inDialog(R.id.color_red).performClick();
        board.stroke(50, 50, 200, 120);
        board.click(R.id.changePenBut);
        Board.inDialog(R.id.pensize1).performClick();
        board.click(R.id.changePenColorBut);
        Board.inDialog(R.id.color_blue).performClick();
        board.stroke(50, 150, 200, 160);
        List<TrailsEntity> page1 = Board.stored(first, 0);
        assertEquals(2, page1.size());
        assertEquals(Color.RED, page1.get(0).getColor());
        assertEquals(Color.BLUE, page1.get(1).getColor());
        // Compares the width of the second point of each stroke: the stroke drawn with pensize3
        // must be more than four times as wide as the one drawn with pensize1.
        assertTrue(page1.get(0).getPoints().get(1).getWidth() > 4 * page1.get(1).getPoints().get(1).getWidth());

        board.click(R.id.gotoNextBut);
        String second = board.view.getTrailBlock();
        // A new page gets a new block id.
        assertNotEquals(first, second);
        board.stroke(60, 100, 220, 120);
        board.click(R.id.eraser);
        // The eraser is stored as a stroke of its own with a transparent colour, which is why page
        // 2 holds two trails.
        board.stroke(60, 110, 220, 110);
        List<TrailsEntity> page2 = Board.stored(second, 0);
        assertEquals(2, page2.size());
        assertEquals(Color.TRANSPARENT, page2.get(1).getColor());
        board.click(R.id.cleanScreenBut);
        Board.inDialog(R.id.trues).performClick();
        // Clearing takes effect only after the dialog is confirmed, and it removes the page's
        // stored trails.
        assertEquals(0, Board.stored(second, 0).size());

        board.click(R.id.gotoProBut);
        // Going back restores page 1's block id, and its two strokes are still there, so clearing
        // touched only page 2.
        assertEquals(first, board.view.getTrailBlock());
        assertEquals(2, Board.stored(first, 0).size());
    }

    @Test
    public void picturesFromGalleryAndCameraAreInsertedAndRotated() throws Exception {
        Pen.startAsTeacher();
        Board board = Board.start(50, "图片", false, "");
        Activity a = board.activity;
        File picture = png(new File(a.getCacheDir(), "gallery.png"));

        board.click(R.id.innerbgBut);
        Board.inDialog(R.id.pictures).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        // Answers the gallery pick with the prepared file's URI, which leads on to the crop
        // request.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        answerCrop(a);
        a.findViewById(R.id.picturecorp_left).performClick();
        a.findViewById(R.id.picturecorp_finish).performClick();
        // One tap on rotate-left is stored as a rotation of 90.
        assertEquals(90, lastPhoto(board).getRotation());

        board.click(R.id.innerbgBut);
        Board.inDialog(R.id.crnema).performClick();
        Intent capture = shadowOf(a).getNextStartedActivity();
        // The camera intent names its output URI, and the test writes the picture there as a
        // camera would, then answers with no data.
        png(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        answerCrop(a);
        // two pictures on the page (the rotation stored a newer record of the first)
        assertEquals(2, Board.stored(board.view.getTrailBlock(), 1).stream().map(TrailsEntity::getDeviceIdent).distinct().count());
        // The camera picture was not rotated, so the newest picture record has rotation 0.
        assertEquals(0, lastPhoto(board).getRotation());
    }

    private static PhotoEntity lastPhoto(Board board) {
        List<TrailsEntity> photos = Board.stored(board.view.getTrailBlock(), 1);
        assertTrue(photos.size() > 0);
        // The newest picture record reflects the latest rotation, and its first point holds the
        // photo entity.
        return (PhotoEntity) photos.get(photos.size() - 1).getPoints().get(0);
    }

    /** Acts as the crop app: writes the cropped picture where asked and answers OK. */
    private static void answerCrop(Activity a) throws Exception {
        Intent crop = shadowOf(a).getNextStartedActivity();
        // The board must ask for cropping through the standard crop action before the picture is
        // placed.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        png(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
    }

    static File png(File file) throws Exception {
        // Creates the parent folders so the output paths that the camera and crop intents ask for
        // can be written.
        file.getParentFile().mkdirs();
        // A solid 80x40 green image is enough to answer with; its content is not checked.
        Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
