/*
 * Drives MainActivity under Robolectric the way a user would. Each test launches it, renders list
 * rows straight from the adapter, clicks them, presses dialog buttons, and then inspects the
 * resulting dial intents, toasts and preferences. Every helper reads the shared activity field, so
 * start must run first in each test. Calls are observed as activities started for result, and
 * dialed drains that queue, so each check sees only what was started since the previous drain.
 */
package com.example.devlaptop.forfaitsdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity as the launcher does and clicks its rows and dialogs as a person would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start and null until then; every helper depends on it.
     */
    private MainActivity activity;

    /** Launches the app's launcher activity, with CALL_PHONE granted beforehand or not. */
    private void start(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // The grant happens before the activity is built because the activity checks
            // CALL_PHONE while starting; without it the activity asks instead, as
            // permissionIsRequestedAndAnswered expects.
            shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume, so anything the activity
        // shows at launch already exists when this returns.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private View row(int position, View recycled) {
        ListView list = activity.findViewById(R.id.list_forfait);
        // The adapter is asked directly instead of the ListView's children, so any position
        // renders without layout; passing an earlier row as recycled exercises view reuse.
        return list.getAdapter().getView(position, recycled, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks a row and returns the dialog it opened, if any. */
    private AlertDialog click(int position) {
        // A dialog can only appear if the row view carries its own click listener, since a
        // ListView item listener is not called for a row that is outside the list.
        row(position, null).performClick();
        // This returns the newest dialog even when the click opened none, such as the startup
        // dialog; callers of rows 0, 1 and 12 ignore it for that reason.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper lets work posted by the button handler run before the test checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The number of the last dial started with request code 1, '#' decoded; null when none. */
    private String dialed() {
        String number = null;
        IntentForResult started;
        // The loop drains the whole queue, so an earlier permission request or store intent is
        // skipped, and a second call returns null unless a new call was started.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_CALL.equals(started.intent.getAction())) {
                // Every call must use request code 1, the same code the permission request uses.
                assertEquals(1, started.requestCode);
                // getSchemeSpecificPart returns the decoded form, so an encoded '#' in the URI
                // comes back as '#'.
                number = started.intent.getData().getSchemeSpecificPart();
            }
        }
        return number;
    }

    private EditText dialogInput(AlertDialog dialog) {
        // AlertDialog puts a view given to setView inside this AppCompat container, so the
        // recharge and call-me dialogs must place their EditText there as the first child.
        return (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    @Test
    public void start() {
        start(true);
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertNotNull(bar.getLogo());

        // No row has been clicked yet, so the newest dialog is the one the activity opens at
        // launch.
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(end.isShowing());
        end.findViewById(R.id.easydj_imgb).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.musicapp", store.getDataString());
    }

    @Test
    public void startDialogStaysOpenOnBack() {
        start(true);
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        // A back press must not close the startup dialog.
        end.onBackPressed();
        assertTrue(end.isShowing());
    }

    @Test
    public void permissionIsRequestedAndAnswered() {
        start(false);
        // Robolectric records the permission request as an intent started for result that carries
        // the requested names in this extra.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE,
                request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);

        String[] permissions = {Manifest.permission.CALL_PHONE};
        // Calling the callback directly lets one test check both answers, each leaving its own
        // toast.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        // The grant comes before the granted answer so that any permission check the activity
        // makes then agrees with it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledPermissionAnswerIsDenied() {
        start(false);
        // Empty arrays mean the request was interrupted, and this must count as a denial.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listShowsOffersAndActions() {
        start(true);
        // This is the expected row order: five actions, then seven offers at positions 5 to 11,
        // then one last action at 12.
        int[] names = {R.string.ff_forfait_title, R.string.ff_credit_title, R.string.ff_add_credit_title,
                R.string.ff_transfer_title, R.string.ff_call_me, R.string.ff_classic_title,
                R.string.ff_premium_title, R.string.ff_gold_title, R.string.ff_decouverte_title,
                R.string.ff_express_title, R.string.ff_advantage_title, R.string.ff_confort_title,
                R.string.ff_my_number};
        ListView list = activity.findViewById(R.id.list_forfait);
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = row(i, null);
            assertEquals(activity.getString(names[i]), text(row, R.id.item_textNom));
            assertFalse(text(row, R.id.item_textDescription).isEmpty());
            assertNotNull(((ImageView) row.findViewById(R.id.item_Icone)).getDrawable());
        }

        // Position 7 is the gold offer; offer rows fill in price, currency, validity label, day
        // count and day label.
        View gold = row(7, null);
        assertEquals(activity.getString(R.string.ff_gold_desc), text(gold, R.id.item_textDescription));
        assertEquals("5000", text(gold, R.id.item_textPrix));
        assertEquals("DJF", text(gold, R.id.textView));
        assertEquals(activity.getString(R.string.str_validite), text(gold, R.id.textView6));
        assertEquals("30", text(gold, R.id.item_textValidite));
        assertEquals(activity.getString(R.string.str_jour), text(gold, R.id.textView7));
    }

    @Test
    public void recycledOfferRowShowsNoPriceOnActionRow() {
        start(true);
        // Offer row 5 is rendered first and handed back as the recycled view for action row 0, so
        // the adapter must blank all five price fields instead of leaving the offer's text.
        View action = row(0, row(5, null));
        assertEquals(activity.getString(R.string.ff_forfait_title), text(action, R.id.item_textNom));
        for (int id : new int[]{R.id.item_textPrix, R.id.textView, R.id.textView6, R.id.item_textValidite, R.id.textView7}) {
            assertEquals("", text(action, id));
        }
    }

    @Test
    public void offerIsConfirmedThenDialed() {
        start(true);
        // Position 8 is the decouverte offer, and its confirmation message must carry both its
        // title and its description.
        AlertDialog confirm = click(8);
        String message = ((TextView) confirm.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains(activity.getString(R.string.ff_decouverte_title)));
        assertTrue(message.contains(activity.getString(R.string.ff_decouvert_desc)));
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        // Cancel must start no call.
        assertNull(dialed());

        press(click(8), DialogInterface.BUTTON_POSITIVE);
        // Nothing was started after the cancel was drained, so this string comes from the OK press
        // alone.
        assertEquals("*164#5*1*1*1#", dialed());
    }

    @Test
    public void withoutPermissionOkDialsNothing() {
        start(false);
        // Without CALL_PHONE, OK on offer row 5 must start no call.
        press(click(5), DialogInterface.BUTTON_POSITIVE);
        assertNull(dialed());
    }

    @Test
    public void myPlanDialsInNewTask() {
        start(true);
        click(0);
        // Row 0 dials with no dialog; its intent is read directly because, with the permission
        // granted, no earlier request is queued.
        Intent dial = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*165#", dial.getData().getSchemeSpecificPart());
        assertTrue((dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void balanceIsDialed() {
        start(true);
        // Row 1 dials at once, with no confirmation.
        click(1);
        assertEquals("*168#", dialed());
    }

    @Test
    public void rechargeDialsTypedCode() {
        start(true);
        AlertDialog recharge = click(2);
        // The typed code goes between the prefix and a closing '#'.
        dialogInput(recharge).setText("123456");
        press(recharge, DialogInterface.BUTTON_POSITIVE);
        assertEquals("*166#123456#", dialed());
    }

    @Test
    public void emptyRechargeDialsEmptyCode() {
        start(true);
        // Empty input is not rejected, so the dial string keeps both '#' with nothing between
        // them.
        press(click(2), DialogInterface.BUTTON_POSITIVE);
        assertEquals("*166##", dialed());
    }

    @Test
    public void transferSavesCodeAndDials() {
        start(true);
        AlertDialog transfer = click(3);
        ((EditText) transfer.findViewById(R.id.txt_transfer_code)).setText("1234");
        ((EditText) transfer.findViewById(R.id.txt_transfer_amount)).setText("500");
        ((EditText) transfer.findViewById(R.id.txt_transfer_destination)).setText("77000000");
        ((CheckBox) transfer.findViewById(R.id.chkSavePwd)).setChecked(true);
        press(transfer, DialogInterface.BUTTON_POSITIVE);
        // Code, amount and destination are joined by '*' after the prefix: 1234, 500 and 77000000
        // give *169#1234*500*77000000#.
        assertEquals("*169#1234*500*77000000#", dialed());

        AlertDialog again = click(3);
        // With the box ticked the code is kept, so reopening the dialog shows it again with the
        // box already ticked.
        assertEquals("1234", ((EditText) again.findViewById(R.id.txt_transfer_code)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.chkSavePwd)).isChecked());
    }

    @Test
    public void transferUntickedClearsSavedCode() {
        start(true);
        SharedPreferences prefs = activity.getSharedPreferences("loginPrefs", 0);
        // This seeds a saved code in loginPrefs as if an earlier transfer had ticked the box; mode
        // 0 is MODE_PRIVATE.
        prefs.edit().putBoolean("saveLogin", true).putString("password", "1234").commit();
        AlertDialog transfer = click(3);
        ((CheckBox) transfer.findViewById(R.id.chkSavePwd)).setChecked(false);
        press(transfer, DialogInterface.BUTTON_POSITIVE);
        // With the box unticked, OK must empty the whole preference file, not just the password.
        assertTrue(prefs.getAll().isEmpty());

        AlertDialog again = click(3);
        assertEquals("", ((EditText) again.findViewById(R.id.txt_transfer_code)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.chkSavePwd)).isChecked());
    }

    @Test
    public void callMeDialsTypedNumber() {
        start(true);
        AlertDialog callMe = click(4);
        dialogInput(callMe).setText("77000000");
        press(callMe, DialogInterface.BUTTON_POSITIVE);
        // The typed number sits between the prefix and the closing '#'.
        assertEquals("*167#77000000#", dialed());
    }

    @Test
    public void myNumberIsDialed() {
        start(true);
        click(12);
        // The last row dials straight away with no dialog.
        assertEquals("*123#", dialed());
    }
}
