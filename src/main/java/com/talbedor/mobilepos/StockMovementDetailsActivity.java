/*
 * Shows the stock movement history of one item, picked through ItemPickerActivity, with an
 * optional date range and, for admin users, an optional user filter. onCreate wires the views and
 * date listeners, fills the user spinner and opens the item picker at once. The picker's reply
 * reaches onActivityResult, which stores the item ID and calls getStockMovementDetails. That
 * method calls the web service on a background thread and builds one map per row, with a totals
 * row at index 0. It then measures column widths and, on the UI thread, sizes the header, list and
 * table and sets an adapter that applies the same widths to every row.
 */
package com.talbedor.mobilepos;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockMovementDetailsActivity extends AppCompatActivity {
    /**
     * One calendar serves both date pickers, so a date picked for "from" also becomes the starting
     * point of the "to" picker, and the reverse.
     */
    Calendar myCalendar;
    DatePickerDialog.OnDateSetListener dateFrom, dateTo;

    UIHelper uiHelper;

    Button btnFromDate, btnToDate;
    CheckBox chkChooseDate;
    ListView lstStockMovement;
    LinearLayout rowUser;
    Spinner cboUser;
    ListAdapter adStockMovementDetails;
    /**
     * arrUsers stays null for non-admin users because loadUsers returns before creating it;
     * getStockMovementDetails then sends user ID 0.
     */
    ArrayList<HashMap<String, String>> arrStockMovementDetails, arrUsers;
    LinearLayout layStockMovementTable;

    TextView labItemName;
    /**
     * Sent to the web service as the item filter; btnClearItem_Click resets it to 0 and the picker
     * result replaces it.
     */
    int intItemIDSelected;

    /**
     * The five column arrays are parallel: index c in each describes the same column. Adding or
     * reordering a column means changing all five, and CLIENT_COLUMN_INDEX must still point at
     * "ClientName".
     */
    private static final String[] COLUMN_KEYS = {
            "InvoiceDate",
            "ClientName",
            "ItemPrice",
            "ItemQuantity",
            "InvoiceNumber",
            "InvoiceTypeText",
            "CurrentQuantity"
    };
    private static final int[] ROW_VIEW_IDS = {
            R.id.labMovementDate,
            R.id.labClient,
            R.id.labPrice,
            R.id.labQuantity,
            R.id.labInvoiceNo,
            R.id.labMovementType,
            R.id.labCurrentQuantity
    };
    private static final int[] HEADER_VIEW_IDS = {
            R.id.hdrDate,
            R.id.hdrClient,
            R.id.hdrPrice,
            R.id.hdrQty,
            R.id.hdrInvoiceNo,
            R.id.hdrType,
            R.id.hdrCurrentQty
    };
    private static final int[] HEADER_TEXT_IDS = {
            R.string.date,
            R.string.customer,
            R.string.price,
            R.string.qty,
            R.string.invoice_number,
            R.string.type,
            R.string.current_qty
    };
    /**
     * Only the price column (index 2) is measured with the bold row paint in
     * calculateColumnWidths.
     */
    private static final boolean[] COLUMN_IS_BOLD = {
            false,
            false,
            true,
            false,
            false,
            false,
            false
    };
    /**
     * The padding and extra space are added together per cell, giving a 16dp margin on top of the
     * widest measured text.
     */
    private static final int CLIENT_COLUMN_INDEX = 1;
    private static final float CELL_HORIZONTAL_PADDING_DP = 10f;
    private static final float CELL_EXTRA_SPACE_DP = 6f;
    private static final float CLIENT_MAX_WIDTH_DP = 220f;
    private static final float ROW_TEXT_SIZE_SP = 13f;
    private static final float HEADER_TEXT_SIZE_SP = 12f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_movement_details);
        // The up arrow is handled by onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        uiHelper = new UIHelper(this);

        myCalendar = Calendar.getInstance();

        // Initialize variables.
        btnFromDate = findViewById(R.id.btnFromDate);
        btnToDate = findViewById(R.id.btnToDate);
        chkChooseDate = findViewById(R.id.chkChooseDate);
        lstStockMovement = findViewById(R.id.lstStockMovement);
        rowUser = findViewById(R.id.rowUser);
        cboUser = findViewById(R.id.cboUser);
        layStockMovementTable = findViewById(R.id.layStockMovementTable);

        labItemName = findViewById(R.id.labItemName);

        // The date buttons' tags carry the filter sent to the web service: an empty string when
        // the box is unchecked, or a yyyy-MM-dd date when it is checked. Checking fills both
        // buttons with the calendar's current date.
        chkChooseDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                btnFromDate.setEnabled(isChecked);
                btnToDate.setEnabled(isChecked);

                if(!isChecked){
                    btnFromDate.setText(getString(R.string.from));
                    btnFromDate.setTag("");

                    btnToDate.setText(getString(R.string.to));
                    btnToDate.setTag("");
                }
                else{
                    setDateButtonValue(btnFromDate, myCalendar.getTime());
                    setDateButtonValue(btnToDate, myCalendar.getTime());
                }
            }
        });
        chkChooseDate.setChecked(false);

        intItemIDSelected = 0;

        dateFrom = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The picked date is written into the shared calendar first, so the next picker
                // that opens starts from it.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                setDateButtonValue(btnFromDate, myCalendar.getTime());

            }
        };

        dateTo = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                setDateButtonValue(btnToDate, myCalendar.getTime());

            }
        };

        // Users load before the picker opens, so the spinner is filled by the time the first query
        // reads its selection.
        loadUsers();
        searchItems();

    }

    /**
     * The visible text uses dd/MM/yyyy after a "from" or "to" prefix, while the tag keeps
     * yyyy-MM-dd for the service. The prefix is chosen by comparing the button with btnFromDate by
     * identity.
     */
    private void setDateButtonValue(Button button, Date date) {
        button.setText(String.format(Locale.US,"%s: %s",
                button == btnFromDate ? getString(R.string.from) : getString(R.string.to),
                (new SimpleDateFormat("dd/MM/yyyy", Locale.US)).format(date)
        ));
        button.setTag((new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(date));
    }

    /**
     * Non-admin users get a disabled user row and an empty spinner. Admins get an "all users"
     * entry with ID "0" first, then one entry per user from the local database. IDs are stored as
     * strings and parsed back in getStockMovementDetails.
     */
    void loadUsers(){
        try{

            // Returning here leaves arrUsers null; the query code relies on that null check to
            // fall back to user ID 0.
            if (!clsUser.getMobileUserIsAdmin(this)) {
                rowUser.setEnabled(false);
                return;
            }

            Cursor curUsers = clsUser.selectAllUsers(this);

            arrUsers = new ArrayList<>();
            HashMap<String, String> hashMapUser;

            hashMapUser = new HashMap<>();
            hashMapUser.put("UserName", getString(R.string.all_users));
            hashMapUser.put("UserID", "0");

            arrUsers.add(hashMapUser);

            int intUserID;
            while (curUsers.moveToNext()) {
                intUserID = databaseHelper.getIntFromCursorByColumnName(curUsers, "UserID");

                hashMapUser = new HashMap<>();
                hashMapUser.put("UserName", databaseHelper.getStringFromCursorByColumnName(curUsers, "UserName"));
                hashMapUser.put("UserID", Integer.toString(intUserID));

                arrUsers.add(hashMapUser);

            }

            curUsers.close();

            SimpleAdapter adUsers = new SimpleAdapter(getApplicationContext(), arrUsers, R.layout.template_users,
                    new String[] {"UserName", "UserID"},
                    new int[] {R.id.labUserName, R.id.labUserID});

            cboUser.setAdapter(adUsers);

            // Position 0 is always the "all users" entry added above, so admins start unfiltered.
            if(cboUser.getCount() > 0) {
                cboUser.setSelection(0);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * The query runs on its own thread, so the label changes right away, before the new rows
     * arrive.
     */
    public void btnClearItem_Click(View v){
        intItemIDSelected = 0;
        getStockMovementDetails();
        labItemName.setText((getString(R.string.choose_item)));
    }

    public void btnSearchItems_Click(View v){
        searchItems();
    }

    /**
     * Request code 0 is the one onActivityResult checks; the extra asks the picker to finish and
     * return the chosen item.
     */
    void searchItems(){
        Intent intentChooseItem=new Intent(this, ItemPickerActivity.class);
        intentChooseItem.putExtra("FinishAndReturnInfo", true);
        startActivityForResult(intentChooseItem, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty reply changes nothing, so the previous item and table
        // stay on screen.
        if (requestCode == 0){
            if (resultCode == RESULT_OK && data != null){
                try
                {
                    // A missing extra gives 0, the same value that clearing the item uses.
                    intItemIDSelected = data.getIntExtra("ItemIDSelected", 0);
                    labItemName.setText(data.getStringExtra("ItemNameSelected"));

                    getStockMovementDetails();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    uiHelper.showErrorMessageDialog(ex.getMessage());
                }
            }
        }
    }

    public void btnGetStockSummary_Click(View v){
        getStockMovementDetails();
    }

    /**
     * The network call and JSON parsing run on a new thread, and only the adapter and layout
     * changes are posted to the UI thread. Any exception, including a missing JSON key or a bad
     * number, closes the loading dialog and shows its message. The table is then left as it was.
     */
    void getStockMovementDetails(){
        new Thread(new Runnable() {
            public void run() {
                try{
                    uiHelper.showLoadingDialog(getString(R.string.getting_stock_movement), getString(R.string.please_wait));

                    int intUserIDSelected = 0;
                    // Guards against the non-admin case (arrUsers null) and against no selection,
                    // where the spinner reports position -1.
                    if (arrUsers != null &&
                            cboUser.getSelectedItemPosition() >= 0 &&
                            cboUser.getSelectedItemPosition() < arrUsers.size()) {
                        intUserIDSelected = Integer.parseInt(arrUsers.get(cboUser.getSelectedItemPosition()).get("UserID"));
                    }

                    String strWSResponse = wsSoapFunctions.selectStockMovementDetailsForMobile(getApplicationContext(), intItemIDSelected, intUserIDSelected, 0,
                            btnFromDate.getTag().toString(),
                            btnToDate.getTag().toString());
                    // The reply is expected to hold a boolean "result"; on success "dsResultData"
                    // carries "dtStockMovementDetails" and "dtStockTotalSummary", and on failure
                    // "error" carries the message.
                    JSONObject objWSResponse = new JSONObject(strWSResponse);

                    if(objWSResponse.getBoolean("result") == true){

                        JSONObject objData = objWSResponse.getJSONObject("dsResultData");
                        HashMap<String,String> hashMapStockMovementDetails;

                        arrStockMovementDetails = new ArrayList<>();

                        JSONArray arrStockMovementDetailsWS = objData.getJSONArray("dtStockMovementDetails");

                        JSONArray arrStockTotalSummaryWS = objData.getJSONArray("dtStockTotalSummary");

                        JSONObject objWSStockMovementDetails;
                        for (int i = 0; i < arrStockMovementDetailsWS.length(); i++) {
                            objWSStockMovementDetails = arrStockMovementDetailsWS.getJSONObject(i);

                            hashMapStockMovementDetails = new HashMap<>();
                            hashMapStockMovementDetails.put("InvoiceDate",objWSStockMovementDetails.getString("InvoiceDate"));
                            hashMapStockMovementDetails.put("ClientName",objWSStockMovementDetails.getString("ClientName"));
                            // Price and currency symbol are joined with a space, e.g. "12.50" and
                            // "$" give "12.50 $".
                            hashMapStockMovementDetails.put("ItemPrice",String.format("%s %s", objWSStockMovementDetails.getString("ItemPrice"), objWSStockMovementDetails.getString("CurrencySymbol")));
                            hashMapStockMovementDetails.put("InvoiceNumber", objWSStockMovementDetails.getString("InvoiceNumber"));
                            hashMapStockMovementDetails.put("InvoiceTypeText", objWSStockMovementDetails.getString("InvoiceTypeText"));
                            hashMapStockMovementDetails.put("ItemQuantity", objWSStockMovementDetails.getString("ItemQuantity"));

                            // The quantity is parsed and re-formatted rather than shown as sent; a
                            // non-numeric value throws and ends in the error dialog.
                            double dblCurrentQuantityByLine = Double.parseDouble(objWSStockMovementDetails.getString("CurrentQuantity"));
                            hashMapStockMovementDetails.put("CurrentQuantity", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblCurrentQuantityByLine));

                            //Add to dict list.
                            arrStockMovementDetails.add(hashMapStockMovementDetails);
                        }

                        //Total summary
                        JSONObject objWSStockTotalSummary;

                        // The summary array must hold at least one object, or getJSONObject(0)
                        // throws and no table is shown.
                        objWSStockTotalSummary = arrStockTotalSummaryWS.getJSONObject(0);

                        hashMapStockMovementDetails = new HashMap<>();
                        // The totals row puts its label and the warehouse name on two lines in the
                        // date column and leaves every other cell empty except the current
                        // quantity.
                        hashMapStockMovementDetails.put("InvoiceDate", String.format("%s:\n%s",getString(R.string.total_quantity_in), objWSStockTotalSummary.getString("DefaultWarehouseName")));
                        hashMapStockMovementDetails.put("ClientName", "");
                        hashMapStockMovementDetails.put("ItemPrice", "");
                        hashMapStockMovementDetails.put("InvoiceNumber", "");
                        hashMapStockMovementDetails.put("InvoiceTypeText", "");
                        hashMapStockMovementDetails.put("ItemQuantity", "");
                        hashMapStockMovementDetails.put("CurrentQuantity", clsCommon.getMoneyFormattedAutoDecimalPlaces(objWSStockTotalSummary.getDouble("TotalItemQuantityInDefaultWarehouse")));
                        // Inserted at index 0 so the total appears above the movement lines.
                        arrStockMovementDetails.add(0, hashMapStockMovementDetails);

                        // Widths are computed once per result. The same array sizes both the
                        // header and every row, which keeps the columns aligned.
                        final int[] columnWidths = calculateColumnWidths(arrStockMovementDetails);
                        adStockMovementDetails = new AutoWidthAdapter(getApplicationContext(), arrStockMovementDetails, R.layout.template_stock_movement_details,
                                COLUMN_KEYS, ROW_VIEW_IDS, columnWidths);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyColumnWidthsToHeader(columnWidths);
                                lstStockMovement.setAdapter(adStockMovementDetails);
                            }
                        });

                        // The totals row is still shown when there are no movement lines; the
                        // toast only says the detail list is empty.
                        if (arrStockMovementDetailsWS.length() == 0) {
                            uiHelper.toastLongOnUIThread(getString(R.string.no_transactions_found));
                        }

                        uiHelper.dismissLoadingDialog();
                    }
                    else{
                        uiHelper.dismissLoadingDialog();

                        uiHelper.showErrorMessageDialogOnGuiThread(objWSResponse.getString("error"));
                    }

                }
                catch (Exception ex){
                    ex.printStackTrace();
                    uiHelper.dismissLoadingDialog();

                    uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Each column starts at the width of its header text in bold 12sp. It grows to the widest row
     * value, measured in 13sp and bold only for price, then adds the 16dp margin and rounds up. At
     * density 2 the margin is 32px, so a widest value of 150.3px gives 182.3px and a width of 183.
     * The client column is capped at 220dp, 440px at that density.
     */
    private int[] calculateColumnWidths(List<HashMap<String, String>> data) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float rowTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, ROW_TEXT_SIZE_SP, dm);
        float headerTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, HEADER_TEXT_SIZE_SP, dm);
        float extraSpacePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CELL_HORIZONTAL_PADDING_DP + CELL_EXTRA_SPACE_DP, dm);
        float clientMaxWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CLIENT_MAX_WIDTH_DP, dm);

        TextPaint headerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setTextSize(headerTextSizePx);
        headerPaint.setTypeface(Typeface.DEFAULT_BOLD);

        TextPaint normalPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        normalPaint.setTextSize(rowTextSizePx);
        normalPaint.setTypeface(Typeface.DEFAULT);

        TextPaint boldPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        boldPaint.setTextSize(rowTextSizePx);
        boldPaint.setTypeface(Typeface.DEFAULT_BOLD);

        int[] widths = new int[COLUMN_KEYS.length];
        for (int c = 0; c < COLUMN_KEYS.length; c++) {
            TextPaint rowPaint = COLUMN_IS_BOLD[c] ? boldPaint : normalPaint;
            float maxPx = headerPaint.measureText(getString(HEADER_TEXT_IDS[c]));

            for (Map<String, String> item : data) {
                String value = item.get(COLUMN_KEYS[c]);
                // Empty cells, such as the blank cells of the totals row, are skipped so they
                // never widen a column; null covers a key missing from the map.
                if (value == null || value.length() == 0) {
                    continue;
                }

                float valuePx = rowPaint.measureText(value);
                if (valuePx > maxPx) {
                    maxPx = valuePx;
                }
            }

            maxPx += extraSpacePx;

            // The cap is applied after the margin is added, so a long client name can never make
            // the column wider than the cap, padding included.
            if (c == CLIENT_COLUMN_INDEX && maxPx > clientMaxWidthPx) {
                maxPx = clientMaxWidthPx;
            }

            widths[c] = (int) Math.ceil(maxPx);
        }
        return widths;
    }

    /**
     * Each header cell gets its column width, and the list and table container get the sum. The
     * list is then exactly as wide as the header, e.g. widths of 100, 183 and 90 give 373px.
     */
    private void applyColumnWidthsToHeader(int[] columnWidths) {
        int totalWidth = 0;
        for (int c = 0; c < HEADER_VIEW_IDS.length; c++) {
            View headerView = findViewById(HEADER_VIEW_IDS[c]);
            setViewWidth(headerView, columnWidths[c]);
            totalWidth += columnWidths[c];
        }

        setViewWidth(lstStockMovement, totalWidth);
        setViewWidth(layStockMovementTable, totalWidth);
    }

    /**
     * Views without layout params are left untouched. setLayoutParams is only called when the
     * width really changes, so rows that are already sized request no new layout.
     */
    private static void setViewWidth(View view, int width) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.width != width) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    /**
     * SimpleAdapter binds the text, then this subclass forces each cell to its column width.
     * Because this runs on every getView, recycled rows also get the widths of the current result.
     */
    private static class AutoWidthAdapter extends SimpleAdapter {
        private final int[] viewIds;
        private final int[] columnWidths;

        AutoWidthAdapter(Context context, List<? extends Map<String, ?>> data,
                int resource, String[] from, int[] to, int[] columnWidths) {
            super(context, data, resource, from, to);
            this.viewIds = to;
            this.columnWidths = columnWidths;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            for (int c = 0; c < viewIds.length; c++) {
                TextView cell = row.findViewById(viewIds[c]);
                setViewWidth(cell, columnWidths[c]);
            }
            return row;
        }
    }

    /**
     * The "from" picker opens on day 1 of the calendar's month, while the "to" picker opens on the
     * calendar's current day.
     */
    public void btnFromDate_Click(View v){
        new DatePickerDialog(StockMovementDetailsActivity.this, dateFrom, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                1).show();
    }

    public void btnToDate_Click(View v){
        new DatePickerDialog(StockMovementDetailsActivity.this, dateTo, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Every menu item, not only the up arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
