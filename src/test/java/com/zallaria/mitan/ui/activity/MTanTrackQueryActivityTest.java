package com.zallaria.mitan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.locate.MTanLocateService;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class MTanTrackQueryActivityTest extends MitanTestSupport {

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void myTrackFromTheMeTabListsThePointsOfThePickedRange() {
        signIn("13800138000");
        AMapLocation fix = new AMapLocation("gps");                     // a fix from the device, uploaded
        fix.setAddress("杭州市西湖区龙井路5号");
        // The service uploads the reading. The log line with eventCode:1 is taken as the upload
        // having completed.
        Robolectric.buildService(MTanLocateService.class).create().get().onLocationChanged(fix);
        await(() -> ShadowLog.getLogsForTag("MITAN").stream().anyMatch(l -> l.msg.contains("uploadMyLocation ---- onCompleted") && l.msg.contains("eventCode:1")));

        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        main.findViewById(R.id.find_tab_me).performClick();
        main.findViewById(R.id.mine_guiji_tv).performClick();
        MTanTrackQueryActivity track = Robolectric.buildActivity(MTanTrackQueryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("我的轨迹", text(track, R.id.tv_title));
        RecyclerView points = track.findViewById(R.id.rv_track);
        await(() -> points.getAdapter().getItemCount() == 1);           // the last day by default
        points.measure(0, 0);
        points.layout(0, 0, 1000, 5000);
        View point = points.getLayoutManager().findViewByPosition(0);
        assertEquals("杭州市西湖区龙井路5号", ((TextView) point.findViewById(R.id.tv_track_addr)).getText().toString());
        // Only checks that some time is shown, not its format.
        assertTrue(((TextView) point.findViewById(R.id.tv_track_time)).getText().length() > 0);

        pick(track, R.id.tv_start_time, -1);                            // a week ago ...
        pick(track, R.id.tv_end_time, -1);                              // ... to a week ago: nothing there
        track.findViewById(R.id.btn_query).performClick();
        await(() -> track.findViewById(R.id.tv_track_empty).getVisibility() == View.VISIBLE);
        assertEquals("该时间段内没有位置记录", text(track, R.id.tv_track_empty));
        assertEquals(View.GONE, points.getVisibility());
    }

    @Test
    public void pickerKeepsToTheLastWeekAndTheStartMustNotFollowTheEnd() throws Exception {
        signIn("13800138000");
        MTanTrackQueryActivity track = Robolectric.buildActivity(MTanTrackQueryActivity.class,
                new Intent().putExtra("title", "TA的轨迹")).setup().get();
        assertEquals("TA的轨迹", text(track, R.id.tv_title));
        // With no uploaded locations, the default range shows the empty message.
        await(() -> "该时间段内没有位置记录".equals(text(track, R.id.tv_track_empty)));

        pick(track, R.id.tv_start_time, 1);                             // scrolled to the latest: now
        assertNear(System.currentTimeMillis(), text(track, R.id.tv_start_time));
        pick(track, R.id.tv_end_time, -1);                              // scrolled to the earliest: a week ago
        assertNear(System.currentTimeMillis() - 7 * DAY, text(track, R.id.tv_end_time));
        track.findViewById(R.id.btn_query).performClick();
        // A start at the present and an end a week earlier are refused when queried.
        awaitToast("开始时间不能晚于结束时间");
    }

    /** Opens the time picker from the view, scrolls every wheel to its first (-1) or last (1) value and confirms. */
    private static void pick(MTanTrackQueryActivity track, int viewId, int direction) {
        track.findViewById(viewId).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        View root = picker.getWindow().getDecorView();
        // Wheels are found by these tags; a missing tag gives a null picker here.
        for (String wheel : new String[] {"年", "月", "日", "时", "分"}) {
            NumberPicker p = root.findViewWithTag(wheel);
            int old = p.getValue();
            // setValue does not notify the change listener, so the test calls it by hand with the
            // old and new values.
            p.setValue(direction < 0 ? p.getMinValue() : p.getMaxValue());
            shadowOf(p).getOnValueChangeListener().onValueChange(p, old, p.getValue());
        }
        // Confirming must close the dialog.
        root.findViewWithTag("submit").performClick();
        assertTrue(!picker.isShowing());
    }

    private static void assertNear(long expected, String shown) throws Exception {
        // Parses the shown text in the screen's display format, which has minute precision.
        long at = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(shown).getTime();
        // Two minutes of slack covers the dropped seconds and the time between the picker's clock
        // and this test's.
        assertTrue(shown, Math.abs(at - expected) <= 2 * 60 * 1000L);
    }

    private static String text(MTanTrackQueryActivity track, int id) {
        return ((TextView) track.findViewById(id)).getText().toString();
    }
}
