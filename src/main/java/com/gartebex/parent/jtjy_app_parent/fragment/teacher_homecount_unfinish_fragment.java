/*
 * Shows a list of TeacherSHome entries through HomeCountUnfinishAdapter. The list stays empty
 * until the host calls loadData after the view exists.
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
import com.gartebex.parent.jtjy_app_parent.adapter.HomeCountUnfinishAdapter;
import com.gartebex.parent.jtjy_app_parent.model.TeacherSHome;

import java.util.ArrayList;

public class teacher_homecount_unfinish_fragment extends Fragment {
    private View rootView;
    private ListView listView;
    private HomeCountUnfinishAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the finished-homework layout, so it relies on the same listview id.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_teacher_homecount_finish , null);
        initViews();
        return rootView;
    }

    private void initViews(){
        listView = (ListView)rootView.findViewById(R.id.listview);
    }

    /**
     * Must run after onCreateView, because listView is null before then. Each call replaces the
     * adapter with one built from the given list.
     */
    public void loadData(ArrayList<TeacherSHome> homes){
        adapter = new HomeCountUnfinishAdapter(homes , getActivity());
        listView.setAdapter(adapter);
    }
}
