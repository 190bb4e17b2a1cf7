/*
 * Server-backed Robolectric tests of the statement, PDF export, sales, cash and stock summaries,
 * warehouse transfers, inventory, item browser, notes and calculator screens. Each test first
 * publishes invoices and receipts to the test server through wsSoapFunctions, as the app itself
 * would. It then signs in, opens screens from the home activity with fromHome and open, drives
 * them with clicks, and asserts on list columns, dialogs, toasts and snackbars. Much of the work
 * runs off the main thread, so tests poll with waitUntil and idle the main looper before
 * asserting. ShadowPdfDocument stands in for the native PDF engine in the tests that export
 * documents.
 */
package com.talbedor.mobilepos;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The statement, PDF, summary, stock, notes and calculator jobs, from the home screen. */
public class ReportJobsTest extends ServerTestBase {

    @Test
    public void statementRunsTheBalanceFromTheBroughtForwardRowBetweenTwoDates() throws Exception {
        // Item price is 0.5, so the amounts are 100 on Jan 10, 25 on Feb 20 and 10 on Mar 1, with
        // a receipt of 40 on Feb 5.
        publishInvoice("SI", 1, "2024-01-10", 200);
        publishReceipt(1, "2024-02-05", 40);
        publishInvoice("SI", 1, "2024-02-20", 50);
        publishInvoice("SI", 1, "2024-03-01", 20);
        StateOfAccountDetailsActivity soa = openStatement(signIn("admin", "admin123"));
        ListView lst = soa.lstStateOfAccountDetails;
        assertEquals(asList("SI", "RV", "SI", "SI", "BALANCE"), column(lst, "TransactionType"));

        soa.findViewById(R.id.fabFilterDateRange).performClick();
        idle();
        Dialog range = ((DateRangeDialogFragment) soa.getSupportFragmentManager().findFragmentByTag("date_range")).getDialog();
        List<DatePicker> pickers = views(range.getWindow().getDecorView(), DatePicker.class);
        // DatePicker months are zero-based, so month 1 is February and the range is Feb 1 to Feb
        // 29, 2024.
        pickers.get(0).updateDate(2024, 1, 1);
        pickers.get(1).updateDate(2024, 1, 29);
        ((androidx.appcompat.app.AlertDialog) range).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The brought-forward row replaces the first row only once the filtered statement has
        // reloaded.
        waitUntil(() -> "BFB".equals(column(lst, "TransactionType").get(0)));
        assertEquals(asList("BFB", "RV", "SI", "BALANCE"), column(lst, "TransactionType"));
        // Trace: Jan's 100 becomes the brought-forward row. The receipt gives -40, the Feb 20 sale
        // +25, and the Mar 1 sale falls outside the range.
        assertEquals(asList("100 $", "-40 $", "25 $", "85 $"), column(lst, "TransactionAmount"));
        // Running balance: 100, then 100 - 40 = 60, then 60 + 25 = 85, and the closing BALANCE row
        // repeats 85.
        assertEquals(asList("100 $", "60 $", "85 $", "85 $"), column(lst, "TransactionBalanceByLine"));
        assertEquals(soa.getString(R.string.old_balance), column(lst, "TransactionAmountText").get(0));
        // The brought-forward amount is drawn in bold, checked on a freshly built row view.
        TextView bfb = lst.getAdapter().getView(0, null, lst).findViewById(R.id.labTransactionAmount);
        assertEquals(Typeface.defaultFromStyle(Typeface.BOLD), bfb.getTypeface());
    }

