/*
 * Runs the sign-in, server settings, import and logout flows against the replacement web service.
 * ServerTestBase starts that service fresh from the seed for each test, so counts such as 5
 * accounts and 6 items come straight from the seed, and one test's changes never reach another.
 * Replies arrive on worker threads, so each check after a request goes through waitUntil or
 * waitForDialogMessage.
 */
package com.talbedor.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebServiceSessionTest extends ServerTestBase {

    @Test
    public void serverParametersAreTestedAndSaved() throws Exception {
        ServerParametersActivity screen = Robolectric.buildActivity(ServerParametersActivity.class).setup().get();
        EditText txtServerAddress = screen.findViewById(R.id.txtServerAddress);
        EditText txtServerPort = screen.findViewById(R.id.txtServerPort);
        txtServerAddress.setText("");
        screen.btnSaveServerParameters_Click(null);
        // The empty-address error is compared with a literal text, not a string resource.
        assertEquals("Missing field", txtServerAddress.getError().toString());

        txtServerAddress.setText("127.0.0.1");
        txtServerPort.setText(String.valueOf(server.getPort()));
        ((CheckBox) screen.findViewById(R.id.chkUseSSL)).setChecked(false);
        screen.btnTestTCPSocketServer_Click(null);
        assertEquals("Connected to SERVER", waitForDialogMessage());
        // Clearing the shown dialogs keeps waitForDialogMessage from returning the TCP test's
        // dialog at once.
        ShadowAlertDialog.reset();
        screen.btnTestWebServerServer_Click(null);
        String strMessage = waitForDialogMessage();
        assertTrue(strMessage, strMessage.startsWith(screen.getString(R.string.connected_to_webservice_with_response))
                && strMessage.contains(screen.getString(R.string.test_from_mobile_app)));

        clsPreferences.setServerParameters(context, "", 80, true);
        screen.btnSaveServerParameters_Click(null);
        assertEquals("127.0.0.1", clsPreferences.getServerAddress(context));
        assertEquals(server.getPort(), clsPreferences.getServerPort(context));
        assertFalse(clsPreferences.getUseSSL(context));
    }

    @Test
    public void signInImportsTheDataAndOpensHome() throws Exception {
        MainActivity main = signIn("rep", "rep123");
        assertEquals("Demo Trading Co. (rep)", main.getSupportActionBar().getTitle().toString());
        // The local database holds the seed's 5 clients and 6 items right after sign-in, so the
        // sign-in flow imports the data before home opens.
        assertEquals(5, clsClient.getAccountsCount(context));
        assertEquals(6, clsItem.getItemsCount(context));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSaleInvoice).getVisibility());
        // This user lacks notes and purchase invoices, unlike sysadmin in SessionTest.
        assertEquals(View.GONE, main.findViewById(R.id.btnNotes).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnPurchaseInvoice).getVisibility());
    }

    @Test
    public void refusedSignInsSayWhy() throws Exception {
        SessionTest.typeLogin("admin", "wrong");
        assertEquals(context.getString(R.string.invalid_login), waitForDialogMessage());
        // Each refusal shows its own dialog, so the first is cleared before the second is awaited.
        ShadowAlertDialog.reset();
        SessionTest.typeLogin("olduser", "old123");
        assertEquals(context.getString(R.string.user_inactive), waitForDialogMessage());
        // An empty password fails form validation on the spot, so no request is made and nothing
        // needs waiting for.
        LoginActivity login = SessionTest.typeLogin("admin", "");
        assertEquals(context.getString(R.string.field_is_required),
                ((EditText) login.findViewById(R.id.txtUserPassword)).getError().toString());
    }

    @Test
    public void importAgainBringsTheServersChanges() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        // The client is added directly on the server, so the local count stays 5 until the import
        // runs and brings it to 6.
        wsSoapFunctions.insertClient(context, "CUST", "New Shop", 1, "", "01234", "", "", "", 1, "SalePrice");
        shadowOf(main).clickMenuItem(R.id.mnuImportOfflineData);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> clsClient.getAccountsCount(context) == 6);
        // waitUntil returns at its 20 s limit without failing, so this assertion is what catches
        // an import that never finished.
        assertEquals(6, clsClient.getAccountsCount(context));
    }

    @Test
    public void logoutReturnsToTheLoginScreen() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        shadowOf(main).clickMenuItem(R.id.mnuLogout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(clsUser.getIsUserLoggedIn(context));
        assertTrue(main.isFinishing());
    }
}
