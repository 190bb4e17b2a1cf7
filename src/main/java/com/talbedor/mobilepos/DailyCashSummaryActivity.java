/*
 * Fetches a cash summary for a date range from a SOAP web service, shows per-currency cash totals
 * and optional transaction rows, and prints them on an ESC/POS printer. onCreate sets both date
 * buttons to today: each button's text holds the dd/MM/yyyy form for display and its tag holds the
 * yyyy-MM-dd form, and only the tags are sent to the service. getCashSummary runs on a background
 * thread and fills labCashSummary and arrCashSummaryDetails. The print thread reads those same two
 * fields, so printing only has rows after a fetch with the details box checked. Both date
 * listeners write to one shared Calendar.
 */
package com.talbedor.mobilepos;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyCashSummaryActivity extends AppCompatActivity {

    Button btnFromDate;
    Button btnToDate;
    CheckBox chkGetTransactionsDetails;
    TextView labCashSummary;
    ListView lstCashSummaryDetails;
    Spinner cboUser;
    LinearLayout rowUser;
    /**
     * Shared by both date listeners and both picker dialogs, so choosing a To date also moves the
     * year and month that the From picker opens on.
     */
    Calendar myCalendar = Calendar.getInstance();
    UIHelper uiHelper;

    /**
     * Spinner positions map one-to-one onto this list. Entry 0 is the all-users choice with UserID
     * "0". The list stays null when loadUsers returns early for a non-admin.
     */
    ArrayList<HashMap<String, String>> arrUsers;
    /**
     * Assigned a new list by the fetch thread when details are requested, and replaced with an
     * empty list on the UI thread otherwise. The print thread reads it. Each map carries the
     * display strings bound by the list template, plus ItemTotalAmount, the raw total.
     */
    ArrayList<HashMap<String, String>> arrCashSummaryDetails;
    ListAdapter adCashSummaryDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_cash_summary);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.cash_summary));
        uiHelper = new UIHelper(this);

        btnFromDate = findViewById(R.id.btnFromDate);
        btnToDate = findViewById(R.id.btnToDate);
        chkGetTransactionsDetails = findViewById(R.id.chkGetTransactionsDetails);
        lstCashSummaryDetails = findViewById(R.id.lstCashSummaryDetails);
        labCashSummary = findViewById(R.id.labCashSummary);
        rowUser = findViewById(R.id.rowUser);
        cboUser = findViewById(R.id.cboUser);

        // The visible text uses dd/MM/yyyy, while the tag holds yyyy-MM-dd; getCashSummary sends
        // only the tag.
        btnFromDate.setText(String.format("%s: %s", getString(R.string.from), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
        btnFromDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));

        btnToDate.setText(String.format("%s: %s", getString(R.string.to), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
        btnToDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));

        loadUsers();
    }

    void loadUsers() {
        try {
            // For a non-admin the spinner never gets an adapter, so its count stays 0 and
            // getSelectedUserID falls back to the logged-in user's own ID.
            if (!clsUser.getMobileUserIsAdmin(this)) {
                rowUser.setEnabled(false);
                return;
            }

            Cursor c = clsUser.selectAllUsers(this);

            arrUsers = new ArrayList<HashMap<String, String>>();

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("UserName", getString(R.string.all_users));
            map.put("UserID", Integer.toString(0));
            arrUsers.add(map);

            // i is incremented before use, so it matches the arrUsers position after the all-users
            // entry: the first cursor row gets index 1, the second index 2. The index is -1 if the
            // logged-in user is not among the rows.
            int intSpinnerIndexToSelect = -1;
            for (int i = 0; c.moveToNext(); ) {
                i++;
                int intUserID = databaseHelper.getIntFromCursorByColumnName(c, "UserID");
                map = new HashMap<String, String>();
                map.put("UserName", databaseHelper.getStringFromCursorByColumnName(c, "UserName"));
                map.put("UserID", Integer.toString(intUserID));
                arrUsers.add(map);

                // Preselects the logged-in user when that user appears in the cursor.
                if (clsUser.getUserID(this) == intUserID) {
                    intSpinnerIndexToSelect = i;
                }
            }
            c.close();

            SpinnerAdapter adapter = new SimpleAdapter(getApplicationContext(), arrUsers, R.layout.template_users,
                    new String[]{"UserName", "UserID"}, new int[]{R.id.labUserName, R.id.labUserID});
            cboUser.setAdapter(adapter);
            // The all-users entry is always present, so the count is at least 1 here; an unmatched
            // user therefore ends on index 0, which means all users.
            if (intSpinnerIndexToSelect == -1 && cboUser.getCount() > 0) {
                intSpinnerIndexToSelect = 0;
            }
            cboUser.setSelection(intSpinnerIndexToSelect);

        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * Connecting to the printer and sending data block, so the work runs on a new thread rather
     * than the UI thread.
     */
    public void btnPrintCashSummary_Click(View view) {
        new Thread(new Runnable() {
            public void run() {
                printCashSummaryThread();
            }
        }).start();
    }

    /**
     * Runs on a worker thread. The list is empty or null when there has been no fetch yet, when
     * details were unchecked (the list was replaced with an empty one), or when the service
     * returned no detail rows.
     */
    private void printCashSummaryThread() {
        if (arrCashSummaryDetails == null || arrCashSummaryDetails.size() == 0) {
            uiHelper.snackBarShort(lstCashSummaryDetails, getString(R.string.nothing_to_print), 0, null);
            return;
        }

        EscPosPrinter printer = null;
        try {
            uiHelper.showLoadingDialog(getString(R.string.printing), getString(R.string.please_wait));

            // A null printer ends the job quietly; the finally block dismisses the loading dialog
            // a second time on this path.
            printer = clsPrinterFunctions.initEscPosPrinterDefault();
            if (printer == null) {
                uiHelper.dismissLoadingDialog();
                return;
            }

            double dblCashTotal;
            dblCashTotal = 0;
            String strEquals, strDashes;
            strEquals = "==================================================";
            strDashes = "--------------------------------------------------";
            String strTextToPrint = "";
            String strTempText = "";

            strTempText = String.format("%s:", getString(R.string.cash_summary));
            // Each text line is rendered to a bitmap and embedded as a hex-encoded <img> tag with
            // [L] left alignment, so the printer receives images rather than characters. The same
            // pattern repeats for every line below.
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
            strTempText = String.format("%s: %s\n", getString(R.string.statement_date), clsCommon.getCurrentDateFormatted("dd/MM/yyyy HH:mm"));
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
            strTempText = "\n";
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

            // Each detail row prints its item name, date and formatted amount with currency
            // symbol, followed by a dashed separator.
            for (int i = 0; i < arrCashSummaryDetails.size(); i++) {

                strTempText = String.format("%s", arrCashSummaryDetails.get(i).get("ItemName"));
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
                strTempText = String.format("%s: %s", getString(R.string.date), arrCashSummaryDetails.get(i).get("InvoiceDate"));
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
                strTempText = String.format("%s: %s", getString(R.string.payment_amount), arrCashSummaryDetails.get(i).get("ItemTotal"));
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                dblCashTotal += clsCommon.parseDouble(arrCashSummaryDetails.get(i).get("ItemTotalAmount"));

                strTempText = strDashes + "\n";
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
            }

            // The footer reuses the on-screen summary label text, so the printed totals are
            // whatever the last fetch displayed, one line per currency.
            strTempText = labCashSummary.getText().toString();
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
            strTempText = String.format("%s: %s", getString(R.string.printed_by), clsUser.getUserName(this));
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap("\n")) + "</img>\n";//printer space

            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strEquals)) + "</img>\n";

            printer.printFormattedText(strTextToPrint, 2000);
            printer.disconnectPrinter();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed print still closes the printer connection.
            if (printer != null) printer.disconnectPrinter();
            uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
        } finally {
            // Runs on every path, so the loading dialog closes after a success, a failure or the
            // early return.
            uiHelper.dismissLoadingDialog();
        }

    }

    public void btnGetCashSummary_Click(View v) {
        getCashSummary();
    }

    /**
     * Returns the spinner's UserID when the admin check passes and the spinner has items; choosing
     * all users gives 0. Otherwise it returns the logged-in user's ID. It is called from the fetch
     * thread.
     */
    int getSelectedUserID() {
        if (clsUser.getIsAdmin(getApplicationContext()) && cboUser.getCount() > 0)
            return Integer.parseInt(arrUsers.get(cboUser.getSelectedItemPosition()).get("UserID"));
        else
            return clsUser.getUserID(getApplicationContext());
    }

    private void getCashSummary() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    uiHelper.showLoadingDialog(getString(R.string.getting_cash_summary), getString(R.string.please_wait));
                    // Sends the From and To tags, the details flag and the selected user ID. The
                    // reply is JSON with a boolean "result", an "error" text and a "dsResultData"
                    // object holding the tables.
                    String response = wsSoapFunctions.selectCashSummaryForMobile(getApplicationContext()
                            , btnFromDate.getTag().toString(), btnToDate.getTag().toString()
                            , chkGetTransactionsDetails.isChecked()
                            , getSelectedUserID());
                    JSONObject objResult = new JSONObject(response);
                    // On a service-side failure the dialog is dismissed and the error text is
                    // shown. The label and the list keep their previous contents.
                    if (!objResult.getBoolean("result")) {
                        uiHelper.dismissLoadingDialog();
                        uiHelper.showErrorMessageDialogOnGuiThread(objResult.getString("error"));
                        return;
                    }
                    String strSummary = "";
                    JSONObject dsResultData = objResult.getJSONObject("dsResultData");
                    JSONArray dtCashSummary = dsResultData.getJSONArray("dtCashSummary");
                    // Each dtCashSummary row is one currency. Two rows produce two lines in the
                    // form total cash, currency symbol, amount, each ending in a newline. An empty
                    // table shows the no-transactions text instead.
                    if (dtCashSummary.length() == 0) {
                        strSummary = getString(R.string.no_transactions_found);
                    } else {
                        for (int i = 0; i < dtCashSummary.length(); i++) {

                            JSONObject objSummary = dtCashSummary.getJSONObject(i);
                            double dblTransactionsAmount = objSummary.getDouble("CashAmount");
                            strSummary += String.format("%s %s: %s\n", getString(R.string.total_cash), objSummary.getString("CashAmountCurrencySymbol"), clsCommon.getMoneyFormattedAutoDecimalPlaces(dblTransactionsAmount));
                        }
                    }

                    // The anonymous Runnable can only capture an effectively final local, so the
                    // built string is copied first.
                    String strSummaryFinal = strSummary;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            labCashSummary.setText(strSummaryFinal);
                        }
                    });

                    // The checkbox is read again at this point, not when the request was sent, to
                    // decide whether dtCashDetails is parsed.
                    if (chkGetTransactionsDetails.isChecked()) {

                        JSONArray dtCashDetails = dsResultData.getJSONArray("dtCashDetails");

                        arrCashSummaryDetails = new ArrayList<>();

                        for (int i = 0; i < dtCashDetails.length(); i++) {
                            JSONObject objDetails = dtCashDetails.getJSONObject(i);

                            HashMap<String, String> mapTransactionDetails = new HashMap<String, String>();

                            // The shared sales-summary row template binds five views, so the
                            // invoice number is filled with an empty string and the quantity with
                            // "-" to keep every bound view populated.
                            mapTransactionDetails.put("InvoiceNumberTypeClient", "");
                            mapTransactionDetails.put("InvoiceType", objDetails.getString("InvoiceType"));
                            mapTransactionDetails.put("InvoiceDate", objDetails.getString("InvoiceDate"));
                            mapTransactionDetails.put("ItemName", objDetails.getString("ItemName"));
                            mapTransactionDetails.put("ItemQuantity", "-");
                            // ItemTotal is the display string with the formatted amount before the
                            // currency symbol. ItemTotalAmount keeps the service's raw value as a
                            // string for later parsing.
                            mapTransactionDetails.put("ItemTotal", String.format("%s %s", clsCommon.getMoneyFormattedAutoDecimalPlaces(objDetails.getDouble("ItemTotal")),objDetails.getString("InvoiceCurrencySymbol")));
                            mapTransactionDetails.put("ItemTotalAmount", objDetails.getString("ItemTotal"));

                            arrCashSummaryDetails.add(mapTransactionDetails);
                        }

                        // The adapter is built on the worker thread but set on the UI thread,
                        // because views may only be touched there.
                        adCashSummaryDetails = new SimpleAdapter(
                                getApplicationContext(),
                                arrCashSummaryDetails,
                                R.layout.template_sales_summary,
                                new String[]{"InvoiceNumberTypeClient", "InvoiceDate", "ItemName", "ItemQuantity", "ItemTotal"},
                                new int[]{R.id.labInvoiceNumberTypeClient, R.id.labInvoiceDate, R.id.labItemName, R.id.labItemQuantity, R.id.labItemTotal});
                        runOnUiThread(new Runnable() {
                            public void run() {

                                lstCashSummaryDetails.setAdapter(adCashSummaryDetails);
                            }
                        });


                        // An empty details table still installs an adapter over an empty list,
                        // which clears old rows, and then shows a toast.
                        if (dtCashDetails.length() == 0) {
                            uiHelper.toastLongOnUIThread(getString(R.string.no_transactions_found));
                        }

                    } else {
                        // Without details, the list is emptied on the UI thread so stale rows are
                        // neither shown nor printed.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                arrCashSummaryDetails = new ArrayList<>();
                                lstCashSummaryDetails.setAdapter(null);
                            }
                        });
                    }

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
     * Writes the picked date into the shared calendar, then rebuilds the From button's display
     * text and request tag from it.
     */
    DatePickerDialog.OnDateSetListener dateFrom = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            btnFromDate.setText(String.format("%s: %s", getString(R.string.from), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
            btnFromDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
        }

    };

    /**
     * Same as dateFrom, but it updates the To button. Both listeners mutate the same calendar.
     */
    DatePickerDialog.OnDateSetListener dateTo = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            btnToDate.setText(String.format("%s: %s", getString(R.string.to), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
            btnToDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
        }

    };

    /**
     * The From picker opens on day 1 of the calendar's current month, while the To picker opens on
     * the calendar's day.
     */
    public void btnFromDate_Click(View v) {
        new DatePickerDialog(this, dateFrom, myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH), 1).show();
    }

    public void btnToDate_Click(View v) {
        new DatePickerDialog(this, dateTo, myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Every menu item, including the up arrow enabled in onCreate, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
