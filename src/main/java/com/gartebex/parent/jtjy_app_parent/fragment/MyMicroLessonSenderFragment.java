/*
 * Shows the signed-in user's micro lessons in a pull-to-refresh list, fetched six per page from
 * getMyMicroClass.html with the userId and token kept in the "news" preferences.
 * loadMyMicroClasses replaces classList with the first page, and loadMoreMicroClasses appends the
 * page named by pageNumber. Both keep only lessons that have class ids or a type of 1. The inner
 * MicroLessonAdapter holds the same list object and gives each row delete, save and send actions.
 * Each action runs its request on a background thread and hands the result to a main-thread
 * Handler. The send dialog picks classes with ClassChooserAdapter from the teacher's classes,
 * which LoadTeacherClassTask loads once when the adapter is built, and a successful edit or class
 * assignment reloads the first page.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MicroLessonItemActivity;
import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader2;
import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the lesson list and its paging state; the adapter reaches back into it to
 * reload after edits.
 */
public class MyMicroLessonSenderFragment extends Fragment {
    private View rootView;
    /**
     * Its refreshFinished must be called after every request so the pull header or footer stops
     * spinning.
     */
    private PullToRefreshLayout refreshLayout;
    private PullListView listView;
    /**
     * Made visible when the first page comes back empty or a first-page request fails, and hidden
     * again in onStart of the next first-page request.
     */
    private LinearLayout noDataLayout;
    private MicroLessonAdapter adapter;
    /**
     * The same list object is handed to MicroLessonAdapter, so clearing, adding or removing here
     * followed by notifyDataSetChanged is how the rows change.
     */
    private List<SmallClass> classList = new ArrayList<SmallClass>();
    /**
     * Page last asked for by loadMoreMicroClasses. onLoadMore raises it before the request and a
     * failed request lowers it again, so it only stays advanced when a page arrived.
     */
    private int pageNumber = 1;

