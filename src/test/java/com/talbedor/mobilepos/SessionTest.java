/*
 * Drives the sign-in screens under Robolectric with no web service. typeLogin fills and submits
 * the login form, and signInAsSysadmin builds on it to reach the home screen. The tests check the
 * splash hand-off, form validation, the home buttons and the settings menu. WebServiceSessionTest
 * and ServerTestBase.signIn also use typeLogin and then wait for the server's reply themselves.
 */
package com.talbedor.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Calls the click handler directly with a null view, so the handler must not use its argument.
     * The activity is returned without running the main looper, so anything the click posts is
     * left for the caller to run.
     */
    static LoginActivity typeLogin(String strUserName, String strPassword) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUserName)).setText(strUserName);
        ((EditText) login.findViewById(R.id.txtUserPassword)).setText(strPassword);
        login.btnLogin_Click(null);
        return login;
    }

    static MainActivity signInAsSysadmin() {
        // The password is built from the device's current date in dMyyyy form, so the expected
        // value changes from day to day.
        LoginActivity login = typeLogin("sysadmin",
                "sysadmin_" + new SimpleDateFormat("dMyyyy", Locale.US).format(new Date()));
        // The started activity is read at once with no looper run, so this sign-in has to start
        // MainActivity within the click itself.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void launcherOpensTheLoginScreen() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void emptyUserNameIsRequired() {
        LoginActivity login = typeLogin("", "secret");
        assertEquals(login.getString(R.string.field_is_required),
                ((EditText) login.findViewById(R.id.txtUserName)).getError().toString());
        // A null next activity shows that validation stopped the sign-in before anything was
        // launched.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void sysadminSeesEveryHomeButton() {
        MainActivity main = signInAsSysadmin();
        // All eighteen home buttons. WebServiceSessionTest shows the "rep" user without btnNotes
        // and btnPurchaseInvoice, so this full list is what sets sysadmin apart.
        int[] buttons = {R.id.btnStateOfAccount, R.id.btnSaleInvoice, R.id.btnVoucher, R.id.btnStockMovementSummary,
                R.id.btnStockMovementDetails, R.id.btnInventory, R.id.btnAddCustomer, R.id.btnSalesSummary, R.id.btnItems,
                R.id.btnNotes, R.id.btnCashSummary, R.id.btnWarehouseTransfer, R.id.btnInvoiceOrder, R.id.btnPurchaseInvoice,
                R.id.btnAddSupplier, R.id.btnReturnPurchaseInvoice, R.id.btnReturnSaleInvoice, R.id.btnCalculator};
        for (int id : buttons)
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
    }

    @Test
    public void homeMenuOpensTheSettings() {
        MainActivity main = signInAsSysadmin();
        shadowOf(main).clickMenuItem(MainActivity.MENU_SETTINGS);
        // Fragment transactions commit on the main looper, so without idling the settings fragment
        // would not yet be attached.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnRestoreDatabase).getVisibility());
    }
}
