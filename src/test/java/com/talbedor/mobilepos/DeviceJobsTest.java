package com.talbedor.mobilepos;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dantsu.escposprinter.EscPosPrinterSize;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.google.zxing.client.android.Intents;
import com.karumi.dexter.DexterActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.UUID;

/**
 * The jobs that reach devices, on Robolectric's: a paired Bluetooth printer whose RFCOMM socket is
 * read back, zxing's scan results, the beeps, storage and the document picker, the location
 * provider, and the intents sent to maps and the phone. Native graphics draw the printed text.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceJobsTest extends ServerTestBase {

    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter adapter;
    private BluetoothDevice printer;
    private BluetoothSocket socket;
    private PipedInputStream paper;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void pairPrinter() throws Exception {
        shadowOf((Application) context).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Receipt Printer");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        shadowOf(adapter).setEnabled(true);
        newSocket();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The printer's next RFCOMM socket: a device gives a new one for each connection. */
    private void newSocket() throws IOException {
        ShadowBluetoothDevice.reset();
        socket = printer.createRfcommSocketToServiceRecord(SPP);
        paper = new PipedInputStream(1 << 21);
        shadowOf(socket).setOutputStream(new PipedOutputStream(paper));
    }

    /** The bytes that reached the printer, once the app has closed the connection. */
    private String printed() throws Exception {
        waitUntil(() -> !socket.isConnected() && available() > 0);
        return new String(paper.readNBytes(paper.available()), StandardCharsets.ISO_8859_1);
    }

    private int available() {
        try {
            return paper.available();
        } catch (IOException e) {
            return 0;
        }
    }

    /** How often the printed bytes hold the line's image as the app renders it (72 mm at 203 dpi). */
    private static int times(String strPrinted, String strLine) {
        String strHex = PrinterTextParserImg.bitmapToHexadecimalString(new EscPosPrinterSize(203, 72f, 48) {},
                clsPrinterFunctions.createTextBitmap(strLine));
        String strImage = new String(HexFormat.of().parseHex(strHex), StandardCharsets.ISO_8859_1);
        return strPrinted.split(Pattern.quote(strImage), -1).length - 1;
    }

    private static String snackbarText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Opens the account picker from a home button, searches the name and taps the first row. */
    private static Intent pickAccount(MainActivity main, int intButtonID, String strName) throws Exception {
        main.findViewById(intButtonID).performClick();
        AccountPickerActivity picker = Robolectric.buildActivity(AccountPickerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText txtSearch = picker.findViewById(R.id.txtSearchAccountDescription);
        txtSearch.setText(strName);
        txtSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView lstAccounts = picker.findViewById(R.id.lstSearchAccounts);
        waitUntil(() -> lstAccounts.getCount() == 1);
        shadowOf(lstAccounts).performItemClick(0);
        return shadowOf(picker).getNextStartedActivity();
    }

    /** The screen or app a menu item of the activity starts. */
    private static Intent shortcut(Activity activity, int intMenuItemID) {
        shadowOf(activity).clickMenuItem(intMenuItemID);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** zxing's scanner screen, started by IntentIntegrator for its request code. */
    private static Intent scanIntent(Activity activity) {
        assertEquals(IntentIntegrator.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), screen(scan));
        return scan;
    }

    /** zxing's scanner, which the screen has just started, reads this code. */
    static void scan(Activity activity, String strCode) {
        shadowOf(activity).receiveResult(scanIntent(activity), Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, strCode).putExtra(Intents.Scan.RESULT_FORMAT, "CODE_128"));
    }

    /** The sound resource of the last beep, which must be playing. */
    private int lastBeep() {
        ShadowMediaPlayer beep = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, beep.getState());
        return beep.getSourceResId();
    }

    /** Waits for the app's next dialog (after the ones already seen) and returns it. */
    private static AlertDialog nextDialog() throws Exception {
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a dialog button; the dialog hands the tap to its listener through the main looper. */
    private static void click(AlertDialog dialog, int intButton) {
        dialog.getButton(intButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(MainActivity.MENU_SETTINGS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user's answer to the app's request: Dexter's screen opens and the user allows it all. */
    private void allowOnDexterScreen(Activity activity, String... permissions) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), screen(request));
        assertNotNull(context.getPackageManager().resolveActivity(request, 0));
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        assertArrayEquals(permissions, asked.requestedPermissions);
        shadowOf((Application) context).grantPermissions(permissions);
        dexter.onRequestPermissionsResult(asked.requestCode, permissions, new int[permissions.length]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dexter.isFinishing());
    }

    @Test
    public void settingsListPairedPrintersAndSaveTheChosenOne() throws Exception {
        shadowOf(adapter).setEnabled(false);
        shadowOf((Application) context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        MainActivity main = SessionTest.signInAsSysadmin();
        openSettings(main);
        main.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals(main.getString(R.string.please_select_a_device), snackbarText(main));

        main.findViewById(R.id.btnToggleBluetoothStatus).performClick();
        allowOnDexterScreen(main, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(adapter.isEnabled());
        TextView labDevice = main.findViewById(R.id.labSelectedDeviceMACAddress);
        assertEquals("Receipt Printer", labDevice.getText().toString());
        main.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals(main.getString(R.string.parameters_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("00:11:22:33:44:55", clsPreferences.getPrinterMacAddress(context));
        assertEquals("Receipt Printer", clsPreferences.getPrinterDeviceName(context));

        main.findViewById(R.id.btnToggleBluetoothStatus).performClick();
        assertFalse(adapter.isEnabled());
        main.findViewById(R.id.btnListPairedDevices).performClick();
        assertEquals(main.getString(R.string.turn_bluetooth_on), snackbarText(main));
    }

    @Test
    @Config(shadows = ShadowBluetoothTurningOn.class)
    public void bluetoothToggleListsThePrintersOnceBluetoothHasTurnedOn() throws Exception {
        shadowOf(adapter).setEnabled(false);
        MainActivity main = SessionTest.signInAsSysadmin();
        openSettings(main);
        main.findViewById(R.id.btnToggleBluetoothStatus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothAdapter.STATE_TURNING_ON, adapter.getState());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Receipt Printer", ((TextView) main.findViewById(R.id.labSelectedDeviceMACAddress)).getText().toString());
    }

    @Test
    public void testPrintSendsTextBarcodeAndQrCode() throws Exception {
        MainActivity main = SessionTest.signInAsSysadmin();
        openSettings(main);
        main.findViewById(R.id.btnTestPrinter).performClick();
        String strPrinted = printed();
        assertTrue(strPrinted.startsWith("\u001B7\u0007\u00FF\u0002\u001B@\u001Bt\u0016"));
        assertEquals(1, times(strPrinted, "Thank you for your service."));
        assertTrue(strPrinted.contains("\u001Ba\u0000Left aligned line\n\u001Ba\u0001Center aligned line\n"));
        assertTrue(strPrinted.contains("\u001Dk\u0049\u000C{B0123456789\n"));
        assertTrue(strPrinted.contains("1P0If you can see this code this means you can see well ;)\u001D(k\u0003\u00001Q0"));
    }

    @Test
    public void savedInvoicePrintsItsCopiesAndReprintsFromTheServer() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class,
                pickAccount(main, R.id.btnSaleInvoice, "Corner")).setup().get();
        invoice.imgAddInvoiceItemBySearch_Click(null);
        Intent pickItem = shadowOf(invoice).getNextStartedActivityForResult().intent;
        ItemPickerActivity items = Robolectric.buildActivity(ItemPickerActivity.class, pickItem).setup().get();
        ListView lstItems = items.findViewById(R.id.lstSearchItems);
        waitUntil(() -> lstItems.getCount() > 0);
        shadowOf(lstItems).performItemClick(0);
        String strItem = shadowOf(items).getResultIntent().getStringExtra("ItemNameSelected");
        shadowOf(invoice).receiveResult(pickItem, Activity.RESULT_OK, shadowOf(items).getResultIntent());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The balance asked for after saving is still on its way when the print asks again
        slowBalanceReplies(6000);
        invoice.btnSaveInvoice_Click(null);
        click(nextDialog(), DialogInterface.BUTTON_NEGATIVE);
        slowBalanceReplies(1000);

        AlertDialog print = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup copies = (ViewGroup) ((ViewGroup) shadowOf(print).getView()).getChildAt(2);
        assertEquals("+", ((TextView) copies.getChildAt(2)).getText().toString());
        copies.getChildAt(2).performClick();
        click(print, DialogInterface.BUTTON_POSITIVE);
        String strCopies = printed();
        assertEquals(2, times(strCopies, strItem));
        // The balance printed is the server's, with this invoice
        String strBalance = clsCommon.getMoneyFormattedAutoDecimalPlaces(
                new JSONObject(wsSoapFunctions.getClientBalance(context, 1)).getDouble("clientBalance"));
        assertEquals(2, times(strCopies, String.format("%s: %s $ (%s)", invoice.getString(R.string.balance),
                strBalance, invoice.getString(R.string.debit))));

        shadowOf(invoice).clickMenuItem(R.id.mnuInvoicePrintCurrentInvoice);
        String strNotFound = invoice.getString(R.string.no_transactions_found);
        waitUntil(() -> strNotFound.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(strNotFound, ShadowToast.getTextOfLatestToast());
        newSocket();
        shadowOf(invoice).clickMenuItem(R.id.mnuInvoicePrintLastInvoice);
        click(nextDialog(), DialogInterface.BUTTON_POSITIVE);
        String strPrinted = printed();
        assertEquals(1, times(strPrinted, invoice.getString(R.string.invoice_number) + " # 1"));
        assertEquals(1, times(strPrinted, strItem));

        DailySalesSummaryActivity sales = Robolectric.buildActivity(DailySalesSummaryActivity.class).setup().get();
        ((CheckBox) sales.findViewById(R.id.chkGetInvoiceDetails)).setChecked(true);
        sales.btnGetDailySalesSummary_Click(null);
        ListView lstSales = sales.findViewById(R.id.lstSalesSummaryDetails);
        waitUntil(() -> lstSales.getCount() > 0);
        newSocket();
        sales.btnPrintSalesSummary_Click(null);
        assertEquals(1, times(printed(), sales.getString(R.string.item_name) + ": " + strItem));
    }

    @Test
    public void receiptStatementAndCashSummaryPrintTheirLines() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        main.findViewById(R.id.btnCashSummary).performClick();
        DailyCashSummaryActivity cash = Robolectric.buildActivity(DailyCashSummaryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        cash.btnPrintCashSummary_Click(null);
        waitUntil(() -> snackbarText(cash) != null);
        assertEquals(cash.getString(R.string.nothing_to_print), snackbarText(cash));

        ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class,
                pickAccount(main, R.id.btnVoucher, "Corner")).setup().get();
        ((EditText) receipt.findViewById(R.id.txtVoucherAmount)).setText("100");
        slowBalanceReplies(4000);
        receipt.btnSaveVoucher_Click(null);
        click(nextDialog(), DialogInterface.BUTTON_POSITIVE);
        String strReceipt = printed();
        assertEquals(1, times(strReceipt, receipt.getString(R.string.payment_amount) + ": 100 $\n"));
        // The new balance, with this voucher, although the server answered late
        assertEquals(1, times(strReceipt, String.format("%s: %s $ (%s)\n", receipt.getString(R.string.balance),
                clsCommon.getMoneyFormattedAutoDecimalPlaces(-100), receipt.getString(R.string.credit))));

        shadowOf(receipt).clickMenuItem(R.id.mnuReceiptStateOfAccount);
        StateOfAccountDetailsActivity statement = Robolectric.buildActivity(StateOfAccountDetailsActivity.class,
                shadowOf(receipt).getNextStartedActivity()).setup().get();
        ListView lstStatement = statement.findViewById(R.id.lstStateOfAccountDetails);
        waitUntil(() -> lstStatement.getCount() > 1);
        newSocket();
        statement.findViewById(R.id.fabPrintStateOfAccount).performClick();
        assertEquals(1, times(printed(), statement.getString(R.string.customer) + ": Corner Market"));

        ((CheckBox) cash.findViewById(R.id.chkGetTransactionsDetails)).setChecked(true);
        cash.btnGetCashSummary_Click(null);
        ListView lstCash = cash.findViewById(R.id.lstCashSummaryDetails);
        waitUntil(() -> lstCash.getCount() > 0);
        newSocket();
        cash.btnPrintCashSummary_Click(null);
        assertEquals(1, times(printed(), "Corner Market"));

        // The printer goes off after its set-up command: the summary's error shows and the connection is closed.
        newSocket();
        paper = new PipedInputStream(1 << 21);
        shadowOf(socket).setOutputStream(new PipedOutputStream(paper) {
            boolean blnSetUp;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (blnSetUp)
                    throw new IOException("Printer is off");
                blnSetUp = true;
                super.write(b, off, len);
            }
        });
        ShadowAlertDialog.reset();
        cash.btnPrintCashSummary_Click(null);
        waitForDialogMessage();
        assertFalse(socket.isConnected());
    }

    @Test
    public void printLastReceiptReprintsTheCustomersLastVoucherAsTheServerKeepsIt() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        ReceiptActivity none = Robolectric.buildActivity(ReceiptActivity.class,
                pickAccount(main, R.id.btnVoucher, "Sunrise")).setup().get();
        shadowOf(none).clickMenuItem(R.id.mnuReceiptPrintLastReceipt);
        String strNotFound = none.getString(R.string.no_transactions_found);
        waitUntil(() -> strNotFound.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(strNotFound, ShadowToast.getTextOfLatestToast());

        wsSoapFunctions.insertTransaction(context, 0, "RV", "2025-01-02 10:00:00", 1, "411100001", "Corner Market", 40f, 1, 1, 1);
        wsSoapFunctions.insertTransaction(context, 0, "RV", "2025-01-03 11:30:00", 1, "411100001", "Corner Market", 450000f, 89500, 2, 1);
        ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class,
                pickAccount(main, R.id.btnVoucher, "Corner")).setup().get();
        shadowOf(receipt).clickMenuItem(R.id.mnuReceiptPrintLastReceipt);
        click(nextDialog(), DialogInterface.BUTTON_POSITIVE);
        String strPrinted = printed();
        assertEquals(1, times(strPrinted, receipt.getString(R.string.payment_amount) + ": 450,000 LBP\n"));
        assertEquals(1, times(strPrinted, receipt.getString(R.string.date) + ": 2025-01-03 11:30:00\n"));
    }

    @Test
    public void aLostConnectionTurnsTheReceiptsBalanceIntoTapToRetry() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class,
                pickAccount(main, R.id.btnVoucher, "Corner")).setup().get();
        TextView labCustomer = receipt.findViewById(R.id.labCustomerInfo);
        waitUntil(() -> labCustomer.getText().toString().contains(receipt.getString(R.string.tap_to_update)));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(labCustomer.getText().toString().contains(receipt.getString(R.string.tap_to_retry)));
    }

    @Test
    public void databaseIsBackedUpClearedAndRestoredFromThePickedFile() throws Exception {
        shadowOf((Application) context).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = SessionTest.signInAsSysadmin();
        clsTransactions.insertTransaction(context, "RV", "2025-01-02 10:00:00", 1, 100, 1, 1, 0, 1, 0);
        openSettings(main);
        main.findViewById(R.id.btnBackupDatabase).performClick();
        allowOnDexterScreen(main, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("Database exported", ShadowToast.getTextOfLatestToast());
        File[] backups = new File(Environment.getExternalStorageDirectory(), "Database_Backup").listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().matches("EasyBill_DB_V75_\\d{2}-\\d{2}-\\d{4}_\\d{2}-\\d{2}-\\d{2}\\.db"));
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("EasyBill_DB").toPath()),
                Files.readAllBytes(backups[0].toPath()));

        main.findViewById(R.id.labSettings).performLongClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("All transactions cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, clsTransactions.selectTransactionsForPublish(context, 0).getCount());

        main.findViewById(R.id.btnRestoreDatabase).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backups[0])));
        assertEquals(main.getString(R.string.database_restored_successfully), waitForDialogMessage());
        assertEquals(1, clsTransactions.selectTransactionsForPublish(context, 0).getCount());

        // A backup from before Transactions had ClientTableID is upgraded when next opened
        SQLiteDatabase older = SQLiteDatabase.openDatabase(backups[0].getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        older.execSQL("ALTER TABLE Transactions DROP COLUMN ClientTableID");
        older.setVersion(74);
        older.close();
        main.findViewById(R.id.btnRestoreDatabase).performClick();
        picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backups[0])));
        assertEquals(1, clsTransactions.selectTransactionsForPublish(context, 0).getCount());
    }

    @Test
    public void scannedAccountCodeOpensItsStatementAndAnUnknownOneBeepsTwice() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        main.findViewById(R.id.btnStateOfAccount).performClick();
        AccountPickerActivity picker = Robolectric.buildActivity(AccountPickerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View scanIcon = picker.findViewById(com.google.android.material.R.id.text_input_end_icon);

        scanIcon.performClick();
        scan(picker, "999999");
        assertEquals(R.raw.beep_twice, lastBeep());
        assertNull(shadowOf(picker).getNextStartedActivity());

        scanIcon.performClick();
        scan(picker, "411100001");
        assertEquals(R.raw.barcode_beep, lastBeep());
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(StateOfAccountDetailsActivity.class.getName(), screen(next));
        assertEquals("Corner Market", ((clsClient) next.getSerializableExtra("customer")).getClientName());
    }

    @Test
    public void scannedItemBarcodeShowsTheItemsDetails() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        main.findViewById(R.id.btnItems).performClick();
        ItemPickerActivity items = Robolectric.buildActivity(ItemPickerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(items).clickMenuItem(R.id.mnuScanItemBarcode);
        scan(items, "6001001");
        assertEquals(R.raw.barcode_beep, lastBeep());
        ViewGroup details = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(((TextView) details.getChildAt(0)).getText().toString()
                .startsWith("Item: Mineral Water 1.5L\nCode: W150\nBarcode: 6001001"));
    }

    @Test
    public void scannedItemsAreCountedAndAnUnknownCodeBeepsTwice() throws Exception {
        InventoryActivity inventory = ReportJobsTest.fromHome(signIn("admin", "admin123"), R.id.btnInventory, InventoryActivity.class);
        inventory.imgAddInvoiceItemByBarcode_Click(null);
        scan(inventory, "999999");
        assertEquals(R.raw.beep_twice, lastBeep());
        assertEquals(inventory.getString(R.string.item_barcode_not_found) + ":\n999999", waitForDialogMessage());

        inventory.imgAddInvoiceItemByBarcode_Click(null);
        scan(inventory, "6001001");
        assertEquals(R.raw.barcode_beep, lastBeep());
        AlertDialog quantity = ShadowAlertDialog.getLatestAlertDialog();
        ReportJobsTest.views(quantity.getWindow().getDecorView(), EditText.class).get(0).setText("3");
        click(quantity, DialogInterface.BUTTON_POSITIVE);
        scan(inventory, "J100");
        ReportJobsTest.finishQuantity("2");
        assertEquals(asList("6001001", "6001002"), ReportJobsTest.column(inventory.lstInventoryDetails, "ItemCode"));
        assertEquals(asList("3", "2"), ReportJobsTest.column(inventory.lstInventoryDetails, "ItemQuantity"));

        inventory.btnSaveInventory_Click(null);
        waitUntil(() -> inventory.arrInventoryDetails.isEmpty());
        Cursor saved = clsInventory.selectInventorysNotExported(context, 0);
        assertTrue(saved.moveToFirst());
        assertEquals(5, saved.getInt(saved.getColumnIndexOrThrow("InventoryTotal")));
    }

    @Test
    public void cancellingOrLeavingTheLocationSearchStopsIt() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        main.findViewById(R.id.btnAddCustomer).performClick();
        ActivityController<ManageClientsActivity> clients = Robolectric.buildActivity(ManageClientsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        clients.get().btnGetCustomerLocation_Click(null);
        Robolectric.buildActivity(DexterActivity.class, shadowOf(clients.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gps.getLocationUpdateListeners().size());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        clients.get().btnGetCustomerLocation_Click(null);
        Robolectric.buildActivity(DexterActivity.class, shadowOf(clients.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gps.getLocationUpdateListeners().size());
        clients.pause().stop().destroy();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void newCustomersLocationComesFromTheProviderAndItsShortcutsOpen() throws Exception {
        shadowOf((Application) context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        MainActivity main = signIn("admin", "admin123");
        main.findViewById(R.id.btnAddCustomer).performClick();
        ManageClientsActivity clients = Robolectric.buildActivity(ManageClientsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        clients.btnGetCustomerLocation_Click(null);
        allowOnDexterScreen(clients, Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(33.8938);
        fix.setLongitude(35.5018);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.google.com/maps?q=33.8938,35.5018",
                ((EditText) clients.findViewById(R.id.txtGoogleMapLocationURL)).getText().toString());

        ((EditText) clients.findViewById(R.id.txtClientName)).setText("Harbour Kiosk");
        ((EditText) clients.findViewById(R.id.txtClientPhoneNumber)).setText("03123456");
        clients.btnSaveCustomer_Click(null);
        click(nextDialog(), DialogInterface.BUTTON_POSITIVE);
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class,
                shadowOf(clients).getNextStartedActivity()).setup().get();
        Intent maps = shortcut(invoice, R.id.mnuInvoiceNavigateToCustomer);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("https://www.google.com/maps?q=33.8938,35.5018", maps.getDataString());
        shadowOf(invoice).clickMenuItem(R.id.mnuInvoiceCallCustomer);
        allowOnDexterScreen(invoice, Manifest.permission.CALL_PHONE);
        Intent call = shadowOf(invoice).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:03123456", call.getDataString());
        assertEquals(StateOfAccountDetailsActivity.class.getName(),
                screen(shortcut(invoice, R.id.mnuInvoiceStateOfAccount)));
        Intent receipt = shortcut(invoice, R.id.mnuInvoiceReceipt);
        assertEquals("RV", receipt.getStringExtra("TransactionType"));
        assertEquals(StockMovementDetailsActivity.class.getName(), screen(shortcut(invoice, R.id.mnuStockMovement)));
        assertEquals(CalculatorActivity.class.getName(), screen(shortcut(invoice, R.id.mnuCalculator)));

        ReceiptActivity voucher = Robolectric.buildActivity(ReceiptActivity.class, receipt).setup().get();
        Intent saleInvoice = shortcut(voucher, R.id.mnuReceiptInvoice);
        assertEquals("SI", saleInvoice.getStringExtra("InvoiceType"));
        assertEquals("Harbour Kiosk", ((clsClient) saleInvoice.getSerializableExtra("customer")).getClientName());
    }

    @Test
    public void aPrintedLineIsARasterImageOfItsDarkDots() throws Exception {
        MainActivity main = SessionTest.signInAsSysadmin();
        clsPrinterFunctions.printText(main, "Total: 12.5 $");
        byte[] sent = printed().getBytes(StandardCharsets.ISO_8859_1);
        Bitmap text = clsPrinterFunctions.createTextBitmap("Total: 12.5 $");
        int intRows = Math.round(text.getHeight() * 576f / 600);
        // clsPrinterFunctions' set-up command, reset, code table 22, centred, then GS v 0: 72 bytes a row.
        byte[] header = {0x1B, '7', 7, (byte) 255, 2, 0x1B, '@', 0x1B, 't', 22, 0x1B, 'a', 1,
                0x1D, 'v', '0', 0, 72, 0, (byte) intRows, 0};
        assertArrayEquals(header, Arrays.copyOf(sent, header.length));
        assertEquals(header.length + 72 * intRows, sent.length);

        Bitmap dots = Bitmap.createScaledBitmap(text, 576, intRows, true);
        int intDark = 0;
        for (int y = 0; y < intRows; y++) {
            for (int x = 0; x < 576; x++) {
                int intGrey = Color.red(dots.getPixel(x, y));
                boolean blnBit = (sent[header.length + y * 72 + x / 8] & (0x80 >> (x % 8))) != 0;
                if (intGrey < 64 || intGrey > 192)
                    assertEquals(intGrey < 64, blnBit);
                intDark += intGrey < 64 ? 1 : 0;
            }
        }
        assertTrue(intDark > 100);
    }

    /** A device's adapter: enable() only starts turning Bluetooth on, and it is on when the system says so. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowBluetoothTurningOn extends ShadowBluetoothAdapter {
        private int intChecks;

        @Implementation
        protected boolean enable() {
            setState(BluetoothAdapter.STATE_TURNING_ON);
            return true;
        }

        /** While the UI thread keeps asking, nothing else runs and Bluetooth never turns on. */
        @Implementation
        protected boolean isEnabled() {
            if (getState() == BluetoothAdapter.STATE_TURNING_ON && ++intChecks > 1000)
                throw new AssertionError("the UI thread waits for Bluetooth to turn on");
            return super.isEnabled();
        }
    }
}