    @Test
    public void statementRowsOpenTheInvoiceAndDeleteAReceiptOnlyWithTheEditPaymentRight() throws Exception {
        int intInvoiceNumber = publishInvoice("SI", 1, "2024-01-10", 200);
        publishReceipt(1, "2024-02-05", 40);
        StateOfAccountDetailsActivity soa = openStatement(signIn("rep", "rep123"));
        tapRow(soa.lstStateOfAccountDetails, "TransactionType", "RV");
        idle();
        // The rep account lacks the right, so tapping the receipt only shows a snackbar and
        // deletes nothing.
        assertEquals(soa.getString(R.string.not_allowed_to_delete_transaction), snackbar(soa));

        StateOfAccountDetailsActivity admin = openStatement(signIn("admin", "admin123"));
        ListView lst = admin.lstStateOfAccountDetails;
        tapRow(lst, "TransactionType", "SI");
        // The admin tapping an invoice row opens it for edit, as assertOpensInvoiceForEdit checks.
        assertOpensInvoiceForEdit(shadowOf(admin).getNextStartedActivity(), intInvoiceNumber);
        tapRow(lst, "TransactionType", "RV");
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After the confirmed delete, the list reloads to the invoice and the balance row.
        waitUntil(() -> column(lst, "TransactionType").size() == 2);
        assertEquals(asList("SI", "BALANCE"), column(lst, "TransactionType"));
        assertEquals(admin.getString(R.string.transaction_deleted), snackbar(admin));
    }

    @Test
    public void deletingAReceiptAlreadyGoneFromTheServerShowsItsErrorWithoutTheWaitDialog() throws Exception {
        publishReceipt(1, "2024-02-05", 40);
        StateOfAccountDetailsActivity soa = openStatement(signIn("admin", "admin123"));
        // The statement's own loading dialog must be gone, or the loadingShows checks below could
        // match the wrong dialog.
        waitUntil(() -> !loadingShows(soa.getString(R.string.loading_state_of_account)));
        ListView lst = soa.lstStateOfAccountDetails;
        String strNumber = (String) column(lst, "TransactionNumber").get(column(lst, "TransactionType").indexOf("RV"));
        // The receipt is deleted on the server behind the screen's back, so the screen's own
        // delete hits a missing transaction.
        wsSoapFunctions.deleteTransactionForMobile(context, Integer.parseInt(strNumber), "RV");
        tapRow(lst, "TransactionType", "RV");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog is already held in a local. Clearing the latest-dialog record means
        // later lookups see only dialogs shown after this point.
        ShadowAlertDialog.reset();
        String strDeleting = soa.getString(R.string.please_wait_while_deleting_invoice);
        // The server answers once the wait dialog is on screen, as a network reply comes after it.
        synchronized (ReflectionHelpers.getField(server, "operations")) {
            confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
            // While the lock is held, the wait dialog must appear. Leaving the block releases the
            // server to answer.
            waitUntil(() -> loadingShows(strDeleting));
        }
        assertEquals("TRANSACTION_NOT_FOUND", waitForDialogMessage());
        // After the error, the wait dialog must have been dismissed.
        assertFalse(loadingShows(strDeleting));
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void statementPdfIsWrittenUnderTheCacheAndSharedThroughTheFileProvider() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        // Port 1 makes the statement load fail, leaving an empty statement to export.
        clsPreferences.setServerParameters(context, "127.0.0.1", 1, false);
        StateOfAccountDetailsActivity empty = openStatement(main);
        empty.findViewById(R.id.fabExportPdf).performClick();
        idle();
        // Exporting an empty statement only shows a snackbar.
        assertEquals(empty.getString(R.string.pdf_nothing_to_export), snackbar(empty));

        // openStatement's wait ends on any non-progress alert dialog, so the stale error dialog
        // must be cleared before the next statement opens.
        ShadowAlertDialog.reset();
        clsPreferences.setServerParameters(context, "127.0.0.1", server.getPort(), false);
        StateOfAccountDetailsActivity soa = openStatement(main);
        soa.findViewById(R.id.fabExportPdf).performClick();
        waitUntil(() -> shadowOf(soa).peekNextStartedActivity() != null);
        // The started activity is a chooser, and the real share intent rides inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(soa).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        File[] pdfs = new File(context.getCacheDir(), "pdf").listFiles();
        assertEquals(context.getPackageName() + ".fileprovider", uri.getAuthority());
        // The shared URI points at the file written under the cache's pdf folder through the app's
        // file provider.
        assertEquals(pdfs[0].getName(), uri.getLastPathSegment());
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void invoicePdfGoesToDownloadsAndWhatsAppMissingIsReported() throws Exception {
        publishInvoice("SI", 1, "2024-01-10", 4);
        StateOfAccountDetailsActivity soa = openStatement(signIn("admin", "admin123"));
        tapRow(soa.lstStateOfAccountDetails, "TransactionType", "SI");
        InvoiceActivity invoice = open(InvoiceActivity.class, shadowOf(soa).getNextStartedActivity());
        waitUntil(() -> invoice.lstInvoiceDetails.getAdapter() != null);
        shadowOf(invoice).clickMenuItem(R.id.mnuInvoicePrintCurrentInvoice);
        // The print menu asks for confirmation before writing anything.
        assertEquals(invoice.getString(R.string.confirm_print_invoice), waitForDialogMessage());

        ShadowContentResolver resolver = shadowOf(invoice.getContentResolver());
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The insert into Downloads will get id 1, so the stream registered for .../1 receives the
        // PDF bytes.
        resolver.setNextDatabaseIdForInserts(1);
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), pdf);
        // The neutral button writes the PDF and then tries to open a chat, which fails while the
        // chat app is absent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> ShadowToast.showedToast(invoice.getString(R.string.whatsapp_not_available)));
        assertTrue(ShadowToast.showedToast(invoice.getString(R.string.whatsapp_not_available)));
        // Once WhatsApp is installed, a chat opens on the customer's number with nothing typed
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(context.getPackageManager()).installPackage(whatsapp);
        clsCommon.openWhatsappConversation(invoice, "03111222");
        Intent chat = shadowOf(invoice).getNextStartedActivity();
        // The customer's local number comes back rewritten into the form expected here, with
        // nothing typed into the chat.
        assertEquals("9613111222@s.whatsapp.net", chat.getStringExtra("jid"));
        assertEquals("", chat.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(ShadowToast.showedToast("PDF saved: Download/MobilePOS/Corner Market_INV_1.pdf"));
        // The header comes from ShadowPdfDocument's nativeWriteTo.
        assertEquals("%PDF", pdf.toString("US-ASCII").substring(0, 4));
    }

