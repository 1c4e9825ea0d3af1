// Stands in for TakePhoto's TakePhotoImpl (not served): picks through ACTION_GET_CONTENT, shoots through
// ACTION_IMAGE_CAPTURE and crops through the system crop intent; content Uris become copies in the cache.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TException;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TakePhotoImpl implements TakePhoto {
    private static final int PICK = 2001, CAPTURE = 2002, CROP = 2003;
    private final TContextWrap contextWrap;
    private final TakeResultListener listener;
    private CropOptions cropOptions;
    private int limit;
    private Uri captureUri, captureOut;
    private final List<Uri> cropSrc = new ArrayList<>(), cropDst = new ArrayList<>();
    private final ArrayList<TImage> images = new ArrayList<>();

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.contextWrap = TContextWrap.of(activity);
        this.listener = listener;
    }

    @Override
    public void onPickMultiple(int limit) {
        onPickMultipleWithCrop(limit, null);
    }

    @Override
    public void onPickMultipleWithCrop(int limit, CropOptions options) {
        this.limit = limit;
        cropOptions = options;
        // Opens the system picker, adding EXTRA_ALLOW_MULTIPLE when limit is above 1, whereas the
        // library shows its own album screen for picking several pictures.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        if (limit > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        contextWrap.getActivity().startActivityForResult(intent, PICK);
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        onPickFromCaptureWithCrop(outPutUri, null);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        cropOptions = options;
        captureOut = outPutUri;
        captureUri = options == null ? outPutUri : Uri.fromFile(newFile("capture_"));
        contextWrap.getActivity().startActivityForResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, captureUri), CAPTURE);
    }

    @Override
    public void onCrop(Uri imageUri, Uri outPutUri, CropOptions options) throws TException {
        try {
            crop(List.of(imageUri), List.of(outPutUri));
        } catch (RuntimeException e) {
            throw new TException(e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK && requestCode != CAPTURE && requestCode != CROP) return;
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        try {
            if (requestCode == CROP) {
                images.add(new TImage(path(cropDst.get(images.size()))));
                if (images.size() < cropDst.size()) startCrop();
                else listener.takeSuccess(new TResult(new ArrayList<>(images)));
                return;
            }
            List<Uri> uris = new ArrayList<>();
            if (requestCode == CAPTURE) {
                uris.add(captureUri);
            } else if (data != null) {
                ClipData clip = data.getClipData();
                for (int n = 0; clip != null && n < clip.getItemCount(); n++) uris.add(clip.getItemAt(n).getUri());
                if (uris.isEmpty() && data.getData() != null) uris.add(data.getData());
                if (limit > 0 && uris.size() > limit) uris = uris.subList(0, limit);
            }
            if (uris.isEmpty()) {
                listener.takeFail(new TResult(new ArrayList<>()), "no picture");
            } else if (cropOptions != null) {
                List<Uri> dst = new ArrayList<>();
                for (Uri u : uris) dst.add(requestCode == CAPTURE ? captureOut : Uri.fromFile(newFile("crop_")));
                crop(uris, dst);
            } else {
                ArrayList<TImage> list = new ArrayList<>();
                for (Uri u : uris) list.add(new TImage(path(u)));
                listener.takeSuccess(new TResult(list));
            }
        } catch (IOException | RuntimeException e) {
            listener.takeFail(new TResult(new ArrayList<>(images)), e.toString());
        }
    }

    private void crop(List<Uri> src, List<Uri> dst) {
        cropSrc.clear();
        cropSrc.addAll(src);
        cropDst.clear();
        cropDst.addAll(dst);
        images.clear();
        startCrop();
    }

    private void startCrop() {
        int n = images.size();
        Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(cropSrc.get(n), "image/*")
                .putExtra("crop", "true").putExtra("return-data", false).putExtra(MediaStore.EXTRA_OUTPUT, cropDst.get(n))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        contextWrap.getActivity().startActivityForResult(intent, CROP);
    }

    private File newFile(String prefix) {
        Activity a = contextWrap.getActivity();
        File dir = a.getExternalCacheDir() != null ? a.getExternalCacheDir() : a.getCacheDir();
        return new File(dir, prefix + System.nanoTime() + ".jpg");
    }

    private String path(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return uri.getPath();
        File copy = newFile("pick_");
        try (InputStream in = contextWrap.getActivity().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) throw new IOException("cannot read " + uri);
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        return copy.getAbsolutePath();
    }
}
