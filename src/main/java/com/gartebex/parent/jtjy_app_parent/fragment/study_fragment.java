/*
 * Hosts two study tabs, homework and micro lessons, in one container and switches between them by
 * hiding and showing child fragments. The homework child is placed first with a replace. A tab tap
 * hides whichever children exist, adds the chosen one on first use or shows it otherwise, and
 * restyles the tab row. Each tab has its own add button, and the homework one is visible only when
 * the stored isHouse equals AppConstants.enumOne.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.AddHomeActivity;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.renrador.RecordBoardActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class study_fragment extends Fragment implements View.OnClickListener {

    private FragmentManager fragmentManager;
    /**
     * A transaction can be committed only once, so a new one is begun for each switch and kept
     * here.
     */
    private FragmentTransaction transaction;
    private micro_fragment microFragment;
    private homework_fragment homeworkFragment;
    private View rootView;
    private TextView homeTab;
    private TextView microTab;
    private LinearLayout tabLayout;
    private ImageView homeAddButton;
    private ImageView microAddButton;
    /**
     * Defaults to 2 when the "news" preferences lack the key.
     */
    private int isHouse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_study, null);
        isHouse = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE).getInt("isHouse", 2);
        initViews();
        fragmentManager = getFragmentManager();
        // Must follow the assignment of fragmentManager, since it begins a transaction on it.
        showHomeworkFragment();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * 显示作业页面（默认显示作业页面）
     */
    @TargetApi(13)
    public void showHomeworkFragment() {
        transaction = fragmentManager.beginTransaction();
        // The reference is kept so a later homework tap shows this instance instead of adding a
        // second one.
        homeworkFragment = new homework_fragment();
        // replace removes whatever is already in the container before adding the homework child.
        transaction.replace(R.id.fragmelayout, homeworkFragment);
        // commitAllowingStateLoss lets the change go through even after state has been saved, at
        // the cost of it being lost if that saved state is restored.
        transaction.commitAllowingStateLoss();
    }

    private void initViews() {
        microTab = (TextView) rootView.findViewById(R.id.study_micro);
        tabLayout = (LinearLayout) rootView.findViewById(R.id.tital_ll);
        homeTab = (TextView) rootView.findViewById(R.id.study_home);
        microAddButton = (ImageView) rootView.findViewById(R.id.study_micro_add);
        homeAddButton = (ImageView) rootView.findViewById(R.id.study_home_add);
        microTab.setOnClickListener(this);
        homeTab.setOnClickListener(this);
        tabLayout.setOnClickListener(this);
        if (isHouse == AppConstants.enumOne) {
            homeAddButton.setVisibility(View.VISIBLE);
        } else {
            homeAddButton.setVisibility(View.GONE);
        }
        homeAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddHomeActivity.class);
                startActivity(intent);
            }
        });
        microAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), RecordBoardActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // One transaction per tap: selectTab queues the hides, then the chosen child is added or
        // shown, and everything commits together.
        transaction = fragmentManager.beginTransaction();
        switch (v.getId()) {
            case R.id.study_home:
                selectTab(1, transaction);
                if (homeworkFragment == null) {
                    homeworkFragment = new homework_fragment();
                    transaction.add(R.id.fragmelayout, homeworkFragment);
                } else {
                    transaction.show(homeworkFragment);
                }
                break;
            case R.id.study_micro:
                selectTab(2, transaction);
                if (microFragment == null) {
                    microFragment = new micro_fragment();
                    // On the first micro tap the child is added next to the already hidden
                    // homework child rather than replacing it.
                    transaction.add(R.id.fragmelayout, microFragment);
                } else {
                    transaction.show(microFragment);
                }
                break;
        }
        transaction.commitAllowingStateLoss();
    }

    public void selectTab(int tab, FragmentTransaction transaction) {
        if (microFragment != null) {
            transaction.hide(microFragment);
        }
        if (homeworkFragment != null) {
            transaction.hide(homeworkFragment);
        }
        tabLayout.setBackgroundResource(R.drawable.school_tital_foucs);
        // Tab 1 is homework and tab 2 is micro; any other value only hides the children and sets
        // the row background.
        switch (tab) {
            case 1:
                // As in initViews, the homework add button shows only when isHouse is enumOne.
                homeAddButton.setVisibility(isHouse == AppConstants.enumOne ? View.VISIBLE : View.GONE);
                microAddButton.setVisibility(View.GONE);
                homeTab.setBackgroundResource(R.color.writer);
                homeTab.setTextColor(getResources().getColor(R.color.total_bg));
                microTab.setBackgroundResource(R.color.total_bg);
                microTab.setTextColor(getResources().getColor(R.color.writer));
                break;

            case 2:
                // The micro add button is always visible on its tab, unlike the homework one.
                homeAddButton.setVisibility(View.GONE);
                microAddButton.setVisibility(View.VISIBLE);
                microTab.setBackgroundResource(R.color.writer);
                microTab.setTextColor(getResources().getColor(R.color.total_bg));
                homeTab.setBackgroundResource(R.color.total_bg);
                homeTab.setTextColor(getResources().getColor(R.color.writer));
                break;
        }
    }
}
