/*
 * Shows how much stock of each item came in, went out and remains over a chosen date range. Each
 * date button holds its date twice: as display text in dd/MM/yyyy and as a yyyy-MM-dd tag. The
 * tags are what the fetch sends to wsSoapFunctions.selectStockMovementForMobile. The fetch runs on
 * a worker thread, turns the JSON rows into maps for a SimpleAdapter, and hands the adapter to the
 * list on the UI thread. The check box and both date pickers share one Calendar, so a date picked
 * for one end carries into the other.
 */
package com.talbedor.mobilepos;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockMovementActivity extends AppCompatActivity {
    Button btnToDate;
    Button btnFromDate;
    CheckBox chkChooseDate;
    ListView lstStockMovement;
    TextView labSalesSummary;
    /**
     * Holds one map per returned item, keyed by the names that the adapter binds to row views.
     */
    ArrayList<HashMap<String, String>> arrStockMovement;
    ListAdapter adStockMovement;

    /**
     * Starts at the current date and is changed in place by both date listeners; the check box and
     * both pickers read whatever date was set last.
     */
    Calendar myCalendar = Calendar.getInstance();

    UIHelper uiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_movement);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        uiHelper = new UIHelper(this);

        btnFromDate = findViewById(R.id.btnFromDate);
        btnToDate = findViewById(R.id.btnToDate);
        chkChooseDate = findViewById(R.id.chkChooseDate);
        lstStockMovement = findViewById(R.id.lstStockMovement);
        labSalesSummary = findViewById(R.id.labSalesSummary);

        // Unchecking disables both buttons and sets their tags to empty strings, and the fetch
        // sends those empty strings as the range. Checking enables the buttons and refills them.
        chkChooseDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btnFromDate.setEnabled(isChecked); btnToDate.setEnabled(isChecked);
                if(isChecked==false) {
                    btnFromDate.setText(getString(R.string.from)); btnFromDate.setTag("");
                    btnToDate.setText(getString(R.string.to)); btnToDate.setTag("");
                } else {
                    // Both ends are set from the same shared Calendar, so after re-checking, From
                    // and To are always the same day, whichever was picked last.
                    btnFromDate.setText(String.format("%s: %s", getString(R.string.from), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
                    btnFromDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
                    btnToDate.setText(String.format("%s: %s", getString(R.string.to), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
                    btnToDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
                }
            }
        });

        // Starting state: both ends show the current day and the check box listener has not run
        // yet, so the buttons stay enabled or disabled as the layout declares.
        btnFromDate.setText(String.format("%s: %s", getString(R.string.from), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
        btnFromDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
        btnToDate.setText(String.format("%s: %s", getString(R.string.to), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
        btnToDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
    }

    public void btnGetStockSummary_Click(View view) {
        // The request and JSON parsing run off the UI thread; only setting the adapter is posted
        // back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    uiHelper.showLoadingDialog(getString(R.string.getting_stock_movement), getString(R.string.please_wait));
                    String strResponse;
                    // The range comes from the button tags, not their text, so the server receives
                    // yyyy-MM-dd strings or empty strings.
                    strResponse = wsSoapFunctions.selectStockMovementForMobile(getApplicationContext(), btnFromDate.getTag().toString(), btnToDate.getTag().toString(), 0, clsUser.getUserID(getApplicationContext()));
                    JSONObject objResult = new JSONObject(strResponse);
                    // On a false result the method returns before the row list is replaced, so the
                    // list keeps showing the previous rows under the error dialog.
                    if (objResult.getBoolean("result")==false){
                        uiHelper.dismissLoadingDialog();
                        uiHelper.showErrorMessageDialogOnGuiThread(objResult.getString("error"));
                        return;
                    }
                    JSONArray dtStockMovement = objResult.getJSONArray("dtResultData");
                    //Convert result to array
                    arrStockMovement = new ArrayList<>();
                    for (int i = 0; i < dtStockMovement.length(); i++){
                        JSONObject objDetails = dtStockMovement.getJSONObject(i);
                        HashMap<String, String> mapStockMovement = new HashMap<>();
                        // Only the item name gets a label prefix; the three quantities are passed
                        // through clsCommon's formatter as bare text.
                        mapStockMovement.put("ItemName", String.format("%s: %s", getString(R.string.item_name), objDetails.getString("ItemName")));
                        mapStockMovement.put("QuantityIN", (clsCommon.getMoneyFormattedAutoDecimalPlaces(objDetails.getDouble("QuantityIN"))));
                        mapStockMovement.put("QuantityOut", (clsCommon.getMoneyFormattedAutoDecimalPlaces(objDetails.getDouble("QuantityOut"))));
                        mapStockMovement.put("TotalItemQuantity", (clsCommon.getMoneyFormattedAutoDecimalPlaces(objDetails.getDouble("TotalItemQuantity"))));
                        arrStockMovement.add(mapStockMovement);
                    }
                    // The key array and the view id array pair up by position, so reordering one
                    // without the other puts values in the wrong labels.
                    adStockMovement = new SimpleAdapter(getApplicationContext(), arrStockMovement, R.layout.template_stock_movement,
                            new String[]{"ItemName", "QuantityIN", "QuantityOut", "TotalItemQuantity"},
                            new int[]{R.id.labItemName, R.id.labQuantityIn, R.id.labQuantityOut, R.id.labTotalItemQuantity });

                    // The adapter is built here but attached on the UI thread, because list views
                    // may only be changed from that thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lstStockMovement.setAdapter(adStockMovement);
                        }
                    });

                    // An empty array still attaches an empty adapter, which clears old rows, and
                    // then shows the no-transactions toast.
                    if (dtStockMovement.length()==0)
                        uiHelper.toastLongOnUIThread(getString(R.string.no_transactions_found));
                    // The loading dialog stays up another half second before it is dismissed.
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
    /**
     * Writes the picked day into the shared Calendar, then rewrites only the From button's text
     * and tag.
     */
    DatePickerDialog.OnDateSetListener dateFrom = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            //Update date button
            btnFromDate.setText(String.format("%s: %s", getString(R.string.from), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
            btnFromDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
        }
    };
    /**
     * Mirrors dateFrom but updates the To button; it also moves the shared Calendar, so a later
     * From picker opens in this month.
     */
    DatePickerDialog.OnDateSetListener dateTo = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            //Update date button
            btnToDate.setText(String.format("%s: %s", getString(R.string.to), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
            btnToDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
        }
    };
    /**
     * The picker opens on the Calendar's year and month but always on day 1, so the default start
     * is the first of that month.
     */
    public void btnFromDate_Click(View view) {
        new DatePickerDialog(this, dateFrom,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                1).show(); //Set start date as first day of the month
    }
    /**
     * Unlike the From picker, this one opens on the Calendar's exact day.
     */
    public void btnToDate_Click(View view) {
        new DatePickerDialog(this, dateTo,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Every menu item, including the up arrow enabled in onCreate, just closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
