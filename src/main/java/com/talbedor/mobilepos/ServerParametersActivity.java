/*
 * Edits the connection settings that clsPreferences holds, namely server address, port, web
 * service client prefix and the SSL flag, and can test them before saving. The form is filled from
 * preferences on create. validateControls strips spaces from the prefix and requires address and
 * port, and it gates saving and both tests. Saving stores the values, logs the user out through
 * clsUser.logoutUser and closes the screen. Both tests run on new background threads, use the
 * values currently in the form rather than the saved ones, and report through the OnGuiThread
 * dialog methods of uiHelper.
 */
package com.talbedor.mobilepos;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class ServerParametersActivity extends AppCompatActivity {

    /**
     * Built while the activity object is constructed, with the activity itself as argument, before
     * onCreate runs.
     */
    UIHelper uiHelper = new UIHelper(this);

    EditText txtServerAddress, txtWebServiceClientPrefix, txtServerPort;
    CheckBox chkUseSSL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_parameters);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtServerAddress = findViewById(R.id.txtServerAddress);
        txtWebServiceClientPrefix = findViewById(R.id.txtWebServiceClientPrefix);
        txtServerPort = findViewById(R.id.txtServerPort);
        chkUseSSL = findViewById(R.id.chkUseSSL);

        // Strips every space from the prefix when it loses focus, so "my prefix" becomes
        // "myprefix".
        txtWebServiceClientPrefix.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    txtWebServiceClientPrefix.setText(txtWebServiceClientPrefix.getText().toString().replace(" ", ""));
                }
            }
        });

        loadParameters();
    }

    void loadParameters() {
        try {
            txtServerAddress.setText(clsPreferences.getServerAddress(this));
            txtWebServiceClientPrefix.setText(clsPreferences.getWebServiceClientPrefix(this));
            // The port is stored as an int and shown here as its decimal text.
            txtServerPort.setText(Integer.toString(clsPreferences.getServerPort(this)));
            chkUseSSL.setChecked(clsPreferences.getUseSSL(this));
        } catch (Exception e) {
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    boolean validateControls() {
        // Runs before the checks, so the prefix is stripped even when validation then fails; this
        // also covers a prefix that never lost focus.
        txtWebServiceClientPrefix.setText(txtWebServiceClientPrefix.getText().toString().replace(" ", ""));

        // A field of only whitespace counts as missing; the port is not checked to be numeric
        // here, so text such as "80a" passes and later fails in Integer.parseInt, whose message
        // the caller shows in a dialog.
        if (txtServerAddress.getText().toString().trim().equals("")) {
            // Checks stop at the first missing field, so the address error wins when both are
            // empty.
            txtServerAddress.setError("Missing field");
            return false;
        }

        if (txtServerPort.getText().toString().trim().equals("")) {
            txtServerPort.setError("Missing field");
            return false;
        }

        return true;
    }

    public void btnSaveServerParameters_Click(View view) {
        try {
            if (!validateControls())
                return;

            // The address and port are saved trimmed, as validateControls checked them.
            clsPreferences.setServerParameters(this,
                    txtServerAddress.getText().toString().trim(),
                    Integer.parseInt(txtServerPort.getText().toString().trim()),
                    chkUseSSL.isChecked());
            // The prefix is saved as stripped by validateControls, so no trim is needed.
            clsPreferences.setWebServiceClientPrefix(this, txtWebServiceClientPrefix.getText().toString());

            uiHelper.toastShort("Server Parameters saved");

            // Runs only after both preference writes have succeeded.
            clsUser.logoutUser(this);

            finish();
        } catch (Exception e) {
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }

    public void btnTestTCPSocketServer_Click(View view) {
        if (!validateControls())
            return;

        // The socket test runs off the UI thread; results return to the screen through the
        // OnGuiThread dialog methods.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tcpClientUtilities.testNetworkSocket(txtServerAddress.getText().toString().trim(),
                            Integer.parseInt(txtServerPort.getText().toString().trim()), 300)) {
                        uiHelper.showMessageDialogOnGuiThread("Connected to SERVER", "Test Connection");
                    } else {
                        uiHelper.showErrorMessageDialogOnGuiThread("Error connecting to server.");
                    }
                } catch (Exception e) {
                    uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
                }
            }
        }).start();
    }

    public void btnTestWebServerServer_Click(View view) {
        if (!validateControls())
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Address and port are trimmed as in the save path, and the prefix was already
                    // stripped by validateControls.
                    String strResult = wsSoapFunctions.testWebServiceProtocol(getApplicationContext(),
                            txtServerAddress.getText().toString().trim(),
                            txtWebServiceClientPrefix.getText().toString(),
                            chkUseSSL.isChecked(),
                            Integer.parseInt(txtServerPort.getText().toString().trim()));

                    // The response must be a JSON object with a boolean "result" and a string
                    // "text"; for {"result":true,"text":"OK"} the dialog shows the localized label
                    // followed by ": OK". A missing key or non-JSON text throws and is shown by
                    // the catch below.
                    JSONObject jsonResult = new JSONObject(strResult);

                    if (jsonResult.getBoolean("result")) {
                        uiHelper.showMessageDialogOnGuiThread(
                                String.format("%s: %s",
                                        getString(R.string.connected_to_webservice_with_response), jsonResult.getString("text")),
                                getString(R.string.test_webservice_connection));
                    } else {
                        uiHelper.showErrorMessageDialogOnGuiThread(getString(R.string.error_connecting_to_server));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow, closes without saving.
        finish();
        return true;
    }
}
