package com.zallaria.mitan.ui.activity;

import static org.junit.Assert.assertEquals;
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
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.ui.adapter.MTanEmergencyContactItemAdapter;
import com.zallaria.mitan.ui.dialog.MTanAddContactDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MTanEmergencyContactActivityTest extends MitanTestSupport {

    /**
     * Opens the contact screen the way a member does from the me tab. It also checks that the
     * intent targets this activity.
     */
    private MTanEmergencyContactActivity openFromMeTab() {
        MTanNavigateAppActivity main = signInAsMember("13800138000");
        main.findViewById(R.id.find_tab_me).performClick();
        main.findViewById(R.id.jingji_contact_tv).performClick();
        Intent toContacts = shadowOf(main).getNextStartedActivity();
        assertEquals(MTanEmergencyContactActivity.class.getName(), toContacts.getComponent().getClassName());
        return Robolectric.buildActivity(MTanEmergencyContactActivity.class, toContacts).setup().get();
    }

    /**
     * Forces a measure and layout pass so the layout manager has bound rows; otherwise
     * findViewByPosition returns null. A height of 5000 leaves room for every row these tests use.
     */
    private static View row(RecyclerView rv, int position) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        return rv.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Opens the add dialog from the given view and types the number without confirming, so the
     * caller decides when to submit.
     */
    private static MTanAddContactDialog addDialog(Activity host, int addViewId, String phone) {
        host.findViewById(addViewId).performClick();
        MTanAddContactDialog dialog = (MTanAddContactDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_phone)).setText(phone);
        return dialog;
    }

    @Test
    public void memberAddsAndDeletesAContactFromTheMeTab() {
        MTanEmergencyContactActivity contacts = openFromMeTab();
        View empty = contacts.findViewById(R.id.ll_nocontact);
        RecyclerView rv = contacts.findViewById(R.id.rv_contact);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, rv.getVisibility());

        // Ten digits, so the number is rejected and nothing is added.
        MTanAddContactDialog dialog = addDialog(contacts, R.id.tv_add, "1390013900");
        dialog.findViewById(R.id.tv_confirm).performClick();
        awaitToast("请输入正确的手机号");
        ((EditText) dialog.findViewById(R.id.et_phone)).setText("13900139000");
        dialog.findViewById(R.id.tv_confirm).performClick();
        awaitToast("添加成功");
        // The count is two: the added contact plus the footer row clicked below.
        await(() -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("13900139000", ((TextView) row(rv, 0).findViewById(R.id.tv_phone)).getText().toString());

        row(rv, 1).findViewById(R.id.btn_add).performClick();       // the list's footer opens the add dialog too
        assertTrue(ShadowDialog.getLatestDialog() instanceof MTanAddContactDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // On a contact row, iv_add opens the delete confirmation. Removing the only contact brings
        // the empty view back.
        row(rv, 0).findViewById(R.id.iv_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        awaitToast("删除成功");
        await(() -> empty.getVisibility() == View.VISIBLE && rv.getVisibility() == View.GONE);
    }

    @Test
    public void nonMemberIsAskedToBuyMembership() {
        signIn("13800138000");
        // A signed-in non-member opening in adaptermode 1 is warned on start, and warned again
        // when an add is confirmed.
        Intent intent = new Intent().putExtra("adaptermode", 1);
        MTanEmergencyContactActivity contacts = Robolectric.buildActivity(MTanEmergencyContactActivity.class, intent).setup().get();
        awaitToast("您没有权限，请购买会员");
        addDialog(contacts, R.id.tv_add, "13900139000").findViewById(R.id.tv_confirm).performClick();
        awaitToast("您没有权限，请购买会员");
    }

    @Test
    public void addDialogTakesTheNumberOfAFriendOrAPhoneContact() {
        MTanEmergencyContactActivity contacts = openFromMeTab();
        // The friend pick below is expected to return this same number.
        addDialog(contacts, R.id.tv_add, "13900139000").findViewById(R.id.tv_confirm).performClick();
        awaitToast("添加成功");
        MTanAddContactDialog dialog = addDialog(contacts, R.id.tv_add, "");
        EditText phone = dialog.findViewById(R.id.et_phone);

        dialog.findViewById(R.id.tv_friend).performClick();
        ShadowActivity.IntentForResult toFriends = shadowOf(contacts).getNextStartedActivityForResult();
        assertEquals(8002, toFriends.requestCode);
        // The picker is the same activity class, started with the dialog's intent. Tapping its row
        // sets RESULT_OK and finishes.
        MTanEmergencyContactActivity select = Robolectric.buildActivity(MTanEmergencyContactActivity.class, toFriends.intent).setup().get();
        RecyclerView rv = select.findViewById(R.id.rv_contact);
        await(() -> rv.getAdapter().getItemCount() == 1);
        TextView pick = row(rv, 0).findViewById(R.id.tv_add);
        assertEquals("添加", pick.getText().toString());
        pick.performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Results are not routed between activities here, so the picker's result intent is handed
        // to the host by hand.
        shadowOf(contacts).receiveResult(toFriends.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("13900139000", phone.getText().toString());

        // Registers the fake contacts provider under the contacts authority, so a picked contact
        // URI resolves to a number.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        dialog.findViewById(R.id.tv_contact).performClick();
        ShadowActivity.IntentForResult toPhone = shadowOf(contacts).getNextStartedActivityForResult();
        assertEquals(8001, toPhone.requestCode);
        assertEquals(Intent.ACTION_PICK, toPhone.intent.getAction());
        Uri mother = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        // Contact 7 resolves to an eleven-digit number, which fills the field.
        shadowOf(contacts).receiveResult(toPhone.intent, Activity.RESULT_OK, new Intent().setData(mother));
        assertEquals("13700137000", phone.getText().toString());

        Uri stranger = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8");
        // Two cases are refused with a toast and leave the field unchanged: a picked number that
        // is too short, and a result with no data.
        shadowOf(contacts).receiveResult(toPhone.intent, Activity.RESULT_OK, new Intent().setData(stranger));
        awaitToast("手机号码不正确");
        shadowOf(contacts).receiveResult(toFriends.intent, Activity.RESULT_OK, new Intent());
        awaitToast("手机号码为空");
        assertEquals("13700137000", phone.getText().toString());
    }

    @Test
    public void rowReusedForAContactWithANameShowsTheNameAndNumberAgain() {
        // Binding an entry without a name and then one with a name to the same holder must make
        // the name view visible again.
        Map<String, String> noName = new HashMap<>();
        Map<String, String> mother = new HashMap<>();
        mother.put("name", "妈妈");
        mother.put("mobile", "13700137000");
        MTanEmergencyContactItemAdapter adapter = new MTanEmergencyContactItemAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(noName, mother));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.tv_nickname).getVisibility());
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tv_nickname).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tv_phone).getVisibility());
    }

    /** The phone's contacts: 7 妈妈 13700137000, 8 陌生人 with a short number. */
    public static class PhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Phone data queries return one number, chosen by the contact id in the first
            // selection argument, so args must not be null. Any other URI is a contact lookup by
            // its last path segment.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
                c.addRow(new Object[] {"7".equals(args[0]) ? "13700137000" : "10086"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            String id = uri.getLastPathSegment();
            c.addRow(new Object[] {id, "7".equals(id) ? "妈妈" : "陌生人"});
            return c;
        }

        /**
         * The picker flow only reads, so these do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
