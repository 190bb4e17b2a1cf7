/*
 * Builds a sales order on screen and saves it to the local database. The user picks a customer and
 * then adds items through the item picker or the barcode scanner. Each row is edited in dialogs
 * that are built in code. The rows live in arrOrderDetails as string maps, and a SimpleAdapter
 * shows them in the list. calculateInvoiceOrderTotal recomputes the footer total from those maps
 * after every change. Adding the first row locks the customer and the currency, and saving or
 * clearing the order runs clearInvoiceOrder, which unlocks them again.
 */
package com.talbedor.mobilepos;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The order exists only in memory until it is saved. Every change to a row builds a new map, puts
 * it in place of the old one, and reassigns the list adapter so the list redraws.
 */
public class InvoiceOrderActivity extends AppCompatActivity {

    Spinner cboCurrencyOrder;
    TextView labOrderTotal;
    ImageButton imgSearchClientOrder;
    TextView labClientInfoOrder;
    ImageView imgAddOrderItem;
    Button btnSaveOrder;
    ListView lstOrderDetails;
    /**
     * Each row map holds ItemID, ItemCode, ItemName, ItemQuantity, ItemCostPrice,
     * ItemCostPriceCurrencyID, ItemPrice and ItemTotalPrice as plain number strings. It also holds
     * ItemPriceFormatted and ItemTotalPriceFormatted for display. The save reads ItemID,
     * ItemQuantity, ItemName and ItemTotalPrice, and the total sums ItemTotalPrice.
     */
    ArrayList<HashMap<String, String>> arrOrderDetails;
    /**
     * Holds one map per currency, with CurrencySymbol and CurrencyID as strings. Its list position
     * equals the spinner position, and getSelectedCurrencyID and getSelectedCurrencyName depend on
     * that.
     */
    ArrayList<HashMap<String, String>> arrCurrencies;
    /**
     * Read from clsUser in onCreate. A non-zero value makes the screen show an error and close.
     */
    private int intMobileUserCustomerClientID;

    /**
     * Starts at 0 and scanBarcode sets it to the scanner's request code. onActivityResult compares
     * it only after the item-search code (1) and the client-picker code (2).
     */
    int intBarcodeScannerRequestCode = 0;
    int intSearchItemRequestCode = 1;
    int intSearchClientRequestCode = 2;

    /**
     * Created in addOrderItem over the current arrOrderDetails. The edit and delete handlers
     * reassign this same adapter to redraw the list after they change the rows.
     */
    ListAdapter adOrderDetails;
    /**
     * Null until the client picker returns a customer, and null again after clearInvoiceOrder.
     * searchItems, scanBarcode and validateControls stop while it is null, and the barcode path
     * reads its default price type.
     */
    clsClient customerSelected = null;
    /**
     * Reset to 0 and summed again on every call to calculateInvoiceOrderTotal. It is never updated
     * one row at a time.
     */
    double dblOrderTotal;
    UIHelper uiHelper;
    private boolean blnIsEditingInvoiceOrder = false;

