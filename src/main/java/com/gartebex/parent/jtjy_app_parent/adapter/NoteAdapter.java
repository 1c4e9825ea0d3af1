/*
 * Backs a list of notes with rows that show a thumbnail, body, time and description, plus delete,
 * share and send actions. Tapping send or the row sets currentNote and a fresh timestamped folder
 * on external storage, then starts one AsyncTask per comma-separated URL in the note's group
 * string. Each task writes one numbered jpg into that folder and, on success, adds an entry to
 * finishedFiles until its size equals the number of URLs. ImageDownloadTask then stacks the images
 * into one bitmap and opens a share board, while NoteCreateTask opens RecordBoardActivity with the
 * folder path. Delete and share-to-class-circle post userId and token on a background thread and
 * report back through a Handler that updates the list.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyTool.ShareHelper;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageShowView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.renrador.RecordBoardActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity serves as the inflater source and as the context for every dialog, task, toast and
 * started activity, so the adapter must not outlive it.
 */
public class NoteAdapter extends BaseAdapter {
    private Activity activity;
    private List<SmallClass> notes;
    private com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader2 imageLoader;
    /**
     * URLs split from the current note's group string; its length is the number of successful
     * downloads one click waits for before finishing.
     */
    private String[] groups;
    /**
     * Gains one entry per successful download of the current click and is compared against
     * groups.length to detect completion; downloadImages and createNote replace it with a new
     * list.
     */
    private List<String> finishedFiles;
    /**
     * Folder for the current click's downloads, named from the note body plus a timestamp; files
     * inside are named body + index + ".jpg".
     */
    private File noteDir;
    /**
     * Shown when a click starts downloads and dismissed on the first failed task or when the last
     * download finishes.
     */
    private ProgressDialog progressDialog;
    /**
     * Note whose images are being downloaded; read later by the tasks' onPostExecute and by
     * buildNoteBitmap, so it must be set before the tasks start.
     */
    private SmallClass currentNote;
    private Dialog pictureDialog;
    private View pictureView;
    private ImageShowView imageShowView;
    /**
     * userId and token are read once from the "news" preferences in the constructor, defaulting to
     * 0 and an empty string, and sent with every delete and share request.
     */
    private int userId;
    private String token;

    /**
     * The list is kept by reference, so removals made in deleteNote also change the caller's list.
     */
    public NoteAdapter(Activity context, List<SmallClass> notes) {
        this.notes = notes;
        activity = context;
        SharedPreferences preferences = context.getSharedPreferences("news", Context.MODE_PRIVATE);
        userId = preferences.getInt("userId", 0);
        token = preferences.getString("token", "");
        imageLoader=ExampleApplication.getHelper();
        progressDialog = new ProgressDialog(context);
        // Touching outside the progress dialog does not dismiss it, so it stays up until a task
        // finishes or fails.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在生成笔记！");
    }