    /**
     * Defaults to 0, and token to an empty string, when the preferences hold no login; the
     * requests are sent with these values anyway.
     */
    private int userId;
    private String token;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_microlesson_temp,null);
        // Must run before initViews, because initViews starts the first request and that request
        // reads userId and token.
        SharedPreferences sp = getActivity().getSharedPreferences("news",Activity.MODE_PRIVATE);
        userId = sp.getInt("userId",0);
        token = sp.getString("token","");

        // Needs rootView to be inflated already, since every view is looked up from it.
        initViews();

        return rootView;
    }

    /**
     * Looks up the views, wires pull-down to a first-page reload and pull-up to the next page,
     * binds the adapter to classList, then starts the first load.
     */
    private void initViews() {
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        listView = (PullListView) rootView.findViewById(R.id.listview);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.nodata);

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // The first-page request always sends page 1. Resetting the field here makes the
                // next pull-up ask for page 2.
                pageNumber = 1;
                loadMyMicroClasses();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Raised before the call because loadMoreMicroClasses sends the current value. For
                // example, 1 becomes 2 and page 2 is requested.
                pageNumber++;
                loadMoreMicroClasses();
            }
        });

        // Building the adapter also starts the background load of the teacher's classes used later
        // by the send dialog.
        adapter = new MicroLessonAdapter(getActivity(),classList);
        listView.setAdapter(adapter);

        // onResume and setUserVisibleHint also call loadMyMicroClasses, so the first page can be
        // requested more than once. Each successful reply clears the list before filling it, so
        // the last reply to arrive decides what is shown.
        loadMyMicroClasses();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {  //判断Fragment的状态
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads the first page each time the fragment becomes visible to the user, for example
        // when a pager swipes to it.
        if(isVisibleToUser){
            loadMyMicroClasses();
            Log.d("jsonresume","resume");
        }else {
            //pause
            Log.d("jsonVisible","pause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so returning from MicroLessonItemActivity shows fresh play and
        // comment counts.
        loadMyMicroClasses();
    }

    /**
     * Requests the first page and, on status "200", replaces the whole list with the filtered
     * items. Status "0" or any other status leaves the list unchanged but still ends the refresh
     * animation. A missing key or malformed JSON lands in the catch block, which also ends the
     * refresh.
     */
    public void loadMyMicroClasses(){
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId",userId+"");
        params.addBodyParameter("token",token);
        // The page is fixed at "1" here and does not depend on pageNumber.
        params.addBodyParameter("pageNumber","1");
        params.addBodyParameter("pageSize","6");

        com.lidroid.xutils.HttpUtils http = new com.lidroid.xutils.HttpUtils();
        // POSTs the form to the server's base URL and reports the outcome through the callback.
        // The callback methods change views directly.
        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl+"/getMyMicroClass.html",
                params, new RequestCallBack<String>() {

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        try {
                            JSONObject json = new JSONObject(response.result);
                            Log.d("jsonmicro",json.toString());
                            String status = json.getString("status");
                            if (status.equals("0")) {
                            } else if (status.equals("200")) {
                                JSONArray array = json.getJSONArray("info");
                                // Reset again because the success callback can arrive after
                                // pull-ups have raised the page number.
                                pageNumber = 1;
                                classList.clear();

                                if(array.length()>0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);

                                        // Field mapping: title goes into body, createTime into
                                        // time, imgKey into image, classIds into group, noteType
                                        // into iscollect and type into clickCount. getString and
                                        // getInt throw when a key is absent, which aborts the rest
                                        // of the page.
                                        SmallClass clazz = new SmallClass();
                                        clazz.setAddress(object.getString("address"));
                                        clazz.setBody(object.getString("title"));
                                        clazz.setTime(object.getString("createTime"));
                                        clazz.setImage(object.getString("imgKey"));
                                        clazz.setId(object.getInt("id"));
                                        clazz.setDuration(object.getString("duration"));
                                        clazz.setCommentCount(object.getInt("commentCount"));
                                        clazz.setPlayCount(object.getInt("playCount"));
                                        clazz.setGroup(object.getString("classIds"));
                                        clazz.setDescription(object.getString("description"));
                                        clazz.setIscollect(object.getInt("noteType"));
                                        clazz.setClickCount(object.getInt("type"));

                                        // Keeps a lesson if it is assigned to at least one class
                                        // or its type is 1. For example, classIds "" with type 0
                                        // is dropped, while "3,7" with type 0 is kept.
                                        if(!clazz.getGroup().equals("")||clazz.getClickCount()==1){
                                            classList.add(clazz);
                                        }
                                    }

                                    // When every item on the first page was filtered out, the next
                                    // page is fetched at once. pageNumber, reset to 1 above, is
                                    // incremented first.
                                    if (classList.size() > 0) {
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        pageNumber++;
                                        loadMoreMicroClasses();
                                    }
                                }else {
                                    // The list was cleared above, so notifying here makes any
                                    // earlier rows disappear along with showing the empty view.
                                    noDataLayout.setVisibility(View.VISIBLE);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            // Reached for every parsed reply, including status "0" and statuses
                            // other than "200", so the pull header is always released.
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        }catch (Exception e){
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();

                        // Hides the empty view before each first-page request so stale "no data"
                        // does not stay over incoming rows.
                        noDataLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {

                        // The list keeps whatever it showed before; only the empty view is shown
                        // over it.
                        noDataLayout.setVisibility(View.VISIBLE);
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    }
                });
    }

    /**
     * Requests the page held in pageNumber and appends its filtered items to classList without
     * clearing it. An empty array adds nothing and does not refresh the adapter.
     */
    public void loadMoreMicroClasses(){
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId",userId+"");
        params.addBodyParameter("token",token);
        // Unlike the first-page request, this sends the current pageNumber, already raised by
        // onLoadMore or by the empty-first-page case.
        params.addBodyParameter("pageNumber",pageNumber+"");
        params.addBodyParameter("pageSize","6");

        com.lidroid.xutils.HttpUtils http = new com.lidroid.xutils.HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl+"/getMyMicroClass.html",
                params, new RequestCallBack<String>() {

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        try {
                            JSONObject json = new JSONObject(response.result);
                            Log.d("jsonmicro",json.toString());
                            String status = json.getString("status");
                            if (status.equals("0")) {
                            } else if (status.equals("200")) {
                                JSONArray array = json.getJSONArray("info");
                                if(array.length()>0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);

                                        SmallClass clazz = new SmallClass();
                                        // Same mapping as the first-page parser, with isShare
                                        // added.
                                        clazz.setAddress(object.getString("address"));
                                        clazz.setBody(object.getString("title"));
                                        clazz.setTime(object.getString("createTime"));
                                        clazz.setImage(object.getString("imgKey"));
                                        clazz.setId(object.getInt("id"));
                                        clazz.setCommentCount(object.getInt("commentCount"));
                                        clazz.setPlayCount(object.getInt("playCount"));
                                        clazz.setGroup(object.getString("classIds"));
                                        clazz.setDescription(object.getString("description"));
                                        clazz.setIscollect(object.getInt("noteType"));
                                        clazz.setClickCount(object.getInt("type"));
                                        clazz.setDuration(object.getString("duration"));
                                        // This parser also reads isShare into isLike.
                                        clazz.setIsLike(object.getInt("isShare"));

                                        // Same filter as the first page: a class assignment or
                                        // type 1 is required.
                                        if(!clazz.getGroup().equals("")||clazz.getClickCount()==1){
                                            classList.add(clazz);
                                        }
                                    }
                                    // Notified once after the whole page is appended rather than
                                    // per item.
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        }catch (Exception e){
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Rolls the page back so the next pull-up asks for the same page again.
                        // For example, a failed page 3 leaves the value at 2, and the next
                        // onLoadMore requests 3 again.
                        pageNumber--;
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    }
                });
    }

    //我的微课列表适配器
    class MicroLessonAdapter extends BaseAdapter {

        /**
         * Filled by LoadTeacherClassTask on the main thread and read by ClassChooserAdapter. It
         * stays empty until that task finishes, so a send dialog opened earlier shows no classes.
         */
        private List<ClassInfo> teacherClasses = new ArrayList<ClassInfo>();
        private Activity context;
        /**
         * The fragment's own list, shared by reference; delete removes from it directly.
         */
        private List<SmallClass> classList;
        private ImageLoader2 imageLoader;

        /**
         * Read again from the same "news" preferences for the adapter's own requests.
         */
        private int userId;
        private String token;

        public MicroLessonAdapter(Activity context, List<SmallClass> classList){
            this.classList = classList;
            this.context = context;

            SharedPreferences sp = context.getSharedPreferences("news", Activity.MODE_PRIVATE);
            userId = sp.getInt("userId",0);
            token = sp.getString("token","");

            // Started once per adapter; the Integer array is passed through to
            // requestTeacherClasses.
            new LoadTeacherClassTask().execute(new Integer[0]);

            // Image loader obtained from the application object and used to fill each row's
            // picture.
            imageLoader = ExampleApplication.getHelper();
        }

        @Override
        public int getCount() {
            // A null or empty list both count as zero rows.
            return (classList!=null&&classList.size()>0)?classList.size():0;
        }

        @Override
        public Object getItem(int position) {
            return (classList!=null&&classList.size()>0)?classList.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Made final so every listener below acts on this row's lesson. The listeners are set
            // again on each bind, so a recycled view never keeps the previous lesson.
            final SmallClass item = classList.get(position);

            // Inflates and caches child views only for new rows; recycled rows reuse the holder
            // stored in the tag.
            if(convertView==null){
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_microlesson_temp_item,parent,false);
                holder = new ViewHolder();
                holder.time = (TextView) convertView.findViewById(R.id.microtemp_time);
                holder.image = (ImageView) convertView.findViewById(R.id.microtemp_img);
                holder.info = (TextView) convertView.findViewById(R.id.microtemp_info);
                holder.name = (TextView) convertView.findViewById(R.id.microtemp_name);
                holder.deleteText = (TextView) convertView.findViewById(R.id.microtemp_delete_tv);
                holder.sendText = (TextView) convertView.findViewById(R.id.microtemp_send_tv);
                holder.saveText = (TextView) convertView.findViewById(R.id.microtemp_save_tv);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Loads the picture by the imgKey value stored in image.
            imageLoader.display(item.getImage(),holder.image);
            holder.name.setText(item.getBody());
            // Values longer than 10 characters are shown from index 5 up to 16 or their end. A value
            // in the form "yyyy-MM-dd HH:mm:ss" becomes "MM-dd HH:mm".
            holder.time.setText(item.getTime().length()>10?item.getTime().substring(5,Math.min(16,item.getTime().length())):item.getTime());
            holder.info.setText(item.getDescription());

            // Both labels are reset on every bind, so the success text written by saveNote lasts
            // only until the row is bound again.
            holder.sendText.setText("编辑发布");
            holder.saveText.setText("保存");

            holder.deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog(item);
                }
            });

            // A final copy lets the anonymous listener capture the holder, which is assigned in
            // two branches above.
            final ViewHolder holderCopy = holder;
            holder.saveText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressDialog("正在保存教案");
                    saveNote(item,holderCopy.saveText);
                }
            });
            holder.sendText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSendWindow(item);
                }
            });

            // Tapping the row outside the action labels opens the lesson screen, passing the
            // lesson id as the "id" extra.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MicroLessonItemActivity.class);
                    intent.putExtra("id",item.getId());
                    context.startActivity(intent);
                }
            });

            return convertView;
        }

        //等待提示窗
        private ProgressDialog progressDialog;
        /**
         * Shows a modal spinner that touches outside the dialog do not close; the save and delete
         * handlers close it.
         */
        public void showProgressDialog(String str) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(str);
            progressDialog.show();
        }

        /**
         * Caches the row's child views so getView does not search the layout on each bind.
         */
        private class ViewHolder {
            private TextView time;
            private ImageView image;
            private TextView name;
            private TextView info;
            private TextView deleteText;
            private TextView sendText;
            private TextView saveText;
        }

        /**
         * POSTs the lesson id to saveNotes.html on a worker thread. The Handler receives 1 for
         * status "200" and 0 for an empty reply, status "0", any other status or bad JSON. It
         * always closes the progress dialog, then shows a success or failure toast.
         */
        private void saveNote(final SmallClass smallClass, final TextView saveText) {

            // Created while the click runs on the main thread, so handleMessage runs there too and
            // may touch the label and toast.
            @SuppressLint("HandlerLeak") final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    progressDialog.dismiss();

                    if(msg.what==1){
                        saveText.setText("保存成功");
                        Toast.makeText(context,"保存成功！",Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(context,"保存失败！",Toast.LENGTH_SHORT).show();
                    }
                }
            };

            new Thread(){
                @Override
                public void run() {
                    super.run();

                    Map<String,String> params = new HashMap<String, String>();
                    params.put("userId",userId+"");
                    params.put("token",token);
                    params.put("myMicroClassId",smallClass.getId()+"");

                    // A blocking call, which is why it runs on the new thread. An empty string
                    // reply is handled as failure below.
                    String responseResult = HttpUtils.request("/saveNotes.html",params);
                    if(!responseResult.equals("")){
                        try {
                            JSONObject json = new JSONObject(responseResult);
                            Log.d("jsonsave",json.toString());
                            String status = json.getString("status");
                            if(status.equals("0")){
                                handler.sendEmptyMessage(0);
                            }else if(status.equals("200")){
                                handler.sendEmptyMessage(1);
                            }else {
                                handler.sendEmptyMessage(0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(0);
                        }
                    }else {
                        handler.sendEmptyMessage(0);
                    }
                }
            }.start();
        }

        /**
         * Shows a centered confirmation dialog that taps outside do not close. Confirming closes
         * it, shows the progress dialog and starts deleteMicroClass; cancelling only closes it.
         */
        public void showDeleteDialog(final SmallClass smallClass){
            View view = context.getLayoutInflater().inflate(R.layout.activity_mysmall_delete, null);
            final Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
            dialog.setContentView(view,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setCanceledOnTouchOutside(false);

            // Widens the dialog window to full width after the content is set, so the style does
            // not shrink it.
            android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.getWindow().setGravity(Gravity.CENTER);
            params.width = ViewGroup.LayoutParams.FILL_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.onWindowAttributesChanged(params);
            dialog.show();

            TextView delete = (TextView) view.findViewById(R.id.delete);
            TextView cancel = (TextView) view.findViewById(R.id.cancel);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    showProgressDialog("正在删除");
                    deleteMicroClass(smallClass);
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
         * POSTs the lesson id to delMyMicroClass.html on a worker thread. On status "200" it
         * removes that lesson from the shared list locally instead of reloading from the server;
         * any other outcome shows a failure toast. The progress dialog is closed in both cases.
         */
        private void deleteMicroClass(final SmallClass smallClass) {
            @SuppressLint("HandlerLeak") final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    progressDialog.dismiss();

                    if(msg.what==1){

                        // Removes the same object the row was bound to, so the shared list and the
                        // fragment's view lose it together.
                        classList.remove(smallClass);
                        MicroLessonAdapter.this.notifyDataSetChanged();
                    }else {
                        Toast.makeText(context,"删除失败！",Toast.LENGTH_SHORT).show();
                    }
                }
            };

            new Thread(){
                @Override
                public void run() {
                    super.run();
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("userId",userId+"");
                    params.put("token",token);
                    params.put("myMicroClassId",smallClass.getId()+"");

                    String responseResult = HttpUtils.request("/delMyMicroClass.html",params);
                    if(!responseResult.equals("")){
                        try {
                            JSONObject json = new JSONObject(responseResult);
                            Log.d("jsondelete",json.toString());
                            String status = json.getString("status");
                            if(status.equals("0")){
                                handler.sendEmptyMessage(0);
                            }else if(status.equals("200")){
                                handler.sendEmptyMessage(1);
                            }else {
                                handler.sendEmptyMessage(0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(0);
                        }
                    }else {
                        handler.sendEmptyMessage(0);
                    }
                }
            }.start();
        }

        /**
         * Opens a full-width bottom sheet that closes on an outside tap. It has a toggle started
         * from type 1 and a grid of the teacher's classes with this lesson's classes preselected.
         * Confirming sends only the changes it needs, then closes.
         */
        public void showSendWindow(final SmallClass smallClass){
            final Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
            View view = context.getLayoutInflater().inflate(R.layout.activity_mysmall_sendwindow, null);
            dialog.setContentView(view,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Window window = dialog.getWindow();

            window.setGravity(Gravity.BOTTOM);//底部

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.FILL_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.onWindowAttributesChanged(params);
            dialog.setCanceledOnTouchOutside(true);//外部点击取消

            dialog.show();//显示对话框

            LinearLayout checkLl = (LinearLayout) view.findViewById(R.id.dialog_check_ll);
            final ImageView checkView = (ImageView) view.findViewById(R.id.dialog_check);
            GridView gridView = (GridView) view.findViewById(R.id.dialog_gridview);
            Button button = (Button) view.findViewById(R.id.dialog_button);

            //班级选择适配器
            final ClassChooserAdapter chooser = new ClassChooserAdapter(smallClass);
            gridView.setAdapter(chooser);

            //初始化选中状态
            if(smallClass.getClickCount()==1){
                checkView.setSelected(true);
            }else {
                checkView.setSelected(false);
            }

            checkLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(checkView.isSelected()){
                        checkView.setSelected(false);
                    }else {
                        checkView.setSelected(true);
                    }
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // && binds tighter than ||, so this is true only when the toggle differs from
                    // the stored state. For example, type 0 with the toggle on, or type 1 with it
                    // off, calls editMicroClass. Type 1 left on calls nothing, and a type other
                    // than 0 or 1 never matches.
                    if(checkView.isSelected()&&smallClass.getClickCount()==0||
                            checkView.isSelected()==false&&smallClass.getClickCount()==1){
                        editMicroClass(smallClass);
                    }
                    // getSelectedClassIds returns null when no class is chosen; the empty string
                    // is then sent as the class list.
                    if (chooser.getSelectedClassIds()!=null&&!chooser.getSelectedClassIds().equals("null")){
                        // Class ids are sent on every confirm, even if the selection did not
                        // change.
                        addToClasses(smallClass,chooser.getSelectedClassIds());
                    }else {
                        addToClasses(smallClass,"");
                    }
                    dialog.dismiss();
                }
            });
        }
        /**
         * POSTs the lesson id to editMyMicroClass.html on a worker thread and reloads the first
         * page when the status is "200". Status "0" and an empty reply post 0, which the handler
         * ignores. Other statuses and JSON errors post nothing.
         */
        private void editMicroClass(final SmallClass smallClass){
            @SuppressLint("HandlerLeak") final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    if(msg.what==1){
                        loadMyMicroClasses();
                    }
                }
            };

            new Thread(){
                @Override
                public void run() {
                    super.run();

                    Map<String,String> params = new HashMap<String, String>();
                    params.put("userId",userId+"");
                    params.put("token",token);
                    params.put("id",smallClass.getId()+"");

                    String responseResult = HttpUtils.request("/editMyMicroClass.html",params);
                    if(!responseResult.equals("")){
                        try {
                            JSONObject object = new JSONObject(responseResult);
                            Log.d("jsonsenderschool",object.toString());

                            String status = object.getString("status");
                            if(status.equals("0")){
                                handler.sendEmptyMessage(0);
                            }else if(status.equals("200")){
                                handler.sendEmptyMessage(1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        handler.sendEmptyMessage(0);
                    }
                }
            }.start();
        }
        /**
         * POSTs the lesson id and comma-separated class ids to addClassMicroClass.html on a worker
         * thread and reloads the first page on status "200". The info string placed in obj is not
         * read by the handler, which checks only what.
         */
        private void addToClasses(final SmallClass smallClass, final String classIds) {
            @SuppressLint("HandlerLeak") final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    if(msg.what==1){
                        loadMyMicroClasses();
                    }
                }
            };
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("userId",userId+"");
                    params.put("token",token);
                    params.put("id",smallClass.getId()+"");
                    params.put("classIds",classIds);

                    String responseResult = HttpUtils.request("/addClassMicroClass.html",params);
                    Log.d("jsonsenderclass",responseResult.toString()+userId+"--"+classIds);
                    if(!responseResult.equals("")){
                        try {
                            JSONObject object = new JSONObject(responseResult);
                            String status = object.getString("status");
                            if(status.equals("0")){
                                handler.sendEmptyMessage(0);
                            }else if(status.equals("200")){
                                Message message = new Message();
                                message.what = 1;
                                message.obj = object.getString("info");
                                handler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        handler.sendEmptyMessage(0);
                    }
                }
            }.start();
        }

        //班级选择适配器
        class ClassChooserAdapter extends BaseAdapter {

            /**
             * Starts with ClassInfo objects that hold only a class id, parsed from the lesson's
             * group. contains and remove compare them with the full objects in teacherClasses
             * through ClassInfo.equals.
             */
            private List<ClassInfo> selectedClasses = new ArrayList<ClassInfo>();//已经选择的班级

            /**
             * Splits the stored class ids on commas. For example, "3,7" gives ids 3 and 7, and ""
             * splits into one empty string that is skipped. Each part must be a plain integer,
             * since Integer.parseInt throws on anything else.
             */
            public ClassChooserAdapter(SmallClass smallClass) {
                String[] split = smallClass.getGroup().split(",");
                for (String item:split){
                    if(!item.equals("")&&item!=null){
                        ClassInfo classInfo = new ClassInfo();
                        classInfo.setClassId(Integer.parseInt(item));
                        selectedClasses.add(classInfo);
                        Log.d("jsoninter",item+"--");
                    }
                }
            }
            @Override
            public int getCount() {
                // Rows come from the outer adapter's teacherClasses, not from the selection.
                return teacherClasses.size();
            }

            @Override
            public Object getItem(int position) {
                return teacherClasses.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ClassItemHolder itemHolder;
                final ClassInfo info = teacherClasses.get(position);

                if(convertView == null){
                    itemHolder = new ClassItemHolder();
                    convertView = context.getLayoutInflater().inflate(R.layout.activity_mysmall_choseclassitem, null);
                    itemHolder.nameView = (TextView) convertView.findViewById(R.id.class_name);
                    itemHolder.checkView = (ImageView) convertView.findViewById(R.id.class_image);
                    convertView.setTag(itemHolder);
                }else {
                    itemHolder = (ClassItemHolder) convertView.getTag();
                }

                final ClassItemHolder holder = itemHolder;

                // Selection is recomputed from selectedClasses on every bind, so a recycled cell
                // shows the state of the class it now holds.
                if(selectedClasses.contains(info)){
                    holder.checkView.setSelected(true);
                }else {
                    holder.checkView.setSelected(false);
                }

                // Each tap flips both the list membership and the icon together, keeping them in
                // step.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(holder.checkView.isSelected()){
                            try {
                                selectedClasses.remove(info);
                                holder.checkView.setSelected(false);
                            }catch (Exception e){
                                Toast.makeText(context,"请重试！",Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            selectedClasses.add(info);
                            holder.checkView.setSelected(true);
                        }
                    }
                });

                // Label text comes from ClassInfo.getDisplayName.
                holder.nameView.setText(info.getDisplayName());

                return convertView;
            }

            //返回被选中的班级ID
            public String getSelectedClassIds() {
                // Joins the selected ids with commas in selection order. Ids [3,7] give "3," at
                // i=0 and then "3,7". A single id 5 hits the last-item branch at i=0 while str is
                // still null, giving "null5". No selection returns null.
                String str = null;

                if (selectedClasses.size()>0){
                    for(int i=0;i<selectedClasses.size();i++){
                        if(i==selectedClasses.size()-1){
                            str+=selectedClasses.get(i).getClassId()+"";
                        }else {
                            if(i==0){
                                str = selectedClasses.get(i).getClassId()+",";
                            }else {
                                str += selectedClasses.get(i).getClassId()+",";
                            }
                        }
                    }
                    // Strips the "null" prefix from the single-item case, so "null5" becomes "5".
                    str = str.replace("null","");
                }

                return str;
            }

            /**
             * Caches a class cell's icon and name views.
             */
            class ClassItemHolder{
                private ImageView checkView;
                private TextView nameView;
            }
        }

        /**
         * Raw AsyncTask: doInBackground runs the request on a worker thread, and onPostExecute
         * parses the reply on the main thread, so teacherClasses is only changed there.
         */
        private class LoadTeacherClassTask extends AsyncTask {
            @Override
            protected Object doInBackground(Object[] params) {
                // The Object[] passed to execute is the Integer array from the adapter
                // constructor, so the cast holds.
                return requestTeacherClasses((Integer[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                parseTeacherClasses((String) o);
            }

            /**
             * Sends only userId and token to getTeatherClass.html and returns the raw reply text.
             */
            protected String requestTeacherClasses(Integer... params) {
                Map<String,String> map = new HashMap<String,String>();
                map.put("userId", userId+"");
                map.put("token", token);

                return HttpUtils.request("/getTeatherClass.html",map);
            }

            /**
             * On status "200", turns each element of "info" into a ClassInfo with
             * ClassInfo.fromJson and appends it. Status "0", an empty reply or malformed JSON only
             * log, leaving teacherClasses with whatever was added before the error.
             */
            protected void parseTeacherClasses(String responseResult) {
                try {
                    JSONObject json = new JSONObject(responseResult);
                    Log.d("jsonhomeclass",json.toString());

                    String status = json.getString("status");
                    if(status.equals("0")){

                    }else if(status.equals("200")){
                        JSONArray array = json.getJSONArray("info");

                        for(int i=0;i<array.length();i++){
                            JSONObject object = array.getJSONObject(i);
                            ClassInfo info = ClassInfo.fromJson(object);
                            teacherClasses.add(info);
                        }
                    }
                } catch (Exception e) {
                    Log.d("eeeeee",e.toString());
                }

                super.onPostExecute(responseResult);
            }
        }
    }
}
