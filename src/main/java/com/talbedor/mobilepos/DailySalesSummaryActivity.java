/*
 * Shows sales totals and sale lines for a date range, optionally for one user, and prints them on
 * an ESC/POS printer. onCreate wires the views, sets both date buttons to today and, for admins,
 * fills the user spinner through loadUsers. getDailySalesSummary calls the web service on a worker
 * thread, writes the per-currency totals into labSalesSummary and rebuilds arrSalesSummaryDetails.
 * The list's item click and printSalesSummaryThread both read that list, so they show or print
 * only what the last successful fetch returned. Each date button shows dd/MM/yyyy text and keeps
 * yyyy-MM-dd in its tag for the query, and both date pickers write through the one shared
 * myCalendar.
 */
package com.talbedor.mobilepos;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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

public class DailySalesSummaryActivity extends AppCompatActivity {

    /**
     * Each date button shows its date as text and keeps the yyyy-MM-dd string that
     * getDailySalesSummary sends to the service in its tag, so the tag must be set before any
     * fetch; onCreate sets it at start-up.
     */
    Button btnFromDate, btnToDate;
    CheckBox chkGetInvoiceDetails;
    TextView labSalesSummary;
    ListView lstSalesSummaryDetails;
    /**
     * Row that holds the user spinner; loadUsers disables it for users who are not mobile admins.
     */
    LinearLayout rowUser;
    Spinner cboUser;

