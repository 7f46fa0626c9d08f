/*
 * Static builders for the home screen's service and appointment dialogs; each colours part of its
 * text with spans whose bounds come from string lengths. Booking runs in three steps:
 * showAppointmentDialog opens showDatePicker, the chosen date feeds showTimePicker, and the chosen
 * time is formatted and passed to OnScheduleListener.onScheduleTimeSet. The failure and success
 * dialogs send their buttons back to the same listener to retry or cancel. The pickers are shown
 * through the given FragmentManager and are not cancelable.
 */
package cn.com.belvetor.client.ui.main;

import android.app.FragmentManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.utils.TimeHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import org.joda.time.DateTime;

public class HomeDialogHelper {

    public static void showWaitServiceDialog(final Context context) {
        // The span runs from index 8 to 11, end exclusive, and covers the three characters "3分钟",
        // which get the accent colour.
        String content = "修修狗客服即将在3分钟内和您联系服务事宜！";
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        builder.setSpan(new ForegroundColorSpan(0xFFF36043), 8, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        new MaterialDialog.Builder(context)
                .title("请稍等")
                .content(builder)
                .positiveText("返回首页")
                .show();
    }

    public static void showServiceSuccessDialog(final Context context, final String time) {
        // The prefix is nine characters plus a newline, so time starts at index 10. A 16-character
        // time gets the colour and the wide font over indexes 10 to 26.
        String content = "工程师会在约定时间\n" + time + "\n前到达指定服务地址！";
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        builder.setSpan(new ForegroundColorSpan(0xFFF36043), 10, time.length() + 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.font_wide)), 10, time.length() + 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        new MaterialDialog.Builder(context)
                .title("服务下单成功！")
                .content(builder)
                .positiveText("返回首页")
                .negativeText("取消预约")
                .negativeColorRes(R.color.red_normal)
                .cancelable(false)
                .show();
    }

    public static void showAppointmentDialog(final OnScheduleListener listener, final Context context, final FragmentManager fragmentManager) {
        // workTime is 15 characters, so after the newline the grey span runs from 16 to 30 and
        // covers the 14-character second line.
        String workTime = "工作时段：9:00-21:00";
        String noWorkTime = "目前为非服务时段，可预约服务";

        SpannableStringBuilder builder = new SpannableStringBuilder(workTime + "\n" + noWorkTime);
        builder.setSpan(new ForegroundColorSpan(0xFF9197A1), workTime.length() + 1, workTime.length() + 1 + noWorkTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The positive button starts the date picker and the negative one calls listener.onCancel.
        // Because the dialog is not cancelable, the user can only leave through these buttons.
        new MaterialDialog.Builder(context)
                .title("预约服务")
                .content(builder)
                .positiveText("预约时间")
                .negativeText("取消预约")
                .negativeColorRes(R.color.red_normal)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showDatePicker(listener, fragmentManager);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        listener.onCancel();
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * Every callback has an empty default, so callers override only the steps they handle.
     */
    public static abstract class OnScheduleListener {
        public void onScheduleAgain() {
        }

        public void onScheduleTimeSet(String scheduleTime) {
        }

        public void onCancel() {
        }
    }

    private static void showDatePicker(final OnScheduleListener listener, final FragmentManager fragmentManager) {
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();

        DateTime nowDate = DateTime.now();
        // Selectable dates run from tomorrow to six days after it, a seven-day window. The picker
        // opens on tomorrow.
        DateTime availableStartDate = nowDate.plusDays(1);
        DateTime availableEndDate = availableStartDate.plusDays(6);

        // Joda months are 1-based and Calendar months 0-based, so Joda month 3 becomes Calendar
        // index 2.
        startCalendar.set(availableStartDate.getYear(), availableStartDate.getMonthOfYear()-1, availableStartDate.getDayOfMonth());
        endCalendar.set(availableEndDate.getYear(), availableEndDate.getMonthOfYear()-1, availableEndDate.getDayOfMonth());

        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker reports a 0-based month, so the +1 makes it 1-based again
                        // before it reaches showTimePicker and TimeHelper.
                        showTimePicker(listener, fragmentManager, year, monthOfYear + 1, dayOfMonth);
                    }
                },
                availableStartDate.getYear(),
                availableStartDate.getMonthOfYear()-1,
                availableStartDate.getDayOfMonth()
        );
        datePickerDialog.setMinDate(startCalendar);
        datePickerDialog.setMaxDate(endCalendar);
        datePickerDialog.setCancelable(false);
        datePickerDialog.setTitle("预约时间设置");
        // The picker stays open across a pause, so the user can finish choosing after returning to
        // the activity.
        datePickerDialog.dismissOnPause(false);
        datePickerDialog.setThemeDark(true);
        datePickerDialog.show(fragmentManager, "");
    }

    private static void showTimePicker(final OnScheduleListener listener, final FragmentManager fragmentManager, final int year, final int monthOfYear, final int dayOfMonth) {
        final TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                // The year, month and day come from onDateSet, with the month already 1-based; the
                // formatted string is what the listener receives.
                String time = TimeHelper.parseToYYYYMMDDHHMM(year, monthOfYear, dayOfMonth, hourOfDay, minute);
                listener.onScheduleTimeSet(time);
            }
        }, 9, 0, false);
        // The picker opens at 9:00, and the limits allow 9:00 through 21:00, the working hours
        // shown in showAppointmentDialog.
        timePickerDialog.setMinTime(9, 0, 0);
        timePickerDialog.setMaxTime(21, 0, 0);
        timePickerDialog.setCancelable(false);
        timePickerDialog.setTitle("预约时间设置");
        timePickerDialog.dismissOnPause(false);
        timePickerDialog.setThemeDark(true);
        timePickerDialog.show(fragmentManager, "");
    }

    public static void showAppointmentFailDialog(final OnScheduleListener listener, final Context context, final String time) {
        String timeText = "预约时间：" + time + "\n";
        String notice = "因为网络或者服务器原因，没能成功预约，请点击重新预约！";
        SpannableStringBuilder builder = new SpannableStringBuilder(timeText + notice);
        // Greys the explanation only; timeText already ends with its newline.
        builder.setSpan(new ForegroundColorSpan(0xFF9197A1), timeText.length(), timeText.length() + notice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // TextUtils.isEmpty treats null as empty, so a missing time shows the notice alone,
        // without the time line.
        new MaterialDialog.Builder(context)
                .title("预约失败")
                .content(TextUtils.isEmpty(time) ? notice : builder)
                .positiveText("重新预约")
                .negativeText("取消预约")
                .negativeColorRes(R.color.red_normal)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                       // Retrying is left to the listener, which restarts the flow from
                       // onScheduleAgain.
                       listener.onScheduleAgain();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        listener.onCancel();
                    }
                })
                .cancelable(false)
                .show();
    }

    public static void showAppointmentSuccessDialog(final OnScheduleListener listener, final Context context, final String time) {
        String timeText = "预约时间：" + time;
        String notice = "\n修修狗客服会在预约当天\n和您联系服务事宜";
        SpannableStringBuilder builder = new SpannableStringBuilder(timeText + notice);
        // The grey span starts on the newline that opens notice.
        builder.setSpan(new ForegroundColorSpan(0xFF9197A1), timeText.length(), timeText.length() + notice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only the negative button has a callback; the positive button just closes the dialog.
        new MaterialDialog.Builder(context)
                .title("预约成功")
                .content(builder)
                .positiveText("返回首页")
                .negativeText("取消预约")
                .negativeColorRes(R.color.red_normal)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
