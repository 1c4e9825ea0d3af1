/*
 * Draws a month calendar: a row of weekday labels, Sunday first, then the month's dates laid out
 * row by row from the column of the first day's weekday, with a filled circle on the focused date.
 * Each draw recomputes the cell size from the view width and rebuilds the list of date positions.
 * The touch handler hit-tests that list while a finger moves, changes the focused date and asks
 * for a redraw. The year and month default to today on the first draw and can be switched with
 * setYearMonth, and getFoucsTime formats the focused date.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Point;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyCalendarView extends View {

    private int leftPadding = 15;
    private int rightPadding = 15;
    private float cellWidth;
    private float rowHeight;
    private int viewWidth;
    private String[] weekLabels = new String[]{"日", "一", "二", "三", "四", "五", "六"};
    private Context context;
    /**
     * Text origin and day number of every drawn date, in day order, so index day − 1 is that day's
     * cell; rebuilt on each draw and hit-tested by onTouchEvent.
     */
    private List<Point> dayCells = new ArrayList<>();
    /**
     * X origin of each weekday column, filled while the header is drawn and reused for every date
     * in that column; index 0 is Sunday, matching weekLabels and DAY_OF_WEEK minus one.
     */
    private float[] columnX = new float[7];
    // 当前日期
    private int year = 0;
    /**
     * Month is 1-based here and the Calendar helpers subtract one; a year of 0 means no date has
     * been set yet.
     */
    private int month = 0;
    private int day = 0;
    /**
     * 当前月有多少天
     */
    private int daysInMonth;
    private int weekCount;
    private Calendar calendar;
    /**
     * Cell currently circled; null makes the next draw pick the cell for day.
     */
    private Point focusDay;

    public MyCalendarView(Context context) {
        super(context);
        this.context = context;
    }

    public MyCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        // The width is divided as an integer before becoming a float, e.g. a 1080 px view gives
        // (1080 − 30) / 7 = 150; rows use the same size, so cells are square.
        cellWidth = (viewWidth - leftPadding - rightPadding) / 7;
        rowHeight = cellWidth;
        calendar = Calendar.getInstance();
        // Today's date is used only while no year has been set; Calendar.MONTH is 0-based, so one
        // is added.
        if (year == 0) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DATE);
        }

        daysInMonth = getDaysInMonth(year, month);
        // The row count is the last day's week-of-month in Sunday-first weeks, matching the grid.
        weekCount = getLastDayWeekOfYear(year, month);


        //画出日期的文字
        Paint weekPaint = new Paint();
        weekPaint.setColor(getResources().getColor(R.color.black));
        weekPaint.setTextSize(60);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(weekLabels[i], cellWidth * (i + 1) - (cellWidth / 2) - 15, 50, weekPaint);
            // With 150 px cells, column 0 starts at 150 − 75 − 15 = 60 and column 6 at 960.
            columnX[i] = cellWidth * (i + 1) - (cellWidth / 2) - 15;
        }

        //绘制日期
        dayCells.clear();
        int dayIndex = 1;
        Paint datePaint = new Paint();
        datePaint.setColor(getResources().getColor(R.color.calendar_date));
        datePaint.setTextSize(50);
        for (int i = 0; i < weekCount; i++) {

            //如果是第一周，要注意判断第一天是星期几，绘制时从星期几开始绘制
            if (i == 0) {
                // DAY_OF_WEEK is 1 for Sunday, so the 1st goes in column firstWeek − 1; for March
                // 2017 (a Wednesday, 4) days 1 to 4 fill columns 3 to 6. This row needs no length
                // check because every month has more than seven days.
                int firstWeek = getFirstWeekday(year, month);
                for (int j = firstWeek - 1; j < 7; j++) {
                    // Row i's baseline is rowHeight × (i + 1) + 50, e.g. 200 for the first date
                    // row with 150 px cells.
                    canvas.drawText(dayIndex + "", columnX[j], rowHeight * (i + 1) + 50, datePaint);
                    dayCells.add(new Point((int) columnX[j], (int) (rowHeight * (i + 1) + 50), dayIndex++));
                }
            } else {
                for (int j = 0; j < 7; j++) {
                    // Later rows stop once the last day is placed, leaving the rest of the final
                    // row empty.
                    if (dayIndex <= daysInMonth) {
                        canvas.drawText(dayIndex + "", columnX[j], rowHeight * (i + 1) + 50, datePaint);
                        dayCells.add(new Point((int) columnX[j], (int) (rowHeight * (i + 1) + 50), dayIndex++));
                    }
                }
            }
        }
        Log.d("jsonitemweek",getFirstWeekday(2017,3)+"----"+getDaysInMonth(2017,3)+"---"+getLastDayWeekOfYear(2017,3)+"---"+year+"-"+month);
        //绘制当前日期的背景样式
        Paint foucPain = new Paint();
        foucPain.setColor(getResources().getColor(R.color.calendar_foucs));
        if (focusDay != null) {
            // The circle is centred 25 px right of and 15 px above the text origin, with a radius
            // of half a cell; the day number is then redrawn over it in white.
            canvas.drawCircle(focusDay.getX() + 25, focusDay.getY() - 15,
                    cellWidth / 2, foucPain);
            foucPain.setColor(getResources().getColor(R.color.white));
            foucPain.setTextSize(50);
            canvas.drawText(focusDay.day + "",
                    focusDay.getX(), focusDay.getY(), foucPain);
        } else {
            // Day can still be 0 here when setYearMonth ran before the first draw, because it
            // clamps the unset day; raising it to 1 keeps the list index valid.
            day = Math.max(day, 1);
            focusDay = dayCells.get(day - 1);
            canvas.drawCircle(focusDay.getX() + 25, focusDay.getY() - 15,
                    cellWidth / 2, foucPain);
            foucPain.setColor(getResources().getColor(R.color.white));
            foucPain.setTextSize(50);
            canvas.drawText(focusDay.day + "",
                    focusDay.getX(), focusDay.getY(), foucPain);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only moves select a date, so a tap changes nothing until the finger moves; returning
        // true for every event, including the down, keeps the following move events coming to this
        // view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                for (Point cell : dayCells) {
                    // A cell matches when the touch is within half a cell of its stored text
                    // origin on both axes.
                    if (Math.abs(cell.getX() - event.getX()) < cellWidth / 2 && Math.abs(cell.getY() - event.getY()) < cellWidth / 2) {
                        showToast(context, "haode");
                        focusDay = cell;
                        postInvalidate();
                        day = cell.day;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public String getFoucsTime() {
        // Month and day are zero-padded, e.g. 2017, 3, 5 gives 2017-03-05.
        String date =
                (year + "-") +
                        (month > 9 ? month : ("0" + month)) + "-" +
                        (day > 9 ? day : ("0" + day));
        return date;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d("jsonitsf", ev.getX() + "---" + ev.getY());
        return super.dispatchTouchEvent(ev);
    }

    public void setYearMonth(int year, int month) {
        this.year = year;
        this.month = month;
        // Clearing focusDay makes the next draw circle the cell for day, which is clamped to the
        // new month's length (31 becomes 28 for February 2017) so that lookup stays inside
        // dayCells.
        focusDay = null;
        day = Math.min(day, getDaysInMonth(year, month));
        postInvalidate();
    }

    private Toast toast;

    public void showToast(Context context, String message) {
        // One Toast is kept and only its text is replaced, so repeated calls reuse the same toast.
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }


    /**
     * 获取月份中的天数
     */
    public static int getDaysInMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, 1);
        // Rolling DATE back from the 1st wraps to the last day without changing the month, so DATE
        // becomes the month length, e.g. 29 for February 2016.
        cal.roll(Calendar.DATE, -1);

        int maxDate = cal.get(Calendar.DATE);
        return maxDate;
    }

    /**
     * 获取月份中的第一天是星期几
     */
    public static int getFirstWeekday(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, 1);
        // Returns 1 for Sunday through 7 for Saturday.
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 获取月份中的最后一天在当月是第几周（即当月的周数）
     */
    public static int getLastDayWeekOfYear(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // Setting these explicitly overrides the locale's week rules, so the result matches the
        // Sunday-first grid on any device.
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        cal.setMinimalDaysInFirstWeek(1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, 1);
        cal.roll(Calendar.DATE, -1);
        return cal.get(Calendar.WEEK_OF_MONTH);
    }

}