    @Test
    public void salesSummaryTotalsOneUsersDaysAndAnAdminOpensASale() throws Exception {
        // User 1 has sales of 50 on May 10 and returns of 10 on May 11 (20 × 0.5), plus a receipt
        // of 30. User 2's sale and user 1's May 12 sale must be left out.
        int intSale = publishInvoice("SI", 1, "2024-05-10", 100);
        publishInvoice("RS", 1, "2024-05-11", 20);
        publishReceipt(1, "2024-05-11", 30);
        publishInvoice("SI", 2, "2024-05-10", 40);
        publishInvoice("SI", 1, "2024-05-12", 14);
        DailySalesSummaryActivity sales = fromHome(signIn("admin", "admin123"), R.id.btnSalesSummary, DailySalesSummaryActivity.class);
        // The range is May 10 to 11, and only user 1 is selected, so the totals are 50, 10 and 30.
        pickDaysOfMay2024(sales, 10, 11);
        selectUser(sales.cboUser, "1");
        ((CheckBox) sales.findViewById(R.id.chkGetInvoiceDetails)).setChecked(true);
        sales.btnGetDailySalesSummary_Click(null);
        waitUntil(() -> sales.lstSalesSummaryDetails.getAdapter() != null);
        assertEquals(String.format("%s $: 50\n%s $: 10\n%s $: 30\n", sales.getString(R.string.total_sales),
                sales.getString(R.string.total_return), sales.getString(R.string.total_payments)), sales.labSalesSummary.getText().toString());
        assertEquals(asList("SI", "RS"), column(sales.lstSalesSummaryDetails, "InvoiceType"));
        // showedLoading counts the dialog even though it has already closed.
        assertTrue(showedLoading(sales.getString(R.string.getting_daily_sales)));
        tapRow(sales.lstSalesSummaryDetails, "InvoiceType", "SI");
        assertOpensInvoiceForEdit(shadowOf(sales).getNextStartedActivity(), intSale);
    }

