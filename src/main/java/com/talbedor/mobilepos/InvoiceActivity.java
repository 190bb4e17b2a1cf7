/*
 * Runs one invoice screen: it builds an invoice for one customer, saves it, offers a payment, and
 * then prints or exports it. onCreate reads the InvoiceType extra and does one of two things: it
 * starts an empty invoice for the customer passed in the intent, or it fetches an existing invoice
 * from the server on a worker thread and refills the line list from it. Lines are string maps in
 * arrInvoiceDetails; addItem adds them, the details dialog edits them, and calculateInvoiceTotal
 * sums them, while the currency spinner indexes arrCurrencies and is locked while lines exist.
 * Saving on a worker thread writes the invoice and its lines locally, publishes them, and fills
 * intInvoiceID_Inserted, strInvoiceDate and jsonInvoiceDetails, which the payment, print and PDF
 * dialogs chained after it then read. Receipts go as image lines to an ESC/POS printer, and PDFs
 * are drawn in a modern or a classic A4 layout, saved, and shared.
 */
package com.talbedor.mobilepos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state lives in fields shared between the UI thread and the worker threads started by the
 * edit, save, delete, balance and reprint paths, and nothing here synchronizes them. The worker
 * threads post view changes through runOnUiThread or the uiHelper methods.
 */
public class InvoiceActivity extends AppCompatActivity {
    //Date
    final Calendar myCalendar = Calendar.getInstance();

    //Variables
    ArrayList<HashMap<String, String>> arrInvoiceDetails;
    /**
     * Each row holds CurrencySymbol and CurrencyID as strings. The spinner adapter is built over
     * this same list, so spinner position i always corresponds to arrCurrencies.get(i), which
     * getSelectedCurrencyID and getSelectedCurrencyName depend on.
     */
    ArrayList<HashMap<String, String>> arrCurrencies;
    /**
     * Rebuilt on every save with one object per line, using the keys item_quantity, item_name,
     * item_code, item_code_full, item_price and item_total_price. The printer text and both PDF
     * layouts read these keys.
     */
    JSONArray jsonInvoiceDetails;
    int intBarcodeScannerRequestCode;
    /**
     * One of SI, RS, PI or RP, taken from the intent. SI and RS are grouped together wherever a
     * balance direction or a payment voucher type is chosen, and every other value takes the
     * opposite branch.
     */
    String strInvoiceType;
    /**
     * Server invoice number being edited. Zero means no invoice is open for editing, and
     * confirmDeleteInvoice refuses in that case. printCurrentInvoice also sends this number.
     */
    int intInvoiceNumberToEdit;
    /**
     * When false, the PDF button goes straight to the classic layout. When true, it first shows
     * chooseInvoicePdfFormat.
     */
    boolean blnShowBothOptionsForInvoiceFormat = false;
    /**
     * Passed to clsInvoice.insertInvoice as the invoice's cash flag when a new invoice is saved.
     */
    boolean blnIsPayedCash = false;
    /**
     * Selects both the pricing rule in addItem and insert versus update when saving. clearInvoice
     * resets it to false, so a save after a clear inserts a new invoice.
     */
    boolean blnIsEditingInvoice = false;
    /**
     * Set only after the publish step of a save; true when publishing succeeded. The print dialogs
     * pass it on to printInvoice.
     */
    boolean blnIsInvoiceExported;
    /**
     * The adapter from the last refreshListInvoiceDetails call. Deleting or editing a row
     * reassigns this same adapter to the list so the list redraws the changed contents.
     */
    ListAdapter adInvoiceDetails;
    /**
     * Sum of every line's ItemTotalPrice, recomputed by calculateInvoiceTotal; for example, lines
     * of 10 and 5.5 give 15.5.
     */
    double dblInvoiceTotal;
    /**
     * Total minus the discount. Because calculateInvoiceTotal sets the discount to 0, this
     * currently equals dblInvoiceTotal; it is the amount shown on the total label and paid by the
     * cash option.
     */
    double dblInvoiceNetTotal;
    double dblDiscountAmount;
    /**
     * Latest balance from loadCustomerInfo. Save sets it to 0 after a successful publish and then
     * starts a fresh fetch, and printInvoice reads it after joining that fetch.
     */
    double dblClientBalance = 0;
    /**
     * The invoice date read back from the local row that the save just wrote. Printing and PDF use
     * this value, not the text in the date field.
     */
    String strInvoiceDate;
    /**
     * Local ID of the last saved invoice row. The line inserts, the publish call, the payment
     * voucher and the printed invoice number all use it, so it must be set by a save before any of
     * those run.
     */
    int intInvoiceID_Inserted;
    Activity activity;

    //Views & Classes
    UIHelper uiHelper;
    /**
     * Set from the intent for a new invoice or rebuilt from server data in edit mode. Many methods
     * dereference it without a null check, so it must be set before loadCustomerInfo, addItem,
     * saving or printing.
     */
    clsClient customer;
    TextView labInvoiceTotal;
    ImageButton imgAddInvoiceItem;
    EditText txtInvoiceDate;
    ImageButton btnOpenDatePicker;
    ListView lstInvoiceDetails;
    TextView labCustomerInfo;
    Button btnSaveInvoice;
    Spinner cboCurrencyInvoice;

    /**
     * Sets up the screen in a fixed order: title from the type, views, edit-mode detection,
     * currencies, customer and balance, date, then listeners. Any exception in that order stops
     * the remaining setup and shows an error dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);

        // Created before the try block so the catch below can use it to show the error dialog.
        uiHelper = new UIHelper(this);

        try {
            activity = this;

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            strInvoiceType = getIntent().getStringExtra("InvoiceType");
            // A missing InvoiceType extra makes this switch on a null String throw a
            // NullPointerException, which the catch at the end of onCreate turns into an error
            // dialog. An unknown code falls to the generic title.
            switch (strInvoiceType) {
                case "SI":
                    getSupportActionBar().setTitle(getString(R.string.sale_invoice));
                    break;
                case "RS":
                    getSupportActionBar().setTitle(getString(R.string.return_sale));
                    break;
                case "PI":
                    getSupportActionBar().setTitle(getString(R.string.purchase_invoice));
                    break;
                case "RP":
                    getSupportActionBar().setTitle(getString(R.string.return_purchase));
                    break;
                default:
                    getSupportActionBar().setTitle(getString(R.string.invoice));
                    break;
            }

            //Views
            labInvoiceTotal = findViewById(R.id.labInvoiceTotal);
            // All later code assumes these lookups found their views in activity_invoice; the
            // listeners and label updates below dereference them directly.
            imgAddInvoiceItem = findViewById(R.id.imgAddInvoiceItem);
            txtInvoiceDate = findViewById(R.id.txtInvoiceDate);
            btnOpenDatePicker = findViewById(R.id.btnOpenDatePicker);
            lstInvoiceDetails = findViewById(R.id.lstInvoiceDetails);
            labCustomerInfo = findViewById(R.id.labCustomerInfo);
            btnSaveInvoice = findViewById(R.id.btnSaveInvoice);
            cboCurrencyInvoice = findViewById(R.id.cboCurrencyInvoice);

            //Get passed variables
            if (getIntent().getStringExtra("EditInvoice") != null && getIntent().getStringExtra("EditInvoice").equals("1")) {
                // Edit mode requires the EditInvoice extra to equal "1" and a nonzero
                // InvoiceNumber extra. A missing number reads as 0 and leaves the screen in
                // new-invoice mode.
                intInvoiceNumberToEdit = getIntent().getIntExtra("InvoiceNumber", 0);
                if (intInvoiceNumberToEdit == 0) {
                    blnIsEditingInvoice = false;
                } else {
                    blnIsEditingInvoice = true;
                }
            }

            // Tracks whether the new-invoice branch already loaded currencies, so the edit branch
            // is the only one that falls into the second load below.
            boolean blnIsCurrencyLoaded = false;

            //Load invoice info if edit mode
            if (blnIsEditingInvoice) {
                //Check if allowed to edit invoice
                if (!clsUser.getMobileUserCanEditInvoice(getApplicationContext())) {
                    // Users without edit permission can still view the invoice, but save and add
                    // are disabled until clearInvoice re-enables them for a new invoice.
                    setEditInvoiceButtonsStatus(false);
                }
                // Only starts the worker thread and returns at once. Its posted currency selection
                // cannot run until onCreate returns, and by then loadCurrencies below has filled
                // the spinner it searches.
                editInvoiceThread(intInvoiceNumberToEdit, strInvoiceType);
            } else {
                // The customer must be set before loadCurrencies, because the currency
                // preselection compares each currency against customer.getCurrencyID().
                customer = (clsClient) getIntent().getSerializableExtra("customer");

                //Load and select currencies
                loadCurrencies();
                // Prevents the edit-mode load further down from running for a new invoice.
                blnIsCurrencyLoaded = true;

                //Load customer information
                loadCustomerInfo();

                // Called on the UI thread here, so runOnUiThread inside clearInvoice runs at once.
                // The empty list and zero total are therefore in place before the date and
                // listeners are set.
                clearInvoice();
            }

            // Edit mode reaches this point without currencies; they are loaded here while the
            // server fetch is still running.
            if (!blnIsCurrencyLoaded) {
                //Load and select currencies
                loadCurrencies();
            }


            //Show the current date
            setInvoiceDate();

            //Check if allowed to change date
            if (clsUser.getMobileUserCanChangeTransactionDate(this)) {
                // The date can only change through the picker dialog, and only for users with the
                // change-date permission.
                txtInvoiceDate.setOnClickListener(v -> showDatePicker());

                btnOpenDatePicker.setOnClickListener(v -> showDatePicker());
            } else {
                // Without the permission, both the field and its button stay disabled, so the date
                // remains the one set when the screen opened.
                txtInvoiceDate.setEnabled(false);
                btnOpenDatePicker.setEnabled(false);
            }

            //Refresh the total label when the currency changes
            cboCurrencyInvoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Only the total label's currency symbol is refreshed here; no line amount is
                    // converted. Existing amounts cannot be shown under a different currency by
                    // accident, because refreshListInvoiceDetails disables the spinner once lines
                    // exist.
                    setInvoiceTotalLabel();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            //Set onClick for customer info label
            labCustomerInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the customer label re-fetches the balance, which is how the "tap to
                    // retry" and "tap to update" prompts set by loadCustomerInfo take effect.
                    loadCustomerInfo();
                }
            });

            //Open item details on click
            lstInvoiceDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // The list position is also the index into arrInvoiceDetails, because the
                    // adapter is built directly over that list.
                    confirmEditItemDetailsOrder(position);
                }
            });
        } catch (Exception ex) {
            // The stack trace is printed and the message is shown in a dialog, so setup failures
            // stay visible instead of closing the activity.
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * The date field does not follow blnStatus. It is enabled according to the change-date
     * permission instead, so locking an invoice never unlocks the date for a user without that
     * permission.
     */
    void setEditInvoiceButtonsStatus(boolean blnStatus) {
        btnSaveInvoice.setEnabled(blnStatus);
        txtInvoiceDate.setEnabled(clsUser.getMobileUserCanChangeTransactionDate(this));
        imgAddInvoiceItem.setEnabled(blnStatus);
    }

    /**
     * Writes the same moment in two forms: the visible text uses dd/MM/yyyy, and the view's tag
     * stores yyyy-MM-dd HH:mm:ss, which getInvoiceDate returns for saving. The time part comes
     * from when myCalendar was created, because the picker changes only year, month and day.
     * Locale.US keeps the digits and separators the same whatever the device language.
     */
    void setInvoiceDate() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        txtInvoiceDate.setText(String.format("%s", sdf.format(myCalendar.getTime())));

