/*
 * Provides a settings screen for picking a paired Bluetooth receipt printer, printing a test page,
 * and backing up, restoring or clearing the local database. onCreateView binds the views, seeds
 * the selection label from saved preferences, then fills the device spinner from the adapter's
 * bonded devices. Picking a spinner item writes the device name into the label's text and its MAC
 * address into the label's tag, so that label is the selection state read by the save and
 * test-print handlers. Bluetooth toggling first requests runtime permissions, and turning the
 * adapter on re-lists devices once it has finished starting.
 */
package com.talbedor.mobilepos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

// ===========================================================
// <editor-fold desc="Members">
public class SettingsFragment extends Fragment implements View.OnClickListener {
    UIHelper uiHelper;
    /**
     * Request code passed to startActivityForResult so onActivityResult can recognise the document
     * picked for a database restore.
     */
    private static final int REQUEST_CODE_RESTORE_DB = 1001;

    private Spinner cboPairedDevices;
    /**
     * Holds the current printer choice: its text is the device name and its tag is the MAC
     * address, written by ReadDefaultPreferences and by the spinner listener.
     */
    private TextView labSelectedDeviceMACAddress;
    ToggleButton btnToggleBluetoothStatus;
    Button btnListPairedDevices;
    Button btnSaveSettings;
    Button btnTestPrinter;
    Button btnServerParameters;
    Button btnBackupDatabase;
    Button btnRestoreDatabase;
    TextView labSettings;

    private BluetoothAdapter btAdapter;
    private Set<BluetoothDevice> pairedDevices;
    SpinnerAdapter adBluetoothDevices;