    @Test
    public void cashSummaryTotalsOneUsersReceiptsOfTheDays() throws Exception {
        // Only user 1's receipts on May 10 and 11 count: 30 + 12.5 = 42.5. User 2's 100 and the
        // May 12 receipt fall outside.
        publishReceipt(1, "2024-05-10", 30);
        publishReceipt(1, "2024-05-11", 12.5f);
        publishReceipt(2, "2024-05-10", 100);
        publishReceipt(1, "2024-05-12", 7);
        DailyCashSummaryActivity cash = fromHome(signIn("admin", "admin123"), R.id.btnCashSummary, DailyCashSummaryActivity.class);
        pickDaysOfMay2024(cash, 10, 11);
        selectUser(cash.cboUser, "1");
        ((CheckBox) cash.findViewById(R.id.chkGetTransactionsDetails)).setChecked(true);
        cash.btnGetCashSummary_Click(null);
        waitUntil(() -> cash.lstCashSummaryDetails.getAdapter() != null);
        assertEquals(cash.getString(R.string.total_cash) + " $: 42.5\n", cash.labCashSummary.getText().toString());
        // The two rows are the two matching receipts.
        assertEquals(2, cash.lstCashSummaryDetails.getCount());
        assertTrue(showedLoading(cash.getString(R.string.getting_cash_summary)));
    }

    @Test
    public void stockMovementSummaryAndItemDetailsShowTheSaleAndTheTransfer() throws Exception {
        // Selling 3 and then moving 2 between warehouses gives QuantityOut 3 + 2 = 5 and
        // QuantityIN 2.
        publishInvoice("SI", 1, "", 3);
        wsSoapFunctions.insertWarehouseTransfer(context, "", 1, 2, "[{\"ItemID\":1,\"ItemQuantity\":2}]");
        MainActivity main = signIn("admin", "admin123");
        StockMovementSummaryActivity summary = fromHome(main, R.id.btnStockMovementSummary, StockMovementSummaryActivity.class);
        summary.btnGetStockSummary_Click(null);
        waitUntil(() -> summary.lstStockMovement.getAdapter() != null);
        assertEquals(asList("Mineral Water 1.5L"), column(summary.lstStockMovement, "ItemName"));
        Map<String, String> row = summary.arrStockMovement.get(0);
        assertEquals(asList("2", "5", "195"), asList(row.get("QuantityIN"), row.get("QuantityOut"), row.get("TotalItemQuantity")));

        StockMovementDetailsActivity details = fromHome(main, R.id.btnStockMovementDetails, StockMovementDetailsActivity.class);
        pickItem(details, "Mineral Water 1.5L");
        waitUntil(() -> details.lstStockMovement.getAdapter() != null);
        // The details list the quantity step by step: 197 after the sale, then 195 after the
        // transfer out.
        assertEquals(asList("", "Sale", "Transfer out", "Transfer in"), column(details.lstStockMovement, "InvoiceTypeText"));
        assertEquals(asList("195", "197", "195", "52"), column(details.lstStockMovement, "CurrentQuantity"));
    }

