/*
 * Hosts class_main_fragment, class_school_fragment, class_menu_fragment and ClassPhotoFragment in
 * one container and switches between them from a title bar. onCreateView binds the title views to
 * the click listener and then shows a new class_main_fragment by replacing the container's
 * content. Each tab click opens one transaction, and switchTab hides every child created so far
 * and restyles the titles. The click then adds the chosen child the first time or shows the
 * existing one, and commits. Children stay in fields once created, so returning to a tab reuses
 * the same instance and keeps its state.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ClassAddActivity;
import com.gartebex.parent.jtjy_app_parent.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class class_fragment extends Fragment implements View.OnClickListener {

    private LinearLayout titleLayout;
    private TextView classTitle;
    private TextView schoolTitle;
    private TextView photoTitle;
    private ImageView anotherView;
    private ImageView addView;
    private View rootView;
    private FragmentManager fragmentManager;
    private class_main_fragment mainFragment;
    private class_menu_fragment menuFragment;
    private class_school_fragment schoolFragment;
    private ClassPhotoFragment photoFragment;
    private FragmentTransaction transaction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the root layout attributes of fragment_school are not
        // resolved against the container.
        rootView = inflater.inflate(R.layout.fragment_school, null);
        initViews();
        // Must be set before showMainFragment, which begins its transaction on it.
        fragmentManager = getFragmentManager();
        showMainFragment();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @TargetApi(13)
    public void showMainFragment() {
        // Replace removes whatever the container held and puts in a new class_main_fragment. It is
        // kept in mainFragment, so the class tab later shows this instance instead of adding
        // another.
        transaction = fragmentManager.beginTransaction();
        mainFragment = new class_main_fragment();
        transaction.replace(R.id.school_fragmelayout, mainFragment);
        // Commits even after the activity has saved its state; the change can then be lost if that
        // state is restored.
        transaction.commitAllowingStateLoss();

    }

    private void initViews() {
        anotherView = (ImageView) rootView.findViewById(R.id.school_another);
        addView = (ImageView) rootView.findViewById(R.id.school_add);
        schoolTitle = (TextView) rootView.findViewById(R.id.school_tital_school);
        classTitle = (TextView) rootView.findViewById(R.id.school_tital_class);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.tital_ll);
        photoTitle = (TextView) rootView.findViewById(R.id.school_tital_photo);
        // All six views go to onClick, but titleLayout has no case there.
        photoTitle.setOnClickListener(this);
        anotherView.setOnClickListener(this);
        addView.setOnClickListener(this);
        schoolTitle.setOnClickListener(this);
        classTitle.setOnClickListener(this);
        titleLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Begun before the switch so switchTab can queue its hide operations into the same commit.
        // Clicks on school_add or titleLayout commit this transaction with no fragment changes.
        transaction = fragmentManager.beginTransaction();
        switch (v.getId()) {
            case R.id.school_tital_class:
                switchTab(1, transaction);
                // Only the class tab shows the add button; the school, menu and photo tabs hide
                // it.
                addView.setVisibility(View.VISIBLE);
                // mainFragment is set by showMainFragment during onCreateView, so this tab
                // normally takes the show branch.
                if (mainFragment == null) {
                    mainFragment = new class_main_fragment();
                    transaction.add(R.id.school_fragmelayout, mainFragment);
                } else {
                    transaction.show(mainFragment);
                }
                break;

            case R.id.school_tital_school:
                addView.setVisibility(View.GONE);
                switchTab(2, transaction);
                if (schoolFragment == null) {
                    schoolFragment = new class_school_fragment();
                    transaction.add(R.id.school_fragmelayout, schoolFragment);
                } else {
                    transaction.show(schoolFragment);
                }
                break;
            // The menu tab is opened by the school_another image, not by a title.
            case R.id.school_another:
                addView.setVisibility(View.GONE);
                switchTab(3, transaction);
                if (menuFragment == null) {
                    menuFragment = new class_menu_fragment();
                    transaction.add(R.id.school_fragmelayout, menuFragment);
                } else {
                    transaction.show(menuFragment);
                }
                break;
            case R.id.school_tital_photo:
                addView.setVisibility(View.GONE);
                switchTab(4, transaction);
                if (photoFragment == null) {
                    photoFragment = new ClassPhotoFragment();
                    transaction.add(R.id.school_fragmelayout, photoFragment);
                } else {
                    transaction.show(photoFragment);
                }
                break;

            case R.id.school_add:
                // Opens ClassAddActivity without hiding or showing any child.
                startActivity(new Intent(getActivity(), ClassAddActivity.class));
                break;
        }

        transaction.commitAllowingStateLoss();
    }

    /**
     * Queues a hide for each child that exists into the caller's transaction, so the child the
     * caller then adds or shows is the only tracked one left visible.
     */
    public void switchTab(int index, FragmentTransaction transaction) {
        if (mainFragment != null) {
            transaction.hide(mainFragment);
        }
        if (menuFragment != null) {
            transaction.hide(menuFragment);
        }
        if (schoolFragment != null) {
            transaction.hide(schoolFragment);
        }
        if (photoFragment != null) {
            transaction.hide(photoFragment);
        }
        // The title strip gets the focus background on every switch, whichever tab is chosen.
        titleLayout.setBackgroundResource(R.drawable.school_tital_foucs);
        // The selected title gets the writer background with total_bg text, and the others get the
        // reverse. Index 3 leaves all three titles in the unselected style because the menu tab
        // has no title of its own.
        switch (index) {
            case 1:

                classTitle.setBackgroundResource(R.color.writer);
                classTitle.setTextColor(getResources().getColor(R.color.total_bg));

                schoolTitle.setBackgroundResource(R.color.total_bg);
                schoolTitle.setTextColor(getResources().getColor(R.color.writer));

                photoTitle.setBackgroundResource(R.color.total_bg);
                photoTitle.setTextColor(getResources().getColor(R.color.writer));
                break;
            case 2:
                schoolTitle.setBackgroundResource(R.color.writer);
                schoolTitle.setTextColor(getResources().getColor(R.color.total_bg));
                classTitle.setBackgroundResource(R.color.total_bg);
                classTitle.setTextColor(getResources().getColor(R.color.writer));
                photoTitle.setBackgroundResource(R.color.total_bg);
                photoTitle.setTextColor(getResources().getColor(R.color.writer));
                break;
            case 3:

                schoolTitle.setBackgroundResource(R.color.total_bg);
                schoolTitle.setTextColor(getResources().getColor(R.color.writer));
                classTitle.setBackgroundResource(R.color.total_bg);
                classTitle.setTextColor(getResources().getColor(R.color.writer));
                photoTitle.setBackgroundResource(R.color.total_bg);
                photoTitle.setTextColor(getResources().getColor(R.color.writer));
                break;
            case 4:
                classTitle.setBackgroundResource(R.color.total_bg);
                classTitle.setTextColor(getResources().getColor(R.color.writer));
                schoolTitle.setBackgroundResource(R.color.total_bg);
                schoolTitle.setTextColor(getResources().getColor(R.color.writer));
                photoTitle.setBackgroundResource(R.color.writer);
                photoTitle.setTextColor(getResources().getColor(R.color.total_bg));
                break;
        }
    }
}
