/*
 * Shows one attachment named by the "url" intent extra and lets the user download it into the
 * yjxy/ebook folder on external storage, open it in another app, or delete the local copy.
 * onCreate uses findDownloadedFile to choose the starting state: the open button if the file
 * already exists, otherwise the size button that starts a download. startDownload runs an
 * HttpClient request on a plain thread and reports back through a Handler: message 1 switches to
 * the open state, any other message returns to the download state. filePath is shared state:
 * onCreate or the download thread sets it, and the open button reads it. The private DownloadTask
 * is an AsyncTask that writes to the same folder and holds a wake lock while it runs.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SchoolAnnounceTextUploadActivity extends Activity{

    private TextView fileNameView,uploadingView,fileSizeView,openView;
    private TextView contentView;
    private ImageView deleteView;
    private Thread downloadThread;
    private SeekBar progressBar;
    private LinearLayout uploadLayout;

    /**
     * Set by the download thread and closed there; the delete button also closes them from the UI
     * thread.
     */
    private InputStream downloadInput;
    private FileOutputStream fileOutput;
    /**
     * fileUrl is the raw name, used for display and as the local file name; encodedUrl is the same
     * value URL-encoded and appended to the OSS base URL; filePath is the absolute local path.
     */
    private String filePath,fileUrl,encodedUrl;
    /**
     * App Indexing API client.
     */
    private GoogleApiClient client;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schoolannounce_textupload);

        // The "url" extra is the attachment's name on the server, not a full URL; onCreate adds
        // ServerUrls.ossBaseUrl to it only when a download starts.
        fileUrl=getIntent().getStringExtra("url");
        try {
            // Encoding escapes characters that would break the request path, for example "a
            // b/c.doc" becomes "a+b%2Fc.doc". UTF-8 is always supported, so the catch is not
            // reached in practice.
            encodedUrl=java.net.URLEncoder.encode(fileUrl,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        initViews();

        fileNameView.setText(fileUrl);
        // Each findDownloadedFile call lists the folder again, and the method creates the folder
        // if it is missing. A file with exactly this name means the download is done: the progress
        // layout and size button are hidden and only the open button shows.
        if(findDownloadedFile(fileUrl)!=null){
            filePath=findDownloadedFile(fileUrl).getAbsolutePath();
            Log.d("path",findDownloadedFile(fileUrl).getAbsolutePath() + "--" + findDownloadedFile(fileUrl).getPath());
            uploadLayout.setVisibility(View.GONE);
            openView.setVisibility(View.VISIBLE);
            fileSizeView.setVisibility(View.GONE);
        }

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    private void initViews(){
        fileNameView=(TextView)findViewById(R.id.fujian_name);
        contentView=(TextView)findViewById(R.id.fujian_content);
        uploadingView=(TextView)findViewById(R.id.fujian_uploading);
        progressBar=(SeekBar)findViewById(R.id.fujian_seekbar);
        deleteView=(ImageView)findViewById(R.id.fujian_delect);
        fileSizeView=(TextView)findViewById(R.id.fujian_filesize);
        openView = (TextView)findViewById(R.id.fujian_open);
        uploadLayout = (LinearLayout)findViewById(R.id.upload_ll);

        // The file is fetched from the encoded server path but saved locally under the raw name,
        // so findDownloadedFile can match it on a later visit.
        fileSizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileSizeView.setVisibility(View.GONE);
                uploadLayout.setVisibility(View.VISIBLE);
                startDownload(ServerUrls.ossBaseUrl+encodedUrl,fileUrl);
            }
        });
        openView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // filePath is set before the open button becomes visible, either in onCreate or by
                // the download thread before it sends message 1.
                openFile(new File(filePath));
            }
        });
        // Closes any output stream left by a download, deletes the local copy, and resets the
        // screen to its download state. If the download thread is still writing, its next write to
        // the closed stream fails and its handler then sends the failure message.
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fileOutput!=null){
                    try {
                        fileOutput.close();
                    } catch (Exception e) {
                        if(findDownloadedFile(fileUrl)!=null){
                            File file=findDownloadedFile(fileUrl);
                            file.delete();
                        }
                        progressBar.setProgress(0);
                        openView.setVisibility(View.GONE);
                        fileSizeView.setVisibility(View.VISIBLE);
                        uploadLayout.setVisibility(View.GONE);
                    }
                }
                if(findDownloadedFile(fileUrl)!=null){
                    File file=findDownloadedFile(fileUrl);
                    file.delete();
                }
                progressBar.setProgress(0);
                openView.setVisibility(View.GONE);
                fileSizeView.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The view action starts only after connect and ends before disconnect, so App Indexing
        // receives each start/end pair through a connected client.
        client.connect();
        Action action = Action.newAction("http://schema.org/ViewAction",
                "SchoolAnnounceTextUpload Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.gartebex.parent.jtjy_app_parent/http/host/path"));
        AppIndex.AppIndexApi.start(client, action);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action action = Action.newAction("http://schema.org/ViewAction",
                "SchoolAnnounceTextUpload Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.gartebex.parent.jtjy_app_parent/http/host/path"));
        AppIndex.AppIndexApi.end(client, action);
        client.disconnect();
    }

    /**
     * 开始下载文件
     *
     * @param mFileUrl
     *            文件url
     * @param mFileName
     *            文件名
     */
    private void startDownload(final String mFileUrl, final String mFileName) {

        // startDownload is called from a click listener, so this Handler is bound to the main
        // thread. Messages sent from the download thread therefore update the views on the UI
        // thread.
        final Handler dhandler=new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    deleteView.setVisibility(View.VISIBLE);
                    uploadingView.setText("下载完成");
                    fileSizeView.setVisibility(View.GONE);
                    openView.setVisibility(View.VISIBLE);
                    uploadLayout.setVisibility(View.GONE);
                    Toast.makeText(SchoolAnnounceTextUploadActivity.this,"下载完成！",Toast.LENGTH_LONG).show();
                }
                else{
                    openView.setVisibility(View.GONE);
                    fileSizeView.setVisibility(View.VISIBLE);
                    uploadLayout.setVisibility(View.GONE);
                }
            }
        };
        // The download starts only when external storage is mounted, because the target folder is
        // on it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            downloadThread=new Thread(){
                public void run(){
                    HttpClient hclient=new DefaultHttpClient();
                    HttpGet hGet=new HttpGet(mFileUrl);
                    try{
                        HttpResponse hResp=hclient.execute(hGet);
                        // A non-200 status becomes an IOException, so it follows the same failure
                        // path as network errors and sends message 0 instead of saving an error
                        // page as the file.
                        if (hResp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            throw new IOException("Server returned HTTP " + hResp.getStatusLine().getStatusCode());
                        }
                        HttpEntity hEn=hResp.getEntity();
                        // HttpEntity reports a negative length when the server sends no size, so
                        // progress is updated only when the length is known.
                        long length=hEn.getContentLength();
                        // A maximum of 100 matches the percentage computed in the read loop.
                        progressBar.setMax(100);
                        downloadInput=hEn.getContent();
                        // Cleared so that the finally block and the delete button see only this
                        // run's stream, not one left open by an earlier download.
                        fileOutput=null;
                        // 判断是否有下载文件
                        if (downloadInput != null) {
                            String targetPath=Environment.getExternalStorageDirectory() + "/yjxy/ebook/"+ mFileName;
                            // Canonical paths resolve ".." segments. A name such as "../a.doc"
                            // resolves to yjxy/a.doc, which lies outside ebook/, so the download
                            // is refused and reported as a failure.
                            if (!isInsideDirectory(new File(targetPath), new File(Environment.getExternalStorageDirectory() + "/yjxy/ebook/"))) {
                                throw new IOException("Invalid file name: " + mFileName);
                            }
                            // The shared field is set before the file is written, so the open
                            // button later opens exactly this path.
                            filePath=targetPath;
                            fileOutput = new FileOutputStream(filePath);
                            int len=-1;
                            int progress=0;
                            byte[] buffer = new byte[1024];
                            // 循环读取
                            while ((len = downloadInput.read(buffer)) != -1) {
                                // 写入到文件中
                                fileOutput.write(buffer, 0, len);
                                progress+=len;
                                if (length > 0) {
                                    // The 100L multiplier makes the product a long. For example,
                                    // 30,000,000 bytes times 100 would overflow an int. With
                                    // 512,000 of 2,048,000 bytes read, the bar shows 25.
                                    progressBar.setProgress((int)(progress*100L/length));
                                }
                            }
                        }
                        fileOutput.flush();
                        if (fileOutput!=null) fileOutput.close();
                        // 发送Handler消息，更新UI
                        dhandler.sendEmptyMessage(1);
                    }catch(ClientProtocolException e){
                        e.printStackTrace();
                        dhandler.sendEmptyMessage(0);
                    } catch (IOException e) {
                        e.printStackTrace();
                        dhandler.sendEmptyMessage(0);
                    } finally {
                        // The finally block closes both streams again on every path. Close errors
                        // are ignored, so they cannot replace the message already sent.
                        try {
                            if (fileOutput!=null) fileOutput.close();
                        } catch (IOException ignored) {
                        }
                        try {
                            if (downloadInput!=null) downloadInput.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            };
            downloadThread.start();
        }
    }

    /**
     * Adding the separator keeps sibling folders from passing the prefix test. For example,
     * ".../ebook2/x" does not start with ".../ebook/". getCanonicalPath may throw IOException,
     * which callers treat as a failed download.
     */
    private static boolean isInsideDirectory(File file, File directory) throws IOException {
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * The MIME type comes from EmojiFilter.getMimeType, so the system can choose a matching viewer
     * app. If no app accepts the intent, startActivity throws, and the user gets a toast instead
     * of a crash.
     */
    private void openFile(File file) {
        // 直接打开文件
        Intent intent=new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = EmojiFilter.getMimeType(file);
        intent.setDataAndType(Uri.fromFile(file), type);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this,"未找到相应的应用",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Matches a name exactly against the folder's entries and returns a File built from the folder
     * path plus that name. If listFiles returns null, the loop throws, and the catch turns that
     * into null, the same result as when nothing matches.
     */
    public File findDownloadedFile(String mFileName){
        String directory=Environment.getExternalStorageDirectory()+"/yjxy/ebook/";
        if (!new File(directory).exists()) {
            new File(directory).mkdirs();// 创建目录
        }
        try{
            File[] files=new File(directory).listFiles();
            for (File file:files){
                if (file.getName().equals(mFileName)) {
                    return new File(directory+mFileName);
                }
            }
        } catch (Exception e){
            return null;
        }
        return null;
    }

    /**
     * Builds a view intent with the fixed Word MIME type for the given file. The caller must start
     * it; NEW_TASK allows that from a non-activity context.
     */
    public static Intent createWordViewIntent(File file){
        Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri=Uri.fromFile(file);
        intent.setDataAndType(uri, "application/msword");
        return intent;
    }

    /**
     * Any failure to launch, such as no app for the intent, is caught and shown as a toast instead
     * of ending the activity.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Toast.makeText(SchoolAnnounceTextUploadActivity.this,"请下载相应的阅读器！",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the URL and the local file name as its two arguments. It returns null on success and
     * an error text otherwise, and onPostExecute uses that to choose its toast. A partial wake
     * lock is held from onPreExecute until onPostExecute or onCancelled, so the CPU keeps running
     * while the screen is off.
     */
    private class DownloadTask extends AsyncTask<String,Integer,String>{
        private Context context;
        private PowerManager.WakeLock wakeLock;

        public DownloadTask(Context context){
            this.context=context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                String fileName=sUrl[1];
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();

                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // Like the thread version, this updates the shared filePath read by the open
                // button, then refuses names whose canonical path leaves the ebook folder.
                filePath=Environment.getExternalStorageDirectory() + "/yjxy/ebook/"+fileName;
                String sdCardPath=Environment.getExternalStorageDirectory() + "/yjxy/ebook";
                File sdCard=new File(sdCardPath);
                if(!sdCard.exists()){
                    sdCard.mkdirs();
                }
                File file=new File(filePath);
                if(!isInsideDirectory(file, sdCard)){
                    throw new IOException("Invalid file name: " + fileName);
                }
                if(!file.exists()){
                    file.createNewFile();
                }
                output=new FileOutputStream(filePath);
                byte data[] = new byte[2048];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Returning after cancel means AsyncTask calls onCancelled rather than
                    // onPostExecute, and onCancelled releases the wake lock.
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
                // Any exception, including the invalid-name IOException, becomes a non-null result
                // that onPostExecute reports as a failed download.
                return e.toString();
            } finally {
                try {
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
            // hold a partial CPU wake lock while downloading
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread with the value published from doInBackground, a percentage
            // from 0 to 100.
            progressBar.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Releases the wake lock acquired in onPreExecute, whether the download succeeded or
            // failed.
            wakeLock.release();

            if (result != null) {
                Toast.makeText(SchoolAnnounceTextUploadActivity.this,"下载失败！", Toast.LENGTH_LONG).show();
            }
            else {
                deleteView.setVisibility(View.VISIBLE);
                uploadingView.setText("下载完成");
                fileSizeView.setVisibility(View.GONE);
                openView.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                Toast.makeText(SchoolAnnounceTextUploadActivity.this,"下载完成！", Toast.LENGTH_LONG).show();
            }

        }
    }


}