    @Test
    public void warehouseTransferNeedsBothWarehousesAndMovesTheServersStock() throws Exception {
        WarehouseTransferActivity transfer = fromHome(signIn("admin", "admin123"), R.id.btnWarehouseTransfer, WarehouseTransferActivity.class);
        transfer.imgAddInvoiceItemBySearch_Click(null);
        pickItem(transfer, "Mineral Water 1.5L");
        // The quantity dialog's neutral button adds the item, here 2 of item 1.
        finishQuantity("2");
        transfer.imgAddInvoiceItemByBarcode_Click(null);
        // Item 2 is added by barcode through DeviceJobsTest's scanner helper.
        DeviceJobsTest.scan(transfer, "6001002");
        finishQuantity("1");
        assertEquals(asList("1", "2"), column(transfer.lstStockDetails, "ItemID"));
        transfer.btnSaveStockTransfer_Click(null);
        idle();
        // Saving with no destination warehouse is refused with a snackbar.
        assertEquals(transfer.getString(R.string.please_select_salesman), snackbar(transfer));

        transfer.btnToWarehouse_Click(null);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The destination is picked by label in the chooser list.
        chooser.clickOnItem(asList(chooser.getItems()).indexOf("Van 1"));
        transfer.btnSaveStockTransfer_Click(null);
        // Saving clears the screen's list and leaves no transfer waiting for export, which shows
        // it reached the server.
        waitUntil(() -> transfer.arrStockDetails.isEmpty()
                && clsWarehouseTransfer.selectWarehouseTransferNotExported(context, 0).getCount() == 0);
        JSONArray moves = new JSONObject(wsSoapFunctions.selectStockMovementDetailsForMobile(context, 1, 0, 0, "", ""))
                .getJSONObject("dsResultData").getJSONArray("dtStockMovementDetails");
        assertEquals(198, moves.getJSONObject(0).getInt("CurrentQuantity"));
        assertEquals(52, moves.getJSONObject(1).getInt("CurrentQuantity"));
    }

    @Test
    public void aTransferEditedToAThousandIsSavedOnceThoughSaveIsTappedTwice() throws Exception {
        WarehouseTransferActivity transfer = fromHome(signIn("admin", "admin123"), R.id.btnWarehouseTransfer, WarehouseTransferActivity.class);
        transfer.imgAddInvoiceItemBySearch_Click(null);
        pickItem(transfer, "Mineral Water 1.5L");
        finishQuantity("2");
        tapRow(transfer.lstStockDetails, "ItemID", "1");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog's first EditText holds the quantity.
        views(edit.getWindow().getDecorView(), EditText.class).get(0).setText("1000");
        edit.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The quantity is shown with a thousands separator.
        assertEquals(asList("1,000"), column(transfer.lstStockDetails, "ItemQuantity"));
        transfer.btnToWarehouse_Click(null);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        chooser.clickOnItem(asList(chooser.getItems()).indexOf("Van 1"));

        transfer.btnSaveStockTransfer_Click(null);
        // The second tap comes straight after the first, before the save has finished.
        transfer.btnSaveStockTransfer_Click(null);
        waitUntil(() -> transfer.arrStockDetails.isEmpty()
                && clsWarehouseTransfer.selectWarehouseTransferNotExported(context, 0).getCount() == 0);
        JSONArray moves = new JSONObject(wsSoapFunctions.selectStockMovementDetailsForMobile(context, 1, 0, 0, "", ""))
                .getJSONObject("dsResultData").getJSONArray("dtStockMovementDetails");
        // Two moves, not four, shows that the transfer was saved only once.
        assertEquals(2, moves.length());
        assertEquals(asList(-800, 1050), asList(moves.getJSONObject(0).getInt("CurrentQuantity"),
                moves.getJSONObject(1).getInt("CurrentQuantity")));
    }

