/*
 * Shows a list of phone plans and account actions, and tapping a row dials a USSD-style code
 * through the phone app. onCreate shows a blocking dialog, asks for the CALL_PHONE permission,
 * fills the forfaits list with fixed entries and binds that list to the ListView through the inner
 * adapter. The adapter draws each Forfait and routes its click by code: a positive code opens a
 * confirmation dialog, and a negative code runs its own action method. Each action builds a string
 * that starts with '*' and ends with an encoded '#', wraps it in a tel: URI and starts ACTION_CALL
 * only if CALL_PHONE is granted at that moment. The transfer dialog keeps a SharedPreferences file
 * so later runs can prefill the saved code.
 */
package com.example.devlaptop.forfaitsdt;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity owns the forfaits list, and the inner adapter reads that same list by position, so
 * the list must be filled before chargerListView binds it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Holds every row in display order, action entries and plans mixed. The adapter is built on
     * this exact instance, so any change to the list must be followed by notifyDataSetChanged on
     * the adapter.
     */
    private List<Forfait> forfaits = new ArrayList<>();
    /**
     * The call intents below also pass 1 as their request code to startActivityForResult, so their
     * results come back to onActivityResult with this same value.
     */
    static final int PICK_CONTACT_REQUEST = 1;  // The request code

    /**
     * The steps run in a fixed order. The dialog and the permission request are only started here
     * and do not block, so the list is built and shown behind them right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Pour afficher icone dans titre
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);

        // Runs first, so the non-cancelable dialog sits above the list from the very first frame.
        chargerEndMessage();
        verifierPermission();
        chargerForfaits();
        chargerListView();
    }

    /**
     * Inflates endoflive_view and shows it in a dialog. The dialog's image button opens a store
     * listing with an ACTION_VIEW intent.
     */
    private void chargerEndMessage(){
        View promptsView = LayoutInflater.from(this).inflate(R.layout.endoflive_view, null);
        ImageButton easydj_imgb = promptsView.findViewById(R.id.easydj_imgb);
        easydj_imgb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=com.example.musicapp"));
                startActivity(myIntent);
            }
        });

        // setCancelable(false) stops the back key and outside touches from closing the dialog, and
        // the builder adds no buttons, so whatever closes it has to come from the inflated layout
        // itself.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setCancelable(false).setView(promptsView);
        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }

    /**
     * Asks for CALL_PHONE only when it is not already granted. Both branches make the same
     * request, so no rationale is ever shown. The answer arrives later in
     * onRequestPermissionsResult with request code 1.
     */
    private void verifierPermission(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {

                // The rationale branch makes the same request call as the else branch below.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        1);

            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        1);
            }
        }
    }

    /**
     * Only request code 1 is handled, which is the code used by both verifierPermission and
     * voirForfaitUssd. Any other code falls through the switch without doing anything.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            // The result arrays hold one entry, because each request asks for one permission, so
            // index 0 is the CALL_PHONE result.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Shown only after a second live check confirms the grant, so a stale
                        // array value cannot produce this toast.
                        Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();

                    }

                } else {

                    // permission denied
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();

                }
                return;
            }
        }
    }

    /**
     * Acts only on request code 1 with RESULT_OK. It reads the returned Uri, queries it with an
     * empty projection and moves to the first row. It keeps nothing from the cursor and shows
     * nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request it is that we're responding to
        if (requestCode == PICK_CONTACT_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // This line assumes data is non-null whenever resultCode is RESULT_OK.
                Uri contactUri = data.getData();
                String[] projection = new String[0];

                // An empty projection array asks the provider for no columns. The method does
                // nothing further with the cursor it gets back.
                Cursor cursor = getContentResolver()
                        .query(contactUri, projection, null, null, null);
                cursor.moveToFirst();
            }
        }
    }

    /**
     * Codes -1 to -6 mark action rows with a price and validity of 0, and positive codes mark
     * purchasable plans. The code is both the value sent in the dialed string and the key that
     * onClick switches on, so each code must stay unique and must match a case in the adapter.
     */
    private void chargerForfaits(){
        // Price and validity are zero for action rows. getView hides these fields for any code
        // that is not positive.
        forfaits.add(new Forfait(-1, R.drawable.forfait,
                getString(R.string.ff_forfait_title),
                getString(R.string.ff_forfait_desc),0,0));
        forfaits.add(new Forfait(-2, R.drawable.credit ,
                getString(R.string.ff_credit_title),
                getString(R.string.ff_credit_desc),0,0));
        forfaits.add(new Forfait(-3, R.drawable.ajouter,
                getString(R.string.ff_add_credit_title),
                getString(R.string.ff_add_credit_desc),0,0));
        forfaits.add(new Forfait(-4, R.drawable.transfer,
                getString(R.string.ff_transfer_title),
                getString(R.string.ff_transfer_desc),0,0));
        forfaits.add(new Forfait(-5, R.drawable.call_me,
                getString(R.string.ff_call_me),
                getString(R.string.ff_call_me_desc),0,0));

        // For plans, the fifth argument is shown next to "DJF" and the sixth next to the day
        // label. For example, code 1 shows 500 and 30.
        forfaits.add(new Forfait(1, R.drawable.classic,
                getString(R.string.ff_classic_title),
                getString(R.string.ff_classic_desc),500, 30));
        forfaits.add(new Forfait(2, R.drawable.premium,
                getString(R.string.ff_premium_title),
                getString(R.string.ff_premium_desc),2000, 30));
        forfaits.add(new Forfait(3, R.drawable.gold,
                getString(R.string.ff_gold_title),
                getString(R.string.ff_gold_desc),5000, 30));
        // The list is shown in insertion order, not code order, so code 5 appears before code 4
        // here.
        forfaits.add(new Forfait(5, R.drawable.decouverte,
                getString(R.string.ff_decouverte_title),
                getString(R.string.ff_decouvert_desc),500, 3));
        forfaits.add(new Forfait(4, R.drawable.express,
                getString(R.string.ff_express_title),
                getString(R.string.ff_express_desc),100, 1));
        forfaits.add(new Forfait(6, R.drawable.advantage,
                getString(R.string.ff_advantage_title),
                getString(R.string.ff_advantage_desc),1400, 5));
        forfaits.add(new Forfait(7, R.drawable.confort,
                getString(R.string.ff_confort_title),
                getString(R.string.ff_confort_desc),3000, 7));
        // This row is added last, so it appears at the bottom even though its code is -6.
        forfaits.add(new Forfait(-6, R.drawable.what_is_my_number,
                getString(R.string.ff_my_number),
                getString(R.string.ff_my_number_desc),0,0));

    }

    /**
     * Attaches a new ListAdapterEX to list_forfait. This must run after chargerForfaits, because
     * the adapter wraps the forfaits list as it is at that moment.
     */
    private void chargerListView(){
        ArrayAdapter<Forfait> adapter = new ListAdapterEX();
        ListView list = findViewById(R.id.list_forfait);
        list.setAdapter(adapter);
    }

    /**
     * Draws the rows and also holds every dial action. It is an inner class, so it reaches the
     * activity through MainActivity.this for dialogs, preferences, permission checks and starting
     * activities.
     */
    private class ListAdapterEX extends ArrayAdapter<Forfait>{
        /**
         * These three fields are set on each call to transfertCredit and then read by that
         * dialog's OK listener. They stay null until the first transfer dialog opens.
         */
        private SharedPreferences loginPreferences;
        private SharedPreferences.Editor loginPrefsEditor;
        private Boolean saveLogin;

        /**
         * Passes the shared forfaits list straight to ArrayAdapter, so the adapter's count follows
         * that list.
         */
        public ListAdapterEX(){
            super(MainActivity.this, R.layout.item_view, forfaits);
        }

        /**
         * Recycles convertView when one is given, and inflates item_view only when it is null. The
         * row is looked up by position in forfaits, the same list that drives getCount.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View itemView;
            // ListView passes back rows that scrolled off screen. Every field below is therefore
            // written in both branches, or a recycled row would keep the last plan's price.
            if(convertView == null){
                itemView = getLayoutInflater().inflate(R.layout.item_view, parent, false);
            } else {
                itemView = convertView;
            }
            // Declared final so the click listener created below captures this row's Forfait, not
            // whichever row the view is reused for later.
            final Forfait currentForfait = forfaits.get(position);

            ImageView icone = itemView.findViewById(R.id.item_Icone);
            icone.setImageResource(currentForfait.getIdIcone());

            TextView nom = itemView.findViewById(R.id.item_textNom);
            nom.setText(currentForfait.getNom());

            TextView description = itemView.findViewById(R.id.item_textDescription);
            description.setText(currentForfait.getDescription());

            // Uses the code's sign to decide the layout. A positive code shows price, validity and
            // their labels, and zero or a negative code blanks all five views.
            if(currentForfait.getCode()>0) {
                TextView prix = itemView.findViewById(R.id.item_textPrix);
                prix.setText(currentForfait.getPrix() + "");

                TextView validite = itemView.findViewById(R.id.item_textValidite);
                validite.setText(currentForfait.getValidite() + "");

                TextView djf = itemView.findViewById(R.id.textView);
                djf.setText("DJF");

                TextView jour = itemView.findViewById(R.id.textView7);
                jour.setText(MainActivity.this.getText(R.string.str_jour));

                TextView lbl_validite = itemView.findViewById(R.id.textView6);
                lbl_validite.setText(MainActivity.this.getText(R.string.str_validite));
            } else {
                // Writes empty strings instead of hiding the views, so the row keeps its height,
                // and a recycled plan row loses its old values.
                TextView prix = itemView.findViewById(R.id.item_textPrix);
                prix.setText("");

                TextView validite = itemView.findViewById(R.id.item_textValidite);
                validite.setText("");

                TextView djf = itemView.findViewById(R.id.textView);
                djf.setText("");

                TextView jour = itemView.findViewById(R.id.textView7);
                jour.setText("");

                TextView lbl_validite = itemView.findViewById(R.id.textView6);
                lbl_validite.setText("");
            }

            // Replaced on every getView call, so a reused view always dispatches for the Forfait
            // it currently shows.
            itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // A positive code is passed into the purchase string. For example, code 3
                    // becomes part of "*164%233*1*1*1%23" in faireForfait.
                    if(currentForfait.getCode()>0) {
                        faireForfait(currentForfait.getCode(), currentForfait.getNom(), currentForfait.getDescription());
                    } else {
                        // Each negative code from chargerForfaits has its own case. A negative
                        // code with no case here, or a code of 0, makes the tap do nothing.
                        switch (currentForfait.getCode()){
                            case -6:
                                monNumero();
                                break;
                            case -5:
                                appelsMois();
                                break;
                            case -4:
                                transfertCredit();
                                break;
                            case -3:
                                rechargeCredit();
                                break;
                            case -2:
                                voirSolde();
                                break;
                            case -1:
                                voirForfait();
                                break;
                        }
                    }
                }
            });

            return itemView;
        }

        /**
         * Shows transfer_view with three fields and a checkbox. On OK it saves or clears the
         * entered code, then dials "*169", '#', the code, the amount and the destination, with
         * etoile between the last three values and '#' at the end.
         */
        private void transfertCredit(){
            View promptsView = LayoutInflater.from(MainActivity.this).inflate(R.layout.transfer_view, null);
            final EditText txtcode = promptsView.findViewById(R.id.txt_transfer_code);
            final EditText txtamount = promptsView.findViewById(R.id.txt_transfer_amount);
            final EditText txtdestinataire = promptsView.findViewById(R.id.txt_transfer_destination);
            final CheckBox saveLoginCheckBox = promptsView.findViewById(R.id.chkSavePwd);

            // Reloaded on every open, so the prefill reflects the latest OK press. The same editor
            // instance is later used by the OK listener.
            loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
            loginPrefsEditor = loginPreferences.edit();
            saveLogin = loginPreferences.getBoolean("saveLogin", false);
            // Only when the saved flag is true does it restore the stored code and tick the box.
            // Otherwise the fields start empty.
            if (saveLogin == true) {
                txtcode.setText(loginPreferences.getString("password", ""));
                saveLoginCheckBox.setChecked(true);
            }

            // A null listener on the negative button just dismisses the dialog. Nothing is saved
            // or dialed in that case.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this)
                    .setView(promptsView)
                    .setNegativeButton(MainActivity.this.getString(R.string.str_dlg_ko), null)
                    .setPositiveButton(MainActivity.this.getString(R.string.str_dlg_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                // Runs before dialing, so the choice is saved even if the call is
                                // not started. commit writes synchronously on the UI thread.
                                if (saveLoginCheckBox.isChecked()) {
                                    loginPrefsEditor.putBoolean("saveLogin", true);
                                    loginPrefsEditor.putString("password", txtcode.getText().toString());
                                    loginPrefsEditor.commit();
                                } else {
                                    // clear removes every key in "loginPrefs", both the flag and
                                    // the stored code, so the next open starts blank.
                                    loginPrefsEditor.clear();
                                    loginPrefsEditor.commit();
                                }

                            // '#' must be percent-encoded as "%23" inside a tel: URI, or Uri.parse
                            // would treat it as the start of a fragment and cut it from the
                            // number.
                            String numerodiese = Uri.encode("#");
                            String etoile = Uri.encode("*");
                            String uss = "*" + "169";
                            // The EditText contents are joined exactly as typed, with no check for
                            // empty or non-numeric values. An empty field just leaves two
                            // separators next to each other.
                            uss += numerodiese + txtcode.getText() + etoile + txtamount.getText() + etoile +  txtdestinataire.getText() + numerodiese;
                            try {
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + uss));
                                // When permission is missing, nothing happens and no message is
                                // shown. The catch covers failures from building or starting the
                                // intent.
                                if (ContextCompat.checkSelfPermission(MainActivity.this,
                                        Manifest.permission.CALL_PHONE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    MainActivity.this.startActivityForResult(intent, 1);
                                }
                            } catch (Exception e) {
                                // Shown only for an exception. A missing permission skips this
                                // silently.
                                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.str_send_err), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            // create an alert dialog
            AlertDialog alertD = alertDialogBuilder.create();
            alertD.show();
        }

        /**
         * Asks for a number in a dialog built entirely in code and dials "*166", encoded '#', the
         * number and encoded '#'. For example, typing 1234 gives tel:*166%231234%23.
         */
        private void rechargeCredit(){
            final EditText input = new EditText(MainActivity.this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(30,10,30,10);
            input.setLayoutParams(lp);
            input.setTextSize(24);
            input.setGravity(Gravity.CENTER_HORIZONTAL);
            // TYPE_CLASS_NUMBER limits the keyboard to digits. The value can still be empty, and
            // it is then sent as "*166%23%23".
            input.setInputType(InputType.TYPE_CLASS_NUMBER);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(MainActivity.this.getString(R.string.str_in_dlg_title))
                    .setMessage(MainActivity.this.getString(R.string.str_in_dlg_msg))
                    .setView(input)
                    .setNegativeButton(MainActivity.this.getString(R.string.str_dlg_ko), null)
                    .setPositiveButton(MainActivity.this.getString(R.string.str_dlg_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String numerodiese = Uri.encode("#");
                            // Built only when OK is pressed, so it always uses the text at that
                            // moment.
                            String uss = "*" + "166";
                            uss += numerodiese + input.getText() + numerodiese;
                            try {
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + uss));
                                if (ContextCompat.checkSelfPermission(MainActivity.this,
                                        Manifest.permission.CALL_PHONE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    MainActivity.this.startActivityForResult(intent, 1);
                                }
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.str_send_err), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            // create an alert dialog
            AlertDialog alertD = alertDialogBuilder.create();
            alertD.show();
        }

        /**
         * Same flow as rechargeCredit, with different dialog texts and the prefix "*167". For
         * example, typing 5 gives tel:*167%235%23.
         */
        private void appelsMois(){
            final EditText input = new EditText(MainActivity.this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(30,10,30,10);
            input.setLayoutParams(lp);
            input.setTextSize(24);
            input.setGravity(Gravity.CENTER_HORIZONTAL);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(MainActivity.this.getString(R.string.str_in_dlg_call_me_title))
                    .setMessage(MainActivity.this.getString(R.string.str_in_dlg_call_me_desc))
                    .setView(input)
                    .setNegativeButton(MainActivity.this.getString(R.string.str_dlg_ko), null)
                    .setPositiveButton(MainActivity.this.getString(R.string.str_dlg_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String numerodiese = Uri.encode("#");
                            // Only the prefix differs from rechargeCredit. The number stays
                            // between two encoded '#' characters.
                            String uss = "*" + "167";
                            uss += numerodiese + input.getText() + numerodiese;
                            try {
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + uss));
                                if (ContextCompat.checkSelfPermission(MainActivity.this,
                                        Manifest.permission.CALL_PHONE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    MainActivity.this.startActivityForResult(intent, 1);
                                }
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.str_send_err), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            // create an alert dialog
            AlertDialog alertD = alertDialogBuilder.create();
            alertD.show();
        }

        /**
         * Dials tel:*168%23 at once, with no input or confirmation dialog.
         */
        private void voirSolde(){
            String numerodiese = Uri.encode("#");
            String uss = "*" + "168";
            uss += numerodiese;
            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:"+uss));
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    MainActivity.this.startActivityForResult(intent, 1);
                }
            } catch (Exception e){
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.str_send_err), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Dials tel:*123%23 at once. It follows the same permission check and error toast as
         * voirSolde.
         */
        private void monNumero(){
            String numerodiese = Uri.encode("#");
            String uss = "*" + "123";
            uss +=  numerodiese;
            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:"+ uss));
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    MainActivity.this.startActivityForResult(intent, 1);
                }
            } catch (Exception e){
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.str_send_err), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Sends "*165#" through TelephonyManager.sendUssdRequest instead of the dialer, which
         * needs API 26. Replies go to the callback and are only written to the log, so the user
         * sees nothing.
         */
        @RequiresApi(api = Build.VERSION_CODES.O)
        private void voirForfaitUssd(){
            // The request is asynchronous, so the code below runs before the user answers. On a
            // first run the send then meets a missing permission.
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                        Manifest.permission.CALL_PHONE)) {

                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            1);

                } else {

                    // No explanation needed; request the permission
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            1);
                }
            }

            // Uses the activity's TelephonyManager, which sends through the default subscription.
            final TelephonyManager tm = (TelephonyManager) MainActivity.this.getSystemService(Context.TELEPHONY_SERVICE);

            // Passed to sendUssdRequest so the callback methods run on the main thread. Its own
            // handleMessage only logs.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Log.e("ussd",msg.toString());
                }
            };
            // Exactly one of the two methods is called for each request: the reply text on
            // success, or a failure code.
            TelephonyManager.UssdResponseCallback callback = new TelephonyManager.UssdResponseCallback(){
                @Override
                public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                    super.onReceiveUssdResponse(telephonyManager, request, response);
                    Log.e("ussd","Success with response : "+response);
                }

                @Override
                public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                    super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);
                    Log.e("ussd","failed with code " +  Integer.toString(failureCode));
                }
            };
            try{
                String numerodiese = Uri.encode("#");
                String ussd = "*" + "165";
                ussd += numerodiese;
                Log.e("ussd","trying to send ussd request");
                // The ussd string keeps "%23" from Uri.encode rather than a raw '#', because it is
                // built the same way as the tel: strings. Any exception is logged and the method
                // returns.
                tm.sendUssdRequest(ussd,callback,handler);
            }catch (Exception e){
                Log.e("DEBUG",e.toString());
                e.printStackTrace();
            }
        }

        /**
         * Dials tel:*165%23 through ACTION_CALL, unlike voirForfaitUssd, so the reply appears in
         * the system dialer UI.
         */
        private void voirForfait(){
            String number = "*" + "165";
            String numerodiese = Uri.encode("#");
            number += numerodiese;
            try {
                // Only this dial sets FLAG_ACTIVITY_NEW_TASK. The other actions start the call
                // intent without it.
                Intent intent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("tel:" + number));
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    MainActivity.this.startActivityForResult(intent, 1);
                }
            } catch (Exception e){
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.str_send_err), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Confirms the chosen plan by name and description, and dials only on OK. codeForfait is
         * final because the OK listener reads it after this method has returned.
         */
        private void faireForfait(final int codeForfait, String nomForfait, String descForfait){
            AlertDialog alertD = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(MainActivity.this.getString(R.string.str_dlg_title))
                    .setMessage(MainActivity.this.getString(R.string.str_dlg_msg) +" "+ nomForfait + "\n" + descForfait + "?")
                    .setNegativeButton(MainActivity.this.getString(R.string.str_dlg_ko), null)
                    .setPositiveButton(MainActivity.this.getString(R.string.str_dlg_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String numerodiese = Uri.encode("#");
                            String uss = "*" + "164";
                            // The plan code sits between the encoded '#' and the fixed "*1*1*1"
                            // suffix. For example, code 6 gives "*164%236*1*1*1%23".
                            uss += numerodiese + codeForfait + "*1*1*1" + numerodiese;
                            try {
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + uss));
                                if (ContextCompat.checkSelfPermission(MainActivity.this,
                                        Manifest.permission.CALL_PHONE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    MainActivity.this.startActivityForResult(intent, 1);
                                }
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.str_send_err), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).create();
            alertD.show();
        }
    }
}
