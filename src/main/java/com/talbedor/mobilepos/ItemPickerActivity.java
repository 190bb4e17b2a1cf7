/*
 * Lets the user search items by code and description, then either return the chosen item to the
 * calling screen or, when the caller asks not to return, show that item's details. Each text
 * change schedules a debounced search on a main-thread handler. The search runs on a single
 * background thread, copies cursor rows into string maps, and posts them back. A request counter
 * lets only the newest search's results or errors reach the list. Barcode scans and the add or
 * edit item screen report back through onActivityResult, and two broadcasts can rerun the search
 * or close the screen.
 */
package com.talbedor.mobilepos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ItemPickerActivity extends AppCompatActivity {
    EditText txtSearchItem, txtSearchItemDescription;
    Button btnToggleSearchItemInputType;
    ListView lstSearchItems;
    SimpleAdapter adSearchItems;
    UIHelper uiHelper;
    /**
     * Request code that onActivityResult compares against to spot scanner results; it stays 0
     * until scanBarcode sets it.
     */
    int intBarcodeScannerRequestCode;
    /**
     * Backing list of adSearchItems. It is only cleared and refilled on the main thread, so the
     * position given to the row click handler indexes the same row the adapter shows.
     */
    private final ArrayList<HashMap<String, String>> arrSearchItems = new ArrayList<>();
    /**
     * Main-looper handler that delays searches, so a burst of keystrokes runs one search instead
     * of one per key.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so at most one cursor load runs at a time and queued loads run in the order
     * they were submitted.
     */
    private final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Last search scheduled on searchHandler; it is removed whenever a newer search is scheduled
     * or the activity is destroyed.
     */
    private Runnable searchRunnable;
    /**
     * Background load submitted last; cancelling it only interrupts the thread, so stale results
     * are also filtered by request id.
     */
    private Future<?> searchFuture;
    /**
     * Raised for every scheduled search and in onDestroy, and read only on the main thread;
     * results or errors carrying an older id are dropped.
     */
    private int searchRequestId = 0;
    /**
     * False means the code field takes digits only; true means it takes free text.
     */
    private boolean isTextSearchMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_picker);

        // The up arrow arrives in onOptionsItemSelected as an unmatched item, so it cancels
        // without a selection.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //get UIHelper instance:
        uiHelper = new UIHelper(this);

        //define the controls:
        txtSearchItem = findViewById(R.id.txtSearchItem);
        txtSearchItemDescription = findViewById(R.id.txtSearchItemDescription);
        btnToggleSearchItemInputType = findViewById(R.id.btnToggleSearchItemInputType);
        lstSearchItems = findViewById(R.id.lstSearchItems);

        // The adapter must exist before any search can publish into it, including the auto search
        // further down.
        initializeSearchAdapter();
        // Starts in numeric mode without forcing the keyboard, because the keyboard is shown at
        // the end of onCreate; the toggle button flips the mode and does show it.
        setSearchItemInputMode(false, false);
        btnToggleSearchItemInputType.setOnClickListener(view -> setSearchItemInputMode(!isTextSearchMode, true));

        txtSearchItem.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change waits 250 ms; typing "1", "12", "123" quickly removes the first two
                // pending runs, so only a search for "123" runs.
                scheduleItemSearch(s.toString(), txtSearchItemDescription.getText().toString(), 250);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        txtSearchItemDescription.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                scheduleItemSearch(txtSearchItem.getText().toString(), s.toString(), 250);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        txtSearchItemDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key on the description field searches at once, with no delay, and
                // hides the keyboard, since this is the last input field.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchItems();
                    clsCommon.hideKeyboard(getApplicationContext(), v);
                    return true;
                }
                return false;
            }
        });
        txtSearchItem.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key on the code field searches at once and then moves on to the
                // description field, leaving the keyboard open.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //go to description of item:
                    searchItems();
                    txtSearchItemDescription.requestFocus();
                    return true;
                }
                return false;
            }
        });

        lstSearchItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    int intItemIDSelected;
                    // Null columns were stored as empty strings, so an empty ItemID throws
                    // NumberFormatException here, which the catch below shows in an error dialog.
                    intItemIDSelected = Integer.parseInt(arrSearchItems.get(position).get("ItemID"));

                    // FinishAndReturnInfo defaults to true, so callers that omit it get the
                    // selection returned.
                    if (getIntent().getBooleanExtra("FinishAndReturnInfo", true)) {
                        double dblSalePrice = Double.parseDouble(arrSearchItems.get(position).get("SalePrice"));
                        int intItemSalePriceCurrencyID = Integer.parseInt(arrSearchItems.get(position).get("SalePriceCurrencyID"));

                        //add the item selection and close the activity:
                        getIntent().putExtra("CostPrice", Double.parseDouble(arrSearchItems.get(position).get("CostPrice")));
                        getIntent().putExtra("CostPriceCurrencyID", Integer.parseInt(arrSearchItems.get(position).get("CostPriceCurrencyID")));
                        getIntent().putExtra("SalePrice", dblSalePrice);
                        getIntent().putExtra("ItemIDSelected", intItemIDSelected);
                        getIntent().putExtra("ItemTableID", Integer.parseInt(arrSearchItems.get(position).get("ItemTableID")));
                        getIntent().putExtra("ItemCodeSelected", arrSearchItems.get(position).get("ItemCode"));
                        getIntent().putExtra("ItemNameSelected", arrSearchItems.get(position).get("ItemName"));
                        // TotalPrice is given the same value as the sale price.
                        getIntent().putExtra("TotalPrice", dblSalePrice);
                        getIntent().putExtra("SalePriceCurrencyID", intItemSalePriceCurrencyID);

                        setResult(RESULT_OK, getIntent());

                        finish();
                    } else {
                        //user likely wanted to view info about selected item, so display item info:
                        displayItemInfo(intItemIDSelected, "", false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    uiHelper.showErrorMessageDialog(ex.getMessage());
                }
            }
        });

        // Runs an immediate search with the fields as they are at creation, filling the list
        // before the user types.
        if (clsCompanyInfo.getAutoSearchForItemsInMobileApp(getApplicationContext())) {
            //search for all items:
            searchItems();
        }

        // Both receivers are unregistered in onDestroy; adding a receiver here needs a matching
        // unregister there.
        registerReceiver(receiverLogout, new IntentFilter(clsCommon.INTENT_FILTER_LOGOUT));
        registerReceiver(receiverSearchItem, new IntentFilter(clsCommon.INTENT_FILTER_SEARCH_ITEM));

        clsCommon.showKeyboard(this, txtSearchItem);
    }

    private void initializeSearchAdapter() {
        // Each of the six map keys fills the view at the same index in the id array, for example
        // "SalePriceFormatted" fills labItemPriceSearch.
        adSearchItems = new SimpleAdapter(getApplicationContext(), arrSearchItems, R.layout.template_search_item, new String[]{"ItemName", "ItemCode", "SalePriceFormatted", "ItemQuantityCaption", "ItemQuantitySplitter", "ItemQuantity"}, new int[]{R.id.labItemNameSearch, R.id.labItemCodeSearch, R.id.labItemPriceSearch, R.id.labItemQuantityCaption, R.id.labItemQuantitySplitter, R.id.labItemQuantityOrderValue});
        // DisplayItemQuantity defaults to true. When false, the binder hides the three quantity
        // views and returns true so SimpleAdapter skips binding them; for other views it returns
        // false and they are bound as usual.
        if (!getIntent().getBooleanExtra("DisplayItemQuantity", true)) {
            adSearchItems.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (view.getId() == R.id.labItemQuantityCaption || view.getId() == R.id.labItemQuantitySplitter || view.getId() == R.id.labItemQuantityOrderValue) {
                        view.setVisibility(View.GONE);
                        return true;
                    }
                    return false;
                }
            });
        }
        lstSearchItems.setAdapter(adSearchItems);
    }

    private void setSearchItemInputMode(boolean useTextInput, boolean showKeyboard) {
        // The selection is saved before the input type changes and restored afterwards, so
        // switching modes keeps the cursor where it was.
        int selectionStart = txtSearchItem.getSelectionStart();
        int selectionEnd = txtSearchItem.getSelectionEnd();

        isTextSearchMode = useTextInput;

        if (useTextInput) {
            // setInputType also swaps in a text key listener, which replaces the digits-only
            // listener set by numeric mode.
            txtSearchItem.setInputType(InputType.TYPE_CLASS_TEXT);
            // The button shows the label of the mode a press will switch to, not the current mode.
            btnToggleSearchItemInputType.setText("123");
            btnToggleSearchItemInputType.setContentDescription("Switch search input to numbers");
        } else {
            // Accepts ASCII digits, the minus sign and Arabic-Indic digits; setRawInputType then
            // picks a signed number keyboard without replacing this listener.
            txtSearchItem.setKeyListener(DigitsKeyListener.getInstance("0123456789-٠١٢٣٤٥٦٧٨٩"));
            txtSearchItem.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            btnToggleSearchItemInputType.setText(getString(R.string.abc));
            btnToggleSearchItemInputType.setContentDescription("Switch search input to text");
        }

        txtSearchItem.requestFocus();

        int textLength = txtSearchItem.getText().length();
        // A selection of -1 means there was none, so the caret goes to the end. Otherwise both
        // ends are clamped to the text length: 5..5 on a 3-character text becomes 3..3.
        if (selectionStart >= 0 && selectionEnd >= 0) {
            txtSearchItem.setSelection(Math.min(selectionStart, textLength), Math.min(selectionEnd, textLength));
        } else {
            txtSearchItem.setSelection(textLength);
        }

        if (showKeyboard) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // restartInput makes the keyboard reload the new input type. showSoftInput is
                // posted so it runs after the focus request, and is skipped if the activity is
                // finishing.
                inputMethodManager.restartInput(txtSearchItem);
                txtSearchItem.post(() -> {
                    if (!isFinishing()) {
                        inputMethodManager.showSoftInput(txtSearchItem, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        }
    }

    /**
     * Immediate search with the current contents of both fields; the search keys, the search
     * broadcast, auto search and a successful return from the item screen all use it.
     */
    void searchItems() {
        scheduleItemSearch(txtSearchItem.getText().toString(), txtSearchItemDescription.getText().toString(), 0);
    }

    private void scheduleItemSearch(String searchText, String searchItemDescription, long delayMilliseconds) {
        // Null becomes empty and surrounding spaces are trimmed, so " 12 " and "12" search the
        // same.
        final String searchQuery = searchText == null ? "" : searchText.trim();
        final String searchDescription = searchItemDescription == null ? "" : searchItemDescription.trim();
        // The id is taken when the search is scheduled, not when it runs, so a debounced search
        // that is replaced before it fires still counts as stale.
        final int requestId = ++searchRequestId;

        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }

        searchRunnable = () -> executeItemSearch(searchQuery, searchDescription, requestId);
        if (delayMilliseconds > 0) {
            searchHandler.postDelayed(searchRunnable, delayMilliseconds);
        } else {
            // A zero delay still posts rather than calling directly, so the search always starts
            // on a later main-loop turn.
            searchHandler.post(searchRunnable);
        }
    }

    /**
     * Runs on the main thread. It cancels the previous load, reads the intent extra and the
     * quantity caption here, then submits the load so the background task only works with plain
     * strings.
     */
    private void executeItemSearch(String query, String descriptionQuery, int requestId) {
        if (searchFuture != null) {
            searchFuture.cancel(true);
        }

        String itemPriceType = getIntent().getStringExtra("ItemPriceType");
        // A missing ItemPriceType extra is passed to the search as an empty string.
        if (itemPriceType == null) {
            itemPriceType = "";
        }

        String searchPriceType = itemPriceType;
        String quantityCaption = getString(R.string.quantity);
        searchFuture = searchExecutor.submit(() -> {
            try {
                ArrayList<HashMap<String, String>> searchResults = loadSearchItems(query, descriptionQuery, searchPriceType, quantityCaption);
                runOnUiThread(() -> publishSearchResults(requestId, searchResults));
            } catch (Exception ex) {
                ex.printStackTrace();
                String errorMessage = ex.getMessage();
                runOnUiThread(() -> {
                    // An error dialog is shown only if this is still the newest request and the
                    // screen is not closing, so errors from superseded searches are dropped.
                    if (requestId == searchRequestId && !isFinishing()) {
                        uiHelper.showErrorMessageDialog(errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Runs on the executor thread and returns one string map per cursor row; a null cursor gives
     * an empty list. A missing column makes getColumnIndexOrThrow throw, and executeItemSearch
     * reports that as an error dialog.
     */
    private ArrayList<HashMap<String, String>> loadSearchItems(String query, String descriptionQuery, String itemPriceType, String quantityCaption) {
        ArrayList<HashMap<String, String>> resultItems = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = clsItem.searchItem(getApplicationContext(), query, descriptionQuery, itemPriceType);
            if (cursor == null) {
                return resultItems;
            }

            int itemIdIndex = cursor.getColumnIndexOrThrow("ItemID");
            int itemCodeIndex = cursor.getColumnIndexOrThrow("ItemCode");
            int itemNameIndex = cursor.getColumnIndexOrThrow("ItemName");
            int salePriceIndex = cursor.getColumnIndexOrThrow("SalePrice");
            int salePriceCurrencyIdIndex = cursor.getColumnIndexOrThrow("SalePriceCurrencyID");
            int costPriceIndex = cursor.getColumnIndexOrThrow("CostPrice");
            int costPriceCurrencyIdIndex = cursor.getColumnIndexOrThrow("CostPriceCurrencyID");
            int itemQuantityIndex = cursor.getColumnIndexOrThrow("ItemQuantity");
            // Symbols are cached per currency id, so 100 rows in two currencies cause two symbol
            // lookups. A null symbol is cached as "", so it is not looked up again.
            HashMap<Integer, String> currencySymbolCache = new HashMap<>();

            while (cursor.moveToNext()) {
                int salePriceCurrencyId = cursor.getInt(salePriceCurrencyIdIndex);
                String currencySymbol = currencySymbolCache.get(salePriceCurrencyId);

                if (currencySymbol == null) {
                    currencySymbol = clsCurrency.getCurrencySymbolByCurrencyID(getApplicationContext(), salePriceCurrencyId);
                    if (currencySymbol == null) {
                        currencySymbol = "";
                    }
                    currencySymbolCache.put(salePriceCurrencyId, currencySymbol);
                }

                HashMap<String, String> item = new HashMap<>();
                item.put("ItemID", getCursorString(cursor, itemIdIndex));
                // ItemTableID's column index is resolved for every row instead of once before the
                // loop, but the result is the same.
                item.put("ItemTableID", getCursorString(cursor, cursor.getColumnIndexOrThrow("ItemTableID")));
                item.put("ItemCode", getCursorString(cursor, itemCodeIndex));
                item.put("ItemName", getCursorString(cursor, itemNameIndex));
                item.put("SalePrice", getCursorString(cursor, salePriceIndex));
                item.put("CostPrice", getCursorString(cursor, costPriceIndex));
                item.put("CostPriceCurrencyID", getCursorString(cursor, costPriceCurrencyIdIndex));
                item.put("ItemQuantityCaption", quantityCaption);
                item.put("ItemQuantitySplitter", ":");
                item.put("ItemQuantity", getCursorString(cursor, itemQuantityIndex));
                item.put("SalePriceCurrencyID", Integer.toString(salePriceCurrencyId));
                // The amount and the symbol are joined by a space; with an empty symbol the text
                // ends in a trailing space.
                item.put("SalePriceFormatted", String.format(
                        "%s %s",
                        clsCommon.getMoneyFormattedAutoDecimalPlaces(cursor.getDouble(salePriceIndex)),
                        currencySymbol));

                resultItems.add(item);
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultItems;
    }

    /**
     * SQL NULL becomes an empty string, so the adapter shows blank text and the map never holds
     * null values.
     */
    private String getCursorString(Cursor cursor, int columnIndex) {
        if (cursor.isNull(columnIndex)) {
            return "";
        }
        return cursor.getString(columnIndex);
    }

    private void publishSearchResults(int requestId, ArrayList<HashMap<String, String>> searchResults) {
        // Results from any request but the newest, or arriving while the screen closes, are
        // discarded.
        if (requestId != searchRequestId || isFinishing()) {
            return;
        }

        // Contents are replaced in place because the adapter keeps a reference to this list;
        // assigning a new list would leave the adapter showing the old rows.
        arrSearchItems.clear();
        arrSearchItems.addAll(searchResults);
        adSearchItems.notifyDataSetChanged();
        if (getSupportActionBar() != null) {
            // The title shows the row count followed by the items-found caption, such as "12 items
            // found".
            getSupportActionBar().setTitle(String.format("%s %s", searchResults.size(), getString(R.string.items_found)));
        }
    }

    @Override
    protected void onDestroy() {
        // Raising the id makes any result or error already posted from the background thread fail
        // the staleness check.
        searchRequestId++;
        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
        if (searchFuture != null) {
            searchFuture.cancel(true);
        }
        // shutdownNow stops queued loads and interrupts a running one, so no further work starts
        // on the executor.
        searchExecutor.shutdownNow();
        // Both receivers were registered in onCreate; whichever way the screen closed, they stop
        // receiving here.
        unregisterReceiver(receiverLogout);
        unregisterReceiver(receiverSearchItem);
        super.onDestroy();
    }

    void scanBarcode() {
        //scan for item barcode:
        // onActivityResult routes scan results by this field, so it is set before the scan starts.
        intBarcodeScannerRequestCode = IntentIntegrator.REQUEST_CODE;
        // clsCommon.startBarcodeScanner launches the scan, whose result comes back through
        // onActivityResult.
        clsCommon.startBarcodeScanner(this);
    }

    //get result from barcode scanner
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Scanner results are matched by the stored request code. Request code 1 comes from
            // ItemsActivity, opened from the add-item menu or the details dialog.
            if (requestCode == intBarcodeScannerRequestCode) {
                //result from scanning barcode:
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanResult != null) {
                    if (scanResult.getContents() == null) {
                        Log.d("MainActivity", "cancelled scan");
                    } else {
                        Log.d("MainActivity", "Scanned");

                        String strItemBarcodeSelected = scanResult.getContents();
                        //display the info of the scanned item:
                        displayItemInfo(0, strItemBarcodeSelected, true);
                    }
                }
            } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                // After the item screen returns OK, the list is searched again so added or edited
                // items appear.
                searchItems();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    /**
     * Shown only to admin users. It looks an item up by barcode or id; for scans it also beeps and
     * vibrates, with the found flag telling clsCommon which feedback to give, and shows an error
     * if nothing matched. A match opens a details dialog from which the user can scan again or
     * open the item's edit screen.
     */
    void displayItemInfo(int intItemID, String strItemBarcode, boolean blnIsBarcodeScanned) {
        try {
            if (!clsUser.getMobileUserIsAdmin(this)) {
                //ignore getting item info or allowing adding new item if user is not admin:
                return;
            }

            //need to retrieve all item info:
            Cursor crItemInfo = clsItem.selectItemByBarcodeID(getApplicationContext(), strItemBarcode, intItemID);
            boolean blnIsItemFound;
            // The first moveToNext on a fresh cursor moves to its first row; it returns false when
            // nothing matched. Only that first row is read.
            blnIsItemFound = crItemInfo.moveToNext();
            if (blnIsBarcodeScanned) {
                //if barcode was scanned, give feedback (if found, it will show the details in dialog)
                clsCommon.vibrateAndPlayBeep(getApplicationContext(), blnIsItemFound && blnIsBarcodeScanned);
                if (!blnIsItemFound) {
                    //only display an error on scan if item not found (if found, the dialog will display successfully):
                    uiHelper.showErrorMessageDialog(String.format("%s:\n%s", getString(R.string.item_barcode_not_found), strItemBarcode));
                }
            }

            if (!blnIsItemFound) {
                // The cursor is closed on the not-found path too, and before the dialog is built
                // on the found path.
                crItemInfo.close();
                return;
            }

            String strItemName = databaseHelper.getStringFromCursorByColumnName(crItemInfo, "ItemName");
            String strItemCode = databaseHelper.getStringFromCursorByColumnName(crItemInfo, "ItemCode");
            String strItemBarcodeValue = databaseHelper.getStringFromCursorByColumnName(crItemInfo, "ItemBarcode");
            double dblSalePrice = databaseHelper.getDoubleFromCursorByColumnName(crItemInfo, "SalePrice");
            int intSalePriceCurrencyID = databaseHelper.getIntFromCursorByColumnName(crItemInfo, "SalePriceCurrencyID");
            double dblWholesalePrice1 = databaseHelper.getDoubleFromCursorByColumnName(crItemInfo, "WholesalePrice1");
            double dblWholesalePrice2 = databaseHelper.getDoubleFromCursorByColumnName(crItemInfo, "WholesalePrice2");
            double dblCostPrice = databaseHelper.getDoubleFromCursorByColumnName(crItemInfo, "CostPrice");
            double dblItemQuantity = databaseHelper.getDoubleFromCursorByColumnName(crItemInfo, "ItemQuantity");
            int intCostPriceCurrencyID = databaseHelper.getIntFromCursorByColumnName(crItemInfo, "CostPriceCurrencyID");
            int intItemTableID = databaseHelper.getIntFromCursorByColumnName(crItemInfo, "ItemTableID");
            crItemInfo.close();

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView labItemInfo = new TextView(this);
            // Both wholesale prices are formatted with the sale price's currency id, and quantity
            // is formatted as a number with no currency.
            labItemInfo.setText(Html.fromHtml(String.format("<b>Item:</b> %s<br><b>Code:</b> %s<br><b>Barcode:</b> %s<br><b>Cost price:</b> %s<br><b>Sale price:</b> %s<br><b>Wholesale 1:</b> %s<br><b>Wholesale 2:</b> %s<br><b>Quantity:</b> %s<br>", strItemName, strItemCode, strItemBarcodeValue, clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(this, dblCostPrice, intCostPriceCurrencyID), clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(this, dblSalePrice, intSalePriceCurrencyID), clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(this, dblWholesalePrice1, intSalePriceCurrencyID), clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(this, dblWholesalePrice2, intSalePriceCurrencyID), clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemQuantity))));
            labItemInfo.setTextSize(18);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Item details");
            layout.addView(labItemInfo);
            alert.setView(layout);

            alert.setNeutralButton(getString(R.string.scan_barcode), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //user wants to scan new barcode for different item:
                    scanBarcode();
                }
            });
            alert.setPositiveButton(getString(R.string.ok), null);

            // Opens ItemsActivity in edit mode for this item's table id with request code 1, so a
            // successful edit triggers a new search in onActivityResult.
            alert.setNegativeButton(getString(R.string.view_details), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //display edit screen with information:
                    Intent intentEditItem = new Intent(ItemPickerActivity.this.getApplicationContext(), ItemsActivity.class);
                    intentEditItem.putExtra("EditItem", "1");
                    intentEditItem.putExtra("ItemTableIDToEdit", intItemTableID);
                    ItemPickerActivity.this.startActivityForResult(intentEditItem, 1);
                }
            });

            AlertDialog dialog = alert.create();
            // Back and taps outside do not close the dialog; one of its three buttons must be
            // used.
            dialog.setCancelable(false);
            //show the soft keyboard when the dialog opens:
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            );
            dialog.show();
        } catch (Exception ex) {
            // Errors here are shown in a dialog without printing a stack trace, unlike the other
            // handlers in this class.
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_item_picker, menu);
        return true;
    }

    /**
     * Reruns the search with the current field contents whenever the search-item broadcast
     * arrives.
     */
    private BroadcastReceiver receiverSearchItem = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            searchItems();
        }
    };

    /**
     * Closes the screen on the logout broadcast without calling setResult.
     */
    private BroadcastReceiver receiverLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //finish this activity on logout:
            finish();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add new item uses request code 1, like the details dialog, so a successful add triggers
        // a new search. Every item returns true, marking the selection as handled.
        if (item.getItemId() == R.id.mnuScanItemBarcode) {
            scanBarcode();
        } else if (item.getItemId() == R.id.mnuAddNewItem) {
            Intent intentAddNewItem = new Intent(this, ItemsActivity.class);
            this.startActivityForResult(intentAddNewItem, 1); //add new item and return
        } else {
            //go back to main activity without choosing any item:
            setResult(RESULT_CANCELED);
            finish();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item's visibility is re-checked each time the menu is prepared, so it follows the
        // user's current add/update permission.
        MenuItem mnuAddNewItem = menu.findItem(R.id.mnuAddNewItem);
        if (mnuAddNewItem != null) {
            //enable/disable the Add New Item menu depending on whether the user is allowed to use it:
            mnuAddNewItem.setVisible(clsUser.getMobileUserCanUseAddUpdateItems(this));
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