    /**
     * One map per bonded device with keys BT_MAC_Address and BT_Device_Name, in spinner order; it
     * is rebuilt on every listPairedDevices call, and the spinner listener indexes it by position.
     */
    ArrayList<HashMap<String, String>> arrBluetoothDevices;

// </editor-fold>
// ===========================================================

// ===========================================================
// <editor-fold desc="Constructors and Events">

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        uiHelper = new UIHelper(getActivity());
        try {
            cboPairedDevices = root.findViewById(R.id.lstPairedDevices);
            labSelectedDeviceMACAddress = root.findViewById(R.id.labSelectedDeviceMACAddress);
            btnToggleBluetoothStatus = root.findViewById(R.id.btnToggleBluetoothStatus);
            btnListPairedDevices = root.findViewById(R.id.btnListPairedDevices);
            btnSaveSettings = root.findViewById(R.id.btnSaveSettings);
            btnTestPrinter = root.findViewById(R.id.btnTestPrinter);
            btnBackupDatabase = root.findViewById(R.id.btnBackupDatabase);
            btnRestoreDatabase = root.findViewById(R.id.btnRestoreDatabase);
            btnServerParameters = root.findViewById(R.id.btnServerParameters);
            labSettings = root.findViewById(R.id.labSettings);

            // The server parameters button is shown only when the stored mobile user is an admin.
            btnServerParameters.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserIsAdmin(getContext())));

            // A long press on the settings title is the only way into clearing all transactions;
            // returning false leaves the long click unconsumed.
            labSettings.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    confirmDeleteAllTransactions();
                    return false;
                }
            });

            btnServerParameters.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SettingsFragment.this.getContext(), ServerParametersActivity.class));
                }
            });

            btnBackupDatabase.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    databaseHelper.backupDB(getActivity());
                }
            });

            // The restore button is hidden unless the user is a system admin, and its click
            // listener is attached only in that case.
            btnRestoreDatabase.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.blnIsSysAdmin));
            if (clsUser.blnIsSysAdmin){

                btnRestoreDatabase.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        promptRestoreDatabase();
                    }
                });
            }

            btnToggleBluetoothStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // Requests both Bluetooth permissions before acting. The toggle's action runs
                    // whatever the report says, and turnBtOn and turnBtOff return without effect
                    // if BLUETOOTH_CONNECT is still not granted.
                    Dexter.withActivity(getActivity())
                            .withPermissions(
                                    Manifest.permission.BLUETOOTH_CONNECT
                                    , Manifest.permission.BLUETOOTH_SCAN
                            ).withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    if (isChecked){
                                        turnBtOn();
                                    }else{
                                        turnBtOff();
                                    }
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    // Continuing the request lets the system permission dialog
                                    // appear again instead of stopping at the rationale step.
                                    token.continuePermissionRequest();
                                }

                            }).check();

                }
            });
            btnListPairedDevices.setOnClickListener(this);
            btnSaveSettings.setOnClickListener(this);
            btnTestPrinter.setOnClickListener(this);

            // Fills the label from saved preferences first, so the stored printer still shows when
            // Bluetooth is off or the device is no longer bonded.
            ReadDefaultPreferences();

            //get bluetooth adapter
            btAdapter = BluetoothAdapter.getDefaultAdapter();

            // A null default adapter means the device has no Bluetooth, so the toggle and device
            // list are left unset.
            if (btAdapter == null) {
                uiHelper.toastLong(getString(R.string.bluetooth_not_available));
            } else {
                if (btAdapter.isEnabled()) {
                    // The checked listener is attached above, so changing the toggle's state here
                    // also runs the permission request and turnBtOn or turnBtOff.
                    btnToggleBluetoothStatus.setChecked(true);
                } else {
                    btnToggleBluetoothStatus.setChecked(false);
                }
                // The null view argument is ignored by listPairedDevices; it exists so the method
                // also fits the button click routing.
                listPairedDevices(null);
            }

            cboPairedDevices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position indexes arrBluetoothDevices directly, because the SimpleAdapter was
                    // built from that same list in the same order.
                    labSelectedDeviceMACAddress.setText(arrBluetoothDevices.get(position).get("BT_Device_Name"));
                    labSelectedDeviceMACAddress.setTag(arrBluetoothDevices.get(position).get("BT_MAC_Address"));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Clearing the tag to an empty string makes the test-print handler show its
                    // select-a-device message.
                    labSelectedDeviceMACAddress.setText("");
                    labSelectedDeviceMACAddress.setTag("");
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
            // Any failure while binding views or listeners is shown in a dialog, and the partly
            // set-up root view is still returned.
            uiHelper.showErrorMessageDialog(ex.getMessage());
        }
        return root;
    }

    public void promptRestoreDatabase() {
        // Lets the user pick any openable file of any type; the result arrives in onActivityResult
        // under REQUEST_CODE_RESTORE_DB.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_RESTORE_DB);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A restore runs only for this request code, a successful result and a non-null intent
        // with a non-null URI; a cancelled picker does nothing.
        if (requestCode == REQUEST_CODE_RESTORE_DB && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                databaseHelper.restoreDatabaseFromUri(getActivity(), uri);
            }
        }
    }

    void confirmDeleteAllTransactions(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog can only be closed with its buttons; No just dismisses it.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.clear_all_transactions));
        builder.setMessage(getString(R.string.confirm_all_clear_transactions));
        builder.setNegativeButton(getString(R.string.no), null);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The toast appears only when deleteAllTransactions reports success.
                if (databaseHelper.deleteAllTransactions(getContext())){
                    uiHelper.toastShort("All transactions cleared");
                }
            }
        });
        builder.show();
    }

    // </editor-fold>
    // ===========================================================

    // ===========================================================
    // <editor-fold desc="Methods">

    public void btnTestPrinter_Click(View v) {
        // The selected MAC comes from the label's tag rather than the spinner, so a printer loaded
        // from preferences can be tested without opening the device list.
        String strMacAddress = labSelectedDeviceMACAddress.getTag().toString();
        if (strMacAddress.trim().equals("")) {
            uiHelper.snackBarShort(btnSaveSettings, getString(R.string.please_select_a_device), Snackbar.LENGTH_LONG, 0, null);
            return;
        }

        // Printing runs on a new thread so connecting and sending data do not block the UI thread.
        Thread t = new Thread(new Runnable() {
            public void run() {
                EscPosPrinter printer = null;
                try {
                    printer = clsPrinterFunctions.initEscPosPrinterDefault();
                    // A null printer ends the thread quietly with no message to the user.
                    if (printer == null) {
                        return;
                    }

                    // The two text lines are turned into bitmaps and sent as images, the second
                    // one right-aligned.
                    Bitmap englishBitmap = clsPrinterFunctions.createTextBitmap("Thank you for your service.");
                    Bitmap arabicBitmap = clsPrinterFunctions.createTextBitmap("شكرا لاستخدامكن خدماتنا");

                    // Formatted text for the printer library: [L], [C] and [R] set each line's
                    // alignment, and the img, barcode and qrcode tags carry the images, a Code 128
                    // barcode and a QR code; the trailing newlines feed paper past the last line.
                    String strTestPrintText =
                            "[L]<img>" +
                            PrinterTextParserImg.bitmapToHexadecimalString(printer, englishBitmap) +
                                    "</img>\n" +
                                    "[R]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, arabicBitmap) +
                                    "</img>\n" +
                                    "[L]Left aligned line" +
                                    "\n[C]Center aligned line" +
                                    "\n[R]Right aligned line" +
                                    "\n[C]<barcode type='128' height='20'>0123456789</barcode>" +
                                    "\n[L]<qrcode size='30'>If you can see this code this means you can see well ;)</qrcode>" +
                                    "\n[C]================================================" +
                                    "\n\n\n\n";

                    printer.printFormattedText(strTestPrintText, 2000);
                    // The printer is disconnected both after a normal print and in the catch
                    // block, so the connection is released either way.
                    printer.disconnectPrinter();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (printer != null)
                        printer.disconnectPrinter();
                    // The error dialog has to be posted to the GUI thread because this code runs
                    // on the background thread.
                    uiHelper.showErrorMessageDialogOnGuiThread(ex.getMessage());
                }
            }
        });
        t.start();
    }

    public void btnSave_Click(View v) {
        // Saving needs a device name in the label's text; the MAC address stored below comes from
        // its tag.
        if (labSelectedDeviceMACAddress.getText().toString().equals("")) {
            uiHelper.snackBarLong(cboPairedDevices, getString(R.string.please_select_a_device), Snackbar.LENGTH_LONG, null);
            return;
        }
        clsPreferences.setPrinterMacAddress(getContext(), labSelectedDeviceMACAddress.getTag().toString());
        clsPreferences.setPrinterDeviceName(getContext(), labSelectedDeviceMACAddress.getText().toString());
        uiHelper.toastShort(getString(R.string.parameters_saved));
    }

    void ReadDefaultPreferences() {
        try {
            // Any failure reading preferences is only logged, leaving the label empty.
            labSelectedDeviceMACAddress.setText(clsPreferences.getPrinterDeviceName(getContext()));
            labSelectedDeviceMACAddress.setTag(clsPreferences.getPrinterMacAddress(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void turnBtOn() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        btAdapter.enable();

        // enable() only asks the system, which turns Bluetooth on later or refuses; the state is
        // re-checked on the UI thread's queue until it stops turning on, so the UI never waits.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (btAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) { //re-check
                    handler.postDelayed(this, 100);
                    return;
                }
                // Runs once the adapter has left the turning-on state, whether it came on or not;
                // listPairedDevices shows the turn-Bluetooth-on message if it is still disabled.
                listPairedDevices(null);
            }
        });
    }

    public void turnBtOff() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only the toggle changes here; the device list is not cleared when Bluetooth is turned
        // off.
        btAdapter.disable();
    }

    public void listPairedDevices(View view) {
        try {
            // Without BLUETOOTH_CONNECT the method returns silently, leaving any previous list in
            // place.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (!btAdapter.isEnabled()) {
                uiHelper.snackBarLong(cboPairedDevices, getString(R.string.turn_bluetooth_on), Snackbar.LENGTH_LONG, null);
                return;
            }

            String strMacAddressFromPref = clsPreferences.getPrinterMacAddress(getContext());

            pairedDevices = btAdapter.getBondedDevices();
            arrBluetoothDevices = new ArrayList<>();
            int intIndex = 0;
            int intMacAddressSavedIndex = -1;
            for (BluetoothDevice bt : pairedDevices) {
                HashMap<String, String> mapBluetoothDevice = new HashMap<>();
                mapBluetoothDevice.put("BT_MAC_Address", bt.getAddress());
                mapBluetoothDevice.put("BT_Device_Name", bt.getName());
                arrBluetoothDevices.add(mapBluetoothDevice);
                // The saved index is tracked only when a MAC address is stored. Example: with a
                // saved address equal to the third bonded device's, intIndex is 2 when it matches,
                // so the spinner starts on position 2.
                if (!strMacAddressFromPref.equals("")){
                    if (strMacAddressFromPref.equals(bt.getAddress())){
                        intMacAddressSavedIndex = intIndex;
                    }
                    intIndex++;
                }
            }
            // Each row binds the MAC address to labMacAddress and the name to labDeviceName in the
            // row template.
            adBluetoothDevices = new SimpleAdapter(getActivity().getApplicationContext(), arrBluetoothDevices,
                    R.layout.template_bluetooth_devices,
                    new String[]{"BT_MAC_Address", "BT_Device_Name"},
                    new int[]{R.id.labMacAddress, R.id.labDeviceName});

            cboPairedDevices.setAdapter(adBluetoothDevices);
            // When no bonded device matches the saved address, the spinner keeps its default
            // selection, which fires onItemSelected and replaces the label with that device.
            if (intMacAddressSavedIndex > -1){
                cboPairedDevices.setSelection(intMacAddressSavedIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the three buttons that use this fragment as their shared click listener; other
        // views fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.btnListPairedDevices:
                listPairedDevices(v);
                break;
            case R.id.btnSaveSettings:
                btnSave_Click(v);
                break;
            case R.id.btnTestPrinter:
                btnTestPrinter_Click(v);
                break;
        }
    }
    // </editor-fold>
    // ===========================================================
}