    @Test
    public void inventoryCountIsSavedLocallyAndPublishedAtTheNextImport() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        InventoryActivity inventory = fromHome(main, R.id.btnInventory, InventoryActivity.class);
        inventory.findViewById(R.id.imgAddInvoiceItem).performClick();
        pickItem(inventory, "Orange Juice 1L");
        // An empty quantity raises an error dialog and adds nothing to the count.
        finishQuantity("");
        assertEquals(inventory.getString(R.string.error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(inventory.arrInventoryDetails.isEmpty());
        inventory.findViewById(R.id.imgAddInvoiceItem).performClick();
        pickItem(inventory, "Orange Juice 1L");
        finishQuantity("5");
        // A count of 5 makes the total line read 5.
        assertEquals(inventory.getString(R.string.total) + ": 5", inventory.labInvoiceTotal.getText().toString());
        inventory.btnSaveInventory_Click(null);
        waitUntil(() -> inventory.arrInventoryDetails.isEmpty());
        assertEquals(inventory.getString(R.string.inventory_saved), snackbar(inventory));
        // The count is stored locally and marked as not yet exported.
        assertEquals(1, clsInventory.selectInventorysNotExported(context, 0).getCount());

        shadowOf(main).clickMenuItem(R.id.mnuImportOfflineData);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming the offline-data import publishes the stored count, leaving none unexported.
        waitUntil(() -> clsInventory.selectInventorysNotExported(context, 0).getCount() == 0);
        assertEquals(0, clsInventory.selectInventorysNotExported(context, 0).getCount());
    }

    @Test
    public void itemsBrowserListsAndSearchesTheItemsAndShowsAnAdminTheDetails() throws Exception {
        ItemPickerActivity items = fromHome(signIn("admin", "admin123"), R.id.btnItems, ItemPickerActivity.class);
        // The unfiltered browser lists six items.
        waitUntil(() -> items.lstSearchItems.getCount() == 6);
        items.txtSearchItemDescription.setText("juice");
        // Advancing the main looper's clock by 300 ms lets a search that the screen posts with a
        // delay of up to that long run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil(() -> items.lstSearchItems.getCount() == 1);
        assertEquals(asList("1.5 $"), column(items.lstSearchItems, "SalePriceFormatted"));
        tapRow(items.lstSearchItems, "ItemName", "Orange Juice 1L");
        // An admin tapping an item gets a details dialog. Its first TextView holds the item and
        // barcode lines.
        String strDetails = views(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), TextView.class).get(0).getText().toString();
        assertTrue(strDetails, strDetails.contains("Item: Orange Juice 1L") && strDetails.contains("Barcode: 6001002"));
    }