        myFormat = "yyyy-MM-dd HH:mm:ss";
        sdf = new SimpleDateFormat(myFormat, Locale.US);
        txtInvoiceDate.setTag(sdf.format(myCalendar.getTime()));
    }

    /**
     * Reads the tag, not the shown text, so setInvoiceDate must have run before any save or
     * voucher; otherwise getTag() is null and toString() throws.
     */
    String getInvoiceDate() {
        return txtInvoiceDate.getTag().toString();
    }

    /**
     * DatePicker months are zero-based, like Calendar.MONTH, so the three values are copied
     * directly before both date forms are rewritten.
     */
    DatePickerDialog.OnDateSetListener datInvoiceDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            setInvoiceDate();
        }
    };

    //Create date picker dialog for date picker button
    public void showDatePicker() {
        //When Date Picker Button is Clicked
        new DatePickerDialog(this, datInvoiceDate,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }


    /**
     * Loads an invoice for editing on a worker thread. The server response is JSON with result,
     * error and dsResultData, which holds the dtInvoice and dtInvoiceDetails arrays. The first
     * dtInvoice row rebuilds the customer and picks the currency, and each detail row goes through
     * addItem with blnIsLoadingInvoice true, so the list is bound only once at the end. Every
     * failure dismisses the loading dialog and reports the message on the GUI thread.
     */
    void editInvoiceThread(final int intInvoiceNumber, final String strInvoiceType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    uiHelper.showLoadingDialog(getString(R.string.please_wait_while_getting_invoice), getString(R.string.loading));

                    // A blocking network call, which is why this method runs on its own thread.
                    String strResponse = wsSoapFunctions.selectInvoiceForEditForMobile(getApplicationContext(), intInvoiceNumber, strInvoiceType);
                    JSONObject objResult = new JSONObject(strResponse);

                    // A false result carries the server's error text, which is shown in place of
                    // any partial load.
                    if (!objResult.getBoolean("result")) {
                        uiHelper.dismissLoadingDialog();
                        Thread.sleep(100);
                        uiHelper.showErrorMessageDialogOnGuiThread(objResult.getString("error"));
                        return;
                    }

                    JSONObject dsResultData = objResult.getJSONObject("dsResultData");
                    JSONArray
                            dtInvoice = dsResultData.getJSONArray("dtInvoice"),
                            dtInvoiceDetails = dsResultData.getJSONArray("dtInvoiceDetails");

                    // An empty dtInvoice means the number was not found, so no customer or lines
                    // are set.
                    if (dtInvoice.length() == 0) {
                        uiHelper.dismissLoadingDialog();
                        Thread.sleep(100);
                        uiHelper.showErrorMessageDialogOnGuiThread(getString(R.string.invoice_not_found));
                        return;
                    }

                    // Only the first row is read; it supplies the client, currency and balance
                    // fields used below.
                    JSONObject drInvoice = (JSONObject) dtInvoice.get(0);

                    // The server's ClientID is mapped to the local client row ID, which later
                    // saves and price lookups need alongside the server ID.
                    int
                            intClientID = drInvoice.getInt("ClientID"),
                            intClientTableID = clsClient.getClientTableID_ByClientID(getApplicationContext(), intClientID),
                            intInvoiceCurrencyID = drInvoice.getInt("CurrencyID");
                    String
                            strAccountNumber = drInvoice.getString("AccountNumber"),
                            strClientName = drInvoice.getString("ClientName"),
                            strAddress = drInvoice.getString("Address"),
                            strPhoneNumber = drInvoice.getString("PhoneNumber");
                    double dblCurrentBalance = drInvoice.getDouble("CurrentBalance");
                    String strBalanceDate = drInvoice.getString("BalanceDate");
                    String
                            strGoogleMapLocationURL = drInvoice.getString("GoogleMapLocationURL"),
                            strDefaultItemPriceType = drInvoice.getString("DefaultItemPriceType");

                    // The invoice's own currency becomes the customer's currency here, so a later
                    // loadCurrencies call or save uses the currency the invoice was written in.
                    customer = new clsClient(intClientTableID,
                            intClientID,
                            strAccountNumber,
                            strClientName,
                            intInvoiceCurrencyID,
                            strAddress,
                            strPhoneNumber,
                            dblCurrentBalance,
                            strBalanceDate,
                            strGoogleMapLocationURL,
                            strDefaultItemPriceType
                    );

                    //Select invoice currency
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Matches by CurrencyID, not by position. If no local currency
                            // matches, the selection is left unchanged.
                            for (int i = 0; i < cboCurrencyInvoice.getCount(); i++) {
                                if (intInvoiceCurrencyID == Integer.parseInt(arrCurrencies.get(i).get("CurrencyID"))) {
                                    cboCurrencyInvoice.setSelection(i);
                                    break;
                                }
                            }
                        }
                    });

                    // Gives the posted currency selection time to run on the UI thread before
                    // addItem reads the selected currency on this thread. If addItem ran first,
                    // lines could be converted with the previous selection.
                    Thread.sleep(500);

                    //Load customer information
                    loadCustomerInfo();

                    // A fresh list replaces any earlier lines before the server's lines are added.
                    arrInvoiceDetails = new ArrayList<>();
                    for (int i = 0; i < dtInvoiceDetails.length(); i++) {
                        JSONObject drInvoiceDetails = (JSONObject) dtInvoiceDetails.get(i);

                        // Each detail row becomes one line. Its sale currency is set to the
                        // invoice currency, so the conversion in addItem leaves price and total
                        // unchanged when the selection matched.
                        int
                                intItemID = drInvoiceDetails.getInt("ItemID"),
                                intItemTableID = clsItem.getItemTableID_ByItemID(getApplicationContext(), intItemID),
                                intItemCostPriceCurrencyID = drInvoiceDetails.getInt("ItemCostPriceCurrencyID"),
                                intItemSalePriceCurrencyID = intInvoiceCurrencyID;
                        String
                                strItemName = drInvoiceDetails.getString("ItemName"),
                                strItemCode = drInvoiceDetails.getString("ItemBarcode");
                        double
                                dblItemCostPrice = drInvoiceDetails.getDouble("ItemCostPrice"),
                                dblItemPrice = drInvoiceDetails.getDouble("ItemPrice"),
                                dblItemQuantity = drInvoiceDetails.getDouble("ItemQuantity"),
                                dblItemTotalPrice = drInvoiceDetails.getDouble("ItemTotal");

                        // Since blnIsEditingInvoice is true here, addItem keeps the server price
                        // and converts the stored total instead of recomputing it, and it skips
                        // the per-line refresh.
                        addItem(intItemTableID,
                                intItemID, strItemName, strItemCode,
                                dblItemCostPrice, intItemCostPriceCurrencyID,
                                dblItemPrice, intItemSalePriceCurrencyID,
                                dblItemQuantity, dblItemTotalPrice,
                                true);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter and views must be touched on the UI thread. Passing true
                            // binds, totals and locks the currency without opening the details
                            // dialog for the last row.
                            refreshListInvoiceDetails(true);
                        }
                    });

                    //Hide loading dialog
                    uiHelper.dismissLoadingDialog();

                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    //Hide loading dialog
                    uiHelper.dismissLoadingDialog();
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex2) {
                    }

                    //Show error message dialog
                    uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Builds arrCurrencies from a local cursor and binds it to the spinner. For a new invoice it
     * preselects the customer's currency, and otherwise the first row. In edit mode the
     * preselection is skipped, because editInvoiceThread selects the invoice's currency itself.
     */
    void loadCurrencies() {
        try {
            // The cursor is read to the end and closed below. An exception before the close leaves
            // it to the catch, which only reports the error.
            Cursor c = clsCurrency.selectAllCurrencyIDName(this);
            arrCurrencies = new ArrayList<HashMap<String, String>>();

            HashMap<String, String> map;
            // i counts rows from 0. With currency IDs 1, 2, 3 and a customer currency of 2, the
            // index to select becomes 1.
            int intSpinnerIndexToSelect = -1, i = -1;
            while (c.moveToNext()) {
                i += 1;
                int intCurrencyID = databaseHelper.getIntFromCursorByColumnName(c, "CurrencyID");
                map = new HashMap<String, String>();
                map.put("CurrencySymbol", databaseHelper.getStringFromCursorByColumnName(c, "CurrencySymbol"));
                map.put("CurrencyID", Integer.toString(intCurrencyID));
                arrCurrencies.add(map);

                //Select currency
                if (!blnIsEditingInvoice) {
                    // If no row matches, the index stays -1 and falls back to the first row below.
                    if (customer != null && intCurrencyID == customer.getCurrencyID())
                        intSpinnerIndexToSelect = i;
                }
            }
            // Closed once every row is copied into maps, since the adapter reads only the list.
            c.close();

            //Main spinner bind data and make one item selected
            SpinnerAdapter adCurrency = new SimpleAdapter(
                    getApplicationContext(),
                    arrCurrencies,
                    R.layout.template_currency,
                    new String[]{"CurrencySymbol", "CurrencyID"},
                    new int[]{R.id.labCurrencySymbol, R.id.labCurrencyID});
            // The adapter maps CurrencySymbol and CurrencyID onto the template's two labels,
            // keeping the row order of arrCurrencies.
            cboCurrencyInvoice.setAdapter(adCurrency);

            // An empty currency table leaves the count at 0 and the index at -1, and
            // getSelectedCurrencyID then throws currency_not_loaded wherever it is called.
            if (intSpinnerIndexToSelect == -1 && cboCurrencyInvoice.getCount() > 0)
                intSpinnerIndexToSelect = 0;
            cboCurrencyInvoice.setSelection(intSpinnerIndexToSelect);

        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * Confirms and removes one line. The position must still be valid when Yes is pressed, because
     * the list is not re-checked in between.
     */
    void confirmDeleteItem(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.delete_item));
        builder.setMessage(getString(R.string.confirm_delete_invoice_item));
        builder.setNegativeButton(getString(R.string.no), null);

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing shifts every later line down by one, so open dialogs that
                        // captured a higher position would then point at the next line.
                        arrInvoiceDetails.remove(position);
                        // The existing adapter already wraps this list, so reassigning it makes
                        // the list redraw with the removed row gone.
                        lstInvoiceDetails.setAdapter(adInvoiceDetails);
                        // The currency is unlocked only when the last line is removed, because the
                        // remaining amounts are stored in the current currency.
                        if (arrInvoiceDetails.size() == 0)
                            cboCurrencyInvoice.setEnabled(true);

                        calculateInvoiceTotal();
                    }
                });
        builder.show();
    }

    /**
     * Deletes the invoice being edited on the server after two checks: only an admin may delete,
     * and intInvoiceNumberToEdit must be nonzero. The delete runs on a worker thread. On success
     * it clears the screen and re-fetches the balance, since the deleted invoice changes it.
     */
    void confirmDeleteInvoice() {
        if (!clsUser.getMobileUserIsAdmin(this)) {
            uiHelper.snackBarShort(lstInvoiceDetails, getString(R.string.not_allowed_to_delete_invoice), 0, null);
            return;
        }

        if (intInvoiceNumberToEdit == 0) {
            uiHelper.snackBarShort(lstInvoiceDetails, getString(R.string.invoice_not_found), 0, null);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.delete_invoice));
        builder.setMessage(getString(R.string.confirm_delete_invoice));
        builder.setNegativeButton(getString(R.string.no), null);

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The number is checked again inside the thread, so a value
                                    // that changed after the dialog opened is still tested.
                                    if (intInvoiceNumberToEdit != 0) {
                                        //Show loading dialog
                                        uiHelper.showLoadingDialog(getString(R.string.please_wait_while_deleting_invoice), getString(R.string.loading));

                                        // Sends the server number and the type; the server answers
                                        // with JSON holding result and, on failure, error.
                                        String strResponse = wsSoapFunctions.deleteInvoiceForMobile(getApplicationContext(), intInvoiceNumberToEdit, strInvoiceType);
                                        JSONObject objResult = new JSONObject(strResponse);

                                        // On failure the screen is left as it was, so the user
                                        // still sees the invoice that was not deleted.
                                        if (!objResult.getBoolean("result")) {
                                            uiHelper.dismissLoadingDialog();
                                            Thread.sleep(100);
                                            uiHelper.showErrorMessageDialogOnGuiThread(objResult.getString("error"));
                                            return;
                                        }

                                        //Hide loading
                                        uiHelper.dismissLoadingDialog();

                                        //Sleep milliseconds
                                        Thread.sleep(200);

                                        uiHelper.snackBarShortOnUIThread(lstInvoiceDetails, getString(R.string.invoice_deleted), 0, null);

                                        // Safe to call from this worker thread, because
                                        // clearInvoice posts its work to the UI thread.
                                        clearInvoice();

                                        //Refresh customer info
                                        loadCustomerInfo();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    uiHelper.dismissLoadingDialog();
                                    uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
                                }
                            }
                        }).start();
                    }
                });
        builder.show();
    }

    /**
     * Builds the item details dialog in code for the line at intItemPosition, with name, cost
     * price for admins, editable price, quantity with plus and minus buttons, and a live total. OK
     * writes a new map into the same position and recomputes the invoice total. A quantity of zero
     * turns into a delete confirmation, and a negative quantity is refused. The neutral button
     * deletes the line.
     */
    void confirmEditItemDetailsOrder(final int intItemPosition) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(getString(R.string.item_details));

            //Linear layout
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            //Item info
            final TextView
                    labItemName = new TextView(this),
                    labItemCostPrice = new TextView(this),
                    labItemSalePrice = new TextView(this),
                    labTotalPrice = new TextView(this);
            final EditText
                    txtItemQuantity = new EditText(this),
                    txtItemSalePrice = new EditText(this);

            //Quantity
            txtItemQuantity.setHint(getString(R.string.qty));
            // Signed decimal input lets the field briefly hold "-" or "." alone. The text watcher
            // treats those as zero so the live total never fails mid-typing.
            txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            txtItemQuantity.setSingleLine(true);

            //Sale price
            txtItemSalePrice.setText(arrInvoiceDetails.get(intItemPosition).get("ItemPrice"));
            txtItemSalePrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            txtItemSalePrice.setSingleLine(true);

            //Item Details

            labItemName.setTextSize(20);
            labItemCostPrice.setTextSize(20);
            labItemSalePrice.setTextSize(20);
            labTotalPrice.setTextSize(20);

            // Html.fromHtml renders the bold label, and the item name is inserted without
            // escaping.
            labItemName.setText(Html.fromHtml(String.format("<b>%s:</b> %s",
                    getString(R.string.item_name),
                    arrInvoiceDetails.get(intItemPosition).get("ItemName"))
            ));

            //Check if allowed to view cost price
            if (clsUser.getMobileUserIsAdmin(this)) {
                labItemCostPrice.setText(Html.fromHtml(String.format("<b>%s:</b> %s",
                        getString(R.string.cost_price),
                        clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(this,
                                clsCommon.parseDouble(arrInvoiceDetails.get(intItemPosition).get("ItemCostPrice")),
                                Integer.parseInt(arrInvoiceDetails.get(intItemPosition).get("ItemCostPriceCurrencyID")))
                )));
            }

            // Only the caption goes in this label; the price value sits in the EditText placed
            // beside it.
            labItemSalePrice.setText(Html.fromHtml(String.format("<b>%s:</b>",
                    getString(R.string.price))
            ));

            // The first total shown is the stored ItemTotalPrice. Once either field changes, the
            // watcher replaces it with price times quantity.
            labTotalPrice.setText(Html.fromHtml(String.format("<b>%s:</b> %s",
                    getString(R.string.total),
                    clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(this,
                            clsCommon.parseDouble(arrInvoiceDetails.get(intItemPosition).get("ItemTotalPrice")),
                            getSelectedCurrencyID())
            )));

            // The quantity is set after the watcher exists but before it is attached, so this
            // first setText does not trigger a recompute.
            txtItemQuantity.setText(clsCommon.getItemQuantityText(clsCommon.parseDouble(arrInvoiceDetails.get(intItemPosition).get("ItemQuantity"))));
            txtItemQuantity.setTextColor(Color.RED);
            txtItemQuantity.setTextSize(20);

            TextView labQuantity = new TextView(this);
            labQuantity.setText(Html.fromHtml(String.format("<b>%s: </b>",
                    getString(R.string.quantity)
            )));
            labQuantity.setTextSize(20);

            TextView
                    labEmptySpace = new TextView(this),
                    labEmptySpace2 = new TextView(this);
            labEmptySpace.setText(" ");
            labEmptySpace2.setText(" ");

            Button
                    btnIncreaseQuantity = new Button(this),
                    btnDecreaseQuantity = new Button(this);
            // The plus and minus buttons are square-backgrounded and sized alike; the two blank
            // labels added between them in the layout below act as spacing.
            btnIncreaseQuantity.setHeight(50);
            btnDecreaseQuantity.setHeight(50);
            btnIncreaseQuantity.setGravity(Gravity.CENTER);
            btnDecreaseQuantity.setGravity(Gravity.CENTER);
            btnIncreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_blue_bg);
            btnDecreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_white_bg);
            btnIncreaseQuantity.setText("+");
            btnDecreaseQuantity.setText("-");
            btnIncreaseQuantity.setTextSize(20);
            btnDecreaseQuantity.setTextSize(20);

            //On click enter a new total price and derive the unit price from it
            labTotalPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A nested dialog lets the user type a whole line total, from which the
                        // unit price is worked back.
                        AlertDialog.Builder inputAlert = new AlertDialog.Builder(view.getContext());
                        inputAlert.setTitle(getString(R.string.enter_total_price));

                        final EditText txtNewTotalPrice = new EditText(view.getContext());
                        txtNewTotalPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        txtNewTotalPrice.setHint(getString(R.string.enter_value));
                        txtNewTotalPrice.setTextSize(20);
                        txtNewTotalPrice.setGravity(Gravity.CENTER);

                        LinearLayout container = new LinearLayout(view.getContext());
                        container.setPadding(50, 20, 50, 20);
                        container.addView(txtNewTotalPrice);

                        inputAlert.setView(container);

                        // The quantity is read when the total label is tapped, before the input
                        // dialog opens. A quantity of zero or less returns without showing the
                        // dialog, because dividing by it would give no usable price.
                        final double dblQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());
                        if (dblQuantity <= 0)
                            return;
                        inputAlert.setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // An empty entry is refused with a toast, leaving the
                                            // price unchanged.
                                            String strInputValue = txtNewTotalPrice.getText().toString().trim();
                                            if (strInputValue.isEmpty()) {
                                                uiHelper.toastLong(getString(R.string.invalid_number));
                                                return;
                                            }

                                            double dblNewTotal = clsCommon.parseDouble(strInputValue);
                                            // For a total of 25 and a quantity of 2, the new unit
                                            // price is 12.5. Writing it to the price field also
                                            // triggers the watcher, which recomputes the same
                                            // total of 25.
                                            double dblNewPrice = dblNewTotal / dblQuantity;
                                            txtItemSalePrice.setText(Double.toString(dblNewPrice));
                                            // Sets the label again after the watcher's update,
                                            // using the same price and quantity.
                                            labTotalPrice.setText(getItemTotalPriceText(dblNewPrice, dblQuantity));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            uiHelper.showErrorMessageDialog(ex.getMessage());
                                        }
                                    }
                                });
                        inputAlert.setNegativeButton(getString(R.string.cancel), null);
                        inputAlert.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }
            });

            btnIncreaseQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Adds exactly 1, so a quantity of 2.5 becomes 3.5. Setting the text
                        // triggers the watcher, which refreshes the live total.
                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());
                        dblCurrentQuantity += 1;
                        txtItemQuantity.setText(clsCommon.getItemQuantityText(dblCurrentQuantity));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }
            });

            btnDecreaseQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());
                        // Refuses once the quantity is 1 or less, so the buttons never make it
                        // zero or negative. For example, 2.5 steps to 1.5 and then 0.5, and a
                        // further tap is refused. Only typing can reach 0, which OK turns into a
                        // delete.
                        if (dblCurrentQuantity <= 1) {
                            uiHelper.toastLong(getString(R.string.cannot_decrease_quantity));
                            return;
                        }

                        dblCurrentQuantity -= 1;
                        txtItemQuantity.setText(clsCommon.getItemQuantityText(dblCurrentQuantity));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }
            });


            // One watcher serves both fields: each change re-reads quantity and price from their
            // current texts and recomputes the total label.
            TextWatcher textWatcherQuantityPrice = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    double
                            dblCurrentQuantity,
                            dblItemPrice;
                    try {
                        // Empty, "." and "-" alone count as zero while the user is still typing.
                        if (txtItemQuantity.getText().toString().equals("") ||
                                txtItemQuantity.getText().toString().equals(".") ||
                                txtItemQuantity.getText().toString().equals("-"))
                            dblCurrentQuantity = 0;
                        else if (txtItemQuantity.getText().toString().endsWith("."))
                            dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString().replace(".", ""));
                        else
                            dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());

                        // The price follows the same partial-input rules. A trailing dot is
                        // dropped by removing every dot, so "12." reads as 12.
                        if (txtItemSalePrice.getText().toString().equals("") ||
                                txtItemSalePrice.getText().toString().equals(".") ||
                                txtItemSalePrice.getText().toString().equals("-"))
                            dblItemPrice = 0;
                        else if (txtItemSalePrice.getText().toString().endsWith("."))
                            dblItemPrice = clsCommon.parseDouble(txtItemSalePrice.getText().toString().replace(".", ""));
                        else
                            dblItemPrice = clsCommon.parseDouble(txtItemSalePrice.getText().toString());

                        // The total is price times quantity in the selected currency; for example,
                        // 4.25 × 3 shows 12.75.
                        labTotalPrice.setText(getItemTotalPriceText(dblItemPrice, dblCurrentQuantity));
                        // The label's tag holds the same formatted text as the label.
                        labTotalPrice.setTag(getItemTotalPriceText(dblItemPrice, dblCurrentQuantity));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            // Attached only now, so the initial texts set above did not fire it.
            txtItemQuantity.addTextChangedListener(textWatcherQuantityPrice);
            txtItemSalePrice.addTextChangedListener(textWatcherQuantityPrice);

            //Construct linear layout
            linearLayout.addView(labItemName);

            // An empty row container is added between the name and the cost price, and nothing is
            // ever put into it.
            LinearLayout linearLayoutITemDetails = new LinearLayout(this);
            linearLayout.addView(linearLayoutITemDetails);

            linearLayout.addView(labItemCostPrice);

            // TableRow.LayoutParams with weight 1 let the price field take the remaining width of
            // its horizontal row.
            txtItemSalePrice.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));

            LinearLayout linearLayoutSalePrice = new LinearLayout(this);
            linearLayoutSalePrice.setOrientation(LinearLayout.HORIZONTAL);

            linearLayoutSalePrice.addView(labItemSalePrice);
            linearLayoutSalePrice.addView(txtItemSalePrice);

            linearLayout.addView(linearLayoutSalePrice);

            LinearLayout linearLayoutQuantity = new LinearLayout(this);
            linearLayoutQuantity.setOrientation(LinearLayout.HORIZONTAL);

            linearLayoutQuantity.addView(labQuantity);
            linearLayoutQuantity.addView(btnDecreaseQuantity);
            linearLayoutQuantity.addView(labEmptySpace);
            linearLayoutQuantity.addView(labEmptySpace2);
            linearLayoutQuantity.addView(btnIncreaseQuantity);

            // The quantity field gets the same weighted params, so it fills the space after the
            // buttons.
            txtItemQuantity.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));
            linearLayoutQuantity.addView(txtItemQuantity);
            linearLayout.addView(linearLayoutQuantity);

            linearLayout.addView(labTotalPrice);

            alert.setView(linearLayout);
            // OK builds a new map from the old one instead of editing it in place, so the keys
            // written here must stay in step with the keys that addItem writes and the save reads.
            alert.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // Zero goes to delete confirmation, and a negative quantity is
                                // refused, so only positive quantities reach the rebuilt line.
                                double dblItemQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());
                                if (dblItemQuantity == 0) {
                                    confirmDeleteItem(intItemPosition);
                                    return;
                                } else if (dblItemQuantity < 0) {
                                    uiHelper.toastLong(getString(R.string.invalid_number));
                                    return;
                                }

                                // The quantity is stored using the money formatter, the same as in
                                // addItem.
                                String strItemQuantity = clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemQuantity);

                                HashMap<String, String> mapInvoiceDetailsOld = arrInvoiceDetails.get(intItemPosition);
                                // clear() on a newly created map leaves it unchanged.
                                HashMap<String, String> mapInvoiceDetailsNew = new HashMap<>();

                                mapInvoiceDetailsNew.clear();
                                mapInvoiceDetailsNew.put("ItemTableID", mapInvoiceDetailsOld.get("ItemTableID"));
                                mapInvoiceDetailsNew.put("ItemID", mapInvoiceDetailsOld.get("ItemID"));
                                mapInvoiceDetailsNew.put("ItemName", mapInvoiceDetailsOld.get("ItemName"));
                                mapInvoiceDetailsNew.put("ItemBarcode", mapInvoiceDetailsOld.get("ItemBarcode"));
                                // Unit fields are fixed to a single unit of packing 1, matching
                                // addItem.
                                mapInvoiceDetailsNew.put("ItemQuantity", strItemQuantity);
                                mapInvoiceDetailsNew.put("UnitType", "U");
                                mapInvoiceDetailsNew.put("UnitBarcode", "");
                                mapInvoiceDetailsNew.put("UnitPacking", "1");

                                mapInvoiceDetailsNew.put("ItemCostPriceCurrencyID", mapInvoiceDetailsOld.get("ItemCostPriceCurrencyID"));
                                mapInvoiceDetailsNew.put("ItemSalePriceCurrencyID", mapInvoiceDetailsOld.get("ItemSalePriceCurrencyID"));
                                mapInvoiceDetailsNew.put("ItemCostPrice", mapInvoiceDetailsOld.get("ItemCostPrice"));
                                // Price is re-read from the field and stored formatted in the
                                // current invoice currency.
                                mapInvoiceDetailsNew.put("ItemPrice", clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(txtItemSalePrice.getText().toString())));
                                mapInvoiceDetailsNew.put("ItemPriceCurrency", mapInvoiceDetailsOld.get("ItemPriceCurrency"));
                                // The total is recomputed from the two fields, not taken from the
                                // label, so a total typed through the label tap only counts
                                // through the price it derived. Quantity 3 with price 4.25 stores
                                // 12.75.
                                mapInvoiceDetailsNew.put("ItemTotalPrice", clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(txtItemQuantity.getText().toString()) * clsCommon.parseDouble(txtItemSalePrice.getText().toString())));
                                mapInvoiceDetailsNew.put("ItemDetailsCurrency", mapInvoiceDetailsOld.get("ItemDetailsCurrency"));

                                // Remove then add at the same index keeps the line's position in
                                // the list.
                                arrInvoiceDetails.remove(intItemPosition);
                                arrInvoiceDetails.add(intItemPosition, mapInvoiceDetailsNew);

                                // Reassigning the same adapter redraws the list;
                                // calculateInvoiceTotal then refreshes the total label.
                                lstInvoiceDetails.setAdapter(adInvoiceDetails);

                                //Calculate invoice total
                                calculateInvoiceTotal();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                uiHelper.showErrorMessageDialog(ex.getMessage());
                            }
                        }
                    });

            // Delete goes through the same confirmation as a zero quantity.
            alert.setNeutralButton(getString(R.string.delete_item),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDeleteItem(intItemPosition);
                        }
                    });
            alert.setNegativeButton(getString(R.string.cancel), null);

            // Buttons exist only after show(), so the neutral button is fetched and recolored
            // afterwards.
            AlertDialog alertBuilder = alert.create();
            alertBuilder.show();
            Button neutralButton = alertBuilder.getButton(AlertDialog.BUTTON_NEUTRAL);
            neutralButton.setTextColor(Color.RED);
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * Formats price times quantity with the selected currency symbol for the live total label. If
     * the symbol cannot be read, it shows an error and returns null, which setText then shows as
     * empty text.
     */
    Spanned getItemTotalPriceText(double dblItemPrice, double dblItemQuantity) {
        try {
            return Html.fromHtml(String.format("<b>%s:</b> %s %s", getString(R.string.total), clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemPrice * dblItemQuantity), getSelectedCurrencyName()));
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
        return null;
    }

    /**
     * Starts the fetch and returns the thread without waiting. onCreate, the save, the delete and
     * the receipt result simply fire it, while printInvoice joins it so that it can read
     * dblClientBalance afterwards.
     */
    Thread loadCustomerInfo() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server call runs on its own thread, and customer must already be set.
                    // The label updates are posted to the UI thread. The thread is returned, so a
                    // caller can wait for the balance.
                    setCustomerInfoLabel(getString(R.string.getting_balance), "");
                    String strResponse = wsSoapFunctions.getClientBalance(getApplicationContext(), customer.getClientID());
                    JSONObject objResult = new JSONObject(strResponse);

                    // A false result leaves dblClientBalance and the local copy unchanged and asks
                    // the user to tap the label to try again.
                    if (!objResult.getBoolean("result")) {
                        setCustomerInfoLabel(getString(R.string.tap_to_retry), "");
                    } else {
                        // Stored on the activity before the label is built, so later readers see
                        // the balance this fetch returned.
                        dblClientBalance = objResult.getDouble("clientBalance");
                        //Set client information label
                        setCustomerInfoLabel(clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(getApplicationContext(),
                                        dblClientBalance,
                                        objResult.getInt("currencyID")),
                                getString(R.string.tap_to_update));

                        //Update client balance in local database
                        clsClient.updateClientBalance(getApplicationContext(), customer.getClientID(),
                                dblClientBalance,
                                objResult.getString("balanceDate"));
                    }
                } catch (Exception ex) {
                    // Any failure, including a null customer, ends with the retry prompt on the
                    // label and a toast with the message.
                    ex.printStackTrace();
                    uiHelper.toastLongOnUIThread(ex.getMessage());
                    setCustomerInfoLabel(getString(R.string.tap_to_retry), "");
                }
            }
        });
        thread.start();
        return thread;
    }

    //Set customer info label
    void setCustomerInfoLabel(final String strBalance, final String strExtraText) {
        // Posts the change to the UI thread, so any thread may call it. It reads
        // customer.getClientName() when the post runs, so the customer must be set by then. The
        // balance text goes in italics and the extra prompt in bold.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                labCustomerInfo.setText(Html.fromHtml(String.format("<font color='black'><b>%s:</b> %s<br/><b>%s:</b> <i>%s</i> <b>%s</b></font>",
                        getString(R.string.customer),
                        customer.getClientName(),
                        getString(R.string.balance),
                        strBalance,
                        strExtraText))
                );
            }
        });
    }

    /**
     * Resets the screen for a new invoice on the UI thread: a new empty line list, no adapter,
     * currency unlocked, buttons enabled, and the total recomputed to 0. It clears
     * blnIsEditingInvoice, so the next save inserts. The customer, intInvoiceNumberToEdit and the
     * saved-invoice fields are left as they are, which lets the print and payment dialogs opened
     * before a clear still use them.
     */
    void clearInvoice() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reset here and not at the call sites, so every path through clearInvoice,
                // including after delete or print, leaves the screen in insert mode.
                blnIsEditingInvoice = false;
                arrInvoiceDetails = new ArrayList<>();
                // The list adapter is detached instead of rebound to the new list;
                // refreshListInvoiceDetails builds a fresh adapter when the next line is added.
                lstInvoiceDetails.setAdapter(null);
                cboCurrencyInvoice.setEnabled(true);
                setEditInvoiceButtonsStatus(true);

                //Calculate invoice total
                calculateInvoiceTotal();
            }
        });
    }

    /**
     * Appends one line map to arrInvoiceDetails. Callers run it on the UI thread when a picked
     * item is added, and on the edit thread when an invoice is loaded. Any failure is shown on the
     * GUI thread and the line is not added.
     */
    void addItem(int intItemTableID, int intItemID, String strItemName, String strItemCode,
                 double dblItemCostPrice, int intItemCostPriceCurrencyID,
                 double dblItemPrice, int intItemSalePriceCurrencyID,
                 double dblItemQuantity, double dblItemTotalPrice, boolean blnIsLoadingInvoice) {
        // The field blnIsEditingInvoice decides pricing: an invoice loaded for editing keeps its
        // stored prices, while a new invoice takes the client's saved price for the item when there
        // is one. The parameter blnIsLoadingInvoice only controls the list refresh at the end.
        // Before either step, the unit price is converted from the item's sale currency into the
        // invoice currency selected now. That conversion is why the currency spinner is locked once
        // the list has rows. Converting between the same currency leaves the amount unchanged.
        try {
            //Exchange sale money amount if the currencies are different
            dblItemPrice = clsCommon.exchangeMoneyAmountByCurrency(this, dblItemPrice, intItemSalePriceCurrencyID, getSelectedCurrencyID());

            //Get special client price if is not editing invoice
            if (!this.blnIsEditingInvoice)
                dblItemPrice = clsClientItemPrice.getClientItemPrice(this,
                        customer.getClientID(), customer.getClientTableID(),
                        intItemID, intItemTableID,
                        dblItemPrice, getSelectedCurrencyID());
            // An edited line's total goes through the same currency conversion. A new line's total
            // is its quantity times the price above, so a client price counts in it even when the
            // details dialog, which recomputes it the same way, is cancelled.
            dblItemTotalPrice = this.blnIsEditingInvoice
                    ? clsCommon.exchangeMoneyAmountByCurrency(this, dblItemTotalPrice, intItemSalePriceCurrencyID, getSelectedCurrencyID())
                    : dblItemPrice * dblItemQuantity;

            // The keys written here are the ones read by the list adapter, by the details dialog's
            // OK button and by the save loop, which parses ItemTableID, ItemID, ItemQuantity,
            // UnitPacking, ItemPrice and ItemTotalPrice.
            HashMap<String, String> mapInvoiceDetails = new HashMap<>();

            mapInvoiceDetails.put("ItemTableID", Integer.toString(intItemTableID));
            mapInvoiceDetails.put("ItemID", Integer.toString(intItemID));
            mapInvoiceDetails.put("ItemName", strItemName);
            mapInvoiceDetails.put("ItemBarcode", strItemCode);
            mapInvoiceDetails.put("ItemQuantity", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemQuantity));
            mapInvoiceDetails.put("UnitType", "U");
            mapInvoiceDetails.put("UnitBarcode", "");
            mapInvoiceDetails.put("UnitPacking", "1");

            mapInvoiceDetails.put("ItemCostPrice", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemCostPrice));
            mapInvoiceDetails.put("ItemCostPriceCurrencyID", Integer.toString(intItemCostPriceCurrencyID));
            mapInvoiceDetails.put("ItemPrice", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemPrice));
            mapInvoiceDetails.put("ItemPriceCurrency", getSelectedCurrencyName());
            // Keeps the item's original sale currency ID even though ItemPrice above has already
            // been converted into the invoice currency.
            mapInvoiceDetails.put("ItemSalePriceCurrencyID", Integer.toString(intItemSalePriceCurrencyID));
            mapInvoiceDetails.put("ItemTotalPrice", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemTotalPrice));
            mapInvoiceDetails.put("ItemDetailsCurrency", getSelectedCurrencyName());

            arrInvoiceDetails.add(mapInvoiceDetails);
            // A loaded invoice adds many lines on a worker thread and refreshes once on the UI
            // thread at the end; a picked item refreshes at once, which also opens its details
            // dialog.
            if (!blnIsLoadingInvoice)
                refreshListInvoiceDetails(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
        }
    }

    /**
     * Must run on the UI thread, since it touches the list and spinner. It binds a new adapter
     * over arrInvoiceDetails, scrolls to the last row, recomputes the total and locks the currency
     * spinner. When an item is added interactively it opens the details dialog for the last row,
     * so quantity and price can be set right away.
     */
    void refreshListInvoiceDetails(boolean blnIsLoadingInvoice) {
        //Create and set the new adapter to the list
        adInvoiceDetails = new SimpleAdapter(
                this,
                arrInvoiceDetails,
                R.layout.template_invoice_details,
                new String[]{"ItemCode", "ItemName", "ItemQuantity", "ItemTotalPrice", "ItemDetailsCurrency", "ItemPrice", "ItemPriceCurrency", "ItemBarcode"},
                new int[]{R.id.labItemCode, R.id.labItemName, R.id.labItemQuantity, R.id.labItemDetailsTotalPrice, R.id.labItemDetailsCurrency, R.id.labItemPrice, R.id.labItemPriceCurrency, R.id.labItemBarcode});
        // A new adapter is created each time and kept in adInvoiceDetails, which the delete and
        // edit paths reuse to redraw.
        lstInvoiceDetails.setAdapter(adInvoiceDetails);

        //Select the last item added
        lstInvoiceDetails.setSelection(lstInvoiceDetails.getCount() - 1);

        //Calculate invoice total
        calculateInvoiceTotal();

        //Disable currency
        cboCurrencyInvoice.setEnabled(false);

        //Confirm item details
        if (!blnIsLoadingInvoice)
            confirmEditItemDetailsOrder(arrInvoiceDetails.size() - 1);

    }

    /**
     * Opens the item picker with request code 0, passing the selected currency ID as a string and
     * the customer's default price type. The chosen item comes back through onActivityResult.
     */
    public void imgAddInvoiceItemBySearch_Click(View view) {
        try {
            Intent intent = new Intent(this, ItemPickerActivity.class);
            intent.putExtra("AccountCurrencyID", Integer.toString(getSelectedCurrencyID()));
            intent.putExtra("ItemPriceType", customer.getDefaultItemPriceType());

            //Open the activity
            startActivityForResult(intent, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * Handles two results: request 0 is the item picker and adds the picked item as one unit, and
     * request 1 is the receipt form and refreshes the balance. A cancelled result does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Missing extras fall back to 0, or to null for the strings, so a result without an
            // item ID still adds a line.
            if (requestCode == 0 && resultCode == RESULT_OK) {
                int intItemID = data.getIntExtra("ItemIDSelected", 0);
                String strItemNameSelected = data.getStringExtra("ItemNameSelected");
                int intItemTableID = data.getIntExtra("ItemTableID", 0);
                String strItemBarcode = data.getStringExtra("ItemCodeSelected");
                double dblItemCostPrice = data.getDoubleExtra("CostPrice", 0);
                int intItemCostPriceCurrencyID = data.getIntExtra("CostPriceCurrencyID", 0);
                double dblItemSalePrice = data.getDoubleExtra("SalePrice", 0);
                int intItemSalePriceCurrencyID = data.getIntExtra("SalePriceCurrencyID", 0);
                // Quantity is fixed at 1, so the starting total equals the sale price. For a new
                // invoice, addItem replaces it anyway with price × 1 after conversion and any
                // client price.
                double dblTotalPrice = dblItemSalePrice;

                // false here makes addItem refresh the list and open the details dialog for this
                // new line.
                addItem(intItemTableID,
                        intItemID, strItemNameSelected, strItemBarcode,
                        dblItemCostPrice, intItemCostPriceCurrencyID,
                        dblItemSalePrice, intItemSalePriceCurrencyID,
                        1, dblTotalPrice,
                        false);

                //Calculate invoice total
                calculateInvoiceTotal();
            } else if (requestCode == 1 && resultCode == RESULT_OK) {
                //Refresh customer information
                loadCustomerInfo();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    void scanBarcode() {
    }

    /**
     * The rate, VAT percentage and VAT currency rate all come from company settings through
     * clsCompanyInfo, and the save stores each one with the invoice.
     */
    double getInvoiceCurrencyRate() {
        return clsCompanyInfo.getCurrencyRate(this);
    }

    double getInvoiceVatPercentage() {
        return clsCompanyInfo.getVatPercentage(this);
    }

    double getInvoiceVATCurrencyRate() {
        return clsCompanyInfo.getVATCurrencyRate(this);
    }

    /**
     * VAT on the gross total; for example, 1000 at 11 percent gives 1000 × 11 / 100 = 110.
     */
    double getInvoiceVatAmount() {
        return dblInvoiceTotal * getInvoiceVatPercentage() / 100;
    }

    /**
     * Throws when nothing is selected, such as after an empty currency load. Callers either catch
     * it or let the surrounding handler report it.
     */
    int getSelectedCurrencyID() throws Exception {
        if (cboCurrencyInvoice.getSelectedItemPosition() < 0) {
            throw new Exception(getString(R.string.currency_not_loaded));
        }

        // Relies on the spinner position indexing arrCurrencies, which holds because the adapter
        // was built from that list.
        return Integer.parseInt(arrCurrencies.get(cboCurrencyInvoice.getSelectedItemPosition()).get("CurrencyID"));
    }

    /**
     * Returns the symbol, not a name. It appears in labels, line maps, the printout and the PDF,
     * and it throws under the same condition as getSelectedCurrencyID.
     */
    String getSelectedCurrencyName() throws Exception {
        if (cboCurrencyInvoice.getSelectedItemPosition() < 0) {
            throw new Exception(getString(R.string.currency_not_loaded));
        }

        return arrCurrencies.get(cboCurrencyInvoice.getSelectedItemPosition()).get("CurrencySymbol");
    }

    public void btnNewInvoice_Click(View view) {
        confirmClearInvoice();
    }

    /**
     * Asks for confirmation only when there are lines to lose; an empty or null list clears at
     * once.
     */
    void confirmClearInvoice() {
        try {
            boolean blnDisplayConfirmDialog = false;
            if (arrInvoiceDetails != null)
                if (arrInvoiceDetails.size() > 0)
                    blnDisplayConfirmDialog = true;

            if (blnDisplayConfirmDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.unsaved_data));
                builder.setMessage(getString(R.string.confirm_clear_invoice));
                builder.setNegativeButton(getString(R.string.no), null);

                builder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                clearInvoice();
                            }
                        });
                builder.show();
            } else {
                clearInvoice();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * Only refuses an empty invoice. Quantities and prices were already checked when each line was
     * confirmed.
     */
    boolean validateInvoice() {
        if (arrInvoiceDetails.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Saves on a worker thread with the save button disabled until the finally block re-enables
     * it, so double taps cannot start two saves. The order is: insert or update the local invoice,
     * insert each line and its client price while building jsonInvoiceDetails, publish, update
     * balance state, and then ask about payment on the UI thread.
     */
    public void btnSaveInvoice_Click(View view) {
        if (!validateInvoice())
            return;

        btnSaveInvoice.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both client IDs are read once and reused for the invoice, its lines and the
                    // client prices.
                    int intClientTableID = customer.getClientTableID();
                    int intClientID = customer.getClientID();
                    // No salesman is chosen on this screen, so 0 is stored as the salesman ID.
                    int intSalesmanID = 0;
                    int intWarehouseID = clsUser.getDefaultWarehouseID(getApplicationContext());

                    jsonInvoiceDetails = new JSONArray();

                    // A new invoice is inserted with its full header, while an edited one is
                    // updated by server number with only totals and rate.
                    if (!blnIsEditingInvoice) {
                        //Create the invoice
                        Cursor cInvoice_Saved = clsInvoice.insertInvoice(getApplicationContext(),
                                strInvoiceType, blnIsPayedCash,
                                intClientTableID, intClientID,
                                getInvoiceDate(), getSelectedCurrencyID(),
                                dblInvoiceTotal, dblDiscountAmount,
                                getInvoiceCurrencyRate(),
                                getInvoiceVatPercentage(),
                                getInvoiceVatAmount(),
                                dblInvoiceNetTotal,
                                clsUser.getUserID(getApplicationContext()),
                                intSalesmanID,
                                intWarehouseID,
                                getInvoiceVATCurrencyRate(),
                                customer.getClientName());

                        // The insert returns a cursor over the saved row. With no row, the save
                        // stops quietly, leaving intInvoiceID_Inserted unchanged.
                        if (cInvoice_Saved.moveToNext()) {
                            //Get invoice indexes
                            intInvoiceID_Inserted = databaseHelper.getIntFromCursorByColumnName(cInvoice_Saved, "InvoiceID");
                            strInvoiceDate = databaseHelper.getStringFromCursorByColumnName(cInvoice_Saved, "InvoiceDate");
                        } else
                            return;
                    }
                    else
                    {
                        //Update invoice
                        Cursor cInvoice_Saved = clsInvoice.updateInvoice(getApplicationContext(),
                                intInvoiceNumberToEdit,
                                strInvoiceType,
                                dblInvoiceTotal,
                                dblDiscountAmount,
                                getInvoiceCurrencyRate(),
                                dblInvoiceNetTotal);

                        // For an edit, the local row must exist; otherwise the save aborts with an
                        // error before any lines are written.
                        if (cInvoice_Saved.moveToNext()) {
                            //Get invoice indexes
                            strInvoiceDate = databaseHelper.getStringFromCursorByColumnName(cInvoice_Saved, "InvoiceDate");
                            intInvoiceID_Inserted = databaseHelper.getIntFromCursorByColumnName(cInvoice_Saved, "InvoiceID");
                        } else {
                            //Invoice not found in local database
                            throw new Exception("INVOICE_NOT_FOUND_IN_LOCAL_DB");
                        }
                    }

                    //Create the invoice details
                    for (int i = 0; i < arrInvoiceDetails.size(); i++) {
                        // Each line is stored with its parsed IDs, quantity, unit fields, price
                        // and total under the saved local invoice ID.
                        clsInvoice.insertInvoiceDetails(getApplicationContext(),
                                intInvoiceID_Inserted, strInvoiceType,
                                Integer.parseInt(arrInvoiceDetails.get(i).get("ItemTableID")),
                                Integer.parseInt(arrInvoiceDetails.get(i).get("ItemID")),
                                clsCommon.parseDouble(arrInvoiceDetails.get(i).get("ItemQuantity")),
                                arrInvoiceDetails.get(i).get("UnitType"),
                                arrInvoiceDetails.get(i).get("UnitBarcode"),
                                clsCommon.parseDouble(arrInvoiceDetails.get(i).get("UnitPacking")),
                                clsCommon.parseDouble(arrInvoiceDetails.get(i).get("ItemPrice")),
                                clsCommon.parseDouble(arrInvoiceDetails.get(i).get("ItemTotalPrice")));

                        //Save client item price
                        clsClientItemPrice.insertClientItemPrice(getApplicationContext(), intClientID, intClientTableID,
                                Integer.parseInt(arrInvoiceDetails.get(i).get("ItemTableID")),
                                Integer.parseInt(arrInvoiceDetails.get(i).get("ItemID")),
                                clsCommon.parseDouble(arrInvoiceDetails.get(i).get("ItemPrice")),
                                getSelectedCurrencyID());

                        //Prepare json array of item details for printing and the invoice pdf file
                        JSONObject objInvoiceDetails = new JSONObject();
                        objInvoiceDetails.put("item_quantity", arrInvoiceDetails.get(i).get("ItemQuantity"));
                        objInvoiceDetails.put("item_name", arrInvoiceDetails.get(i).get("ItemName"));

                        // A missing barcode becomes an empty string, so every object has both code
                        // keys; the printer path calls getString on item_code.
                        String strItemBarcode = arrInvoiceDetails.get(i).get("ItemBarcode");
                        if (strItemBarcode == null)
                            strItemBarcode = "";
                        objInvoiceDetails.put("item_code", strItemBarcode);
                        objInvoiceDetails.put("item_code_full", strItemBarcode);

                        objInvoiceDetails.put("item_price", arrInvoiceDetails.get(i).get("ItemPrice"));
                        objInvoiceDetails.put("item_total_price", arrInvoiceDetails.get(i).get("ItemTotalPrice"));

                        jsonInvoiceDetails.put(objInvoiceDetails);
                    }

                    //Save the invoice to the remote database
                    boolean blnResult = clsOfflineData.publishOfflineInvoice(activity, intInvoiceID_Inserted);

                    // Reset before the publish result is checked, so a failed publish never keeps
                    // an earlier true value.
                    blnIsInvoiceExported = false;
                    if (blnResult) {
                        setResult(RESULT_OK);

                        blnIsInvoiceExported = true;
                        // The balance shown is briefly 0 in the customer's currency until the
                        // loadCustomerInfo fetch just below replaces it.
                        dblClientBalance = 0;

                        setCustomerInfoLabel(clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(getApplicationContext(),
                                        dblClientBalance,
                                        customer.getCurrencyID()),
                                getString(R.string.tap_to_update));

                        //Refresh customer info and balance
                        loadCustomerInfo();
                    } else {
                        setCustomerInfoLabel(getString(R.string.tap_to_retry), "");
                    }

                    // The saved message is shown whether or not publishing succeeded, because the
                    // local save already happened.
                    uiHelper.snackBarShortOnUIThread(lstInvoiceDetails, getString(R.string.invoice_saved), 0, null);

                    //Ask if the user wants to open receipt voucher
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The publish result decides later whether the balance is read from
                            // the server or adjusted from the local copy.
                            confirmOpenReceiptVoucher(blnResult);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnSaveInvoice.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * After a save, offers three paths. Cash opens confirmMakeCashPayment, Yes asks for an amount
     * in confirmMakeCustomPayment, and No opens the print dialog with no payment and then clears
     * the invoice. The print dialog's arguments are fixed when it opens, so clearing right after
     * it does not change what gets printed.
     */
    void confirmOpenReceiptVoucher(final boolean blnIsInvoicePublished) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.add_payment));
        builder.setMessage(getString(R.string.confirm_open_voucher_after_invoice));

        builder.setNeutralButton(getString(R.string.cash),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            confirmMakeCashPayment(blnIsInvoicePublished);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // The saved invoice ID is passed as the invoice number, with a payment
                            // of 0 and no cash flag.
                            confirmPrintInvoice(Integer.toString(intInvoiceID_Inserted), customer.getAccountNumber(), customer.getClientName(), clsUser.getUserName(getApplicationContext()), strInvoiceDate, dblClientBalance, blnIsInvoiceExported, jsonInvoiceDetails, 0, false, blnIsInvoicePublished);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        clearInvoice();
                    }
                });

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        confirmMakeCustomPayment(blnIsInvoicePublished);
                    }
                });
        builder.show();
    }

    /**
     * Yes records a voucher for the whole net total and opens the print dialog marked as paid in
     * cash. No skips both and clears the invoice.
     */
    void confirmMakeCashPayment(final boolean blnIsInvoicePublished) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.add_payment));
        builder.setMessage(getString(R.string.confirm_cash_payment));
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearInvoice();
                    }
                });

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Pays dblInvoiceNetTotal. The total is still that of the saved
                            // invoice, because no clear has run on this path yet.
                            makeCashPayment(dblInvoiceNetTotal);
                            //Print invoice
                            confirmPrintInvoice(Integer.toString(intInvoiceID_Inserted), customer.getAccountNumber(), customer.getClientName(), clsUser.getUserName(getApplicationContext()), strInvoiceDate, dblClientBalance, blnIsInvoiceExported, jsonInvoiceDetails, dblInvoiceNetTotal, true, blnIsInvoicePublished);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
        builder.show();
    }

    /**
     * Asks for a payment amount. An empty entry reopens the same dialog, and a value that cannot
     * be parsed throws inside the handler; the exception is printed and the invoice is still
     * cleared. Signed input allows a negative amount to be sent to the voucher.
     */
    void confirmMakeCustomPayment(final boolean blnIsInvoicePublished) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.add_payment));
        builder.setMessage(getString(R.string.confirm_open_voucher_after_invoice));

        //Payment amount
        final EditText txtPaymentAmount = new EditText(this);
        txtPaymentAmount.setText("");
        txtPaymentAmount.setHint(getString(R.string.payment_amount));
        txtPaymentAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        txtPaymentAmount.setSingleLine(true);
        builder.setView(txtPaymentAmount);

        builder.setNegativeButton(getString(R.string.cancel), null);

        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (txtPaymentAmount.getText().toString().trim().equals("")) {
                                confirmMakeCustomPayment(blnIsInvoicePublished);
                                return;
                            }

                            // Double.parseDouble expects a dot as the decimal separator, and the
                            // trim already happened in the empty check above.
                            double dblPaymentAmount = Double.parseDouble(txtPaymentAmount.getText().toString().trim());

                            makeCashPayment(dblPaymentAmount);
                            //Print invoice
                            confirmPrintInvoice(Integer.toString(intInvoiceID_Inserted), customer.getAccountNumber(), customer.getClientName(), clsUser.getUserName(getApplicationContext()), strInvoiceDate, dblClientBalance, blnIsInvoiceExported, jsonInvoiceDetails, dblPaymentAmount, false, blnIsInvoicePublished);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        clearInvoice();
                    }
                });
        builder.show();
    }

    /**
     * Sales and sale returns pay through an RV voucher, and every other type uses PV; the receipt
     * form is opened with the same type.
     */
    String getTransactionTypeForPaymentByInvoiceType() {
        if (strInvoiceType.equals("SI") || strInvoiceType.equals("RS"))
            return "RV";
        else
            return "PV";
    }

    /**
     * Records one voucher for the customer, linked to the saved invoice ID and dated from the date
     * field's tag, then publishes it. It runs on the caller's thread; failures are reported and no
     * print step is cancelled.
     */
    void makeCashPayment(double dblAmount) {
        try {
            int intClientID = customer.getClientID();
            int intClientTableID = customer.getClientTableID();
            String strTransactionType = getTransactionTypeForPaymentByInvoiceType();

            //Create voucher
            Cursor cTransaction_Saved = clsTransactions.insertTransaction(this,
                    strTransactionType, getInvoiceDate(), intClientID,
                    dblAmount, getInvoiceCurrencyRate(),
                    getSelectedCurrencyID(),
                    clsUser.getUserID(this), intClientTableID, intInvoiceID_Inserted);

            // Only when the insert returns a row is there a transaction ID to publish; otherwise
            // nothing further happens.
            if (cTransaction_Saved.moveToNext()) {
                int intTransactionID_Inserted = databaseHelper.getIntFromCursorByColumnName(cTransaction_Saved, "TransactionID");

                uiHelper.snackBarShortOnUIThread(lstInvoiceDetails, getString(R.string.voucher_saved));

                //Save the voucher(transaction) to the remote database
                clsOfflineData.publishTransactions(this, intTransactionID_Inserted, this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
        }
    }

    /**
     * Renders text into a bitmap at a fixed 576-pixel width, with 50-pixel black anti-aliased text
     * on white. The height is the laid-out text's height, so longer text wraps into more rows
     * instead of being cut.
     */
    static Bitmap getBitmapFromText(String strTextToPrint) {
        Typeface tf;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        paint.setTypeface(tf);
        paint.setTextSize(50);
        TextPaint textpaint = new TextPaint(paint);

        // The StaticLayout width fixes the bitmap width, since getWidth returns this width.
        int maxWidth = 576;
        StaticLayout layout = new StaticLayout(strTextToPrint, textpaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        int height = layout.getHeight();
        int width = layout.getWidth();

        // RGB_565 has no alpha, which is why the canvas is filled white before drawing.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bitmap);
        c.drawColor(Color.WHITE);
        c.translate(0, 0);

        layout.draw(c);

        return bitmap;
    }

    /**
     * Builds the print dialog for a fixed snapshot of invoice data: a copies field with plus and
     * minus, Print, PDF / WhatsApp, and No. No clears the invoice; Print and PDF do not. The
     * dialog is created and shown through runOnUiThread, because printCurrentInvoice and
     * printLastInvoice call this from a worker thread.
     */
    void confirmPrintInvoice(final String strInvoiceNumber_Inserted, final String strAccNumber, final String strAccName, final String strSalesman, final String strInvoiceDate, final double dblBalance, final boolean blnIsInvoiceExported, final JSONArray jsonInvoiceDetails, final double dblPaymentAmount, final boolean isPayedCash, final boolean blnIsInvoicePublished) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(getString(R.string.print));
            alert.setMessage(getString(R.string.confirm_print_invoice));

            //Linear layout
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            //Number of copies
            final TextView
                    labNumberOfCopies = new TextView(this);
            final EditText
                    txtNumberOfCopies = new EditText(this);

            // Defaults to one copy; the field accepts digits only, so the count cannot be negative
            // when typed.
            txtNumberOfCopies.setHint(getString(R.string.copies));
            txtNumberOfCopies.setInputType(InputType.TYPE_CLASS_NUMBER);
            txtNumberOfCopies.setSingleLine(true);
            txtNumberOfCopies.setText("1");
            txtNumberOfCopies.setTextColor(Color.RED);
            txtNumberOfCopies.setTextSize(20);

            labNumberOfCopies.setText(Html.fromHtml(String.format("<b>%s: </b>",
                    getString(R.string.copies)
            )));
            labNumberOfCopies.setTextSize(20);

            Button
                    btnIncreaseQuantity = new Button(this),
                    btnDecreaseQuantity = new Button(this);
            btnIncreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_blue_bg);
            btnDecreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_white_bg);
            btnIncreaseQuantity.setHeight(50);
            btnDecreaseQuantity.setHeight(50);
            btnIncreaseQuantity.setGravity(Gravity.CENTER);
            btnDecreaseQuantity.setGravity(Gravity.CENTER);
            btnIncreaseQuantity.setText("+");
            btnDecreaseQuantity.setText("-");
            btnIncreaseQuantity.setTextSize(20);
            btnDecreaseQuantity.setTextSize(20);

            btnIncreaseQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Integer parsing of the field; clsCommon.getItemQuantityText receives the
                        // int widened to double.
                        int intNumberOfCopies = Integer.parseInt(txtNumberOfCopies.getText().toString());
                        intNumberOfCopies += 1;
                        txtNumberOfCopies.setText(clsCommon.getItemQuantityText(intNumberOfCopies));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }
            });

            btnDecreaseQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int intNumberOfCopies = Integer.parseInt(txtNumberOfCopies.getText().toString());
                        // The minus button refuses below 1, although a typed 0 still reaches
                        // Print.
                        if (intNumberOfCopies <= 1) {
                            uiHelper.toastLong(getString(R.string.cannot_decrease_quantity));
                            return;
                        }

                        intNumberOfCopies -= 1;
                        txtNumberOfCopies.setText(clsCommon.getItemQuantityText(intNumberOfCopies));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }
            });


            //Construct linear layout

            LinearLayout linearLayoutITemDetails = new LinearLayout(this);
            // The empty item-details and sale-price rows mirror the structure of the item dialog
            // and contain no views.
            linearLayout.addView(linearLayoutITemDetails);

            LinearLayout linearLayoutSalePrice = new LinearLayout(this);
            linearLayoutSalePrice.setOrientation(LinearLayout.HORIZONTAL);

            linearLayout.addView(linearLayoutSalePrice);

            LinearLayout linearLayoutQuantity = new LinearLayout(this);
            linearLayoutQuantity.setOrientation(LinearLayout.HORIZONTAL);

            linearLayoutQuantity.addView(labNumberOfCopies);
            linearLayoutQuantity.addView(btnDecreaseQuantity);
            linearLayoutQuantity.addView(btnIncreaseQuantity);

            txtNumberOfCopies.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));
            linearLayoutQuantity.addView(txtNumberOfCopies);
            linearLayout.addView(linearLayoutQuantity);

            alert.setView(linearLayout);
            alert.setPositiveButton(getString(R.string.print),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // An empty count is refused, as an empty total is in the item dialog.
                            if (txtNumberOfCopies.getText().toString().isEmpty()) {
                                uiHelper.toastLong(getString(R.string.invalid_number));
                                return;
                            }
                            // A count of 0 still runs printInvoice, which builds the receipt,
                            // fetches and stores the balance, and prints no copy. A count too
                            // large for an int throws here.
                            int intNumberOfCopies = Integer.parseInt(txtNumberOfCopies.getText().toString());
                            if (intNumberOfCopies < 0) {
                                return;
                            }
                            // Runs on the UI thread from this click, so the balance join inside
                            // printInvoice holds this thread until the fetch ends.
                            printInvoice(strInvoiceNumber_Inserted, strAccNumber, strAccName, strSalesman, strInvoiceDate, dblBalance, blnIsInvoiceExported, jsonInvoiceDetails, dblPaymentAmount, isPayedCash, intNumberOfCopies, blnIsInvoicePublished);
                        }
                    });

            alert.setNeutralButton("PDF / WhatsApp",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // With the flag off, the export always uses the classic layout and
                            // skips the chooser.
                            if (blnShowBothOptionsForInvoiceFormat) {
                                chooseInvoicePdfFormat(strInvoiceNumber_Inserted, strAccNumber, strAccName, strSalesman, strInvoiceDate, dblBalance, jsonInvoiceDetails, dblPaymentAmount, isPayedCash, blnIsInvoicePublished);
                            } else {
                                startInvoicePdfExport(strInvoiceNumber_Inserted, strAccNumber, strAccName, strSalesman, strInvoiceDate, dblBalance, jsonInvoiceDetails, dblPaymentAmount, isPayedCash, blnIsInvoicePublished, INVOICE_PDF_FORMAT_CLASSIC);
                            }
                        }
                    });

            alert.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            clearInvoice();
                        }
                    });


            // Wrapped in runOnUiThread because this method may be called from a worker thread. The
            // neutral button only exists after show(), so it is recolored afterwards.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertBuilder = alert.create();
                    alertBuilder.show();
                    Button neutralButton = alertBuilder.getButton(AlertDialog.BUTTON_NEUTRAL);
                    neutralButton.setTextColor(Color.rgb(45, 105, 195));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * Subfolder used under Downloads on newer systems, or under the app's own storage on older
     * ones.
     */
    private static final String INVOICE_PDF_FOLDER = "MobilePOS";
    /**
     * The SharedPreferences file and key that remember the last PDF layout picked in
     * chooseInvoicePdfFormat.
     */
    private static final String INVOICE_PDF_PREFS = "InvoicePdfPrefs";
    private static final String INVOICE_PDF_PREF_FORMAT = "InvoicePdfFormat";
    /**
     * Appended to the package name to form the FileProvider authority. A provider with that exact
     * authority must be declared for getUriForFile to succeed on the older storage path.
     */
    private static final String INVOICE_PDF_PROVIDER_SUFFIX = ".invoicepdf.provider";
    /**
     * The two format values double as indexes into the chooser's item array, whose order is Modern
     * and then Classic; they must stay 0 and 1 in that order.
     */
    private static final int INVOICE_PDF_FORMAT_MODERN = 0;
    private static final int INVOICE_PDF_FORMAT_CLASSIC = 1;

    /**
     * Page size in PDF points, 595 × 842, which is A4. Both layouts draw against these fixed
     * coordinates.
     */
    private static final int INVOICE_PDF_PAGE_WIDTH = 595;
    private static final int INVOICE_PDF_PAGE_HEIGHT = 842;
    /**
     * Side margin of the modern layout; its content runs from 28 to 567 points across.
     */
    private static final float INVOICE_PDF_MARGIN = 28f;

    /**
     * Fixed coordinates of the classic layout: the table spans x 20 to 575, and the header boxes
     * span y 24 to 135, split at x 410. The Code column ends at x 98. Rows may reach y 806, and
     * the summary block starts at y 630.
     */
    private static final float CL_LEFT = 20f;
    private static final float CL_RIGHT = 575f;
    private static final float CL_HEADER_TOP = 24f;
    private static final float CL_HEADER_BOTTOM = 135f;
    private static final float CL_HEADER_SPLIT = 410f;
    private static final float CL_CODE_RIGHT = 98f;
    private static final float CL_ROWS_LIMIT = 806f;
    private static final float CL_SUMMARY_TOP = 630f;
    /**
     * Words for 0 to 19, indexed directly by the number; hundredsToWords also uses entries 1 to 9
     * for the hundreds digit.
     */
    private static final String[] WORDS_ONES = {
            "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
            "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen"
    };
    /**
     * Indexed by the tens digit for 20 to 99. The first two entries are blank, because numbers
     * below 20 come from WORDS_ONES.
     */
    private static final String[] WORDS_TENS = {
            "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"
    };





    /**
     * Shows a single-choice list of the two layouts, preselected with the last saved choice; a
     * stored value other than 0 or 1 falls back to modern. The choice lives in a one-element array
     * so the list listener can change it. It is saved and used only when OK is pressed, and cancel
     * keeps the old preference.
     */
    private void chooseInvoicePdfFormat(
            final String strInvoiceNumber_Inserted,
            final String strAccNumber,
            final String strAccName,
            final String strSalesman,
            final String strInvoiceDate,
            final double dblBalance,
            final JSONArray jsonInvoiceDetails,
            final double dblPaymentAmount,
            final boolean isPayedCash,
            final boolean blnIsInvoicePublished) {
        try {
            final SharedPreferences preferences = getSharedPreferences(INVOICE_PDF_PREFS, MODE_PRIVATE);
            final int[] lastFormat = new int[]{preferences.getInt(INVOICE_PDF_PREF_FORMAT, INVOICE_PDF_FORMAT_MODERN)};
            if (lastFormat[0] != INVOICE_PDF_FORMAT_MODERN && lastFormat[0] != INVOICE_PDF_FORMAT_CLASSIC) {
                lastFormat[0] = INVOICE_PDF_FORMAT_MODERN;
            }

            final String[] formats = new String[]{"Modern", "Classic (A4 table)"};
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Invoice PDF format");
            builder.setSingleChoiceItems(formats, lastFormat[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    lastFormat[0] = which;
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    preferences.edit().putInt(INVOICE_PDF_PREF_FORMAT, lastFormat[0]).apply();
                    startInvoicePdfExport(strInvoiceNumber_Inserted, strAccNumber, strAccName, strSalesman, strInvoiceDate, dblBalance, jsonInvoiceDetails, dblPaymentAmount, isPayedCash, blnIsInvoicePublished, lastFormat[0]);
                }
            });
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * Packs the dialog's values, the current currency symbol, the invoice type and the customer's
     * phone and address into one request, then hands it to the export. On systems older than
     * KitKat it shows a toast instead, since PdfDocument is not available there. A missing
     * currency selection throws and is shown as an error.
     */
    private void startInvoicePdfExport(
            String strInvoiceNumber_Inserted,
            String strAccNumber,
            String strAccName,
            String strSalesman,
            String strInvoiceDate,
            double dblBalance,
            JSONArray jsonInvoiceDetails,
            double dblPaymentAmount,
            boolean isPayedCash,
            boolean blnIsInvoicePublished,
            int invoicePdfFormat) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                uiHelper.toastLong("PDF export requires Android 4.4 or later.");
                return;
            }

            // The customer's phone falls back to empty when no customer is set; the address helper
            // does the same.
            InvoicePdfRequest invoicePdfRequest = new InvoicePdfRequest(
                    strInvoiceNumber_Inserted,
                    strAccNumber,
                    strAccName,
                    strSalesman,
                    strInvoiceDate,
                    getSelectedCurrencyName(),
                    strInvoiceType,
                    dblBalance,
                    jsonInvoiceDetails,
                    dblPaymentAmount,
                    isPayedCash,
                    blnIsInvoicePublished,
                    invoicePdfFormat,
                    customer == null ? "" : customer.getPhoneNumber(),
                    getCustomerAddressForPdf()
            );

            exportInvoicePdfAndShare(invoicePdfRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * Shows a loading dialog, writes the PDF on a worker thread, then returns to the UI thread to
     * dismiss the dialog, toast the saved path and share the file to WhatsApp with the customer's
     * phone. On failure it shows the exception message, or a fixed text when the message is null.
     */
    private void exportInvoicePdfAndShare(final InvoicePdfRequest invoicePdfRequest) {
        uiHelper.showLoadingDialog(getString(R.string.please_wait), getString(R.string.loading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final InvoicePdfTarget target = saveInvoicePdf(invoicePdfRequest);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uiHelper.dismissLoadingDialog();
                            uiHelper.toastLong("PDF saved: " + target.displayPath);
                            String phoneNumber = customer == null ? "" : customer.getPhoneNumber();
                            clsCommon.shareInvoicePdfToWhatsApp(InvoiceActivity.this, target.shareUri, phoneNumber);
                        }
                    });
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uiHelper.dismissLoadingDialog();
                            String message = ex.getMessage() == null ? "Could not create the invoice PDF." : ex.getMessage();
                            uiHelper.showErrorMessageDialog(message);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds a file name of the form account name, "_INV_", invoice number, ".pdf". The number
     * keeps only letters, digits, underscore and hyphen, and the name loses only characters
     * forbidden in file names and line breaks. Account "Shop A/B" with number "12 34" gives "Shop
     * A_B_INV_12_34.pdf"; a blank name becomes "Invoice".
     */
    private String getInvoicePdfFileName(InvoicePdfRequest invoicePdfRequest) {
        String safeInvoiceNumber = invoicePdfRequest.invoiceNumber == null ? "" : invoicePdfRequest.invoiceNumber.replaceAll("[^A-Za-z0-9_-]", "_");
        String safeAccountName = invoicePdfRequest.accountName == null ? "" : invoicePdfRequest.accountName.trim().replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
        if (safeAccountName.isEmpty()) {
            safeAccountName = "Invoice";
        }
        return safeAccountName + "_INV_" + safeInvoiceNumber + ".pdf";
    }

    /**
     * Result of saving: shareUri goes to the share intent, file is null on the MediaStore path,
     * and displayPath is the text shown in the toast.
     */
    private static class InvoicePdfTarget {
        final Uri shareUri;
        final File file;
        final String displayPath;

        InvoicePdfTarget(Uri shareUri, File file, String displayPath) {
            this.shareUri = shareUri;
            this.file = file;
            this.displayPath = displayPath;
        }
    }

    /**
     * Immutable bundle of everything both PDF layouts draw, built on the UI thread before the
     * worker thread starts.
     */
    private static class InvoicePdfRequest {
        final String invoiceNumber;
        final String accountNumber;
        final String accountName;
        final String salesman;
        final String invoiceDate;
        final String currencyName;
        final String invoiceType;
        final double balance;
        final JSONArray invoiceDetails;
        final double paymentAmount;
        final boolean payedCash;
        final boolean invoicePublished;
        final int format;
        final String phoneNumber;
        final String address;

        /**
         * Only phone and address are normalized, from null to empty; the other strings are stored
         * as given, and the drawing code handles their nulls where it reads them.
         */
        InvoicePdfRequest(
                String invoiceNumber,
                String accountNumber,
                String accountName,
                String salesman,
                String invoiceDate,
                String currencyName,
                String invoiceType,
                double balance,
                JSONArray invoiceDetails,
                double paymentAmount,
                boolean payedCash,
                boolean invoicePublished,
                int format,
                String phoneNumber,
                String address) {
            this.invoiceNumber = invoiceNumber;
            this.accountNumber = accountNumber;
            this.accountName = accountName;
            this.salesman = salesman;
            this.invoiceDate = invoiceDate;
            this.currencyName = currencyName;
            this.invoiceType = invoiceType;
            this.balance = balance;
            this.invoiceDetails = invoiceDetails;
            this.paymentAmount = paymentAmount;
            this.payedCash = payedCash;
            this.invoicePublished = invoicePublished;
            this.format = format;
            this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
            this.address = address == null ? "" : address;
        }
    }

    /**
     * On Android 10 and later it inserts a Downloads entry under the PDF folder marked pending,
     * writes the document, then clears the pending flag so other apps can see it. A failed write
     * closes the stream, deletes the entry and rethrows. Older systems write a plain file in the
     * app's external Documents folder, or in internal files when that folder is unavailable, and
     * share it through FileProvider.
     */
    private InvoicePdfTarget saveInvoicePdf(InvoicePdfRequest invoicePdfRequest) throws Exception {
        String fileName = getInvoicePdfFileName(invoicePdfRequest);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + INVOICE_PDF_FOLDER);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            // A null URI means the media store refused the insert, so there is nothing to write
            // to.
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new Exception("Unable to create the PDF file in Downloads.");
            }

            OutputStream outputStream = null;
            try {
                // "w" opens the new entry for writing; a null stream is treated as a failure and
                // goes to the cleanup below.
                outputStream = getContentResolver().openOutputStream(uri, "w");
                if (outputStream == null) {
                    throw new Exception("Unable to write the PDF file.");
                }
                createInvoicePdf(outputStream, invoicePdfRequest);
                // Closed and nulled before the flag update, so the catch does not close it a
                // second time.
                outputStream.close();
                outputStream = null;

                ContentValues doneValues = new ContentValues();
                doneValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the finished file; until then it stays hidden from
                // other apps.
                getContentResolver().update(uri, doneValues, null, null);
            } catch (Exception ex) {
                if (outputStream != null) {
                    try { outputStream.close(); } catch (Exception ignored) { }
                }
                try { getContentResolver().delete(uri, null, null); } catch (Exception ignored) { }
                throw ex;
            }

            return new InvoicePdfTarget(uri, null, Environment.DIRECTORY_DOWNLOADS + "/" + INVOICE_PDF_FOLDER + "/" + fileName);
        }

        File baseDirectory = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // getExternalFilesDir can return null when that storage is unavailable, and the internal
        // files folder is used instead.
        File directory = baseDirectory != null ? new File(baseDirectory, INVOICE_PDF_FOLDER) : new File(getFilesDir(), INVOICE_PDF_FOLDER);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new Exception("Unable to create the PDF folder.");
        }

        File file = new File(directory, fileName);
        OutputStream outputStream = null;
        try {
            // false truncates any earlier PDF with the same name, so re-exporting an invoice
            // replaces its file.
            outputStream = new FileOutputStream(file, false);
            createInvoicePdf(outputStream, invoicePdfRequest);
        } finally {
            if (outputStream != null) {
                try { outputStream.close(); } catch (Exception ignored) { }
            }
        }

        // Only a content URI from the provider can be handed to another app; the raw file path is
        // kept for the toast.
        Uri shareUri = FileProvider.getUriForFile(this, getPackageName() + INVOICE_PDF_PROVIDER_SUFFIX, file);
        return new InvoicePdfTarget(shareUri, file, file.getAbsolutePath());
    }

    /**
     * Reads the customer's address by calling getAddress or getClientAddress through reflection,
     * using the first that succeeds. A null result becomes empty, and when neither call works, or
     * no customer is set, the result is empty.
     */
    private String getCustomerAddressForPdf() {
        if (customer == null) {
            return "";
        }

        String[] getterNames = new String[]{"getAddress", "getClientAddress"};
        for (String getterName : getterNames) {
            try {
                Object value = customer.getClass().getMethod(getterName).invoke(customer);
                return value == null ? "" : value.toString();
            } catch (Exception ex) {
                // Try the next possible getter name.
            }
        }
        return "";
    }

    /**
     * Draws the whole document in the chosen layout, where any value other than classic means
     * modern, then writes it to the stream and flushes it. The document is closed in the finally
     * block even when drawing fails, which releases its pages before the exception reaches
     * saveInvoicePdf.
     */
    private void createInvoicePdf(OutputStream outputStream, InvoicePdfRequest invoicePdfRequest) throws Exception {
        PdfDocument pdfDocument = new PdfDocument();
        try {
            if (invoicePdfRequest.format == INVOICE_PDF_FORMAT_CLASSIC) {
                drawClassicInvoicePdf(pdfDocument, invoicePdfRequest);
            } else {
                drawModernInvoicePdf(pdfDocument, invoicePdfRequest);
            }

            pdfDocument.writeTo(outputStream);
            outputStream.flush();
        } finally {
            pdfDocument.close();
        }
    }

    /**
     * Draws the modern layout: a full header with the customer card and the table header on page
     * 1, then rows, breaking pages whenever a row would leave no room for the summary and footer.
     * Later pages get a short header and a repeated table header. The total is the sum of
     * item_total_price from the JSON, not the screen total.
     */
    private void drawModernInvoicePdf(PdfDocument pdfDocument, InvoicePdfRequest invoicePdfRequest) throws Exception {
        double totalAmount = 0d;
        for (int i = 0; i < invoicePdfRequest.invoiceDetails.length(); i++) {
            JSONObject invoiceDetail = invoicePdfRequest.invoiceDetails.getJSONObject(i);
            totalAmount += clsCommon.parseDouble(invoiceDetail.optString("item_total_price", "0"));
        }

        double balanceForDisplay = getInvoicePdfBalance(invoicePdfRequest, totalAmount);
        String printerFooterText = getString(R.string.printer_footer);
        Paint footerPaint = createInvoicePdfPaint(Color.DKGRAY, 9f, false);
        StaticLayout footerLayout = getInvoicePdfTextLayout(printerFooterText, footerPaint, INVOICE_PDF_PAGE_WIDTH - (int) (INVOICE_PDF_MARGIN * 2), Layout.Alignment.ALIGN_NORMAL);
        // Space kept free below the rows: the summary box, the footer text plus 12 when there is
        // footer text, and 40 more. With no payment row and no footer text, that is 88 + 40 = 128.
        float summaryTotalHeight = getInvoicePdfSummaryHeight(invoicePdfRequest)
                + (printerFooterText.trim().isEmpty() ? 0 : footerLayout.getHeight() + 12)
                + 40f;

        int pageNumber = 1;
        PdfDocument.Page page = startInvoicePdfPage(pdfDocument, pageNumber);
        Canvas canvas = page.getCanvas();
        canvas.drawColor(Color.WHITE);
        float y = drawInvoicePdfHeader(canvas, invoicePdfRequest, true);
        y = drawInvoicePdfCustomerCard(canvas, invoicePdfRequest, y);
        y = drawInvoicePdfTableHeader(canvas, y);

        // Marks the first row position of the current page, so the break test can tell whether
        // this page already holds a row.
        float firstRowTop = y;
        for (int i = 0; i < invoicePdfRequest.invoiceDetails.length(); i++) {
            JSONObject invoiceDetail = invoicePdfRequest.invoiceDetails.getJSONObject(i);
            int rowHeight = getInvoicePdfRowHeight(invoiceDetail);

            // The bottom limit is 842 − 38 = 804. With the 128 reserve from the example, a row
            // breaks once y + rowHeight passes 676. The y > firstRowTop guard stops an empty page
            // from being flushed, so a row taller than the space is drawn anyway.
            if (y + rowHeight + summaryTotalHeight > INVOICE_PDF_PAGE_HEIGHT - 38 && y > firstRowTop) {
                drawInvoicePdfPageFooter(canvas, invoicePdfRequest.invoiceNumber, pageNumber);
                pdfDocument.finishPage(page);
                pageNumber += 1;

                // Page numbers start at 1 and go up with every break; each finished page gets its
                // own footer first.
                page = startInvoicePdfPage(pdfDocument, pageNumber);
                canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);
                y = drawInvoicePdfHeader(canvas, invoicePdfRequest, false);
                y = drawInvoicePdfTableHeader(canvas, y);
                firstRowTop = y;
            }

            drawInvoicePdfRow(canvas, invoiceDetail, y, rowHeight, i, invoicePdfRequest.currencyName);
            y += rowHeight;
        }

        // If the rows filled the page too far for the summary, the summary moves to a new page
        // that has only the short header, with no customer card and no table header.
        if (y + summaryTotalHeight > INVOICE_PDF_PAGE_HEIGHT - 38 && y > firstRowTop) {
            drawInvoicePdfPageFooter(canvas, invoicePdfRequest.invoiceNumber, pageNumber);
            pdfDocument.finishPage(page);
            pageNumber += 1;
            page = startInvoicePdfPage(pdfDocument, pageNumber);
            canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            y = drawInvoicePdfHeader(canvas, invoicePdfRequest, false);
        }

        // The summary starts 12 points below the last row or header and returns its own bottom
        // edge.
        y = drawInvoicePdfSummary(canvas, invoicePdfRequest, totalAmount, balanceForDisplay, y + 12);

        // The footer text is drawn 12 points below the summary, with its height already counted in
        // the reserve above.
        if (!printerFooterText.trim().isEmpty()) {
            Paint printerFooterTextPaint = createInvoicePdfPaint(Color.DKGRAY, 9f, false);
            drawInvoicePdfText(canvas, printerFooterText, INVOICE_PDF_MARGIN, y + 12, INVOICE_PDF_PAGE_WIDTH - (INVOICE_PDF_MARGIN * 2), printerFooterTextPaint, Layout.Alignment.ALIGN_NORMAL);
        }

        // Every page, including the last, gets the invoice number and page footer before being
        // finished.
        drawInvoicePdfPageFooter(canvas, invoicePdfRequest.invoiceNumber, pageNumber);
        pdfDocument.finishPage(page);
    }

    /**
     * Draws the classic layout: the same two-box header on every page, a framed item table whose
     * rows break at y 806, then a fixed-position summary at y 630. When the last row ends too low
     * for the summary, the summary moves to a new page that has only the header. Page numbers
     * appear on pages that end with a break, and on the last page only when there is more than one
     * page.
     */
    private void drawClassicInvoicePdf(PdfDocument pdfDocument, InvoicePdfRequest r) throws Exception {
        // ---- amounts & balances ----
        double totalAmount = 0d;
        // The total comes from the JSON lines and is used for the old balance, the words line and
        // the summary table.
        for (int i = 0; i < r.invoiceDetails.length(); i++) {
            JSONObject d = r.invoiceDetails.getJSONObject(i);
            totalAmount += clsCommon.parseDouble(d.optString("item_total_price", "0"));
        }
        double newBalance = getInvoicePdfBalance(r, totalAmount);
        // old balance = the balance the customer had before this invoice and payment
        double oldBalance;
        if ("SI".equals(r.invoiceType) || "RS".equals(r.invoiceType)) {
            // For a sale, the old balance is new − total + payment: with a new balance of 150, a
            // total of 100 and a payment of 30, that gives 150 − 100 + 30 = 80.
            oldBalance = newBalance - totalAmount + r.paymentAmount;
        } else {
            // Purchases and purchase returns reverse the signs: old = new + total − payment.
            oldBalance = newBalance + totalAmount - r.paymentAmount;
        }

        int page = 1;
        PdfDocument.Page pg = startInvoicePdfPage(pdfDocument, page);
        Canvas canvas = pg.getCanvas();
        canvas.drawColor(Color.WHITE);
        float boxTop = drawClassicHeader(canvas, r, newBalance);
        float y = drawClassicTableHeader(canvas, boxTop);
        float rowLoopTop = y;

        for (int i = 0; i < r.invoiceDetails.length(); i++) {
            JSONObject d = r.invoiceDetails.getJSONObject(i);
            float h = getClassicRowHeight(d);
            // A row that would cross y 806 starts a new page, unless it is the first row on this
            // page, which is drawn even if it overflows.
            if (y + h > CL_ROWS_LIMIT && y > rowLoopTop) {
                // The frame is closed 11 points above the next row's top before the page is
                // finished.
                drawClassicTableFrame(canvas, boxTop, y - 11); // close the table on this page
                drawClassicPageNumber(canvas, page);
                pdfDocument.finishPage(pg);
                page += 1;
                pg = startInvoicePdfPage(pdfDocument, page);
                canvas = pg.getCanvas();
                canvas.drawColor(Color.WHITE);
                boxTop = drawClassicHeader(canvas, r, newBalance);
                y = drawClassicTableHeader(canvas, boxTop);
                rowLoopTop = y;
            }
            drawClassicRow(canvas, d, y, h);
            y += h;
        }
        // close the last table frame
        drawClassicTableFrame(canvas, boxTop, y > rowLoopTop ? y - 11 : y + 6);

        // summary + footer — if it no longer fits on this page, spill them to the next page
        if (y > CL_SUMMARY_TOP - 8f) {
            // Reached when the last row ended below y 622, leaving less than 8 points above the
            // summary block. The finished page gets its number, and the summary is drawn on a
            // fresh page under a repeated header.
            drawClassicPageNumber(canvas, page);
            pdfDocument.finishPage(pg);
            page += 1;
            pg = startInvoicePdfPage(pdfDocument, page);
            canvas = pg.getCanvas();
            canvas.drawColor(Color.WHITE);
            drawClassicHeader(canvas, r, newBalance);
            drawClassicSummary(canvas, r, totalAmount, oldBalance, newBalance);
        } else {
            drawClassicSummary(canvas, r, totalAmount, oldBalance, newBalance);
        }
        // A one-page invoice carries no page number; longer documents number their last page here.
        if (page > 1) drawClassicPageNumber(canvas, page);
        pdfDocument.finishPage(pg);
    }

    /**
     * Uses the same title strings as the action bar in onCreate, with the generic title for any
     * other type.
     */
    private String getClassicInvoiceTitle(String invoiceType) {
        if ("SI".equals(invoiceType)) return getString(R.string.sale_invoice);
        if ("RS".equals(invoiceType)) return getString(R.string.return_sale);
        if ("PI".equals(invoiceType)) return getString(R.string.purchase_invoice);
        if ("RP".equals(invoiceType)) return getString(R.string.return_purchase);
        return getString(R.string.invoice);
    }

    /** Left info box (customer) + right box (invoice number/date/currency/title/company). Returns the y where the item table header begins. */
    private float drawClassicHeader(Canvas c, InvoicePdfRequest r, double newBalance) {
        // Left box geometry: labels start at x 28 and values at x 95, with 307 points of width.
        // The baselines run 37, 51, 68, 85, 104 and 125, inside a box from y 24 to y 135.
        Paint box = createClassicStrokePaint(0.9f);
        Paint label = createInvoicePdfPaint(Color.BLACK, 8.5f, false);
        Paint value = createInvoicePdfPaint(Color.BLACK, 8.5f, false);
        Paint title = createInvoicePdfPaint(Color.BLACK, 13f, true);
        Paint company = createInvoicePdfPaint(Color.BLACK, 12f, true);
        company.setUnderlineText(true);

        // ---- left box : Customer / Account no / M.O.F / Phone / Address / Balance to ----
        c.drawRoundRect(new RectF(CL_LEFT, CL_HEADER_TOP, CL_HEADER_SPLIT, CL_HEADER_BOTTOM), 8f, 8f, box);
        float lx = CL_LEFT + 8f, vx = lx + 67f, vw = CL_HEADER_SPLIT - vx - 8f, lw = 65f;
        float y = CL_HEADER_TOP + 13f;
        drawClassicLine(c, "Customer:", lx, y, lw, label, Paint.Align.LEFT);
        drawClassicLine(c, r.accountName, vx, y, vw, value, Paint.Align.LEFT);
        y += 14f;
        drawClassicLine(c, "Account No :", lx, y, lw, label, Paint.Align.LEFT);
        drawClassicLine(c, r.accountNumber, vx, y, vw, value, Paint.Align.LEFT);
        y += 17f;
        // This label is drawn with no value next to it.
        drawClassicLine(c, "M.O.F :", lx, y, lw, label, Paint.Align.LEFT);
        y += 17f;
        drawClassicLine(c, "Phone :", lx, y, lw, label, Paint.Align.LEFT);
        drawClassicLine(c, r.phoneNumber, vx, y, vw, value, Paint.Align.LEFT);
        y += 19f;
        drawClassicLine(c, "Address :", lx, y, lw, label, Paint.Align.LEFT);
        drawClassicLine(c, r.address, vx, y, vw, value, Paint.Align.LEFT);
        y += 21f;
        drawClassicLine(c, "Balance to:", lx, y, lw, label, Paint.Align.LEFT);
        // The balance row uses the invoice date in the first 70 points, then the currency symbol
        // and new balance 75 points to the right, in the remaining 232 points.
        drawClassicLine(c, formatClassicDate(r.invoiceDate), vx, y, 70f, value, Paint.Align.LEFT);
        drawClassicLine(c, String.format("%s %s", r.currencyName, clsCommon.getMoneyFormattedAutoDecimalPlaces(newBalance)),
                vx + 75f, y, vw - 75f, value, Paint.Align.LEFT);

        // ---- right box : title / Invoice date / Invoice # / Reference # / Inv. currency / company ----
        float bx = CL_HEADER_SPLIT + 4f;
        // Right box: it starts at x 414, labels at x 420 and values at x 484, with 85 points of
        // value width. Its centre line is x 494.5.
        float rx = bx + 6f, rvx = bx + 70f, rvw = CL_RIGHT - rvx - 6f;
        c.drawRoundRect(new RectF(bx, CL_HEADER_TOP, CL_RIGHT, CL_HEADER_BOTTOM), 8f, 8f, box);
        float cx = (bx + CL_RIGHT) / 2f;
        drawClassicLine(c, getClassicInvoiceTitle(r.invoiceType), cx, CL_HEADER_TOP + 19f, CL_RIGHT - bx - 10f, title, Paint.Align.CENTER);
        // Rows under the title sit at baselines 65, 80, 95 and 110, 15 points apart.
        float ty = CL_HEADER_TOP + 41f;
        drawClassicLine(c, "Invoice date:", rx, ty, rvx - rx - 2f, label, Paint.Align.LEFT);
        drawClassicLine(c, formatClassicDate(r.invoiceDate), rvx, ty, rvw, value, Paint.Align.LEFT);
        ty += 15f;
        drawClassicLine(c, "Invoice #:", rx, ty, rvx - rx - 2f, label, Paint.Align.LEFT);
        drawClassicLine(c, r.invoiceNumber, rvx, ty, rvw, value, Paint.Align.LEFT);
        ty += 15f;
        // Drawn as a label only, with no value.
        drawClassicLine(c, "Reference #:", rx, ty, rvx - rx - 2f, label, Paint.Align.LEFT);
        ty += 15f;
        drawClassicLine(c, "Inv. currency :", rx, ty, rvx - rx - 2f, label, Paint.Align.LEFT);
        drawClassicLine(c, r.currencyName, rvx, ty, rvw, value, Paint.Align.LEFT);
        // The company name is centred near the bottom of the right box, shrinking from 12 down to
        // 7 points to fit the box width before any ellipsis.
        drawClassicFittedLine(c, clsCompanyInfo.getCompanyName(this), cx, CL_HEADER_BOTTOM - 7f, CL_RIGHT - bx - 10f, company, Paint.Align.CENTER, 7f);

        return CL_HEADER_BOTTOM + 2f; // table header top
    }

    /**
     * Draws the underlined column captions centred at fixed x positions 12 points below the given
     * top, and returns top + 17, where the first row starts. With the header's 137, the captions
     * sit at 149 and rows begin at 154.
     */
    private float drawClassicTableHeader(Canvas c, float top) {
        Paint head = createInvoicePdfPaint(Color.BLACK, 9f, true);
        head.setUnderlineText(true);
        float y = top + 12f;
        drawClassicLine(c, "Code", (CL_LEFT + CL_CODE_RIGHT) / 2f, y, 70f, head, Paint.Align.CENTER);
        drawClassicLine(c, "Description", 210f, y, 150f, head, Paint.Align.CENTER);
        drawClassicLine(c, "Qty", 337f, y, 40f, head, Paint.Align.CENTER);
        drawClassicLine(c, "Pack", 373f, y, 40f, head, Paint.Align.CENTER);
        drawClassicLine(c, "Unit Price", 424f, y, 60f, head, Paint.Align.CENTER);
        drawClassicLine(c, "Disc", 492f, y, 50f, head, Paint.Align.CENTER);
        drawClassicLine(c, "Total", 544f, y, 55f, head, Paint.Align.CENTER);
        return top + 17f; // first row top
    }

    /** Item code for the classic Code column: prefer the full barcode (item_code_full),
     *  then item_code, then the raw ItemBarcode/ItemCode fields. Empty if none is set. */
    private String getClassicItemCode(JSONObject d) {
        // Empty codes are skipped in this order, so a line whose full barcode is blank still shows
        // its short code.
        String code = d.optString("item_code_full", "").trim();
        if (code.isEmpty()) code = d.optString("item_code", "").trim();
        if (code.isEmpty()) code = d.optString("ItemBarcode", "").trim();
        if (code.isEmpty()) code = d.optString("ItemCode", "").trim();
        return code;
    }

    /**
     * Height of one classic row: the description laid out at 8 points in a 210-point width, plus
     * 19, and never less than 31. The text, paint and width must match drawClassicRow, so the
     * space reserved equals the space drawn.
     */
    private float getClassicRowHeight(JSONObject d) {
        Paint itemPaint = createInvoicePdfPaint(Color.BLACK, 8f, false);
        String itemName = getClassicDescriptionText(d);
        StaticLayout nameLayout = getInvoicePdfTextLayout(itemName, itemPaint, 210, Layout.Alignment.ALIGN_NORMAL);
        return Math.max(31f, nameLayout.getHeight() + 19f);
    }

    /**
     * Draws one row from its top: code, description, quantity, pack, price, discount and total,
     * with baselines 10 points below the top. The description wraps in 210 points starting at x
     * 102. A thin rule goes under the description's last line.
     */
    private void drawClassicRow(Canvas c, JSONObject d, float top, float h) {
        Paint text = createInvoicePdfPaint(Color.BLACK, 8f, false);
        Paint rule = createClassicStrokePaint(0.6f);
        float ty = top + 10f;
        drawClassicLine(c, getClassicItemCode(d), CL_LEFT + 5f, ty, 70f, text, Paint.Align.LEFT);
        int nameHeight = drawInvoicePdfText(c, getClassicDescriptionText(d), CL_CODE_RIGHT + 4f, top + 1f, 210f, text, Layout.Alignment.ALIGN_NORMAL);
        String qty = clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(d.optString("item_quantity", "0")));
        String price = clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(d.optString("item_price", "0")));
        String total = clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(d.optString("item_total_price", "0")));
        // Quantity is right-aligned to x 352 and followed by a fixed "Unit" pack label from x 358.
        drawClassicLine(c, qty, 352f, ty, 38f, text, Paint.Align.RIGHT);
        drawClassicLine(c, "Unit", 358f, ty, 32f, text, Paint.Align.LEFT);
        drawClassicLine(c, price, 452f, ty, 58f, text, Paint.Align.RIGHT);
        drawClassicLine(c, "0.00", 508f, ty, 50f, text, Paint.Align.RIGHT); // discount
        drawClassicLine(c, total, 572f, ty, 60f, text, Paint.Align.RIGHT);
        // The rule sits 3 points below the description's height, or below 11 when the name is
        // empty, so a wrapped name pushes it down.
        float ry = top + Math.max(nameHeight, 11) + 3f;
        c.drawLine(CL_LEFT + 4f, ry, CL_RIGHT - 2f, ry, rule);
    }

    /** Description text prefixed with a right-to-left mark so it is laid out right-to-left. */
    private String getClassicDescriptionText(JSONObject d) {
        // Blank names still get the mark, which keeps every description's direction handling the
        // same.
        String itemName = d.optString("item_name", "").trim();
        return "\u200F" + itemName;
    }


    /**
     * Shrinks a copy of the paint by half a point at a time until the text fits or the minimum
     * size is reached, then draws it as one line. A 12-point name that is too wide tries 11.5, 11
     * and so on down to 7. Text still too wide at the minimum is then ellipsized by
     * drawClassicLine. Null or blank text draws nothing.
     */
    private void drawClassicFittedLine(Canvas c, String text, float x, float y, float width, Paint base, Paint.Align align, float minSize) {
        if (text == null || text.trim().isEmpty()) return;
        Paint p = new Paint(base);
        String clean = text.replace('\n', ' ').replace('\r', ' ').trim();
        while (p.measureText(clean) > width && p.getTextSize() > minSize) {
            p.setTextSize(p.getTextSize() - 0.5f);
        }
        drawClassicLine(c, clean, x, y, width, p, align);
    }

    /**
     * Outlines the item table from its top to the given bottom, with a thicker vertical line at x
     * 98 between Code and Description.
     */
    private void drawClassicTableFrame(Canvas c, float top, float bottom) {
        Paint rule = createClassicStrokePaint(0.9f);
        c.drawRoundRect(new RectF(CL_LEFT, top, CL_RIGHT, bottom), 6f, 6f, rule);
        Paint thick = createClassicStrokePaint(1.4f);
        c.drawLine(CL_CODE_RIGHT, top, CL_CODE_RIGHT, bottom, thick); // Code | Description divider
    }

    /**
     * Draws the fixed summary block. The left box spans x 25–315 and y 630–677 and holds the
     * amount in words, with the footer text just below it. The right table has five 21-point rows,
     * from y 630 to 735, for total, old balance, invoice balance, payment and current balance,
     * with labels right-aligned at x 416 and values at x 567. Signature captions go at y 762, and
     * a red CASH mark goes at y 795 when paid in cash.
     */
    private void drawClassicSummary(Canvas c, InvoicePdfRequest r, double totalAmount, double oldBalance, double newBalance) {
        Paint rule = createClassicStrokePaint(0.9f);

        // ---- left box : amount in words ----
        Paint words = createInvoicePdfPaint(Color.BLACK, 8f, true);
        Paint label = createInvoicePdfPaint(Color.BLACK, 9f, false);
        Paint value = createInvoicePdfPaint(Color.BLACK, 9f, true);
        Paint footer = createInvoicePdfPaint(Color.DKGRAY, 8f, false);
        float lleft = 25f, ltop = CL_SUMMARY_TOP, lbot = 677f, lright = 315f;
        c.drawRoundRect(new RectF(lleft, ltop, lright, lbot), 8f, 8f, rule);
        // For a total of 1234.5, the words read "Only one thousand two hundred thirty-four and
        // 50/100" followed by the currency symbol.
        String wordsText = String.format("Only %s %s", amountToWords(totalAmount), r.currencyName);
        drawInvoicePdfText(c, wordsText, lleft + 7f, ltop + 8f, lright - lleft - 14f, words, Layout.Alignment.ALIGN_NORMAL);
        String printerFooterText = getString(R.string.printer_footer);
        if (printerFooterText != null && !printerFooterText.trim().isEmpty()) {
            drawInvoicePdfText(c, printerFooterText, lleft + 2f, lbot + 6f, lright - lleft - 4f, footer, Layout.Alignment.ALIGN_NORMAL);
        }

        // ---- right table : Total / Old balance / Invoice balance / Payment / Current balance ----
        float rlx = 321f, rsplit = 420f, rrx = 571f, rheight = 21f;
        String[] labels = {String.format("%s %s", getString(R.string.total), r.currencyName), "Old balance", "Invoice balance",
                getString(R.string.payment_amount), "Current balance"};
        // This is the old balance moved by this invoice, before the payment. For the sale above,
        // 80 + 100 = 180, and taking off the payment of 30 gives the current 150. Other types
        // lower it by the total.
        double invoiceBalance = "SI".equals(r.invoiceType) || "RS".equals(r.invoiceType) ? oldBalance + totalAmount : oldBalance - totalAmount;
        // A positive new balance is marked debit and a negative one credit; zero gets no mark.
        String sign = "";
        if (newBalance > 0) sign = String.format(" (%s)", getString(R.string.debit));
        else if (newBalance < 0) sign = String.format(" (%s)", getString(R.string.credit));
        String[] vals = {clsCommon.getMoneyFormattedAutoDecimalPlaces(totalAmount),
                clsCommon.getMoneyFormattedAutoDecimalPlaces(oldBalance),
                clsCommon.getMoneyFormattedAutoDecimalPlaces(invoiceBalance),
                clsCommon.getMoneyFormattedAutoDecimalPlaces(r.paymentAmount),
                clsCommon.getMoneyFormattedAutoDecimalPlaces(newBalance) + sign};
        // The table's height comes from the row count, so adding a label also needs a matching
        // entry in vals.
        float rbot = CL_SUMMARY_TOP + rheight * labels.length;
        c.drawRect(rlx, CL_SUMMARY_TOP, rrx, rbot, rule);
        c.drawLine(rsplit, CL_SUMMARY_TOP, rsplit, rbot, rule);
        for (int i = 0; i < labels.length; i++) {
            float ty = CL_SUMMARY_TOP + i * rheight;
            // Row dividers are drawn between rows only; the outer rectangle supplies the top and
            // bottom edges.
            if (i > 0) c.drawLine(rlx, ty, rrx, ty, rule);
            float baseline = ty + 14f;
            drawClassicLine(c, labels[i], rsplit - 4f, baseline, rsplit - rlx - 8f, label, Paint.Align.RIGHT);
            drawClassicLine(c, vals[i], rrx - 4f, baseline, rrx - rsplit - 8f, value, Paint.Align.RIGHT);
        }

        // ---- signature line ----
        Paint sig = createInvoicePdfPaint(Color.BLACK, 10.5f, true);
        drawClassicLine(c, "Signature", CL_LEFT + 10f, 762f, 120f, sig, Paint.Align.LEFT);
        drawClassicLine(c, "Received by", 187f, 762f, 120f, sig, Paint.Align.LEFT);

        if (r.payedCash) {
            Paint cash = createInvoicePdfPaint(Color.RED, 16f, true);
            drawClassicLine(c, getString(R.string.cash).toUpperCase(Locale.US), CL_LEFT + 12f, 795f, 200f, cash, Paint.Align.LEFT);
        }
    }

    /**
     * Centred at x 297.5, near the bottom edge at baseline 828, in grey 7-point text.
     */
    private void drawClassicPageNumber(Canvas c, int page) {
        Paint p = createInvoicePdfPaint(Color.GRAY, 7f, false);
        drawClassicLine(c, String.valueOf(page), INVOICE_PDF_PAGE_WIDTH / 2f, 828f, 40f, p, Paint.Align.CENTER);
    }

    /**
     * Stroke-only black paint used for the box outlines, table rules and dividers of the classic
     * layout.
     */
    private Paint createClassicStrokePaint(float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        return p;
    }

    /** Draw one single line of text (ellipsized to width, never wrapped). Baseline = y. */
    private void drawClassicLine(Canvas c, String text, float x, float y, float width, Paint base, Paint.Align align) {
        // Line breaks become spaces so the text stays on one baseline. The width is held at least
        // 1 point so ellipsizing always receives a positive width. Null or empty text draws
        // nothing, and x is the left, centre or right edge depending on the alignment.
        if (text == null || text.isEmpty()) return;
        TextPaint p = new TextPaint(base);
        p.setTextAlign(align);
        String clean = text.replace('\n', ' ').replace('\r', ' ').trim();
        CharSequence ell = TextUtils.ellipsize(clean, p, Math.max(1f, width), TextUtils.TruncateAt.END);
        c.drawText(ell, 0, ell.length(), x, y, p);
    }

    /**
     * Tries each pattern in order with strict parsing and reformats the first match as dd/MM/yyyy.
     * Text that matches none is returned trimmed. Because strict parsing rejects a month above 12,
     * a value with 25 in its second field fails the day-first patterns and is read month-first by
     * the last pattern.
     */
    private String formatClassicDate(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy", "MM/dd/yyyy HH:mm:ss"};
        for (String p : patterns) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(p, Locale.US);
                in.setLenient(false);
                Date d = in.parse(s);
                if (d != null) return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(d);
            } catch (Exception ignored) { }
        }
        return s;
    }

    /** Convert an amount to English words, with cents written as "and NN/100". */
    private String amountToWords(double amount) {
        // Splits the amount into whole units and cents. The floor adds 1e-7, so a value stored a
        // hair under a whole number still counts as that number. Cents are rounded, and 100 cents
        // carry over, so 4.996 gives 4 and 100, which becomes five with no cents. Zero reads
        // "zero", and a negative amount gets "minus" in front.
        boolean negative = amount < 0;
        double abs = Math.abs(amount);
        long whole = (long) Math.floor(abs + 1e-7);
        long frac = Math.round((abs - whole) * 100);
        if (frac >= 100) { whole += 1; frac -= 100; }
        String words;
        if (whole == 0) {
            words = WORDS_ONES[0];
        } else {
            words = wholeNumberToWords(whole);
        }
        if (frac > 0) {
            words = words + String.format(Locale.US, " and %02d/100", frac);
        }
        return (negative ? "minus " : "") + words;
    }

    /**
     * Peels off trillions, billions, millions and thousands from the largest down, converting each
     * group below 1000 with hundredsToWords, and then the remainder. For example, 2000000 gives
     * "two million" and 1234 gives "one thousand two hundred thirty-four". Zero gives an empty
     * string, which is why amountToWords handles zero itself.
     */
    private String wholeNumberToWords(long number) {
        long[] scales = {1000000000000L, 1000000000L, 1000000L, 1000L};
        String[] names = {"trillion", "billion", "million", "thousand"};
        StringBuilder out = new StringBuilder();
        long n = number;
        for (int i = 0; i < scales.length; i++) {
            if (n >= scales[i]) {
                out.append(hundredsToWords((int) (n / scales[i]))).append(' ').append(names[i]).append(' ');
                n %= scales[i];
            }
        }
        if (n > 0) out.append(hundredsToWords((int) n));
        return out.toString().trim();
    }

    /**
     * Converts 0 to 999: the hundreds digit, then tens and ones joined by a hyphen, or a single
     * word for values below 20. So 115 becomes "one hundred fifteen", 40 becomes "forty", and 0
     * becomes empty.
     */
    private String hundredsToWords(int n) {
        StringBuilder s = new StringBuilder();
        if (n >= 100) {
            s.append(WORDS_ONES[n / 100]).append(" hundred");
            n %= 100;
            if (n > 0) s.append(' ');
        }
        if (n >= 20) {
            s.append(WORDS_TENS[n / 10]);
            if (n % 10 > 0) s.append('-').append(WORDS_ONES[n % 10]);
        } else if (n > 0) {
            s.append(WORDS_ONES[n]);
        }
        return s.toString();
    }

    /**
     * For a published invoice, returns the balance passed in. Otherwise it adjusts the locally
     * stored balance by this invoice: sales and sale returns add the total and subtract the
     * payment, and other types do the reverse. With a local 50, a sale total of 100 and a payment
     * of 30, that gives 120. A failed local read falls back to the passed balance.
     */
    private double getInvoicePdfBalance(InvoicePdfRequest invoicePdfRequest, double totalAmount) {
        double balance = invoicePdfRequest.balance;
        if (!invoicePdfRequest.invoicePublished && customer != null) {
            try {
                balance = customer.getCurrentBalanceFromLocalDatabase(this);
                if (!"SI".equals(invoicePdfRequest.invoiceType) && !"RS".equals(invoicePdfRequest.invoiceType)) {
                    balance = balance - totalAmount + invoicePdfRequest.paymentAmount;
                } else {
                    balance = balance + totalAmount - invoicePdfRequest.paymentAmount;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                balance = invoicePdfRequest.balance;
            }
        }
        return balance;
    }

    /**
     * Every page uses the A4 size; the page number is stored in the page info.
     */
    private PdfDocument.Page startInvoicePdfPage(PdfDocument pdfDocument, int pageNumber) {
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(INVOICE_PDF_PAGE_WIDTH, INVOICE_PDF_PAGE_HEIGHT, pageNumber).create();
        return pdfDocument.startPage(pageInfo);
    }

    /**
     * Draws the dark header band with an accent strip, the company name and phone on the left, and
     * the invoice number on the right. The band is 108 points high on the first page and 72 on
     * later pages, which also get an invoice caption. It returns 12 points below the band: 120 on
     * page 1 and 84 after.
     */
    private float drawInvoicePdfHeader(Canvas canvas, InvoicePdfRequest invoicePdfRequest, boolean firstPage) {
        float height = firstPage ? 108 : 72;
        Paint headerPaint = createInvoicePdfPaint(Color.rgb(20, 37, 66), 12f, false);
        Paint accentPaint = createInvoicePdfPaint(Color.rgb(45, 125, 245), 12f, false);
        Paint titlePaint = createInvoicePdfPaint(Color.WHITE, firstPage ? 18f : 14f, true);
        Paint subPaint = createInvoicePdfPaint(Color.rgb(220, 231, 247), 9f, false);
        Paint rightPaint = createInvoicePdfPaint(Color.WHITE, firstPage ? 13f : 10f, true);

        canvas.drawRect(0, 0, INVOICE_PDF_PAGE_WIDTH, height, headerPaint);
        canvas.drawRect(0, 0, 8, height, accentPaint);

        String companyName = clsCompanyInfo.getCompanyName(this);
        String companyPhone = String.format("%s: %s", getString(R.string.phone_number), clsCompanyInfo.getCompanyPhoneNumber(this));
        drawInvoicePdfText(canvas, companyName, INVOICE_PDF_MARGIN, firstPage ? 23 : 15, 300, titlePaint, Layout.Alignment.ALIGN_NORMAL);
        drawInvoicePdfText(canvas, companyPhone, INVOICE_PDF_MARGIN, firstPage ? 54 : 42, 300, subPaint, Layout.Alignment.ALIGN_NORMAL);

        String rightTitle = String.format("%s # %s", getString(R.string.invoice_number), invoicePdfRequest.invoiceNumber);
        // The right title is drawn in a 190-point box starting at x 375 and aligned to its far
        // side, so it ends at x 565.
        drawInvoicePdfText(canvas, rightTitle, 375, firstPage ? 30 : 22, 190, rightPaint, Layout.Alignment.ALIGN_OPPOSITE);

        if (!firstPage) {
            drawInvoicePdfText(canvas, getString(R.string.invoice), 375, 43, 190, subPaint, Layout.Alignment.ALIGN_OPPOSITE);
        }

        return height + 12;
    }

    /**
     * Draws a 92-point card with the customer and account number, date and salesman. It returns 16
     * points below the card. The left column starts at x 41 with 246 points; the right column
     * starts at x 322 and runs to x 555.
     */
    private float drawInvoicePdfCustomerCard(Canvas canvas, InvoicePdfRequest invoicePdfRequest, float top) {
        float right = INVOICE_PDF_PAGE_WIDTH - INVOICE_PDF_MARGIN;
        float height = 92;

        Paint cardPaint = createInvoicePdfPaint(Color.rgb(244, 247, 252), 10f, false);
        Paint labelPaint = createInvoicePdfPaint(Color.rgb(70, 91, 120), 8f, true);
        Paint valuePaint = createInvoicePdfPaint(Color.rgb(24, 37, 57), 10f, true);
        Paint smallValuePaint = createInvoicePdfPaint(Color.rgb(56, 70, 90), 9f, false);

        canvas.drawRoundRect(new RectF(INVOICE_PDF_MARGIN, top, right, top + height), 12, 12, cardPaint);

        float leftX = INVOICE_PDF_MARGIN + 13;
        float rightX = INVOICE_PDF_MARGIN + 266 + 28;
        float columnWidth = 246;
        float rightColumnWidth = right - rightX - 12;

        drawInvoicePdfText(canvas, getString(R.string.customer), leftX, top + 9, columnWidth, labelPaint, Layout.Alignment.ALIGN_NORMAL);
        // The account number is appended after a dash only when present, so the card never shows a
        // trailing dash.
        String customerName = invoicePdfRequest.accountNumber == null || invoicePdfRequest.accountNumber.trim().isEmpty()
                ? invoicePdfRequest.accountName
                : String.format("%s - %s", invoicePdfRequest.accountName, invoicePdfRequest.accountNumber);
        drawInvoicePdfText(canvas, customerName == null ? "" : customerName, leftX, top + 23, columnWidth, valuePaint, Layout.Alignment.ALIGN_NORMAL);

        drawInvoicePdfText(canvas, getString(R.string.date), rightX, top + 9, rightColumnWidth, labelPaint, Layout.Alignment.ALIGN_NORMAL);
        drawInvoicePdfText(canvas, invoicePdfRequest.invoiceDate == null ? "" : invoicePdfRequest.invoiceDate, rightX, top + 23, rightColumnWidth, smallValuePaint, Layout.Alignment.ALIGN_NORMAL);

        drawInvoicePdfText(canvas, getString(R.string.salesman), leftX, top + 59, columnWidth, labelPaint, Layout.Alignment.ALIGN_NORMAL);
        drawInvoicePdfText(canvas, invoicePdfRequest.salesman == null ? "" : invoicePdfRequest.salesman, leftX, top + 72, columnWidth, smallValuePaint, Layout.Alignment.ALIGN_NORMAL);

        return top + height + 16;
    }

    /**
     * Draws the 30-point blue caption bar and returns 3 points below it. The captions line up with
     * the row columns: name from x 37, quantity x 275–340, price x 342–447 and total from x 448.
     */
    private float drawInvoicePdfTableHeader(Canvas canvas, float top) {
        float left = INVOICE_PDF_MARGIN;
        float right = INVOICE_PDF_PAGE_WIDTH - INVOICE_PDF_MARGIN;
        float height = 30;

        Paint headerPaint = createInvoicePdfPaint(Color.rgb(45, 105, 195), 10f, true);
        Paint headerTextPaint = createInvoicePdfPaint(Color.WHITE, 8f, true);

        canvas.drawRoundRect(new RectF(left, top, right, top + height), 6, 6, headerPaint);
        drawInvoicePdfText(canvas, getString(R.string.item_name), left + 9, top + 8, 235, headerTextPaint, Layout.Alignment.ALIGN_NORMAL);
        drawInvoicePdfText(canvas, getString(R.string.quantity), left + 247, top + 8, 65, headerTextPaint, Layout.Alignment.ALIGN_CENTER);
        drawInvoicePdfText(canvas, getString(R.string.price), left + 314, top + 8, 105, headerTextPaint, Layout.Alignment.ALIGN_CENTER);
        drawInvoicePdfText(canvas, getString(R.string.total), left + 420, top + 8, right - left - 425, headerTextPaint, Layout.Alignment.ALIGN_CENTER);

        return top + height + 3;
    }

    /**
     * Height of one modern row: the bold 9-point name in 230 points, plus 12 when there is a code
     * line and 12 of padding, and at least 34. It must match drawInvoicePdfRow's name paint and
     * width, or rows would overlap or leave gaps.
     */
    private int getInvoicePdfRowHeight(JSONObject invoiceDetail) {
        String itemName = invoiceDetail.optString("item_name", "");
        String itemCode = invoiceDetail.optString("item_code", "").trim();

        Paint itemPaint = createInvoicePdfPaint(Color.rgb(24, 37, 57), 9f, true);
        StaticLayout nameLayout = getInvoicePdfTextLayout(itemName, itemPaint, 230, Layout.Alignment.ALIGN_NORMAL);
        int codePart = itemCode.isEmpty() ? 0 : 12;
        return Math.max(34, nameLayout.getHeight() + codePart + 12);
    }

    /**
     * Draws one row over a background that alternates by index, with the optional code above the
     * name. Quantity, price and total with its currency are vertically centred and right-aligned
     * at x 340, 447 and 559. A hairline is drawn under the row.
     */
    private void drawInvoicePdfRow(Canvas canvas, JSONObject invoiceDetail, float top, int rowHeight, int rowIndex, String currencyName) {
        float left = INVOICE_PDF_MARGIN;
        float right = INVOICE_PDF_PAGE_WIDTH - INVOICE_PDF_MARGIN;

        int background = rowIndex % 2 == 0 ? Color.WHITE : Color.rgb(248, 250, 253);
        Paint backgroundPaint = createInvoicePdfPaint(background, 9f, false);
        Paint itemPaint = createInvoicePdfPaint(Color.rgb(24, 37, 57), 9f, true);
        Paint codePaint = createInvoicePdfPaint(Color.rgb(102, 119, 143), 7f, false);
        Paint numberPaint = createInvoicePdfPaint(Color.rgb(35, 49, 68), 8f, false);
        Paint totalPaint = createInvoicePdfPaint(Color.rgb(20, 37, 66), 8f, true);
        Paint linePaint = createInvoicePdfPaint(Color.rgb(228, 233, 240), 1f, false);

        canvas.drawRect(left, top, right, top + rowHeight, backgroundPaint);

        String itemCode = invoiceDetail.optString("item_code", "").trim();
        String itemName = invoiceDetail.optString("item_name", "");
        float textTop = top + 6;
        if (!itemCode.isEmpty()) {
            drawInvoicePdfText(canvas, itemCode, left + 8, textTop, 230, codePaint, Layout.Alignment.ALIGN_NORMAL);
            // Moving the name down 11 points makes room for the code, which getInvoicePdfRowHeight
            // allows for by adding 12.
            textTop += 11;
        }
        drawInvoicePdfText(canvas, itemName, left + 8, textTop, 230, itemPaint, Layout.Alignment.ALIGN_NORMAL);

        String quantity = clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(invoiceDetail.optString("item_quantity", "0")));
        String price = clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(invoiceDetail.optString("item_price", "0")));
        String total = clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(invoiceDetail.optString("item_total_price", "0")));

        drawInvoicePdfRightText(canvas, quantity, left + 312, top, rowHeight, numberPaint, 60);
        drawInvoicePdfRightText(canvas, price, left + 419, top, rowHeight, numberPaint, 98);
        drawInvoicePdfRightText(canvas, String.format("%s %s", total, currencyName), right - 8, top, rowHeight, totalPaint, 115);

        canvas.drawLine(left, top + rowHeight, right, top + rowHeight, linePaint);
    }

    /**
     * Summary height is 19 points per row, plus 33 of padding and 17 of footer space. There are
     * two rows, total and balance, and a third when paid in cash or when a payment amount exists.
     * That gives 88 or 107 points, and drawInvoicePdfSummary draws the same rows.
     */
    private float getInvoicePdfSummaryHeight(InvoicePdfRequest invoicePdfRequest) {
        int lines = 2; // Total + Balance
        if (invoicePdfRequest.payedCash || invoicePdfRequest.paymentAmount > 0) lines += 1;
        int rowHeight = 19;
        int paddingHeight = 33;
        int footerSize = 17;
        return lines * rowHeight + paddingHeight + footerSize;
    }

    /**
     * Draws the summary box at the given top: the total, an optional cash note or payment row, and
     * the balance marked debit or credit. Rows start 34 points down and are 19 points apart. It
     * returns the box's bottom edge.
     */
    private float drawInvoicePdfSummary(Canvas canvas, InvoicePdfRequest invoicePdfRequest, double totalAmount, double balanceToDisplay, float top) {
        float left = INVOICE_PDF_MARGIN;
        float right = INVOICE_PDF_PAGE_WIDTH - INVOICE_PDF_MARGIN;
        float height = getInvoicePdfSummaryHeight(invoicePdfRequest);

        Paint boxPaint = createInvoicePdfPaint(Color.rgb(244, 247, 252), 10f, false);
        Paint headingPaint = createInvoicePdfPaint(Color.rgb(45, 105, 195), 9f, true);
        Paint labelPaint = createInvoicePdfPaint(Color.rgb(56, 70, 90), 9f, false);
        Paint valuePaint = createInvoicePdfPaint(Color.rgb(24, 37, 57), 9f, true);
        Paint balancePaint = createInvoicePdfPaint(Color.rgb(20, 37, 66), 10f, true);

        canvas.drawRoundRect(new RectF(left, top, right, top + height), 10, 10, boxPaint);

        drawInvoicePdfText(canvas, getString(R.string.total), left + 13, top + 10, 190, headingPaint, Layout.Alignment.ALIGN_NORMAL);
        drawInvoicePdfRightText(canvas, String.format("%s %s", clsCommon.getMoneyFormattedAutoDecimalPlaces(totalAmount), invoicePdfRequest.currencyName), right - 13, top + 6, 22, valuePaint, 240);

        float rowTop = top + 34;

        // The cash note takes precedence over a payment amount, so only one of the two rows is
        // drawn, matching the single extra row counted in the height.
        if (invoicePdfRequest.payedCash) {
            drawInvoicePdfText(canvas, getString(R.string.is_payed_cash), left + 13, rowTop, right - left - 26, labelPaint, Layout.Alignment.ALIGN_NORMAL);
            rowTop += 19;
        } else if (invoicePdfRequest.paymentAmount > 0) {
            drawInvoicePdfText(canvas, getString(R.string.payment_amount), left + 13, rowTop, 190, labelPaint, Layout.Alignment.ALIGN_NORMAL);
            drawInvoicePdfRightText(canvas, String.format("%s %s", clsCommon.getMoneyFormattedAutoDecimalPlaces(invoicePdfRequest.paymentAmount), invoicePdfRequest.currencyName), right - 13, rowTop - 4, 20, valuePaint, 240);
            rowTop += 19;
        }

        String balanceText = String.format("%s", getString(R.string.balance));
        String balanceStatus = "";
        if (balanceToDisplay > 0) {
            balanceStatus = String.format(" (%s)", getString(R.string.debit));
        } else if (balanceToDisplay < 0) {
            balanceStatus = String.format(" (%s)", getString(R.string.credit));
        }
        drawInvoicePdfText(canvas, balanceText, left + 13, rowTop, 190, balancePaint, Layout.Alignment.ALIGN_NORMAL);
        drawInvoicePdfRightText(canvas, String.format("%s %s%s", clsCommon.getMoneyFormattedAutoDecimalPlaces(balanceToDisplay), invoicePdfRequest.currencyName, balanceStatus), right - 13, rowTop - 4, 20, balancePaint, 280);

        return top + height;
    }

    /**
     * Draws a rule at y 808 and, right-aligned at x 567, the invoice number and page number
     * separated by a bullet.
     */
    private void drawInvoicePdfPageFooter(Canvas canvas, String invoiceNumber, int pageNumber) {
        Paint linePaint = createInvoicePdfPaint(Color.rgb(224, 230, 238), 1f, false);
        Paint pageNumberPaint = createInvoicePdfPaint(Color.rgb(120, 132, 149), 7f, false);

        float footerTop = INVOICE_PDF_PAGE_HEIGHT - 28;
        canvas.drawLine(INVOICE_PDF_MARGIN, footerTop - 6, INVOICE_PDF_PAGE_WIDTH - INVOICE_PDF_MARGIN, footerTop - 6, linePaint);
        String footerText = String.format("%s  \u2022  %d", invoiceNumber, pageNumber);
        drawInvoicePdfRightText(canvas, footerText, INVOICE_PDF_PAGE_WIDTH - INVOICE_PDF_MARGIN, footerTop - 2, 14, pageNumberPaint, 220);
    }

    /**
     * The default paint style is fill, so the same factory also serves as the fill paint for the
     * bands, cards and row backgrounds, where the text size has no effect.
     */
    private Paint createInvoicePdfPaint(int color, float textSize, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return paint;
    }

    /**
     * Copies only color, size and typeface into a new TextPaint, so the measured and drawn layouts
     * use the same font settings. Null text becomes empty, and the width is held at least 1.
     */
    private StaticLayout getInvoicePdfTextLayout(String text, Paint paint, int width, Layout.Alignment alignment) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(paint.getColor());
        textPaint.setTextSize(paint.getTextSize());
        textPaint.setTypeface(paint.getTypeface());
        return new StaticLayout(text == null ? "" : text, textPaint, Math.max(1, width), alignment, 1.0f, 0.0f, false);
    }

    /**
     * Unlike drawClassicLine, the position is the top of the text block, not a baseline. The
     * canvas is saved and restored around the translate so later drawing keeps its coordinates. It
     * returns the laid-out height.
     */
    private int drawInvoicePdfText(Canvas canvas, String text, float x, float top, float width, Paint paint, Layout.Alignment alignment) {
        StaticLayout layout = getInvoicePdfTextLayout(text, paint, (int) width, alignment);
        canvas.save();
        canvas.translate(x, top);
        layout.draw(canvas);
        canvas.restore();
        return layout.getHeight();
    }

    /**
     * Right-aligns text at the given x and shrinks it 1 point at a time until it fits the width or
     * reaches 6 points. It then centres the text vertically in the given height: for a 20-point
     * height with ascent −8 and descent 2, the baseline lands at top + 10 + 3. Null text draws as
     * empty.
     */
    private void drawInvoicePdfRightText(Canvas canvas, String text, float right, float top, float height, Paint paint, float width) {
        Paint rightPaint = new Paint(paint);
        rightPaint.setTextAlign(Paint.Align.RIGHT);
        String safeText = text == null ? "" : text;
        while (rightPaint.measureText(safeText) > width && rightPaint.getTextSize() > 6f) {
            rightPaint.setTextSize(rightPaint.getTextSize() - 1f);
        }
        Paint.FontMetrics metrics = rightPaint.getFontMetrics();
        float y = top + (height / 2f) - ((metrics.ascent + metrics.descent) / 2f);
        canvas.drawText(safeText, right, y, rightPaint);
    }

    /**
     * Prints a receipt on the default ESC/POS printer. Every line is turned into a bitmap by
     * clsPrinterFunctions.createTextBitmap and embedded as hex in an img tag, one left-aligned
     * line at a time. The balance line waits for loadCustomerInfo to finish, and the computed
     * balance is written back to the local client row. The whole text is sent once per copy and
     * the connection is closed, on both success and failure.
     */
    void printInvoice(String strInvoiceNumber_Inserted, String strAccNumber, String strAccName, String strSalesman, String strInvoiceDate, double dblBalance, boolean blnIsInvoiceExported, JSONArray jsonInvoiceDetails, double dblPaymentAmount, boolean isPayedCash, int intNumberOfCopies, boolean blnIsInvoicePublished) {
        EscPosPrinter printer = null;
        try {
            uiHelper.showLoadingDialog(getString(R.string.printing), getString(R.string.please_wait));
            String
                    strTextToPrint = "",
                    strTempText = "";

            // With no configured printer the method returns after hiding the loading dialog,
            // without an error.
            printer = clsPrinterFunctions.initEscPosPrinterDefault();
            if (printer == null) {
                uiHelper.dismissLoadingDialog();
                return;
            }

            String dashes = "=============================================";

            double dblInvoiceAmount = 0;
            strTextToPrint = "";

            //Company info
            strTempText = clsCompanyInfo.getCompanyName(this);
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";

            strTempText = String.format("%s: %s", getString(R.string.phone_number), clsCompanyInfo.getCompanyPhoneNumber(this));
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";

            if (blnIsInvoiceExported) {
                strTempText = String.format("%s # %s", getString(R.string.invoice_number), strInvoiceNumber_Inserted);
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";
            } else {
                strTempText = String.format("%s # %s", getString(R.string.invoice_number), strInvoiceNumber_Inserted);
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";
            }

            strTempText = String.format("%s %s", getString(R.string.date), strInvoiceDate);
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";

            //Customer info
            strTempText = String.format("%s:", getString(R.string.customer));
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";

            // A blank account number prints the name alone; the appended newline becomes part of
            // the rendered line image.
            strTempText = String.format("%s%s" + "\n", strAccName, strAccNumber.equals("") ? "" : String.format(" - %s", strAccNumber));
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";

            //Salesman info
            strTempText = String.format("%s: %s", getString(R.string.salesman), strSalesman);
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n\n\n";

            for (int i = 0; i < jsonInvoiceDetails.length(); i++) {
                JSONObject objInvoiceDetails = (JSONObject) jsonInvoiceDetails.get(i);
                // The printed total is summed from the JSON lines, so a reprint from server rows
                // totals those rows and not the screen.
                dblInvoiceAmount += clsCommon.parseDouble(objInvoiceDetails.getString("item_total_price"));

                // getString throws on a missing key, so every JSON line needs item_code,
                // item_name, item_quantity, item_price and item_total_price.
                strTempText = String.format("%s", objInvoiceDetails.getString("item_code").trim());
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";

                strTempText = String.format("%s", objInvoiceDetails.getString("item_name").trim());
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";

                strTempText = String.format("%s X %s = %s %s\n",
                        clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(objInvoiceDetails.getString("item_quantity"))),
                        clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(objInvoiceDetails.getString("item_price"))),
                        clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(objInvoiceDetails.getString("item_total_price"))),
                        getSelectedCurrencyName());
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";

                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap("---------------------------------------------")) + "</img>" + "\n";

            }

            //Total
            strTempText = String.format("%s: %s %s" + "\n", getString(R.string.total), clsCommon.getMoneyFormattedAutoDecimalPlaces(dblInvoiceAmount), getSelectedCurrencyName());
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";

            if (isPayedCash) {
                strTempText = getString(R.string.is_payed_cash) + "\n";
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";
            } else if (dblPaymentAmount > 0) {
                strTempText = String.format("%s: %s %s" + "\n", getString(R.string.payment_amount), clsCommon.getMoneyFormattedAutoDecimalPlaces(dblPaymentAmount), getSelectedCurrencyName());
                strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";
            }

            //Load customer info and wait for the balance
            loadCustomerInfo().join();

            // This local variable hides the field; the field is read explicitly through this
            // below.
            double dblClientBalance;
            // For a published invoice, this uses the balance loadCustomerInfo just fetched.
            // Otherwise, it adjusts the local balance by this invoice the same way the PDF does.
            if (blnIsInvoicePublished) {
                // Valid only after the join above, since the balance fetch thread writes the
                // field.
                dblClientBalance = this.dblClientBalance;
            } else {
                // For an unpublished sale with a local 50, a total of 100 and a payment of 30,
                // this gives 50 + 100 − 30 = 120.
                dblClientBalance = customer.getCurrentBalanceFromLocalDatabase(this);
                if (strInvoiceType.equals("SI") || strInvoiceType.equals("RS")) {
                    dblClientBalance = dblClientBalance + dblInvoiceAmount - dblPaymentAmount;
                } else {
                    dblClientBalance = dblClientBalance - dblInvoiceAmount + dblPaymentAmount;
                }
            }

            //Update client balance in local database
            clsClient.updateClientBalance(this, customer.getClientID(), dblClientBalance, getInvoiceDate());

            //Get the debit/credit text
            String strDebitCreditText = "";
            // The sign rule matches the PDFs: positive is debit, negative is credit, and zero gets
            // no label.
            if (dblClientBalance > 0) {
                strDebitCreditText = String.format("(%s)", getString(R.string.debit));
            } else if (dblClientBalance < 0) {
                strDebitCreditText = String.format("(%s)", getString(R.string.credit));
            }

            //Balance
            strTempText = String.format("%s: %s %s %s", getString(R.string.balance), clsCommon.getMoneyFormattedAutoDecimalPlaces(dblClientBalance), getSelectedCurrencyName(), strDebitCreditText);
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";

            String printerFooterText = "\n" + getString(R.string.printer_footer) + "\n\n";

            strTempText = String.format("%s", printerFooterText);
            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(strTempText)) + "</img>" + "\n";

            strTextToPrint += "[L]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, clsPrinterFunctions.createTextBitmap(dashes)) + "</img>" + "\n";

            //Print copies
            for (int i = 0; i < intNumberOfCopies; i++) {
                // With a count of 0 the loop body never runs, so nothing reaches the printer even
                // though the text and balance were prepared.
                printer.printFormattedText(strTextToPrint);
                //Sleep for printing
                if (intNumberOfCopies > 1)
                    Thread.sleep(200);
            }

            //Close printer connection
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
     * Builds a plain ESC/POS text layout with the library's tags instead of image lines: [L] and
     * [R] set alignment, and the font, bold and underline tags style text. The title shows the
     * invoice number only when the invoice was exported. Each line shows quantity X name with the
     * line total right-aligned, followed by the total and the footer. Every string argument is
     * trimmed first, so none may be null.
     */
    String getInvoiceTextToPrintOLD(String strInvoiceNumber_Inserted, int intInvoiceID_Inserted, String strAccNumber, String strAccName, String strSalesman, String strInvoiceDate, double dblBalance, boolean blnIsInvoiceExported, JSONArray jsonInvoiceDetails) throws Exception {
        strInvoiceNumber_Inserted = strInvoiceNumber_Inserted.trim();
        strAccNumber = strAccNumber.trim();
        strAccName = strAccName.trim();
        strSalesman = strSalesman.trim();
        strInvoiceDate = strInvoiceDate.trim();

        String strTextToPrint = "";
        double dblInvoiceAmount = 0;

        strTextToPrint = "[L]" + "\n";

        if (blnIsInvoiceExported) {
            strTextToPrint += String.format("[L]<u><font size='big'>%s # %s</font></u>" + "\n", getString(R.string.invoice_number), strInvoiceNumber_Inserted);
        } else {
            strTextToPrint += String.format("[L]<u><font size='big'>%s</font></u>" + "\n", getString(R.string.invoice));
        }

        strTextToPrint += "[L]" + "\n";
        strTextToPrint += String.format("[L]<font size='tall'>%s:</font>" + "\n", getString(R.string.customer));
        strTextToPrint += String.format("[L]%s%s" + "\n", strAccName, strAccNumber.equals("") ? "" : String.format(" - %s", strAccNumber));
        strTextToPrint += "[L]" + "\n";
        strTextToPrint += String.format("[L]<font size='tall'>%s: %s</font>" + "\n", getString(R.string.salesman), strSalesman);

        strTextToPrint += "[L]" + "\n";
        strTextToPrint += String.format("[L]<font size='tall'>%s: %s</font>" + "\n", getString(R.string.date), strInvoiceDate);

        strTextToPrint += "[L]" + "\n";
        strTextToPrint += "[L]================================" + "\n";
        strTextToPrint += "[L]" + "\n";

        for (int i = 0; i < jsonInvoiceDetails.length(); i++) {
            JSONObject objInvoiceDetails = (JSONObject) jsonInvoiceDetails.get(i);
            dblInvoiceAmount += clsCommon.parseDouble(objInvoiceDetails.getString("item_total_price"));
            strTextToPrint += String.format("[L]<b>%s X %s</b>[R]%s" + "\n", clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(objInvoiceDetails.getString("item_quantity"))), objInvoiceDetails.getString("item_name").trim(), clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(objInvoiceDetails.getString("item_total_price"))));
            strTextToPrint += "[L]" + "\n";
        }

        strTextToPrint += "[L]--------------------------------" + "\n";
        strTextToPrint += String.format("[R]%s:[R]%s %s" + "\n", getString(R.string.total), clsCommon.getMoneyFormattedAutoDecimalPlaces(dblInvoiceAmount), getSelectedCurrencyName());

        strTextToPrint += "[L]================================" + "\n";

        String printerFooterText = "\n" + getString(R.string.printer_footer) + "\n\n";

        strTextToPrint += String.format("%s", printerFooterText);

        return strTextToPrint;
    }



    /**
     * The close button uses the same unsaved-data check as Back and the menu's default branch.
     */
    public void btnCloseInvoice_Click(View view) {
        confirmCloseActivity();
    }

    /**
     * Sums every line's stored ItemTotalPrice, sets the discount to 0 and the net total to the
     * same sum, then redraws the label. A null list leaves all three at 0.
     */
    void calculateInvoiceTotal() {
        dblInvoiceTotal = 0;
        if (arrInvoiceDetails != null) {
            for (int i = 0; i < arrInvoiceDetails.size(); i++) {
                dblInvoiceTotal += clsCommon.parseDouble(arrInvoiceDetails.get(i).get("ItemTotalPrice"));
            }
        }
        dblDiscountAmount = 0;
        dblInvoiceNetTotal = dblInvoiceTotal - dblDiscountAmount;

        setInvoiceTotalLabel();
    }

    /**
     * Shows the net total with the selected symbol. Without a selected currency it shows an error
     * dialog and leaves the label unchanged.
     */
    void setInvoiceTotalLabel() {
        try {
            labInvoiceTotal.setText(String.format("%s: %s %s",
                    getString(R.string.total),
                    clsCommon.getMoneyFormattedAutoDecimalPlaces(dblInvoiceNetTotal),
                    getSelectedCurrencyName())
            );
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * An empty map URL shows a snackbar instead of opening anything; any other URL is opened
     * externally as given.
     */
    void navigateToCustomerLocation() {
        try {
            if (customer.getGoogleMapLocationURL().equals("")) {
                uiHelper.snackBarShortOnUIThread(lstInvoiceDetails, getString(R.string.location_unavailable), 0, null);
            } else {
                clsCommon.openExternalURL(this, customer.getGoogleMapLocationURL());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * Asks before leaving only when lines exist, so an empty or just-saved-and-cleared invoice
     * closes at once.
     */
    void confirmCloseActivity() {
        try {
            boolean blnDisplayConfirmDialog = false;
            if (arrInvoiceDetails != null)
                if (arrInvoiceDetails.size() > 0)
                    blnDisplayConfirmDialog = true;

            if (blnDisplayConfirmDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.unsaved_data));
                builder.setMessage(getString(R.string.confirm_close_unsaved_data));
                builder.setNegativeButton(getString(R.string.no), null);

                builder.setPositiveButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                builder.show();
            } else {
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    void printCurrentInvoice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reprints the invoice opened for editing from the server's copy. The first
                    // row supplies the header fields, and all rows become lines. It counts as
                    // published, so the printed and the PDF balance come from the server.
                    String strResponse = wsSoapFunctions.selectInvoiceForMobileForPrint(getApplicationContext(), intInvoiceNumberToEdit, strInvoiceType);
                    JSONObject objResult = new JSONObject(strResponse);

                    // The rows hold both header fields and line fields, and printInvoice later
                    // requires the item_* keys on each of them.
                    JSONArray jsonInvoiceDetails = objResult.getJSONArray("dtResultData");
                    if (jsonInvoiceDetails.length() == 0) {
                        uiHelper.toastLongOnUIThread(getString(R.string.no_transactions_found));
                        return;
                    }

                    JSONObject jsonPendingInvoice = (JSONObject) jsonInvoiceDetails.get(0);

                    // The balance passed is whatever dblClientBalance holds now, while the printer
                    // path itself re-fetches it.
                    confirmPrintInvoice(jsonPendingInvoice.getString("InvoiceNumber"), jsonPendingInvoice.getString("AccountNumber"), jsonPendingInvoice.getString("ClientName"), jsonPendingInvoice.getString("UserName"), jsonPendingInvoice.getString("InvoiceDate"), dblClientBalance, true, jsonInvoiceDetails, 0, false, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Same flow as printCurrentInvoice, but it asks for the customer's latest invoice of this type
     * by client ID, so it works without an invoice opened for editing.
     */
    void printLastInvoice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String strResponse = wsSoapFunctions.selectLastInvoiceForMobileForPrint(getApplicationContext(), customer.getClientID(), strInvoiceType);
                    JSONObject objResult = new JSONObject(strResponse);

                    JSONArray jsonInvoiceDetails = objResult.getJSONArray("dtResultData");
                    if (jsonInvoiceDetails.length() == 0) {
                        uiHelper.toastLongOnUIThread(getString(R.string.no_transactions_found));
                        return;
                    }

                    JSONObject jsonPendingInvoice = (JSONObject) jsonInvoiceDetails.get(0);

                    confirmPrintInvoice(jsonPendingInvoice.getString("InvoiceNumber"), jsonPendingInvoice.getString("AccountNumber"), jsonPendingInvoice.getString("ClientName"),
                            jsonPendingInvoice.getString("UserName"),
                            jsonPendingInvoice.getString("InvoiceDate"),
                            dblClientBalance,
                            true,
                            jsonInvoiceDetails, 0, false, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * setOptionalIconsVisible is reached through the MenuBuilder cast and shows icons beside items
     * in the overflow menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invoice, menu);
        ((MenuBuilder) menu).setOptionalIconsVisible(true);
        return true;
    }

    /**
     * Each known item routes to its action; returning true marks every selection as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, including Home/Up, asks to close the activity.
        if (item.getItemId() == R.id.mnuInvoiceNavigateToCustomer) {
            navigateToCustomerLocation();
        } else if (item.getItemId() == R.id.mnuInvoiceCallCustomer) {
            clsCommon.makePhoneCall(this, customer.getPhoneNumber());
        } else if (item.getItemId() == R.id.mnuInvoicePrintCurrentInvoice) {
            printCurrentInvoice();
        } else if (item.getItemId() == R.id.mnuInvoicePrintLastInvoice) {
            printLastInvoice();
        } else if (item.getItemId() == R.id.mnuInvoiceStateOfAccount) {
            Intent intent = new Intent(this, StateOfAccountDetailsActivity.class);
            intent.putExtra("customer", customer);
            startActivity(intent);
        } else if (item.getItemId() == R.id.mnuInvoiceReceipt) {
            openReceiptVoucherPaymentForm();
        } else if (item.getItemId() == R.id.mnuDeleteInvoice) {
            confirmDeleteInvoice();
        } else if (item.getItemId() == R.id.mnuStockMovement) {
            startActivity(new Intent(this, StockMovementDetailsActivity.class));
        } else if (item.getItemId() == R.id.mnuCalculator) {
            startActivity(new Intent(this, CalculatorActivity.class));
        } else {
            confirmCloseActivity();
        }

        return true;
    }

    /**
     * Opens the receipt form for this customer with request code 1, so onActivityResult refreshes
     * the balance when it returns OK.
     */
    void openReceiptVoucherPaymentForm() {
        Intent intent = new Intent(this, ReceiptActivity.class);
        intent.putExtra("TransactionType", getTransactionTypeForPaymentByInvoiceType());
        intent.putExtra("customer", customer);
        startActivityForResult(intent, 1);
    }

    /**
     * Back goes through the same unsaved-data confirmation as the close button.
     */
    @Override
    public void onBackPressed() {
        confirmCloseActivity();
    }

    /**
     * Runs before the menu is shown: delete is visible only to admins, and stock movement only
     * with that permission. The null checks skip items that the menu resource does not contain.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mnu = menu.findItem(R.id.mnuDeleteInvoice);
        if (mnu != null)
            mnu.setVisible(clsUser.getMobileUserIsAdmin(this));

        mnu = menu.findItem(R.id.mnuStockMovement);
        if (mnu != null)
            mnu.setVisible(clsUser.getMobileUserCanUseStockMovement(this));

        return super.onPrepareOptionsMenu(menu);
    }
}