    /**
     * A single calendar is shared by onCreate and both date listeners, so the year, month and day
     * of the last pick become the starting point for the next picker, whichever button opens it.
     */
    Calendar myCalendar = Calendar.getInstance();
    UIHelper uiHelper;
    /**
     * arrSalesSummaryDetails stays null until the first successful fetch, is replaced by each
     * later one, and is read by the list click handler and the print thread. arrUsers is built in
     * the same order as the spinner's adapter, so a spinner position indexes straight into it,
     * with the all-users entry at 0.
     */
    ArrayList<HashMap<String,String>> arrSalesSummaryDetails, arrUsers;
    ListAdapter adSalesSummaryDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_sales_summary);

        // The up arrow enabled here is handled by onOptionsItemSelected, which closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.sales_summary));

        uiHelper = new UIHelper(this);

        btnFromDate = findViewById(R.id.btnFromDate);
        btnToDate = findViewById(R.id.btnToDate);
        chkGetInvoiceDetails = findViewById(R.id.chkGetInvoiceDetails);
        lstSalesSummaryDetails = findViewById(R.id.lstSalesSummaryDetails);
        labSalesSummary = findViewById(R.id.labSalesSummary);
        rowUser = findViewById(R.id.rowUser);
        cboUser = findViewById(R.id.cboUser);

        // Only mobile admins can open a listed sale; for other users the list gets no click
        // listener at all.
        if (clsUser.getMobileUserIsAdmin(this)) {
            lstSalesSummaryDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String strTransactionType;
                    int intTransactionNumber;
                    Intent intentInvoice;

                    // The clicked position indexes arrSalesSummaryDetails directly because that
                    // same list backs the adapter set in getDailySalesSummary.
                    strTransactionType = arrSalesSummaryDetails.get(position).get("InvoiceType");
                    // InvoiceNumber is stored as the string the service returned, so it must parse
                    // as an int or the click throws.
                    intTransactionNumber = Integer.parseInt(arrSalesSummaryDetails.get(position).get("InvoiceNumber"));

                    // Only rows of type SI open the invoice screen, in edit mode with the number
                    // and type passed as extras; a click on any other type does nothing.
                    if (strTransactionType.equals("SI")) {
                        intentInvoice = new Intent(DailySalesSummaryActivity.this, InvoiceActivity.class);
                        intentInvoice.putExtra("EditInvoice", "1");
                        intentInvoice.putExtra("InvoiceNumber", intTransactionNumber);
                        intentInvoice.putExtra("InvoiceType", strTransactionType);
                        startActivity(intentInvoice);
                    }
                }
            });
        }

        // Both buttons start on today's date, with dd/MM/yyyy for the label and yyyy-MM-dd for the
        // tag. Locale.US makes SimpleDateFormat write ASCII digits whatever the device locale, so
        // the tag stays a plain date string for the service.
        btnFromDate.setText(String.format("%s: %s", getString(R.string.from), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
        btnFromDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
        btnToDate.setText(String.format("%s: %s", getString(R.string.to), new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime())));
        btnToDate.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));

        // Runs after rowUser and cboUser have been looked up, since it uses both.
        loadUsers();
    }

    /**
     * Fills the spinner for admins with an all-users entry followed by each row from
     * clsUser.selectAllUsers, and preselects the logged-in user when found. Any exception is
     * printed and shown in an error dialog.
     */
    void loadUsers () {

        try {

            // If user is not admin
            if (!clsUser.getMobileUserIsAdmin(this)) {
                // disable all users box
                rowUser.setEnabled(false);

                // return
                return;
            }

            Cursor cursor;
            HashMap<String,String> map;
            int intUserID = 0;
            int intSpinnerIndexToSelect = -1;

            // The cursor starts before its first row, so the moveToNext loop below visits each row
            // once.
            cursor = clsUser.selectAllUsers(this);

            // Init array
            arrUsers = new ArrayList<HashMap<String,String>>();

            // Add Everybody
            map = new HashMap<String,String>();
            map.put("UserName", getString(R.string.all_users));
            // UserID 0 stands for all users; getSelectedUserID sends it to the service when this
            // entry is picked.
            map.put("UserID", Integer.toString(0));
            arrUsers.add(map);

            // intPosition is increased before each row is added, so the cursor rows sit at spinner
            // positions 1 to n. For example, if the logged-in user is the third row,
            // intSpinnerIndexToSelect becomes 3.
            int intPosition = 0;
            while (cursor.moveToNext()) {
                intPosition ++;
                intUserID = databaseHelper.getIntFromCursorByColumnName(cursor, "UserID");

                map = new HashMap<String,String>();
                map.put("UserName", databaseHelper.getStringFromCursorByColumnName(cursor, "UserName"));
                map.put("UserID", Integer.toString(intUserID));
                arrUsers.add(map);

                // If users need to match
                // The index counts the all users entry, which is row 0
                if (clsUser.getUserID(this) == intUserID) {
                    intSpinnerIndexToSelect = intPosition;
                }
            }

            // Close and free
            cursor.close();

            // Add the array to the spinner
            SpinnerAdapter adapter = new SimpleAdapter(
                    this.getApplicationContext(),
                    arrUsers,
                    R.layout.template_users,
                    new String[]{"UserName", "UserID"},
                    new int[]{R.id.labUserName, R.id.labUserID});
            // The adapter maps each entry's UserName and UserID onto the two labels of
            // template_users in arrUsers order; the all-users entry means the count is at least 1,
            // so the fallback below always finds index 0.
            cboUser.setAdapter(adapter);

            // If nothing selected yet
            if (intSpinnerIndexToSelect == -1) {
                // If the spinner has a count
                if (cboUser.getCount() > 0) {
                    // The logged-in user was not in the list, so the all-users entry is selected.
                    intSpinnerIndexToSelect = 0;
                }
            }

            // Select the user
            cboUser.setSelection(intSpinnerIndexToSelect);


        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    /**
     * Printing runs on its own thread so that building bitmaps and the printer connection stay off
     * the main thread; printSalesSummaryThread opens and closes its dialogs through uiHelper.
     */
    public void btnPrintSalesSummary_Click(View view) {
        new Thread(new Runnable() {
            public void run() {
                printSalesSummaryThread();
            }
        }).start();
    }

    /**
     * Builds one formatted-text string for EscPosPrinter and prints it in a single call. Each line
     * is drawn as a bitmap by clsPrinterFunctions.createTextBitmap, hex-encoded and wrapped in a
     * left-aligned [L]<img> tag. It needs a prior fetch: with no rows it shows a snackbar and
     * returns before any loading dialog is opened.
     */
    void printSalesSummaryThread() {
        double dblTotal;
        String strTempText, strTextToPrint;
        EscPosPrinter printer = null;

        // If no data
        if (arrSalesSummaryDetails == null || arrSalesSummaryDetails.size() == 0) {
            // show error and return
            uiHelper.snackBarShort(lstSalesSummaryDetails, getString(R.string.nothing_to_print), 0, null);
            return;
        }

        // Any failure while building or printing lands in the catch, which disconnects a printer
        // that was opened and shows the message.
        try {
            // show loading message
            uiHelper.showLoadingDialog(getString(R.string.printing), getString(R.string.please_wait));

            // init printer
            printer = clsPrinterFunctions.initEscPosPrinterDefault();

            // If printer was found
            if (printer != null) {

                //---------------------------
                // Declare and init common vars
                //---------------------------
                final String strNewLine = "\n";
                // The equals rule closes the slip, and the dash rule follows each sale row.
                final String strEquals = "==================================================";
                final String strDashes = "--------------------------------------------------";
                strTextToPrint = "";
                dblTotal = 0;


                //---------------------------
                // Add Heading
                //---------------------------
                strTempText = String.format("%s:", getString(R.string.sales_summary));
                // Every line, this heading included, reaches the printer as an image, so the
                // printer only draws pixels and the text does not go through its built-in
                // character set.
                strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";


                //---------------------------
                // Add date
                //---------------------------
                strTempText = String.format("%s: %s\n", getString(R.string.statement_date), clsCommon.getCurrentDateFormatted("dd/MM/yyyy HH:mm"));
                // The printed date is the current time of printing, not the date range that was
                // queried.
                strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";


                //---------------------------
                // Add a linebreak
                //---------------------------
                strTempText = strNewLine;
                strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";


                //---------------------------
                // Add invoices
                //---------------------------
                for (int intCntr = 0; intCntr < arrSalesSummaryDetails.size(); ++ intCntr) {
                    try {

                        // show client
                        strTempText = arrSalesSummaryDetails.get(intCntr).get("InvoiceNumberTypeClient");
                        strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                        // invoice type text
                        strTempText = String.format("%s: %s", getString(R.string.invoice), arrSalesSummaryDetails.get(intCntr).get("InvoiceTypeText"));
                        strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                        // invoice date
                        strTempText = String.format("%s: %s", getString(R.string.date), arrSalesSummaryDetails.get(intCntr).get("InvoiceDate"));
                        strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                        // item name
                        strTempText = String.format("%s: %s", getString(R.string.item_name), arrSalesSummaryDetails.get(intCntr).get("ItemName"));
                        strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                        // item quantity
                        strTempText = String.format("%s: %s", getString(R.string.quantity), arrSalesSummaryDetails.get(intCntr).get("ItemQuantity"));
                        strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                        // item total
                        strTempText = String.format("%s: %s", getString(R.string.total), arrSalesSummaryDetails.get(intCntr).get("ItemTotal"));
                        strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                        // Increment total
                        dblTotal += clsCommon.parseDouble(arrSalesSummaryDetails.get(intCntr).get("ItemTotalAmount"));

                        //---------------------------
                        // Add line
                        //---------------------------
                        strTempText = strDashes + strNewLine;
                        strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";


                    }catch(Exception e){
                        throw e;
                    }
                }



                // The totals block is copied from the label text set by the last fetch, so the
                // slip repeats the totals shown on screen.
                strTempText = labSalesSummary.getText().toString();
                strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
                //---------------------------
                // Add to printing
                //---------------------------
                // Print who printed
                strTempText = String.format("%s: %s", getString(R.string.printed_by), clsUser.getUserName(this));
                strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
                strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strNewLine)) + "</img>\n";
                strTextToPrint = strTextToPrint + "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strEquals)) + "</img>\n";


                //---------------------------
                // Print text and disconnect
                //---------------------------
                printer.printFormattedText(strTextToPrint, 2000);
                printer.disconnectPrinter();


            }else {
                // A null printer means none was found, so the loading dialog is simply closed with
                // no message.
                uiHelper.dismissLoadingDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed print still closes the printer connection.
            if (printer != null) printer.disconnectPrinter();
            uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
        } finally {
            // The loading dialog is closed on every path, after either success or failure.
            uiHelper.dismissLoadingDialog();
        }
    }

    public void btnGetDailySalesSummary_Click(View view) {
        getDailySalesSummary();
    }

    /**
     * Non-admins get their own ID. Admins get the UserID of the chosen spinner entry, 0 for all
     * users, but only once loadUsers has filled the spinner; with an empty spinner they also get
     * their own ID.
     */
    int getSelectedUserID () {
        int intUserID = clsUser.getUserID(this.getApplicationContext());

        // If user is admin
        if (clsUser.getIsAdmin(this.getApplicationContext())) {
            // If users have been loaded
            if (cboUser.getCount() > 0) {
                // The spinner position indexes arrUsers because both share one order.
                intUserID = Integer.parseInt(arrUsers.get(cboUser.getSelectedItemPosition()).get("UserID"));
            }
        }

        return intUserID;
    }

    /**
     * Fetches the summary on a worker thread and touches views only through runOnUiThread. The
     * service returns a JSON string whose boolean result field gates the rest; on false its error
     * text is shown and nothing on screen changes. Otherwise dsResultData supplies dtSalesSummary
     * for the totals label and dtSalesDetails for the list.
     */
    void getDailySalesSummary () {

        new Thread(new Runnable() {
            public void run() {

                final String strInvoicePaymentAmount = "InvoicePaymentAmount";
                final String strCurrentBalance = "CurrentBalance";
                final String strInvoiceDate = "InvoiceDate";
                final String strInvoiceTypeText = "InvoiceTypeText";
                final String strInvoiceCurrencySymbol = "InvoiceCurrencySymbol";
                final String strItemName = "ItemName";
                final String strClientName = "ClientName";

                double dblTransactionsAmount;
                String strFinal;
                String result;
                JSONObject objRet, dsResultData, objTransactionDetails;
                JSONArray dtHeader, dtDetails;
                HashMap<String,String> mapTransactionDetails;


                // The call passes both tag dates, a fixed true, the details checkbox state and
                // getSelectedUserID(). A failure in the call, in JSON parsing or from a missing
                // key lands in the catch, which closes the dialog and shows the message.
                try{

                    //---------------------------
                    // Show loading message
                    //---------------------------
                    uiHelper.showLoadingDialog(getString(R.string.getting_daily_sales), getString(R.string.please_wait));


                    //---------------------------
                    // Call web service
                    //---------------------------
                    result = wsSoapFunctions.selectDailySalesSummaryForMobile(
                            getApplicationContext(),
                            btnFromDate.getTag().toString(),
                            btnToDate.getTag().toString(),
                            true,
                            chkGetInvoiceDetails.isChecked(),
                            getSelectedUserID());


                    // Put returned string into a JSON object
                    objRet = new JSONObject(result);

                    // If there was any errors
                    if (!objRet.getBoolean("result")) {
                        // The dialog is closed before the error is shown, and the return skips the
                        // label and list updates, so the previous results stay on screen.
                        uiHelper.dismissLoadingDialog();
                        uiHelper.showErrorMessageDialogOnGuiThread(objRet.getString("error"));
                        return;
                    }


                    //---------------------------
                    // Fill text box that shows statement
                    //---------------------------
                    // Init variables
                    strFinal = "";
                    dsResultData = objRet.getJSONObject("dsResultData");
                    dtHeader = dsResultData.getJSONArray("dtSalesSummary");

                    // If no data
                    if (dtHeader.length() == 0) {
                        // An empty header table still replaces the label, with the no-transactions
                        // text.
                        strFinal = getString(R.string.no_transactions_found);
                    }
                    // Else, some transactions were found
                    else {
                        // Each header row carries four amounts, each with its own currency field,
                        // and only non-zero amounts add a line of label, currency and amount. For
                        // example, a row with sales 150, returns 0, discount 0 and payments 100
                        // adds only a sales line and a payments line.
                        for (int intCntr = 0; intCntr < dtHeader.length(); intCntr ++) {

                            // Set current invoice
                            JSONObject objInvoice = dtHeader.getJSONObject(intCntr);

                            dblTransactionsAmount = objInvoice.getDouble("TotalSalesAmount");
                            if (dblTransactionsAmount != 0) {
                                strFinal = strFinal + String.format("%s %s: %s\n", getString(R.string.total_sales), objInvoice.getString("TotalSalesCurrency"), clsCommon.getMoneyFormattedAutoDecimalPlaces(dblTransactionsAmount));
                            }

                            dblTransactionsAmount = objInvoice.getDouble("TotalReturnSalesAmount");
                            if (dblTransactionsAmount != 0) {
                                strFinal = strFinal + String.format("%s %s: %s\n", getString(R.string.total_return), objInvoice.getString("TotalReturnSalesCurrency"), clsCommon.getMoneyFormattedAutoDecimalPlaces(dblTransactionsAmount));
                            }

                            dblTransactionsAmount = objInvoice.getDouble("TotalDiscountAmount");
                            if (dblTransactionsAmount != 0) {
                                strFinal = strFinal + String.format("%s %s: %s\n", getString(R.string.total_sale_discount), objInvoice.getString("TotalDiscountCurrency"), clsCommon.getMoneyFormattedAutoDecimalPlaces(dblTransactionsAmount));
                            }

                            dblTransactionsAmount = objInvoice.getDouble("TotalPaymentsAmount");
                            if (dblTransactionsAmount != 0) {
                                strFinal = strFinal + String.format("%s %s: %s\n", getString(R.string.total_payments), objInvoice.getString("TotalPaymentsCurrency"), clsCommon.getMoneyFormattedAutoDecimalPlaces(dblTransactionsAmount));
                            }
                        }
                    }


                    // Create a copy of strFinal that is final so it can be used in runOnUiThread();
                    final String strSummaryFinal = strFinal;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            labSalesSummary.setText(strSummaryFinal);
                        }
                    });


                    //---------------------------
                    // Set up ListView for summary details
                    //---------------------------
                    dtDetails = dsResultData.getJSONArray("dtSalesDetails");
                    // A new list is built instead of clearing the old one, and the field is
                    // reassigned here on the worker thread before the new adapter reaches the
                    // list.
                    arrSalesSummaryDetails = new ArrayList<HashMap<String, String>>();

                    for (int intCntr = 0; intCntr < dtDetails.length(); intCntr ++) {
                        objTransactionDetails = dtDetails.getJSONObject(intCntr);

                        mapTransactionDetails = new HashMap<String,String>();
                        // The combined heading reads type text # number / client name; it is the
                        // first line shown in the list and the first line printed for each row.
                        mapTransactionDetails.put("InvoiceNumberTypeClient", String.format("%s # %s / %s", objTransactionDetails.getString(strInvoiceTypeText), objTransactionDetails.getString("InvoiceNumber"), objTransactionDetails.getString(strClientName)));
                        mapTransactionDetails.put("InvoiceNumber", objTransactionDetails.getString("InvoiceNumber"));
                        mapTransactionDetails.put("InvoiceType", objTransactionDetails.getString("InvoiceType"));
                        mapTransactionDetails.put(strInvoiceDate, objTransactionDetails.getString(strInvoiceDate));

                        mapTransactionDetails.put(strItemName, objTransactionDetails.getString(strItemName));
                        // The quantity also goes through the money formatter, so it gets the same
                        // automatic decimal places as the amounts.
                        mapTransactionDetails.put("ItemQuantity", clsCommon.getMoneyFormattedAutoDecimalPlaces(objTransactionDetails.getDouble("ItemQuantity")));
                        mapTransactionDetails.put("ItemTotal", String.format("%s %s", clsCommon.getMoneyFormattedAutoDecimalPlaces(objTransactionDetails.getDouble("ItemTotal")), objTransactionDetails.getString(strInvoiceCurrencySymbol)));

                        mapTransactionDetails.put(strInvoiceTypeText, objTransactionDetails.getString(strInvoiceTypeText));
                        // ItemTotal is stored twice: formatted with the currency symbol for
                        // display, and as the raw string for the printing total.
                        mapTransactionDetails.put("ItemTotalAmount", objTransactionDetails.getString("ItemTotal"));

                        mapTransactionDetails.put(strInvoicePaymentAmount, String.format("%s %s", clsCommon.getMoneyFormattedAutoDecimalPlaces(objTransactionDetails.getDouble(strInvoicePaymentAmount)), objTransactionDetails.getString(strInvoiceCurrencySymbol)));
                        mapTransactionDetails.put(strCurrentBalance, String.format("%s %s", clsCommon.getMoneyFormattedAutoDecimalPlaces(objTransactionDetails.getDouble(strCurrentBalance)), objTransactionDetails.getString(strInvoiceCurrencySymbol)));

                        // Add current transaction to array
                        arrSalesSummaryDetails.add(mapTransactionDetails);
                    }

                    // Set Adapter
                    adSalesSummaryDetails = new SimpleAdapter(
                            getApplicationContext(),
                            arrSalesSummaryDetails,
                            R.layout.template_sales_summary,
                            new String[] {"InvoiceNumberTypeClient", strInvoiceDate, strItemName, "ItemQuantity", "ItemTotal", strInvoicePaymentAmount, strCurrentBalance},
                            new int[] {R.id.labInvoiceNumberTypeClient, R.id.labInvoiceDate, R.id.labItemName, R.id.labItemQuantity, R.id.labItemTotal, R.id.labInvoicePaymentAmount, R.id.labCurrentBalance});


                    // Set the adapter
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The adapter is swapped on the main thread. Its key and view-id
                            // arrays pair up by index, so a new column needs an entry at the same
                            // position in both.
                            lstSalesSummaryDetails.setAdapter(adSalesSummaryDetails);
                        }
                    });


                    // If no data
                    if (dtDetails.length() == 0) {
                        // With an empty details table the empty adapter above still clears the old
                        // rows, and this toast explains the empty list.
                        uiHelper.toastLongOnUIThread(getString(R.string.no_transactions_found));
                    }


                    // Sleep a bit and hide message
                    Thread.sleep(500);
                    uiHelper.dismissLoadingDialog();
                } catch (Exception e) {
                    e.printStackTrace();

                    // hide message
                    uiHelper.dismissLoadingDialog();

                    uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Both listeners write the picked year, month and day into the shared myCalendar and then
     * refresh their own button's text and tag. DatePicker's zero-based month matches
     * Calendar.MONTH, so it is stored unchanged.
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

    public void btnFromDate_Click(View view) {
        // The from picker opens on the year and month held in myCalendar but on day 1, while the
        // to picker below keeps the calendar's day.
        new DatePickerDialog(this, dateFrom, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), 1).show();
    }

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

    public void btnToDate_Click(View view) {
        new DatePickerDialog(this, dateTo, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Any options item, the up arrow included, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

}
