// Stand-in for Android-PickerView (com.bigkoo.pickerview): not served by any registry here; a date/time picker built from NumberPickers.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.graphics.Color;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

/** Collects the options; its public fields are read by {@link TimePickerView}. */
public class TimePickerBuilder {
    public final Context context;
    public final OnTimeSelectListener listener;
    public boolean[] type = {true, true, true, false, false, false};
    public boolean isDialog;
    public Calendar startDate;
    public Calendar endDate;
    public Calendar date;
    public int contentTextSize = 18;
    public int titleSize = 18;
    public String titleText = "";
    public int titleColor = Color.BLACK;
    public int titleBgColor = 0xFFF5F5F5;
    public String cancelText = "取消";
    public String submitText = "确定";
    public int submitColor = 0xFF057DFF;
    public int cancelColor = 0xFF057DFF;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** year, month, day, hours, minutes, seconds */
    public TimePickerBuilder setType(boolean[] type) {
        // This stub rejects a null array or one without six entries and keeps a copy.
        // Android-PickerView stores the given array as it is, without any check.
        if (type == null || type.length != 6) throw new IllegalArgumentException("type must have 6 entries");
        this.type = type.clone();
        return this;
    }

    public TimePickerBuilder isDialog(boolean isDialog) { this.isDialog = isDialog; return this; }

    public TimePickerBuilder setRangDate(Calendar start, Calendar end) {
        this.startDate = start;
        this.endDate = end;
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) { this.date = date; return this; }

    public TimePickerBuilder setContentTextSize(int size) { this.contentTextSize = size; return this; }

    public TimePickerBuilder setTitleSize(int size) { this.titleSize = size; return this; }

    public TimePickerBuilder setTitleText(String text) { this.titleText = text; return this; }

    public TimePickerBuilder setTitleColor(int color) { this.titleColor = color; return this; }

    public TimePickerBuilder setTitleBgColor(int color) { this.titleBgColor = color; return this; }

    public TimePickerBuilder setCancelText(String text) { this.cancelText = text; return this; }

    public TimePickerBuilder setSubmitText(String text) { this.submitText = text; return this; }

    public TimePickerBuilder setSubmitColor(int color) { this.submitColor = color; return this; }

    public TimePickerBuilder setCancelColor(int color) { this.cancelColor = color; return this; }

    public TimePickerView build() {
        return new TimePickerView(this);
    }
}