    @Test
    public void notesAreCreatedSearchedEditedAndDeleted() throws Exception {
        NotesActivity notes = fromHome(SessionTest.signInAsSysadmin(), R.id.btnNotes, NotesActivity.class);
        notes.fabNewNote_Click(null);
        NotesDetailsActivity note = openNote(notes);
        EditText title = note.findViewById(R.id.txtNotesTitle);
        note.fabSaveNotes_Click(null);
        // Saving with an empty title marks the title field as required.
        assertEquals(note.getString(R.string.field_is_required), title.getError().toString());
        shadowOf(note).clickMenuItem(R.id.mnuNotesDeleteNoteDetails);
        // Deleting a note that was never saved only shows a message.
        assertEquals(note.getString(R.string.note_not_saved_yet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        title.setText("Visit");
        ((EditText) note.findViewById(R.id.txtNotesDetails)).setText("Call back Monday");
        note.fabSaveNotes_Click(null);
        idle();
        assertEquals(note.getString(R.string.note_saved), snackbar(note));
        closeNote(notes);
        notes.txtNotesTitleSearch.setText("monday");
        // "monday" matches a note titled Visit whose details hold "Monday", so the search looks at
        // the details too and ignores case.
        assertEquals(asList("Visit"), column(notes.lstNotes, "NotesTitle"));
        notes.txtNotesTitleSearch.setText("tuesday");
        assertEquals(0, notes.lstNotes.getCount());
        notes.txtNotesTitleSearch.setText("");
        // Clearing the search shows the whole list again, so the note can be tapped.
        tapRow(notes.lstNotes, "NotesTitle", "Visit");
        note = openNote(notes);
        ((EditText) note.findViewById(R.id.txtNotesTitle)).setText("Visit shop");
        // Save-and-close keeps the new title, which the next tap looks up.
        shadowOf(note).clickMenuItem(R.id.mnuNotesSaveAndCloseNoteDetails);
        closeNote(notes);
        tapRow(notes.lstNotes, "NotesTitle", "Visit shop");
        note = openNote(notes);
        shadowOf(note).clickMenuItem(R.id.mnuNotesDeleteNoteDetails);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the delete closes the note screen.
        assertTrue(note.isFinishing());
        closeNote(notes);
        assertEquals(0, notes.lstNotes.getCount());
    }

    @Test
    public void calculatorHonoursPrecedenceAndPercentCopiesAndRefusesDivisionByZero() {
        CalculatorActivity calc = fromHome(SessionTest.signInAsSysadmin(), R.id.btnCalculator, CalculatorActivity.class);
        press(calc, "2", "+", "3", "*", "4");
        calc.btnEquals_Click(null);
        // Precedence: 3 × 4 = 12 is done first, then 2 + 12 = 14.
        assertEquals("14", calc.txtResult.getText().toString());
        calc.txtResult.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A long press copies the result to the clipboard and shows a toast.
        assertEquals("14", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.showedToast(calc.getString(R.string.calc_result_copied)));

        press(calc, "2", "0", "0", "+", "1", "0");
        calc.btnPercent_Click(null);
        calc.btnEquals_Click(null);
        // Percent turns 10 into 10% of 200 = 20, so equals gives 200 + 20 = 220.
        assertEquals("220", calc.txtResult.getText().toString());
        press(calc, "5", "/", "0");
        calc.btnEquals_Click(null);
        // Division by zero shows a message instead of a number.
        assertEquals(calc.getString(R.string.calc_error_divide_by_zero), calc.txtResult.getText().toString());
    }

    /** Publishes an invoice of item 1 at 0.5 for Corner Market as clsOfflineData does; returns its number. */
    int publishInvoice(String strType, int intUserID, String strDate, double dblQuantity) throws Exception {
        // The line total is quantity times the price of 0.5, for example 200 × 0.5 = 100.
        double dblTotal = dblQuantity * 0.5;
        String strDetails = new JSONArray().put(new JSONObject().put("ItemID", 1).put("ItemQuantity", dblQuantity)
                .put("ItemPrice", 0.5).put("ItemTotal", dblTotal)).toString();
        // The number is read from the server's JSON reply. User and date decide which summaries
        // and ranges the invoice falls into.
        return new JSONObject(wsSoapFunctions.insertInvoiceForMobileApp(context, strType, "", false, "Corner Market", 1, "411100001",
                strDate, 1, dblTotal, 0, 1, 0, 0, dblTotal, intUserID, "", 0, 1, strDetails, 0, "", "")).getInt("invoiceNumber");
    }

    /**
     * Posts an RV receipt for Corner Market under the given user and date.
     */
    void publishReceipt(int intUserID, String strDate, float fltAmount) throws Exception {
        wsSoapFunctions.insertTransaction(context, 0, "RV", strDate, 1, "411100001", "Corner Market", fltAmount, 1, 1, intUserID);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Creates, starts and resumes the activity with the given intent, then returns it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T fromHome(MainActivity main, int intButtonID, Class<T> type) {
        // Clicking a home button starts a screen. getNextStartedActivity takes that intent from
        // the queue, and open builds the screen from it.
        main.findViewById(intButtonID).performClick();
        return open(type, shadowOf(main).getNextStartedActivity());
    }

    /** Home, state of account, Corner Market; waits until the statement shows or fails. */
    static StateOfAccountDetailsActivity openStatement(MainActivity main) throws InterruptedException {
        // The account picker is opened from home. Tapping Corner Market starts the statement for
        // that account.
        AccountPickerActivity picker = fromHome(main, R.id.btnStateOfAccount, AccountPickerActivity.class);
        tapRow(picker.findViewById(R.id.lstSearchAccounts), "ClientName", "Corner Market");
        StateOfAccountDetailsActivity soa = open(StateOfAccountDetailsActivity.class, shadowOf(picker).getNextStartedActivity());
        // The && binds tighter than the ||, so the wait ends when the list has an adapter, or when
        // the latest alert dialog exists and is not a progress dialog.
        waitUntil(() -> soa.lstStateOfAccountDetails.getAdapter() != null || ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return soa;
    }

    static void assertOpensInvoiceForEdit(Intent intent, int intInvoiceNumber) {
        assertEquals(InvoiceActivity.class.getName(), intent.getComponent().getClassName());
        // The invoice must open in edit mode, with its type and number passed as extras.
        assertEquals(asList("1", "SI", intInvoiceNumber), asList(intent.getStringExtra("EditInvoice"),
                intent.getStringExtra("InvoiceType"), intent.getIntExtra("InvoiceNumber", 0)));
    }

    static void pickDaysOfMay2024(Activity screen, int intFromDay, int intToDay) {
        // Both the from and the to button open a date dialog in turn. The looper is idled after OK
        // so the date is set before the next button is clicked.
        for (int id : new int[] {R.id.btnFromDate, R.id.btnToDate}) {
            screen.findViewById(id).performClick();
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Month 4 is May, because DatePicker months are zero-based.
            dialog.updateDate(2024, 4, id == R.id.btnFromDate ? intFromDay : intToDay);
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    static void selectUser(Spinner cboUser, String strUserID) {
        // Each row is a map compared by its UserID string. The last matching row wins, and with no
        // match the selection stays as it was.
        for (int i = 0; i < cboUser.getCount(); i++)
            if (strUserID.equals(((Map<?, ?>) cboUser.getItemAtPosition(i)).get("UserID")))
                cboUser.setSelection(i);
    }

    static boolean showedLoading(String strMessage) {
        // Matches any progress dialog with this message that was ever shown, even one already
        // closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && strMessage.equals(((ShadowProgressDialog) Shadow.extract(dialog)).getMessage().toString()))
                return true;
        return false;
    }

    static boolean loadingShows(String strMessage) {
        // Unlike showedLoading, this matches only a progress dialog with this message that is on
        // screen now.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing()
                    && strMessage.equals(((ShadowProgressDialog) Shadow.extract(dialog)).getMessage().toString()))
                return true;
        return false;
    }

    static void pickItem(Activity screen, String strItemName) throws InterruptedException {
        // The screen must already have started the item picker for a result. Its request is taken,
        // and the picker's result is handed back to the screen.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        ItemPickerActivity picker = open(ItemPickerActivity.class, request.intent);
        tapRow(picker.lstSearchItems, "ItemName", strItemName);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    static void finishQuantity(String strQuantity) {
        // The latest alert dialog is expected to be the quantity dialog. Its first EditText gets
        // the text, and the neutral button confirms.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(strQuantity);
        dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
    }

    static NotesDetailsActivity openNote(NotesActivity notes) {
        // Only peeks at the request, so closeNote can later take the same request.
        return open(NotesDetailsActivity.class, shadowOf(notes).peekNextStartedActivityForResult().intent);
    }

    static void closeNote(NotesActivity notes) {
        // Takes the request openNote left in place and hands the notes screen a canceled result
        // with no data.
        shadowOf(notes).receiveResult(shadowOf(notes).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    static void press(Activity screen, String... tags) {
        for (String tag : tags)
            screen.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapRow(ListView lst, String strKey, String strValue) throws InterruptedException {
        // Waits until the value appears in the column, then clicks that row by position, with the
        // position also used as the row id.
        waitUntil(() -> column(lst, strKey).contains(strValue));
        int i = column(lst, strKey).indexOf(strValue);
        assertTrue(strValue, i >= 0);
        lst.performItemClick(null, i, i);
    }

    static List<Object> column(ListView lst, String strKey) {
        List<Object> values = new ArrayList<>();
        // While the list has no adapter, this returns an empty list, so polling predicates can
        // call it before the screen has loaded.
        for (int i = 0; lst.getAdapter() != null && i < lst.getAdapter().getCount(); i++)
            values.add(((Map<?, ?>) lst.getAdapter().getItem(i)).get(strKey));
        return values;
    }

    static String snackbar(Activity screen) {
        TextView text = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null while no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first search: the root comes before its children, so get(0) is the first match in
        // layout order.
        if (type.isInstance(root))
            found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** Robolectric has no PDF engine: pages draw on a plain canvas, the document writes only a header. */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        @Implementation
        protected long nativeCreateDocument() {
            // A fixed handle. The other shadowed methods ignore the document argument.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int l, int t, int r, int b) {
            // Returns a real Canvas's native wrapper, so page drawing goes to a working canvas.
            return ReflectionHelpers.getField(new Canvas(), "mNativeCanvasWrapper");
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // Only the header is written, enough for the "%PDF" check on the saved bytes.
            out.write("%PDF-1.7\n".getBytes("US-ASCII"));
        }
    }
}
