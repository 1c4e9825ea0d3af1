/*
 * Hosts four statistics pages in a ViewPager beneath a row of four text tabs, each tab paired with
 * an underline view. onCreate binds the views, reads the "type" extra, and then builds the pages.
 * That order matters because setupViewPager ends by calling selectTabByName(type), which needs
 * both the bound views and the extra. Tab clicks recolor through selectTabByName with a keyword,
 * while swipes reach selectTab with an index via onPageSelected. Page order is fixed at notice 0,
 * home 1, comment 2 and round 3, and the keyword branches, index branches and click handlers all
 * hard-code that same mapping.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.fragment.StatistCommentFragment;
import com.gartebex.parent.jtjy_app_parent.fragment.StatistHomeFragment;
import com.gartebex.parent.jtjy_app_parent.fragment.StatistNoticeFragment;
import com.gartebex.parent.jtjy_app_parent.fragment.StatistRoundFragment;

import java.util.ArrayList;
import java.util.List;

public class StatisticsActivity extends FragmentActivity {
    private TextView homeTab, noticeTab, commentTab, roundTab;
    private TextView homeLine, noticeLine, commentLine, roundLine;
    private ViewPager viewPager;
    private int currentPage;
    private StatistNoticeFragment noticeFragment;
    private StatistHomeFragment homeFragment;
    private StatistCommentFragment commentFragment;
    private StatistRoundFragment roundFragment;
    /**
     * The insertion order in setupViewPager defines each page's index, so it must stay in step
     * with the indices used in selectTab, selectTabByName and the click handlers.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private FragmentManager fragmentManager;
    /**
     * This comes from the launching intent and picks the first page. If the extra is absent,
     * getStringExtra returns null and selectTabByName throws when it calls contains on it, so
     * callers must supply it.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_statistics);
        initViews();
        // This is read after initViews and before setupViewPager, because setupViewPager's final
        // call consumes it.
        type = getIntent().getStringExtra("type");
        setupViewPager();

    }

    /**
     * 初始化Fragment数据
     */
    private void setupViewPager() {
        noticeFragment = new StatistNoticeFragment();
        homeFragment = new StatistHomeFragment();
        commentFragment = new StatistCommentFragment();
        roundFragment = new StatistRoundFragment();
        fragments.add(noticeFragment);
        fragments.add(homeFragment);
        fragments.add(commentFragment);
        fragments.add(roundFragment);

        // FragmentPagerAdapter asks getItem for a position only when the manager has no fragment
        // attached for it yet; otherwise it reuses the attached one.
        fragmentManager=getSupportFragmentManager();

        //初始化viewPager及其Adapter
        viewPager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
            // This returns the single pre-built instance for the index rather than creating a new
            // page each time.
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            // This is always 4, because the list is filled once in setupViewPager and never
            // changed in this class.
            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        //为ViewPager设置页面切换监听器
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This fires for swipes and for setCurrentItem calls that change the page. A tab click
            // therefore recolors twice, first in selectTabByName and again here through selectTab,
            // with the same result.
            @Override
            public void onPageSelected(int position) {
                Log.d("jsonpo", position + "+++" + fragments.size());
                selectTab(position);
                currentPage = position;
            }

            // These are empty because only the final selected page matters for tab styling.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // This sets the initial page from the extra. For example, "作业统计" contains "作业", so it
        // opens page 1. A value matching none of the four keywords changes nothing, so the pager
        // stays on page 0 with the colors the layout defines.
        selectTabByName(type);
    }

    /**
     * 初始化所有控件
     */
    private void initViews() {
        noticeTab = (TextView) findViewById(R.id.static_notice_tv);
        homeTab = (TextView) findViewById(R.id.static_home_tv);
        commentTab = (TextView) findViewById(R.id.static_comment_tv);
        roundTab = (TextView) findViewById(R.id.static_round_tv);

        commentLine = (TextView) findViewById(R.id.static_comment_line);
        homeLine = (TextView) findViewById(R.id.static_home_line);
        noticeLine = (TextView) findViewById(R.id.static_notice_line);
        roundLine = (TextView) findViewById(R.id.static_round_line);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Each handler passes its keyword and then sets the pager to the index that keyword's
        // branch already chose, so the two must agree.
        noticeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabByName("通知");
                viewPager.setCurrentItem(0);
            }
        });

        homeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabByName("作业");
                viewPager.setCurrentItem(1);
            }
        });

        roundTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabByName("班级圈");
                // The round tab maps to 3 and the comment tab to 2, following the list order
                // rather than the order the handlers are registered.
                viewPager.setCurrentItem(3);
            }
        });

        commentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabByName("评价");
                viewPager.setCurrentItem(2);
            }
        });
    }

    /**
     * 根据名称选择TAB样式
     */
    public void selectTabByName(String name) {
        // This uses substring matching and tests branches in order, so a name containing two
        // keywords takes the earlier branch. The chosen tab gets total_bg for both its underline
        // and text, and the other three get a writer underline and bluck text.
        if (name.contains("通知")) {
            viewPager.setCurrentItem(0);
            noticeLine.setBackgroundColor(getResources().getColor(R.color.total_bg));
            noticeTab.setTextColor(getResources().getColor(R.color.total_bg));

            homeLine.setBackgroundColor(getResources().getColor(R.color.writer));
            homeTab.setTextColor(getResources().getColor(R.color.bluck));

            commentLine.setBackgroundColor(getResources().getColor(R.color.writer));
            commentTab.setTextColor(getResources().getColor(R.color.bluck));

            roundLine.setBackgroundColor(getResources().getColor(R.color.writer));
            roundTab.setTextColor(getResources().getColor(R.color.bluck));

        } else if (name.contains("作业")) {
            viewPager.setCurrentItem(1);
            homeLine.setBackgroundColor(getResources().getColor(R.color.total_bg));
            homeTab.setTextColor(getResources().getColor(R.color.total_bg));

            noticeLine.setBackgroundColor(getResources().getColor(R.color.writer));
            noticeTab.setTextColor(getResources().getColor(R.color.bluck));

            commentLine.setBackgroundColor(getResources().getColor(R.color.writer));
            commentTab.setTextColor(getResources().getColor(R.color.bluck));

            roundLine.setBackgroundColor(getResources().getColor(R.color.writer));
            roundTab.setTextColor(getResources().getColor(R.color.bluck));

        } else if (name.contains("评价")) {
            viewPager.setCurrentItem(2);
            commentLine.setBackgroundColor(getResources().getColor(R.color.total_bg));
            commentTab.setTextColor(getResources().getColor(R.color.total_bg));

            noticeLine.setBackgroundColor(getResources().getColor(R.color.writer));
            noticeTab.setTextColor(getResources().getColor(R.color.bluck));

            homeLine.setBackgroundColor(getResources().getColor(R.color.writer));
            homeTab.setTextColor(getResources().getColor(R.color.bluck));

            roundLine.setBackgroundColor(getResources().getColor(R.color.writer));
            roundTab.setTextColor(getResources().getColor(R.color.bluck));

        } else if (name.contains("班级圈")) {
            viewPager.setCurrentItem(3);
            roundLine.setBackgroundColor(getResources().getColor(R.color.total_bg));
            roundTab.setTextColor(getResources().getColor(R.color.total_bg));

            noticeLine.setBackgroundColor(getResources().getColor(R.color.writer));
            noticeTab.setTextColor(getResources().getColor(R.color.bluck));

            homeLine.setBackgroundColor(getResources().getColor(R.color.writer));
            homeTab.setTextColor(getResources().getColor(R.color.bluck));

            commentLine.setBackgroundColor(getResources().getColor(R.color.writer));
            commentTab.setTextColor(getResources().getColor(R.color.bluck));

        }
    }

    /**
     * This is the index-based twin of selectTabByName with the same color scheme. Positions
     * outside 0 to 3 leave every tab unchanged.
     */
    public void selectTab(int position) {
        if (position == 0) {
            viewPager.setCurrentItem(0);
            noticeLine.setBackgroundColor(getResources().getColor(R.color.total_bg));
            noticeTab.setTextColor(getResources().getColor(R.color.total_bg));

            homeLine.setBackgroundColor(getResources().getColor(R.color.writer));
            homeTab.setTextColor(getResources().getColor(R.color.bluck));

            commentLine.setBackgroundColor(getResources().getColor(R.color.writer));
            commentTab.setTextColor(getResources().getColor(R.color.bluck));

            roundLine.setBackgroundColor(getResources().getColor(R.color.writer));
            roundTab.setTextColor(getResources().getColor(R.color.bluck));

        } else if (position == 1) {
            homeLine.setBackgroundColor(getResources().getColor(R.color.total_bg));
            homeTab.setTextColor(getResources().getColor(R.color.total_bg));

            noticeLine.setBackgroundColor(getResources().getColor(R.color.writer));
            noticeTab.setTextColor(getResources().getColor(R.color.bluck));

            commentLine.setBackgroundColor(getResources().getColor(R.color.writer));
            commentTab.setTextColor(getResources().getColor(R.color.bluck));

            roundLine.setBackgroundColor(getResources().getColor(R.color.writer));
            roundTab.setTextColor(getResources().getColor(R.color.bluck));

        } else if (position == 2) {
            commentLine.setBackgroundColor(getResources().getColor(R.color.total_bg));
            commentTab.setTextColor(getResources().getColor(R.color.total_bg));

            noticeLine.setBackgroundColor(getResources().getColor(R.color.writer));
            noticeTab.setTextColor(getResources().getColor(R.color.bluck));

            homeLine.setBackgroundColor(getResources().getColor(R.color.writer));
            homeTab.setTextColor(getResources().getColor(R.color.bluck));

            roundLine.setBackgroundColor(getResources().getColor(R.color.writer));
            roundTab.setTextColor(getResources().getColor(R.color.bluck));

        } else if (position == 3) {
            roundLine.setBackgroundColor(getResources().getColor(R.color.total_bg));
            roundTab.setTextColor(getResources().getColor(R.color.total_bg));

            noticeLine.setBackgroundColor(getResources().getColor(R.color.writer));
            noticeTab.setTextColor(getResources().getColor(R.color.bluck));

            homeLine.setBackgroundColor(getResources().getColor(R.color.writer));
            homeTab.setTextColor(getResources().getColor(R.color.bluck));

            commentLine.setBackgroundColor(getResources().getColor(R.color.writer));
            commentTab.setTextColor(getResources().getColor(R.color.bluck));

        }
    }
}
