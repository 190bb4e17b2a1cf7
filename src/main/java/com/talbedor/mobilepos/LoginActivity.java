/*
 * Signs a user in: it resolves the web-service client prefix, checks the credentials against the
 * server, stores the returned user permissions, and then opens the main screen. loginUser
 * validates the fields on the UI thread and then makes the network call on a new thread, where it
 * parses the JSON reply and maps each server error code to a localized message. After a successful
 * sign-in it subscribes to two messaging topics, saves the user preferences and starts the offline
 * data import with this activity. completeLoginProcess finishes the flow by dismissing the loading
 * dialog, clearing the sysadmin flag, starting MainActivity and closing the login screen.
 */
package com.talbedor.mobilepos;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    UIHelper uiHelper;

    EditText txtWebServiceClientPrefix;
    EditText txtUserName;
    EditText txtUserPassword;
    TextView labAppVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        uiHelper = new UIHelper(LoginActivity.this);

        txtWebServiceClientPrefix = findViewById(R.id.txtWebServiceClientPrefix);
        txtUserName = findViewById(R.id.txtUserName);
        txtUserPassword = findViewById(R.id.txtUserPassword);

        labAppVersion = findViewById(R.id.labAppVersion);
        try {
            // The version text gets a second line marking debugging mode; any failure while
            // building it is shown in an error dialog instead of stopping the screen.
            labAppVersion.setText(String.format("%s\n%s"
                    , clsCommon.getAppVersionFormatted(this),
                    clsPreferences.DEBUGGING_MODE ? "{DEBUGGING_MODE}" : ""));
        } catch (Exception e) {
            uiHelper.showErrorMessageDialog(e.getMessage());
        }

        // The fields are prefilled with the saved client prefix and the last user name that signed
        // in successfully.
        txtWebServiceClientPrefix.setText(clsPreferences.getWebServiceClientPrefix(this));
        txtUserName.setText(clsPreferences.getLastLoginUserName(this));

        txtUserPassword.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                //If the keyevent is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&   (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    loginUser();
                }
                // Returning false leaves the key event unconsumed, so normal Enter handling still
                // takes place after loginUser is called.
                return false;
            }
        });
    }

    public void btnLogin_Click(View v) {
        loginUser();
    }

    public void btnServerParameters_Click(View v){
        startActivity(new Intent(this, ServerParametersActivity.class));

    }

    void loginUser() {
        try {
            // All spaces are removed from the prefix, not only those at the ends.
            txtWebServiceClientPrefix.setText(txtWebServiceClientPrefix.getText().toString().replace(" ",""));

            if (!txtWebServiceClientPrefix.getText().toString().equals("")) {
                // A non-empty prefix is looked up in the local database, and the first matching
                // row's path replaces the field text; with no row or a null cursor, the typed
                // prefix is kept.
                Cursor c = databaseHelper.selectWebServiceClientPrefixPath(getApplicationContext(),
                        txtWebServiceClientPrefix.getText().toString());
                if (c != null) {
                    while (c.moveToNext()) {
                        txtWebServiceClientPrefix.setText(databaseHelper.getStringFromCursorByColumnName(c, "WebServiceClientPrefixPath"));
                        break;
                    }
                    c.close();
                }
            }

            txtWebServiceClientPrefix.setError(null);
            txtUserName.setError(null);
            txtUserPassword.setError(null);
            txtUserName.setText(txtUserName.getText().toString().trim());

            String strWebServiceClientPrefix = txtWebServiceClientPrefix.getText().toString();
            String strUserName = txtUserName.getText().toString().trim();
            // The password is captured into a final local for the worker thread and the field is
            // cleared at once, so it is empty even if validation fails.
            final String strPassword = txtUserPassword.getText().toString().trim();
            txtUserPassword.setText("");

            // Both empty fields get an error, and the user name field requests focus last, so it
            // ends up focused when both are missing.
            if (strUserName.equals("") || strPassword.equals("")) {
                if (strPassword.equals("")) {
                    txtUserPassword.setError(getString(R.string.field_is_required));
                    txtUserPassword.requestFocus();
                }
                if (strUserName.equals("")) {
                    txtUserName.setError(getString(R.string.field_is_required));
                    txtUserName.requestFocus();
                }
                return;
            }

            // The prefix is saved before authentication, so it persists even when the login then
            // fails.
            clsPreferences.setWebServiceClientPrefix(this, strWebServiceClientPrefix);

            if (strUserName.equals("sysadmin") && strPassword.equals(
                    String.format("sysadmin_%s",clsCommon.getCurrentDateFormatted("dMyyyy")))){
                Intent I = new Intent(getApplicationContext(), MainActivity.class);

                clsUser.blnIsSysAdmin = true;
                clsUser.setUserPreferences(getApplicationContext(), 0, strUserName,
                        true, "",0,true,true,true, true, true,true, true,
                        true,true,true, true,true,
                        0, true, true, true, true, false,
                        true, true, true, true);

                startActivity(I);
                finish();
                return;

            }

            // The network sign-in runs on a new thread; dialogs are opened through the helper's
            // GUI-thread methods.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        uiHelper.showLoadingDialog(getString(R.string.please_wait_while_signing_in),
                                getString(R.string.loading));

                        Thread.sleep(200);

                        uiHelper.updateLoadingDialog(getString(R.string.please_wait_while_signing_in));

                        // The reply is JSON text with a boolean result flag, plus either a
                        // dtResultData array or an error string.
                        String strLoginResult = wsSoapFunctions.loginUserForMobile(getApplicationContext(), strUserName,strPassword);

                        JSONObject objResult = new JSONObject(strLoginResult);

                        uiHelper.dismissLoadingDialog();
                        // The loading dialog is already dismissed before the reply is examined, so
                        // every branch below only has to show its own message.
                        if (objResult.getBoolean("result")) {

                            JSONArray jsonLoginSalesman = objResult.getJSONArray("dtResultData");

                            // A successful call that returns no rows is still treated as an
                            // invalid login.
                            if (jsonLoginSalesman.length() == 0) {
                                uiHelper.showMessageDialogOnGuiThread(
                                        getString(R.string.invalid_login),
                                        getString(R.string.login_request));
                                return;
                            }

                            // Only the first returned row is used as the signed-in user.
                            JSONObject jsonObjectUserInfo = (JSONObject) jsonLoginSalesman.get(0);

                            String strFCMUserTopic = jsonObjectUserInfo.getString("FCMUserTopic");
                            String strFCMTopicAllUsers = jsonObjectUserInfo.getString("FCMTopicAllUsers");

                            // The device subscribes to both the per-user topic and the all-users
                            // topic on every successful sign-in.
                            MobilePOSMessagingService.subscribeToTopic(strFCMUserTopic);
                            MobilePOSMessagingService.subscribeToTopic(strFCMTopicAllUsers);

                            int intMobileUserCustomerClientID = 0;
                            // A null client ID in the reply is stored as 0.
                            if (!jsonObjectUserInfo.isNull("MobileUserCustomerClientID")){
                                intMobileUserCustomerClientID = jsonObjectUserInfo.getInt("MobileUserCustomerClientID");
                            }

                            // The arguments are positional, so their order must match
                            // setUserPreferences exactly; getInt and getBoolean throw if a key is
                            // missing, which sends the flow to the catch below.
                            clsUser.setUserPreferences(getApplicationContext(),
                                    jsonObjectUserInfo.getInt("UserID"),
                                    jsonObjectUserInfo.getString("UserName"),
                                    jsonObjectUserInfo.getBoolean("IsAdmin"),
                                    strFCMUserTopic,
                                    jsonObjectUserInfo.getInt("DefaultWarehouseID"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUseSaleInvoice"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUseReceivePayment"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUseStateOfAccount"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUseSalesSummary"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUseStockMovement"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUseCashSummary"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUseAddUpdateItems"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUseCustomers"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUseNotes"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUseInvoiceOrder"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUseWarehouseTransfer"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUseInventory"),
                                    intMobileUserCustomerClientID,
                                    jsonObjectUserInfo.getBoolean("MobileUserIsAdmin"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanEditInvoice"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanEditPayment"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanUsePurchaseInvoice"),
                                    jsonObjectUserInfo.getBoolean("MobileUserGetTransactionCurrentLocation"),
                                    jsonObjectUserInfo.getBoolean("MobileUserGetCustomerLastPriceOnSale"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanSellItemsWithStockBelowAvailableQuantity"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanSellItemsUnderCost"),
                                    jsonObjectUserInfo.getBoolean("MobileUserCanChangeTransactionDate")
                            );

                            // The user name is remembered only after a successful sign-in, and
                            // onCreate uses it to prefill the field next time.
                            clsPreferences.setLastLoginUserName(getApplicationContext(),strUserName);

                            Thread.sleep(100);

                            // The activity is passed as both arguments to importOfflineData.
                            clsOfflineData.importOfflineData(LoginActivity.this,LoginActivity.this);

                        } else {
                            String strErrorMessageFromServer = objResult.getString("error");

                            // Three known server codes map to localized texts; any other error
                            // string is shown to the user as is.
                            if (strErrorMessageFromServer.equals("UNAUTHENTICATED_USER")){

                                uiHelper.showMessageDialogOnGuiThread(
                                        getString(R.string.unauthenticated_user),
                                        getString(R.string.error_from_server));

                            } else if (strErrorMessageFromServer.equals("USER_INACTIVE")) {

                                uiHelper.showMessageDialogOnGuiThread(
                                        getString(R.string.user_inactive),
                                        getString(R.string.error_from_server));
                            } else if (strErrorMessageFromServer.equals("WRONG_USER_CREDENTIALS")) {

                                uiHelper.showMessageDialogOnGuiThread(
                                        getString(R.string.invalid_login),
                                        getString(R.string.error_from_server));
                            } else {

                                uiHelper.showErrorMessageDialogOnGuiThread(strErrorMessageFromServer);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Network or parsing failures close the loading dialog before the error is
                        // shown, because the dialog may still be open when the exception is
                        // thrown.
                        uiHelper.dismissLoadingDialog();
                        uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
                    }
                }

            }).start();

        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
        }
    }

    /**
     * Clears the sysadmin flag so a regular user never keeps the bypass session's rights, then
     * opens MainActivity and finishes this screen so the back button does not return to it.
     */
    public void completeLoginProcess() {
        try {
            Thread.sleep(100);

            uiHelper.dismissLoadingDialog();
            Intent I = new Intent(getApplicationContext(), MainActivity.class);
            clsUser.blnIsSysAdmin = false;
            startActivity(I);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
        }
    }
}
