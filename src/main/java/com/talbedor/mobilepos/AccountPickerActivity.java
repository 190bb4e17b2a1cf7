/*
 * Lets the user pick a client account from a local list, by typing search text or scanning a
 * barcode, then either opens a follow-up screen or returns the choice to the caller. onCreate
 * reads the "InvoiceType" extra into the account type filter before any search runs. Typing
 * (debounced when auto-search is on), the keyboard search key and onCreate itself all call
 * searchAccounts. searchAccounts filters rows on one background thread and publishes them to the
 * list on the UI thread, and a shared request counter discards results of outdated searches.
 * Tapping a row rebuilds a clsClient from that row's string map, a scan looks the client up by
 * code, and both paths end in openCustomerDetailsActivity, which routes on the "NextActivity"
 * extra.
 */
package com.talbedor.mobilepos;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AccountPickerActivity extends AppCompatActivity {
    /**
     * Adapter built over arrSearchAccounts; a new one is created for every finished search rather
     * than updating the old one.
     */
    ListAdapter adSearchAccounts;
    ListView lstSearchAccounts;
    /**
     * Rows behind the list, one string map per account. The whole list is replaced on each
     * published search and never edited in place, so a clicked position always indexes the rows
     * the user is looking at.
     */
    ArrayList<HashMap<String, String>> arrSearchAccounts;
    EditText txtSearchAccountDescription;
    UIHelper uiHelper;
    /**
     * Set to true once a search result has first been published to the list.
     */
    Boolean blnIsFirstTimeSearchLoaded;
    /**
     * Stays empty unless the InvoiceType extra maps to a customer or supplier type, and is passed
     * unchanged to the client query.
     */
    String strAccountTypeForSearch = "";
    /**
     * Main-thread handler used only to delay searches while the user is typing.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so searches run one at a time in the order they were submitted.
     */
    private final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    private Runnable searchRunnable;
    /**
     * Latest submitted search; cancelled when a newer search starts or the activity is destroyed.
     */
    private Future<?> searchTask;
    /**
     * Incremented on the UI thread for each search; volatile so the worker thread sees a newer
     * value and abandons a stale search. Example: typing "ab" then "abc" gives searches 1 and 2,
     * and when search 1 next checks, it sees 2 and returns without touching the list.
     */
    private volatile int searchRequestID = 0;
    /**
     * Holds the request code of the scan so onActivityResult can recognise the scanner's result.
     */
    int intBarcodeScannerRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_picker);

        // Shows the up arrow; tapping it reaches onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        blnIsFirstTimeSearchLoaded = false;
        uiHelper = new UIHelper(this);
        txtSearchAccountDescription = findViewById(R.id.txtSearchAccountDescription);
        lstSearchAccounts = findViewById(R.id.lstSearchAccounts);
        TextInputLayout txtSearchAccountDescriptionLayout = findViewById(R.id.txtSearchAccountDescriptionLayout);
        // The text field's end icon starts a barcode scan.
        txtSearchAccountDescriptionLayout.setEndIconOnClickListener(v -> startBarcodeScanning());

        txtSearchAccountDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Auto-search is controlled by the company configuration
                if (!clsCompanyInfo.getAutoSearchForClientsInMobileApp(getApplicationContext())) return;

                // Dropping the pending runnable restarts the wait on every keystroke. Example:
                // three letters typed 100 ms apart produce a single search, 300 ms after the
                // third.
                if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);

                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        searchAccounts();
                    }
                };

                searchHandler.postDelayed(searchRunnable, 300);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The keyboard's search key searches even when auto-search is off, so this is the manual
        // search path.
        txtSearchAccountDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAccounts();
                    clsCommon.hideKeyboard(getApplicationContext(), v);
                    return true;
                }

                // Other editor actions are left to their default handling.
                return false;
            }
        });

        lstSearchAccounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position is valid for arrSearchAccounts because the adapter is built from
                    // that same list. Any parse failure is shown in an error dialog instead of
                    // crashing.
                    clsClient customer = new clsClient(
                            Integer.parseInt(arrSearchAccounts.get(position).get("ClientTableID")),
                            Integer.parseInt(arrSearchAccounts.get(position).get("ClientID")),
                            arrSearchAccounts.get(position).get("AccountNumber").trim(),
                            arrSearchAccounts.get(position).get("ClientName"),
                            Integer.parseInt(arrSearchAccounts.get(position).get("CurrencyID")),
                            arrSearchAccounts.get(position).get("Address").trim(),
                            arrSearchAccounts.get(position).get("PhoneNumber").trim(),
                            Double.parseDouble(arrSearchAccounts.get(position).get("CurrentBalance")),
                            arrSearchAccounts.get(position).get("BalanceDate"),
                            arrSearchAccounts.get(position).get("GoogleMapLocationURL"),
                            arrSearchAccounts.get(position).get("DefaultItemPriceType"));

                    // Routes the rebuilt client by the same logic used after a successful scan.
                    openCustomerDetailsActivity(customer);
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHelper.showErrorMessageDialog(e.getMessage());
                }
            }
        });

        // Maps the invoice type to an account type. SI or RS search customers, PI or RP search
        // suppliers, and any other value clears the filter. Without the extra the field keeps its
        // empty initial value.
        if (getIntent().getStringExtra("InvoiceType") != null) {
            String strInvoiceType = getIntent().getStringExtra("InvoiceType");

            if (strInvoiceType.equals(clsEnum.invoiceTypes.SI.toString()) ||
                    strInvoiceType.equals(clsEnum.invoiceTypes.RS.toString())) {
                strAccountTypeForSearch = clsEnum.accountTypes.CUST.toString();
            } else if (strInvoiceType.equals(clsEnum.invoiceTypes.PI.toString()) ||
                    strInvoiceType.equals(clsEnum.invoiceTypes.RP.toString())) {
                strAccountTypeForSearch = clsEnum.accountTypes.SUPP.toString();
            } else {
                strAccountTypeForSearch = "";
            }
        }

        // The first search runs with empty text; since every string contains "", it lists every
        // account the query returns.
        if (clsCompanyInfo.getAutoSearchForClientsInMobileApp(getApplicationContext())) {
            searchAccounts();
        }

        clsCommon.showKeyboard(this, txtSearchAccountDescription);
    }

    /**
     * With a NextActivity extra, starts the matching screen and leaves this picker open, and an
     * unrecognised value does nothing. Without it, the client is returned to the caller as
     * "selected_customer" and the picker closes.
     */
    private void openCustomerDetailsActivity(clsClient customer) {
        if (getIntent().getStringExtra("NextActivity") != null) {
            if (getIntent().getStringExtra("NextActivity").equals("STATE_OF_ACCOUNT")) {
                Intent nextActivity = new Intent(getApplicationContext(), StateOfAccountDetailsActivity.class);
                nextActivity.putExtra("customer", customer);
                startActivity(nextActivity);
            } else if (getIntent().getStringExtra("NextActivity").equals("INVOICE")) {
                Intent nextActivity = new Intent(getApplicationContext(), InvoiceActivity.class);
                // Forwards the invoice type so the invoice screen knows which kind of invoice it
                // is creating.
                nextActivity.putExtra("InvoiceType", getIntent().getStringExtra("InvoiceType"));
                nextActivity.putExtra("customer", customer);
                startActivity(nextActivity);
            } else if (getIntent().getStringExtra("NextActivity").equals("VOUCHER")) {
                Intent nextActivity = new Intent(getApplicationContext(), ReceiptActivity.class);
                nextActivity.putExtra("customer", customer);
                startActivity(nextActivity);
            } else if (getIntent().getStringExtra("NextActivity").equals("INVENTORY")) {
                Intent nextActivity = new Intent(getApplicationContext(), InventoryActivity.class);
                nextActivity.putExtra("customer", customer);
                startActivity(nextActivity);
            }
        } else {
            // Reuses the activity's own launch intent as the result data.
            getIntent().putExtra("selected_customer", customer);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Every input is captured into final locals on the UI thread before submission, because the
     * background task must not read views or mutable fields other than the request counter.
     */
    void searchAccounts() {
        final String strAccountSearchCriteria = txtSearchAccountDescription.getText() == null ? "" : txtSearchAccountDescription.getText().toString().trim();
        final String strNormalizedSearchCriteria = strAccountSearchCriteria.toLowerCase(Locale.ROOT);
        // Strips phone separators so formatting doesn't block a match. Example: "(050) 123-45"
        // becomes "05012345", which matches a stored "050-123-45" stripped the same way.
        final String strNormalizedPhoneCriteria = strAccountSearchCriteria.replace("-", "")
                .replace("+", "")
                .replace(" ", "")
                .replace("(", "")
                .replace(")", "")
                .toLowerCase(Locale.ROOT);
        final String strRequiredAccountType = strAccountTypeForSearch == null ? "" : strAccountTypeForSearch;
        // Resource strings are read here so the worker only uses ready-made text.
        final String strBalanceUntilDate = getString(R.string.balance_until_date);
        final String strCustomersFound = getString(R.string.customers_found);
        // Pre-increment gives this search a new id and makes every earlier search stale at once.
        final int intCurrentSearchRequestID = ++searchRequestID;

        // cancel(false) keeps a queued task from starting but does not interrupt a running one; a
        // running task stops through the id check in its loop instead.
        if (searchTask != null) searchTask.cancel(false);

        searchTask = searchExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    ArrayList<HashMap<String, String>> arrResults =
                            new ArrayList<HashMap<String, String>>();
                    cursor = clsClient.selectAllClientsForSharedDataSearch(getApplicationContext(), strRequiredAccountType);

                    // A null cursor is turned into an exception so the catch below shows the
                    // loading error text.
                    if (cursor == null) {
                        throw new java.lang.Exception(getString(R.string.error_loading_clients));
                    }

                    while (cursor.moveToNext()) {
                        // Checked for every row so a superseded search stops early instead of
                        // finishing a full scan.
                        if (Thread.currentThread().isInterrupted() || intCurrentSearchRequestID != searchRequestID) {
                            return;
                        }

                        // Search customers
                        String strClientName = databaseHelper.getStringFromCursorByColumnName(cursor, "ClientName");
                        String strPhoneNumber = databaseHelper.getStringFromCursorByColumnName(cursor, "PhoneNumber");
                        String strAccountNumber = databaseHelper.getStringFromCursorByColumnName(cursor, "AccountNumber");
                        strClientName = strClientName == null ? "" : strClientName;
                        strPhoneNumber = strPhoneNumber == null ? "" : strPhoneNumber;
                        strAccountNumber = strAccountNumber == null ? "" : strAccountNumber;

                        // Convert Arabic numbers to English numbers before search to search Arabic phone numbers
                        strClientName = clsCommon.getEnglishNumbersFromArabic(strClientName.trim());
                        strPhoneNumber = clsCommon.getEnglishNumbersFromArabic(strPhoneNumber.trim());
                        strAccountNumber = clsCommon.getEnglishNumbersFromArabic(strAccountNumber.trim());
                        String strNormalizedPhoneNumber = strPhoneNumber.replace("-", "")
                                .replace("+", "")
                                .replace(" ", "")
                                .replace("(", "")
                                .replace(")", "")
                                .toLowerCase(Locale.ROOT);
                        // A row matches when the lowercased name or account number contains the
                        // criteria, or the stripped phone contains the stripped criteria. Text
                        // made only of separators, such as "-", strips to "" and so matches every
                        // row through the phone test.
                        boolean blnMatchesSearch = (strClientName.toLowerCase(Locale.ROOT).contains(strNormalizedSearchCriteria) ||
                                strAccountNumber.toLowerCase(Locale.ROOT).contains(strNormalizedSearchCriteria) ||
                                strNormalizedPhoneNumber.contains(strNormalizedPhoneCriteria));

                        // Balance, currency and remaining columns are read only for matching rows.
                        if (!blnMatchesSearch) continue;

                        // found
                        int intCurrencyID = databaseHelper.getIntFromCursorByColumnName(cursor, "CurrencyID");
                        double dblCurrentBalance = databaseHelper.getDoubleFromCursorByColumnName(cursor, "CurrentBalance");
                        String strBalanceDate = databaseHelper.getStringFromCursorByColumnName(cursor, "BalanceDate");
                        strBalanceDate = strBalanceDate == null ? "" : strBalanceDate;

                        HashMap<String, String> mapAccount = new HashMap<String, String>();
                        mapAccount.put("ClientTableID", databaseHelper.getStringFromCursorByColumnName(cursor, "ClientTableID"));
                        mapAccount.put("ClientID", databaseHelper.getStringFromCursorByColumnName(cursor, "ClientID"));
                        mapAccount.put("AccountNumber", strAccountNumber);
                        mapAccount.put("ClientName", strClientName);
                        // Every value is stored as text for SimpleAdapter; the row click parses
                        // CurrencyID, CurrentBalance and the table IDs back into numbers.
                        mapAccount.put("CurrencyID", Integer.toString(intCurrencyID));
                        mapAccount.put("AccountCurrencySymbol", clsCurrency.getCurrencySymbolByCurrencyID(getApplicationContext(), intCurrencyID));
                        mapAccount.put("Address", databaseHelper.getStringFromCursorByColumnName(cursor, "Address"));
                        mapAccount.put("PhoneNumber", strPhoneNumber);
                        // Double.toString output can be read back by Double.parseDouble in the
                        // click handler.
                        mapAccount.put("CurrentBalance", Double.toString(dblCurrentBalance));
                        mapAccount.put("BalanceDate", strBalanceDate);
                        // Label shown above the balance, built from the localized prefix and the
                        // row's balance date.
                        mapAccount.put("BalanceLabel", String.format("%s %s:", strBalanceUntilDate, strBalanceDate));
                        mapAccount.put("AccountBalanceFormatted", clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(getApplicationContext(),
                                dblCurrentBalance,
                                intCurrencyID));
                        mapAccount.put("GoogleMapLocationURL", databaseHelper.getStringFromCursorByColumnName(cursor, "GoogleMapLocationURL"));
                        mapAccount.put("DefaultItemPriceType", databaseHelper.getStringFromCursorByColumnName(cursor, "DefaultItemPriceType"));
                        arrResults.add(mapAccount);
                    }

                    // Only the UI thread may touch the list and title, so the finished rows are
                    // handed over.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the result if a newer search has started since, or the
                            // activity is closing.
                            if (intCurrentSearchRequestID != searchRequestID || isFinishing()) return;

                            // Rows and adapter are swapped together so click positions stay in
                            // step with what is displayed.
                            arrSearchAccounts = arrResults;
                            adSearchAccounts = new SimpleAdapter(
                                    getApplicationContext(),
                                    arrSearchAccounts, R.layout.template_search_account,
                                    new String[]{"AccountNumber", "ClientName", "PhoneNumber", "BalanceLabel", "AccountBalanceFormatted"},
                                    new int[]{R.id.labAccNumber, R.id.labClientName, R.id.labPhoneNumber, R.id.labBalanceLabel, R.id.labAccountBalance}
                            
                            );
                            lstSearchAccounts.setAdapter(adSearchAccounts);
                            if (getSupportActionBar() != null) {
                                // Title shows the match count, for example 12 rows give "12"
                                // followed by the customers-found text.
                                getSupportActionBar().setTitle(String.format(Locale.getDefault(), "%d %s", arrSearchAccounts.size(), strCustomersFound));
                            }

                            blnIsFirstTimeSearchLoaded = true;
                        }
                    });
                } catch (final java.lang.Exception exception) {
                    exception.printStackTrace();
                    // Errors from a search that has since been superseded are only printed, not
                    // shown.
                    if (!Thread.currentThread().isInterrupted() && intCurrentSearchRequestID == searchRequestID) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String strErrorMessage = exception.getMessage();
                                if (strErrorMessage == null || strErrorMessage.trim().length() == 0) {
                                    // Falls back to the exception's class name, such as
                                    // NullPointerException, when it carries no message.
                                    strErrorMessage = exception.getClass().getSimpleName();
                                }
                                uiHelper.showErrorMessageDialogOnGuiThread(strErrorMessage);
                            }
                        });
                    }
                } finally {
                    // Runs on every exit, including the early return of a stale search, so the
                    // cursor is always released.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        });
    }

    // Start barcode scanning
    void startBarcodeScanning() {
        // Launches the scanner as an activity for result; the scan comes back through
        // onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);

        integrator.setBeepEnabled(false);

        integrator.setCameraId(0);  // Use a specific camera of the device (0 = Back camera, 1 = Front camera), (default = Back camera)
        integrator.setPrompt("Scanning..."); //Text to show in the scan dialog
        integrator.setBarcodeImageEnabled(false);  //If enabled then image of barcode will be saved, but it will be extra load on performance
        integrator.setOrientationLocked(false);  // Let the scanning interface follow the device orientation

        // initiateScan uses IntentIntegrator.REQUEST_CODE, so the check in onActivityResult
        // matches the scan result.
        intBarcodeScannerRequestCode = IntentIntegrator.REQUEST_CODE;
        // Opens the scanner; nothing happens until onActivityResult receives its result.
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results carrying the scanner's request code are parsed.
        if (requestCode == intBarcodeScannerRequestCode) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if(result != null) {
                // Null contents means the scan ended without a barcode, such as when the user
                // backs out.
                if(result.getContents() == null) {
                    Log.d("MainActivity", "cancelled scan");
                } else {
                    Log.d("MainActivity", "Scanned");
                    String strBarcodeScanned = result.getContents();

                    // A table ID above zero is treated as a found client, and any other value as
                    // not found.
                    int intClientTableID = clsClient.getClientTableID_ByClientCode(this, strBarcodeScanned);
                    boolean blnIsDataFound = intClientTableID > 0;
                    // Gives feedback for both outcomes, passing whether the client was found.
                    clsCommon.vibrateAndPlayBeep(this, blnIsDataFound);

                    if (blnIsDataFound) {
                        // Client with specified client code has been found
                        // Get client information and open the customer details activity
                        Cursor cursor = clsClient.selectClientByClientTableID(this, intClientTableID);
                        // The table ID came from a successful lookup just above, so the first row
                        // is read without checking; unlike the list path, text fields are not
                        // trimmed here.
                        cursor.moveToFirst();
                        clsClient customer = new clsClient(
                            databaseHelper.getIntFromCursorByColumnName(cursor, "ClientTableID"), 
                            databaseHelper.getIntFromCursorByColumnName(cursor, "ClientID"), 
                            databaseHelper.getStringFromCursorByColumnName(cursor, "AccountNumber"), 
                            databaseHelper.getStringFromCursorByColumnName(cursor, "ClientName"), 
                            databaseHelper.getIntFromCursorByColumnName(cursor, "CurrencyID"), 
                            databaseHelper.getStringFromCursorByColumnName(cursor, "Address"), 
                            databaseHelper.getStringFromCursorByColumnName(cursor, "PhoneNumber"), 
                            databaseHelper.getDoubleFromCursorByColumnName(cursor, "CurrentBalance"), 
                            databaseHelper.getStringFromCursorByColumnName(cursor, "BalanceDate"), 
                            databaseHelper.getStringFromCursorByColumnName(cursor, "GoogleMapLocationURL"), 
                            databaseHelper.getStringFromCursorByColumnName(cursor, "DefaultItemPriceType"));
                        // Closed before navigating, because the client object already holds all
                        // the values.
                        cursor.close();
                        openCustomerDetailsActivity(customer);
                    }
                }
            }
        }
    }

    /**
     * Finishes for any menu item, not only the up arrow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When user press back navigation button
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Removes any pending debounced search, so no search starts after destruction.
        searchHandler.removeCallbacksAndMessages(null);
        if (searchTask != null) searchTask.cancel(false);
        // shutdown lets a running search finish; that search's UI update is then dropped by its
        // isFinishing check.
        searchExecutor.shutdown();
        super.onDestroy();
    }
}
