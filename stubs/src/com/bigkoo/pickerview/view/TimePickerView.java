// Stand-in for Android-PickerView (com.bigkoo.pickerview): not served by any registry here; a date/time picker built from NumberPickers.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final String[] LABELS = {"年", "月", "日", "时", "分", "秒"};

    private final Context context;
    private final OnTimeSelectListener listener;
    private final Calendar start;
    private final Calendar end;
    private final Calendar current;
    private final NumberPicker[] pickers = new NumberPicker[6];
    private final FrameLayout rootView;
    private final LinearLayout container;
    private final TextView submitButton;
    private final Dialog dialog;
    private boolean showing;
    private boolean updating;

    public TimePickerView(TimePickerBuilder b) {
        context = b.context;
        listener = b.listener;
        start = seconds(b.startDate, 1900, 0, 1, 0, 0, 0, true);
        end = seconds(b.endDate, 2100, 11, 31, 23, 59, 59, false);
        if (start.after(end)) start.setTimeInMillis(end.getTimeInMillis());
        current = seconds(b.date != null ? b.date : Calendar.getInstance(), 0, 0, 1, 0, 0, 0, false);

        // title bar: cancel | title | submit
        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(b.titleBgColor);
        TextView cancel = text(b.cancelText, b.cancelColor, 17, "cancel");
        TextView title = text(b.titleText, b.titleColor, b.titleSize, "title");
        title.setGravity(Gravity.CENTER);
        submitButton = text(b.submitText, b.submitColor, 17, "submit");
        titleBar.addView(cancel);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        titleBar.addView(submitButton);
        cancel.setOnClickListener(v -> dismiss());
        submitButton.setOnClickListener(v -> returnData());

        // one NumberPicker per enabled field
        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < 6; i++) {
            if (!b.type[i]) continue;
            final int idx = i;
            NumberPicker p = new NumberPicker(context);
            p.setTag(LABELS[i]);
            p.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            p.setFormatter(v -> (idx >= 3 ? String.format("%02d", v) : String.valueOf(v)) + LABELS[idx]);
            // Below Android 10 the content text size is ignored here, because
            // NumberPicker.setTextSize exists only from API 29, whereas the library's wheels apply
            // the size on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, b.contentTextSize,
                        context.getResources().getDisplayMetrics()));
            }
            p.setOnValueChangedListener((picker, oldVal, newVal) -> onFieldChanged(idx, newVal));
            pickers[i] = p;
            wheels.addView(p, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        container.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setClickable(true); // clicks inside do not reach the outside area
        rootView = new FrameLayout(context);
        rootView.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        if (b.isDialog) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rootView);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(d -> showing = false);
        } else {
            dialog = null;
            rootView.setBackgroundColor(0x60000000);
            rootView.setOnClickListener(v -> dismiss());
        }
        clampAndRefresh();
    }

    public Dialog getDialog() { return dialog; }

    public ViewGroup getDialogContainerLayout() { return container; }

    public void setDate(Calendar date) {
        if (date == null) return;
        current.setTimeInMillis(date.getTimeInMillis());
        current.set(Calendar.MILLISECOND, 0);
        clampAndRefresh();
    }

    /** Presses the submit button: reports the picked date and dismisses. */
    public void submit() { submitButton.performClick(); }

    /**
     * The picker appears at once, with no animation, unlike the library, which slides it up from
     * the bottom.
     */
    public void show() {
        if (dialog != null) {
            dialog.show();
        } else if (!showing && context instanceof Activity) {
            ViewGroup content = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
            content.addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        showing = true;
    }

    /**
     * The view is removed immediately, whereas the library first plays its slide-out animation.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        } else if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        showing = false;
    }

    public boolean isShowing() { return dialog != null ? dialog.isShowing() : showing; }

    private void returnData() {
        clampAndRefresh();
        if (listener != null) listener.onTimeSelect(current.getTime(), submitButton);
        dismiss();
    }

    private void onFieldChanged(int idx, int value) {
        if (updating) return;
        if (idx <= 1) { // keep the day inside the new month
            int day = current.get(Calendar.DAY_OF_MONTH);
            current.set(Calendar.DAY_OF_MONTH, 1);
            current.set(FIELDS[idx], idx == 1 ? value - 1 : value);
            current.set(Calendar.DAY_OF_MONTH, Math.min(day, current.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else {
            current.set(FIELDS[idx], value);
        }
        clampAndRefresh();
    }

    /** Clamps the date into the range and sets each picker's limits and value from it. */
    private void clampAndRefresh() {
        if (current.before(start)) current.setTimeInMillis(start.getTimeInMillis());
        if (current.after(end)) current.setTimeInMillis(end.getTimeInMillis());
        updating = true;
        boolean atStart = true, atEnd = true;
        for (int i = 0; i < 6; i++) {
            int f = FIELDS[i];
            int min = atStart ? start.get(f) : current.getActualMinimum(f);
            int max = atEnd ? end.get(f) : current.getActualMaximum(f);
            int shift = i == 1 ? 1 : 0; // months are shown 1..12
            NumberPicker p = pickers[i];
            if (p != null) {
                p.setMinValue(0); // avoid min > max while both change
                p.setMaxValue(max + shift);
                p.setMinValue(min + shift);
                p.setValue(current.get(f) + shift);
                p.setWrapSelectorWheel(false);
            }
            atStart &= current.get(f) == start.get(f);
            atEnd &= current.get(f) == end.get(f);
        }
        updating = false;
    }

    /** A copy of c at whole seconds (rounded up when ceil), or the given default when c is null. */
    private static Calendar seconds(Calendar c, int y, int mo, int d, int h, int mi, int s, boolean ceil) {
        Calendar r = Calendar.getInstance();
        if (c == null) {
            r.clear();
            r.set(y, mo, d, h, mi, s);
            return r;
        }
        r.setTimeInMillis(c.getTimeInMillis());
        if (ceil && r.get(Calendar.MILLISECOND) > 0) r.add(Calendar.SECOND, 1);
        r.set(Calendar.MILLISECOND, 0);
        return r;
    }

    private TextView text(String s, int color, int sizeSp, String tag) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTag(tag);
        t.setPadding(dp(16), 0, dp(16), 0);
        t.setGravity(Gravity.CENTER_VERTICAL);
        return t;
    }

    private int dp(int v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }
}