    /**
     * Binds the views, loads currencies, resets the order, and only then attaches the spinner
     * listener. Because of that order, the initial spinner selection does not depend on the
     * listener to set the total label: clearInvoiceOrder has already computed it. The early return
     * for a non-zero customer client ID skips the row click listener and the logout receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_order);
        uiHelper = new UIHelper(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        labOrderTotal = findViewById(R.id.labOrderTotal);
        labClientInfoOrder = findViewById(R.id.labClientInfoOrder);
        imgAddOrderItem = findViewById(R.id.imgAddOrderItem);
        lstOrderDetails = findViewById(R.id.lstOrderDetails);
        imgSearchClientOrder = findViewById(R.id.imgSearchClientOrder);
        btnSaveOrder = findViewById(R.id.btnSaveOrder);

        cboCurrencyOrder = findViewById(R.id.cboCurrencyOrder);
        // Must run before clearInvoiceOrder. The total label that clearInvoiceOrder fills reads
        // the selected currency symbol, and getSelectedCurrencyName throws while nothing is
        // selected.
        loadCurrencies();

        clearInvoiceOrder();

        // Changing the currency only changes the symbol on the total label. Row amounts are not
        // converted here, so rows added earlier keep values in the currency that was selected when
        // they were added.
        cboCurrencyOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculateInvoiceOrderTotal();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        getSupportActionBar().setTitle(getString(R.string.invoice_order));

        intMobileUserCustomerClientID = clsUser.getMobileUserCustomerClientID(getApplicationContext());

        // When the ID is non-zero, the dialog's button finishes the activity. The return means
        // rows cannot be tapped for editing and the logout receiver is not registered.
        if (intMobileUserCustomerClientID != 0) {
            uiHelper.showErrorMessageDialog(getString(R.string.error_mobile_user_customer_not_found)
                    , (dialogInterface, i) -> finish());
            return;
        }

        // Tapping a row opens the price and quantity editor for that list position.
        lstOrderDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmEditItemDetailsOrder(position);
            }
        });

        // Any broadcast that matches clsCommon.INTENT_FILTER_LOGOUT finishes this screen.
        // onDestroy unregisters the receiver.
        registerReceiver(receiverLogout, new IntentFilter(clsCommon.INTENT_FILTER_LOGOUT));
    }

    public void btnCloseOrder_Click(View v) {
        confirmCloseActivity();
    }

    /**
     * Copies every currency from the cursor into arrCurrencies in cursor order and binds the list
     * to the spinner through template_currency. When editing is off and a customer is already set,
     * the customer's currency is preselected; otherwise the first entry is chosen. For example,
     * with IDs 3, 5 and 7 and a customer on 5, the match happens when i is 1, so position 1 is
     * selected.
     */
    void loadCurrencies() {
        try {

            Cursor c = clsCurrency.selectAllCurrencyIDName(this);

            arrCurrencies = new ArrayList<>();

            // -1 means no customer match has been found yet. i counts cursor rows, so it always
            // equals the new map's index in arrCurrencies.
            int intSpinnerIndexToSelect = -1;
            int i = -1;

            while (c.moveToNext()) {

                i++;
                int intCurrencyID = databaseHelper.getIntFromCursorByColumnName(c, "CurrencyID");

                HashMap<String, String> map = new HashMap<>();
                map.put("CurrencySymbol", databaseHelper.getStringFromCursorByColumnName(c, "CurrencySymbol"));
                map.put("CurrencyID", Integer.toString(intCurrencyID));
                arrCurrencies.add(map);

                if (!blnIsEditingInvoiceOrder) {

                    // In onCreate customerSelected is still null at this point, so there the
                    // fallback below decides the selection.
                    if (customerSelected != null && intCurrencyID == customerSelected.getCurrencyID())
                        intSpinnerIndexToSelect = i;
                }
            }

            // Closed before the adapter is built, because every value has already been copied into
            // the maps.
            c.close();

            SpinnerAdapter adapter = new SimpleAdapter(getApplicationContext(), arrCurrencies,
                    R.layout.template_currency, new String[]{
                    "CurrencySymbol", "CurrencyID"}, new int[]{R.id.labCurrencySymbol,
                    R.id.labCurrencyID});

            cboCurrencyOrder.setAdapter(adapter);

            // Falls back to the first currency so that getSelectedCurrencyID and
            // getSelectedCurrencyName have a position to read. An empty table leaves -1.
            if (intSpinnerIndexToSelect == -1) {
                if (cboCurrencyOrder.getCount() > 0)
                    intSpinnerIndexToSelect = 0;
            }

            cboCurrencyOrder.setSelection(intSpinnerIndexToSelect);


        } catch (Exception e) {
            // A failure only shows a dialog. If the loop fails partway, arrCurrencies keeps the
            // rows read so far.
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    /**
     * Searches linearly, comparing each CurrencyID string with the ID as text; for example, 5 is
     * compared as "5". It stops at the first match. If nothing matches, the current selection
     * stays. A changed selection fires the spinner listener, which recomputes the total label.
     */
    void setCurrencySpinner(int intCurrencyID) {

        for (int i = 0; i < arrCurrencies.size(); i++) {

            if (arrCurrencies.get(i).get("CurrencyID").equals(Integer.toString(intCurrencyID))) {
                cboCurrencyOrder.setSelection(i);
                break;
            }
        }
    }

    public void btnNewOrder_Click(View v) {
        confirmClearInvoice();
    }


    /**
     * Clears at once when there are no rows. Otherwise a non-cancelable yes/no dialog protects the
     * rows, and only Yes clears them. The null check covers any call made before clearInvoiceOrder
     * first creates the list.
     */
    void confirmClearInvoice() {

        boolean blnDisplayConfirmDialog = false;

        try {

            if (arrOrderDetails != null && arrOrderDetails.size() > 0)
                blnDisplayConfirmDialog = true;

            if (blnDisplayConfirmDialog) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.unsaved_data));
                builder.setMessage(getString(R.string.confirm_clear_order));
                builder.setNegativeButton(getString(R.string.no), null);
                builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {

                    clearInvoiceOrder();
                });
                builder.show();

            } else clearInvoiceOrder();

        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }

    }

    public void imgSearchClientOrder_Click(View v) {

        // Opens the client picker. onActivityResult handles its result under request code 2 and
        // reads the chosen customer from the "selected_customer" extra.
        Intent intent = new Intent(this, AccountPickerActivity.class);
        startActivityForResult(intent, intSearchClientRequestCode);
    }

    /**
     * Multiplies price by quantity and formats the product after a bold Total label, followed by
     * the selected currency symbol. For example, price 2.5 and quantity 4 give a product of 10
     * before formatting. It returns null on any exception, such as when no currency is selected.
     */
    Spanned getItemTotalPriceText(double dblItemPrice, double dblItemQuantity) {
        try {

            return Html.fromHtml(String.format("<b>%s:</b> %s %s", getString(R.string.total),
                    clsCommon.getMoneyFormattedAutoDecimalPlaces((dblItemPrice * dblItemQuantity)),
                    getSelectedCurrencyName()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the row only after Yes. Reassigning adOrderDetails makes the list redraw from the
     * shortened arrOrderDetails, and then the total is recomputed. The position is the index
     * captured when the dialog was opened.
     */
    void confirmDeleteItem(int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.delete_item));
        builder.setMessage(getString(R.string.confirm_delete_invoice_item));
        builder.setNegativeButton(getString(R.string.no), null);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                arrOrderDetails.remove(position);
                lstOrderDetails.setAdapter(adOrderDetails);
                calculateInvoiceOrderTotal();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Builds an editor for one row in code, with the sale price and quantity as fields. One text
     * watcher keeps the total label equal to price times quantity while the user types. Tapping
     * the total label lets the user enter a total instead, and the price is worked out from it. OK
     * writes a new map in place of the row; a quantity of 0 turns into a delete request, and
     * Delete item asks as well. Cancel leaves the row unchanged.
     */
    void confirmEditItemDetailsOrder(int intItemPosition) {
        try {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(getString(R.string.item_details));

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);



            final TextView labItemName = new TextView(this);
            final TextView labItemCostPrice = new TextView(this);
            final TextView labItemSalePrice = new TextView(this);
            final TextView labTotalPrice = new TextView(this);

            final EditText txtItemQuantity = new EditText(this);
            final EditText txtItemSalePrice = new EditText(this);

            txtItemQuantity.setHint(getString(R.string.qty));
            // Signed decimal input lets a minus sign be typed. The text watcher treats a lone "-"
            // as 0, and OK rejects negative quantities.
            txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_DECIMAL |
                    InputType.TYPE_NUMBER_FLAG_SIGNED);

            txtItemQuantity.setSingleLine(true);

            // The price field starts from the row's stored ItemPrice, which is already in the
            // currency that was selected when the row was added.
            txtItemSalePrice.setText(arrOrderDetails.get(intItemPosition).get("ItemPrice"));
            txtItemSalePrice.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_DECIMAL |
                    InputType.TYPE_NUMBER_FLAG_SIGNED);

            txtItemSalePrice.setSingleLine(true);

            labItemName.setTextSize(20);
            labItemCostPrice.setTextSize(20);
            labItemSalePrice.setTextSize(20);
            labTotalPrice.setTextSize(20);

            labItemName.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getString(R.string.item_name),
                    arrOrderDetails.get(intItemPosition).get("ItemName"))));

            // The cost line is filled only for admin users and is shown in the item's own cost
            // currency from ItemCostPriceCurrencyID. For other users the label is still added to
            // the layout but stays empty.
            if (clsUser.getMobileUserIsAdmin(this)) {

                labItemCostPrice.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getString(R.string.cost_price),
                        clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(this,
                                clsCommon.parseDouble(arrOrderDetails.get(intItemPosition)
                                        .get("ItemCostPrice")), Integer.parseInt(arrOrderDetails
                                        .get(intItemPosition)
                                        .get("ItemCostPriceCurrencyID"))))));
            }

            labItemSalePrice.setText(Html.fromHtml(String.format("<b>%s:</b>", getString(R.string.price))));
            // Starts from the stored ItemTotalPrice with the current currency. The text watcher
            // replaces it as soon as the price or quantity changes.
            labTotalPrice.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getString(R.string.total),
                    clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(this,
                            clsCommon.parseDouble(arrOrderDetails.get(intItemPosition)
                                    .get("ItemTotalPrice")), getSelectedCurrencyID()))));

            // The watchers are attached later, so setting these starting values does not trigger a
            // recalculation.
            txtItemQuantity.setText(clsCommon.getItemQuantityText(clsCommon.parseDouble(
                    arrOrderDetails.get(intItemPosition).get("ItemQuantity"))));

            txtItemQuantity.setTextColor(Color.RED);
            txtItemQuantity.setTextSize(20);

            final TextView labQuantity, labEmptySpace, labEmptySpace2;
            labQuantity = new TextView(this);
            labQuantity.setText(Html.fromHtml(String.format("<b>%s: </b>", getString(R.string.quantity))));
            labQuantity.setTextSize(20);

            labEmptySpace = new TextView(this);
            labEmptySpace.setText(" ");

            labEmptySpace2 = new TextView(this);
            labEmptySpace2.setText(" ");

            Button btnIncreaseQuantity = new Button(this);
            Button btnDecreaseQuantity = new Button(this);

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

            // Entering a total works the unit price out backwards as price = total / quantity. For
            // example, a total of 25 with quantity 4 writes 6.25 into the price field, and that
            // change fires the text watcher, which redraws the total label.
            labTotalPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        AlertDialog.Builder inputAlert = new AlertDialog.Builder(view.getContext());
                        inputAlert.setTitle(getString(R.string.enter_total_price));
                        final EditText txtNewTotalPrice = new EditText(view.getContext());

                        txtNewTotalPrice.setInputType(InputType.TYPE_CLASS_NUMBER |
                                InputType.TYPE_NUMBER_FLAG_DECIMAL);

                        txtNewTotalPrice.setHint(getString(R.string.enter_value));
                        txtNewTotalPrice.setTextSize(20);
                        txtNewTotalPrice.setGravity(Gravity.CENTER);

                        LinearLayout container = new LinearLayout(view.getContext());
                        container.setPadding(50, 20, 50, 20);
                        container.addView(txtNewTotalPrice);
                        inputAlert.setView(container);

                        // The quantity is read when the label is tapped, not when OK is pressed.
                        // At 0 or below the input dialog is never shown, which also prevents
                        // dividing by zero.
                        final double dblQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());

                        if (dblQuantity <= 0)
                            return;

                        inputAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                try {

                                    String strInputValue = txtNewTotalPrice.getText().toString().trim();

                                    // Empty input only shows a toast. The input dialog has already
                                    // closed and the price stays as it was.
                                    if (strInputValue.isEmpty()) {
                                        uiHelper.toastLong(getString(R.string.invalid_number));
                                        return;
                                    }

                                    double dblNewTotal = clsCommon.parseDouble(strInputValue);

                                    double dblNewPrice = dblNewTotal / dblQuantity;

                                    // Double.toString keeps full precision; for example, a total
                                    // of 10 over quantity 3 gives 3.3333333333333335. The row's
                                    // price stays unrounded until OK passes it through the money
                                    // formatter.
                                    txtItemSalePrice.setText(Double.toString(dblNewPrice));
                                    labTotalPrice.setText(getItemTotalPriceText(dblNewPrice, dblQuantity));

                                } catch (Exception e) {

                                    e.printStackTrace();
                                    uiHelper.showErrorMessageDialog(e.getMessage());
                                }
                            }
                        });
                        inputAlert.setNegativeButton(getString(R.string.cancel), null);

                        inputAlert.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }
            });

            // Adds 1 to whatever number is typed, so 2.5 becomes 3.5. The new text fires the text
            // watcher.
            btnIncreaseQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString()) + 1;
                        txtItemQuantity.setText(clsCommon.getItemQuantityText(dblCurrentQuantity));

                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }
            });

            // Refuses at 1 or below and subtracts 1 otherwise. For example, 3 becomes 2 and 1.5
            // becomes 0.5.
            btnDecreaseQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());

                        if (dblCurrentQuantity <= 1) {
                            uiHelper.toastLong(getString(R.string.cannot_decrease_quantity));
                            return;
                        }

                        dblCurrentQuantity -= 1;
                        txtItemQuantity.setText(clsCommon.getItemQuantityText(dblCurrentQuantity));

                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }
            });

            // Shared by both fields, so editing either one recomputes the total label. Half-typed
            // input still gives a total: "", "." and "-" count as 0, and a trailing dot is removed
            // before parsing, so "12." reads as 12.
            final TextWatcher textWatcherQuantityPrice = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    try {

                        double dblCurrentQuantity = 0;

                        if (txtItemQuantity.getText().toString().equals("")
                                || txtItemQuantity.getText().toString().equals(".")
                                || txtItemQuantity.getText().toString().equals("-")) {
                            dblCurrentQuantity = 0;
                        } else {

                            if (txtItemQuantity.getText().toString().endsWith(".")) {
                                dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString().replace(".", ""));
                            } else
                                dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());
                        }


                        double dblItemPrice = 0;

                        if (txtItemSalePrice.getText().toString().equals("")
                                || txtItemSalePrice.getText().toString().equals(".")
                                || txtItemSalePrice.getText().toString().equals("-")) {
                            dblItemPrice = 0;
                        } else {

                            if (txtItemSalePrice.getText().toString().endsWith(".")) {
                                dblItemPrice = clsCommon.parseDouble(txtItemSalePrice.getText().toString().replace(".", ""));
                            } else
                                dblItemPrice = clsCommon.parseDouble(txtItemSalePrice.getText().toString());
                        }

                        labTotalPrice.setText(getItemTotalPriceText(dblItemPrice, dblCurrentQuantity));
                        labTotalPrice.setTag(getItemTotalPriceText(dblItemPrice, dblCurrentQuantity));

                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            txtItemQuantity.addTextChangedListener(textWatcherQuantityPrice);
            txtItemSalePrice.addTextChangedListener(textWatcherQuantityPrice);

            linearLayout.addView(labItemName);

            LinearLayout linearLayoutITemDetails = new LinearLayout(this);
            linearLayout.addView(linearLayoutITemDetails);

            linearLayout.addView(labItemCostPrice);

            // The weight of 1.0 lets the price field take the space left after its label in the
            // horizontal row. The quantity field gets the same treatment below.
            txtItemSalePrice.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1.0f));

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

            txtItemQuantity.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1.0f));

            linearLayoutQuantity.addView(txtItemQuantity);

            linearLayout.addView(linearLayoutQuantity);
            linearLayout.addView(labTotalPrice);

            alert.setView(linearLayout);

            // Reads the quantity when OK is pressed. A quantity of 0 opens the delete
            // confirmation, and a negative value shows a toast and stops. Otherwise a new map
            // copies ID, code, name and cost fields from the old row and writes the quantity,
            // price and both totals from the fields. For example, quantity 3 and price 2.5 store
            // ItemTotalPrice from 7.5, with formatted strings using the selected symbol.
            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    try {

                        double dblItemQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());

                        // A builder button closes the dialog on any press. On these early returns
                        // the typed values are therefore dropped, and the row keeps its old ones.
                        if (dblItemQuantity == 0) {
                            confirmDeleteItem(intItemPosition);
                            return;
                        } else if (dblItemQuantity < 0) {
                            uiHelper.toastLong(getString(R.string.invalid_number));
                            return;
                        }

                        String strItemQuantity = clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemQuantity);
                        HashMap<String, String> mapInvoiceDetailsOld = arrOrderDetails.get(intItemPosition);
                        HashMap<String, String> mapInvoiceDetailsNew = new HashMap<>();

                        mapInvoiceDetailsNew.clear();

                        mapInvoiceDetailsNew.put("ItemID", mapInvoiceDetailsOld.get("ItemID"));
                        mapInvoiceDetailsNew.put("ItemCode", mapInvoiceDetailsOld.get("ItemCode"));
                        mapInvoiceDetailsNew.put("ItemName", mapInvoiceDetailsOld.get("ItemName"));
                        mapInvoiceDetailsNew.put("ItemQuantity", strItemQuantity);
                        mapInvoiceDetailsNew.put("ItemCostPrice", mapInvoiceDetailsOld.get("ItemCostPrice"));
                        mapInvoiceDetailsNew.put("ItemCostPriceCurrencyID", mapInvoiceDetailsOld.get("ItemCostPriceCurrencyID"));
                        mapInvoiceDetailsNew.put("ItemPrice",
                                clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(txtItemSalePrice.getText().toString())));
                        mapInvoiceDetailsNew.put("ItemTotalPrice",
                                clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(txtItemQuantity.getText().toString()) *
                                        clsCommon.parseDouble(txtItemSalePrice.getText().toString())));
                        mapInvoiceDetailsNew.put("ItemPriceFormatted",
                                clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(clsCommon.parseDouble(txtItemSalePrice.getText().toString()),
                                        getSelectedCurrencyName()));
                        mapInvoiceDetailsNew.put("ItemTotalPriceFormatted",
                                clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(clsCommon.parseDouble(txtItemQuantity.getText().toString()) *
                                        clsCommon.parseDouble(txtItemSalePrice.getText().toString()), getSelectedCurrencyName()));

                        // Removing and then adding at the same index keeps the row order.
                        // Reassigning the adapter redraws the list, and the total is recomputed
                        // from the new ItemTotalPrice.
                        arrOrderDetails.remove(intItemPosition);
                        arrOrderDetails.add(intItemPosition, mapInvoiceDetailsNew);
                        lstOrderDetails.setAdapter(adOrderDetails);
                        calculateInvoiceOrderTotal();

                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }
            });

            // Delete item goes through the same yes/no confirmation as a quantity of 0.
            alert.setNeutralButton(getString(R.string.delete_item), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmDeleteItem(intItemPosition);
                }
            });

            alert.setNegativeButton(getString(R.string.cancel), null);

            // The dialog is created and shown before getButton is called, because its buttons are
            // only available once the dialog exists. Coloring the Delete button red depends on
            // this order.
            AlertDialog alertBuilder = alert.create();
            alertBuilder.show();

            final Button btnDelete = alertBuilder.getButton(AlertDialog.BUTTON_NEUTRAL);
            btnDelete.setTextColor(Color.RED);

        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    /**
     * Asks for the quantity of a scanned item, starting at 1. Finish adds the row. Add another
     * adds the row and then opens the scanner or the item search, depending on
     * blnScanBarcodeAfterFinish. Cancel drops the item. In both adding cases addOrderItem also
     * opens the details editor for the new row.
     */
    void confirmItemQuantity(int intItemID, String strItemCode, String strItemName, double dblItemCostPrice,
                             int intItemCostPriceCurrencyID, double dblItemPrice, boolean blnScanBarcodeAfterFinish) {
        try {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(getString(R.string.transactions_details));

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            final TextView labItemName = new TextView(this);

            final EditText txtItemQuantity = new EditText(this);

            txtItemQuantity.setHint(getString(R.string.quantity));
            txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_DECIMAL |
                    InputType.TYPE_NUMBER_FLAG_SIGNED);
            txtItemQuantity.setSingleLine(true);

            labItemName.setTextSize(20);

            labItemName.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getString(R.string.item_description), strItemName)));

            // getItemQuantityText returns bold text. getText().toString() later gives back only
            // the plain number, without markup.
            txtItemQuantity.setText(getItemQuantityText(1));
            txtItemQuantity.setTextColor(Color.RED);
            txtItemQuantity.setTextSize(20);

            final TextView labQuantity, labEmptySpace, labEmptySpace2;
            labQuantity = new TextView(this);
            labQuantity.setText(Html.fromHtml(String.format("<b>%s: </b>", getString(R.string.quantity))));
            labQuantity.setTextSize(20);

            labEmptySpace = new TextView(this);
            labEmptySpace.setText(" ");

            labEmptySpace2 = new TextView(this);
            labEmptySpace2.setText(" ");

            Button btnIncreaseQuantity = new Button(this);
            Button btnDecreaseQuantity = new Button(this);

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

                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString()) + 1;
                        txtItemQuantity.setText(getItemQuantityText(dblCurrentQuantity));

                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }
            });

            // Subtracts 1 with no lower bound, so 1 becomes 0 and then -1. addOrderItem receives
            // the value as given.
            btnDecreaseQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString()) - 1;
                        txtItemQuantity.setText(getItemQuantityText(dblCurrentQuantity));

                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }
            });

            linearLayout.addView(labItemName);

            LinearLayout linearLayoutITemDetails = new LinearLayout(this);
            linearLayout.addView(linearLayoutITemDetails);

            LinearLayout linearLayoutQuantity = new LinearLayout(this);
            linearLayoutQuantity.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutQuantity.addView(labQuantity);
            linearLayoutQuantity.addView(btnDecreaseQuantity);
            linearLayoutQuantity.addView(labEmptySpace);
            linearLayoutQuantity.addView(labEmptySpace2);
            linearLayoutQuantity.addView(btnIncreaseQuantity);


            linearLayout.addView(linearLayoutQuantity);

            linearLayout.addView(txtItemQuantity);
            alert.setView(linearLayout);

            // The handlers read the quantity when the dialog closes, so any text typed up to then
            // is used.
            alert.setPositiveButton(getString(R.string.finish), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    addOrderItem(intItemID, strItemCode, strItemName, dblItemCostPrice, intItemCostPriceCurrencyID, dblItemPrice,
                            clsCommon.parseDouble(txtItemQuantity.getText().toString()));
                }
            });

            // The negative-button slot acts as Add another. addOrderItem opens the details editor
            // for the new row, and then the next scanner or item picker is launched right after.
            alert.setNegativeButton(getString(R.string.add_another), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    addOrderItem(intItemID, strItemCode, strItemName, dblItemCostPrice, intItemCostPriceCurrencyID, dblItemPrice,
                            clsCommon.parseDouble(txtItemQuantity.getText().toString()));

                    if (blnScanBarcodeAfterFinish)
                        scanBarcode();
                    else
                        searchItems();
                }
            });

            alert.setNeutralButton(getString(R.string.cancel), null);

            AlertDialog alertBuilder = alert.create();
            alertBuilder.show();

            // As in the details editor, the button can only be colored after show().
            final Button btnFinish = alertBuilder.getButton(AlertDialog.BUTTON_POSITIVE);
            btnFinish.setTextColor(Color.RED);

        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    void confirmEditItemQuantityOrder(int intItemPosition) {
        try {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(getString(R.string.transactions_details));

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            final TextView labItemName = new TextView(this);

            final EditText txtItemQuantity = new EditText(this);

            txtItemQuantity.setHint(getString(R.string.quantity));
            txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_DECIMAL |
                    InputType.TYPE_NUMBER_FLAG_SIGNED);
            txtItemQuantity.setSingleLine(true);

            labItemName.setTextSize(20);

            labItemName.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getString(R.string.item_description),
                    arrOrderDetails.get(intItemPosition).get("ItemName"))));

            txtItemQuantity.setText(getItemQuantityText(clsCommon.parseDouble(arrOrderDetails
                    .get(intItemPosition).get("ItemQuantity"))));

            txtItemQuantity.setTextColor(Color.RED);
            txtItemQuantity.setTextSize(20);

            final TextView labQuantity, labEmptySpace, labEmptySpace2;
            labQuantity = new TextView(this);
            labQuantity.setText(Html.fromHtml(String.format("<b>%s: </b>", getString(R.string.quantity))));
            labQuantity.setTextSize(20);

            labEmptySpace = new TextView(this);
            labEmptySpace.setText(" ");

            labEmptySpace2 = new TextView(this);
            labEmptySpace2.setText(" ");

            Button btnIncreaseQuantity = new Button(this);
            Button btnDecreaseQuantity = new Button(this);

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

                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString()) + 1;
                        txtItemQuantity.setText(getItemQuantityText(dblCurrentQuantity));

                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }
            });

            btnDecreaseQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString()) - 1;
                        txtItemQuantity.setText(getItemQuantityText(dblCurrentQuantity));

                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }
            });

            txtItemQuantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    try {

                        if (txtItemQuantity.getText().toString().equals("")
                                || txtItemQuantity.getText().toString().equals(".")
                                || txtItemQuantity.getText().toString().equals("-"))
                            return;

                        double dblCurrentQuantity;

                        if(txtItemQuantity.getText().toString().endsWith("."))
                            dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString().replace(".","" ));
                        else
                            dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            linearLayout.addView(labItemName);

            LinearLayout linearLayoutITemDetails = new LinearLayout(this);
            linearLayout.addView(linearLayoutITemDetails);

            LinearLayout linearLayoutQuantity = new LinearLayout(this);
            linearLayoutQuantity.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutQuantity.addView(labQuantity);
            linearLayoutQuantity.addView(btnDecreaseQuantity);
            linearLayoutQuantity.addView(labEmptySpace);
            linearLayoutQuantity.addView(labEmptySpace2);
            linearLayoutQuantity.addView(btnIncreaseQuantity);


            linearLayout.addView(linearLayoutQuantity);

            linearLayout.addView(txtItemQuantity);
            alert.setView(linearLayout);

            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    try {

                        HashMap<String, String> mapInvoiceDetailsOld = arrOrderDetails.get(intItemPosition);
                        HashMap<String, String> mapInvoiceDetailsNew = new HashMap<>();
                        String strItemQuantity = clsCommon.getMoneyFormattedAutoDecimalPlaces(
                                clsCommon.parseDouble(txtItemQuantity.getText().toString()));

                        mapInvoiceDetailsNew.clear();
                        mapInvoiceDetailsNew.put("ItemCode", mapInvoiceDetailsOld.get("ItemCode"));
                        mapInvoiceDetailsNew.put("ItemName", mapInvoiceDetailsOld.get("ItemName"));
                        mapInvoiceDetailsNew.put("ItemQuantity", strItemQuantity);

                        arrOrderDetails.remove(intItemPosition);
                        arrOrderDetails.add(intItemPosition, mapInvoiceDetailsNew);
                        lstOrderDetails.setAdapter(adOrderDetails);
                        calculateInvoiceOrderTotal();

                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }
            });

            alert.setNeutralButton(getString(R.string.delete_item), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmDeleteItem(intItemPosition);
                }
            });

            alert.setNegativeButton(getString(R.string.cancel), null);

            AlertDialog alertBuilder = alert.create();
            alertBuilder.show();

            final Button btnDelete = alertBuilder.getButton(AlertDialog.BUTTON_NEUTRAL);
            btnDelete.setTextColor(Color.RED);

        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    /**
     * Wraps the money-formatted quantity in bold markup. Used for the quantity field in the scan
     * dialog.
     */
    Spanned getItemQuantityText(double dblItemQuantity) {

        return Html.fromHtml(String.format("<b>%s</b>",
                clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemQuantity)));
    }

    /**
     * Runs through runOnUiThread because the save thread also calls this method; on the UI thread
     * the Runnable runs immediately. It resets the customer and rows, detaches the list adapter,
     * unlocks the customer and currency controls, and recomputes the total to 0.
     */
    void clearInvoiceOrder() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                customerSelected = null;
                labClientInfoOrder.setText(getString(R.string.please_select_customer));

                // Creates a new list rather than clearing the old one. adOrderDetails keeps
                // pointing at the old list until addOrderItem builds the next adapter, and the
                // list view shows nothing because its adapter is set to null.
                arrOrderDetails = new ArrayList<>();
                lstOrderDetails.setAdapter(null);
                setControlsStatusForCustomerSelected(true);
                calculateInvoiceOrderTotal();
            }
        });

    }

    /**
     * Position -1 means nothing is selected, for example when no currencies loaded. In that case
     * it throws, and the caller's catch block shows the currency_not_loaded message. Otherwise the
     * position indexes arrCurrencies directly.
     */
    int getSelectedCurrencyID() throws Exception{

        int intSelectedPosition = cboCurrencyOrder.getSelectedItemPosition();
        if(intSelectedPosition < 0)
            throw new Exception(getString(R.string.currency_not_loaded));

        return Integer.parseInt(arrCurrencies.get(cboCurrencyOrder.getSelectedItemPosition()).get("CurrencyID"));
    }

    /**
     * Follows the same rule as getSelectedCurrencyID but returns the symbol that is shown next to
     * amounts.
     */
    String getSelectedCurrencyName() throws Exception{

        int intSelectedPosition = cboCurrencyOrder.getSelectedItemPosition();
        if (intSelectedPosition < 0)
            throw new Exception(this.getString(R.string.currency_not_loaded));

        return arrCurrencies.get(intSelectedPosition).get("CurrencySymbol");
    }

    /**
     * Stores the plain values through the money formatter and the display strings with the
     * selected currency symbol. ItemTotalPrice is price times quantity; for example, 2.5 × 4 = 10.
     * On every add it rebuilds the adapter over arrOrderDetails, scrolls to the new last row,
     * recomputes the total, and opens the details editor for that row so the price or quantity can
     * be adjusted straight away.
     */
    void addOrderItem(int intItemID, String strItemCode, String strItemName, double dblItemCostPrice,
                      int intItemCostPriceCurrencyID, double dblItemPrice, double dblItemQuantity) {


        try {

            HashMap<String, String> mapInvoiceDetails = new HashMap<>();
            double dblItemTotalPrice = dblItemPrice * dblItemQuantity;

            mapInvoiceDetails.put("ItemID", Integer.toString(intItemID));
            mapInvoiceDetails.put("ItemCode", strItemCode);
            mapInvoiceDetails.put("ItemName", strItemName);
            mapInvoiceDetails.put("ItemQuantity", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemQuantity));
            mapInvoiceDetails.put("ItemCostPrice", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemCostPrice));
            mapInvoiceDetails.put("ItemCostPriceCurrencyID", Integer.toString(intItemCostPriceCurrencyID));
            mapInvoiceDetails.put("ItemPrice", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemPrice));
            mapInvoiceDetails.put("ItemTotalPrice", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemTotalPrice));
            mapInvoiceDetails.put("ItemPriceFormatted",
                    clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(dblItemPrice, getSelectedCurrencyName()));
            mapInvoiceDetails.put("ItemTotalPriceFormatted",
                    clsCommon.getMoneyFormattedAutoDecimalPlacesWithCurrency(dblItemTotalPrice, getSelectedCurrencyName()));

            arrOrderDetails.add(mapInvoiceDetails);
            // Binds ItemName, ItemPriceFormatted, ItemQuantity and ItemTotalPriceFormatted to
            // template_invoice_order_details. The edit and delete handlers reuse this same
            // adapter.
            adOrderDetails = new SimpleAdapter(this, arrOrderDetails, R.layout.template_invoice_order_details,
                    new String[]{"ItemName", "ItemPriceFormatted", "ItemQuantity", "ItemTotalPriceFormatted"},
                    new int[]{R.id.labItemName, R.id.labOrderItemPrice, R.id.labItemQuantity, R.id.labItemTotalPrice});

            lstOrderDetails.setAdapter(adOrderDetails);
            // count - 1 is the row just appended, because add puts it at the end of the list.
            lstOrderDetails.setSelection(lstOrderDetails.getCount() - 1);
            calculateInvoiceOrderTotal();

            confirmEditItemDetailsOrder(lstOrderDetails.getCount() - 1);

        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    public void imgAddOrderItemBySearch_Click(View v) {

        searchItems();
    }


    /**
     * Needs a customer because the item picker is given that customer's default price type. The
     * picker's result comes back under request code 1.
     */
    void searchItems() {

        if (customerSelected == null) {
            uiHelper.snackBarShort(lstOrderDetails, getString(R.string.select_customer_first), 0, null);
            return;
        }

        Intent intent = new Intent(this, ItemPickerActivity.class);
        // Passes false for the picker's DisplayItemQuantity option.
        intent.putExtra("DisplayItemQuantity", false);
        intent.putExtra("ItemPriceType", customerSelected.getDefaultItemPriceType());

        startActivityForResult(intent, intSearchItemRequestCode);
    }


    public void imgAddItemByBarcode_Click(View v) {

        scanBarcode();
    }

    void scanBarcode() {

        // The scanned item is priced by the customer's price type, so as in searchItems a
        // customer comes first.
        if (customerSelected == null) {
            uiHelper.snackBarShort(lstOrderDetails, getString(R.string.select_customer_first), 0, null);
            return;
        }

        // The scanner returns its result under IntentIntegrator.REQUEST_CODE. Storing that value
        // here lets onActivityResult recognize the result.
        intBarcodeScannerRequestCode = IntentIntegrator.REQUEST_CODE;
        clsCommon.startBarcodeScanner(this);
    }

    /**
     * Item results add a row at quantity 1 and lock the customer and currency. Scan results ask
     * the quantity first. Client results set the customer and switch to its currency.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {

            if (requestCode == intSearchItemRequestCode && resultCode == RESULT_OK) {

                // Missing extras come back as 0, or null for the strings. Every picked item is
                // added at quantity 1.
                int intItemIDSelected = data.getIntExtra("ItemIDSelected", 0);
                String strItemCodeSelected = data.getStringExtra("ItemCodeSelected");
                String strItemNameSelected = data.getStringExtra("ItemNameSelected");

                double dblItemPrice = data.getDoubleExtra("SalePrice", 0);
                double dblItemCostPrice = data.getDoubleExtra("CostPrice", 0);
                int intItemCostPriceCurrencyID = data.getIntExtra("CostPriceCurrencyID", 0);
                int intItemSalePriceCurrencyID = data.getIntExtra("SalePriceCurrencyID", 0);

                // The picker's sale price is in the currency given by SalePriceCurrencyID. It is
                // converted to the selected currency before it is stored. The cost price keeps its
                // own currency and currency ID.
                dblItemPrice = clsCommon.exchangeMoneyAmountByCurrency(this, dblItemPrice, intItemSalePriceCurrencyID,
                        getSelectedCurrencyID());

                addOrderItem(intItemIDSelected, strItemCodeSelected, strItemNameSelected,
                        dblItemCostPrice, intItemCostPriceCurrencyID, dblItemPrice, 1);

                // Locks the customer and currency once a row exists, because the stored prices
                // were converted to and formatted with the currency selected now.
                setControlsStatusForCustomerSelected(false);
                calculateInvoiceOrderTotal();

            } else if (requestCode == intSearchClientRequestCode && resultCode == RESULT_OK) {

                // A null extra sets customerSelected to null and leaves the label text unchanged.
                customerSelected = (clsClient) data.getSerializableExtra("selected_customer");

                if (customerSelected != null) {

                    labClientInfoOrder.setText(Html.fromHtml(String.format("<font color='black'><b>%s:</b> %s</font>", getString(R.string
                            .customer), customerSelected.getClientName())));
                    // Moves the spinner to the customer's currency. The selection change then
                    // recomputes the total through the listener.
                    setCurrencySpinner(customerSelected.getCurrencyID());
                }

            } else if (requestCode == intBarcodeScannerRequestCode) {

                Cursor crItemInfo = clsCommon.selectScannedItem(this, requestCode, resultCode, data);
                if (crItemInfo != null) {

                    // The price the item picker gives this customer: the column of its price type,
                    // converted as the picker's result is.
                    double dblItemPrice = databaseHelper.getDoubleFromCursorByColumnName(crItemInfo,
                            clsItem.getPriceColumn(customerSelected.getDefaultItemPriceType()));
                    // Reads the price column that matches the customer's default price type and
                    // converts it from SalePriceCurrencyID to the selected currency, just as the
                    // item-picker branch does.
                    dblItemPrice = clsCommon.exchangeMoneyAmountByCurrency(this, dblItemPrice,
                            databaseHelper.getIntFromCursorByColumnName(crItemInfo, "SalePriceCurrencyID"), getSelectedCurrencyID());

                    // The item's barcode is passed as its code. Every value is read from the
                    // cursor before the call, so closing the cursor afterwards does not affect the
                    // dialog.
                    confirmItemQuantity(databaseHelper.getIntFromCursorByColumnName(crItemInfo, "ItemID"),
                            databaseHelper.getStringFromCursorByColumnName(crItemInfo, "ItemBarcode"),
                            databaseHelper.getStringFromCursorByColumnName(crItemInfo, "ItemName"),
                            databaseHelper.getDoubleFromCursorByColumnName(crItemInfo, "CostPrice"),
                            databaseHelper.getIntFromCursorByColumnName(crItemInfo, "CostPriceCurrencyID"), dblItemPrice, true);
                    crItemInfo.close();
                    // Locks the customer and currency as soon as the quantity dialog appears, even
                    // if Cancel then adds nothing.
                    setControlsStatusForCustomerSelected(false);
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    /**
     * Switches only the customer button and the currency spinner. The add-item controls stay
     * enabled in every state.
     */
    private void setControlsStatusForCustomerSelected(boolean blnValue) {

        imgSearchClientOrder.setEnabled(blnValue);
        cboCurrencyOrder.setEnabled(blnValue);
    }

    /**
     * Checks in a fixed order and reports only the first problem: a missing customer first, then
     * an empty row list.
     */
    boolean validateControls() {

        boolean blnIsValid = true;

        if (customerSelected == null) {

            blnIsValid = false;
            uiHelper.showErrorMessageDialog(getString(R.string.please_select_customer));

        } else if (arrOrderDetails.size() == 0) {

            blnIsValid = false;
            uiHelper.showErrorMessageDialog(getString(R.string.please_add_items));
        }

        return blnIsValid;
    }

    /**
     * The button is disabled before the thread starts, so a second tap cannot insert the order
     * twice while the first save runs. The finally block re-enables it on the UI thread, whether
     * the save succeeded, threw, or got no header row back.
     */
    public void btnSaveOrder_Click(View v) {

        if (validateControls() == false)
            return;

        btnSaveOrder.setEnabled(false);

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    // The header insert returns a cursor whose first row holds the new
                    // InvoiceOrderID. If the cursor has no row, no details are written, no message
                    // appears, and the form keeps its rows.
                    Cursor cInvoiceOrder_Inserted = clsInvoiceOrder.insertInvoiceOrder(getApplicationContext(),
                            customerSelected.getClientID(), clsUser.getUserID(getApplicationContext()));

                    if (cInvoiceOrder_Inserted.moveToNext()) {

                        int intInvoiceOrderID_Inserted = databaseHelper.getIntFromCursorByColumnName(cInvoiceOrder_Inserted,
                                "InvoiceOrderID");
                        cInvoiceOrder_Inserted.close();

                        JSONArray jsonOrderDetailsForPrint = new JSONArray();

                        for (int i = 0; i < arrOrderDetails.size(); i++) {

                            // Each detail receives only the item ID and the quantity. The prices
                            // in the row maps are not passed to this insert.
                            clsInvoiceOrder.insertInvoiceOrderDetails(getApplicationContext(), intInvoiceOrderID_Inserted,
                                    Integer.parseInt(arrOrderDetails.get(i).get("ItemID"))
                                    , clsCommon.parseDouble(arrOrderDetails.get(i).get("ItemQuantity")));

                            JSONObject objInvoiceDetails = new JSONObject();

                            objInvoiceDetails.put("item_quantity", Double.toString(clsCommon.parseDouble(arrOrderDetails.get(i).get("ItemQuantity"))));
                            objInvoiceDetails.put("item_name", arrOrderDetails.get(i).get("ItemName"));
                            objInvoiceDetails.put("item_total_price", arrOrderDetails.get(i).get("ItemTotalPrice"));

                            jsonOrderDetailsForPrint.put(objInvoiceDetails);
                        }

                        uiHelper.snackBarShortOnUIThread(lstOrderDetails, getString(R.string.invoice_order_saved), 0, null);
                        // clearInvoiceOrder posts its reset to the UI thread.
                        // publishOfflineInvoiceOrder then runs on this background thread with the
                        // new order ID.
                        clearInvoiceOrder();
                        clsOfflineData.publishOfflineInvoiceOrder(InvoiceOrderActivity.this,intInvoiceOrderID_Inserted);

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    // This code runs off the UI thread, so it uses the GUI-thread variant of the
                    // error dialog.
                    uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());

                } finally {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            btnSaveOrder.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    public void btnCloseInvoice_Click(View v) {
        confirmCloseActivity();
    }

    /**
     * Sums the parsed ItemTotalPrice strings and shows the result with the selected currency
     * symbol; for example, rows "10" and "7.5" give 17.5. No currency conversion happens here. A
     * null list counts as 0. If no currency is selected, an error dialog appears and the label
     * keeps its previous text.
     */
    void calculateInvoiceOrderTotal() {
        try {

            dblOrderTotal = 0;

            if (arrOrderDetails != null) {

                for (int i = 0; i < arrOrderDetails.size(); i++) {
                    dblOrderTotal += clsCommon.parseDouble(arrOrderDetails.get(i).get("ItemTotalPrice"));
                }
            }

            labOrderTotal.setText(Html.fromHtml(String.format("<b>%s:</b> %s %s", getString(R.string.total),
                    clsCommon.getMoneyFormattedAutoDecimalPlaces(dblOrderTotal), getSelectedCurrencyName())));

        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    /**
     * Asks before closing only when rows exist. The logout receiver is unregistered in onDestroy,
     * however the screen closes.
     */
    void confirmCloseActivity() {

        boolean blnDisplayConfirmDialog = false;

        // arrOrderDetails is never null here, because onCreate calls clearInvoiceOrder before its
        // early return.
        if (arrOrderDetails.size() > 0)
            blnDisplayConfirmDialog = true;

        if (blnDisplayConfirmDialog) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.unsaved_data));
            builder.setMessage(getString(R.string.confirm_close_unsaved_data));
            builder.setNegativeButton(getString(R.string.no), null);
            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();

        } else
            finish();
    }

    /**
     * Every menu item, including the Up arrow enabled in onCreate, goes through the close
     * confirmation. Returning true marks the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        confirmCloseActivity();
        return true;
    }

    /**
     * Back goes through the same unsaved-rows check instead of closing immediately.
     */
    @Override
    public void onBackPressed() {
        confirmCloseActivity();
    }

    /**
     * Unregisters the logout receiver before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiverLogout);
        super.onDestroy();
    }

    /**
     * A logout broadcast finishes the screen without the unsaved-data prompt, so any rows in the
     * list are dropped.
     */
    private BroadcastReceiver receiverLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
}
