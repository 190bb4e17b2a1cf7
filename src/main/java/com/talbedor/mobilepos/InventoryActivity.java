/*
 * Collects a stock count on screen and saves it to the local database. Rows come from the item
 * picker or the barcode scanner through onActivityResult and pass through confirmItemQuantity's
 * dialog. addInventoryItem then appends them to arrInventoryDetails, the list behind the ListView;
 * edits and deletes replace or remove entries in that same list. Each change to the list is
 * followed by calculateInventoryTotal, whose total the save step stores with the inventory header.
 * Saving runs on a worker thread from a snapshot of the rows and then empties the list with
 * clearInvoice.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finishes itself on the logout broadcast registered in onCreate. Back, Up and Close ask first
 * while unsaved rows exist.
 */
public class InventoryActivity extends AppCompatActivity {

    /**
     * Request code for the item picker; onActivityResult compares against this and
     * intBarcodeScannerRequestCode to tell a pick from a scan.
     */
    int intSearchItemRequestCode = 0;

    /**
     * Adapter over arrInventoryDetails, created in addInventoryItem; the edit and delete paths
     * reattach it so the list redraws after the rows change.
     */
    ListAdapter adInvoiceDetails;
    /**
     * One map per counted row, with the keys ItemCode, ItemName and ItemQuantity. ItemQuantity is
     * a plain integer string when added and a formatted string after an edit. clearInvoice
     * replaces the list with a new empty one.
     */
    ArrayList<HashMap<String, String>> arrInventoryDetails;
    ListView lstInventoryDetails;
    TextView labInvoiceTotal;
    ImageView imgAddInvoiceItem;
    TextView labCustomerInfo;
    UIHelper uiHelper;

