/*
 * Lets the user add a new item or edit an existing one, with a name, cost and sale prices, a
 * currency and a category. onCreate fills the currency and category spinners from local database
 * cursors before any edit data is loaded, because editItem maps stored IDs back to spinner
 * positions through the same backing lists. The blnIsNewItem and intItemTableID fields decide
 * whether saveItemThread inserts or updates, and clearAllFields puts both back into new-item mode.
 * Closing, going back and the action bar all go through the same unsaved-data check, and a logout
 * broadcast finishes the screen.
 */
package com.talbedor.mobilepos;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemsActivity extends AppCompatActivity {

    UIHelper uiHelper;

    EditText txtItemName ;
    EditText txtCostPrice ;
    EditText txtSalePrice ;
    Spinner cboCurrencyIem;
    Spinner cboItemCategory;

    /**
     * Backing rows for the two spinners, with every value stored as a string; list index equals
     * spinner position, which the getSelected methods rely on.
     */
    ArrayList<HashMap<String, String>> arrCurrencies;
    ArrayList<HashMap<String, String>> arrItemCategory;

    /**
     * Zero means no stored item is loaded; editItem sets it from the row, and a successful insert
     * sets it to the new row's ID.
     */
    int intItemTableID = 0;
    int intItemID = 0;
    /**
     * Chooses insert (true) or update (false) on save; only editItem sets it to false, once a row
     * is actually read.
     */
    boolean blnIsNewItem = true;

    /**
     * Finishes this screen whenever the logout broadcast arrives; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver receiverLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);
        uiHelper = new UIHelper(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtItemName = findViewById(R.id.txtItemName);
        txtCostPrice = findViewById(R.id.txtCostPrice);
        txtSalePrice = findViewById(R.id.txtSalePrice);
        cboCurrencyIem = findViewById(R.id.cboCurrencyIem);
        cboItemCategory = findViewById(R.id.cboItemCategory);

        // Both spinners must be populated before editItem runs, since editItem searches
        // arrCurrencies and arrItemCategory to pick positions.
        loadCurrencies();
        loadItemCategory();

        registerReceiver(receiverLogout, new IntentFilter(clsCommon.INTENT_FILTER_LOGOUT));

        // Edit mode needs the extra to be the string "1"; any other value, or no extra, leaves the
        // form as a blank new item.
        if (getIntent().getStringExtra("EditItem") != null){
            if (getIntent().getStringExtra("EditItem").equals("1")){
                intItemTableID = getIntent().getIntExtra("ItemTableIDToEdit",0);
                editItem(intItemTableID);
            }
        }

    }

    /**
     * Fills the form from the first row only, because the loop breaks after one pass; if the
     * cursor is empty, the fields stay unchanged and the item stays new.
     */
    void editItem(int intItemTableID){
        try {
            Cursor c = clsItem.selectItemsForEdit(this, intItemTableID);
            while (c.moveToNext()){
                this.intItemTableID = databaseHelper.getIntFromCursorByColumnName(c, "ItemTableID");
                intItemID = databaseHelper.getIntFromCursorByColumnName(c, "ItemID");
                txtItemName.setText(databaseHelper.getStringFromCursorByColumnName(c, "ItemName"));
                int intItemCategoryID = databaseHelper.getIntFromCursorByColumnName(c, "ItemCategoryID");
                // Linear search by ID: for a stored category ID 7 and list IDs "3","7","9",
                // position 1 is selected; with no match the spinner keeps its current selection.
                for (int i = 0;i<arrItemCategory.size();i++){
                    if (intItemCategoryID == Integer.parseInt(arrItemCategory.get(i).get("ItemCategoryID"))){
                        cboItemCategory.setSelection(i);
                        break;
                    }
                }
                int intSalePriceCurrencyID = databaseHelper.getIntFromCursorByColumnName(c, "SalePriceCurrencyID");
                for (int i = 0;i<arrCurrencies.size();i++){
                    if (intSalePriceCurrencyID == Integer.parseInt(arrCurrencies.get(i).get("CurrencyID"))){
                        cboCurrencyIem.setSelection(i);
                        break;
                    }
                }
                // Prices go through the shared money formatter so the text boxes show the stored
                // doubles in the app's display format.
                txtCostPrice.setText(clsCommon.getMoneyFormattedAutoDecimalPlaces(databaseHelper.getDoubleFromCursorByColumnName(c, "CostPrice")));
                txtSalePrice.setText(clsCommon.getMoneyFormattedAutoDecimalPlaces(databaseHelper.getDoubleFromCursorByColumnName(c, "SalePrice")));
                blnIsNewItem = false;
                break;
            }
            c.close();
        } catch (Exception e){
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    /**
     * Builds the currency list in cursor order, with i tracking each row's position so the
     * company's item sale currency can be preselected.
     */
    void loadCurrencies() {
        try {
            Cursor c = clsCurrency.selectAllCurrencyIDName(this);
            arrCurrencies = new ArrayList<>();

            int intCurrencyID;
            int intSpinnerIndexToSelect = -1;
            int i = -1;

            while (c.moveToNext()) {
                i++;
                intCurrencyID = databaseHelper.getIntFromCursorByColumnName(c, "CurrencyID");
                HashMap<String, String> mapCurrency = new HashMap<String, String>();
                mapCurrency.put("CurrencySymbol", databaseHelper.getStringFromCursorByColumnName(c, "CurrencySymbol"));
                mapCurrency.put("CurrencyID", Integer.toString(intCurrencyID));
                arrCurrencies.add(mapCurrency);

                // If several rows matched, the last one would win; if none match, the index stays
                // -1 and is still passed to setSelection.
                if (intCurrencyID == clsCompanyInfo.getItemSaleCurrencyID(this)) {
                    intSpinnerIndexToSelect = i;
                }

            }

            c.close();

            SpinnerAdapter adapter = new SimpleAdapter(
                    getApplicationContext(), arrCurrencies, R.layout.template_currency,
                    new String[] { "CurrencySymbol", "CurrencyID" }, new int[] {
                    R.id.labCurrencySymbol, R.id.labCurrencyID });
            cboCurrencyIem.setAdapter(adapter);
            cboCurrencyIem.setSelection(intSpinnerIndexToSelect);

        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    /**
     * Loads every category into the spinner; all three columns are read as strings and parsed back
     * to ints only when the user saves.
     */
    void loadItemCategory() {
        try {
            Cursor c = clsItemCategory.selectAllItemCategory(this);
            arrItemCategory = new ArrayList<>();

            while (c.moveToNext()) {

                HashMap<String, String> mapCategory = new HashMap<String, String>();

                mapCategory.put("ItemCategoryTableID", databaseHelper.getStringFromCursorByColumnName(c, "ItemCategoryTableID"));
                mapCategory.put("ItemCategoryID", databaseHelper.getStringFromCursorByColumnName(c, "ItemCategoryID"));
                mapCategory.put("ItemCategoryDescription", databaseHelper.getStringFromCursorByColumnName(c, "ItemCategoryDescription"));

                arrItemCategory.add(mapCategory);

            }
            c.close();

            SpinnerAdapter adapter = new SimpleAdapter(
                    getApplicationContext(), arrItemCategory, R.layout.template_item_category,
                    new String[]{"ItemCategoryTableID", "ItemCategoryID", "ItemCategoryDescription"}, new int[]{
                    R.id.labItemCategoryTableID, R.id.labItemCategoryID, R.id.labItemCategoryDescription});
            cboItemCategory.setAdapter(adapter);

            // Defaults to the first category so a selection exists on a new item whenever the
            // table has any rows.
            if (cboItemCategory.getCount() > 0) {
                cboItemCategory.setSelection(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    /**
     * True when the name is not blank or either price text is not exactly "0"; for example, a
     * price of "0.00" or an emptied price box counts as data and triggers the confirmation.
     */
    boolean checkFieldsHaveData() {

        return (!txtItemName.getText().toString().trim().equals("") ||
                !txtCostPrice.getText().toString().trim().equals("0") ||
                !txtSalePrice.getText().toString().trim().equals("0"));
    }

    /**
     * With unsaved data, clearing needs confirmation; the negative button has no listener, so it
     * only closes the dialog.
     */
    public void btnNewItem_Click(View v) {
        if (checkFieldsHaveData()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ItemsActivity.this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.unsaved_data));
            builder.setMessage(getString(R.string.confirm_clear_all_fields));
            builder.setNegativeButton(getString(R.string.no), null);
            builder.setPositiveButton(
                    getString(R.string.clear),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            clearAllFields();
                        }
                    });
            builder.show();

        } else {
            clearAllFields();
        }
    }

    /**
     * Only the name is validated before saving; the price text is handed to clsCommon.parseDouble
     * as typed.
     */
    public void btnSaveItem_Click(View v) {
        if (!validateControls()) {
            return;
        }
        saveItemThread();
    }

    /**
     * These getters index the backing lists at the spinner's current position, so each spinner
     * needs a selected row when they are called.
     */
    int getSelectedCurrencyID() {
        return Integer.parseInt(arrCurrencies.get(cboCurrencyIem.getSelectedItemPosition()).get("CurrencyID"));
    }

    int getSelectedItemCategoryTableID() {
        return Integer.parseInt(arrItemCategory.get(cboItemCategory.getSelectedItemPosition()).get("ItemCategoryTableID"));
    }

    int getSelectedItemCategoryID() {
        return Integer.parseInt(arrItemCategory.get(cboItemCategory.getSelectedItemPosition()).get("ItemCategoryID"));
    }

    /**
     * Database work runs on a new thread; widget changes are posted back with runOnUiThread or the
     * helper's UI-thread methods.
     */
    void saveItemThread() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    boolean blnIsItemSaved = false;

                    if (blnIsNewItem) {
                        // The insert's return value becomes intItemTableID, so the publish call
                        // below works on the row just created.
                        intItemTableID = clsItem.insertItem(getApplicationContext(),
                                0, txtItemName.getText().toString(), "", "",
                                clsCommon.parseDouble(txtSalePrice.getText().toString()),
                                getSelectedCurrencyID(),
                                clsCommon.parseDouble(txtCostPrice.getText().toString()),
                                getSelectedCurrencyID(), 0, 0, 0,
                                getSelectedItemCategoryTableID(), getSelectedItemCategoryID(),
                                 false, 0, "U", 1);

                        blnIsItemSaved = true;

                        // Insert and update both publish the row through the offline-data helper;
                        // the last argument is false after an insert and true after an update.
                        clsOfflineData.publishOfflineItemsThread(ItemsActivity.this, intItemTableID, false);
                    } else {
                        clsItem.updateItem(ItemsActivity.this, intItemTableID,
                                txtItemName.getText().toString(),
                                clsCommon.parseDouble(txtSalePrice.getText().toString()),
                                getSelectedCurrencyID(),
                                clsCommon.parseDouble(txtCostPrice.getText().toString()),
                                getSelectedItemCategoryTableID(),
                                getSelectedItemCategoryID());

                        blnIsItemSaved = true;

                        clsOfflineData.publishOfflineItemsThread(ItemsActivity.this, intItemTableID, true);

                    }

                    if (blnIsItemSaved) {
                        setResult(RESULT_OK);
                    }

                    // The confirmation uses txtItemName as its anchor view and is shown through
                    // the helper's UI-thread variant.
                    uiHelper.snackBarLongOnUIThread(txtItemName, getString(R.string.item_saved), 0, null);

                    // Clearing after the save puts the screen back into new-item mode, so the next
                    // save inserts instead of updating the same row again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearAllFields();
                        }
                    });

                    Thread.sleep(300);

                    uiHelper.dismissLoadingDialog();
                } catch (Exception e) {
                    // Any failure drops the table ID to zero before the error is shown.
                    intItemTableID = 0;
                    e.printStackTrace();
                    // The message ITEM_ALREADY_EXISTS is turned into a localized duplicate-name
                    // message; any other message is shown as raw text.
                    if (e.getMessage().equals("ITEM_ALREADY_EXISTS")) {
                        uiHelper.showErrorMessageDialogOnGuiThread(getString(R.string.item_already_exists));

                    } else {
                        uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
                    }
                }
            }

        }).start();
    }

    /**
     * Prices reset to "0", which is the value checkFieldsHaveData treats as empty.
     */
    void clearAllFields() {
        txtItemName.setText("");
        txtCostPrice.setText("0");
        txtSalePrice.setText("0");

        intItemTableID = 0;
        blnIsNewItem = true;
        txtItemName.requestFocus();
    }

    boolean validateControls() {

        txtItemName.setError(null);
        // The name is trimmed back into the field, so what gets saved is the trimmed name.
        txtItemName.setText(txtItemName.getText().toString().trim());

        if (txtItemName.getText().toString().equals("")
        ) {
            if (txtItemName.getText().toString().equals("")) {
                txtItemName.setError(getString(R.string.field_is_required));
            }
            return false;
        }

        return true;
    }

    public void btnCloseItem_Click(View v) {
        confirmCloseActivity();
    }

    /**
     * Asks for confirmation before closing only when checkFieldsHaveData reports data; otherwise
     * it finishes straight away.
     */
    void confirmCloseActivity() {

        boolean blnDisplayConfirmDialog = false;

        if (checkFieldsHaveData()) {
            blnDisplayConfirmDialog = true;
        }

        if (blnDisplayConfirmDialog) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ItemsActivity.this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.unsaved_data));
            builder.setMessage(getString(R.string.confirm_close_unsaved_data));
            builder.setNegativeButton(getString(R.string.no), null);
            builder.setPositiveButton(
                    getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

            builder.show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        confirmCloseActivity();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(receiverLogout);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the action bar's up arrow, goes through the close check;
        // returning true marks the selection as handled.
        confirmCloseActivity();
        return true;
    }

}
