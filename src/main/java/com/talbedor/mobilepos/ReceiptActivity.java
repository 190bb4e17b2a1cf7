/*
 * Records one payment voucher for the customer passed in the intent and can print a receipt for it
 * on an ESC/POS printer. The user enters an amount, picks a currency and, if allowed, a date.
 * Saving inserts a local transaction on a background thread and tries to publish it. It then waits
 * for a fresh server balance and offers a print dialog whose copy count goes to printVoucher. The
 * threads share state through fields: customer, dblClientBalance (written by the balance thread,
 * read when printing), myCalendar with the date field's tag, and arrCurrencies, which runs
 * parallel to the spinner's positions. The three broadcast receivers are registered in onCreate
 * and unregistered in onDestroy.
 */
package com.talbedor.mobilepos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single voucher screen. Much of its work runs on plain threads that report back through
 * runOnUiThread or UIHelper's on-UI-thread helpers.
 */
public class ReceiptActivity extends AppCompatActivity {

    /**
     * Read from the "customer" intent extra in onCreate and used by almost every method, so the
     * screen cannot run without it.
     */
    clsClient customer;
    EditText txtVoucherAmount;
    Spinner cboCurrencyReceipt;
    /**
     * Each map holds the "CurrencySymbol" and "CurrencyID" strings of one currency row. List index
     * equals spinner position, which is how getPaymentCurrencyName and getSelectedCurrencyID find
     * the chosen currency.
     */
    ArrayList<HashMap<String, String>> arrCurrencies;
    Button btnSaveVoucher;
    EditText txtTransactionDate;
    ImageButton btnOpenDatePicker;

    //general
    TextView labCustomerInfo;
    UIHelper uiHelper;
    /**
     * dblClientBalance starts at 0.0 and is replaced by each successful loadCustomerInfo fetch;
     * printVoucher prints it unchanged for published vouchers. dblCurrencyRate is read once in
     * onCreate and passed to every insert.
     */
    Double dblClientBalance = 0.0, dblCurrencyRate;
    /**
     * Either the intent's value or "PV"/"RV". When printVoucher computes an unpublished balance,
     * "RV" subtracts the amount and any other type adds it.
     */
    String strTransactionType;

