/*
 * Shows one customer's statement of account from a web service, optionally limited to a chosen
 * date range, and lets the user open sales invoices, delete receipt vouchers, print the statement
 * or export it to a shared PDF. loadStateOfAccount runs on a worker thread, turns the JSON rows
 * into string maps in arrStateOfAccount and posts a new adapter to the list. Printing, PDF export
 * and item clicks all read that same list, and export also reads strCurrencySymbol and the two
 * date fields. The customer extra must be read before the first load, because the title, the
 * request and every later action use it.
 */
package com.talbedor.mobilepos;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StateOfAccountDetailsActivity extends AppCompatActivity {
    ListView lstStateOfAccountDetails;
    UIHelper uiHelper;
    clsClient customer;
    /**
     * One map per statement row, keyed by names such as TransactionDate, TransactionType,
     * TransactionAmount and TransactionBalanceByLine. Each load assigns a new list rather than
     * editing the old one, so code holding the previous reference still sees a complete set of
     * rows.
     */
    ArrayList<HashMap<String, String>> arrStateOfAccount;
    SimpleAdapter adStateOfAccount;
    /**
     * Set from the server's strCurrencySymbol on each successful load. It is appended after every
     * formatted amount and passed to the PDF export.
     */
    String strCurrencySymbol = "";
    /**
     * Raw dtResultData array from the last successful response; loadStateOfAccount reads its rows
     * from here.
     */
    JSONArray arrStateOfAccountJSON;
    /**
     * Both dates start as empty strings and are sent unchanged to the web service and the PDF
     * header until the date range dialog sets them.
     */
    String strFromDateSelected;
    String strToDateSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_state_of_account_details);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        uiHelper = new UIHelper(this);

        SwipeRefreshLayout swipe = findViewById(R.id.swipeRefreshLayout);
        // loadStateOfAccount returns at once because it starts its own thread, so the refresh
        // spinner is cleared immediately and the loading dialog shows the actual progress.
        swipe.setOnRefreshListener(() -> {
            loadStateOfAccount();
            swipe.setRefreshing(false);
        });

        lstStateOfAccountDetails = findViewById(R.id.lstStateOfAccountDetails);

        //Printing FAB
        FloatingActionButton fabPrintStateOfAccount = findViewById(R.id.fabPrintStateOfAccount);
        fabPrintStateOfAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Printing connects to the printer and sends data, both of which block, so it runs
                // off the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        printStateOfAccount();
                    }
                }).start();
            }
        });

        // Export the statement to a PDF document.
        FloatingActionButton fabExportPdf = findViewById(R.id.fabExportPdf);
        fabExportPdf.setOnClickListener(v -> exportStateOfAccountToPdf());

        // The caller must pass a serializable clsClient under the "customer" extra; the title, the
        // first load and all later actions dereference it.
        customer = (clsClient) getIntent().getSerializableExtra("customer");

        getSupportActionBar().setTitle(String.format("%s: %s", getString(R.string.state_of_account), customer.getClientName()));

        // Clearing both dates first makes the initial request carry no date range.
        strFromDateSelected = "";
        strToDateSelected = "";
        loadStateOfAccount();

        // The position indexes arrStateOfAccount directly, which lines up because the adapter was
        // built on that same list. SI rows open InvoiceActivity in edit mode with the number and
        // type, RV rows go to delete confirmation, and any other type does nothing.
        lstStateOfAccountDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String strTransactionType = arrStateOfAccount.get(position).get("TransactionType");
                int intTransactionNumber = Integer.parseInt(arrStateOfAccount.get(position).get("TransactionNumber"));
                if (strTransactionType.equals("SI")) {
                    Intent intent = new Intent(StateOfAccountDetailsActivity.this, InvoiceActivity.class);
                    intent.putExtra("EditInvoice", "1");
                    intent.putExtra("InvoiceNumber", intTransactionNumber);
                    intent.putExtra("InvoiceType", strTransactionType);
                    startActivity(intent);
                } else if (strTransactionType.equals("RV")) {
                    //This is a receipt voucher...allow delete
                    confirmDeleteTransaction(intTransactionNumber);
                }
            }
        });

        //Show dialog to filter date range
        FloatingActionButton fabFilter = findViewById(R.id.fabFilterDateRange);
        fabFilter.setOnClickListener(v -> {
            DateRangeDialogFragment dialog = DateRangeDialogFragment.newInstance();
            // The listener stores both chosen dates before reloading, so the request and any later
            // PDF export use the new range.
            dialog.setOnRangeSelectedListener((strFromDate, strToDate) -> {
                strFromDateSelected = strFromDate;
                strToDateSelected = strToDate;

                //reload list with new date filter
                loadStateOfAccount();
            });

            dialog.show(getSupportFragmentManager(), "date_range");
        });


    }

    /**
     * The permission check comes before any dialog, so a user without payment-edit rights only
     * sees a snackbar. The dialog cannot be cancelled by touching outside it; the No button has no
     * listener and simply closes it.
     */
    void confirmDeleteTransaction(int intTransactionNumber) {
        if (!clsUser.getMobileUserCanEditPayment(StateOfAccountDetailsActivity.this)) {
            uiHelper.snackBarShort(lstStateOfAccountDetails, getString(R.string.not_allowed_to_delete_transaction), 0, null);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.delete_transaction));
        builder.setMessage(getString(R.string.confirm_delete_transaction));
        builder.setNegativeButton(getString(R.string.no), null);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete call goes over the network, so it runs on its own thread. The reply
                // is JSON with a boolean "result" and, on failure, an "error" message that is
                // shown in a dialog.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            String response;
                            JSONObject objResult;
                            String strTransactionType;

                            //Delete the receipt voucher
                            if (intTransactionNumber != 0) {
                                uiHelper.showLoadingDialog(getString(R.string.please_wait_while_deleting_invoice), getString(R.string.loading));

                                strTransactionType = "RV";
                                response = wsSoapFunctions.deleteTransactionForMobile(getApplicationContext(), intTransactionNumber, strTransactionType);
                                objResult = new JSONObject(response);

                                if (!objResult.getBoolean("result")) {
                                    uiHelper.dismissLoadingDialog();
                                    uiHelper.showErrorMessageDialogOnGuiThread(objResult.getString("error"));
                                    return;
                                }

                                uiHelper.dismissLoadingDialog();
                                Thread.sleep(200);

                                uiHelper.snackBarShortOnUIThread(lstStateOfAccountDetails, getString(R.string.transaction_deleted), 0, null);

                                //Reload the state of account
                                loadStateOfAccount();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            uiHelper.dismissLoadingDialog();
                            uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
                        }
                    }
                }).start();
            }
        });

        builder.show();
    }

    /**
     * Builds one ESC/POS formatted string in which every printed line is first drawn into a bitmap
     * by clsPrinterFunctions.createTextBitmap. Each bitmap is embedded as hexadecimal inside a
     * left-aligned [L]<img> tag. A single printFormattedText call then sends the header, one block
     * per row, and the footer.
     */
    void printStateOfAccount(){
        // An unloaded or empty statement stops here, before any printer connection is attempted.
        if (arrStateOfAccount == null || arrStateOfAccount.size() == 0) {
            uiHelper.snackBarShort(lstStateOfAccountDetails, getString(R.string.nothing_to_print), 0, null);
            return;
        }

        EscPosPrinter printer = null;
        try{
            uiHelper.showLoadingDialog(getString(R.string.printing), getString(R.string.please_wait));

            //Init the default printer connection;
            printer = clsPrinterFunctions.initEscPosPrinterDefault();

            if (printer != null) {
                // Both separator strings are fifty characters wide. The equals line closes the
                // whole printout, and the dashes follow each row.
                String strEquals = "==================================================";
                String strDashes = "--------------------------------------------------";
                String strTempText = "";
                String strTextToPrint = "";
                String strTransactionType;

                //-- Print the header
                strTempText = String.format("%s:", getString(R.string.state_of_account));
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                strTempText = String.format("%s: %s", getString(R.string.customer), customer.getClientName());
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                strTempText = String.format("%s: %s", getString(R.string.acc_number), customer.getAccountNumber());
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                // The statement date is the device's current time. The trailing newline inside the
                // text adds a blank line within that same bitmap.
                strTempText = String.format("%s: %s\n", getString(R.string.statement_date), clsCommon.getCurrentDateFormatted("dd/MM/yyyy HH:mm"));
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                strTempText = "\n";
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                //-- Print each row of the transactions
                for (int i = 0; i < arrStateOfAccount.size(); i++) {
                    // Types were already trimmed and upper-cased during loading; upper-casing
                    // again keeps the comparisons below case-insensitive.
                    strTransactionType = arrStateOfAccount.get(i).get("TransactionType").toUpperCase();

                    // BALANCE and BFB rows print a single summary line; every other type
                    // prints four lines: date, description, amount and running balance.
                    if (strTransactionType.equals("BALANCE")) {
                        //--Print the balance
                        strTempText = String.format("%s\t\t\t%s",
                                getString(R.string.balance),
                                arrStateOfAccount.get(i).get("TransactionAmount"));

                        strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
                    }
                    else if (strTransactionType.equals("BFB")) {
                        //--Print the balance brought forward
                        strTempText = String.format("%s\t\t%s\t\t\t%s",
                                arrStateOfAccount.get(i).get("TransactionDate"),
                                getString(R.string.old_balance),
                                arrStateOfAccount.get(i).get("TransactionAmount"));

                        strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
                    }
                    else {
                        //--Print the transaction details of this row
                        strTempText = String.format("%s: %s",
                                getString(R.string.date),
                                arrStateOfAccount.get(i).get("TransactionDate"));

                        strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                        strTempText = arrStateOfAccount.get(i).get("TransactionDescription");
                        strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                        strTempText = String.format("%s: %s",
                                getString(R.string.amount),
                                arrStateOfAccount.get(i).get("TransactionAmount"));

                        strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                        // TransactionBalanceByLine is the server's per-row BALANCE value,
                        // formatted with the currency symbol during loading.
                        strTempText = String.format("%s: %s",
                                getString(R.string.balance),
                                arrStateOfAccount.get(i).get("TransactionBalanceByLine"));

                        strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
                    }

                    //Print separator
                    strTempText = "\n" + strDashes;
                    strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
                }

                //Print by footer
                strTempText = String.format("%s: %s", getString(R.string.printed_by), clsUser.getUserName(StateOfAccountDetailsActivity.this));
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                strTempText = getString(R.string.printer_footer);
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                strTempText = "\n";
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

                //Print separator
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strEquals)) + "</img>\n";

                //Send print commands
                printer.printFormattedText(strTextToPrint, 2000);

                // Disconnecting after a successful print releases the connection. The catch block
                // disconnects after a failure, and the finally block always closes the loading
                // dialog, including on the null-printer path.
                printer.disconnectPrinter();
            } else {
                uiHelper.dismissLoadingDialog();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A failed print still closes the printer connection.
            if (printer != null) printer.disconnectPrinter();
            uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
        } finally {
            uiHelper.dismissLoadingDialog();
        }
    }

    /**
     * Exports the statement currently shown in the list to a PDF document and opens the
     * system share sheet so it can be sent or printed elsewhere.
     *
     * The export runs on a background thread with a loading bubble; only the share
     * intent is launched on the UI thread.
     */
    void exportStateOfAccountToPdf() {
        // Capturing the list reference on the UI thread means a reload during export cannot swap
        // out the rows being written, because loads assign a new list. The rows are then copied
        // again into the Statement.
        final ArrayList<HashMap<String, String>> snapshot = arrStateOfAccount;

        // The empty check runs on the UI thread before any worker thread starts, so the snackbar
        // is shown directly.
        if (snapshot == null || snapshot.isEmpty()) {
            uiHelper.snackBarShort(lstStateOfAccountDetails, getString(R.string.pdf_nothing_to_export), 0, null);
            return;
        }

        new Thread(() -> {
            try {
                uiHelper.showLoadingDialog(getString(R.string.pdf_exporting), getString(R.string.please_wait));

                // Statement carries the header data and rows to the exporter. String.valueOf turns
                // a null client name or account number into the text "null" instead of a null
                // field.
                StateOfAccountPdfExporter.Statement st = new StateOfAccountPdfExporter.Statement();
                st.companyName = clsCompanyInfo.getCompanyName(StateOfAccountDetailsActivity.this);
                st.clientName = String.valueOf(customer.getClientName());
                st.accountNumber = String.valueOf(customer.getAccountNumber());
                st.fromDate = strFromDateSelected;
                st.toDate = strToDateSelected;
                st.currencySymbol = strCurrencySymbol;
                st.printedBy = clsUser.getUserName(StateOfAccountDetailsActivity.this);
                st.rows = new ArrayList<>(snapshot);

                // The PDF is built on this worker thread, and the returned File is handed to
                // sharePdf.
                File pdf = new StateOfAccountPdfExporter(StateOfAccountDetailsActivity.this).export(st);

                uiHelper.dismissLoadingDialog();
                Thread.sleep(200);

                // Starting the chooser and showing a snackbar are UI actions, so sharing is posted
                // to the UI thread.
                runOnUiThread(() -> sharePdf(pdf));

            } catch (Exception e) {
                e.printStackTrace();
                uiHelper.dismissLoadingDialog();
                uiHelper.showErrorMessageDialogOnGuiThread(getString(R.string.pdf_export_failed) + "\n" + e.getMessage());
            }
        }).start();
    }

    /** Shares the exported PDF via a content:// URI so the receiving app can read it. */
    private void sharePdf(File pdf) {
        try {
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // declared with that authority. If the file lies outside that provider's configured
            // paths, getUriForFile throws; the general catch below handles it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pdf);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, String.format("%s: %s", getString(R.string.state_of_account), customer.getClientName()));
            // ClipData so the read grant reaches the chosen app.
            share.setClipData(ClipData.newRawUri("", uri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The chooser lets the user pick the receiving app each time. If no app can handle the
            // intent, ActivityNotFoundException is shown as a snackbar.
            startActivity(Intent.createChooser(share, getString(R.string.pdf_share_title)));

        } catch (ActivityNotFoundException e) {
            uiHelper.snackBarShort(lstStateOfAccountDetails, getString(R.string.pdf_no_app_to_share), 0, null);
        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
        }
    }

    // Static method to create the text to be printed in the Bitmap
    static Bitmap getBitmapFromText(String strTextToPrint) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        paint.setTypeface(typeface);
        paint.setTextSize(50f);

        // set a text base width here else you wont get any word wrapping
        final int ptextBaseWidth = 576;

        TextPaint textpaint = new TextPaint(paint);
        StaticLayout staticLayout = new StaticLayout(strTextToPrint, textpaint, ptextBaseWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

        int height = staticLayout.getHeight();

        // staticLayout.getWidth() returns the width it was built with, so the bitmap is always 576
        // pixels wide, however short the text.
        Bitmap bitmap = Bitmap.createBitmap(staticLayout.getWidth(), height, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(0, 0);
        staticLayout.draw(canvas);

        return bitmap;
    }

    //Select state of account including the balance brought forward on the transactions
    public void loadStateOfAccount() {
        // The whole load runs on a new thread because the web service call blocks. The request
        // sends the client ID and the two date strings. A successful reply has strCurrencySymbol
        // and a dtResultData array of rows with date, type, number, description, transaction,
        // debit and credit amounts, and BALANCE.
        new Thread(new Runnable() {
            public void run() {
                try {
                    uiHelper.showLoadingDialog(getString(R.string.loading_state_of_account), getString(R.string.loading));

                    double dblTransactionAmount;
                    double dblDebitAmount;
                    double dblCreditAmount;
                    String strTransactionType;


                    //Call the webservice with all the required details
                    String strResponse = wsSoapFunctions.selectStateOfAccountWithBBF(getApplicationContext(),
                            customer.getClientID(),
                            strFromDateSelected,
                            strToDateSelected);
                    JSONObject objResult = new JSONObject(strResponse);
                    // On failure the previous list and adapter stay in place; only the error
                    // dialog is shown.
                    if (!objResult.getBoolean("result")) {
                        uiHelper.dismissLoadingDialog();
                        Thread.sleep(100);
                        uiHelper.showErrorMessageDialogOnGuiThread(objResult.getString("error"));
                    } else {

                        //Success...add results to list
                        strCurrencySymbol = objResult.getString("strCurrencySymbol");
                        arrStateOfAccountJSON = objResult.getJSONArray("dtResultData");
                        arrStateOfAccount = new ArrayList<HashMap<String, String>>();
                        HashMap<String, String> mapStateOfAccount;


                        for (int i = 0; i < arrStateOfAccountJSON.length(); i++) {
                            JSONObject objStateOfAccountJSON = (JSONObject) arrStateOfAccountJSON.get(i);

                            mapStateOfAccount = new HashMap<String, String>();

                            dblTransactionAmount = objStateOfAccountJSON.getDouble("TransactionAmount");
                            dblDebitAmount = objStateOfAccountJSON.getDouble("DebitAmount");
                            dblCreditAmount = objStateOfAccountJSON.getDouble("CreditAmount");
                            // Trimming and upper-casing the type lets the click handler, the
                            // printer and the checks below compare against fixed codes such as SI,
                            // RV, BALANCE and BFB.
                            strTransactionType = objStateOfAccountJSON.getString("TransactionType").trim().toUpperCase();

                            mapStateOfAccount.put("TransactionDate", objStateOfAccountJSON.getString("TransactionDate"));
                            mapStateOfAccount.put("TransactionType", strTransactionType );
                            mapStateOfAccount.put("TransactionNumber", objStateOfAccountJSON.getString("TransactionNumber"));
                            mapStateOfAccount.put("TransactionDescription", objStateOfAccountJSON.getString("TransactionDescription").trim());

                            // BALANCE and BFB rows keep the server's TransactionAmount and blank
                            // quantity fields. Every other row replaces the amount with debit
                            // minus credit; for example, debit 150 and credit 40 give 110,
                            // whatever the server sent as TransactionAmount.
                            if (strTransactionType.equals("BALANCE")) {
                                mapStateOfAccount.put("TransactionQuantity", "");
                                mapStateOfAccount.put("QtyText", "");
                                mapStateOfAccount.put("TransactionAmountText", getString(R.string.balance) );
                            } else if (strTransactionType.equals("BFB")) {
                                mapStateOfAccount.put("TransactionQuantity", "");
                                mapStateOfAccount.put("QtyText", "");
                                mapStateOfAccount.put("TransactionAmountText", getString(R.string.old_balance) );
                            } else {
                                mapStateOfAccount.put("TransactionAmountText", getString(R.string.amount) );
                                dblTransactionAmount = dblDebitAmount - dblCreditAmount;
                            }

                            // Keys ending in Value hold raw numbers from Double.toString, such as
                            // "110.0", for the adapter. The matching keys without the suffix hold
                            // the money-formatted text followed by a space and the currency
                            // symbol.
                            mapStateOfAccount.put("DebitAmountValue", Double.toString(dblDebitAmount) );
                            mapStateOfAccount.put("CreditAmountValue", Double.toString(dblCreditAmount) );

                            mapStateOfAccount.put("DebitAmount", String.format("%s %s", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblDebitAmount), strCurrencySymbol));
                            mapStateOfAccount.put("CreditAmount", String.format("%s %s", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblCreditAmount), strCurrencySymbol));

                            mapStateOfAccount.put("TransactionAmountValue", Double.toString(dblTransactionAmount) );

                            mapStateOfAccount.put("TransactionAmount", String.format("%s %s", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblTransactionAmount), strCurrencySymbol));

                            mapStateOfAccount.put("TransactionBalanceByLine", String.format("%s %s",
                                    clsCommon.getMoneyFormattedAutoDecimalPlaces(objStateOfAccountJSON.getDouble("BALANCE")),
                                    strCurrencySymbol));

                            arrStateOfAccount.add(mapStateOfAccount);
                        }

                        // The key and view-id arrays are parallel: the key at each index fills the
                        // view at the same index. A new column needs entries at matching positions
                        // in both arrays.
                        adStateOfAccount = new StateOfAccountAdapter(getApplicationContext(), arrStateOfAccount, R.layout.template_state_of_account_details,
                                new String[] {"TransactionDate", "TransactionDescription", "TransactionAmountValue", "TransactionAmount", "TransactionQuantity", "QtyText", "TransactionAmountText", "TransactionBalanceByLine"},
                                new int[] {R.id.labTransactionDate, R.id.labTransactionDescription, R.id.labTransactionAmountValue, R.id.labTransactionAmount, R.id.labTransactionQuantity, R.id.labQtyText, R.id.labTransactionAmountText, R.id.labTransactionBalanceByLine});

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Selecting the last index scrolls the list to its bottom, so the
                                // newest rows and the closing balance are visible first.
                                lstStateOfAccountDetails.setAdapter(adStateOfAccount);
                                lstStateOfAccountDetails.setSelection(lstStateOfAccountDetails.getCount() - 1);
                            }
                        });

                        Thread.sleep(1000);
                        uiHelper.dismissLoadingDialog();

                    }

                } catch (Exception e) {
                    uiHelper.dismissLoadingDialog();

                    // String.valueOf turns a null message into "null", so lower-casing cannot
                    // throw. Messages beginning with "failed to connect" are replaced by the
                    // localized server-connection error.
                    if (String.valueOf(e.getMessage()).toLowerCase().startsWith("failed to connect")) {
                        uiHelper.showErrorMessageDialogOnGuiThread(getString(R.string.error_connecting_to_server));
                    } else {
                        uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
                    }
                }
            }
        }).start();


    }


    //Loads the balance from the client offline table
    void loadClientOfflineBalance() {
        // Shows a single BALANCE row built from the locally stored offline balance for this
        // client. If the cursor has no row, the method returns and leaves the current list
        // untouched. It uses a plain SimpleAdapter with fewer columns and no running balance, and
        // posts it to the UI thread itself.
        try {
            Cursor cursor = clsClient.selectClientOfflineBalance(StateOfAccountDetailsActivity.this, customer.getClientID());
            if (!cursor.moveToNext()) {
                return;
            }

            arrStateOfAccount = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> mapStateOfAccount = new HashMap<String, String>();
            mapStateOfAccount.put("TransactionDate", databaseHelper.getStringFromCursorByColumnName(cursor,"BalanceDate"));
            mapStateOfAccount.put("TransactionType", "BALANCE" );
            mapStateOfAccount.put("TransactionDescription", getString(R.string.client_offline_balance) );
            mapStateOfAccount.put("TransactionQuantity", "");
            mapStateOfAccount.put("QtyText", "");
            mapStateOfAccount.put("TransactionAmountText", getString(R.string.balance) );
            // This amount is formatted from the row's own CurrencyID through clsCommon, not with
            // strCurrencySymbol, which is only set by an online load.
            mapStateOfAccount.put("TransactionAmount",
                    clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(
                            StateOfAccountDetailsActivity.this,
                            databaseHelper.getDoubleFromCursorByColumnName(cursor,"CurrentBalance"),
                            databaseHelper.getIntFromCursorByColumnName(cursor,"CurrencyID")));
            arrStateOfAccount.add(mapStateOfAccount);

            adStateOfAccount = new SimpleAdapter(getApplicationContext(), arrStateOfAccount, R.layout.template_state_of_account_details,
                    new String[] {"TransactionDate", "TransactionDescription", "TransactionAmount", "TransactionQuantity", "QtyText", "TransactionAmountText"},
                    new int[] {R.id.labTransactionDate, R.id.labTransactionDescription, R.id.labTransactionAmount, R.id.labTransactionQuantity, R.id.labQtyText, R.id.labTransactionAmountText});

            runOnUiThread(new Runnable() {
                public void run() {
                    lstStateOfAccountDetails.setAdapter(adStateOfAccount);
                    lstStateOfAccountDetails.setSelection(lstStateOfAccountDetails.getCount() - 1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

}
