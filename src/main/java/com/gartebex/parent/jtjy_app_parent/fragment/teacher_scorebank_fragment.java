/*
 * Builds one label per year from 2014 through the current calendar year and shows them in the
 * chosetime layout with an ArrayAdapter. A tap opens TeacherScoreBankActivity with the tapped
 * label as the "time" extra.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherScoreBankActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The score-bank tab: one school year per row from 2014 to now, as TeacherScoreBankChoseTimeActivity
 * offers them; a row opens TeacherScoreBankActivity for that year.
 */
public class teacher_scorebank_fragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_teacher_scorebank_chosetime, container, false);
		final List<String> years = new ArrayList<String>();
		// In 2016 this gives three rows: 2014-2015年度, 2015-2016年度 and 2016-2017年度. The loop
		// re-reads the current year on each pass.
		for (int i = 2014; i <= Calendar.getInstance().get(Calendar.YEAR); i++) {
			years.add(i + "-" + (i + 1) + "年度");
		}
		ListView listView = (ListView) rootView.findViewById(R.id.listview);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.teacherscorebank_chosetime_item, R.id.time, years));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The whole label, suffix included, is passed rather than a number.
				startActivity(new Intent(getActivity(), TeacherScoreBankActivity.class).putExtra("time", years.get(position)));
			}
		});
		return rootView;
	}
}
