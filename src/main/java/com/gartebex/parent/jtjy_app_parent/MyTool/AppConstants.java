/*
 * Holds app-wide values as public static fields, none of them final, so any code can reassign them
 * and every reader then sees the new value. Several int codes double as indexes into the name
 * arrays beside them, for example a gender or relation code picks its label from genderNames or
 * relationNames. The string keys and tab icon ids are plain lookups with no logic here.
 */
package com.gartebex.parent.jtjy_app_parent.MyTool;

import com.gartebex.parent.jtjy_app_parent.R;

public class AppConstants {
    /**
     * genderFemale and genderMale are indexes 0 and 1 of genderNames, so genderNames[genderMale]
     * gives "男"; changing either number without reordering the array swaps the labels.
     */
    public static int genderFemale = 0;//女性
    public static int genderMale = 1;//男性
    public static int pageSize=8;
    public static int  flagOff=0;
    public static int flagOn=1;
    public static int stateIdle = 0;
    public static int stateActive= 1;
    public static String[] genderNames = new String[]{"女", "男"};
    /**
     * Relation codes 0 to 2 index relationNames in the same order; any code above 2 used as an
     * index throws ArrayIndexOutOfBoundsException.
     */
    public static int relationFather = 0;
    public static int relationMother = 1;
    public static int relationOther = 2;
    public static String[] relationNames = new String[]{"父亲", "母亲", "其他"};
    /**
     * Both codes are Strings, so callers must compare them with equals rather than ==.
     */
    public static String successCode= "200";
    public static String defaultCode= "0";
    public static int enumZero = 0;
    public static int enumOne = 1;
    public static int enumTwo = 2;
    public static int enumThree = 3;
    public static int enumFour = 4;
    public static int enumFive = 5;
    public static int enumSix=6;
    public static int enumSeven = 7;
    public static int enumEight = 8;
    public static int enumNine = 9;
    public static int enumZeroAlt=0;
    public static int enumOneAlt=1;
    public static int enumZeroBis = 0;
    public static int enumOneBis = 1;
    public static int enumOneTer=1;
    public static int levelZero=0;
    public static int levelOne=1;
    public static int levelTwo=2;
    public static int visibleFlag=1;
    public static int hiddenFlag=0;
    public static String[] homeworkTypeNames = new String[]{"书写作业", "其他作业", "语音作业"};
    public static int pendingFlag=1;
    public static int doneFlag=0;
    public static int activeFlag=1;
    public static int inactiveFlag=0;
    /**
     * Ten labels, reachable with indexes 0 to 9.
     */
    public static String[] moduleNames = new String[]{"系统通知", "学校动态", "学校公告", "班级通知", "成绩报告","成长空间","在校评价", "关联账号", "作业通知", "统计"};
    public static int moduleOne=1;
    public static int moduleZero=0;
    /**
     * These are drawable resource ids resolved from R at build time, meant for calls such as
     * setImageResource, not bitmaps.
     */
    public static int tabIconFirst=R.drawable.tabbarr_a1;
    public static int tabIconSecond=R.drawable.tabbarr_a2;
    public static int tabIconThird=R.drawable.tabbarr_a3;
    public static String[] evaluationOptions=new String[]{"内容正确", "书写认真", "积极思考", "按时完成", "全部正确","自己美观","作业有进步","你真棒","老师很满意"};
    public static String[] reminderOptions=new String[]{"要告别粗心", "要拒绝马虎", "要提高效率", "要继续努力","写作业要规范","要认真完成"};
    public static String systemReportKey="system_report";
    public static String schoolAnnounceKey="school_announce";
    public static String schoolTrendKey="school_trend";
    public static String classReportKey="class_report";
    public static String schoolEvaluateKey="school_evaluate";
    public static String scoreReportKey="score_report";
    public static String homeReportKey="home_report";
    public static int optionOne=1;
    public static int optionZero=0;
    public static int optionTwo=2;
    public static int altZero=0;
    public static int altOne=1;
    public static int altTwo=2;
    public static int altFour=4;
    public static int altFive=5;
}
