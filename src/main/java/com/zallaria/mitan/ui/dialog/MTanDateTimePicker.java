/*
 * Builds and shows a date-time picker from the pickerview library that slides up from the bottom,
 * limits it to the past seven days up to now, and passes the chosen Date to a
 * DateTimePickerSelectCB. It keeps no state, and each call builds a new picker.
 */
package com.zallaria.mitan.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.zallaria.mitan.R;

import java.util.Calendar;
import java.util.Date;

public class MTanDateTimePicker {

    public static void createDateTimePickerDialog(Context context, String title, Calendar date, DateTimePickerSelectCB selectCB) {
        // A null initial date falls back to the current moment.
        if(date == null) {
            date = Calendar.getInstance();
            date.setTime(new Date()); // 今天
        }

        // The lower bound is the current time minus seven days and the upper bound is the current
        // time.
        Calendar dateLeft = Calendar.getInstance();
        dateLeft.setTime(new Date());
        dateLeft.add(Calendar.DAY_OF_MONTH, -7);
        Calendar dateRight = Calendar.getInstance();
        dateRight.setTime(new Date());

        // The type flags show year, month, day, hour and minute and leave out seconds;
        // isDialog(true) wraps the picker in a Dialog, which the code below restyles.
        TimePickerView pvTime = new TimePickerBuilder(context, new OnTimeSelectListener() {
            @Override public void onTimeSelect(Date date, View v) {//选中事件回调
                if(selectCB != null) {
                    selectCB.onDateTimeSelect(date);
                }
            }
        })
        .setType(new boolean[]{true,true,true,true,true,false})
        .isDialog(true) //是否显示为对话框样式
        .setRangDate(dateLeft, dateRight)
        .setDate(date)
        .setContentTextSize(15)
        .setTitleSize(14)
        .setTitleText(title)
        .setTitleColor(Color.parseColor("#ff4286ff"))
        .setTitleBgColor(Color.parseColor("#fff5f5f5"))
        .setCancelText("取消")
        .setSubmitText("确认")
        .setSubmitColor(Color.parseColor("#ff03bb6e"))
        .setCancelColor(Color.parseColor("#ff4286ff"))
        .build();

        Dialog mDialog = pvTime.getDialog();
        if(mDialog != null){

            // The container fills the width, wraps its height and sits at the bottom with no side
            // margins.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            pvTime.getDialogContainerLayout().setLayoutParams(params);

            // The window is null-checked before the slide animation and bottom gravity are
            // applied.
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);// 修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);// 改成Bottom,底部显示
            }
        }

        pvTime.show();
    }

    // 选中日期回调
    public interface DateTimePickerSelectCB {
        /**
         * Receives the Date the user submits in the picker.
         */
        void onDateTimeSelect(Date selectedDate);
    }
}
