/*
 * Shows a per-item stock movement summary fetched from a web service for a date range, an optional
 * item and, for admins, a chosen user. onCreate wires up the date buttons and fills the user
 * spinner. Each date button's tag holds the yyyy-MM-dd value sent to the service, while its text
 * shows dd/MM/yyyy. The search button, the clear button and the item picker result all end in
 * getStockSummary. That method runs the request on a worker thread, turns the JSON rows into maps
 * and hands a SimpleAdapter to the list on the UI thread.
 */
package com.talbedor.mobilepos;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockMovementSummaryActivity extends AppCompatActivity {

    /**
     * Rebuilt by each getStockSummary run on the worker thread, then set on lstStockMovement from
     * the UI thread.
     */
    ListAdapter adStockMovement;
    /**
     * One map per returned row, keyed by the same names the adapter binds to the list template
     * labels.
     */
    ArrayList<HashMap<String, String>> arrStockMovement;

    Button btnFromDate;
    Button btnToDate;
    ListView lstStockMovement;
    UIHelper uiHelper;
    CheckBox chkChooseDate;
    LinearLayout rowUser;
    Spinner cboUser;
    /**
     * Backs the user spinner: position 0 is the All entry and position n+1 is the n-th cursor row,
     * so a spinner position indexes straight into this list.
     */
    ArrayList<HashMap<String, String>> arrUsers;

    /**
     * Single calendar shared by both date pickers and the check box handler; picking either date
     * moves it, so re-checking chkChooseDate sets both buttons to the last date picked.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Item filter sent with each request; starts at 0, returns to 0 on clear, and otherwise holds
     * the ID the item picker sent back.
     */
    int intItemIDSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_movement_summary);
        // Shows the Up arrow, which onOptionsItemSelected answers by closing the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        uiHelper = new UIHelper(this);

        btnFromDate = findViewById(R.id.btnFromDate);
        btnToDate = findViewById(R.id.btnToDate);
        chkChooseDate = findViewById(R.id.chkChooseDate);
        lstStockMovement = findViewById(R.id.lstStockMovement);
        rowUser = findViewById(R.id.rowUser);
        cboUser = findViewById(R.id.cboUser);

        //Enable/Disable the date buttons on check changed of chkChooseDate
        chkChooseDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                btnFromDate.setEnabled(isChecked);
                btnToDate.setEnabled(isChecked);

                //If unchecked, clear the dates; otherwise show the selected date again
                if (!isChecked) {
                    btnFromDate.setText(getString(R.string.from));
                    // These empty tags are passed unchanged as both dates by getStockSummary while
                    // the box stays unchecked.
                    btnFromDate.setTag("");
                    btnToDate.setText(getString(R.string.to));
                    btnToDate.setTag("");
                } else {
                    // Both buttons take the same myCalendar value here, not the separate dates
                    // they showed before unchecking.
                    btnFromDate.setText(String.format("%s: %s", getString(R.string.from), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
                    btnFromDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
                    btnToDate.setText(String.format("%s: %s", getString(R.string.to), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
                    btnToDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
                }
            }
        });

        //Set the date
        btnFromDate.setText(String.format("%s: %s", getString(R.string.from), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
        // The tag, not the visible text, is what getStockSummary sends; the two formats differ
        // only in field order and separator.
        btnFromDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
        btnToDate.setText(String.format("%s: %s", getString(R.string.to), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
        btnToDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));

        intItemIDSelected = 0;

        // No summary is loaded here; the list stays empty until a button or the item picker
        // triggers getStockSummary.
        loadUsers();
    }

    void loadUsers() {
        try {
            // Non-admins get no spinner adapter, so cboUser.getCount() stays 0 and
            // getSelectedUserID falls back to clsUser.getUserID.
            boolean blnIsAdmin = clsUser.getMobileUserIsAdmin(StockMovementSummaryActivity.this);

            if (blnIsAdmin == false) {
                // Only the row is disabled; the spinner is left without an adapter.
                rowUser.setEnabled(false);
                return;
            }

            Cursor cursor = clsUser.selectAllUsers(StockMovementSummaryActivity.this);

            arrUsers = new ArrayList<>();

            int intSpinnerIndexToSelect = -1;

            //Add "All" item
            //0 is reserved
            HashMap<String, String> map = new HashMap<String, String>();
            // ID 0 is what getSelectedUserID returns while this first row is selected.
            map.put("UserName", getString(R.string.all_users));
            map.put("UserID", Integer.toString(0));
            arrUsers.add(map);

            while (cursor.moveToNext()) {
                // Stored in the map as text; getSelectedUserID parses it back with
                // Integer.parseInt.
                int intUserID = databaseHelper.getIntFromCursorByColumnName(cursor, "UserID");

                map = new HashMap<String, String>();
                map.put("UserName", databaseHelper.getStringFromCursorByColumnName(cursor, "UserName"));
                map.put("UserID", Integer.toString(intUserID));
                arrUsers.add(map);
                cboUser.setSelection(0);
            }

            cursor.close();

            // Binds UserName and UserID to the two labels of template_users, pairing keys and IDs
            // by position.
            SpinnerAdapter adUsers = new SimpleAdapter(getApplicationContext(), arrUsers,
                    R.layout.template_users,
                    new String[]{
                            "UserName",
                            "UserID"

                    }, new int[]{
                    R.id.labUserName,
                    R.id.labUserID
            });

            cboUser.setAdapter(adUsers);

            // Nothing above changes intSpinnerIndexToSelect, and the All row makes the count at
            // least 1, so the first entry ends up selected.
            if (intSpinnerIndexToSelect == -1 && cboUser.getCount() > 0) {
                //Just select the first one
                intSpinnerIndexToSelect = 0;
            }

            cboUser.setSelection(intSpinnerIndexToSelect);
        } catch (Exception ex) {
            // Any failure reading users goes to an error dialog; this runs on the UI thread, where
            // the non-posting showErrorMessageDialog overload may be called.
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }


    public void btnClearItem_Click(View v) {
        intItemIDSelected = 0;
        getStockSummary();
    }

    public void btnSearchItems_Click(View v) {
        Intent intent;
        intent = new Intent(StockMovementSummaryActivity.this, ItemPickerActivity.class);
        intent.putExtra("FinishAndReturnInfo", true);
        // Request code 0 is the one onActivityResult checks for.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                // A missing extra yields 0, the same value clearing uses, and a new summary is
                // fetched at once.
                intItemIDSelected = data.getIntExtra("ItemIDSelected", 0);
                getStockSummary();
            } catch (Exception ex) {
                ex.printStackTrace();
                uiHelper.showErrorMessageDialog(ex.getMessage());
            }
        }
    }

    public void btnGetStockSummary_Click(View v) {
        getStockSummary();
    }

    int getSelectedUserID() {
        // Non-admins, and admins whose spinner was never filled, are reported as the ID from
        // clsUser.getUserID.
        if (clsUser.getIsAdmin(getApplicationContext()) == false || cboUser.getCount() == 0)
            return clsUser.getUserID(getApplicationContext());

        // Spinner position is the arrUsers index; for example position 0 gives 0 from the All row,
        // and position 2 gives the second user read from the cursor.
        return Integer.parseInt(arrUsers.get(cboUser.getSelectedItemPosition()).get("UserID"));
    }

    void getStockSummary() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Posted to the UI thread by UIHelper, so the dialog may appear just after the
                    // request has started.
                    uiHelper.showLoadingDialog(getString(R.string.getting_stock_movement), getString(R.string.please_wait));

                    // Dates are the button tags in yyyy-MM-dd form, or empty while date selection
                    // is off; the user comes from getSelectedUserID.
                    String strStockMovement = wsSoapFunctions.selectStockMovementForMobile(
                            getApplicationContext(),
                            btnFromDate.getTag().toString(),
                            btnToDate.getTag().toString(),
                            intItemIDSelected,
                            getSelectedUserID()
                    );

                    JSONObject objResult = new JSONObject(strStockMovement);

                    // Returning here leaves the loading dialog open; the error dialog's OK button
                    // dismisses it through UIHelper.
                    if (objResult.getBoolean("result") == false) {
                        //Failed
                        uiHelper.showErrorMessageDialogOnGuiThread(objResult.getString("error"));
                        return;
                    }

                    // Each element must carry ItemName, ItemBarcode, QuantityIN, QuantityOut and
                    // TotalItemQuantity; a missing key throws JSONException and lands in the catch
                    // below.
                    JSONArray dtStockMovement = objResult.getJSONArray("dtResultData");

                    arrStockMovement = new ArrayList<>();

                    for (int i = 0; i < dtStockMovement.length(); i++) {
                        JSONObject objDetails = dtStockMovement.getJSONObject(i);

                        HashMap<String, String> mapStockMovement = new HashMap<String, String>();
                        mapStockMovement.put("ItemName", objDetails.getString("ItemName"));
                        mapStockMovement.put("ItemBarcode", objDetails.getString("ItemBarcode"));
                        // Quantities become formatted strings here so the adapter can bind them
                        // directly to text labels.
                        mapStockMovement.put("QuantityIN", clsCommon.getMoneyFormattedAutoDecimalPlaces(objDetails.getDouble("QuantityIN")));
                        mapStockMovement.put("QuantityOut", clsCommon.getMoneyFormattedAutoDecimalPlaces(objDetails.getDouble("QuantityOut")));
                        mapStockMovement.put("TotalItemQuantity", clsCommon.getMoneyFormattedAutoDecimalPlaces(objDetails.getDouble("TotalItemQuantity")));

                        arrStockMovement.add(mapStockMovement);
                    }

                    // Keys and label IDs pair up by position, so a new column needs both arrays
                    // extended in the same order.
                    adStockMovement = new SimpleAdapter(getApplicationContext(), arrStockMovement,
                            R.layout.template_stock_movement_summary,
                            new String[]{
                                    "ItemName",
                                    "ItemBarcode",
                                    "QuantityIN",
                                    "QuantityOut",
                                    "TotalItemQuantity"

                            }, new int[]{
                            R.id.labItemNameDescription,
                            R.id.labItemBarcodeDetails,
                            R.id.labQuantityIn,
                            R.id.labQuantityOut,
                            R.id.labTotalItemQuantity
                    });

                    // The adapter is fully built on the worker thread, so the UI runnable only
                    // swaps it into the ListView.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lstStockMovement.setAdapter(adStockMovement);
                        }
                    });

                    // With no rows the list is still replaced by an empty adapter, clearing
                    // earlier results, before this toast.
                    if (dtStockMovement.length() == 0)
                        uiHelper.toastLongOnUIThread(getString(R.string.no_transactions_found));

                    //Short pause before dismissing the loading dialog
                    Thread.sleep(500);

                    uiHelper.dismissLoadingDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();

                    uiHelper.dismissLoadingDialog();

                    uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
                }

            }
        }).start();
    }

    public void btnFromDate_Click(View v) {
        // The From picker opens on day 1 of myCalendar's month and year, while the To picker opens
        // on its full date.
        new DatePickerDialog(StockMovementSummaryActivity.this, dateFrom, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), 1).show();
    }

    public void btnToDate_Click(View v) {
        new DatePickerDialog(StockMovementSummaryActivity.this, dateTo, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Updates only the From button but writes into the shared myCalendar, which then becomes the
     * starting point of the To picker.
     */
    DatePickerDialog.OnDateSetListener dateFrom = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            myCalendar.set(Calendar.YEAR, year);
            // monthOfYear is zero-based like Calendar.MONTH, so picking March passes 2 and the
            // formatters print 03.
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            btnFromDate.setText(String.format("%s: %s", getString(R.string.from), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
            btnFromDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
        }

    };

    /**
     * Mirror of dateFrom for the To button; it also moves the shared myCalendar.
     */
    DatePickerDialog.OnDateSetListener dateTo = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            btnToDate.setText(String.format("%s: %s", getString(R.string.to), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
            btnToDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
        }

    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the Up arrow included, finishes the activity.
        finish();
        return true;
    }
}
