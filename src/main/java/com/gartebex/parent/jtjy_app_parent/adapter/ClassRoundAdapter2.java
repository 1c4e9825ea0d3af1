/*
 * Shows one page per School in a horizontally paged Gallery. Each page has the grade name and
 * class name, plus two buttons that open either an evaluation screen or a class-round screen for
 * that entry. Rows are inflated only when no recycled view is supplied. Size and click listeners
 * are set again on every getView call, so a reused view always acts on the School at its current
 * position.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherClassRoundActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherEvaluateActivity;

import java.util.List;

/**
 * Keeps the caller's list by reference, so changes the caller makes appear only when the Gallery
 * next asks for views.
 */
public class ClassRoundAdapter2 extends BaseAdapter {
    private List<School> schools;
    private Activity activity;
    public ClassRoundAdapter2(List<School> schools,Activity activity){
        this.activity = activity;
        this.schools = schools;
    }
    @Override
    public int getCount() {
        return schools.size();
    }

    @Override
    public Object getItem(int position) {
        return schools.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Declared final so the two anonymous click listeners below can capture the School for
        // this position.
        final School school=schools.get(position);
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.teacher_class_classround, null);
        }
        Window win=activity.getWindow();
        int screenWidth=win.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight=win.getWindowManager().getDefaultDisplay().getHeight();
        // Each page takes five sixths of the screen width and fills the parent's height. For
        // example, a 1080 px wide screen gives 1080*5/6 = 900 px pages.
        view.setLayoutParams(new Gallery.LayoutParams(screenWidth*5/6, LinearLayout.LayoutParams.FILL_PARENT));

        final TextView evaluate = (TextView) view.findViewById(R.id.evaluate);
        //实例话class_name
        TextView class_name=(TextView)view.findViewById(R.id.class_name);
        // Grade name and class name are joined with no separator between them.
        class_name.setText(school.getGradeName()+school.getName());

        evaluate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(school!=null){
                    Intent intent=new Intent(activity, TeacherEvaluateActivity.class);
                    // The evaluation screen receives only the School id, under the key "id".
                    intent.putExtra("id",school.getId());
                    activity.startActivity(intent);
                }
            }
        });
        TextView comeinView=(TextView)view.findViewById(R.id.comein);
        comeinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(school!=null){
                    Intent intent=new Intent(activity, TeacherClassRoundActivity.class);
                    intent.putExtra("id",school.getId());
                    // The class-round screen also gets the grade id, besides the same "id" key
                    // used by the evaluation screen.
                    intent.putExtra("gradeId",school.getGradeId());
                    activity.startActivity(intent);
                }
            }
        });
        return view;
    }



}
