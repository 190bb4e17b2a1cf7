/*
 * Robolectric tests that drive the app's sales screens against a running server, then check the
 * local SQLite tables and the server's own JSON answers: invoices, returns, purchases, payments,
 * vouchers, orders, clients, items and currency exchange. Each test signs in, taps a home button
 * and builds each next screen from the intent the previous one recorded. Dialogs are found as the
 * latest shown, so a step must reset or read them before the next dialog appears. The shared steps
 * at the end pick rows through the search pickers, fill line dialogs, save, and read balances and
 * single SQL values.
 */
package com.talbedor.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every test starts from a sign-in, and most assertions read what the server returned or what it
 * marked as exported, so the expected IDs and numbers depend on the data each test starts with.
 */
public class SalesJobsTest extends ServerTestBase {

    @Test
    public void accountPickerFindsByNameAccountOrPhoneAndRoutesThePick() throws Exception {
        // The remaining steps of this job act as the administrator, for whom every home button
        // checked here is available.
        MainActivity main = signIn("admin", "admin123");
        AccountPickerActivity picker = open(main, R.id.btnSaleInvoice, AccountPickerActivity.class);
        // Searching by account number and by phone number each narrows the customer list to
        // exactly one row.
        search(picker, "411100002", "Sunrise Grocery");
        search(picker, "03 444-555", "Blue Cafe");
        // Suppliers are not offered for a sale
        search(picker, "supplier", null);
        // Picking the single Corner Market row routes to the invoice screen with the picked client
        // attached.
        search(picker, "corner", "Corner Market").performItemClick(null, 0, 0);
        Intent invoice = shadowOf(picker).getNextStartedActivity();
        assertEquals(InvoiceActivity.class.getName(), invoice.getComponent().getClassName());
        assertEquals("SI", invoice.getStringExtra("InvoiceType"));
        // Corner Market is client 1, the same ID the later balance checks use.
        assertEquals(1, ((clsClient) invoice.getSerializableExtra("customer")).getClientID());
        // A paged search gives the three customers two to a page
        assertEquals(2, clsClient.searchClient(context, "", "CUST", 2, 0, null).getCount());
        assertEquals(1, clsClient.searchClient(context, "", "CUST", 2, 2, null).getCount());

        // Scanning the account number of an imported client opens its statement
        picker = open(main, R.id.btnStateOfAccount, AccountPickerActivity.class);
        // Robolectric plays a sound only when told what it holds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The end icon of the search field starts a scanner for a result; the reply below hands
        // back the scanned text under SCAN_RESULT.
        picker.findViewById(R.id.text_input_end_icon).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(picker).getNextStartedActivityForResult();
        // The scanned account number 411100003 belongs to Blue Cafe, so the statement screen opens
        // for that client.
        shadowOf(picker).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "411100003"));
        Intent statement = shadowOf(picker).getNextStartedActivity();
        assertEquals(StateOfAccountDetailsActivity.class.getName(), statement.getComponent().getClassName());
        assertEquals("Blue Cafe", ((clsClient) statement.getSerializableExtra("customer")).getClientName());
    }

    @Test
    public void saleInvoiceIsPublishedWithTheServersNumberAndRaisesTheBalance() throws Exception {
        // Corner Market is client 1, whose balance starts at zero here and becomes the invoice
        // total.
        MainActivity main = signIn("admin", "admin123");
        InvoiceActivity invoice = openInvoice(main, R.id.btnSaleInvoice, "Corner Market");
        // A negative quantity is refused with a toast.
        addLine(invoice, "Potato Chips 100g", "-2");
        assertEquals(invoice.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        ((ListView) invoice.findViewById(R.id.lstInvoiceDetails)).performItemClick(null, 0, 0);
        confirmLine("3");
        addLine(invoice, "Orange Juice 1L", "1");
        // Three chips and one juice total 4.5, which means 1 for each bag of chips and 1.5 for the
        // juice.
        assertEquals("Total: 4.5 $", ((TextView) invoice.findViewById(R.id.labInvoiceTotal)).getText().toString());
        save(invoice);

        // The invoice is marked exported only after the server accepts it, and the number it then
        // holds, 1, is the one the server gave.
        assertEquals(1, (int) sql("SELECT InvoiceNumber FROM Invoice WHERE IsExported = 1"));
        // The printable copy on the server has two rows, one for each line of the invoice.
        assertEquals(2, new JSONObject(wsSoapFunctions.selectInvoiceForMobileForPrint(context, 1, "SI")).getJSONArray("dtResultData").length());
        assertEquals(4.5, balance(1), 1e-9);
        // The lines keep the item's table ID from the picker; VAT is 11 % of the total, stored
        // apart from the company's VAT currency rate
        assertEquals(0, (int) sql("SELECT COUNT(1) FROM InvoiceDetails WHERE ItemTableID = 0"));
        // 4.5 × 0.11 = 0.495.
        assertEquals(0.495, sql("SELECT VatAmount FROM Invoice"), 1e-9);
        // The currency rate is stored apart from the VAT amount, so the two columns must not be
        // mixed up.
        assertEquals(89500, sql("SELECT VATCurrencyRate FROM Invoice"), 0);

        // An invoice saved without a date takes the current local time
        Cursor saved = clsInvoice.insertInvoice(context, "SI", false, 1, 1, "", 1, 2, 0, 89500, 11, 0.22, 2, 1, 0, 1, 89500, "Corner Market");
        assertTrue(saved.moveToNext());
        // The date must be in the form year-month-day hours:minutes:seconds, for example
        // 2024-01-31 09:05:00.
        assertTrue(saved.getString(1).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        saved.close();
    }

    @Test
    public void aClientsPriceMakesTheLineTotalAndAnEmptyCopiesCountIsRefused() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        InvoiceActivity invoice = openInvoice(main, R.id.btnSaleInvoice, "Corner Market");
        // Corner Market pays 0.45 for the water listed at 0.5, also when the line dialog is cancelled
        addLine(invoice, "Mineral Water 1.5L", null);
        // The water is listed at 0.5, but Corner Market pays 0.45, and that client price is what
        // the total shows.
        assertEquals("Total: 0.45 $", ((TextView) invoice.findViewById(R.id.labInvoiceTotal)).getText().toString());

        // Declining the payment question leads to the print dialog, which emptyCopiesIsRefused
        // then handles.
        click(save(invoice), DialogInterface.BUTTON_NEGATIVE);
        emptyCopiesIsRefused(invoice);
    }

    @Test
    public void returnsAndPurchasesMoveTheBalanceTheServersWay() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        // Sunrise Grocery keeps its account in LBP: the $1.35 wholesale price is exchanged
        InvoiceActivity ret = openInvoice(main, R.id.btnReturnSaleInvoice, "Sunrise Grocery");
        // Two juices at the $1.35 wholesale price give $2.70, and at 89500 LBP to the dollar that
        // is 241,650 LBP.
        addLine(ret, "Orange Juice 1L", "2");
        assertEquals("Total: 241,650 LBP", ((TextView) ret.findViewById(R.id.labInvoiceTotal)).getText().toString());
        save(ret);
        // Suppliers are offered on the purchase screens, though the sale picker hides them.
        InvoiceActivity purchase = openInvoice(main, R.id.btnPurchaseInvoice, "Fresh Drinks Supplier");
        addLine(purchase, "Mineral Water 1.5L", "10");
        save(purchase);
        InvoiceActivity purchaseReturn = openInvoice(main, R.id.btnReturnPurchaseInvoice, "Fresh Drinks Supplier");
        addLine(purchaseReturn, "Mineral Water 1.5L", "4");
        save(purchaseReturn);

        // A sale return lowers the customer's balance by its full LBP total, bringing client 2
        // down to -241650.
        assertEquals(-241650, balance(2), 1e-6);
        // The purchase of ten waters takes 5 from supplier 4 and the return of four gives back 2,
        // so each water counts at 0.5.
        assertEquals(-5 + 2, balance(4), 1e-9);
    }

    @Test
    public void paymentsAfterSavingPublishVouchers() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        InvoiceActivity sale = openInvoice(main, R.id.btnSaleInvoice, "Blue Cafe");
        addLine(sale, "Potato Chips 100g", "2");
        // The neutral button on the payment question goes on to a voucher question; its positive
        // button then records a receipt for the invoice.
        click(save(sale), DialogInterface.BUTTON_NEUTRAL);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The receipt voucher is published in the background, so the test waits until its row is
        // marked exported.
        waitUntil(() -> sql("SELECT COUNT(1) FROM Transactions WHERE TransactionType = 'RV' AND IsExported = 1") == 1);
        // Two chips at 1 each raised Blue Cafe's balance by 2, and the receipt paid all of it,
        // leaving 0.
        assertEquals(0, balance(3), 1e-9);

        InvoiceActivity purchase = openInvoice(main, R.id.btnPurchaseInvoice, "Snack Foods Ltd");
        addLine(purchase, "Potato Chips 100g", "10");
        // For a purchase, the positive button asks for an amount; the dialog's only view is the
        // amount field.
        click(save(purchase), DialogInterface.BUTTON_POSITIVE);
        AlertDialog amount = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(amount).getView()).setText("4");
        click(amount, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> sql("SELECT COUNT(1) FROM Transactions WHERE TransactionType = 'PV' AND IsExported = 1") == 1);
        // Ten chips bought at 1 each give -10, and paying 4 moves the supplier's balance to -6.
        assertEquals(-10 + 4, balance(5), 1e-9);
    }

    @Test
    public void receiptVoucherFromHomeIsPublished() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        AccountPickerActivity picker = open(main, R.id.btnVoucher, AccountPickerActivity.class);
        // The home voucher button reuses the account picker and sends the picked client to the
        // receipt screen.
        search(picker, "corner", "Corner Market").performItemClick(null, 0, 0);
        ReceiptActivity receipt = next(picker, ReceiptActivity.class);
        EditText txtAmount = receipt.findViewById(R.id.txtVoucherAmount);
        // A lone decimal point is not a number, so the save is refused and the field shows an
        // error.
        txtAmount.setText(".");
        receipt.btnSaveVoucher_Click(null);
        assertEquals(receipt.getString(R.string.invalid_number), txtAmount.getError().toString());
        txtAmount.setText("10");
        receipt.btnSaveVoucher_Click(null);
        waitUntil(() -> sql("SELECT COUNT(1) FROM Transactions WHERE TransactionType = 'RV' AND IsExported = 1") == 1);
        // A receipt of 10 with no invoice takes Corner Market's balance from 0 to -10.
        assertEquals(-10, balance(1), 1e-9);
        // After publishing, the screen asks whether to print, and that dialog carries the copies
        // field.
        assertEquals(receipt.getString(R.string.confirm_print_invoice), waitForDialogMessage());
        emptyCopiesIsRefused(receipt);
    }

    @Test
    public void editingTwiceLeavesOnlyTheLastLinesAndAdminDeletes() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        InvoiceActivity invoice = openInvoice(main, R.id.btnSaleInvoice, "Corner Market");
        addLine(invoice, "Potato Chips 100g", "2");
        addLine(invoice, "Orange Juice 1L", "1");
        save(invoice);

        // Invoice 1 is reopened as a statement row would open it, once both of its lines have come
        // back from the server.
        InvoiceActivity edit = openForEdit(1, 2);
        ((ListView) edit.findViewById(R.id.lstInvoiceDetails)).performItemClick(null, 0, 0);
        // The first line, the chips, is raised from 2 to 5.
        confirmLine("5");
        save(edit);
        // The edit is saved and reopened so that the second step works on the lines the server
        // kept.
        edit = openForEdit(1, 2);
        ((ListView) edit.findViewById(R.id.lstInvoiceDetails)).performItemClick(null, 1, 1);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        save(edit);

        JSONArray lines = new JSONObject(wsSoapFunctions.selectInvoiceForEditForMobile(context, 1, "SI"))
                .getJSONObject("dsResultData").getJSONArray("dtInvoiceDetails");
        // After two edits the server holds only the latest set of lines, one line rather than a
        // build-up of old ones.
        assertEquals(1, lines.length());
        assertEquals(5, lines.getJSONObject(0).getDouble("ItemQuantity"), 0);
        // Five chips at 1 each leave Corner Market's balance at 5, the juice no longer counted.
        assertEquals(5, balance(1), 1e-9);

        // After the juice was removed, the invoice has a single line to wait for.
        InvoiceActivity doomed = openForEdit(1, 1);
        shadowOf(doomed).clickMenuItem(R.id.mnuDeleteInvoice);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Deleting is confirmed and then published; the snackbar text shows when it is done, and
        // the balance returns to 0.
        waitUntil(() -> doomed.getString(R.string.invoice_deleted).equals(snackbar(doomed)));
        assertEquals(0, balance(1), 1e-9);
    }

    @Test
    public void invoiceOrderIsPublished() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        InvoiceOrderActivity order = open(main, R.id.btnInvoiceOrder, InvoiceOrderActivity.class);
        // Saving an order with no customer is refused with a dialog.
        order.btnSaveOrder_Click(null);
        assertEquals(order.getString(R.string.please_select_customer), waitForDialogMessage());
        // Scanning before a customer is chosen is refused as well, this time with a snackbar.
        order.imgAddItemByBarcode_Click(null);
        waitUntil(() -> snackbar(order) != null);
        assertEquals(order.getString(R.string.select_customer_first), snackbar(order));

        order.imgSearchClientOrder_Click(null);
        ShadowActivity.IntentForResult request = shadowOf(order).getNextStartedActivityForResult();
        // The picker is built from the request intent so that it behaves as a picker started for a
        // result, and its result intent is handed back to the order.
        AccountPickerActivity picker = Robolectric.buildActivity(AccountPickerActivity.class, request.intent).setup().get();
        search(picker, "corner", "Corner Market").performItemClick(null, 0, 0);
        shadowOf(order).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        addLine(order, "Mineral Water 1.5L", "6");
        order.imgAddItemByBarcode_Click(null);
        // Scanning C100 raises a dialog whose positive button leads to the line dialog, where the
        // quantity becomes 2.
        DeviceJobsTest.scan(order, "C100");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        confirmLine("2");
        order.btnSaveOrder_Click(null);
        // The order is published in the background; the test waits for its row to be marked
        // exported before reading the snackbar.
        waitUntil(() -> sql("SELECT COUNT(1) FROM InvoiceOrder WHERE IsExported = 1") == 1);
        assertEquals(order.getString(R.string.invoice_order_saved), snackbar(order));
        // The order's two lines are stored with the picked water as item 1 (6 pieces) and the
        // scanned item as item 3 (2 pieces).
        assertEquals(1, (int) sql("SELECT COUNT(1) FROM InvoiceOrderDetails WHERE ItemID = 1 AND ItemQuantity = 6"));
        assertEquals(1, (int) sql("SELECT COUNT(1) FROM InvoiceOrderDetails WHERE ItemID = 3 AND ItemQuantity = 2"));
    }

    @Test
    public void addedCustomerAndSupplierGetTheServersClientID() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        ManageClientsActivity supplier = open(main, R.id.btnAddSupplier, ManageClientsActivity.class);
        // Saving with no name is refused with an error on the name field.
        supplier.btnSaveCustomer_Click(null);
        assertEquals(supplier.getString(R.string.field_is_required),
                ((EditText) supplier.findViewById(R.id.txtClientName)).getError().toString());
        // Declining the question that follows opens no invoice; the supplier is still saved and
        // published.
        click(saveClient(supplier, "Bakery Supplies"), DialogInterface.BUTTON_NEGATIVE);
        // The published supplier takes the server's next ID, 6, and an account number ending in
        // it.
        assertEquals(1, (int) sql("SELECT COUNT(1) FROM Client WHERE ClientID = 6 AND AccountNumber = '401100006' AND IsExported = 1"));

        ManageClientsActivity customer = open(main, R.id.btnAddCustomer, ManageClientsActivity.class);
        // For a customer, accepting the question opens a sale invoice for the new client.
        click(saveClient(customer, "New Shop"), DialogInterface.BUTTON_POSITIVE);
        Intent invoice = shadowOf(customer).getNextStartedActivity();
        assertEquals("SI", invoice.getStringExtra("InvoiceType"));
        assertEquals(7, ((clsClient) invoice.getSerializableExtra("customer")).getClientID());
        // The customer takes ID 7 after the supplier, and its account number uses the same leading
        // part as the other customers, 41110.
        assertEquals(1, (int) sql("SELECT COUNT(1) FROM Client WHERE ClientID = 7 AND AccountNumber = '411100007' AND IsExported = 1"));
    }

    @Test
    public void invoiceForACustomerNotYetPublishedReachesTheServerWithItsClientID() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        // Port 1 reaches no server, so the new client and its invoice both stay unpublished, as
        // the IsExported check shows.
        clsPreferences.setServerParameters(context, "127.0.0.1", 1, false);
        ManageClientsActivity customer = open(main, R.id.btnAddCustomer, ManageClientsActivity.class);
        click(saveClient(customer, "New Shop"), DialogInterface.BUTTON_POSITIVE);
        InvoiceActivity invoice = next(customer, InvoiceActivity.class);
        addLine(invoice, "Potato Chips 100g", "2");
        // The invoice is saved locally against the client ID the phone gave the customer.
        save(invoice);
        assertEquals(0, (int) sql("SELECT IsExported FROM Invoice"));

        // The real port is restored before the import, so the queued data can now be published.
        clsPreferences.setServerParameters(context, "127.0.0.1", server.getPort(), false);
        // Importing offline data first publishes the waiting customer; the invoice then reaches
        // the server under the ID the server gave that customer.
        shadowOf(main).clickMenuItem(R.id.mnuImportOfflineData);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        String strImported = main.getString(R.string.import_all_customers) + ": " + main.getString(R.string.ok);
        waitUntil(() -> strImported.equals(ShadowToast.getTextOfLatestToast()));
        // The expected ClientID of 6 is the server's ID for the customer.
        assertEquals(6, (int) sql("SELECT ClientID FROM Invoice WHERE IsExported = 1"));
        // Two chips at 1 each give that customer a balance of 2 on the server.
        assertEquals(2, balance(6), 1e-9);
    }

    @Test
    public void itemsAreAddedAndEditedOnTheServerAndARefusedOneWaits() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        // The server gets a Gadget directly, so a later local Gadget clashes with it.
        wsSoapFunctions.insertItem(context, "Gadget", 1, 1, 2, 1, 1, 0, 0);
        ItemPickerActivity picker = open(main, R.id.btnItems, ItemPickerActivity.class);
        shadowOf(picker).clickMenuItem(R.id.mnuAddNewItem);
        ItemsActivity add = nextForResult(picker, ItemsActivity.class);
        saveItem(add, "Widget", "2");
        // The first item added here takes the server's ID 8 and is marked exported.
        assertEquals(1, (int) sql("SELECT COUNT(1) FROM Item WHERE ItemName = 'Widget' AND ItemID = 8 AND IsExported = 1"));
        ((EditText) add.findViewById(R.id.txtItemName)).setText("Widget");
        // A name already in the local table is refused before anything is sent.
        add.btnSaveItem_Click(null);
        assertEquals(add.getString(R.string.item_already_exists), waitForDialogMessage());
        // The server already has a Gadget: it refuses, and the item waits to be published
        saveItem(add, "Gadget", "3");
        assertEquals(0, (int) sql("SELECT IsExported FROM Item WHERE ItemName = 'Gadget'"));

        // Searching by description clears the barcode field first, so the list holds only the
        // Widget.
        search(picker, R.id.txtSearchItemDescription, "widget", "Widget").performItemClick(null, 0, 0);
        // The negative button of the item dialog opens the item for editing, filled with its saved
        // name.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        ItemsActivity edit = nextForResult(picker, ItemsActivity.class);
        assertEquals("Widget", ((EditText) edit.findViewById(R.id.txtItemName)).getText().toString());
        saveItem(edit, "Widget XL", "2.5");
        assertEquals(1, (int) sql("SELECT COUNT(1) FROM Item WHERE ItemName = 'Widget XL' AND IsExported = 1"));
        JSONArray items = new JSONObject(wsSoapFunctions.selectItemInfoForMobileApp(context)).getJSONArray("dtResultData");
        // The edited item is taken from the end of the server's list, where the test expects the
        // newest item to be.
        JSONObject widget = items.getJSONObject(items.length() - 1);
        assertEquals("Widget XL", widget.getString("ItemName"));
        // The server holds the new price, 2.5, and not the 2 the item was added with.
        assertEquals(2.5, widget.getDouble("SalePrice"), 0);
        // The barcode field finds the water by its code.
        search(picker, R.id.txtSearchItem, "6001001", "Mineral Water 1.5L");

        // Syncing an item the server already sent, its name unchanged, updates its row
        clsItem.insertItem(context, 1, "Mineral Water 1.5L", "6001001", "W150", 0.6, 1, 0.3, 1, 0.45, 0.4, 0, 0, 1, true, 1, "U", 1);
        assertEquals(0.6, sql("SELECT SalePrice FROM Item WHERE ItemID = 1"), 0);
    }

    @Test
    public void exchangeGoesThroughTheDefaultCurrencyBothWays() throws Exception {
        // Currency 1, the dollar, is inserted as the default; the LBP rate of 89500 carries the
        // multiply sign.
        clsCurrency.insertCurrency(context, 1, "$", 1, 1, "/");
        clsCurrency.insertCurrency(context, 2, "LBP", 89500, 0, "*");
        // 2 $ × 89500 = 179000 LBP, and dividing by the same rate brings 179000 LBP back to 2 $.
        assertEquals(179000, clsCommon.exchangeMoneyAmountByCurrency(context, 2, 1, 2), 1e-6);
        assertEquals(2, clsCommon.exchangeMoneyAmountByCurrency(context, 179000, 2, 1), 1e-9);
        // 1 EUR is 1.1 $: the default divides into it, and the way back multiplies
        clsCurrency.insertCurrency(context, 3, "EUR", 1.1, 0, "/");
        // 2.2 EUR × 1.1 = 2.42 $; the overload in clsCurrency, given an extra 0, gives the same
        // result.
        assertEquals(2.42, clsCommon.exchangeMoneyAmountByCurrency(context, 2.2, 3, 1), 1e-9);
        assertEquals(2.42, clsCurrency.exchangeMoneyAmountByCurrency(context, 2.2, 3, 1, 0), 1e-9);
        // Going from EUR to LBP passes through the dollar: 2.42 $ × 89500 = 216590 LBP, and
        // dividing both ways gets back to 2.2.
        assertEquals(216590, clsCommon.exchangeMoneyAmountByCurrency(context, 2.2, 3, 2), 1e-6);
        assertEquals(2.2, clsCommon.exchangeMoneyAmountByCurrency(context, 216590, 2, 3), 1e-9);
    }

    // ------------------------------------------------------------------ steps shared by the jobs

    private static <T extends Activity> T open(MainActivity main, int button, Class<T> type) {
        // The click only records the started intent, so next builds the target screen from it.
        main.findViewById(button).performClick();
        return next(main, type);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The check fails the test when a tap routes to a different screen than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup creates, starts and resumes the screen, so its views and listeners are ready to
        // use.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T nextForResult(Activity from, Class<T> type) {
        // Unlike next, the class of the started screen is not checked here.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Types into a search field (clearing the picker's other field), presses the keyboard's search
     * key, and waits for the list to start with this row (no rows for null).
     */
    private static ListView search(Activity screen, int field, String text, String firstRow) throws Exception {
        // Only the account picker uses this field; the two fields of the item picker are told
        // apart below.
        boolean blnAccounts = field == R.id.txtSearchAccountDescription;
        if (!blnAccounts) {
            ((EditText) screen.findViewById(field == R.id.txtSearchItem ? R.id.txtSearchItemDescription : R.id.txtSearchItem)).setText("");
        }
        EditText txtSearch = screen.findViewById(field);
        txtSearch.setText(text);
        txtSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = screen.findViewById(blnAccounts ? R.id.lstSearchAccounts : R.id.lstSearchItems);
        String strKey = blnAccounts ? "ClientName" : "ItemName";
        // The wait ends only when the list holds exactly one row with this name, or none for null;
        // the search text must therefore match a single row.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == (firstRow == null ? 0 : 1)
                && (firstRow == null || firstRow.equals(((Map<?, ?>) list.getAdapter().getItem(0)).get(strKey))));
        // The count is checked again once the wait is over, so a list that never settled still
        // fails the test.
        assertEquals(firstRow == null ? 0 : 1, list.getAdapter().getCount());
        return list;
    }

    private static ListView search(AccountPickerActivity picker, String text, String firstRow) throws Exception {
        return search(picker, R.id.txtSearchAccountDescription, text, firstRow);
    }

    private static InvoiceActivity openInvoice(MainActivity main, int button, String account) throws Exception {
        AccountPickerActivity picker = open(main, button, AccountPickerActivity.class);
        // The account name serves as both the query and the row expected, so the name must be
        // unique.
        search(picker, account, account).performItemClick(null, 0, 0);
        return next(picker, InvoiceActivity.class);
    }

    /** As a statement row opens an invoice, once its lines have loaded from the server. */
    private static InvoiceActivity openForEdit(int number, int lines) throws Exception {
        // The extras mark the screen as editing a sale invoice with this number.
        Intent intent = new Intent().putExtra("EditInvoice", "1").putExtra("InvoiceNumber", number).putExtra("InvoiceType", "SI");
        InvoiceActivity edit = Robolectric.buildActivity(InvoiceActivity.class, intent).setup().get();
        ListView list = edit.findViewById(R.id.lstInvoiceDetails);
        // Lines load from the server in the background, so the count tells when the screen is
        // ready.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == lines);
        return edit;
    }

    /** Picks an item through the item picker and confirms the line dialog with this quantity (cancels it for null). */
    private static void addLine(Activity screen, String item, String quantity) throws Exception {
        // Any screen that is not an invoice is cast to an order screen; these are the two screens
        // callers pass.
        if (screen instanceof InvoiceActivity) {
            ((InvoiceActivity) screen).imgAddInvoiceItemBySearch_Click(null);
        } else {
            ((InvoiceOrderActivity) screen).imgAddOrderItemBySearch_Click(null);
        }
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        ItemPickerActivity picker = Robolectric.buildActivity(ItemPickerActivity.class, request.intent).setup().get();
        search(picker, R.id.txtSearchItemDescription, item, item).performItemClick(null, 0, 0);
        // The picker's result intent is delivered to the invoice or order as if the picker had
        // finished.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        if (quantity == null)
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        else
            confirmLine(quantity);
    }

    /** Empties the copies field of the print dialog now showing and taps Print. */
    private static void emptyCopiesIsRefused(Activity screen) {
        // The copies field is the first field found in the dialog.
        AlertDialog print = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(shadowOf(print).getView(), fields);
        fields.get(0).setText("");
        click(print, DialogInterface.BUTTON_POSITIVE);
        // The refusal is checked from the toast, so the dialog is left open.
        assertEquals(screen.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
    }

    /** The line dialog holds the price field, then the quantity field. */
    private static void confirmLine(String quantity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(shadowOf(dialog).getView(), fields);
        // Only the quantity is changed, so the line keeps the price the dialog shows.
        fields.get(1).setText(quantity);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** A dialog button's listener runs from the main looper, after the click. */
    private static void click(AlertDialog dialog, int button) {
        // Without running the main looper, work the listener posts would not happen before the
        // next assertion.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectEditTexts(View view, List<EditText> fields) {
        // The walk goes depth first in child order, which gives the field order the callers index
        // by.
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /** Saves and returns the payment question that follows every save. */
    private static AlertDialog save(InvoiceActivity invoice) throws Exception {
        // Clearing earlier dialogs ensures the latest dialog after the save is the payment
        // question and not a leftover.
        ShadowAlertDialog.reset();
        invoice.btnSaveInvoice_Click(null);
        // The payment question comes after the save, and callers choose what follows by pressing
        // one of its buttons.
        assertEquals(invoice.getString(R.string.confirm_open_voucher_after_invoice), waitForDialogMessage());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Saves a client and returns the "open a new invoice?" question. */
    private static AlertDialog saveClient(ManageClientsActivity screen, String name) throws Exception {
        ((EditText) screen.findViewById(R.id.txtClientName)).setText(name);
        ((EditText) screen.findViewById(R.id.txtClientPhoneNumber)).setText("03 123 456");
        // Resetting here keeps the dialog returned below from being an earlier one.
        ShadowAlertDialog.reset();
        screen.btnSaveCustomer_Click(null);
        // The question comes only after the client is saved, so callers can read the new client's
        // row straight away.
        assertEquals(screen.getString(R.string.confirm_open_new_invoice), waitForDialogMessage());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Saves an item and waits until the screen clears, which it does after publishing. */
    private static void saveItem(ItemsActivity screen, String name, String salePrice) throws Exception {
        EditText txtItemName = screen.findViewById(R.id.txtItemName);
        txtItemName.setText(name);
        ((EditText) screen.findViewById(R.id.txtCostPrice)).setText("1");
        ((EditText) screen.findViewById(R.id.txtSalePrice)).setText(salePrice);
        screen.btnSaveItem_Click(null);
        // An empty name field signals that saving is done, both when the server accepted the item
        // and when it refused it.
        waitUntil(() -> txtItemName.getText().length() == 0);
        assertEquals(screen.getString(R.string.item_saved), snackbar(screen));
    }

    private static String snackbar(Activity screen) {
        // There is no snackbar view until one has been shown, so null means none yet.
        TextView text = screen.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private double balance(int clientID) throws Exception {
        // The balance is asked of the server, not read from the phone's tables.
        return new JSONObject(wsSoapFunctions.getClientBalance(context, clientID)).getDouble("clientBalance");
    }

    private double sql(String query) {
        // Each query gets its own connection, closed even when the query throws; counts and IDs
        // come back as doubles, and callers cast them to int.
        conSqLite con = new conSqLite(context);
        try {
            return con.selectDouble(query);
        } finally {
            con.close();
        }
    }
}
