/*
 * Builds the app's home screen of feature buttons, showing each button only when the logged-in
 * user's matching permission flag allows it, and sends each tap to the right activity with extras
 * that tell the next screen what to do. onCreateView inflates the layout, finds the buttons, sets
 * their visibility, puts the company and user name in the action bar title, then wires the click
 * listeners. Each of its three try blocks shows failures in a UIHelper error dialog instead of
 * crashing. The options menu handles the rest: offline-data import and logout each go through a
 * confirmation dialog, and the about item shows a message dialog. The uiHelper field is created in
 * onCreateView and used again by onOptionsItemSelected, so the menu handler needs the view to have
 * been created first.
 */
package com.talbedor.mobilepos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

public class MainFragment extends Fragment {

    /**
     * Shared between onCreateView, where it is built, and the menu handler, which uses it for the
     * about and error dialogs.
     */
    UIHelper uiHelper;
    int intBarcodeScannerRequestCode;
    LinearLayout layoutImportOfflineData, layoutLogout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Starts as null so that if inflation itself throws, the first catch returns this null as
        // the fragment's view.
        View root = null;
        // Inflate the layout for this fragment
        Button btnStateOfAccount, btnSaleInvoice, btnVoucher, btnStockMovementSummary,
                btnStockMovementDetails, btnInventory, btnAddCustomer, btnSalesSummary,
                btnItems, btnPurchaseInvoice, btnCalculator, btnAddSupplier, btnInvoiceOrder,
                btnReturnPurchaseInvoice, btnReturnSaleInvoice, btnCashSummary, btnNotes,
                btnWarehouseTransfer;
        boolean mobileUserCanUseStateOfAccount;
        // Created before any try block because every catch below needs it to show the error
        // dialog.
        uiHelper = new UIHelper(getActivity());
        try {
            root = inflater.inflate(R.layout.fragment_main, container, false);
            // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected below
            // would not be called, so the import, logout and about items would not appear.
            setHasOptionsMenu(true); // Enable options menu

            btnStateOfAccount = root.findViewById(R.id.btnStateOfAccount);
            btnSaleInvoice = root.findViewById(R.id.btnSaleInvoice);
            btnVoucher = root.findViewById(R.id.btnVoucher);
            btnStockMovementSummary = root.findViewById(R.id.btnStockMovementSummary);
            btnStockMovementDetails = root.findViewById(R.id.btnStockMovementDetails);
            btnInventory = root.findViewById(R.id.btnInventory);
            btnAddCustomer = root.findViewById(R.id.btnAddCustomer);
            btnSalesSummary = root.findViewById(R.id.btnSalesSummary);
            btnItems = root.findViewById(R.id.btnItems);
            btnNotes = root.findViewById(R.id.btnNotes);
            btnCashSummary = root.findViewById(R.id.btnCashSummary);
            btnWarehouseTransfer = root.findViewById(R.id.btnWarehouseTransfer);
            btnInvoiceOrder = root.findViewById(R.id.btnInvoiceOrder);
            btnPurchaseInvoice = root.findViewById(R.id.btnPurchaseInvoice);
            btnAddSupplier = root.findViewById(R.id.btnAddSupplier);
            btnReturnPurchaseInvoice = root.findViewById(R.id.btnReturnPurchaseInvoice);
            btnReturnSaleInvoice = root.findViewById(R.id.btnReturnSaleInvoice);
            btnCalculator = root.findViewById(R.id.btnCalculator);

            // Read inside the first try so a failure here stops the method before any visibility
            // is set. The other permission flags are read directly inside the calls below.
            mobileUserCanUseStateOfAccount = clsUser.getMobileUserCanUseStateOfAccount(getContext());
        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
            // On this early return no visibility is changed and no listener is attached, so the
            // screen shows the layout's default button states with taps doing nothing.
            return root;
        }
        try {
            // clsCommon turns each permission flag into a View visibility value. Buttons whose
            // flag is false get no special handling after this; their listeners are still attached
            // below.
            btnStateOfAccount.setVisibility(clsCommon.getVisibilityByBoolean(mobileUserCanUseStateOfAccount));
            btnSaleInvoice.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUseSaleInvoice(getContext())));
            btnVoucher.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUseReceivePayment(getContext())));
            btnStockMovementSummary.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUseStockMovement(getContext())));
            // Passes a fixed true, so this button's visibility does not depend on any user
            // permission.
            btnStockMovementDetails.setVisibility(clsCommon.getVisibilityByBoolean(true));
            btnInventory.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUseInventory(getContext())));
            btnAddCustomer.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUseCustomers(getContext())));
            btnSalesSummary.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUseSalesSummary(getContext())));
            // The Items button uses the same stock-movement permission as the stock movement
            // summary button, so one flag shows or hides both.
            btnItems.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUseStockMovement(getContext())));
            btnNotes.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUseNotes(getContext())));
            btnCashSummary.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUseCashSummary(getContext())));
            btnWarehouseTransfer.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUseWarehouseTransfer(getContext())));

            btnInvoiceOrder.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUseInvoiceOrder(getContext())));
            btnPurchaseInvoice.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUsePurchaseInvoice(getContext())));
            // The supplier and return-purchase buttons both use the purchase-invoice flag. Return
            // sale (next lines) uses the sale-invoice flag, so one permission controls an invoice
            // and its return together.
            btnAddSupplier.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUsePurchaseInvoice(getContext())));
            btnReturnPurchaseInvoice.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUsePurchaseInvoice(getContext())));
            btnReturnSaleInvoice.setVisibility(clsCommon.getVisibilityByBoolean(clsUser.getMobileUserCanUseSaleInvoice(getContext())));

            ((MainActivity) getActivity()).getSupportActionBar().setTitle(
                (String.format("%s (%s)", clsCompanyInfo.getCompanyName(getContext()), clsUser.getUserName(getContext())))
            );

            // FinishAndReturnInfo is set to false for this launch from the home screen;
            // ItemPickerActivity decides what that flag changes.
            btnItems.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), ItemPickerActivity.class);
                    I.putExtra("FinishAndReturnInfo", false);
                    startActivity(I);
                }
            });

            btnSalesSummary.setOnClickListener(view
                    -> startActivity(new Intent(getContext(), DailySalesSummaryActivity.class)));

            // AccountPickerActivity is opened from five buttons. The NextActivity string, plus
            // InvoiceType for invoices, is the only thing that tells these launches apart, so each
            // value must match what the picker expects.
            btnStateOfAccount.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), AccountPickerActivity.class);
                    I.putExtra("NextActivity", "STATE_OF_ACCOUNT");
                    startActivity(I);
                }
            });

            // The four invoice buttons send the same NextActivity value and differ only in the
            // invoiceTypes constant: SI here, RS, PI and RP below. The constant is passed by its
            // toString name.
            btnSaleInvoice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), AccountPickerActivity.class);
                    I.putExtra("NextActivity", "INVOICE");
                    I.putExtra("InvoiceType", clsEnum.invoiceTypes.SI.toString());
                    startActivity(I);
                }
            });

            btnReturnSaleInvoice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), AccountPickerActivity.class);
                    I.putExtra("NextActivity", "INVOICE");
                    I.putExtra("InvoiceType", clsEnum.invoiceTypes.RS.toString());
                    startActivity(I);
                }
            });

            btnPurchaseInvoice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), AccountPickerActivity.class);
                    I.putExtra("NextActivity", "INVOICE");
                    I.putExtra("InvoiceType", clsEnum.invoiceTypes.PI.toString());
                    startActivity(I);
                }
            });

            btnReturnPurchaseInvoice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), AccountPickerActivity.class);
                    I.putExtra("NextActivity", "INVOICE");
                    I.putExtra("InvoiceType", clsEnum.invoiceTypes.RP.toString());
                    startActivity(I);
                }
            });

            btnVoucher.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), AccountPickerActivity.class);
                    I.putExtra("NextActivity", "VOUCHER");
                    startActivity(I);
                }
            });

            btnInventory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), InventoryActivity.class));
                }
            });

            // ManageClientsActivity is used for both customers and suppliers. AccountType "CUST"
            // or "SUPP" picks the account kind, and the Title extra sets the heading text.
            btnAddCustomer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), ManageClientsActivity.class);
                    I.putExtra("AccountType", "CUST");
                    I.putExtra("Title", getString(R.string.add_customers));
                    startActivity(I);
                }
            });

            btnAddSupplier.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), ManageClientsActivity.class);
                    I.putExtra("AccountType", "SUPP");
                    I.putExtra("Title", getString(R.string.add_suppliers));
                    startActivity(I);
                }
            });

            // This and the buttons below open their screens with no extras.
            btnStockMovementSummary.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), StockMovementSummaryActivity.class);
                    startActivity(I);
                }
            });
            btnStockMovementDetails.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), StockMovementDetailsActivity.class);
                    startActivity(I);
                }
            });
            btnNotes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), NotesActivity.class);
                    startActivity(I);
                }
            });
            btnCashSummary.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), DailyCashSummaryActivity.class);
                    startActivity(I);
                }
            });
            btnWarehouseTransfer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), WarehouseTransferActivity.class);
                    startActivity(I);
                }
            });
            btnInvoiceOrder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), InvoiceOrderActivity.class);
                    startActivity(I);
                }
            });
            btnCalculator.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent I = new Intent(getContext(), CalculatorActivity.class);
                    startActivity(I);
                }
            });

        } catch (Exception e) {
            // Any failure in this block, such as the MainActivity cast on the title line or a
            // button missing from the layout, skips the listeners that come after it. The inflated
            // view is still returned.
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
            return root;
        }
        try {
            // Both layouts are looked up but get no listeners here. A failure is only reported,
            // and root is returned anyway.
            layoutImportOfflineData = root.findViewById(R.id.layoutImportOfflineData);
            layoutLogout = root.findViewById(R.id.layoutLogout);

        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
        return root;
    }


    /**
     * Opens a dialog that cannot be dismissed by tapping outside it. Only OK starts the import,
     * running clsOfflineData.importOfflineData with the host activity and a null second argument.
     */
    void confirmImportOfflineData() {
        AlertDialog.Builder builder;

        // Create alert dialog
        builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.import_all_customers));
        builder.setMessage(getString(R.string.confirm_import_all_accounts));
        // A null listener makes Cancel simply close the dialog.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                clsOfflineData.importOfflineData(getActivity(), null);
            }
        });
        builder.show();
    }

    void confirmLogout() {
        String strMessage;

        // One listener serves both buttons. The switch acts only on BUTTON_POSITIVE, so "no" just
        // closes the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The user is logged out before the host activity is finished, so the
                        // logout runs while the activity is still available.
                        clsUser.logoutUser(getActivity());
                        getActivity().finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);

        strMessage = getString(R.string.confirm_logout);
        builder.setMessage(strMessage);
        builder.setPositiveButton(getString(R.string.yes), dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Adds the menu_main items. The cast to MenuBuilder assumes the framework passes that class,
     * and setOptionalIconsVisible shows item icons in the overflow menu as well.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);

        // Start using action bar icons
        ((MenuBuilder) menu).setOptionalIconsVisible(true);
    }


    /**
     * Sends each item to its dialog and always returns true, so every item, even one not matched
     * here, is treated as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // So that we can handle the ActionBar clicks here

        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.mnuImportOfflineData) {
            confirmImportOfflineData();

        } else if (item.getItemId() == R.id.mnuLogout) {
            confirmLogout();

        } else if (item.getItemId() == R.id.mnuAboutApp) {
            try {
                // The about text is built with a call that may throw. The exception message is
                // then shown in an error dialog instead of the about text.
                uiHelper.showMessageDialog((clsCommon.getAboutAppTextFormatted(getContext())), getString(R.string.about));
            } catch (Exception e) {
                uiHelper.showErrorMessageDialog(e.getMessage());
            }
        }
        return true;
    }

}
