/*
 * Shows a list of TeacherSHome entries through TeacherHomeworkAdapter. The list stays empty until
 * the host calls loadData after the view exists.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.TeacherHomeworkAdapter;
import com.gartebex.parent.jtjy_app_parent.model.TeacherSHome;

import java.util.ArrayList;

public class teacher_homecount_finish_fragment extends Fragment {
    private View rootView;
    private ListView listView;
    private TeacherHomeworkAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the activity's inflater with no parent; the inflater argument is not
        // used.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_teacher_homecount_finish , null);
        initViews();
        return rootView;
    }

    private void initViews(){
        listView = (ListView)rootView.findViewById(R.id.listview);
    }

    /**
     * Requires onCreateView to have run, since listView is assigned there; before that it is null
     * and setAdapter throws. Each call builds a new adapter from the given list and homework id.
     */
    public void loadData(int homeworkId, ArrayList<TeacherSHome> homes){
        adapter = new TeacherHomeworkAdapter(homes , getActivity() , homeworkId);
        listView.setAdapter(adapter);
    }
}