    @Override
    public int getCount() {
        // A null or empty list yields 0 rows.
        return notes != null && notes.size() > 0 ? notes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is null or empty; otherwise position must be a valid index.
        return notes != null && notes.size() > 0 ? notes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SmallClass note = notes.get(position);
        NoteViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_microlesson_notebook, parent, false);
            viewHolder = new NoteViewHolder();
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.microtemp_time);
            viewHolder.thumbnailView = (ImageView) convertView.findViewById(R.id.microtemp_img);
            viewHolder.infoView = (TextView) convertView.findViewById(R.id.microtemp_info);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.microtemp_name);
            viewHolder.deleteView = (TextView) convertView.findViewById(R.id.microtemp_delete_tv);
            viewHolder.sendView = (TextView) convertView.findViewById(R.id.microtemp_send_tv);
            viewHolder.saveView = (TextView) convertView.findViewById(R.id.microtemp_save_tv);
            convertView.setTag(viewHolder);
        } else viewHolder = (NoteViewHolder) convertView.getTag();
        imageLoader.display(note.getImage(),viewHolder.thumbnailView);
        viewHolder.nameView.setText(note.getBody());
        // Times longer than 10 characters show the 11 characters from index 5 to 16; shorter ones
        // are shown unchanged.
        viewHolder.timeView.setText(note.getTime().length() > 10 ? note.getTime().substring(5, 16) : note.getTime());
        viewHolder.infoView.setText(note.getDescription());
        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(note);
            }
        });
        // isLike 0 means the note has not been shared yet; shareNote sets it to 1 on success, and
        // the following notifyDataSetChanged makes this branch switch the label and color.
        if (note.getIsLike() == 0) {
            viewHolder.saveView.setText("分享到班级圈");
            viewHolder.saveView.setTextColor(activity.getResources().getColor(R.color.total_bg));
        } else {
            viewHolder.saveView.setText("已发布到班级圈");
            viewHolder.saveView.setTextColor(activity.getResources().getColor(R.color.bluck_bg));
        }
        viewHolder.saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNote(note);
            }
        });
        viewHolder.sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentNote is set before any task starts because the tasks' completion code
                // reads it.
                currentNote = note;
                progressDialog.show();
                Date curDate = new Date();
                SimpleDateFormat sft = new SimpleDateFormat("yyyyMMddHHmmss");
                // The timestamp suffix gives every click its own folder, so files from an earlier
                // click do not join the count that buildNoteBitmap takes of this folder's files.
                noteDir = new File(Environment.getExternalStorageDirectory() + "/yjxy/video/" + note.getBody() + sft.format(curDate));
                if (!noteDir.exists()) {
                    noteDir.mkdirs();
                } else noteDir.delete();
                // The send path ends in the stacked bitmap and share board, unlike the row tap
                // below.
                downloadImages(note);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same preparation as the send button, but createNote leads to RecordBoardActivity
                // instead of the share board.
                currentNote=note;
                progressDialog.show();
                Date curDate=new Date();
                SimpleDateFormat sft=new SimpleDateFormat("yyyyMMddHHmmss");
                noteDir = new File(Environment.getExternalStorageDirectory() + "/yjxy/video/" + note.getBody()+sft.format(curDate));
                if(!noteDir.exists()){
                    noteDir.mkdirs();
                }else noteDir.delete();
                createNote(note);
            }
        });
        return convertView;
    }

    /**
     * 下载笔记图片
     *
     * @param note
     */
    public void downloadImages(SmallClass note) {
        // Starts one download per URL, passing body + index as the file name; a group of "a,b,c"
        // on a note with body "N" yields N0.jpg, N1.jpg and N2.jpg in noteDir. The count of
        // results is reset here so earlier clicks do not count toward this one.
        groups = note.getGroup().split(",");
        finishedFiles = new ArrayList<>();
        for (int i = 0; i < groups.length; i++) {
            ImageDownloadTask imageDownloadTask = new ImageDownloadTask(activity);
            imageDownloadTask.execute(groups[i], note.getBody() + i);
        }
    }

    /**
     * 将图片合成笔记
     */
    private Bitmap buildNoteBitmap() {
        // Sizes the canvas from the first file: its width, and its height times the number of
        // files in noteDir; three 400-pixel-high images give a 1200-pixel-high canvas, drawn at y
        // = 0, 400 and 800. Offsets use each image's own height times its index, so the stack
        // lines up when every image has the first one's height. Returns null when the folder is
        // empty.
        Bitmap bitmap = null;
        if (noteDir.listFiles().length > 0) {
            Bitmap bmp = BitmapFactory.decodeFile(new File(noteDir, currentNote.getBody() + "0.jpg").getAbsolutePath());
            bitmap = Bitmap.createBitmap(Math.max(0, bmp.getWidth()), bmp.getHeight() * noteDir.listFiles().length,
                    Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bitmap);
            Bitmap bit = null;
            // Images are stacked in the order of their index in the file names.
            for (int j = 0; j < noteDir.listFiles().length; j++) {
                bit = BitmapFactory.decodeFile(new File(noteDir, currentNote.getBody() + j + ".jpg").getAbsolutePath());
                cv.drawBitmap(bit, 0, bit.getHeight() * j, null);
            }
        }
        if (bitmap != null) {
            // Hands the finished bitmap, titled with the note body, to ShareHelper, which shows
            // the Umeng share board.
            UMShareAPI umShareAPI = UMShareAPI.get(activity);
            ShareHelper shareHelper = new ShareHelper(activity, umShareAPI, currentNote.getBody(), bitmap,"");
            shareHelper.showShareBoard();
        }
        return bitmap;
    }

    /**
     * 删除笔记
     *
     * @param note
     */

    public void showDeleteDialog(final SmallClass note) {
        // Builds a full-width dialog centered on screen; the delete button starts deleteNote and
        // closes the dialog at once without waiting for the server.
        View deleteView = activity.getLayoutInflater().inflate(R.layout.activity_mysmall_delete, null);
        final Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);
        dialog.setContentView(deleteView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        final WindowManager.LayoutParams para = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);// 这里可以设置dialog显示的位置
        para.width = WindowManager.LayoutParams.FILL_PARENT;
        para.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(para);
        dialog.show();
        TextView delete = (TextView) deleteView.findViewById(R.id.delete);
        TextView cancel = (TextView) deleteView.findViewById(R.id.cancel);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteNote(note);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 创建笔记
     *
     * @param note
     */
    public void createNote(SmallClass note) {
        groups = note.getGroup().split(",");
        finishedFiles = new ArrayList<>();
        for (int i = 0; i < groups.length; i++) {
            NoteCreateTask noteCreateTask = new NoteCreateTask(activity);
            noteCreateTask.execute(groups[i], note.getBody() + i);
        }
    }

    /**
     * The Handler is created on the calling thread, the UI thread when reached from a click, so
     * list changes and toasts in handleMessage run there while the request runs on a new Thread.
     */
    private void deleteNote(final SmallClass note) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    //刷新页面
                    notes.remove(note);
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(activity, "删除失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<>();
                map.put("userId", "" + userId);
                map.put("token", token);
                map.put("myMicroClassId", "" + note.getId());
                // An empty response counts as failure.
                String json = HttpUtils.request("/deleteNotes.html", map);
                if (!json.equals("")) {
                    try {
                        JSONObject object = new JSONObject(json);
                        Log.d("jsondelete", object.toString());
                        String status = object.getString("status");
                        // Only "200" removes the row and "0" shows the failure toast. Any other
                        // status does neither; unreadable JSON shows the failure toast.
                        if (status.equals("0")) {
                            handler.sendEmptyMessage(0);
                        } else if (status.equals("200")) {
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                } else handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * 分享至班级圈
     *
     * @param note
     */

    private void shareNote(final SmallClass note) {
        // Follows the same thread and Handler pattern as deleteNote; on success the note is marked
        // as shared so its row shows the shared label.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    note.setIsLike(1);
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(activity, "分享失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<>();
                map.put("userId", "" + userId);
                map.put("token", token);
                map.put("noteId", "" + note.getId());
                String json = HttpUtils.request("/shareNoteToClassRing.html", map);
                if (!json.equals("")) {
                    try {
                        JSONObject object = new JSONObject(json);
                        Log.d("jsonshare", object.toString()+"--"+note.getId()+"---"+userId);
                        String status = object.getString("status");
                        // Status "0" shows the failure toast and "200" marks the note shared; any
                        // other status does neither, while an empty or unparsable response shows
                        // the failure toast.
                        if (status.equals("0")) {
                            handler.sendEmptyMessage(0);
                        } else if (status.equals("200")) {
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                } else handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * 查看相册
     */
    public void showPictureDialog(List<String> groups) {
        // Wraps each URL in a PhotoItem as its image key for the slide viewer.
        ArrayList<PhotoItem> items = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            PhotoItem item = new PhotoItem();
            item.setImgKey(groups.get(i));
            items.add(item);
        }
        pictureDialog = new Dialog(activity, R.style.FullWindowDialog);
        pictureDialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        pictureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This sizes the activity's window, not the dialog's.
        activity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pictureView = activity.getLayoutInflater().inflate(R.layout.activity_classround_pictureshow, null);
        imageShowView = (ImageShowView) pictureView.findViewById(R.id.cycleView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageShowView.setLayoutParams(layoutParams);
        ImageShowView.ShowItemListener listener = new ImageShowView.ShowItemListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Tapping any image closes the viewer and drops the dialog and view references.
                pictureDialog.dismiss();
                pictureView = null;
                pictureDialog = null;
            }

            @Override
            public void loadImage(String imgKey, ImageView imageView) {
                // Images are drawn through the same application-wide loader as the thumbnails,
                // centered without scaling.
                ExampleApplication.getHelper().display(imgKey, imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setAdjustViewBounds(true);
            }
        };
        imageShowView.setImageResources(items, listener);
        pictureDialog.setContentView(pictureView);
        pictureDialog.show();
    }

    /**
     * 保存图片
     *
     * @param imgKey 图片链接
     */
    public void savePicture(final String imgKey) {
        // Shows a full-width dialog at the bottom of the screen; save loads the bitmap for imgKey
        // through the loader, writes it to a file with EmojiFilter.saveBitmap, inserts it into the
        // media store and broadcasts a media scan for that file.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.save_picture, null);
        final Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);
        dialog.setContentView(dialogView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        final WindowManager.LayoutParams para = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        para.width = WindowManager.LayoutParams.FILL_PARENT;
        para.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(para);
        dialog.show();
        TextView save = (TextView) dialogView.findViewById(R.id.save);
        TextView cancel = (TextView) dialogView.findViewById(R.id.cancel);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = EmojiFilter.saveBitmap(ExampleApplication.getHelper().loadBitmap(imgKey));
                try {
                    // A FileNotFoundException here is only printed; the scan broadcast and success
                    // toast still follow.
                    MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getPath())));
                dialog.dismiss();
                Toast.makeText(activity, "图片保存成功！", Toast.LENGTH_SHORT).show();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Caches the row's child views so getView looks them up only when inflating a new row.
     */
    private class NoteViewHolder {
        private TextView timeView;
        private ImageView thumbnailView;
        private TextView nameView;
        private TextView infoView;
        private TextView deleteView;
        private TextView sendView;
        private TextView saveView;
    }

    /**
     * 创建笔记任务类
     */
    private class NoteCreateTask extends AsyncTask<String, Integer, String> {
        /**
         * Takes the image URL as the first argument and the file name without extension as the
         * second; returns null on success or an error text that onPostExecute treats as failure.
         */
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public NoteCreateTask(Context context) {
            this.context = context;
        }

        /**
         * Streams the response body in 2048-byte chunks into noteDir/name.jpg; a non-200 response
         * returns a message before any file is created.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            String name = sUrl[1];
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // The folder is made again if missing, since several tasks of one click may be
                // writing into it.
                if (!noteDir.exists()) noteDir.mkdirs();
                // An existing file with the same name is overwritten.
                output = new FileOutputStream(noteDir.getPath() + "/" + name + ".jpg");

                byte data[] = new byte[2048];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));

                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a malformed URL or an I/O error, becomes its text and
                // so counts as a failure.
                return e.toString();
            } finally {
                try {
                    // Streams are closed before disconnecting; a close error is ignored because
                    // the result is already decided.
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the download proceeds with the
            // screen off; onPostExecute releases it.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress values are received but not displayed.
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // The wake lock is released before the result is checked so every completed task frees
            // it.
            mWakeLock.release();
            // The first failure toasts and hides the dialog, but the other downloads keep running.
            if (result != null) {
                Toast.makeText(activity, "笔记创建失败", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                Log.d("jsonresult", result);
            } else {
                // Entries are nulls standing for successful downloads; only their count matters.
                finishedFiles.add(result);
                // The last success opens the recording board with the folder path and the note's
                // description, body and duration.
                if (finishedFiles.size() == groups.length) {
                    progressDialog.dismiss();
                    Intent intent=new Intent(activity, RecordBoardActivity.class);
                    intent.putExtra("path",noteDir.getPath());
                    intent.putExtra("info",currentNote.getDescription());
                    intent.putExtra("name",currentNote.getBody());
                    // iscollect 1 sends type 50, any other value 51.
                    if(currentNote.getIscollect()==1){
                        intent.putExtra("type",50);
                    }else intent.putExtra("type",51);
                    intent.putExtra("course",currentNote.getDuration());
                    intent.putExtra("isNote",false);
                    activity.startActivity(intent);
                }
            }
        }
    }

    /**
     * 下载图片任务
     */
    private class ImageDownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Identical download steps to NoteCreateTask; only the completion step differs, building
         * and sharing the stacked image instead of opening the recording board.
         */
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public ImageDownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Writes the image at sUrl[0] to noteDir under the name sUrl[1] plus ".jpg", returning
         * null on success or an error text.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            String name = sUrl[1];
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // The folder is made again if missing, since the tasks of one click share it.
                if (!noteDir.exists()) noteDir.mkdirs();
                output = new FileOutputStream(noteDir.getPath() + "/" + name + ".jpg");

                byte data[] = new byte[2048];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));

                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // The exception text is the failure result passed to onPostExecute.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                // The connection is released whether the download succeeded or not.
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Held from before the download until onPostExecute.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress is received but not shown.
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // Released first so every completed task frees its wake lock.
            mWakeLock.release();
            // A failure shows a toast and dismisses the progress dialog. The board opens only
            // when every image arrived.
            if (result == null) {
                // Only the count of these null entries matters.
                finishedFiles.add(result);
                if (finishedFiles.size() == groups.length) {
                    progressDialog.dismiss();
                    // Runs on the UI thread after the last successful download, decoding and
                    // drawing every file in noteDir before showing the share board.
                    buildNoteBitmap();
                }
            } else {
                Toast.makeText(activity, "笔记创建失败", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                Log.d("jsonresult", result);
            }
        }
    }
}
