/*
 * Lets the user build a stock transfer between two warehouses and save it to the local store. Rows
 * are held in arrStockDetails as string maps keyed ItemID, ItemName and ItemQuantity. Items come
 * from the item picker or the barcode scanner through onActivityResult, get a quantity in
 * confirmItemQuantity and are appended by addStockItem, while confirmEditStockItemDetails and
 * confirmDeleteItem change existing rows. The chosen warehouse IDs live in the two labels' tags,
 * with 0 meaning none. Saving runs on a worker thread that writes a header and its detail rows,
 * then clears the screen; closing asks first whenever rows exist.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.HashMap;

public class WarehouseTransferActivity extends AppCompatActivity {

    /**
     * The two warehouse labels show the chosen names and carry the chosen IDs in their tags, which
     * the two getters below parse.
     */
    TextView labFromWarehouse, labToWarehouse, labStockTotal;
    ImageView imgAddStockItem;
    /**
     * intSearchItemRequestCode stays 0, and intBarcodeScannerRequestCode is set only when
     * scanBarcode runs; onActivityResult tells the two results apart by these values.
     * intDefaultWarehouseID is read once in onCreate from clsUser.
     */
    int intBarcodeScannerRequestCode, intSearchItemRequestCode = 0, intDefaultWarehouseID;
    android.widget.ListView lstStockDetails;
    /**
     * One map per row, with every value stored as a string. clearStockDetails replaces this list
     * with a new empty one, and the save worker reads only a copy of it.
     */
    ArrayList<HashMap<String, String>> arrStockDetails;
    /**
     * Built by addStockItem over arrStockDetails and reused by the edit and delete paths to redraw
     * the list; it stays null until the first item is added.
     */
    ListAdapter adStockDetails;
    UIHelper uiHelper;
    /** True from a Save tap until that save has ended, so a second tap saves nothing. */
    boolean blnSavingStockTransfer;
    /**
     * Finishes the screen on the logout broadcast. It is registered in onCreate and unregistered
     * in confirmCloseActivity just before finish.
     */
    private BroadcastReceiver receiverLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    int getFromWarehouseIDSelected() {
        // The tag may be an Integer (set by clearWarehouse or onCreate) or a String (set by
        // chooseWarehouse), so toString() is used before parsing. The tag must never be null; 0
        // means no warehouse is chosen.
        return Integer.parseInt(labFromWarehouse.getTag().toString());
    }

    /**
     * Same as getFromWarehouseIDSelected, for the destination label; clearWarehouse sets its tag
     * to Integer 0 and chooseWarehouse sets it to the WarehouseID string.
     */
    int getToWarehouseIDSelected() {
        return Integer.parseInt(labToWarehouse.getTag().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse_transfer);
        uiHelper = new UIHelper(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        labStockTotal = findViewById(R.id.labStockTotal);
        labFromWarehouse = findViewById(R.id.labFromWarehouse);
        labToWarehouse = findViewById(R.id.labToWarehouse);
        imgAddStockItem = findViewById(R.id.imgAddStockItem);
        lstStockDetails = findViewById(R.id.lstStockDetails);

        // onCreate runs on the UI thread, so runOnUiThread executes the clear at once and the
        // labels are reset to tag 0 before the default warehouse is filled in below; swapping the
        // two steps would wipe the default.
        clearStockDetails();

        intDefaultWarehouseID = clsUser.getDefaultWarehouseID(this);

        // A default ID of 0 means none, and the source label then keeps the empty text and tag 0
        // from clearWarehouse. Only the source side is prefilled here.
        if (intDefaultWarehouseID != 0) {
            labFromWarehouse.setText(clsWarehouse.getWarehouseNameByWarehouseID(this,
                    intDefaultWarehouseID));
            labFromWarehouse.setTag(intDefaultWarehouseID);
        }

        getSupportActionBar().setTitle(getString(R.string.stock_transfer));
        // Paired with the unregisterReceiver calls in confirmCloseActivity, which run before each
        // finish there.
        registerReceiver(receiverLogout, new IntentFilter(clsCommon.INTENT_FILTER_LOGOUT));

        // The list position passed on is also the index into arrStockDetails, since the adapter
        // shows that list in order.
        lstStockDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmEditStockItemDetails(position);
            }
        });
    }

    /**
     * Both warehouse buttons share chooseWarehouse and differ only in the label that receives the
     * choice.
     */
    public void btnFromWarehouse_Click(View v) {
        chooseWarehouse(labFromWarehouse);
    }

    public void btnToWarehouse_Click(View v) {
        chooseWarehouse(labToWarehouse);
    }

    /**
     * The position is captured when the dialog opens. On Yes the row is removed and the adapter is
     * set again, so the list redraws from arrStockDetails, which the adapter wraps.
     */
    void confirmDeleteItem(final int position) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.delete_item));
        builder.setMessage(getString(R.string.confirm_delete_invoice_item));
        builder.setNegativeButton(getString(R.string.no), null);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                arrStockDetails.remove(position);

                lstStockDetails.setAdapter(adStockDetails);
            }
        });
        builder.show();
    }

    /**
     * Builds an edit dialog in code for an existing row, prefilled with its stored quantity. The
     * plus and minus buttons change only the text field; arrStockDetails changes only when OK is
     * tapped, Delete item hands off to confirmDeleteItem, and Cancel leaves the row as it was.
     */
    void confirmEditStockItemDetails(final int intItemPosition) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);

            alert.setTitle(getString(R.string.item_details));

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            final TextView labItemName = new TextView(this);
            final EditText txtItemQuantity = new EditText(this);
            txtItemQuantity.setHint(getString(R.string.quantity));
            txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            txtItemQuantity.setSingleLine(true);

            labItemName.setTextSize(20);
            labItemName.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getString(R.string.item_description),
                    arrStockDetails.get(intItemPosition).get("ItemName"))));

            // The stored text is parsed and re-formatted through getItemQuantityText, so the field
            // shows the same bold, formatted number as elsewhere; getText().toString() later drops
            // the bold markup and leaves only the formatted number to parse.
            txtItemQuantity.setText(getItemQuantityText(
                    clsCommon.parseDouble(arrStockDetails.get(intItemPosition).get("ItemQuantity"))));
            txtItemQuantity.setTextColor(Color.RED);
            txtItemQuantity.setTextSize(20);

            final TextView labQuantity = new TextView(this);
            labQuantity.setText(Html.fromHtml(String.format("<b>%s: </b>", getString(R.string.quantity))));
            labQuantity.setTextSize(20);

            TextView labEmptySpace = new TextView(this);
            labEmptySpace.setText(" ");

            TextView labEmptySpace2 = new TextView(this);
            labEmptySpace2.setText(" ");

            final Button btnIncreaseQuantity = new Button(this);
            final Button btnDecreaseQuantity = new Button(this);
            btnIncreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_blue_bg);
            btnDecreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_blue_bg);
            btnIncreaseQuantity.setText("+");
            btnDecreaseQuantity.setText("-");
            btnIncreaseQuantity.setTextSize(30);
            btnDecreaseQuantity.setTextSize(30);

            btnIncreaseQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Reads whatever is currently typed, so a typed 2.5 becomes 3.5. A failed
                        // parse shows its message in an error dialog and leaves the field
                        // unchanged.
                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());
                        dblCurrentQuantity++;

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
                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());

                        // A tap subtracts 1 only while the value is above 0: 3 becomes 2, and at 0
                        // the tap does nothing.
                        if (dblCurrentQuantity > 0) {
                            dblCurrentQuantity--;
                            txtItemQuantity.setText(getItemQuantityText(dblCurrentQuantity));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }
            });

            // Checks that the entered quantity can be parsed as a number
            txtItemQuantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty text, a lone "." or a lone "-" is skipped as incomplete input. When
                    // the text ends with a dot, every dot is removed before parsing, so "12." is
                    // read as 12. Text that will not parse raises the error dialog while typing.
                    try {
                        double dblQuantity;

                        if (!txtItemQuantity.getText().toString().equals("") &&
                                !txtItemQuantity.getText().toString().equals(".") &&
                                !txtItemQuantity.getText().toString().equals("-")) {

                            if (txtItemQuantity.getText().toString().endsWith(".")) {
                                dblQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString().replace(".", ""));
                            } else {

                                dblQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());
                            }
                        }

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

            // The quantity row places the label, the minus button, two blank spacers and the plus
            // button side by side; the editable field sits below it.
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

                        // The map is replaced with a new one at the same index rather than changed
                        // in place, which keeps the row order. Only ItemID and ItemName are
                        // carried over, and the quantity is re-formatted from the field.
                        HashMap<String, String> mapInvoiceDetailsOld = arrStockDetails.get(intItemPosition);
                        HashMap<String, String> mapInvoiceDetailsNew = new HashMap<String, String>();

                        // A field that will not parse throws here, and the error dialog shows with
                        // the row unchanged, because the remove and add below are not reached.
                        String strItemQuantity = clsCommon.getMoneyFormattedAutoDecimalPlaces(
                                clsCommon.parseDouble(txtItemQuantity.getText().toString()));

                        mapInvoiceDetailsNew.clear();
                        mapInvoiceDetailsNew.put("ItemID", mapInvoiceDetailsOld.get("ItemID"));
                        mapInvoiceDetailsNew.put("ItemName", mapInvoiceDetailsOld.get("ItemName"));
                        mapInvoiceDetailsNew.put("ItemQuantity", strItemQuantity);

                        arrStockDetails.remove(intItemPosition);
                        arrStockDetails.add(intItemPosition, mapInvoiceDetailsNew);

                        // adStockDetails wraps arrStockDetails itself, so setting it again redraws
                        // the list with the replaced row.
                        lstStockDetails.setAdapter(adStockDetails);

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

            // getButton returns the neutral button only after show() has built the dialog's views,
            // so the colour is set after showing.
            final Button button = alertBuilder.getButton(AlertDialog.BUTTON_NEUTRAL);
            button.setTextColor(Color.RED);
        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    /**
     * Wraps the formatted quantity in bold. Set on an EditText as a Spanned, it displays bold, and
     * toString() on the field's text gives back the number without the tags.
     */
    Spanned getItemQuantityText(double dblItemQuantity) {
        return Html.fromHtml(String.format("<b>%s</b>",
                clsCommon.getMoneyFormattedAutoDecimalPlaces(dblItemQuantity)));
    }

    /**
     * Posts to the UI thread so the save worker can call it, while a call made on the UI thread
     * runs at once. The adapter is dropped with the old list, and the next addStockItem builds a
     * new one. The warehouse choices are reset too, so after a save both must be chosen again, the
     * default included.
     */
    void clearStockDetails() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                arrStockDetails = new ArrayList<HashMap<String, String>>();
                lstStockDetails.setAdapter(null);

                clearWarehouse();
            }
        });
    }

    /**
     * Tag 0 is the no-choice value that the getters and the save check look for. The tag must be
     * set here because the getters call toString() on it.
     */
    void clearWarehouse() {
        labFromWarehouse.setText("");
        labFromWarehouse.setTag(0);

        labToWarehouse.setText("");
        labToWarehouse.setTag(0);
    }

    /**
     * Asks for the quantity of a newly picked or scanned item, starting at 1. Add another and
     * Finish both append a row through addStockItem, and Add another then reopens the scanner or
     * the picker according to blnScanBarcodeAfterFinish. Cancel adds nothing.
     */
    void confirmItemQuantity(final int intItemID, final String strItemName, final boolean blnScanBarcodeAfterFinish) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);

            alert.setTitle(getString(R.string.item_details));

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            final TextView labItemName = new TextView(this);
            final EditText txtItemQuantity = new EditText(this);
            txtItemQuantity.setHint(getString(R.string.quantity));
            txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            txtItemQuantity.setSingleLine(true);

            labItemName.setTextSize(20);
            labItemName.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getString(R.string.item_description),
                    strItemName)));

            txtItemQuantity.setText(getItemQuantityText(1));
            txtItemQuantity.setTextColor(Color.RED);
            txtItemQuantity.setTextSize(20);

            final TextView labQuantity = new TextView(this);
            labQuantity.setText(Html.fromHtml(String.format("<b>%s: </b>", getString(R.string.quantity))));
            labQuantity.setTextSize(20);

            TextView labEmptySpace = new TextView(this);
            labEmptySpace.setText(" ");

            TextView labEmptySpace2 = new TextView(this);
            labEmptySpace2.setText(" ");

            final Button btnIncreaseQuantity = new Button(this);
            final Button btnDecreaseQuantity = new Button(this);
            btnIncreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_blue_bg);
            btnDecreaseQuantity.setBackgroundResource(R.drawable.button_layout_square_blue_bg);
            btnIncreaseQuantity.setText("+");
            btnDecreaseQuantity.setText("-");
            btnIncreaseQuantity.setTextSize(30);
            btnDecreaseQuantity.setTextSize(30);

            btnIncreaseQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());
                        dblCurrentQuantity++;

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
                        // No lower bound is checked in this dialog: 1 becomes 0, then -1.
                        double dblCurrentQuantity = clsCommon.parseDouble(txtItemQuantity.getText().toString());
                        dblCurrentQuantity--;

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

            alert.setPositiveButton(getString(R.string.add_another), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // The field is parsed with Integer.parseInt, so text such as "2.5" throws
                        // and shows the error dialog; no row is added and nothing is reopened.
                        addStockItem(intItemID,
                                strItemName,
                                Integer.parseInt(txtItemQuantity.getText().toString()));

                        // "Add another" reopens the scanner after a scanned item and the picker after a
                        // picked one, so items can be entered one after another.
                        if (blnScanBarcodeAfterFinish)
                            scanBarcode();
                        else
                            searchItems();
                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }
                }
            });

            alert.setNegativeButton(getString(R.string.cancel), null);

            // Finish appends the row the same way but opens nothing afterwards, so the user is
            // back at the list.
            alert.setNeutralButton(getString(R.string.finish), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        addStockItem(intItemID,
                                strItemName,
                                Integer.parseInt(txtItemQuantity.getText().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialog(e.getMessage());
                    }

                }
            });

            AlertDialog alertBuilder = alert.create();
            alertBuilder.show();

            final Button button = alertBuilder.getButton(AlertDialog.BUTTON_NEUTRAL);
            button.setTextColor(Color.RED);
        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    /**
     * Appends the row and builds a new SimpleAdapter over arrStockDetails, mapping the three keys
     * in order to the three text views of the row template. The quantity is stored as integer
     * text, so 4 becomes "4", while rows changed in the edit dialog hold the helper's formatted
     * text instead.
     */
    void addStockItem(int intItemID, String strItemName, int intItemQuantity) {
        try {
            HashMap<String, String> mapStockItemDetails = new HashMap<String, String>();

            mapStockItemDetails.put("ItemID", Integer.toString(intItemID));
            mapStockItemDetails.put("ItemName", strItemName);
            mapStockItemDetails.put("ItemQuantity", Integer.toString(intItemQuantity));

            arrStockDetails.add(mapStockItemDetails);

            adStockDetails = new SimpleAdapter(this, arrStockDetails,
                    R.layout.template_inventory_details,
                    new String[]{"ItemID", "ItemName", "ItemQuantity"},
                    new int[]{R.id.labItemIDTemplate, R.id.labItemName, R.id.labItemQuantity});

            lstStockDetails.setAdapter(adStockDetails);
            // Selects the last index so the new row comes into view; with 3 rows this is position
            // 2.
            lstStockDetails.setSelection(lstStockDetails.getCount() - 1);

        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    public void imgAddInvoiceItemBySearch_Click(View v) {
        searchItems();
    }

    /**
     * Uses request code 0, which onActivityResult compares before the barcode code.
     */
    void searchItems() {
        startActivityForResult(new Intent(WarehouseTransferActivity.this, ItemPickerActivity.class),
                intSearchItemRequestCode);
    }

    public void imgAddInvoiceItemByBarcode_Click(View v) {
        scanBarcode();
    }

    /**
     * The scanner's result comes back under the ZXing integrator's REQUEST_CODE, so that value is
     * stored for onActivityResult to recognise. The field keeps the value for later scans.
     */
    void scanBarcode() {
        intBarcodeScannerRequestCode = IntentIntegrator.REQUEST_CODE;
        clsCommon.startBarcodeScanner(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // The picker branch is tested first and acts only on RESULT_OK; a missing
            // ItemIDSelected extra gives 0.
            if (requestCode == intSearchItemRequestCode) {
                if (resultCode == RESULT_OK) {
                    int intItemIDSelected = data.getIntExtra("ItemIDSelected", 0);
                    String strItemNameSelected = data.getStringExtra("ItemNameSelected");

                    confirmItemQuantity(intItemIDSelected, strItemNameSelected, false);
                }
            } else if (requestCode == intBarcodeScannerRequestCode) {
                // The scan result is turned into a cursor by clsCommon.selectScannedItem, and on
                // null nothing happens. Both columns are read as arguments before close() runs, so
                // the cursor is closed only after its values are taken.
                Cursor crItemInfo = clsCommon.selectScannedItem(this, requestCode, resultCode, data);
                if (crItemInfo != null) {
                    confirmItemQuantity(databaseHelper.getIntFromCursorByColumnName(crItemInfo, "ItemID"),
                            databaseHelper.getStringFromCursorByColumnName(crItemInfo, "ItemName"), true);
                    crItemInfo.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    /**
     * Saves on a worker thread: one header row for the two warehouses, then one detail row per
     * list row under the returned ID. On success the list and the warehouses are cleared and the
     * transfer ID is passed to clsOfflineData.publishOfflineWarehouseTransfer. On failure an error
     * dialog shows and the list keeps its rows for another try.
     */
    public void btnSaveStockTransfer_Click(View v) {
        // With no rows, or a save still running, there is nothing to save, so the method
        // returns with no message.
        if (arrStockDetails.size() == 0 || blnSavingStockTransfer)
            return;

        // Both IDs must be non-zero to save; otherwise a snackbar offers to choose the missing
        // warehouse.
        if (!(getFromWarehouseIDSelected() == 0 || getToWarehouseIDSelected() == 0)) {
            blnSavingStockTransfer = true;
            // The worker saves the rows as they are now; the list itself stays the UI thread's.
            final ArrayList<HashMap<String, String>> arrStockDetailsToSave = new ArrayList<>(arrStockDetails);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The IDs are read again from the label tags, on the worker thread, at
                        // this point.
                        int intWarehouseTransferID_Inserted = clsWarehouseTransfer.insertWarehouseTransfer(getApplicationContext(),
                                getFromWarehouseIDSelected(),
                                getToWarehouseIDSelected());

                        for (int i = 0; i < arrStockDetailsToSave.size(); i++) {
                            // ItemID holds integer text for Integer.parseInt; an edited row holds its
                            // quantity formatted, e.g. "1,000".
                            clsWarehouseTransfer.insertWarehouseTransferDetails(getApplicationContext(), intWarehouseTransferID_Inserted,
                                    Integer.parseInt(arrStockDetailsToSave.get(i).get("ItemID")),
                                    (int) clsCommon.parseDouble(arrStockDetailsToSave.get(i).get("ItemQuantity")));
                        }

                        uiHelper.snackBarShortOnUIThread(lstStockDetails,
                                getString(R.string.stock_transfer_saved), 0, null);

                        clearStockDetails();
                        // Queued after the clear, so a tap in between finds no rows to save again.
                        runOnUiThread(() -> blnSavingStockTransfer = false);

                        // An exception thrown here is caught below, which shows the error dialog
                        // and clears the flag again; by this point the rows are already saved and
                        // the clear has been posted.
                        clsOfflineData.publishOfflineWarehouseTransfer(WarehouseTransferActivity.this, intWarehouseTransferID_Inserted);
                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
                        runOnUiThread(() -> blnSavingStockTransfer = false);
                    }
                }
            }).start();

        } else {
            // The action opens the picker for the source label while its tag is 0, and for the
            // destination label otherwise.
            uiHelper.snackBarLong(lstStockDetails, getString(R.string.please_select_salesman),
                    R.string.select_now,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getFromWarehouseIDSelected() == 0)
                                chooseWarehouse(labFromWarehouse);
                            else
                                chooseWarehouse(labToWarehouse);
                        }
                    });
        }
    }

    public void btnCloseInvoice_Click(View v) {
        confirmCloseActivity();
    }

    /**
     * Only a non-empty row list brings up the confirmation. On either path the logout receiver is
     * unregistered right before finish, matching its registration in onCreate.
     */
    void confirmCloseActivity() {
        boolean blnDisplayConfirmDialog = false;

        if (arrStockDetails.size() > 0)
            blnDisplayConfirmDialog = true;

        if (blnDisplayConfirmDialog) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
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

    /**
     * Reads every warehouse from clsWarehouse.selectAllWarehouses into a pick list. The chosen
     * name goes to the label text and its WarehouseID string to the tag, which the getters parse.
     * Cancel leaves the label unchanged, and exceptions are only printed, so a failure shows no
     * dialog.
     */
    private void chooseWarehouse(final TextView labelOutput) {
        try {
            Cursor c = clsWarehouse.selectAllWarehouses(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The names array is sized from the cursor count, and index i fills it in cursor
            // order. A list position maps to the same index in arrWarehouses.
            String[] items = new String[c.getCount()];
            final ArrayList<HashMap<String, String>> arrWarehouses = new ArrayList<>();

            HashMap<String, String> mapWarehouse;
            int i = 0;

            while (c.moveToNext()) {
                mapWarehouse = new HashMap<>();

                mapWarehouse.put("WarehouseID", databaseHelper.getStringFromCursorByColumnName(c, "WarehouseID"));
                mapWarehouse.put("WarehouseName", databaseHelper.getStringFromCursorByColumnName(c, "WarehouseName"));
                arrWarehouses.add(mapWarehouse);

                items[i] = databaseHelper.getStringFromCursorByColumnName(c, "WarehouseName");
                i++;
            }

            builder.setTitle(R.string.choose_warehouse)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            labelOutput.setText(arrWarehouses.get(which).get("WarehouseName"));
                            labelOutput.setTag(arrWarehouses.get(which).get("WarehouseID"));
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null);
            builder.setCancelable(false);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // setOptionalIconsVisible shows item icons in the overflow menu; the cast expects the menu
        // passed in to be the AppCompat MenuBuilder.
        getMenuInflater().inflate(R.menu.menu_warehouse_transfer, menu);
        ((MenuBuilder) menu).setOptionalIconsVisible(true);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-rows check as the close button.
        confirmCloseActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the Up arrow included, is handled as a close request, and true marks it
        // as consumed.
        confirmCloseActivity();
        return true;
    }


}
