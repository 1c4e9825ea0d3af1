package com.gartebex.parent.jtjy_app_parent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.c.f;
import com.b.a.c.h;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageDirPopup;
import com.gartebex.parent.jtjy_app_parent.model.FileAttachment;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists device images, lets the user select up to maxSelect of them, sends the selected files one
 * after another, then submits the joined results to the album given by the "id" extra.
 */
public class PhotoUploadActivity extends Activity{
	private GridView gridView;
	private PhotoGridAdapter adapter;
	private List<String> imageNames;
	private RelativeLayout bottomLayout;
	private TextView dirName;
	private TextView dirCount;
	private int maxCount;
	private List<FileAttachment> albums = new ArrayList<>();
	private File currentDir;
	private TextView pictureNum;
	private ImageDirPopup popupWindow;
	private int maxSelect;
	private TextView uploadButton;
	private String uploadToken;
	private String token;
	private int userId;
	private int selectedCount=0;
	private ArrayList<String> selectedPaths=new ArrayList<>();
	private String imgKeys;
	private int albumId;
	private ProgressDialog progressDialog;
	private static final int MSG_SCAN_DONE=0x110;
	/**
	 * Created on the main thread during construction, so the scan thread's message is handled here
	 * on the UI thread. popupWindow is assigned only when this message arrives.
	 */
	private Handler handler=new Handler(){//扫描完成
		public void handleMessage(Message msg) {
			if(msg.what==MSG_SCAN_DONE){
				showCurrentDirImages();
				setupAlbumPopup();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_upload);
		// The "num" extra caps the selection and defaults to 9.
		maxSelect=getIntent().getIntExtra("num", 9);
		SharedPreferences sp=getSharedPreferences("news", MODE_PRIVATE);
		token=sp.getString("token", "");
		userId=sp.getInt("userId", 0);
		albumId=getIntent().getIntExtra("id",0);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("正在上传！");
		initViews();
		// The bottom-bar click set up next uses popupWindow, which stays null until the scan
		// message has been handled; until then the click does nothing.
		scanImages();
		setupPopupClick();
	}


	/**
	 * 异步扫描设备里面所有的图片文件
	 */
	private void scanImages() {
		// Runs off the UI thread. albums, maxCount and currentDir are written here and are read
		// only after MSG_SCAN_DONE is handled.
		new Thread(){//获取图片资源路径
			@Override
			public void run() {
				Uri mUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;//获取图片媒体内容
				ContentResolver resolver=getContentResolver();//内容解析器
				// Only JPEG and PNG rows are returned, ordered by modification date.
				Cursor cursor=resolver.query(mUri, null, MediaStore.Images.Media.MIME_TYPE+"=? or "+MediaStore.Images.Media.MIME_TYPE+"=?",
						new String[]{"image/jpeg","image/png"}, MediaStore.Images.Media.DATE_MODIFIED);//获取相关图像的游标
				Set<String> imageDirs=new HashSet<>();//create normal set
				while(cursor.moveToNext()){
					String path=cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));//获取列的对应的值
					// Any path containing "cache" anywhere is skipped, not only cache directories.
					if(path.contains("cache")) continue;//需要忽略的图片名称
					File parentFile=new File(path).getParentFile();
					if(parentFile==null) continue;
					String dirPath=parentFile.getAbsolutePath();
					// Each directory is counted once. Its first row seen becomes the album label.
					if(imageDirs.contains(dirPath)&&dirPath!=""){
						continue;
					}else{
						imageDirs.add(dirPath);
					}
					FileAttachment album=new FileAttachment();//设置相簿
					album.setUrl(dirPath);
					album.setLabel(path);
					// A directory whose list() returns null is skipped. It is already in
					// imageDirs, so its later rows are skipped too.
					if(parentFile.list()==null){
						continue;
					}
					// The count goes by file-name suffix, and endsWith is case-sensitive. With
					// a.jpg and b.PNG, picSize is 1.
					int picSize=parentFile.list(new FilenameFilter() {//过滤掉其它文件类型
						@Override
						public boolean accept(File dir, String filename) {
							if(filename.endsWith(".jpg")||filename.endsWith(".jpeg")||filename.endsWith(".png")){
								return true;
							}
							return false;
						}
					}).length;
					album.setFileType(picSize);
					albums.add(album);
					// The strict comparison means the first directory with the highest count wins
					// a tie.
					if(picSize>maxCount){
						maxCount=picSize;//图片最大总数
						currentDir=parentFile;//图片父目录设置成当前的目录
					}
				}
				cursor.close();//关闭游标
				handler.sendEmptyMessage(MSG_SCAN_DONE);
			}
		}.start();//开始执行


	}

	private void initViews() {
		gridView=(GridView) findViewById(R.id.id_gridView);//网格视图
		bottomLayout=(RelativeLayout) findViewById(R.id.id_bottom_ly);//底部相对布局
		dirName=(TextView) findViewById(R.id.id_dir_name);//相簿名称
		dirCount=(TextView) findViewById(R.id.id_dir_count);//相簿数量的显示
		pictureNum=(TextView)findViewById(R.id.picture_num);//选中图片张数
		uploadButton=(TextView)findViewById(R.id.upload_upload);//上传图片
		pictureNum.setText("0/"+maxSelect);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// selectedCount always moves together with selectedPaths, so 0 means nothing is
				// selected.
				if(selectedCount==0){
					Toast.makeText(PhotoUploadActivity.this,"您还没有选择图片",Toast.LENGTH_SHORT).show();
				}else{
					progressDialog.show();
					// A try that failed before may have uploaded some files: this one starts again.
					uploadIndex=0;
					uploadedKeys.clear();
					startUpload();
				}
			}
		});
	}
	/**
	 * 设置相簿的各种点击事件
	 */
	private void setupPopupClick() {
		bottomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow == null) return;
				popupWindow.showAsDropDown(bottomLayout,0, 0);
				dimWindow();//阴影处理
			}
		});
	}
	/**阴影处理
	 * 
	 */
	protected void dimWindow() {
		WindowManager.LayoutParams params=getWindow().getAttributes();//设置来自可见窗口的属性
		params.alpha=0.3f;//亮度设置的透明度
		getWindow().setAttributes(params);
	}

	protected void showCurrentDirImages() {//展示当前目录的图片
		if(currentDir==null){
			Toast.makeText(this, "未扫描到任何图片", Toast.LENGTH_SHORT).show();
		}else{
			// Uses the same suffix rule as the scan, so only .jpg, .jpeg and .png entries are shown.
			// Arrays.asList is fixed-size: reverse works on it, but add or remove would throw.
			imageNames=Arrays.asList(currentDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if(filename.endsWith(".jpg")||filename.endsWith(".jpeg")||filename.endsWith(".png")){
						return true;
					}
					return false;
				}
			}));
			Collections.reverse(imageNames);
			adapter=new PhotoGridAdapter(this, imageNames, currentDir.getAbsolutePath());
			gridView.setAdapter(adapter);
			// Shows the filtered count from the scan, which used the same rule as imageNames.
			dirCount.setText(""+maxCount);
			dirName.setText(currentDir.getName());
		}
	}

	protected void setupAlbumPopup() {
		popupWindow=new ImageDirPopup(this, albums);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				restoreWindowAlpha();

			}

		});
		popupWindow.setListener(new ImageDirPopup.OnDirSelectedListener() {
			@Override
			public void onDirSelected(FileAttachment album) {//设置当前的目录
				currentDir=new File(album.getUrl());
				// Uses the same suffix rule as the scan, so the grid and the count agree here.
				imageNames=Arrays.asList(currentDir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						if(filename.endsWith(".jpg")||filename.endsWith(".jpeg")||filename.endsWith(".png")){
							return true;
						}
						return false;
					}
				}));
				Collections.reverse(imageNames);
				adapter=new PhotoGridAdapter(PhotoUploadActivity.this, imageNames, currentDir.getAbsolutePath());
				gridView.setAdapter(adapter);
				dirCount.setText(""+imageNames.size());
				dirName.setText(album.getFileName());
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * 恢复窗口透明度
	 */
	protected void restoreWindowAlpha() {
		WindowManager.LayoutParams params=getWindow().getAttributes();
		params.alpha=1.0F;
		getWindow().setAttributes(params);
	}

	/**
	 * Fetches a token from "/uploadFile.html", then starts the chain at uploadIndex. If the
	 * response is empty or the status is not the success code, nothing further runs and the
	 * progress dialog closes with a message.
	 */
	public void startUpload(){
		new Thread(){
			@Override
			public void run() {
				super.run();
				Map map = new HashMap();
				String data = HttpUtils.request("/uploadFile.html", map);
				if (!data.equals("")) {
					try{
						JSONObject object = new JSONObject(data);
						String status=object.getString("status");
						if(status.equals(AppConstants.successCode)){

							uploadToken=object.getString("info");
							PhotoUploadActivity.this.uploadFile(selectedPaths.get(uploadIndex));
							return;
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
				uploadFailed();
			}
		}.start();
	}
	private void uploadFile(String path){
		try {
			String url=EmojiFilter.compressImage(path);
			h uploadManager = new h();
			SimpleDateFormat df=new SimpleDateFormat("yyyyMMddHHmmss");
			// Second-resolution stamp. uploadIndex is appended so that files sent within the same
			// second get different keys, e.g. user id + 14 digits + "0", then "1".
			String key = df.format(new Date());
			uploadManager.a(new File(url), userId+key+uploadIndex, uploadToken,
					new f() {
						@Override
						public void a(String key, com.b.a.b.j info, JSONObject res) {
							// The chain continues only when info.i is 200. Otherwise it stops
							// here and the dialog closes with a message.
							if ((info.i) == 200) {
								try {
									String uUrl = ServerUrls.h5BaseUrl + res.getString("key");
									uploadedKeys.add(uUrl);
									// The next file starts only from the previous callback, so
									// files go strictly in selectedPaths order.
									if(selectedPaths.size()!=uploadedKeys.size()){
										++uploadIndex;
										uploadFile(selectedPaths.get(uploadIndex));
									}else{
										// Joins with commas: ["u1","u2"] gives "u1,u2". The i==0
										// branch replaces any earlier imgKeys value.
										for(int i=0;i<uploadedKeys.size();i++){
											if(i!=0){
												imgKeys=imgKeys+","+uploadedKeys.get(i);
											}else{
												imgKeys=""+uploadedKeys.get(i);
											}
										}
										submitPhotos();
									}
								}catch (JSONException e) {
									e.printStackTrace();
									PhotoUploadActivity.this.deleteFile(url);
									uploadFailed();
								}
							}else{
								uploadFailed();
							}
						}
					}, null);
		}catch(Exception e){
			uploadFailed();
		}
	}
	private void uploadFailed(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PhotoUploadActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			}
		});
	}
	public void submitPhotos() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId + "");
		params.addBodyParameter("token", token);
		params.addBodyParameter("classPhotoAlbumId", albumId + "");
		params.addBodyParameter("imgKey", imgKeys);
		new com.lidroid.xutils.HttpUtils().send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/saveClassPhoto.html", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try{
					JSONObject object=new JSONObject(responseInfo.result);
					Log.d("jsonaddphoto",object.toString()+"--"+imgKeys+"=="+albumId);
					String status=object.getString("status");
					// Any status but "200" shows the server's info text, closes the dialog and
					// stays on the screen. "200" returns RESULT_OK and closes.
					if(!status.equals("200")){
						Toast.makeText(getBaseContext(), (String) object.get("info"), Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
					}else if(status.equals("200")){
						setResult(Activity.RESULT_OK,getIntent());
						PhotoUploadActivity.this.finish();
						progressDialog.dismiss();
					}

				}catch (JSONException e) {
					e.printStackTrace();
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failure also returns RESULT_OK to the caller.
				setResult(Activity.RESULT_OK,getIntent());
				PhotoUploadActivity.this.finish();
				progressDialog.dismiss();
			}
		});
	}
	/**
	 * Shared across consecutive upload callbacks. uploadIndex indexes selectedPaths.
	 */
	private int uploadIndex=0;
	private List<String> uploadedKeys=new ArrayList<>();

	/**
	 * Names are relative to dirPath, and selection is tracked by the full path built from both.
	 */
	private class PhotoGridAdapter extends BaseAdapter{
		private List<String> names;
		private LayoutInflater inflater;
		private String dirPath;
		private class ViewHolder{
			ImageView image;
			ImageButton selectButton;
		}
		public PhotoGridAdapter(Context context,List<String> names,String dirPath) {
			this.dirPath=dirPath;
			this.names=names;
			inflater=LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			return names.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.FROYO)
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_gridview_pic, parent,false);
				holder=new ViewHolder();
				holder.image=(ImageView)convertView.findViewById(R.id.id_item_gridview_pic_image);
				holder.selectButton=(ImageButton) convertView.findViewById(R.id.id_item_gridview_pic_select);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();

			}
			// Views are recycled, so the image, checkbox and tint are reset before loading.
			// Otherwise another position's state would show.
			holder.image.setImageResource(R.drawable.null_picture);
			holder.selectButton.setImageResource(R.drawable.checkbox_nor);
			holder.image.setColorFilter(null);
			ImageLoader.getInstance().loadImage(dirPath+"/"+names.get(position),holder.image);//后缀xxx.jpg
			final String path=dirPath+"/"+names.get(position);
			final ViewHolder finalHolder = holder;
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selection is keyed by full path, so it survives switching directories.
					if(selectedPaths.contains(path)){
						selectedPaths.remove(path);
						selectedCount--;
						pictureNum.setText(selectedCount + "/" + maxSelect);
						finalHolder.image.setColorFilter(null);
						finalHolder.selectButton.setImageResource(R.drawable.checkbox_nor);
					}else{
						if(selectedCount<maxSelect){
							selectedCount++;
							finalHolder.image.setColorFilter(Color.parseColor("#77000000"));
							finalHolder.selectButton.setImageResource(R.drawable.checkbox_sel);
							selectedPaths.add(path);
							pictureNum.setText(selectedCount + "/" + maxSelect);
						}else{
							Toast.makeText(PhotoUploadActivity.this, "最多只能上传九张", Toast.LENGTH_SHORT).show();
						}
					}

				}
			});
			// Reapplies the tint after the reset for paths that are already selected.
			if(selectedPaths.contains(path)){
				holder.image.setColorFilter(Color.parseColor("#77000000"));
				holder.selectButton.setImageResource(R.drawable.checkbox_sel);
			}
			return convertView;
		}

	}
}
