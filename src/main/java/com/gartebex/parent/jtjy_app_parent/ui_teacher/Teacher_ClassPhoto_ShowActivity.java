/*
 * Shows one class photo album as a grid and lets the user preview, delete and add photos. onCreate
 * reads userId and token from the "news" preferences and the album id and name from the intent,
 * then loadPhotos posts to getClassPhotos.html. Its callback refills the shared photos list and
 * appends one placeholder item with an empty image key, which PhotoAdapter draws as the add cell.
 * Tapping a photo opens a full-screen ImageShowView dialog, and in edit mode the delete icon calls
 * deletePhoto, which removes the item only after the server answers 200. Returning from an upload
 * screen with RESULT_OK triggers a full reload.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageShowView;
import com.gartebex.parent.jtjy_app_parent.PhotoUploadActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.UploadPictureActivity;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Teacher_ClassPhoto_ShowActivity extends Activity {

    /**
     * Request codes that tell onActivityResult which screen returned; requestUpload is used for
     * both UploadPictureActivity and PhotoUploadActivity, so either one returning OK reloads the
     * album.
     */
    private int requestShoot = 1, requestUpload = 2;

    private GridView gridView;
    private TextView editButton;
    /**
     * After a successful load this holds every server photo followed by exactly one trailing
     * empty-key item; the adapter and showPhotoPreview both read it directly.
     */
    private List<PhotoItem> photos;
    private PhotoAdapter adapter;

    private TextView nameText;

    private int screenWidth;
    /**
     * Camera results append a file path followed by an empty string, and every RESULT_OK pass in
     * onActivityResult strips empty strings again.
     */
    private List<String> imagePaths;
    /**
     * Set by shoot just before the camera starts and read back when its result arrives.
     */
    private File photoFile;
    /**
     * Toggled by the edit button; getView reads it to decide whether photo cells show their delete
     * icon.
     */
    private boolean editMode = false;
    private View pageView;
    private Dialog dialog;
    private ImageShowView imageShowView;

    /**
     * photoId is the album id from the intent, defaulting to 0; it is sent as classPhotoAlbumId
     * and passed to PhotoUploadActivity as "id".
     */
    private int userId, photoId, count;
    private String token, name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_classphoto_show);
        SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
        userId = sp.getInt("userId", 0);
        token = sp.getString("token", "");
        name = getIntent().getStringExtra("name");
        photoId = getIntent().getIntExtra("photoId", 0);

        // This only starts the request; its success callback writes into photos and adapter, which
        // initViews creates right after this call.
        loadPhotos();
        this.screenWidth = this.getWindow().getWindowManager().
                getDefaultDisplay().getWidth();

        initViews();
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.gridview);
        editButton = (TextView) findViewById(R.id.compile);
        nameText = (TextView) findViewById(R.id.photoname);
        nameText.setText(name);
        photos = new ArrayList<>();
        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);
        imagePaths = new ArrayList<>();
        editButton.setText("编辑");
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the mode and then calling notifyDataSetChanged rebinds every cell, so
                // delete icons appear or vanish at once.
                if (editMode) {
                    editMode = false;
                    editButton.setText("编辑");
                } else {
                    editButton.setText("取消");
                    editMode = true;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Works on a copy with the last element dropped, which is the add placeholder, so the pager
     * gets only real photos while startPosition still points at the same photo. For example, 3
     * photos plus the add cell give a list of 4, the copy holds 3, and tapping position 2 opens on
     * the third photo. pics must hold at least one item, or the removal at index -1 throws.
     */
    public void showPhotoPreview(List<PhotoItem> pics, int startPosition) {
        List<PhotoItem> photos = new ArrayList<>();
        photos.addAll(pics);
        photos.remove(photos.size() - 1);
        dialog = new Dialog(this, R.style.FullWindowDialog);
        dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setLayout(RadioGroup.LayoutParams.FILL_PARENT,
                RadioGroup.LayoutParams.FILL_PARENT);

        pageView = this.getLayoutInflater().inflate(R.layout.activity_classround_pictureshow, null);

        imageShowView = (ImageShowView) pageView.findViewById(R.id.cycleView);
        // 重新设置大小
        LinearLayout.LayoutParams pa = new LinearLayout
                .LayoutParams(RadioGroup.LayoutParams.FILL_PARENT,
                RadioGroup.LayoutParams.FILL_PARENT);
        imageShowView.setLayoutParams(pa);

        // A tap on any image closes the preview and drops the dialog and view references;
        // loadImage hands the URL to the application's display helper and shows it centred.
        ImageShowView.ShowItemListener listener = new ImageShowView.ShowItemListener() {
            @Override
            public void onItemClick(int position, View v) {
                dialog.dismiss();
                pageView = null;
                dialog = null;
            }

            @Override
            public void loadImage(String imgUrl, ImageView iv) {
                ExampleApplication.getHelper().display(imgUrl, iv);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setAdjustViewBounds(true);
            }
        };

        imageShowView.setImageResources(photos, listener);
        dialog.setContentView(pageView);
        dialog.show();
        // The start page is set only after setImageResources has given the view its list, so the
        // position refers to the loaded photos.
        imageShowView.setCurrent(startPosition);
    }

    /**
     * Bottom-anchored chooser with three options: pick pictures, shoot with the camera, or cancel.
     * Touching outside does not close it.
     */
    public void showChoosePictureDialog() {
        final View alertDialogView = getLayoutInflater().inflate(
                R.layout.dialog_chose_picture, null);
        final Dialog chooseDialog = new Dialog(this, R.style.MyDialogStyle);
        chooseDialog.setContentView(alertDialogView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        chooseDialog.setCanceledOnTouchOutside(false);
        // Stretches the dialog window to full width with content height, pinned to the bottom of
        // the screen.
        WindowManager.LayoutParams params = chooseDialog.getWindow().getAttributes();
        chooseDialog.getWindow().setGravity(Gravity.BOTTOM);
        params.width = RelativeLayout.LayoutParams.FILL_PARENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        chooseDialog.onWindowAttributesChanged(params);
        chooseDialog.show();

        TextView pictures = (TextView) alertDialogView.findViewById(R.id.pictures);
        pictures.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When external storage is not mounted the tap does nothing and the dialog stays
                // open.
                if ((Environment.getExternalStorageState()).equals((Environment.MEDIA_MOUNTED))) {
                    Intent intent = new Intent(Teacher_ClassPhoto_ShowActivity.this, UploadPictureActivity.class);
                    startActivityForResult(intent, requestUpload);
                    chooseDialog.dismiss();
                }
            }
        });

        TextView shoot = (TextView) alertDialogView.findViewById(R.id.crnema);
        shoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shoot(null);
                chooseDialog.dismiss();
            }
        });

        TextView cancel = (TextView) alertDialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDialog.dismiss();
            }
        });
    }

    /**
     * Runs only with mounted external storage; it ensures the banpai/picture folder exists and
     * names the file after the current time to the second. The file Uri goes to the camera as
     * EXTRA_OUTPUT so the full image is written there, and photoFile keeps it for
     * onActivityResult.
     */
    public void shoot(View v) {
        if ((Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {
            File appDir = new File(Environment.getExternalStorageDirectory() + "/banpai/picture/");
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            photoFile = new File(appDir, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg");
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                    MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile)), requestShoot);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result first strips the empty-string markers from imagePaths, whichever screen
        // returned.
        if (android.app.Activity.RESULT_OK == resultCode) {
            for (int i = 0; i < imagePaths.size(); i++) {
                if (imagePaths.get(i).equals("")) {
                    imagePaths.remove(i);
                }
            }
        }
        // An upload result reloads the whole album from the server rather than patching the list
        // locally.
        if (requestCode == requestUpload && resultCode == RESULT_OK) {
            loadPhotos();
        }

        if (requestCode == requestShoot && resultCode == RESULT_OK) {
            // photoFile is null only if shoot never reached the camera launch; in that case the
            // user is asked to retake the photo.
            if (photoFile != null) {
                FileInputStream is = null;
                // If opening the file fails, the exception is only printed and is stays null.
                try {
                    is = new FileInputStream(photoFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                // Decodes at reduced sampling so the bitmap stays far smaller than the full camera
                // image.
                newOpts.inSampleSize = 5;
                Bitmap newBitmap = BitmapFactory.decodeStream(is, null, newOpts);
                EmojiFilter.closeQuietly(is);
                // The angle from readPictureDegree goes into rotateBitmap, and saveBitmap is given
                // the same path, so the captured file is the target of the rotated bitmap.
                int degrees = EmojiFilter.readPictureDegree(photoFile.getAbsolutePath());
                Bitmap rotatedImage = EmojiFilter.rotateBitmap(newBitmap, degrees);
                EmojiFilter.saveBitmap(rotatedImage, photoFile.getAbsolutePath());
                // The path is followed by an empty-string marker, which the next OK result strips
                // again.
                imagePaths.add(
                        photoFile.getAbsolutePath());
                imagePaths.add("");
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, "拍照未完成，请重新拍照", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts userId, token and classPhotoAlbumId. Status "0" toasts the server's info text. Status
     * "200" clears photos, adds one PhotoItem per entry with its id and imgKey, then calls
     * addAddButton, so an empty album still yields the single add cell. Other statuses, network
     * failures and JSON errors leave the list as it was.
     */
    public void loadPhotos() {
        RequestParams params = new RequestParams();
        Map<String, String> map = new HashMap<>();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);

        params.addBodyParameter("classPhotoAlbumId", "" + photoId);
        com.lidroid.xutils.HttpUtils http = new com.lidroid.xutils.HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                ServerUrls.baseUrl + "/getClassPhotos.html",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            Log.d("jsonphotopicture", json.toString());
                            String status = json.getString("status");
                            if (status.equals("0")) {
                                Toast.makeText(getBaseContext(), (String) json.get("info"), Toast.LENGTH_SHORT).show();
                            } else if (status.equals("200")) {
                                JSONArray info = json.getJSONArray("info");
                                photos.clear();
                                if (info.length()
                                        > 0) {

                                    for (int j = 0; j
                                            < info.length(); j++) {

                                        JSONObject jsonp = info.getJSONObject(j);
                                        PhotoItem photo = new PhotoItem();
                                        photo.setId(jsonp.getInt("id"));
                                        photo.setImgKey(jsonp.getString("imgKey"));
                                        photos.add(photo);
                                    }
                                }

                                // Runs after the clear and refill, so the list ends with exactly
                                // one placeholder.
                                addAddButton();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }
                });
    }

    /**
     * The empty image key is the marker that getView and showPhotoPreview depend on; appending it
     * after each refill keeps the placeholder as the last item.
     */
    public void addAddButton() {
        PhotoItem photo = new PhotoItem();
        photo.setImgKey("");
        photos.add(photo);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends userId, token and classPhotoId to delClassPhoto.html. The item leaves the grid only
     * when the server answers "200"; status "0" shows the server's info text, and any other
     * outcome keeps it.
     */
    public void deletePhoto(PhotoItem photoItem) {
        RequestParams params = new RequestParams();

        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("classPhotoId", "" + photoItem.getId());

        com.lidroid.xutils.HttpUtils http = new com.lidroid.xutils.HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                ServerUrls.baseUrl + "/delClassPhoto.html",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            Log.d("jsonphotopicture", json.toString());
                            String status = json.getString("status");
                            if (status.equals("0")) {
                                Toast.makeText(getBaseContext(), (String) json.get("info"), Toast.LENGTH_SHORT).show();
                            } else if (status.equals("200")) {
                                photos.remove(photoItem);
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }
                });
    }

    /**
     * Shows every photos entry including the placeholder; getItemId is simply the position.
     */
    class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final PhotoItem photo = photos.get(position);
            ViewHolder holder = null;

            // Inflates and caches the three image views only for new cells; recycled cells reuse
            // the holder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.classphotoitem, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageview);
                holder.addView = (ImageView) convertView.findViewById(R.id.add);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.delete);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // An empty image key marks the trailing "add photo" cell
            if (photo.getImgKey().equals("")) {
                // The add cell hides the image and delete icon and opens PhotoUploadActivity with
                // the album id under requestUpload, so a successful return reloads the grid.
                holder.imageView.setVisibility(View.GONE);
                holder.addView.setVisibility(View.VISIBLE);
                holder.deleteView.setVisibility(View.GONE);
                // Click listeners are reattached on every bind because a recycled view may switch
                // between the add cell and a photo cell.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Teacher_ClassPhoto_ShowActivity.this,PhotoUploadActivity.class);
                        intent.putExtra("id",photoId);
                        startActivityForResult(intent, requestUpload);
                    }
                });
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.addView.setVisibility(View.GONE);
                // The delete listener captures this bind's PhotoItem, so a recycled cell always
                // deletes the photo it currently shows.
                if (editMode) {
                    holder.deleteView.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteView.setVisibility(View.GONE);
                }

                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deletePhoto(photo);
                    }
                });

                ExampleApplication.getHelper().display(photo.getImgKey(), holder.imageView);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the full list including the placeholder; showPhotoPreview drops
                        // that last item itself.
                        showPhotoPreview(photos, position);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Per-cell cache of the photo, add and delete image views, held in the cell's tag.
     */
    class ViewHolder {
        private ImageView imageView, addView, deleteView;
    }
}
