/*
 * Shows a list of class-circle posts (Moment objects) and runs the actions a user can take on each
 * one. getView fills a recycled row with the post's text, media, like names, comments and relative
 * post time. It also attaches the row's click actions. Liking, unliking, deleting and commenting
 * each start a background thread that calls a server path through HttpUtils. The thread reports
 * the JSON result to a Handler built in the click path, so the Moment and the row views are
 * updated on the UI thread. The user id, token and relation name come from the private "news"
 * preferences. The shared canClickFavourite, lastText and suppressTextWatcher fields coordinate
 * like taps and emoji rejection across rows.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ClassRoundVideoUrlActivity;
import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Evaluate;
import com.gartebex.parent.jtjy_app_parent.model.Moment;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherShareCopyHomeworkActivtity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherShareReadHomeworkActivtity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassRoundAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list by reference, so the removal in deleteMoment also changes the
	 * caller's list.
	 */
	private List<Moment> items ;
	private Activity activity;
	private Dialog imageDialog;
	private Animation favouriteAnimation;
	/**
	 * Shared by every row. It is set false when a like or unlike request starts and set true again
	 * by that request's thread once it has an answer, so taps on any row in between are ignored.
	 */
	private boolean canClickFavourite = true;
	/**
	 * Cursor position captured in beforeTextChanged.
	 */
	private int selectionEnd;
	/**
	 * The token, relationName and userId are read once in the constructor. relationName is the
	 * name added to or removed from a post's like list and is used as the author of new comments.
	 */
	private String token ;
	private String relationName ;
	private  int extraCount = 0;
	private int userId;
	private PictureAdapter imageAdapter;


	/**
	 * Text of the comment box just before the current edit, restored when an emoji is typed. It is
	 * shared by every input popup this adapter opens.
	 */
	String lastText = "";
	/**
	 * Set just before the watcher's own setText. The onTextChanged call caused by that setText
	 * sees the flag, skips the emoji check and clears it, and beforeTextChanged skips saving state
	 * while it is set.
	 */
	private boolean suppressTextWatcher = false;	
	/**
	 * Reads userId (0 if absent), and token and relationName ("" if absent), from the private
	 * "news" preferences.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ClassRoundAdapter(List<Moment> items,Activity activity,UMShareAPI mShareAPI){
		this.activity = activity;
		this.items = items;
		SharedPreferences sp = activity.getSharedPreferences("news",Context.MODE_PRIVATE);
		userId = sp.getInt("userId", 0);
		token = sp.getString("token", "");
		relationName = sp.getString("relationName", "");
	}
	@Override
	public int getCount(){
		return  items.size();
	}
	@Override
	public Object getItem(int index){
		return items.get(index);
	}
	@Override
	public long getItemId(int index){
		// The item id is just the position, so ids shift when deleteMoment removes a post.
		return  index;
	}
	/**
	 * Binds one post into a row. Media visibility is decided in three steps, where later steps
	 * override earlier ones. New adapters for images and comments are created on every bind. Click
	 * listeners are set again each time, so a recycled row only reacts for the post it now shows.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		final Moment moment = items.get(position);
		ViewHolder holder;
		// Only a newly inflated row looks up these views; recycled rows reuse the holder stored in
		// the tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.classround_item,null);
			holder.timeText = (TextView) convertView.findViewById(R.id.time);//发布时间
			holder.parentNameText = (TextView) convertView.findViewById(R.id.parent);//用户身份
			holder.bodyText = (TextView) convertView.findViewById(R.id.body);//班级圈的内容
			holder.evaluateCountText = (TextView) convertView.findViewById(R.id.evaluate_num);//评论数量
			holder.clickCountText = (TextView) convertView.findViewById(R.id.click_num);//班级圈的点赞数量
			holder.evaluateList = (HomeListView) convertView.findViewById(R.id.evaluatelv);//给班级圈评论及评论详情
			holder.contentImage = (ImageView) convertView.findViewById(R.id.image);//班级圈图片
			holder.scoreText = (TextView) convertView.findViewById(R.id.score);//点赞人名字
			holder.favouriteButton = (ImageView) convertView.findViewById(R.id.favourity);//点赞
			holder.videoLayout = (LinearLayout) convertView.findViewById(R.id.video_ll);//视频播放控件
			holder.imageGrid = (MyGridView) convertView.findViewById(R.id.gridview);//班级圈图片控件
			holder.videoImage = (ImageView) convertView.findViewById(R.id.video_image);//视频图片控件
			holder.favouriteContainer = (RelativeLayout) convertView.findViewById(R.id.favourity_rl);//点赞详情
			holder.shareLayout = (LinearLayout) convertView.findViewById(R.id.share_ll);//分享作业题目
			holder.shareText = (TextView) convertView.findViewById(R.id.share_word);//分享作业内容

			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The body is hidden when the content is empty or is the literal text "null", which
		// getContent must not return as a Java null.
		if(moment.getContent().equals("") || moment.getContent().equals("null"))
			holder.bodyText.setVisibility(View.GONE);
		else
			holder.bodyText.setVisibility(View.VISIBLE);
		if(moment.getLikePersons().size() > 0)
			holder.favouriteContainer.setVisibility(View.VISIBLE);
		else
			holder.favouriteContainer.setVisibility(View.GONE);

		// More than one image key shows the grid. Exactly one key that is not "" or "0", with no
		// video URL, shows the single image. Anything else hides all media. For example, one image
		// plus a video URL falls to the else branch, and the video block below then shows the
		// video layout.
		if(moment.getImgKeys().size() > 1){
			holder.imageGrid.setVisibility(View.VISIBLE);
			holder.contentImage.setVisibility(View.GONE);
			holder.shareLayout .setVisibility(View.GONE);
			holder.videoLayout.setVisibility(View.GONE);
			 // Each multi-image bind makes a new PictureAdapter; the field only keeps the one from
			 // the latest such bind.
			 imageAdapter = new PictureAdapter(moment.getImgKeys(),activity);
			holder.imageGrid.setAdapter(imageAdapter);
		}
		else if(moment.getImgKeys().size() == 1 && !moment.getImgKeys().get(0).equals("0") && moment.getVideoUrl().equals("") 
				&& !moment.getImgKeys().get(0).equals("")
				){
			holder.imageGrid.setVisibility(View.GONE);//画廊
			holder.videoLayout.setVisibility(View.GONE);//视频
			holder.shareLayout .setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.VISIBLE);
			ExampleApplication.getImageLoader().display(moment.getImgKeys().get(0), holder.contentImage);
			holder.contentImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBigImage(moment.getImgKeys().get(0));
				}
			});
		}else{
			holder.imageGrid.setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.GONE);
			holder.videoLayout.setVisibility(View.GONE);
			holder.shareLayout.setVisibility(View.GONE);
		}
		
		// A non-empty video URL overrides the image choice above and opens the player activity
		// with that URL on tap.
		if(!moment.getVideoUrl().equals("")){//播放视频
			holder.imageGrid.setVisibility(View.GONE);//画廊
			holder.shareLayout .setVisibility(View.GONE);//作业分享
			holder.contentImage .setVisibility(View.GONE);
			holder.videoLayout.setVisibility(View.VISIBLE);
			
			holder.videoLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity,ClassRoundVideoUrlActivity.class);
					intent.putExtra("url", moment.getVideoUrl());
					activity.startActivity(intent);
				}
			});
		}
		
		// A non-zero homework id is checked last, so it hides images and video even when the post
		// has them, and shows the share line instead.
		if(moment.getHomeworkId() != 0){
			holder.imageGrid.setVisibility(View.GONE);//画廊
			holder.contentImage.setVisibility(View.GONE);//图片直接显示
			holder.videoLayout .setVisibility(View.GONE);//播放视频
			holder.shareLayout .setVisibility(View.VISIBLE);//作业分享
			holder.shareText.setText("分享了"+moment.getStudentName()+"的"+moment.getCourseName()+"作业");
			holder.shareLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// workType equal to levelTwo opens the read-homework screen; every other type
					// opens the copy-homework screen. Both pass the homework id twice, once as a
					// String under "homeInfoId" and once as an int under "homeId".
					if(moment.getWorkType() == AppConstants.levelTwo){
						Intent intent = new Intent(activity,TeacherShareReadHomeworkActivtity.class);//分享阅读作业界面
						intent.putExtra("studentId", moment.getStudentId());
						intent.putExtra("homeInfoId",moment.getHomeworkId()+"");
						intent.putExtra("homeId",moment.getHomeworkId());
						intent.putExtra("studentName",moment.getStudentName());
						activity.startActivity(intent);
					}else{
						
						Intent intent = new Intent(activity,TeacherShareCopyHomeworkActivtity.class);//分享默写作业界面
						intent.putExtra("studentId", moment.getStudentId());
						intent.putExtra("homeInfoId",moment.getHomeworkId()+"");
						intent.putExtra("homeId",moment.getHomeworkId());
						intent.putExtra("studentName",moment.getStudentName());
						activity.startActivity(intent);
					}
				}
			});
		}
		
		// A fresh comment adapter on each bind, given this adapter so it can reach back into it.
		final EvaluateEditAdapter evaluateAdapter = new EvaluateEditAdapter(activity,moment,this);
		holder.evaluateList.setAdapter(evaluateAdapter);
		
		Calendar calendar = Calendar.getInstance();
		int nowYear = calendar.get(Calendar.YEAR);
		int nowMonth = calendar.get(Calendar.MONTH)+1;
		int nowDay = calendar.get(Calendar.DATE);
		int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
		// createTime is cut at fixed offsets (year 0–4, month 5–7, day 8–10, hour 11–13), so it
		// must follow a "yyyy-MM-dd HH" layout. A shorter string throws
		// StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		int year = Integer.parseInt(moment.getCreateTime().substring(0,4));
		int month = Integer.parseInt(moment.getCreateTime().substring(5,7));
		int day = Integer.parseInt(moment.getCreateTime().substring(8,10));
		int hour = Integer.parseInt(moment.getCreateTime().substring(11,13));

		// Fields are compared one at a time from year down, and the first difference wins. An
		// earlier calendar year shows as years ago. In the same year and month, day 10 at hour 8
		// seen on day 10 at hour 11 gives "3小时前". A zero or negative hour difference falls through
		// to the clock time.
		if(nowYear > year)
			holder.timeText.setText(nowYear-year + "年前");
		else if(nowMonth - month == 1)
			holder.timeText.setText("上个月");
		else if(nowMonth - month > 1){
			int newMonth = nowMonth - month;
			holder.timeText.setText(newMonth + "个月前");
		}else if(nowDay - day == 1)
			holder.timeText.setText("昨天");
		else if(nowDay - day >1){
			holder.timeText.setText(nowDay - day + "天前");
		}else if(nowHour - hour > 0)
			holder.timeText.setText(nowHour - hour + "小时前");
		else {
			// Takes characters 11–16 ("HH:mm") and rejoins the two parts around the colon.
			String[] dateStr = moment.getCreateTime().substring(11,16).split(":");
			holder.timeText.setText(dateStr[0]+":"+dateStr[1]);
		}
		holder.bodyText.setText(moment.getContent());
		holder.parentNameText.setText(moment.getDuty());//角色
		holder.evaluateCountText.setText(moment.getCommentNum()+"");
		holder.clickCountText.setText(moment.getClickNum()+"");

		// The like icon's selected state mirrors isClick. The handlers in addFavourite and
		// cancelFavourite keep isClick and the icon in step after each request.
		if(moment.getIsClick() == AppConstants.enumOneAlt)
			holder.favouriteButton.setSelected(true);
		else
			holder.favouriteButton.setSelected(false);

		// Unlike the views above, these views are looked up again on every bind rather than cached
		// in the inflate branch.
		holder.deleteButton = (TextView) convertView.findViewById(R.id.delect);//删
		holder.shareIcon = (ImageView) convertView.findViewById(R.id.evaluate);

		holder.headerImage = (ImageView) convertView.findViewById(R.id.classround_item_image);
		// An empty head image URL shows the bundled placeholder instead of loading.
		if(!moment.getHeadImageUrl().equals(""))
			ExampleApplication.getImageLoader().display(moment.getHeadImageUrl(), holder.headerImage);
		else{
			holder.headerImage.setImageResource(R.drawable.null_header);
		}
		
		holder.evaluateLayout = (LinearLayout) convertView.findViewById(R.id.evaluate_ll);//评论
		// A final copy so the anonymous listeners below can reach this row's views.
		final ViewHolder holderCopy = holder;
		holder.evaluateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEvaluateInput(moment,holderCopy.evaluateCountText,evaluateAdapter);
			}
		});
		
		// The delete button appears only on posts whose userId matches the stored user id.
		if(userId == moment.getUserId())
			holder.deleteButton.setVisibility(View.VISIBLE);
		else
			holder.deleteButton.setVisibility(View.GONE);
		
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// deleteMoment finds the post again by momentId, so the captured position does not
				// decide what is removed.
				deleteMoment(position,moment.getMomentId());
			}
		});
		
		holder.favouriteLayout = (LinearLayout) convertView.findViewById(R.id.favourity_ll);
		holder.favouriteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The animation is loaded into a shared field on every tap. The addFavourite
				// handler plays whatever the field holds when the server answers.
				favouriteAnimation = AnimationUtils.loadAnimation(activity,R.anim.button_tobig);
				holderCopy.favouriteButton.setFocusable(false);
				// The icon flips at once for quick feedback. Its state before the flip decides
				// whether to like or unlike, and the handlers flip it back if the request fails.
				if(canClickFavourite){
					canClickFavourite = false;
					if(holderCopy.favouriteButton.isSelected()){
						holderCopy.favouriteButton.setSelected(false);
						cancelFavourite(moment,holderCopy.favouriteButton,holderCopy.clickCountText,holderCopy.scoreText,holderCopy.favouriteContainer);
					}else{
						holderCopy.favouriteButton.setSelected(true);
						addFavourite(moment,holderCopy.favouriteButton,holderCopy.clickCountText,holderCopy.scoreText,holderCopy.favouriteContainer);
					}
				}
			}
		});
		showTags(moment.getLikePersons(), holder.scoreText);
		
		return convertView;
	
	}
		
	static class ViewHolder {
		public TextView timeText;//发布时间
		public TextView parentNameText;//用户身份
		public TextView bodyText;//班级圈的内容
		public TextView evaluateCountText;//评论数量
		public TextView clickCountText;//点赞数量
		public ImageView contentImage;//班级圈里的图片
		public ImageView headerImage;//用户头像
		public ImageView favouriteButton;//点赞
		public TextView deleteButton;//删除
		private RelativeLayout favouriteContainer;
		public LinearLayout favouriteLayout;
		public LinearLayout evaluateLayout;
		private TextView scoreText;//点赞人名字
		public ImageView shareIcon;
		private HomeListView evaluateList;//给班级圈评论及评论详情
		public ImageView items;
		private MyGridView imageGrid;//班级圈图片控件
		public LinearLayout videoLayout;
		public LinearLayout shareLayout;
		private TextView shareText;//分享作业内容
		public ImageView videoImage;
	}
	//显示点赞用户
	public void showTags(List<String> tags,TextView textView){
		String showWord = "";
		for(int i = 0;i<tags.size();i++){
			if(i == 0)
				showWord = "　 "+tags.get(i);
			else
				showWord = showWord + " 、"+tags.get(i);
		}
		textView.setText(showWord);
	}
	//保存图片
	public void showSavePictureDialog(final String url){
		// Opens a bottom-aligned, full-width sheet with save and cancel actions for the given
		// image URL.
		View view = activity.getLayoutInflater().inflate(R.layout.save_picture, null);//实例化dialog_view
		final Dialog dialog = new Dialog(activity,R.style.MyDialogStyle);// 实例化dialog
		dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Touches outside do not close the sheet; only cancel or a successful save dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();// 获取窗口属性
		dialog.getWindow().setGravity(Gravity.BOTTOM);// 设置窗口对齐方式
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;// 设置窗口宽度
		lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;// 设置窗口高度
		// Applies the width and height changes made to lp above.
		dialog.onWindowAttributesChanged(lp);// 通过窗口属性设置生效
		dialog.show();//显示dialog
		TextView saveTv = (TextView) view.findViewById(R.id.save);
		saveTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file is the image loader's picture for this url saved as an image file.
				// insertImage adds it to the gallery, and the scan broadcast follows.
				File picFile = EmojiFilter.saveBitmap(ExampleApplication.getHelper().loadBitmap(url));//获取下载好的图片源文件
				// Stays null when insertImage fails or throws FileNotFoundException. In both cases
				// the failure toast shows and the sheet stays open, because the return comes
				// before dismiss.
				String insertedUrl = null;
				try {
					// 将图片保存到相册
					insertedUrl = MediaStore.Images.Media.insertImage(
							activity.getContentResolver(),
							picFile.getAbsolutePath(), picFile.getName(), null);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if(insertedUrl == null){
					Toast.makeText(activity, "图片保存失败！", Toast.LENGTH_SHORT).show();
					return;
				}
				// 最后通知图库更新
				activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ picFile.getPath())));
				dialog.dismiss();
				Toast.makeText(activity, "图片保存成功！", Toast.LENGTH_SHORT).show();
			}
		});
		TextView cancelTv = (TextView) view.findViewById(R.id.cancel);
		cancelTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	// 获取图片并显示在弹框
	public void showBigImage(final String url) { 
		// Shows the image full-screen in a new dialog. A tap closes it and clears both fields, and
		// a long press opens the save sheet for the same URL.
		imageDialog = new Dialog(activity, R.style.FullWindowDialog);//根据自定义的主题布局
		imageDialog.getWindow().setWindowAnimations(R.style.dialogWindowLeftAnim);
		imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);//设置全屏
		bigImageView = new ImageView(activity);
		// This uses the helper loader, not the row's getImageLoader; the save sheet later reads
		// the bitmap for this URL from the same helper.
		ExampleApplication.getHelper().display(url, bigImageView);//获取完整图片并显示
		imageDialog.setContentView(bigImageView);
		bigImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageDialog.dismiss();
				bigImageView = null;
				imageDialog = null;
			}
		});
		imageDialog.show();
		bigImageView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				showSavePictureDialog(url);
				return true;
			}
		});
	}

	private ImageView bigImageView;
	/**添加赞*/
	public void addFavourite(final Moment moment,final ImageView thumb,final TextView viewNumber,final TextView textViewTags,final RelativeLayout favouriteContainer){
		// Runs on the thread that called addFavourite, which is the UI thread when called from a
		// row tap. On inactiveFlag it undoes the optimistic selection and sets isClick to 0. On
		// activeFlag it plays the animation, sets isClick to 1 and raises the count (for example 4
		// to 5). It then appends relationName and shows the like names. Any other code only makes
		// the icon focusable again.
		final Handler addFavouriteHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == AppConstants.inactiveFlag){
					thumb.setSelected(false);
					Toast.makeText(activity,"点赞失败！",Toast.LENGTH_SHORT).show();
					moment.setIsClick(0);
				}else{
					if(msg.what == AppConstants.activeFlag){
						thumb.setSelected(true);
						thumb.startAnimation(favouriteAnimation);//点赞
						moment.setIsClick(1);
						moment.setClickNum(moment.getClickNum() + 1);
						viewNumber.setText(moment.getClickNum()+"");
						moment.getLikePersons().add(relationName);
						favouriteContainer.setVisibility(View.VISIBLE);
						showTags(moment.getLikePersons(),textViewTags);//显示点赞的用户
					}else 
						thumb.setFocusable(true);
				}
			}
		};
		// Network work runs off the UI thread. userId and token are reread from the "news"
		// preferences here. If the JSON cannot be parsed, inactiveFlag is sent and the handler
		// undoes the click.
		Thread thread = new Thread(){
			public void run() {
				super.run();
				SharedPreferences sp = activity.getSharedPreferences("news",Context.MODE_PRIVATE);
				int userId = sp.getInt("userId", 0);
				String token = sp.getString("token", "");
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", token);
				params.put("userId", userId + "");
				params.put("momentId", moment.getMomentId()+"");
				// An empty reply is treated as failure; any other reply must parse as JSON with a
				// string "status".
				String jsonString = HttpUtils.request("/clickClassRing.html", params);
				Log.d("jsonfavourity", jsonString);
				if(!jsonString.equals("")){
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						// Only a status equal to successCode counts as success; any other status
						// sends inactiveFlag with the server's "info" text attached.
						if(((String)jsonObject.get("status")).equals(AppConstants.successCode)){
							Message msg = new Message();
							msg.what = AppConstants.activeFlag;
							addFavouriteHandler.sendMessage(msg);
						}else{
							Message msg = new Message();
							msg.what = AppConstants.inactiveFlag;
							msg.obj = jsonObject.getString("info");
							addFavouriteHandler.sendMessage(msg);
						}
						// The flag is cleared only after the message is queued, so a new tap
						// cannot start before this result is on its way to the handler.
						canClickFavourite = true;
					} catch (JSONException e) {
						canClickFavourite = true;
						e.printStackTrace();
						addFavouriteHandler.sendEmptyMessage(AppConstants.inactiveFlag);
					}
				}else{
					canClickFavourite = true;
					addFavouriteHandler.sendEmptyMessage(AppConstants.inactiveFlag);
				}
			}
		};
		thread.start();
	}
	
	/**取消点赞*/
	public void cancelFavourite(final Moment moment,final ImageView thumb,final TextView viewNumber,final TextView textViewTags,final RelativeLayout favouriteContainer){
		// Mirrors the like handler. On failure it re-selects the icon and sets isClick back to 1.
		// On success it sets isClick to 0, lowers the count (for example 5 to 4) and removes
		// relationName. It then hides the names row if no likers remain, or else redraws the
		// names.
		final Handler cancelFavouriteHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == AppConstants.inactiveFlag){
					thumb.setSelected(true);
					Toast.makeText(activity, "点赞取消失败", Toast.LENGTH_SHORT).show();
					moment.setIsClick(1);
				}else{
					if(msg.what == AppConstants.activeFlag){
						moment.setIsClick(0);
						thumb.setSelected(false);
						moment.setClickNum(moment.getClickNum() - 1);
						viewNumber.setText(moment.getClickNum()+"");
						// List.remove(Object) drops only the first matching name, so a duplicate
						// name stays in the list.
						moment.getLikePersons().remove(relationName);
						if(moment.getLikePersons().size() == 0)
							favouriteContainer.setVisibility(View.GONE);
						else
							showTags(moment.getLikePersons(),textViewTags);
					}else 
						thumb.setFocusable(true);
				}
			}
		};
		// Same request shape as the like thread, sent to the cancel path. The id and token are
		// reread from preferences for each request.
		Thread thread = new Thread(){
			public void run() {
				super.run();
				SharedPreferences sp = activity.getSharedPreferences("news",Context.MODE_PRIVATE);
				int userId = sp.getInt("userId", 0);
				String token = sp.getString("token", "");
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", token);
				params.put("userId", userId + "");
				params.put("momentId", moment.getMomentId()+"");
				String jsonString = HttpUtils.request("/cannelClickClassRing.html", params);
				if(!jsonString.equals("")){
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						if(((String)jsonObject.get("status")).equals(AppConstants.successCode)){
							Message msg = new Message();
							msg.what = AppConstants.activeFlag;
							cancelFavouriteHandler.sendMessage(msg);
						}else{
							Message msg = new Message();
							msg.what = AppConstants.inactiveFlag;
							msg.obj = jsonObject.getString("info");
							cancelFavouriteHandler.sendMessage(msg);
						}
						canClickFavourite = true;
					} catch (JSONException e) {
						e.printStackTrace();
						canClickFavourite = true;
						cancelFavouriteHandler.sendEmptyMessage(AppConstants.inactiveFlag);
					}
				}else{
					cancelFavouriteHandler.sendEmptyMessage(AppConstants.inactiveFlag);
					canClickFavourite = true;
				}
			}
		};
		thread.start();
	}
	
	/**删除班级圈*/
	public void deleteMoment(final int position,final int momentId){
		// Shows a toast for either result. On success it removes the post from the shared list and
		// re-binds the whole list.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == AppConstants.inactiveFlag)
					Toast.makeText(activity, "删除失败！", Toast.LENGTH_SHORT).show();
				else if(msg.what == AppConstants.activeFlag){
					Toast.makeText(activity, "删除成功！", Toast.LENGTH_SHORT).show();
					// The moment is looked up by momentId, and the list is changed here on the
					// UI thread.
					for(int i = 0; i < items.size(); i++){
						// Stops at the first post with this id, so at most one entry is removed.
						if(items.get(i).getMomentId() == momentId){
							items.remove(i);
							break;
						}
					}
					notifyDataSetChanged();//刷新页面数据
				}
			}
		};
		Thread thread = new Thread(){
			public void run() {
				super.run();
				SharedPreferences sp = activity.getSharedPreferences("news",Context.MODE_PRIVATE);
				int userId = sp.getInt("userId", 0);
				String token = sp.getString("token", "");
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", token);
				params.put("userId", userId + "");
				params.put("momentId", momentId + "");
				// The delete request does not touch canClickFavourite, so repeated taps on delete
				// send repeated requests.
				String jsonString = HttpUtils.request("/delClassRing.html", params);
				Log.d("jsondelect", jsonString);
				if(!jsonString.equals("")){
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						if(((String)jsonObject.get("status")).equals(AppConstants.successCode)){
							Message msg = new Message();
							msg.what = AppConstants.activeFlag;
							handler.sendMessage(msg);
						}else{
							Message msg = new Message();
							msg.what = AppConstants.inactiveFlag;
							msg.obj = jsonObject.getString("info");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(AppConstants.inactiveFlag);
					}
				}else{
					handler.sendEmptyMessage(AppConstants.inactiveFlag);
				}
			}
		};
		thread.start();
	}
		//弹出输入框
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void showEvaluateInput(final Moment moment, final TextView commentCountTag, final EvaluateEditAdapter evaluateAdapter){
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.evaluate_input_dialog, null);
		final PopupWindow popupWindow;
		final EditText inputEditText = (EditText) popupView.findViewById(R.id.input);
		inputEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		final TextView sendButton = (TextView) popupView.findViewById(R.id.fasong);
		popupView.setFocusableInTouchMode(true); 
		popupView.setFocusable(true);  
		inputEditText.requestFocus();
		// The last argument makes the popup focusable, which lets the EditText inside it receive
		// keyboard input.
		popupWindow = new PopupWindow(popupView,LinearLayout.LayoutParams.MATCH_PARENT,130, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(false);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);//允许输入法弹出来
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);//不让输入法遮挡EditText
		popupWindow.showAtLocation(inputEditText, Gravity.BOTTOM, 0, 0);
		// The toggle is posted rather than called directly, so it runs after the popup has been
		// shown.
		showKeyboard(inputEditText);


		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				try {
					if (!suppressTextWatcher) {
						// Only the newly inserted slice [start, start + count) is
						// checked for emoji. For example, with lastText "ab", the cursor at 2 and
						// one typed character, start is 2, count is 1 and s[2,3) is checked. If the slice
						// holds an emoji, the text goes back to lastText and the cursor moves to
						// its end. A slice that falls outside the text throws
						// IndexOutOfBoundsException, which is caught, and the change is then kept
						// as typed.
						if(EmojiFilter.containsEmoji(s.subSequence(start, start + count).toString())){
							suppressTextWatcher = true;//停止监听
							Toast.makeText(activity, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
							inputEditText.setText(lastText);
							inputEditText.getText().toString();
							// Moves the cursor to the end of the restored text, since setText
							// would otherwise put it at the start.
							inputEditText.setSelection(lastText.length());

						}
					} else
						suppressTextWatcher = false;//启动监听
				} catch (IndexOutOfBoundsException e) {
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
				// Saves the text only for edits typed by the user, so the watcher's own restore
				// never overwrites lastText.
				if (!suppressTextWatcher) {
					selectionEnd = inputEditText.getSelectionEnd();
					lastText = s.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {

			}

		});
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only input becomes empty and only shows a toast, leaving the popup
				// open. Any other text starts the request and closes the popup without waiting for
				// the server.
				final String commentBody = inputEditText.getText().toString().trim();
				if(commentBody.equals(""))
					Toast.makeText(activity, "评论内容不能为空！", Toast.LENGTH_SHORT).show();
				else {
					addComment(moment, commentBody,commentCountTag, evaluateAdapter);
					popupWindow.dismiss();
				}
			}
		});
		
	}
	
	/**显示键盘*/
	private void showKeyboard(final EditText editText){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);//自动弹出键盘
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 0);
	}
	
	/**给班级圈添加评论*/
	public void addComment(final Moment moment,final String comment,final TextView commentCount,final EvaluateEditAdapter evaluateAdapter){
		// On success it raises the post's comment count and builds an Evaluate. The Evaluate gets
		// the server's comment id, the stored relationName and userId, the current local time and
		// an empty reply list. It is appended to the post's comments and the list is re-bound. On
		// failure only a toast is shown, and the count and list stay as they were.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == AppConstants.inactiveFlag){
					Toast.makeText(activity, "评论失败！", Toast.LENGTH_SHORT).show();
				}else if(msg.what == AppConstants.activeFlag){
					int commentNumber = moment.getCommentNum() + 1;
					commentCount.setText(commentNumber+"");//加1
					moment.setCommentNum(commentNumber);
					Evaluate evaluate = new Evaluate();
					evaluate.setBody(comment);
					evaluate.setPerson(relationName);
					evaluate.setUserId(userId);
					// msg.obj holds the Integer boxed from getInt in the thread below; the cast
					// unboxes it, so obj must be set on every activeFlag message.
					evaluate.setId((int)msg.obj);
					evaluate.setEvaluateItems(new ArrayList<>());
					// "HH" is the 24-hour clock, so afternoon times are written as 12 to 23.
					evaluate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));//获取当前时间
					moment.getComments().add(evaluate);//评论列表最后一条
					notifyDataSetChanged();
				}
			}
		};
		Thread thread = new Thread(){
			public void run() {
				super.run();
				// Unlike the like and delete threads, this request uses the token and userId read
				// in the constructor rather than rereading preferences.
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", token);
				params.put("userId", userId + "");
				params.put("momentId", moment.getMomentId()+"");
				params.put("comments", comment);
				String jsonString = HttpUtils.request("/addNewComments.html", params);
				Log.d("json",jsonString+"--"+comment);
				if(!jsonString.equals("")){
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						Log.d("jsoncomment", jsonObject.toString());
						if(((String)jsonObject.get("status")).equals(AppConstants.successCode)){
							Message msg = new Message();
							// The new comment's id sits inside the "info" object. If either is
							// missing, a JSONException is thrown and the handler gets inactiveFlag
							// instead.
							msg.obj = jsonObject.getJSONObject("info").getInt("commentId");//comment_id
							msg.what = AppConstants.activeFlag;
							handler.sendMessage(msg);
						}else{
							Message msg = new Message();
							msg.what = AppConstants.inactiveFlag;
							msg.obj = jsonObject.getString("info");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(AppConstants.inactiveFlag);
					}
				}else{
					handler.sendEmptyMessage(AppConstants.inactiveFlag);
				}
			}
		};
		thread.start();
	}

}
