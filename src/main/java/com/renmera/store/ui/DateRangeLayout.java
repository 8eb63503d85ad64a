/*
 * Drives a day, week or month period picker. A SegmentLayout chooses the mode, and the prev and
 * next buttons step the anchor date by one day, seven days or one calendar month. Each change
 * recomputes the period's first and last day, relabels the three segment buttons and reports the
 * range to the listener. Children are looked up on the first onLayout, so the layout must contain
 * the segment with at least three children and both buttons. The next button hides once the
 * following period would start after now.
 */
package com.renmera.store.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renmera.store.R;
import com.pelvorio.comm.utils.Api;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateRangeLayout extends LinearLayout {
    /**
     * Mode values are compared with SegmentLayout.getSelectedItem: child 0 is the day segment, 1
     * the week segment and 2 the month segment.
     */
    public static final int RANGE_MODE_DAY = 0;
    public static final int RANGE_MODE_WEEK = 1;
    public static final int RANGE_MODE_MONTH = 2;

    public interface IDateRangeListener {
        void onRangeChanged(int range_mode, Date begin, Date end);
    }
    IDateRangeListener listener;
    /**
     * Anchor of the period shown, starting at midnight today; the buttons move it, and
     * refreshButtons derives the range from it.
     */
    Date date = Api.datetime.zeroTimeOfDay(new Date());
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, which runs from Sunday = 1 to Saturday = 7, so index 0
     * is Sunday.
     */
    String week_days[] = {"日", "一", "二", "三", "四", "五", "六"};

    public DateRangeLayout(Context context) {
        super(context);
    }
    public DateRangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void setDateRangeListener(IDateRangeListener listener) {
        this.listener = listener;
    }

    View viewDay, viewWeek, viewMonth;
    SegmentLayout segmentLayout;
    Button btnPrev, btnNext;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // onLayout runs on every layout pass; a non-null segmentLayout means the listeners are
        // already wired, so they are attached only once.
        if (segmentLayout != null) {
            return;
        }
        segmentLayout = (SegmentLayout) findViewById(R.id.seg_period_type);

        viewDay = segmentLayout.getChildAt(0);
        viewWeek = segmentLayout.getChildAt(1);
        viewMonth = segmentLayout.getChildAt(2);

        btnPrev = (Button) findViewById(R.id.btn_prev);
        btnPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = segmentLayout.getSelectedItem();
                if (p == RANGE_MODE_DAY) { // day
                    date = Api.datetime.nextDays(date, -1);
                } else if (p == RANGE_MODE_WEEK) { // week
                    date = Api.datetime.nextDays(date, -7);
                } else { // month 有 31 天，28 天
                    // Any index other than day or week lands here and is treated as month.
                    date = Api.datetime.nextMonths(date, -1);
                }
                refreshButtons();
            }
        });


        btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = segmentLayout.getSelectedItem();
                if (p == RANGE_MODE_DAY) { // day
                    date = Api.datetime.nextDays(date, 1);
                } else if (p == RANGE_MODE_WEEK) { // week
                    date = Api.datetime.nextDays(date, 7);
                } else { // month 有 31 天，28 天
                    date = Api.datetime.nextMonths(date, 1);
                }
                refreshButtons();
            }
        });

        segmentLayout.setListener(new SegmentLayout.IStateListener() {
            @Override
            public boolean onWillChange(int oldIndex, int newIndex, Object oldData, Object newData) {
                // Every segment switch is allowed; the range is recomputed in onChanged.
                return true;
            }

            @Override
            public void onChanged(int oldIndex, int newIndex, Object oldData, Object newData) {
                refreshButtons();
            }
        });

        // The first call labels the buttons and sends today's range to any listener already set.
        refreshButtons();
    }

    /**
     * Only Button children get text; other view types are left as they are.
     */
    void setButtonText(View v, String text) {
        if (v instanceof Button) {
            ((Button) v).setText(text);
        }
    }

    /**
     * Only the selected mode's segment gets a date label; the other two show their plain names.
     */
    void refreshButtons() {
        int p = segmentLayout.getSelectedItem();
        Date begin, end, next;

        String day_s, week_s, month_s;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // The day label drops the parts that match today. A date in another year shows
        // year-month-day, another month of this year shows month-day, and otherwise only the day
        // is shown, each followed by the weekday.
        if (p == RANGE_MODE_DAY) {
            if (Api.datetime.getCalendarField(date, Calendar.YEAR) != Api.datetime.getCalendarField(new Date(), Calendar.YEAR)) {
                day_s = String.format(Locale.getDefault(), "%d-%d-%d (%s)", Api.datetime.getCalendarField(date, Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), week_days[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
            } else if (Api.datetime.getCalendarField(date, Calendar.MONTH) != Api.datetime.getCalendarField(new Date(), Calendar.MONTH)) {
                day_s = String.format(Locale.getDefault(), "%d-%d (%s)", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), week_days[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
            } else {
                day_s = String.format(Locale.getDefault(), "%d (%s)", calendar.get(Calendar.DAY_OF_MONTH), week_days[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
            }
            week_s = "周";
            month_s = "月";

            begin = date;
            end = date;
            next = Api.datetime.nextDays(date, 1);
        } else if (p == RANGE_MODE_WEEK) {
            day_s = "日";

            // firstDayOfWeek is Monday, so setting DAY_OF_WEEK to MONDAY and then SUNDAY yields
            // that week's Monday and the Sunday after it. d1 and d2 are their day-of-month
            // numbers, so a week that crosses a month end reads like (29-4).
            int w = calendar.get(Calendar.WEEK_OF_YEAR);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            begin = calendar.getTime();
            int d1 = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            end = calendar.getTime();
            int d2 = calendar.get(Calendar.DAY_OF_MONTH);
            week_s = String.format("第%d周 (%d-%d)", w, d1, d2);
            month_s = "月";

            // next is the start of the following week, used only to decide whether the next button
            // shows.
            next = Api.datetime.firstDayOfWeek(Api.datetime.nextDays(date, 7), true);
        } else {
            day_s = "日";
            week_s = "周";
            if (Api.datetime.getCalendarField(date, Calendar.YEAR) != Api.datetime.getCalendarField(new Date(), Calendar.YEAR)) {
                month_s = String.format("%d年%d月", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
            } else {
                month_s = String.format("%d月", calendar.get(Calendar.MONTH) + 1);
            }
            // Moves the calendar to day 1 for begin; end is the month's last day and next is the
            // first day of the following month.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            begin = calendar.getTime();
            end = Api.datetime.lastDayOfMonth(date);
            next = Api.datetime.firstDayOfMonth(Api.datetime.nextMonths(date, 1));
        }

        setButtonText(viewDay, day_s);
        setButtonText(viewWeek, week_s);
        setButtonText(viewMonth, month_s);

        // no stepping into a period that has not started yet
        btnNext.setVisibility(next.after(new Date()) ? View.INVISIBLE : View.VISIBLE);

        if (listener != null) {
            // end is the last day inside the range, not the day after; in day mode begin and end
            // are the same date.
            listener.onRangeChanged(p, begin, end);
        }
    }
}