    /**
     * Starts at the moment the screen is created. The date picker changes only year, month and
     * day, so the time part stays at creation time.
     */
    Calendar myCalendar = Calendar.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);

        uiHelper = new UIHelper(this);
        customer = (clsClient) getIntent().getSerializableExtra("customer");
        // An explicit "TransactionType" extra wins. Without it, an account number beginning with
        // "4011" gives "PV" and any other gives "RV". This path dereferences customer, so a
        // missing customer extra fails here.
        strTransactionType = getIntent().getStringExtra("TransactionType") != null
                ? getIntent().getStringExtra("TransactionType")
                : (customer.getAccountNumber().startsWith("4011") ? "PV" : "RV");

        // Read once, so a rate change after the screen opens does not affect vouchers saved from
        // it.
        dblCurrencyRate = clsCompanyInfo.getCurrencyRate(this);


        txtVoucherAmount = findViewById(R.id.txtVoucherAmount);
        labCustomerInfo = findViewById(R.id.labCustomerInfo);
        cboCurrencyReceipt = findViewById(R.id.cboCurrencyReceipt);
        txtTransactionDate = findViewById(R.id.txtTransactionDate);
        btnOpenDatePicker = findViewById(R.id.btnOpenDatePicker);
        btnSaveVoucher = findViewById(R.id.btnSaveVoucher);

        // Called before the permission check, so the field shows the current date and its tag
        // holds the server-format value even when the date cannot be changed.
        setTransactionDate();
        // Without permission both controls are disabled. showDatePicker also repeats this check on
        // its own.
        if (clsUser.getMobileUserCanChangeTransactionDate(this)) {
            txtTransactionDate.setOnClickListener((v) -> showDatePicker());
            btnOpenDatePicker.setOnClickListener((v) -> showDatePicker());
        } else {
            txtTransactionDate.setEnabled(false);
            btnOpenDatePicker.setEnabled(false);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.receipt));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // First balance fetch. Tapping the label starts a new fetch, which serves as the retry
        // that the "tap to retry" text asks for.
        loadCustomerInfo();
        labCustomerInfo.setOnClickListener((v) -> loadCustomerInfo());

        // Each receiver registered here has a matching unregisterReceiver in onDestroy; the two
        // lists must stay in step.
        registerReceiver(reloadAccountBalanceReceiver, new IntentFilter(clsCommon.INTENT_FILTER_RELOAD_CUSTOMER_BALANCE));
        registerReceiver(internetDisconnectedReceiver, new IntentFilter(NetworkStateReceiver.INTENT_FILTER_INTERNET_DISCONNECTED));
        registerReceiver(receiverLogout, new IntentFilter(clsCommon.INTENT_FILTER_LOGOUT));

        // Runs after customer is set because the default spinner selection is the customer's own
        // currency.
        loadCurrencies();
    }


    /**
     * Formats the same instant twice: "dd/MM/yyyy" for display and "yyyy-MM-dd HH:mm:ss" in the
     * view's tag. Locale.US keeps the digits ASCII whatever the device locale. The tag value is
     * what gets saved with the transaction.
     */
    void setTransactionDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        SimpleDateFormat sdfServerDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String uiDate = sdf.format(myCalendar.getTime());
        String serverDateTime = sdfServerDateTime.format(myCalendar.getTime());
        txtTransactionDate.setText(uiDate);
        txtTransactionDate.setTag(serverDateTime);
    }


    /**
     * Returns the server-format tag. The fallback formats myCalendar in the same pattern, which
     * only matters if the tag was never set.
     */
    String getTransactionDate() {
        Object tagSelectedTransactionDate = txtTransactionDate.getTag();
        if (tagSelectedTransactionDate != null) return tagSelectedTransactionDate.toString();
        else
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(myCalendar.getTime());
    }


    /**
     * The month value stays zero-based in both directions, as Calendar and DatePickerDialog both
     * use it. The listener writes the picked day back into myCalendar and refreshes both the text
     * and the tag.
     */
    private void showDatePicker() {
        if (!clsUser.getMobileUserCanChangeTransactionDate(ReceiptActivity.this)) return;

        new DatePickerDialog(
                ReceiptActivity.this,
                (view, year, month, dayOfMonth) -> {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, month);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    setTransactionDate();
                },
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)
        ).show();
    }


    /**
     * Builds arrCurrencies in cursor order, with i counting rows, and preselects the row whose ID
     * equals the customer's currency. Example: rows with IDs 1, 2 and 3 and a customer currency of
     * 2 give index 1. With no match the spinner keeps its default position; with an empty cursor
     * the adapter is empty.
     */
    void loadCurrencies() {
        try {

            Cursor c = clsCurrency.selectAllCurrencyIDName(this);
            HashMap<String, String> map;
            int intCurrencyID, i = -1;
            arrCurrencies = new ArrayList<>();
            int intSpinnerIndexToSelect = -1;
            while (c.moveToNext()) {
                i = i + 1;
                // Kept as an int for the comparison with customer.getCurrencyID() and stored as a
                // string in the map.
                intCurrencyID = databaseHelper.getIntFromCursorByColumnName(c, "CurrencyID");

                map = new HashMap<>();
                map.put("CurrencySymbol", databaseHelper.getStringFromCursorByColumnName(c, "CurrencySymbol"));
                map.put("CurrencyID", Integer.toString(intCurrencyID));
                arrCurrencies.add(map);

                if (intCurrencyID == customer.getCurrencyID()) intSpinnerIndexToSelect = i;
            }

            c.close();

            // Binds each map's symbol and ID to the two labels in template_currency, one item per
            // list entry.
            SpinnerAdapter adapter = new SimpleAdapter(
                    getApplicationContext(),
                    arrCurrencies,
                    R.layout.template_currency,
                    new String[]{"CurrencySymbol", "CurrencyID"},
                    new int[]{R.id.labCurrencySymbol, R.id.labCurrencyID});

            cboCurrencyReceipt.setAdapter(adapter);
            if (intSpinnerIndexToSelect >= 0) cboCurrencyReceipt.setSelection(intSpinnerIndexToSelect);
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }


    Thread loadCustomerInfo() {
        // The balance request runs off the UI thread; every label change goes through
        // setCustomerInfoLabel, which posts to the UI thread. A successful fetch also overwrites
        // the local balance with the server's balance and balance date. The thread is returned,
        // so a caller can wait for the balance.
        Thread thread = new Thread(() -> {
            try {
                // Shows the "getting balance" text before the network call, so a slow call is
                // visible.
                setCustomerInfoLabel(getString(R.string.getting_balance), "");
                String strResponse = wsSoapFunctions.getClientBalance(getApplicationContext(), customer.getClientID());
                JSONObject objResult = new JSONObject(strResponse);
                // A false result only changes the label; dblClientBalance and the local database
                // keep their previous values.
                Boolean result = objResult.getBoolean("result");

                if (!result) setCustomerInfoLabel(getString(R.string.tap_to_retry), "");
                else {
                    dblClientBalance = objResult.getDouble("clientBalance");
                    // Formatted with the currency ID the server returns, not the one selected in
                    // the spinner.
                    String strOldBalance = clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(getApplicationContext(), dblClientBalance, objResult.getInt("currencyID"));
                    setCustomerInfoLabel(strOldBalance, getString(R.string.tap_to_update));
                    clsClient.updateClientBalance(getApplicationContext(), customer.getClientID(), dblClientBalance, objResult.getString("balanceDate"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                uiHelper.toastLongOnUIThread(ex.getMessage());
                setCustomerInfoLabel(getString(R.string.tap_to_retry), "");
            }
        });
        thread.start();
        return thread;
    }


    /**
     * Only resets the label. A fetch already in flight can still overwrite it afterwards when it
     * finishes.
     */
    private final BroadcastReceiver internetDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setCustomerInfoLabel(getString(R.string.tap_to_retry), "");
        }
    };

    /**
     * Each broadcast starts another independent fetch thread; overlapping fetches are not merged.
     */
    private final BroadcastReceiver reloadAccountBalanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadCustomerInfo();
        }
    };

    /**
     * Closing the screen goes through onDestroy, which unregisters all three receivers, this one
     * included.
     */
    private final BroadcastReceiver receiverLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };


    /**
     * Validation and parsing run on the UI thread. The insert, publish and balance refresh run on
     * a worker thread. The save button stays disabled from here until that thread's finally block,
     * so a second tap cannot start a parallel save.
     */
    public void btnSaveVoucher_Click(View view) {
        // Blank input is rejected here; the trimmed text is parsed as a double below, where text
        // that is no number, such as a lone ".", is rejected too.
        if (txtVoucherAmount.getText().toString().trim().equals("")) {
            txtVoucherAmount.setError(getString(R.string.field_is_required));
            return;
        }

        // Disabled before parsing, so the parse-failure branch must turn it back on itself.
        btnSaveVoucher.setEnabled(false);
        clsCommon.hideKeyboard(getApplicationContext(), txtVoucherAmount);
        txtVoucherAmount.setError(null);
        double dblTransactionAmount;
        try {
            // Example: "12.5" gives 12.5, while "1,5" throws NumberFormatException and shows the
            // invalid-number error.
            dblTransactionAmount = Double.parseDouble(txtVoucherAmount.getText().toString().trim());
        } catch (NumberFormatException ex) {
            txtVoucherAmount.setError(getString(R.string.invalid_number));
            btnSaveVoucher.setEnabled(true);
            return;
        }

        // Dismissed in the worker's finally block, whether the save succeeds or fails.
        uiHelper.showLoadingDialog(getString(R.string.please_wait), getString(R.string.receipt));

        new Thread(() -> {
            try {
                int intClientID = customer.getClientID();
                int intClientTableID = customer.getClientTableID();
                // The date comes from the field's tag and the currency ID from the spinner
                // position at the moment the worker runs. The returned cursor's first row carries
                // the new TransactionID.
                Cursor c = clsTransactions.insertTransaction(getApplicationContext(), strTransactionType, getTransactionDate(),
                        intClientID, dblTransactionAmount, dblCurrencyRate, getSelectedCurrencyID(), clsUser.getUserID(getApplicationContext()), intClientTableID, 0);

                // With no row, nothing is shown or published; the finally block only closes the
                // loading dialog and re-enables the button.
                if (c.moveToNext()) {
                    int intTransactionID_Inserted = databaseHelper.getIntFromCursorByColumnName(c, "TransactionID");
                    c.close();
                    uiHelper.snackBarShortOnUIThread(txtVoucherAmount, getString(R.string.voucher_saved));

                    // Clearing the amount also makes confirmCloseActivity treat the screen as
                    // having no unsaved data.
                    runOnUiThread(() -> txtVoucherAmount.setText(""));

                    // The returned flag decides how printVoucher computes the printed balance: the
                    // server figure if true, the local figure plus or minus the amount if false.
                    boolean isTransactionPublished = clsOfflineData.publishTransactionsThread(this,
                            intTransactionID_Inserted);

                    Thread.sleep(500);

                    // The print dialog waits for the balance that includes this voucher.
                    loadCustomerInfo().join();
                    // confirmPrintVoucher only posts its dialog to the UI thread. The finally
                    // block below therefore runs before the user answers the print question.
                    confirmPrintVoucher(dblTransactionAmount, getTransactionDate(), getPaymentCurrencyName(), isTransactionPublished);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
            } finally {
                uiHelper.dismissLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSaveVoucher.setEnabled(true);
                    }
                });
            }
        }).start();
    }


    /**
     * Builds a non-cancelable dialog with a copy-count field that starts at 1, plus minus and plus
     * buttons. Print passes the count and the voucher values on to printVoucher. Both callers are
     * worker threads, which is why the dialog is shown through runOnUiThread.
     */
    private void confirmPrintVoucher(double dblTransactionAmount, String strTransactionDate, String strCurrencySymbol, boolean isPublished) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(getString(R.string.print));
            alert.setMessage(getString(R.string.confirm_print_invoice));

            final LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // set number of copies to print
            TextView labNumberOfCopies = new TextView(this);
            final EditText txtNumberOfCopies = new EditText(this);
            txtNumberOfCopies.setHint(getString(R.string.number_of_copies));
            // The plain number class, without the signed flag, gives a digits-only keyboard, so
            // the count cannot be typed negative.
            txtNumberOfCopies.setInputType(InputType.TYPE_CLASS_NUMBER);
            txtNumberOfCopies.setSingleLine(true);
            txtNumberOfCopies.setText("1");
            txtNumberOfCopies.setTextColor(Color.RED);
            txtNumberOfCopies.setTextSize(20);
            labNumberOfCopies.setText(Html.fromHtml(String.format("<b>%s: </b>", getString(R.string.quantity))));
            labNumberOfCopies.setTextSize(20);

            Button btnIncreaseQuantity = new Button(this);
            Button btnDecreaseQuantity = new Button(this);
            btnIncreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_blue_bg);
            btnDecreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_white_bg);
            btnIncreaseQuantity.setText("+");
            btnDecreaseQuantity.setText("-");
            btnIncreaseQuantity.setTextSize(30);
            btnDecreaseQuantity.setTextSize(30);

            // Parses whatever is in the field. Non-numeric or empty text throws and shows an error
            // dialog instead of changing the count.
            btnIncreaseQuantity.setOnClickListener((v) -> {
                try {
                    int currentQuantity = Integer.parseInt(txtNumberOfCopies.getText().toString());
                    ++currentQuantity;
                    txtNumberOfCopies.setText(clsCommon.getItemQuantityText(currentQuantity));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    uiHelper.showErrorMessageDialog(ex.getMessage());
                }
            });

            btnDecreaseQuantity.setOnClickListener((v) -> {
                try {
                    int currentQuantity = Integer.parseInt(txtNumberOfCopies.getText().toString());
                    // The buttons never take the count below 1. Typing 0 directly is still
                    // possible.
                    if (currentQuantity <= 1) {
                        uiHelper.toastLong(getString(R.string.cannot_decrease_quantity));
                    } else {
                        --currentQuantity;
                        txtNumberOfCopies.setText(clsCommon.getItemQuantityText(currentQuantity));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    uiHelper.showErrorMessageDialog(ex.getMessage());
                }
            });

            LinearLayout linearLayoutITemDetails = new LinearLayout(this);
            linearLayout.addView(linearLayoutITemDetails);
            LinearLayout linearLayoutSalePrice = new LinearLayout(this);
            linearLayoutSalePrice.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.addView(linearLayoutSalePrice);
            LinearLayout linearLayoutQuantity = new LinearLayout(this);
            linearLayoutQuantity.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutQuantity.addView(labNumberOfCopies);
            linearLayoutQuantity.addView(btnDecreaseQuantity);
            linearLayoutQuantity.addView(btnIncreaseQuantity);
            // The weight of 1 lets the count field take the row's remaining width after the label
            // and the two buttons.
            txtNumberOfCopies.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            linearLayoutQuantity.addView(txtNumberOfCopies);
            linearLayout.addView(linearLayoutQuantity);

            alert.setView(linearLayout);

            alert.setPositiveButton(getString(R.string.print), (dialog, whichButton) -> {
                // An empty count is refused with the message the invoice's dialogs give.
                if (txtNumberOfCopies.getText().toString().isEmpty()) {
                    uiHelper.toastLong(getString(R.string.invalid_number));
                    return;
                }
                int intQuantity = Integer.parseInt(txtNumberOfCopies.getText().toString());
                if (intQuantity < 0) return;
                printVoucher(intQuantity, dblTransactionAmount, strTransactionDate, strCurrencySymbol, isPublished);
            });

            alert.setNegativeButton(getString(R.string.no), null);
            // create and show have to run on the UI thread because this method is called from
            // worker threads.
            runOnUiThread(() -> {
                AlertDialog alertBuilder = alert.create();
                alertBuilder.show();
                alertBuilder.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.RED);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }


    /**
     * Collects the receipt as one formatted string. Each text block is drawn to a bitmap by
     * createTextBitmap and embedded as hex inside a left-aligned <img> tag. The whole string is
     * then sent once per copy. If no printer is returned, the method closes the loading dialog and
     * stops before touching the balance.
     */
    private void printVoucher(int intNumberOfCopies, double dblTransactionAmount, String strTransactionDate, String strCurrencySymbol, boolean isPublished) {
        EscPosPrinter printer = null;
        try {
            String strTextToPrint = "", strTempText, dashes = "=============================================";
            String strDebitCreditText = "";
            uiHelper.showLoadingDialog(getString(R.string.printing), getString(R.string.please_wait));
            printer = clsPrinterFunctions.initEscPosPrinterDefault();
            if (printer == null) {
                uiHelper.dismissLoadingDialog();
                return;
            }

            // -----------------------  Print receipt title -------------------------------
            strTempText = String.format("%s:", getString(R.string.receipt));
            // Every section below follows this same pattern: format the text, render it to an
            // image, and append one <img> line.
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

            //----------------------- Print Customer name -----------------------------------
            strTempText = String.format("%s:", getString(R.string.customer));
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";
            // The second %s receives an empty string, so this prints the customer name followed by
            // a newline.
            strTempText = String.format("%s%s\n", customer.getClientName(), "");
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

            // -----------------------  salesman + date  -------------------------------
            strTempText = String.format("%s: %s\n", getString(R.string.salesman), clsUser.getUserName(getApplicationContext()));
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

            strTempText = String.format("%s: %s\n", getString(R.string.date), strTransactionDate);
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

            //----------------------- Print Payment amount -----------------------------------
            strTempText = String.format("%s: %s %s\n", getString(R.string.payment_amount), clsCommon.getMoneyFormattedAutoDecimalPlaces(dblTransactionAmount),
                    strCurrencySymbol);
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

            //-------------------------------------------------
            // update the customer's balance
            double newClientBalance;
            // If published, the balance is the server figure from the most recent fetch; the save
            // path joins that fetch before asking to print. If not published, it is the local
            // balance adjusted by this voucher. Example: local balance 100 with a 30 "RV" gives
            // 70, and with 30 of another type gives 130.
            if (isPublished) {
                newClientBalance = dblClientBalance;
            } else {
                double localBal = customer.getCurrentBalanceFromLocalDatabase(this);
                newClientBalance = strTransactionType.equals("RV") ? localBal - dblTransactionAmount
                        : localBal + dblTransactionAmount;
            }
            // The local balance is overwritten with the printed figure, dated with the form's
            // transaction date. This runs only once a printer was obtained, and even when zero
            // copies are requested.
            clsClient.updateClientBalance(this, customer.getClientID(), newClientBalance, getTransactionDate());


            //----------------------- Print Customer Balance -----------------------------------
            if (newClientBalance > 0) strDebitCreditText = String.format("(%s)", getString(R.string.debit));
            else if (newClientBalance < 0) strDebitCreditText = String.format("(%s)", getString(R.string.credit));
            // The balance uses the customer's own currency symbol, while the payment line above
            // uses the symbol passed in.
            strTempText = String.format("%s: %s %s %s\n", getString(R.string.balance), clsCommon.getMoneyFormattedAutoDecimalPlaces(newClientBalance),
                    clsCurrency.getCurrencySymbolByCurrencyID(getApplicationContext(), customer.getCurrencyID()), strDebitCreditText);
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

            // -----------------------  print footer -------------------------------
            strTempText = String.format("\n%s\n\n", getString(R.string.printer_footer));
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>\n";

            // print divider
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(dashes)) + "</img>\n";


            // The 200 ms pause between sends happens only when more than one copy is printed. A
            // count of 0 sends nothing.
            for (int i = 0; i < intNumberOfCopies; i++) {
                printer.printFormattedText(strTextToPrint);
                if (intNumberOfCopies > 1) Thread.sleep(200);
            }
            printer.disconnectPrinter();
            uiHelper.dismissLoadingDialog();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed print still closes the printer connection.
            if (printer != null) printer.disconnectPrinter();
            uiHelper.dismissLoadingDialog();
            uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
        }
    }


    /**
     * Looks up the symbol by spinner position in arrCurrencies. This needs the spinner to have a
     * selection that lies inside the list.
     */
    String getPaymentCurrencyName() {
        return arrCurrencies.get(cboCurrencyReceipt.getSelectedItemPosition()).get("CurrencySymbol");
    }


    /**
     * Same position lookup as getPaymentCurrencyName, parsing back the ID string stored by
     * loadCurrencies.
     */
    int getSelectedCurrencyID() {
        return Integer.parseInt(arrCurrencies.get(cboCurrencyReceipt.getSelectedItemPosition()).get("CurrencyID"));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the invoice screen opened from the menu. Returning with RESULT_OK
        // refreshes the balance.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                loadCustomerInfo();
            } catch (Exception ex) {
                ex.printStackTrace();
                uiHelper.showErrorMessageDialog(ex.getMessage());
            }
        }
    }


    /**
     * Shares the unsaved-data check used by back and by the menu's fallback branch.
     */
    public void btnCloseVoucher_Click(View view) {
        confirmCloseActivity();
    }


    /**
     * Safe to call from any thread because the update is posted with runOnUiThread. The template
     * puts the balance in italics and the extra hint text in bold.
     */
    void setCustomerInfoLabel(String strBalance, String strExtraText) {
        runOnUiThread(() -> labCustomerInfo.setText(Html.fromHtml(String.format("<font color='black'><b>%s:</b> %s<br/><br/><b>%s:</b> <i>%s</i> <b>%s</b></font>", getString(R.string.customer), customer.getClientName(), getString(R.string.balance), strBalance, strExtraText))));
    }


    void navigateToCustomerLocation() {
        try {
            // An empty URL shows a snackbar. A null URL throws here and is reported by the catch
            // block below.
            if (customer.getGoogleMapLocationURL().equals(""))
                uiHelper.snackBarShortOnUIThread(txtVoucherAmount, getString(R.string.location_unavailable), 0, null);
            else
                clsCommon.openExternalURL(ReceiptActivity.this, customer.getGoogleMapLocationURL());
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }


    /**
     * Draws the text in black on a white RGB_565 bitmap at text size 50. It wraps at a fixed width
     * of 576 pixels, so the width is always 576 and the height grows with the number of wrapped
     * lines.
     */
    static Bitmap getBitmapFromText(String string) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        paint.setTypeface(typeface);

        paint.setTextSize(50);

        TextPaint textpaint = new TextPaint(paint);
        StaticLayout staticLayout = new StaticLayout(string, textpaint, 576, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
        int height = staticLayout.getHeight();
        int width = staticLayout.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bitmap);
        c.drawColor(Color.WHITE);
        c.translate(0, 0);
        staticLayout.draw(c);
        return bitmap;
    }


    /**
     * The screen counts as having unsaved data when the amount field is not blank; only then is
     * confirmation asked. The receivers are unregistered in onDestroy, however the screen closes.
     */
    void confirmCloseActivity() {
        // Whitespace-only input counts as empty, the same test btnSaveVoucher_Click uses.
        boolean hasUnsavedData = !txtVoucherAmount.getText().toString().trim().equals("");

        if (hasUnsavedData) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.unsaved_data));
            builder.setMessage(getString(R.string.confirm_close_unsaved_data));
            builder.setNegativeButton(getString(R.string.no), null);
            builder.setPositiveButton(getString(R.string.close), (dialog, which) -> {
                finish();
            });
            builder.show();
        } else {
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        // Each receiver must have been registered in onCreate. Unregistering one that was not
        // registered throws IllegalArgumentException.
        unregisterReceiver(reloadAccountBalanceReceiver);
        unregisterReceiver(internetDisconnectedReceiver);
        unregisterReceiver(receiverLogout);
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_voucher, menu);
        ((MenuBuilder) menu).setOptionalIconsVisible(true);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any unmatched item, including the up arrow, falls through to confirmCloseActivity. Every
        // branch reports the item as handled.
        if (item.getItemId() == R.id.mnuReceiptNavigateToCustomer) {
            navigateToCustomerLocation();
        } else if (item.getItemId() == R.id.mnuReceiptCallCustomer) {
            clsCommon.makePhoneCall(this, customer.getPhoneNumber());
        } else if (item.getItemId() == R.id.mnuReceiptPrintLastReceipt) {
            printLastReceipt();
        } else if (item.getItemId() == R.id.mnuReceiptStateOfAccount) {
            Intent I = new Intent(ReceiptActivity.this, StateOfAccountDetailsActivity.class);
            I.putExtra("customer", customer);
            startActivity(I);
        } else if (item.getItemId() == R.id.mnuReceiptInvoice) {
            Intent I = new Intent(ReceiptActivity.this, InvoiceActivity.class);
            I.putExtra("customer", customer);
            I.putExtra("InvoiceType", clsEnum.invoiceTypes.SI.toString());
            // Request code 1 is what onActivityResult checks before reloading the balance.
            startActivityForResult(I, 1);
        } else if (item.getItemId() == R.id.mnuCalculator) {
            startActivity(new Intent(ReceiptActivity.this, CalculatorActivity.class));
        } else {
            confirmCloseActivity();
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the close button instead of finishing at
        // once.
        confirmCloseActivity();
    }


    void printLastReceipt() {
        // The customer's last voucher as the server keeps it, printed with its own amount, date
        // and currency. It is published, so the printed balance is the server's.
        new Thread(() -> {
            try {
                // The lookup uses the account number, unlike the balance fetch, which uses the
                // client ID.
                String strResponse = wsSoapFunctions.selectLastReceipt(getApplicationContext(), customer.getAccountNumber());
                JSONObject objResult = new JSONObject(strResponse);
                // The server's own "error" text is shown as is when the result flag is false.
                if (!objResult.getBoolean("result")) {
                    uiHelper.showErrorMessageDialogOnGuiThread(objResult.getString("error"));
                    return;
                }

                JSONArray jsonReceipts = objResult.getJSONArray("dtResultData");
                if (jsonReceipts.length() == 0) {
                    uiHelper.toastLongOnUIThread(getString(R.string.no_transactions_found));
                    return;
                }

                // The first element of "dtResultData" is treated as the last receipt, so this
                // relies on the order the server returns.
                JSONObject jsonLastReceipt = jsonReceipts.getJSONObject(0);
                confirmPrintVoucher(jsonLastReceipt.getDouble("TransactionAmount"), jsonLastReceipt.getString("TransactionDate"),
                        jsonLastReceipt.getString("CurrencySymbol"), true);
            } catch (Exception ex) {
                ex.printStackTrace();
                uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
            }
        }).start();
    }

}
