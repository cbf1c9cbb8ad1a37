package com.zallaria.mitan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.locate.AMapConstants;
import com.zallaria.mitan.locate.MTanLocateService;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.ui.activity.MTanNavigateAppActivity;
import com.zallaria.mitan.ui.activity.MTanTrackQueryActivity;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class LocationTabFragmentTest extends MitanTestSupport {

    private static final long FIX_TIME = 1718000000000L;            // the device's fix time

    @Test
    public void serviceStartsAfterConsentHoldsEachFixAndUploadsItOnceSignedIn() {
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        // Before the privacy notice is agreed, no service is started at all.
        assertNull(shadowOf(app()).getNextStartedService());            // nothing before consent
        MTanLocateService service = agreeAndCreateService();
        main.findViewById(R.id.find_tab_locate).performClick();
        fix(service, "北京市东城区长安街1号");
        assertEquals("北京市东城区长安街1号", text(main, R.id.tv_locate_addr));   // the open screen shows it
        // Signed out, the fix is stored under the device's local terminal name. After sign-in it
        // is stored under the user id, checked below.
        assertEquals(AMapConstants.generateLocalTerminalname(app()), MTanUserAccountHelper.getInstance().getLocationInfo().getTerminalname());
        assertFalse(uploadAnswered());                                   // signed out: not uploaded

        main.findViewById(R.id.lingdang_iv).performClick();              // signed out: leads to sign-in (8006)
        Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
        String usrid = signIn("13800138000");
        // Handing the login result back makes the main screen stop and start the service again, so
        // the old instance is replaced by one built from the new start intent.
        shadowOf(main).receiveResult(toLogin, 100, null);                // the service is restarted
        assertEquals(MTanLocateService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service = Robolectric.buildService(MTanLocateService.class, shadowOf(app()).getNextStartedService()).create().get();
        fix(service, "北京市西城区金融街2号");
        // The upload is observable only through the app's log lines.
        await(LocationTabFragmentTest::uploadAnswered);
        assertEquals(usrid, MTanUserAccountHelper.getInstance().getLocationInfo().getTerminalname());
        assertEquals("北京市西城区金融街2号", text(main, R.id.tv_locate_addr));
    }

    @Test
    public void ownLatestFixShowsInTheMyselfRowAndTheLocateTab() {
        signIn("13800138000");
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        fix(agreeAndCreateService(), "上海市黄浦区南京东路3号");
        // The expected text uses the JVM's default zone and locale, so the screen must format the
        // time the same way.
        String time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(FIX_TIME);
        View self = awaitRow(main, 0, "上海市黄浦区南京东路3号");
        assertEquals("我自己", ((TextView) self.findViewById(R.id.guanxin_item_name)).getText().toString());
        assertEquals(time, ((TextView) self.findViewById(R.id.guanxin_item_time)).getText().toString());
        main.findViewById(R.id.find_tab_locate).performClick();
        assertEquals("上海市黄浦区南京东路3号", text(main, R.id.tv_locate_addr));
        assertEquals(time, text(main, R.id.tv_locate_time));
    }

    @Test
    public void friendsUploadedFixShowsInTheWatchersListAndTrack() throws Exception {
        String b = signIn("13900139000");
        // B's main screen is built only so that agreeing to its notice starts the service.
        Robolectric.buildActivity(MTanNavigateAppActivity.class).setup();
        fix(agreeAndCreateService(), "广州市天河区体育西路4号");
        await(LocationTabFragmentTest::uploadAnswered);
        // B is logged out so A's sign-in does not mix with B's account in the helper.
        MTanUserAccountHelper.getInstance().accountLogout();

        MTanNavigateAppActivity main = signInAsMember("13800138000");
        String a = MTanUserAccountHelper.getInstance().getApp_userid();
        // A's request and B's agreement must both answer result 0 before A's list can show B.
        assertEquals(0, call(l -> MTanHttpExecuter.addMonitoringMember(app(), a, "13900139000", l)).getInt("result"));
        // The agreement answers the first message in B's list, by its msgid.
        String msgid = call(l -> MTanHttpExecuter.getUserMessageList(app(), b, "2", "", "", l)).getJSONArray("list").getJSONObject(0).getString("msgid");
        assertEquals(0, call(l -> MTanHttpExecuter.agreeMonitoringRequest(app(), b, "1", "13800138000", msgid, l)).getInt("result"));

        main.findViewById(R.id.find_tab_careing).performClick();
        ((MyCaringPersonTabFragment) main.getSupportFragmentManager().getFragments().get(0)).onRefresh();  // pulled down
        awaitRow(main, 1, "广州市天河区体育西路4号").performClick();        // the row opens the friend's track
        Intent toTrack = shadowOf(main).getNextStartedActivity();
        assertEquals("TA的轨迹", toTrack.getStringExtra("title"));
        MTanTrackQueryActivity track = Robolectric.buildActivity(MTanTrackQueryActivity.class, toTrack).setup().get();
        RecyclerView points = track.findViewById(R.id.rv_track);
        await(() -> points.getAdapter().getItemCount() == 1);
        assertEquals("广州市天河区体育西路4号", ((TextView) row(points, 0).findViewById(R.id.tv_track_addr)).getText().toString());
    }

    @Test
    public void failedFixesAreDroppedAndTheClientNeedsPrivacyConsent() {
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        MTanLocateService service = agreeAndCreateService();
        main.findViewById(R.id.find_tab_locate).performClick();
        AMapLocation failed = new AMapLocation("gps");
        // A fix with an error code is dropped: nothing is stored, and the tab keeps its
        // placeholders.
        failed.setErrorCode(12);
        service.onLocationChanged(failed);
        assertNull(MTanUserAccountHelper.getInstance().getLocationInfo());
        assertEquals("暂时未上报", text(main, R.id.tv_locate_addr));
        assertEquals("--:--", text(main, R.id.tv_locate_time));

        AMapLocationClient.updatePrivacyAgree(app(), false);             // the client refuses: the service stops itself
        assertTrue(shadowOf(Robolectric.buildService(MTanLocateService.class).create().get()).isStoppedBySelf());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the permissions, agrees to the main screen's privacy notice and creates the service it started. */
    private static MTanLocateService agreeAndCreateService() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The agree click is what starts the service, so the permissions are granted before it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MTanLocateService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(MTanLocateService.class, started).create().get();
    }

    /** Hands the service a fix as the device would. */
    private static void fix(MTanLocateService service, String address) {
        AMapLocation location = new AMapLocation("gps");
        location.setAddress(address);
        location.setTime(FIX_TIME);
        service.onLocationChanged(location);
        // Idles the main looper so updates posted from the service run before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static boolean uploadAnswered() {
        // All three parts must match: the upload's completion, result 0 and event code 1. A failed
        // upload leaves this false.
        return ShadowLog.getLogsForTag("MITAN").stream().anyMatch(l -> l.msg.contains("uploadMyLocation ---- onCompleted")
                && l.msg.contains("\"result\":0") && l.msg.contains("eventCode:1"));
    }

    private static String text(MTanNavigateAppActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // A layout pass is needed for findViewByPosition to return a row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static View awaitRow(MTanNavigateAppActivity main, int position, String address) {
        RecyclerView list = main.findViewById(R.id.id_recyclerview);
        // Waits on the row's text and not just its presence, because the row already exists with a
        // placeholder before the fix arrives.
        await(() -> {
            View row = row(list, position);
            TextView content = row == null ? null : row.findViewById(R.id.guanxin_item_content);
            return content != null && address.equals(content.getText().toString());
        });
        return row(list, position);
    }

    /** Sends one request with the app's own client and returns its answer. */
    private static JSONObject call(Consumer<PluginHttpListener> request) throws Exception {
        // Null until the listener is called. The atomic reference carries the answer from the
        // listener to the waiting test.
        AtomicReference<String> answer = new AtomicReference<>();
        request.accept((recvStr, eventCode, mode) -> answer.set(recvStr));
        await(() -> answer.get() != null);
        return new JSONObject(answer.get());
    }
}
