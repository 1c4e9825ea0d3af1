/*
 * Teacher screen with three swipeable pages, unread, read and score bank fragments, kept in the
 * fragments list and served by TabPagerAdapter. Tapping a tab text moves the pager, and
 * TabPageChangeListener calls highlightTab on each page change, so the tab colours follow swipes
 * too. The menu button opens TeacherPersonSchoolMenuActivity. The fragments list has to be filled
 * before initViews sets the adapter, because the adapter takes its page count from the list's
 * size.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;

import com.gartebex.parent.jtjy_app_parent.fragment.fragment_TeacherInSchoolRead;
import com.gartebex.parent.jtjy_app_parent.fragment.fragment_TeacherInSchoolUnRead;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_scorebank_fragment;

import java.util.ArrayList;
import java.util.List;

public class TeacherPersonSchoolActivity extends FragmentActivity implements
      View.OnClickListener {

   private TextView backButton;
   TextView scoreBankButton;
   TextView unreadButton;
   TextView readButton;
   private ImageView menuButton;

   private fragment_TeacherInSchoolUnRead unreadFragment;
   private fragment_TeacherInSchoolRead readFragment;
   private teacher_scorebank_fragment scoreBankFragment;
   private android.support.v4.app.FragmentManager fragmentManager;
   private android.support.v4.app.FragmentTransaction fragmentTransaction;

   private ViewPager viewPager;
   /**
    * Order matters: index 0 is unread, 1 read, 2 score bank, matching the indexes used in onClick
    * and TabPageChangeListener.
    */
   List<Fragment> fragments = new ArrayList<Fragment>();

   @Override
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_teacher_person_school);

      unreadFragment = new fragment_TeacherInSchoolUnRead();
      readFragment = new fragment_TeacherInSchoolRead();
      scoreBankFragment = new teacher_scorebank_fragment();

      fragments.add(unreadFragment);
      fragments.add(readFragment);
      fragments.add(scoreBankFragment);

      initViews();

      // Opens on the read page; moving from the initial page 0 to 1 fires onPageSelected, which
      // highlights the read tab.
      viewPager.setCurrentItem(1);
   }

   private void initViews() {
      backButton = (TextView) findViewById(R.id.go_back);
      backButton.setOnClickListener(this);
      scoreBankButton = (TextView) findViewById(R.id.score_bank);
      scoreBankButton.setOnClickListener(this);
      unreadButton = (TextView) findViewById(R.id.unread);
      unreadButton.setOnClickListener(this);
      readButton = (TextView) findViewById(R.id.read);
      readButton.setOnClickListener(this);

      menuButton = (ImageView) findViewById(R.id.menu);
      menuButton.setOnClickListener(this);
      viewPager = (ViewPager) findViewById(R.id.viewpager);
      viewPager.setAdapter(new TabPagerAdapter(this,
            this.getSupportFragmentManager()));
      viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
   }

   @Override
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.go_back:
         finish();
         break;
      case R.id.menu:
         Intent intent = new Intent(this,
               TeacherPersonSchoolMenuActivity.class);
         startActivity(intent);
         break;
      case R.id.unread:
         // Highlighting here as well covers a tap on the page already shown, where setCurrentItem
         // fires no page change; the score bank tab relies on the listener alone.
         highlightTab(unreadButton);
         viewPager.setCurrentItem(0);
         break;
      case R.id.read:
         highlightTab(readButton);
         viewPager.setCurrentItem(1);
         break;
      case R.id.score_bank:
         viewPager.setCurrentItem(2);
         break;
      }
   }

   /**
    * Resets all three tabs to total_bg text on a writer background, then swaps the two colours on
    * the given button, so exactly that one stands out.
    */
   public void highlightTab(TextView button) {
      unreadButton.setTextColor(getResources().getColor(R.color.total_bg));
      unreadButton.setBackgroundColor(getResources()
            .getColor(R.color.writer));
      readButton.setTextColor(getResources().getColor(R.color.total_bg));
      readButton.setBackgroundColor(getResources().getColor(R.color.writer));
      scoreBankButton.setTextColor(getResources().getColor(R.color.total_bg));
      scoreBankButton.setBackgroundColor(getResources().getColor(
            R.color.writer));

      button.setTextColor(getResources().getColor(R.color.writer));
      button.setBackgroundColor(getResources().getColor(R.color.total_bg));
   }

   static class TabPagerAdapter extends FragmentPagerAdapter {
      private final TeacherPersonSchoolActivity activity;

      TabPagerAdapter(TeacherPersonSchoolActivity activity, FragmentManager manager) {
         super(manager);
         this.activity = activity;
      }

      @Override
      public Fragment getItem(int position) {
         // FragmentPagerAdapter calls getItem only for a position it has no fragment for yet; it
         // always gets the pre-built instance from the list.
         return activity.fragments.get(position);
      }

      @Override
      public int getCount() {
         return activity.fragments.size();
      }
   }

   /** Highlights the tab of the page shown. */
   static class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
      private final TeacherPersonSchoolActivity activity;

      TabPageChangeListener(TeacherPersonSchoolActivity activity) {
         this.activity = activity;
      }

      @Override
      public void onPageSelected(int position) {
         // Position 0 maps to unread, 1 to read, and any other position to score bank.
         activity.highlightTab(position == 0 ? activity.unreadButton
               : position == 1 ? activity.readButton : activity.scoreBankButton);
      }
   }
}
