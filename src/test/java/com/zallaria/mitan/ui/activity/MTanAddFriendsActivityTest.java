package com.zallaria.mitan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanShareOperation;
import com.zallaria.mitan.core.MTanUserAccountHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class MTanAddFriendsActivityTest extends MitanTestSupport {
    /**
     * Two phones. B is signed in first so the server knows it as registered.
     */
    private static final String A = "13800138000", B = "13900139000";

    private static MTanAddFriendsActivity open() {
        return Robolectric.buildActivity(MTanAddFriendsActivity.class).setup().get();
    }

    // the box's button once the server's examine answer for this phone is shown
    private static TextView examined(MTanAddFriendsActivity add, String phone) {
        ((EditText) add.findViewById(R.id.et_phone_number)).setText(phone);
        TextView shown = add.findViewById(R.id.tv_friend_phone_num);
        // Also matches the phone text, so a box still showing an earlier phone is not taken as the
        // answer.
        await(() -> shown.isShown() && phone.equals(shown.getText().toString()));
        return add.findViewById(R.id.tv_add_friend_type);
    }

    /**
     * B registers, is signed out locally only, and then A signs in, as a member or not.
     */
    private void signInAWithBRegistered(boolean member) {
        signIn(B);
        MTanUserAccountHelper.getInstance().accountLogout();
        if (member) {
            signInAsMember(A);
        } else {
            signIn(A);
        }
    }

    @Test
    public void memberAddsARegisteredPhoneAfterTheInviteTip() {
        signInAWithBRegistered(true);
        MTanAddFriendsActivity add = open();
        TextView button = examined(add, B);
        assertEquals("加为好友", button.getText().toString());
        button.performClick();
        // Adding a registered phone first shows the invite tip. Its positive button sends the
        // request.
        TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(add.getString(R.string.invite_tip_text), tip.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        awaitToast("好友添加成功！");
        assertTrue(add.isFinishing());

        // A new screen for the same phone shows the request as sent and disables the button.
        button = examined(open(), B);
        assertEquals("已发送", button.getText().toString());
        assertFalse(button.isEnabled());
    }

    @Test
    public void examineResultsDriveTheBoxAndANonMemberMayNotAsk() {
        signInAWithBRegistered(false);
        // Cleared so that get(0) is the share from this test.
        ShareAction.clearShareHistory();
        MTanAddFriendsActivity add = open();
        ((EditText) add.findViewById(R.id.et_phone_number)).setText("12345678901");
        awaitToast("手机号码有误，请输入正确的手机号");
        assertFalse(add.findViewById(R.id.ll_friend_info_box).isShown());

        // A phone the server doesn't know is offered a WeChat invite instead.
        TextView button = examined(add, "13700137000");
        assertEquals("微信邀请", button.getText().toString());
        button.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.handle_request_ok_bt).performClick();
        awaitToast("分享成功");
        ShareAction shared = ShareAction.getShareHistory().get(0);
        assertEquals(SHARE_MEDIA.WEIXIN, shared.getPlatform());
        // No content was set, so the default share content is what gets sent.
        assertEquals(MTanShareOperation.genDefaultShareContent(add).getUrl(), shared.getMedia().getUrl());

        // A non-member is refused after confirming, and the screen stays open.
        examined(add, B).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        awaitToast("您没有权限，请购买会员");
        assertFalse(add.isFinishing());
    }

    @Test
    public void contactListFillsInThePickedContactsNumber() {
        // Registered under the contacts authority, so the activity's contact queries reach
        // Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        signInAWithBRegistered(false);
        MTanAddFriendsActivity add = open();
        add.findViewById(R.id.btn_contact_list).performClick();
        IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("加为好友", examined(add, B).getText().toString());
    }

    // the phone's contacts: contact 7 (小B) with B's number
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, Phone.NUMBER});
            // Answers both the lookup by contact URI and the phone lookup by contact id. The
            // selection must be exactly "contact_id = 7"-style text; any other query gets an empty
            // cursor.
            if ("7".equals(uri.getLastPathSegment()) || (Phone.CONTACT_ID + " = 7").equals(selection)) {
                c.addRow(new Object[] {7, "小B", B});
            }
            return c;
        }

        /**
         * Read-only: writes do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
