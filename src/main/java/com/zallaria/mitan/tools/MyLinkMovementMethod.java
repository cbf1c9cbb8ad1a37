/*
 * Replaces LinkMovementMethod's touch handling for TextView links. It maps a touch to the
 * character under it, and for a ClickableSpan there it tints the span gray while pressed, clears
 * the tint on move or release, and fires onClick on release. It never delegates to the parent
 * class's touch handling.
 */
package com.zallaria.mitan.tools;

import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class MyLinkMovementMethod extends LinkMovementMethod {

    private static LinkMovementMethod sInstance;

    /**
     * Lazily creates one shared instance for every TextView that uses it.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new MyLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts to layout coordinates: for example, a touch at x 50 in a view with 10 px
            // total left padding and scrollX 0 gives x 40.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length range returns spans covering that offset; when spans overlap, only the
            // first one returned is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            if (link.length != 0) {
                // 每次只留一个背景色
                for (BackgroundColorSpan old : buffer.getSpans(buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), BackgroundColorSpan.class)) {
                    buffer.removeSpan(old);
                }
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                    buffer.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Selection.removeSelection(buffer);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    buffer.setSpan(new BackgroundColorSpan(Color.GRAY), buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                } else if (action == MotionEvent.ACTION_MOVE) {
                    buffer.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Selection.removeSelection(buffer);
                }
                // Consumes the event whenever a link is under the touch. Otherwise the selection
                // is cleared and false is returned, as it also is for actions other than down,
                // move and up.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }
        return false;
    }
}