    /**
     * Sum of all row quantities as last computed by calculateInventoryTotal; the save thread
     * stores it with the inventory header.
     */
    int intInventoryTotalQuantity;
    /**
     * Zero until scanBarcode sets it to the scanner library's request code.
     */
    int intBarcodeScannerRequestCode;
    /** True from a Save tap until that save has ended, so a second tap saves nothing. */
    boolean blnSavingInventory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);

        uiHelper = new UIHelper(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        labInvoiceTotal = findViewById(R.id.labInvoiceTotal);
        imgAddInvoiceItem = findViewById(R.id.imgAddInvoiceItem);
        lstInventoryDetails = findViewById(R.id.lstInventoryDetails);
        labCustomerInfo = findViewById(R.id.labCustomerInfo);

        // Starts with an empty list, no adapter and a total of 0. Called here on the UI thread,
        // its Runnable runs at once, so arrInventoryDetails exists before any tap.
        clearInvoice();

        getSupportActionBar().setTitle(getString(R.string.inventory));
        // Lets a logout elsewhere in the app finish this screen; confirmCloseActivity unregisters
        // it when the user closes.
        registerReceiver(receiverLogout, new IntentFilter(clsCommon.INTENT_FILTER_LOGOUT));

        // Tapping a row opens the edit dialog for that position.
        lstInventoryDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                confirmEditItemDetailsOrder(position);
            }
        });


    }


    /**
     * Asks before removing the row at position. Only Yes removes it, redraws the list and
     * recomputes the total; No changes nothing.
     */
    void confirmDeleteItem(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.delete_item));
        builder.setMessage(getString(R.string.confirm_delete_invoice_item));
        builder.setNegativeButton(getString(R.string.no), null);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                arrInventoryDetails.remove(position);
                // Every row came in through addInventoryItem, which built adInvoiceDetails over
                // this same list, so reattaching it makes the ListView show the shortened list.
                lstInventoryDetails.setAdapter(adInvoiceDetails);
                calculateInventoryTotal();
            }
        });
        builder.setCancelable(false);
        builder.show();

    }

    /**
     * Shows the row's name and current quantity in an editable dialog. OK writes the new quantity
     * back at the same position, Delete item hands over to confirmDeleteItem, and Cancel leaves
     * the row unchanged. Any error while building the dialog is shown in an error dialog.
     */
    void confirmEditItemDetailsOrder(final int intItemPosition) {

        try {

            AlertDialog.Builder alert = new AlertDialog.Builder(InventoryActivity.this);
            alert.setCancelable(false);

            //Set Title
            alert.setTitle(getString(R.string.transactions_details));


            //Create a linear layout
            LinearLayout linearLayout = new LinearLayout(InventoryActivity.this);
            //Set orientation to vertical
            linearLayout.setOrientation(LinearLayout.VERTICAL);


            final TextView labItemName = new TextView(InventoryActivity.this);

            final EditText txtItemQuantity = new EditText(InventoryActivity.this);
            // Set a hint to the EditText field.
            txtItemQuantity.setHint(getString(R.string.quantity));
            //Disable any characters except the numbers
            txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Set keyboard to numbers entry only.
            txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // Set the EditText field to a single line.
            txtItemQuantity.setSingleLine(true);
            labItemName.setTextSize(20);
            //Put the item name
            labItemName.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getString(R.string.item_description), arrInventoryDetails.get(intItemPosition).get("ItemName"))));
            //Set default quantity
            txtItemQuantity.setText(getItemQuantityText(clsCommon.parseDouble(arrInventoryDetails.get(intItemPosition).get("ItemQuantity"))));
            //Set the text field color to red
            txtItemQuantity.setTextColor(Color.RED);
            //Make input font size bigger
            txtItemQuantity.setTextSize(20);

            final TextView labQuantity = new TextView(InventoryActivity.this);
            labQuantity.setText(Html.fromHtml(String.format("<b>%s: </b>", getString(R.string.quantity))));
            labQuantity.setTextSize(20);

            final TextView labEmptySpace = new TextView(InventoryActivity.this);
            labEmptySpace.setText(" ");

            final TextView labEmptySpace2 = new TextView(InventoryActivity.this);
            labEmptySpace2.setText(" ");

            //Add a button to increase or decrease quantity
            final Button btnIncreaseQuantity = new Button(InventoryActivity.this);
            final Button btnDecreaseQuantity = new Button(InventoryActivity.this);
            btnIncreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_blue_bg);
            btnDecreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_blue_bg);
            btnIncreaseQuantity.setText("+");
            btnDecreaseQuantity.setText("-");
            btnIncreaseQuantity.setTextSize(30);
            btnDecreaseQuantity.setTextSize(30);
            //On Click: Increase quantity by 1
            btnIncreaseQuantity.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Works from whatever is typed, so editing and then tapping + adds 1 to
                        // the edited value; text that cannot be parsed lands in the catch and
                        // shows an error dialog.
                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString()) + 1;
                        txtItemQuantity.setText(getItemQuantityText(dblCurrentQuantity));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }
            });
            //On Click: Decrease quantity by 1
            btnDecreaseQuantity.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Same as +, minus 1; the value can go below zero, e.g. 0 becomes -1.
                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString()) - 1;
                        txtItemQuantity.setText(getItemQuantityText(dblCurrentQuantity));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }
            });
            //Check that the typed quantity can be parsed
            txtItemQuantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        //Check if the quantity is not empty
                        if (!txtItemQuantity.getText().toString().equals("") && !txtItemQuantity.getText().toString().equals(".") && !txtItemQuantity.getText().toString().equals("-")) {
                            if (txtItemQuantity.getText().toString().endsWith(".")) {
                                // A trailing point is also partial; every point is removed before
                                // the test parse, so "12." is checked as "12".
                                clsCommon.parseDouble(txtItemQuantity.getText().toString().replace(".", ""));
                            } else {
                                // The parse result is discarded; the call only raises an error
                                // dialog when the text is not a number.
                                clsCommon.parseDouble(txtItemQuantity.getText().toString());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });


            linearLayout.addView(labItemName);


            ///Add divider
            LinearLayout linearLayoutITemDetails = new LinearLayout(InventoryActivity.this);
            linearLayout.addView(linearLayoutITemDetails);

            // Quantity label, minus button, two blank spacers and plus button sit in one
            // horizontal row above the text field.
            LinearLayout linearLayoutQuantity = new LinearLayout(InventoryActivity.this);
            linearLayoutQuantity.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutQuantity.addView(labQuantity);
            linearLayoutQuantity.addView(btnDecreaseQuantity);
            linearLayoutQuantity.addView(labEmptySpace);
            linearLayoutQuantity.addView(labEmptySpace2);
            linearLayoutQuantity.addView(btnIncreaseQuantity);
            linearLayout.addView(linearLayoutQuantity);

            linearLayout.addView(txtItemQuantity);
            alert.setView(linearLayout);

            //Add OK button
            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        //Get the old placed order details
                        HashMap<String, String> mapInvoiceDetailsOld = arrInventoryDetails.get(intItemPosition);
                        //Create a new hashmap for the modified values
                        HashMap<String, String> mapInvoiceDetailsNew = new HashMap<String, String>();
                        //Put the new data in the new hashmap
                        String strItemQuantity = clsCommon.getMoneyFormattedAutoDecimalPlaces(clsCommon.parseDouble(txtItemQuantity.getText().toString()));
                        // A new map replaces the old entry; item code and name are copied over
                        // unchanged.
                        mapInvoiceDetailsNew.clear();
                        mapInvoiceDetailsNew.put("ItemCode", mapInvoiceDetailsOld.get("ItemCode"));
                        mapInvoiceDetailsNew.put("ItemName", mapInvoiceDetailsOld.get("ItemName"));
                        mapInvoiceDetailsNew.put("ItemQuantity", strItemQuantity);
                        //Remove the old order from the list
                        arrInventoryDetails.remove(intItemPosition);
                        arrInventoryDetails.add(intItemPosition, mapInvoiceDetailsNew);
                        lstInventoryDetails.setAdapter(adInvoiceDetails);
                        calculateInventoryTotal();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }
            });
            //Make delete button
            alert.setNeutralButton(getString(R.string.delete_item), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    confirmDeleteItem(intItemPosition);
                }
            });
            alert.setNegativeButton(getString(R.string.cancel), null);

            AlertDialog alertBuilder = alert.create();
            alertBuilder.show();
            // A dialog's buttons exist only once it is shown, so the red colour is applied after
            // show().
            Button btnDelete = alertBuilder.getButton(AlertDialog.BUTTON_NEUTRAL);
            btnDelete.setTextColor(Color.RED);



        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }

    }

    /**
     * Formats a quantity with clsCommon's money formatter and wraps it in bold HTML for the
     * quantity field.
     */
    Spanned getItemQuantityText(double dblItemQuantity) {
        return Html.fromHtml(String.format("<b>%s</b>", clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemQuantity)));
    }

    /**
     * Empties the count and resets the total to 0. The work is posted to the UI thread because the
     * save thread also calls this method after saving.
     */
    void clearInvoice() {

        runOnUiThread(new Runnable() {
            public void run() {
                //Empty the order details variable
                arrInventoryDetails = new ArrayList<>();
                lstInventoryDetails.setAdapter(null);
                calculateInventoryTotal();
            }
        });

    }

    /**
     * Asks for the quantity of a newly chosen item, starting at 1, before any row is added. Add
     * another adds the row and reopens the scanner when blnScanBarcodeAfterFinish is true, or the
     * picker when false, so the user can keep picking. Finish adds the row and stops; Cancel adds
     * nothing.
     */
    void confirmItemQuantity(final String strItemCode, final String strItemName, final boolean blnScanBarcodeAfterFinish) {

        try {

            AlertDialog.Builder alert = new AlertDialog.Builder(InventoryActivity.this);
            alert.setCancelable(false);

            //Set Title
            alert.setTitle(getString(R.string.transactions_details));


            //Create a linear layout
            LinearLayout linearLayout = new LinearLayout(InventoryActivity.this);
            //Set orientation to vertical
            linearLayout.setOrientation(LinearLayout.VERTICAL);


            final TextView labItemName = new TextView(InventoryActivity.this);

            final EditText txtItemQuantity = new EditText(InventoryActivity.this);
            // Set a hint to the EditText field.
            txtItemQuantity.setHint(getString(R.string.quantity));
            //Disable any characters except the numbers
            txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Set keyboard to numbers entry only.
            txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // Set the EditText field to a single line.
            txtItemQuantity.setSingleLine(true);
            labItemName.setTextSize(20);
            //Put the item name
            labItemName.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getString(R.string.item_description), strItemName)));
            //Set default quantity
            txtItemQuantity.setText(getItemQuantityText(1));
            //Set the text field color to red
            txtItemQuantity.setTextColor(Color.RED);
            //Make input font size bigger
            txtItemQuantity.setTextSize(20);

            final TextView labQuantity = new TextView(InventoryActivity.this);
            labQuantity.setText(Html.fromHtml(String.format("<b>%s: </b>", getString(R.string.quantity))));
            labQuantity.setTextSize(20);

            final TextView labEmptySpace = new TextView(InventoryActivity.this);
            labEmptySpace.setText(" ");

            final TextView labEmptySpace2 = new TextView(InventoryActivity.this);
            labEmptySpace2.setText(" ");

            //Add a button to increase or decrease quantity
            final Button btnIncreaseQuantity = new Button(InventoryActivity.this);
            final Button btnDecreaseQuantity = new Button(InventoryActivity.this);
            btnIncreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_blue_bg);
            btnDecreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_blue_bg);
            btnIncreaseQuantity.setText("+");
            btnDecreaseQuantity.setText("-");
            btnIncreaseQuantity.setTextSize(30);
            btnDecreaseQuantity.setTextSize(30);
            //On Click: Increase quantity by 1
            btnIncreaseQuantity.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString()) + 1;
                        txtItemQuantity.setText(getItemQuantityText(dblCurrentQuantity));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }
            });
            //On Click: decrease quantity by 1
            btnDecreaseQuantity.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString()) - 1;
                        txtItemQuantity.setText(getItemQuantityText(dblCurrentQuantity));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }
            });

            linearLayout.addView(labItemName);


            ///Add divider
            LinearLayout linearLayoutITemDetails = new LinearLayout(InventoryActivity.this);
            linearLayout.addView(linearLayoutITemDetails);

            LinearLayout linearLayoutQuantity = new LinearLayout(InventoryActivity.this);
            linearLayoutQuantity.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutQuantity.addView(labQuantity);
            linearLayoutQuantity.addView(btnDecreaseQuantity);
            linearLayoutQuantity.addView(labEmptySpace);
            linearLayoutQuantity.addView(labEmptySpace2);
            linearLayoutQuantity.addView(btnIncreaseQuantity);
            linearLayout.addView(linearLayoutQuantity);

            linearLayout.addView(txtItemQuantity);
            alert.setView(linearLayout);

            //Make add another button
            alert.setPositiveButton(getString(R.string.add_another), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // Integer.parseInt accepts only a plain whole number; text it cannot read,
                        // such as "2.5", throws before addInventoryItem, so no row is added and no
                        // new pick starts.
                        addInventoryItem(strItemCode, strItemName, Integer.parseInt(txtItemQuantity.getText().toString()));
                        if (blnScanBarcodeAfterFinish) {
                            scanBarcode();
                        } else {
                            searchItems();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }
            });

            alert.setNegativeButton(getString(R.string.cancel), null);

            //Make finish button
            alert.setNeutralButton(getString(R.string.finish), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Same parse as Add another, without starting another pick.
                        addInventoryItem(strItemCode, strItemName, Integer.parseInt(txtItemQuantity.getText().toString()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHelper.showErrorMessageDialog(ex.getMessage());
                    }
                }
            });

            AlertDialog alertBuilder = alert.create();
            alertBuilder.show();
            // Coloured after show(), as in the edit dialog.
            Button btnFinish = alertBuilder.getButton(AlertDialog.BUTTON_NEUTRAL);
            btnFinish.setTextColor(Color.RED);


        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }

    }

    /**
     * Appends one row with the quantity as an integer string, then rebuilds the adapter over
     * arrInventoryDetails, binding the three keys in order to the template's three labels. The
     * edit and delete paths reuse this rebuilt adapter.
     */
    void addInventoryItem(String strItemCode, String strItemName, int intItemQuantity) {

        try {

            HashMap<String, String> mapInvoiceDetails = new HashMap<String, String>();
            mapInvoiceDetails.put("ItemCode", strItemCode);
            mapInvoiceDetails.put("ItemName", strItemName);
            mapInvoiceDetails.put("ItemQuantity", Integer.toString(intItemQuantity));
            arrInventoryDetails.add(mapInvoiceDetails);
            adInvoiceDetails = new SimpleAdapter(this, arrInventoryDetails, R.layout.template_inventory_details, new String[]{"ItemCode", "ItemName", "ItemQuantity"}, new int[]{R.id.labItemCode, R.id.labItemName, R.id.labItemQuantity});
            lstInventoryDetails.setAdapter(adInvoiceDetails);
            //Scroll to last added order
            lstInventoryDetails.setSelection(lstInventoryDetails.getCount() - 1);
            calculateInventoryTotal();
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }

    }

    public void imgAddInvoiceItemBySearch_Click(View view) {
        searchItems();
    }

    void searchItems() {
        Intent intent = new Intent(InventoryActivity.this, ItemPickerActivity.class);
        startActivityForResult(intent, intSearchItemRequestCode);//start ItemPickerActivity and wait until it close with intSearchItemRequestCode
    }

    public void imgAddInvoiceItemByBarcode_Click(View view) {
        scanBarcode();
    }

    void scanBarcode() {
        // Recorded before the scanner starts, so its result is routed to the scan branch of
        // onActivityResult.
        intBarcodeScannerRequestCode = IntentIntegrator.REQUEST_CODE;
        clsCommon.startBarcodeScanner(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {

            // Only a successful pick is handled. The picker returns the chosen code and name as
            // extras, and the quantity dialog opens with scanning off, so Add another returns to
            // the picker.
            if (requestCode == intSearchItemRequestCode && resultCode == RESULT_OK) {
                String strItemCodeSelected = data.getStringExtra("ItemCodeSelected");
                String strItemNameSelected = data.getStringExtra("ItemNameSelected");
                confirmItemQuantity(strItemCodeSelected, strItemNameSelected, false);
                // No row has been added yet, since the dialog adds it later, so this total matches
                // the one already shown.
                calculateInventoryTotal();
            } else if (requestCode == intBarcodeScannerRequestCode) {
                // The row keeps the barcode as its item code, as the picker returns it.
                Cursor crItemInfo = clsCommon.selectScannedItem(this, requestCode, resultCode, data);
                // A null cursor means there is nothing to add, and nothing is shown here.
                // Otherwise the dialog opens with scanning on, so Add another scans again.
                if (crItemInfo != null) {
                    confirmItemQuantity(databaseHelper.getStringFromCursorByColumnName(crItemInfo, "ItemBarcode"),
                            databaseHelper.getStringFromCursorByColumnName(crItemInfo, "ItemName"), true);
                    // Closed once both strings are read; confirmItemQuantity keeps only the
                    // strings.
                    crItemInfo.close();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }

    }

    /**
     * Stores the header with the current total, then one detail row per entry, on a background
     * thread. On success the user sees a short confirmation and the list is cleared. When the
     * header cursor yields no row or an exception occurs, the list stays as it was so the user can
     * try again.
     */
    public void btnSaveInventory_Click(View view) {

        //Check for empty inventory
        if (arrInventoryDetails.size() == 0 || blnSavingInventory) {
            // An empty list, or a save still running, saves nothing and shows no message.
            return;
        }
        // Set on the UI thread before the worker starts, so a second tap already sees it.
        blnSavingInventory = true;
        // The worker saves the rows as they are now; the list itself stays the UI thread's.
        final ArrayList<HashMap<String, String>> arrInventoryDetailsToSave = new ArrayList<>(arrInventoryDetails);

        new Thread(new Runnable() {
            public void run() {

                try {


                    // Passes "0" and the total computed on the UI thread; the returned cursor's
                    // first row carries the new InventoryID that links the detail rows.
                    Cursor cInventory_Inserted = clsInventory.insertInventory(getApplicationContext(), "0", intInventoryTotalQuantity);
                    if (cInventory_Inserted.moveToNext()) {

                        //Get latest inserted inventory ID
                        int intInventoryID_Inserted = databaseHelper.getIntFromCursorByColumnName(cInventory_Inserted, "InventoryID");
                        // Closed as soon as the ID is read. Each detail insert then stores the
                        // row's quantity cut to an int, e.g. 2.5 is saved as 2.
                        cInventory_Inserted.close();

                        //Build json array to print quantity of each item
                        JSONArray jsonInventoryDetailsForPrint = new JSONArray();

                        //Insert the inventory items
                        for (int i = 0; i < arrInventoryDetailsToSave.size(); i++) {

                            //Insert inventory details
                            // An edited row holds its quantity formatted, e.g. "1,000".
                            clsInventory.insertInventoryDetails(
                                    getApplicationContext(),
                                    intInventoryID_Inserted,
                                    arrInventoryDetailsToSave.get(i).get("ItemCode"),
                                    (int) clsCommon.parseDouble(arrInventoryDetailsToSave.get(i).get("ItemQuantity"))
                            );

                            //Put the item quantity, name and total price in json object
                            JSONObject objInvoiceDetails = new JSONObject();
                            objInvoiceDetails.put("item_quantity", arrInventoryDetailsToSave.get(i).get("ItemQuantity"));
                            objInvoiceDetails.put("item_name", arrInventoryDetailsToSave.get(i).get("ItemName"));
                            objInvoiceDetails.put("item_total_price", arrInventoryDetailsToSave.get(i).get("ItemTotalPrice"));
                            //Add the object to the json array
                            jsonInventoryDetailsForPrint.put(objInvoiceDetails);

                        }

                        // Shown from the worker thread through the helper's UI-thread variant.
                        uiHelper.snackBarShortOnUIThread(lstInventoryDetails, getString(R.string.inventory_saved), 0, null);

                        // Clearing is posted to the UI thread, which owns the list.
                        clearInvoice();

                    } else {
                        // No header row came back, so no details are written and the list is kept.
                        cInventory_Inserted.close();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Errors on this thread go through the GUI-thread variant of the error dialog.
                    uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
                }

                // Queued after clearInvoice, so a tap in between finds no rows to save again.
                runOnUiThread(() -> blnSavingInventory = false);
            }

        }).start();


    }

    /**
     * Same path as Back and Up.
     */
    public void btnCloseInvoice_Click(View view) {
        confirmCloseActivity();
    }


    /**
     * Sums every row's quantity into intInventoryTotalQuantity and shows it. The running sum is
     * cut to an int after each addition, so rows of 1.5 and 2.5 give (int)(0+1.5)=1, then
     * (int)(1+2.5)=3, not 4. A null list counts as empty and shows 0.
     */
    void calculateInventoryTotal() {

        //Now, calculate inventory total
        intInventoryTotalQuantity = 0;

        if (arrInventoryDetails != null) {
            //Get the totals of the inventory items
            for (int i = 0; i < arrInventoryDetails.size(); i++) {
                intInventoryTotalQuantity = (int) (intInventoryTotalQuantity + clsCommon.parseDouble(arrInventoryDetails.get(i).get("ItemQuantity")));
            }

        }

        labInvoiceTotal.setText(String.format("%s: %s", getString(R.string.total), clsCommon.getMoneyFormattedAutoDecimalPlaces(intInventoryTotalQuantity)));

    }

    /**
     * Closes at once when the list is empty; otherwise it asks, and only Close leaves, dropping
     * the unsaved rows. Both exits unregister the logout receiver before finishing.
     */
    void confirmCloseActivity() {

        boolean blnDisplayConfirmDialog = false;

        if (arrInventoryDetails.size() > 0) {
            blnDisplayConfirmDialog = true;
        }

        if (blnDisplayConfirmDialog) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.unsaved_data));
            builder.setMessage(getString(R.string.confirm_close_unsaved_data));
            builder.setNegativeButton(getString(R.string.no), null);
            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    unregisterReceiver(receiverLogout);
                    finish();
                }
            });
            builder.show();

        } else {
            unregisterReceiver(receiverLogout);
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        confirmCloseActivity();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly, so unsaved rows are not dropped without asking.
        confirmCloseActivity();
    }

    /**
     * Finishes on logout without the unsaved-data prompt.
     */
    private BroadcastReceiver receiverLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };


}
