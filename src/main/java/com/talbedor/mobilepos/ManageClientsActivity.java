/*
 * Lets the user enter a new customer, optionally fill the map location and address from a GPS fix,
 * save the customer on a background thread, and then open a sales invoice for it. onCreate binds
 * the views and fills the currency spinner from the database. The save button runs
 * validateControls and then insertCustomerThread, which stores the new row's table ID in
 * intClientTableID_Inserted and asks whether to open an invoice. openNewInvoiceForCustomer depends
 * on that ID being non-zero, and clearAllFields resets it. The back key, the action bar and the
 * close button all go through confirmCloseActivity, which asks before discarding typed text.
 */
package com.talbedor.mobilepos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ManageClientsActivity extends AppCompatActivity
{
    /**
     * Shows loading dialogs, snackbars and error messages; it is called from both the UI thread
     * and the insert worker thread.
     */
    UIHelper uiHelper;

    EditText txtClientName, txtClientAddress, txtClientPhoneNumber, txtEmailAddress, txtGoogleMapLocationURL;
    /**
     * Comes from the "AccountType" intent extra and is passed unchanged to clsClient.insertClient.
     */
    String strAccountType;
    Spinner cboCurrencyCustomer, cboItemPriceType;
    /**
     * Holds one map per currency row, in cursor order, so a spinner position is also an index into
     * this list; getSelectedCurrencyID relies on that.
     */
    ArrayList<HashMap<String, String>> arrCurrencies;
    /**
     * Reassigned to a new map on every loop pass in loadCurrencies, so the list entries never
     * share a map.
     */
    HashMap<String, String> mapCurrency;
    /**
     * A value of 0 means no saved customer. insertCustomerThread sets it from the worker thread
     * and puts it back to 0 on failure, clearAllFields also resets it, and
     * openNewInvoiceForCustomer does nothing while it is 0.
     */
    int intClientTableID_Inserted = 0;
    /**
     * Counts onLocationChanged calls in the current search. Each search resets it, and its only
     * use is the still-searching dialog text.
     */
    int intLocationChangedAttempts;
    /**
     * Keeps the most recent GPS listener so that the dialog's dismiss listener and onDestroy can
     * unregister it. It stays null until the first location search starts.
     */
    LocationListener locationListener;




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_clients);

        uiHelper = new UIHelper(this);

        // Home-as-up sends the arrow tap to onOptionsItemSelected, which asks before closing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The "Title" extra is used as given; nothing is substituted when it is missing.
        getSupportActionBar().setTitle(getIntent().getStringExtra("Title"));


        strAccountType = getIntent().getStringExtra("AccountType");

        txtClientName = findViewById(R.id.txtClientName);
        txtClientAddress = findViewById(R.id.txtClientAddress);
        txtClientPhoneNumber = findViewById(R.id.txtClientPhoneNumber);
        txtEmailAddress = findViewById(R.id.txtEmailAddress);
        txtGoogleMapLocationURL = findViewById(R.id.txtGoogleMapLocationURL);

        cboCurrencyCustomer = findViewById(R.id.cboCurrencyCustomer);
        cboItemPriceType = findViewById(R.id.cboItemPriceType);


        // This has to run after cboCurrencyCustomer is bound, because loadCurrencies sets its
        // adapter.
        loadCurrencies();

    }//protected void onCreate(Bundle savedInstanceState)





    /**
     * Reads currency ID and symbol pairs into arrCurrencies, binds them to the currency spinner,
     * and preselects the row whose ID equals the company's item sale currency. Any failure, such
     * as a database error, is shown in an error dialog rather than thrown.
     */
    void loadCurrencies()
    {
        Cursor c;
        int i, intCurrencyID, intDefaultCurrencyPosition;

        try
        {
            c = clsCurrency.selectAllCurrencyIDName(this);
            arrCurrencies = new ArrayList<HashMap<String, String>>();

            i = 0;
            // This stays -1 when no currency ID matches the sale currency.
            intDefaultCurrencyPosition = -1;
            while (c.moveToNext())
            {
                intCurrencyID = databaseHelper.getIntFromCursorByColumnName(c, "CurrencyID");
                mapCurrency = new HashMap<String, String>();
                mapCurrency.put("CurrencySymbol", databaseHelper.getStringFromCursorByColumnName(c, "CurrencySymbol"));
                mapCurrency.put("CurrencyID", Integer.toString(intCurrencyID));
                arrCurrencies.add(mapCurrency);

                // Example: rows with IDs 3, 5 and 7 and a sale currency of 5 give a default
                // position of 1, the index counted by i.
                if (intCurrencyID == clsCompanyInfo.getItemSaleCurrencyID(this))
                {
                    intDefaultCurrencyPosition = i;
                }//if (intCurrencyID == clsCompanyInfo.getItemSaleCurrencyID(this))
                i++;
            }//while (c.moveToNext())
            c.close();

            // Each spinner row uses template_currency, with the symbol shown in labCurrencySymbol
            // and the ID in labCurrencyID.
            SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), arrCurrencies, R.layout.template_currency, new String[] {"CurrencySymbol", "CurrencyID"}, new int[] {R.id.labCurrencySymbol, R.id.labCurrencyID});
            cboCurrencyCustomer.setAdapter(adapter);
            cboCurrencyCustomer.setSelection(intDefaultCurrencyPosition);
        }//try
        catch (Exception e)
        {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }//catch (Exception e)
    }//void loadCurrencies()





    /**
     * Shown after a successful insert. Because it cannot be cancelled, the user has to choose: No
     * clears the form for another customer, and Yes opens an invoice and closes this screen.
     */
    void confirmNewInvoice()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.new_invoice));
        builder.setMessage(getString(R.string.confirm_open_new_invoice));

        //------Buttons
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearAllFields();
                    }//public void onClick(DialogInterface dialog, int id)
                }
        );

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openNewInvoiceForCustomer();
                    }//public void onClick(DialogInterface dialog, int id)
                }
        );

        builder.show();
    }//void confirmNewInvoice()




    /**
     * Builds a clsClient from the saved table ID and the current field values, then passes it to
     * InvoiceActivity as the "customer" extra with invoice type "SI".
     */
    public void openNewInvoiceForCustomer()
    {
        Intent I;

        // Guards against opening an invoice when no insert succeeded or the form was cleared.
        if (intClientTableID_Inserted == 0)
            return;

        I = new Intent(this, InvoiceActivity.class);
        I.putExtra("InvoiceType", "SI");

        // The client ID is looked up from the saved table ID. The other values come from the
        // fields as they are now, so edits made after saving are carried into the invoice.
        clsClient customer = new clsClient(intClientTableID_Inserted, clsClient.getClientID_ByClientTableID(this, intClientTableID_Inserted), "", txtClientName.getText().toString(), getSelectedCurrencyID(), txtClientAddress.getText().toString(), txtClientPhoneNumber.getText().toString(), 0.00, "", txtGoogleMapLocationURL.getText().toString(), getSelectedDefaultItemPriceType());

        I.putExtra("customer", customer);
        startActivity(I);

        // Finishing here means leaving the invoice does not return to this already-saved form.
        finish();
    }//public void openNewInvoiceForCustomer()





    public void btnNewCustomer_Click(View v)
    {
        // The fields are trimmed for this test only, so fields holding nothing but spaces count as
        // empty and are cleared without a prompt.
        if (txtClientName.getText().toString().trim().equals("") && txtClientAddress.getText().toString().trim().equals("") && txtClientPhoneNumber.getText().toString().trim().equals("") && txtEmailAddress.getText().toString().trim().equals("") && txtGoogleMapLocationURL.getText().toString().trim().equals(""))
        {
            clearAllFields();
        }//if (all fields are empty)

        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.unsaved_data));
            builder.setMessage(getString(R.string.confirm_clear_all_fields));

            //------Buttons
            builder.setNegativeButton(getString(R.string.no), null);
            // Only Clear wipes the form; No leaves the typed data in place.
            builder.setPositiveButton(getString(R.string.clear),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            clearAllFields();
                        }//public void onClick(DialogInterface dialog, int id)
                    }
            );

            builder.show();
        }//else

    }//btnNewCustomer_Click(View v)




    public void btnSaveCustomer_Click(View v)
    {
        // validateControls also trims every field in place, so the insert reads values without
        // surrounding spaces.
        if (validateControls() == false)
            return;

        insertCustomerThread();
    }//btnSaveCustomer_Click(View v)





    /**
     * Asks for fine location permission, then listens for GPS fixes. The first fix fills the map
     * URL field and, after reverse geocoding, the address field.
     */
    public void btnGetCustomerLocation_Click(View v)
    {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // The whole search sits inside this check, so below API 23 a granted
                        // permission still starts nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            {
                                // Restarts the count for this search only.
                                intLocationChangedAttempts = 0;
                                uiHelper.showLoadingDialogWithCancelButton(getString(R.string.please_wait_while_getting_location_info), getString(R.string.loading));
                                try
                                {
                                    // Asks for GPS updates at most every 5000 ms or 5 m of
                                    // movement. The assignment keeps the listener so the dismiss
                                    // listener and onDestroy can remove it.
                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, locationListener = new LocationListener() {
                                        @Override
                                        public void onLocationChanged(Location location)
                                        {
                                            try
                                            {
                                                double lat = location.getLatitude();
                                                double lon = location.getLongitude();
                                                int intAccuracy = (int)(location.getAccuracy());
                                                //The measured accuracy is not used; the first location is accepted
                                                intAccuracy = 0;
                                                intLocationChangedAttempts++;

                                                if (intAccuracy > 500)
                                                {
                                                    uiHelper.updateLoadingDialog(String.format("location_found_with_accuracy_still_searching: %s\n%s attemtps", Integer.toString(intAccuracy), Integer.toString(intLocationChangedAttempts)));

                                                }//if (intAccuracy > 500)

                                                else
                                                {
                                                    // Unregistering first stops later fixes from
                                                    // repeating the URL and geocoding work.
                                                    locationManager.removeUpdates(this);
                                                    uiHelper.updateLoadingDialog(String.format(getString(R.string.location_found_with_accuracy_location_found), Integer.toString(intAccuracy)));
                                                    // Uses the doubles' default string form; for
                                                    // example, latitude 32.1 and longitude 34.8 give the
                                                    // query q=32.1,34.8.
                                                    txtGoogleMapLocationURL.setText(String.format("https://www.google.com/maps?q=%s,%s", lat, lon));
                                                    // Dismissing also fires the dismiss listener set
                                                    // after registration, which removes the same
                                                    // listener again.
                                                    uiHelper.dismissLoadingDialog();

                                                    Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                                                    // Asks for up to five addresses but uses only the
                                                    // first. When there are none, the map URL is already
                                                    // set and the address field keeps its old text.
                                                    List<Address> addresses = geocoder.getFromLocation(lat, lon, 5);
                                                    if (addresses == null || addresses.isEmpty())
                                                        return;

                                                    String city =  addresses.get(0).getLocality();
                                                    String state = addresses.get(0).getAdminArea();
                                                    String country = addresses.get(0).getCountryName();

                                                    // Each present part is added with a trailing
                                                    // separator and the result is trimmed. For example,
                                                    // city Springfield, no state and country Freedonia
                                                    // give "Springfield, Freedonia", while a city alone
                                                    // gives "Springfield,".
                                                    String strAddress = "";
                                                    if (city != null)
                                                    {
                                                        strAddress += String.format("%s, ", city);
                                                    }//if (city != null)

                                                    if (state != null)
                                                    {
                                                        strAddress += String.format("%s, ", state);
                                                    }//if (state != null)

                                                    if (country != null)
                                                    {
                                                        strAddress += String.format("%s ", country);
                                                    }//if (country != null)

                                                    strAddress = strAddress.trim();
                                                    txtClientAddress.setText(strAddress);
                                                }//else

                                            }//try
                                            catch (Exception e)
                                            {
                                                // Geocoding or UI errors end up here; when they
                                                // happen after the removeUpdates call above, the
                                                // search has already stopped.
                                                e.printStackTrace();
                                                uiHelper.showErrorMessageDialog(e.getMessage());
                                            }//catch (Exception e)

                                        }//public void onLocationChanged(Location location)


                                        @Override
                                        public void onStatusChanged(String provider, int status, Bundle extras){}


                                        @Override
                                        public void onProviderEnabled(String provider){}


                                        @Override
                                        public void onProviderDisabled(String provider)
                                        {
                                            // Turning GPS off mid-search closes the dialog and
                                            // stops listening without showing a message.
                                            uiHelper.dismissLoadingDialog();
                                            locationManager.removeUpdates(this);
                                        }//public void onProviderDisabled(String provider)

                                    });//locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, new LocationListener() {
                                    //Cancelling the loading dialog stops the search too
                                    uiHelper.loadingDialog.setOnDismissListener(dialog -> locationManager.removeUpdates(locationListener));
                                }//try
                                catch (Exception e)
                                {
                                    // Covers registration failures, such as a missing GPS
                                    // provider; the dismiss listener is not set in that case.
                                    e.printStackTrace();
                                    uiHelper.showErrorMessageDialog(e.getMessage());
                                }//catch (Exception e)

                            }//if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)

                        }//if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    }//public void onPermissionGranted(PermissionGrantedResponse response)


                    // A denial leaves the form unchanged and shows nothing.
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                    }//public void onPermissionDenied(PermissionDeniedResponse response)


                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Lets the permission request continue without showing any rationale
                        // first.
                        token.continuePermissionRequest();
                    }//public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token)
                }).check();
    }//btnGetCustomerLocation_Click(View v)





    /**
     * Requires a selected currency, since the spinner position is used directly as the list index.
     */
    int getSelectedCurrencyID()
    {
        return Integer.parseInt(arrCurrencies.get(cboCurrencyCustomer.getSelectedItemPosition()).get("CurrencyID"));
    }//int getSelectedCurrencyID()




    /**
     * The positions have to follow the order of entries in cboItemPriceType. Any other position,
     * including none selected, gives an empty string.
     */
    String getSelectedDefaultItemPriceType()
    {
        switch (cboItemPriceType.getSelectedItemPosition())
        {
            case 0:
                return clsEnum.itemPriceType.SalePrice.toString();
            case 1:
                return clsEnum.itemPriceType.WholesalePrice1.toString();
            case 2:
                return clsEnum.itemPriceType.WholesalePrice2.toString();
            default:
                return "";
        }//switch (cboItemPriceType.getSelectedItemPosition())
    }//String getSelectedDefaultItemPriceType()




    /**
     * Runs the insert off the UI thread in this order: loading dialog, insert, snackbar, offline
     * publish, posting of the invoice prompt, a 300 ms pause, then dismissal of the loading
     * dialog.
     */
    void insertCustomerThread()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    uiHelper.showLoadingDialog(getString(R.string.please_wait_while_creating_customer), getString(R.string.loading));

                    // Reads the EditText values on the worker thread. The returned table ID is
                    // what openNewInvoiceForCustomer later requires to be non-zero.
                    intClientTableID_Inserted = clsClient.insertClient(getApplicationContext(), 0, strAccountType, "", txtClientName.getText().toString(), getSelectedCurrencyID(), txtClientAddress.getText().toString(), txtClientPhoneNumber.getText().toString(), txtEmailAddress.getText().toString(), 0.00, "", txtGoogleMapLocationURL.getText().toString(), 0, getSelectedDefaultItemPriceType());
                    uiHelper.snackBarLongOnUIThread(txtClientPhoneNumber, getString(R.string.customer_added), 0, null);
                    // Publishes only the row just inserted, identified by its table ID.
                    clsOfflineData.publishOfflineClientsThread(ManageClientsActivity.this, intClientTableID_Inserted);

                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            // The dialog is built on the UI thread because AlertDialog needs a
                            // looper thread.
                            confirmNewInvoice();
                        }//public void run()
                    });

                    // The loading dialog closes 300 ms after the invoice prompt is posted.
                    Thread.sleep(300);
                    uiHelper.dismissLoadingDialog();

                }//try
                catch (Exception e)
                {
                    // Resetting the ID keeps a failed save from letting a later Yes open an
                    // invoice for an earlier customer.
                    intClientTableID_Inserted = 0;
                    e.printStackTrace();
                    uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
                }//catch (Exception e)
            }//public void run()
        });

        //Start thread
        thread.start();
    }//void insertCustomerThread()




    /**
     * Also clears the name error and moves focus back to the name field so the next customer can
     * be typed straight away.
     */
    void clearAllFields()
    {
        txtClientName.setError(null);
        txtClientName.setText("");
        txtClientAddress.setText("");
        txtClientPhoneNumber.setText("");
        txtGoogleMapLocationURL.setText("");
        txtEmailAddress.setText("");
        txtClientName.requestFocus();
        // Without this reset, a later invoice prompt could reuse the previous customer's ID.
        intClientTableID_Inserted = 0;
    }//void clearAllFields()






    /**
     * Trims all five fields in place and requires only a non-empty name. Any other field may be
     * blank.
     */
    boolean validateControls()
    {
        //Trim EditText text fields
        txtClientName.setError(null);
        // The text is written back, so a name of only spaces becomes empty and fails the check
        // below.
        txtClientName.setText(txtClientName.getText().toString().trim());
        txtClientAddress.setText(txtClientAddress.getText().toString().trim());
        txtClientPhoneNumber.setText(txtClientPhoneNumber.getText().toString().trim());
        txtEmailAddress.setText(txtEmailAddress.getText().toString().trim());
        txtGoogleMapLocationURL.setText(txtGoogleMapLocationURL.getText().toString().trim());


        //Name
        if (txtClientName.getText().toString().equals(""))
        {
            if (txtClientName.getText().toString().equals(""))
                txtClientName.setError(getString(R.string.field_is_required));

            return false;
        }//if (txtClientName.getText().toString().equals(""))
        else
        {
            return true;
        }//else
    }//boolean validateControls()






    public void btnCloseCustomer_Click(View v)
    {
        confirmCloseActivity();
    }//btnCloseCustomer_Click(View v)







    void confirmCloseActivity()
    {
        boolean blnDisplayConfirmDialog;

        blnDisplayConfirmDialog = false;

        // The email field is not among the fields tested, so text only in email closes the screen
        // without asking.
        if (txtClientName.getText().toString().trim().equals("") == false || txtClientAddress.getText().toString().trim().equals("") == false || txtClientPhoneNumber.getText().toString().trim().equals("") == false || txtGoogleMapLocationURL.getText().toString().trim().equals("") == false)
            blnDisplayConfirmDialog = true;

        if (blnDisplayConfirmDialog)
        {
            //Display Close Confirmation
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.unsaved_data));
            builder.setMessage(getString(R.string.confirm_close_unsaved_data));

            //--------Buttons
            builder.setNegativeButton(getString(R.string.no), null);
            builder.setPositiveButton(getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }//public void onClick(DialogInterface dialog, int id)
                    }
            );

            builder.show();
        }//if (blnDisplayConfirmDialog)

        else
        {
            finish();
        }//else
    }//void confirmCloseActivity()




    @Override
    public void onBackPressed()
    {
        // Routes the back key through the same unsaved-data prompt as the close button.
        confirmCloseActivity();
    }//public void onBackPressed()




    /**
     * Unregisters the last GPS listener, if any, so updates do not reach a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        //Stop a location search that is still waiting for a fix
        if (locationListener != null)
        {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }//if (locationListener != null)
        super.onDestroy();
    }//protected void onDestroy()




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        confirmCloseActivity();
        return true;
    }//public boolean onOptionsItemSelected(MenuItem item)


}//public class ManageClientsActivity extends AppCompatActivity
