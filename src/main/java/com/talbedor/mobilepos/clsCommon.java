/*
 * Shared static helpers for the POS screens. They convert currency through the local Currency
 * table, format and parse numbers with Arabic-Indic digits and separators turned into ASCII, build
 * the hourly MD5 key for the web service, and drive device actions such as calls, speech, beeps,
 * the keyboard and sharing to WhatsApp. Most methods stand alone and act through the Context or
 * Activity they are given. The barcode pair must run in order: startBarcodeScanner launches the
 * scan, and selectScannedItem is called from onActivityResult with what came back. The only static
 * state is the speech engine, which each speakText call replaces.
 */
package com.talbedor.mobilepos;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class clsCommon {

    /**
     * Each of these constants holds its own field name as its string value.
     */
    public static String INTENT_FILTER_RELOAD_CUSTOMER_BALANCE = "INTENT_FILTER_RELOAD_CUSTOMER_BALANCE";
    public static String INTENT_FILTER_SEARCH_ACCOUNT = "INTENT_FILTER_SEARCH_ACCOUNT";
    public static String INTENT_FILTER_LOGOUT = "INTENT_FILTER_LOGOUT";
    public static String INTENT_FILTER_SEARCH_ITEM = "INTENT_FILTER_SEARCH_ITEM";

    //Text To Speech
    static TextToSpeech tts;

    /**
     * Wraps the quantity in bold HTML, formatted with up to two decimals: 3.0 shows as 3 and
     * 1234.5 as 1,234.5.
     */
    public static Spanned getItemQuantityText(double dblItemQuantity)
    {
        return Html.fromHtml(String.format("<b>%s</b>", getMoneyFormattedAutoDecimalPlaces(dblItemQuantity)));
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
     */
    public static int getVisibilityByBoolean(boolean blnIsVisible)
    {
        return (blnIsVisible?View.VISIBLE:View.GONE);
    }

    /**
     * Converts using rows of the Currency table, with the default currency as the hub. Example,
     * with default currency 1 and currency 2 stored as '*' with rate 1500: 10 from 1 to 2 gives 10
     * * 1500 = 15000. Going back, 15000 from 2 to 1 flips the operation to '/' and gives 10.
     * Throws when the needed row is missing.
     */
    public static double exchangeMoneyAmountByCurrency(Context context, double dblAmount, int intFromCurrencyID, int intToCurrencyID) throws Exception
    {
        // When both IDs are the same, the amount comes back untouched and the database is never
        // opened.
        if (intFromCurrencyID == intToCurrencyID)
            return dblAmount;

        conSqLite con = new conSqLite(context);

        String sql = "SELECT CurrencyID FROM Currency WHERE IsDefault = 1";
        int intDefaultCurrencyID = con.selectInteger(sql);

        // The rate query is built only when one side is the default currency. Going from the
        // default, the target's operation and rate apply. Going to the default, the inverse of the
        // source's operation and the source's rate apply. Between two other currencies, the amount
        // goes through the default currency.
        if (intFromCurrencyID == intDefaultCurrencyID)
            sql = String.format("SELECT ExchangeOperation, CurrencyRate FROM Currency WHERE CurrencyID = %s", intToCurrencyID);
        else if (intToCurrencyID == intDefaultCurrencyID)
            sql = String.format("SELECT CASE ExchangeOperation WHEN '*' THEN '/' ELSE '*' END AS ExchangeOperation, CurrencyRate " +
                            "FROM Currency WHERE CurrencyID = %s"
                    , intFromCurrencyID);
        else
        {
            // This connection is closed before recursing because each nested call opens its own.
            // Going from 2 to 3 runs 2 to the default currency, then the default currency to 3.
            con.close();
            return exchangeMoneyAmountByCurrency(context, exchangeMoneyAmountByCurrency(context, dblAmount, intFromCurrencyID, intDefaultCurrencyID),
                    intDefaultCurrencyID, intToCurrencyID);
        }

        Cursor c = con.selectCursor(sql);
        // When the currency has no row, the cursor and connection are closed before the exception
        // so nothing stays open.
        if (!c.moveToNext())
        {
            c.close();
            con.close();
            throw new Exception("INVALID_CURRENCY_RATE_TABLE");
        }

        String strExchangeOperation = databaseHelper.getStringFromCursorByColumnName(c, "ExchangeOperation");
        double dblCurrencyRate = databaseHelper.getDoubleFromCursorByColumnName(c, "CurrencyRate");
        c.close();
        con.close();

        // Any operation other than '*' divides, and that includes the '/' produced by the
        // to-default query.
        if (strExchangeOperation.equals("*"))
            return dblAmount * dblCurrencyRate;
        else
            return dblAmount / dblCurrencyRate;
    }


    public static int convertBooleanToInt(boolean blnValue)
    {
        return (blnValue? 1 : 0);
    }

    /**
     * Only exactly 1 maps to true; values such as 2 or -1 give false.
     */
    public static boolean convertIntToBoolean(int intValue)
    {
        return (intValue == 1)? true : false;
    }

    /**
     * Creates a new player on each call and starts it at once.
     */
    public static void playAudioSound(Context context, int intResourceID)
    {
        MediaPlayer mPlayer = MediaPlayer.create(context, intResourceID);
        mPlayer.start();
    }

    /*
    Get a new authenticationKey that will be used for authentication of the web service
    */
    public static String getNewAuthenticationKey(Context context) throws Exception
    {
        // The key text is the stored password token, then '@', then the current time as
        // year-day/month_hour. The key therefore changes once an hour, and both sides must format
        // the same hour to match.
        String strNewAuthenticationKeyText = String.format("%s@%s", clsPreferences.getSecurityPasswordToken(context),
                getCurrentDateFormatted("yyyy-dd/MM_HH"));

        //Get the current time in the special format, and get english text from arabic.
        byte[] bytNewAuthenticationKey = getEnglishNumbersFromArabic(strNewAuthenticationKeyText).getBytes("UTF-8");

        //create hashed MD5 password as string
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        // Each byte becomes two lowercase hex digits. OR-ing with 0x100 forces a three-digit
        // string, and substring(1,3) drops the leading 1, so byte 0x0A gives '10a' and then '0a'.
        // The 16 bytes always give 32 characters.
        byte[] bytMD5Digest = messageDigest.digest(bytNewAuthenticationKey);
        StringBuffer sbMD5 = new StringBuffer();
        for (int i = 0; i < bytMD5Digest.length; ++i) {
            sbMD5.append(Integer.toHexString((bytMD5Digest[i] & 0xFF) | 0x100).substring(1,3));
        }
        String strNewAuthenticationKeyMD5Encrypted = sbMD5.toString();
        return strNewAuthenticationKeyMD5Encrypted;
    }

    /**
     * Relies on the Bluetooth adapter's own check, which wants uppercase hex pairs separated by
     * colons, such as 00:11:22:AA:BB:CC.
     */
    public static boolean validateMacAddress(String strMacAddress)
    {
        return BluetoothAdapter.checkBluetoothAddress(strMacAddress);
    }

    public static void hideKeyboard(Context context, View v)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding works through the view's window token, so any view in the same window will do.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View v)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first because the soft input is shown for the focused view.
        v.requestFocus();
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void openExternalURL(Context context, String strExternalURL)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strExternalURL));
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(browserIntent);
    }

    public static String getCurrentDateFormatted(String strDateFormat)
    {
        // Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat(strDateFormat, Locale.US).format(new Date());
    }

    public static void makePhoneCall(Activity activity, String strPhoneNumber)
    {
        //Make Allow Phone Call permission first
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.CALL_PHONE)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        // A blank number is checked only after the permission is granted, and then
                        // nothing happens.
                        if(strPhoneNumber.trim().equals(""))
                            return;

                        //If permission is granted, make Phone Call.
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse(String.format("tel:%s", strPhoneNumber)));
                        activity.startActivity(callIntent);
                    }

                    // A denied permission ends silently, with no message.
                    @Override public void onPermissionDenied(PermissionDeniedResponse response)
                    {
                    }

                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token)
                    {
                        // The request goes on without showing any rationale to the user.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    public static boolean isApplicationInstalled(Context context, String strPackageName)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            // A package that is not installed makes getApplicationInfo throw, which lands in the
            // catch and gives false.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(strPackageName, 0);
            return applicationInfo != null;
        }catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public static void shareInvoicePdfToWhatsApp(Activity activity, Uri pdfUri, String phoneNumber) {

        String whatsappPackage = null;

        UIHelper uiHelper = new UIHelper(activity);

        // The business variant is checked first, so it wins when both are installed.
        if (isApplicationInstalled(activity, "com.whatsapp.w4b")) {
            whatsappPackage = "com.whatsapp.w4b";
        } else if (isApplicationInstalled(activity, "com.whatsapp")) {
            whatsappPackage = "com.whatsapp";
        }

        if (whatsappPackage == null) {
            uiHelper.toastLong(activity.getString(R.string.whatsapp_not_available));
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        // The read grant together with the ClipData lets the receiving app open the PDF's content
        // URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setClipData(ClipData.newUri(activity.getContentResolver(), "Invoice PDF", pdfUri));
        shareIntent.setPackage(whatsappPackage);

        // The phone number is optional; without one, the share opens with no preselected chat.
        if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
            String normalizedPhoneNumber = normalizeLebanonWhatsAppNumber(phoneNumber);
            if (!normalizedPhoneNumber.isEmpty()) {
                shareIntent.putExtra("jid", normalizedPhoneNumber + "@s.whatsapp.net");
            }
        }

        // If the target app cannot take the intent, the same not-available toast is shown instead
        // of the activity crashing.
        try {
            activity.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            uiHelper.toastLong(activity.getString(R.string.whatsapp_not_available));
        }
    }

    /**
     * Turns a stored number into digits that start with country code 961. '+961 03 123456',
     * '0096103123456', '03 123456' and '3123456' all give '9613123456'. '+44 20 1234' keeps its
     * own code and gives '44201234'. Only null input, or a '+' with no digits, gives an empty
     * string.
     */
    private static String normalizeLebanonWhatsAppNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }

        String rawNumber = phoneNumber.trim();
        String digits = rawNumber.replaceAll("[^0-9]", "");

        if (digits.startsWith("00")) {
            digits = digits.substring(2);
        }

        if (digits.startsWith("961")) {
            // Handle stored format with a leading 0 after the country code -> remove the extra 0
            if (digits.length() > 3 && digits.charAt(3) == '0') {
                digits = "961" + digits.substring(4);
            }
            return digits;
        }

        // A leading '+' that did not lead to 961 marks another country code, so the digits are
        // kept as they are.
        if (rawNumber.startsWith("+")) {
            return digits;
        }

        // Local format: the leading trunk 0 is replaced by the country code.
        if (digits.startsWith("0")) {
            return "961" + digits.substring(1);
        }

        return "961" + digits;
    }


    public static void openWhatsappConversation(Context context, String strPhoneNumber)
    {
        String strPackageName = "com.whatsapp";
        boolean blnIsWhatsappInstalled = false;

        if(isApplicationInstalled(context, strPackageName))
        {
            blnIsWhatsappInstalled = true;
        }
        else
        {
            strPackageName = "com.whatsapp.w4b";

            if(isApplicationInstalled(context, strPackageName))
                blnIsWhatsappInstalled = true;
        }

        if(!blnIsWhatsappInstalled)
        {
            Toast.makeText(context, context.getString(R.string.whatsapp_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_MAIN);
        // This action replaces ACTION_MAIN, so the intent is a plain-text send with an empty body.
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setType("text/plain");

        //put your phone number to prefill phone number for whatsapp
        sendIntent.putExtra(Intent.EXTRA_TEXT, "");
        sendIntent.putExtra("jid", "961" + (strPhoneNumber.startsWith("0")? strPhoneNumber.substring(1) : strPhoneNumber) + "@s.whatsapp.net");
        sendIntent.setPackage(strPackageName);

        context.startActivity(sendIntent);
    }


    public static void speakText(Context context, String strTextToSpeak)
    {
        // Speech can only start once onInit reports the engine is ready. Each call shuts the
        // previous engine down and replaces the static reference with a new one.
        if (tts != null)
            tts.shutdown();
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status)
            {
                try {
                    // The four-argument speak is used from Lollipop on, and older versions get the
                    // three-argument form. Any exception while speaking is swallowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        tts.speak(strTextToSpeak, TextToSpeech.QUEUE_FLUSH, null, null);
                    else
                        tts.speak(strTextToSpeak, TextToSpeech.QUEUE_FLUSH, null);

                }
                catch (Exception e){

                }
            }
        });

    }

    //Barcode Scanner
    public static void vibrateAndPlayBeep(Context context, boolean blnIsDataFound)
    {
        //Long vibrate the Android device
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Every scan gets a 200 ms vibration, whether or not it found an item.
        vibrator.vibrate(200L);

        MediaPlayer mPlayer;
        // One beep when the scan matched an item, two beeps when it did not.
        if(blnIsDataFound)
            mPlayer = MediaPlayer.create(context, R.raw.barcode_beep);
        else
            mPlayer = MediaPlayer.create(context, R.raw.beep_twice);

        mPlayer.start();
    }

    // Starts zxing's scanner for any code type on the back camera, without its own beep. The
    // result comes back to the activity's onActivityResult under IntentIntegrator.REQUEST_CODE.
    public static void startBarcodeScanner(Activity activity)
    {
        IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.setCameraId(0);
        intentIntegrator.setPrompt(activity.getString(R.string.scanning));
        intentIntegrator.setBarcodeImageEnabled(false);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.initiateScan();
    }

    // The item a scan result names, matched on its barcode or item code, with the found or not
    // found beep. A cancelled scan gives null, and so does an unknown code after the
    // item_barcode_not_found message. The caller closes the returned cursor.
    public static Cursor selectScannedItem(Activity activity, int requestCode, int resultCode, Intent data)
    {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult == null || scanResult.getContents() == null)
            return null;

        Cursor crItemInfo = clsItem.selectItemByBarcodeID(activity.getApplicationContext(), scanResult.getContents(), 0);
        // moveToNext leaves the cursor on the first row, so the caller reads the returned cursor
        // without moving it first.
        boolean blnIsItemFound = crItemInfo.moveToNext();
        vibrateAndPlayBeep(activity.getApplicationContext(), blnIsItemFound);
        if (blnIsItemFound)
            return crItemInfo;

        crItemInfo.close();
        new UIHelper(activity).showErrorMessageDialog(String.format("%s:\n%s", activity.getString(R.string.item_barcode_not_found), scanResult.getContents()));
        return null;
    }

    public static int getAppVersionCode(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public static String getAppVersionName(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static String getAppVersionFormatted(Context context) throws Exception
    {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Gives something like '<label>: 1.2 (12)', with the localized label, the version name and
        // the version code.
        return String.format("%s: %s (%s)", context.getString(R.string.app_version), packageInfo.versionName, packageInfo.versionCode);
    }

    public static String getAboutAppTextFormatted(Context context) throws Exception
    {
        // Three lines: the version line, then DEBUGGING_MODE or LIVE_MODE, then the client prefix
        // label with its stored value.
        return String.format("%s\n%s\n%s: %s", getAppVersionFormatted(context)
                , (clsPreferences.DEBUGGING_MODE? "DEBUGGING_MODE" : "LIVE_MODE")
                , context.getString(R.string.web_service_client_prefix)
                , clsPreferences.getWebServiceClientPrefix(context));
    }

    public enum InvoiceExportType
    {
        INSERT,
        UPDATE;
    }
    public static String getMoneyFormattedAutoDecimalPlaces(double dblAmount)
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // '#,##0.##' shows up to two decimals and drops trailing zeros, so 1234.567 gives
        // '1,234.57' and 5.10 gives '5.1'. The US symbols fix ',' as the grouping separator and
        // '.' as the decimal separator.
        DecimalFormat formatAmount = new DecimalFormat("#,##0.##", symbols);
        String strAmount = formatAmount.format(dblAmount);
        return getEnglishNumbersFromArabic(strAmount);
    }

    /**
     * Removes Latin commas, Arabic commas and Arabic thousands separators, then maps Arabic-Indic
     * digits and the Arabic decimal separator to ASCII, so '١٬٢٣٤٫٥' parses as 1234.5. Empty or
     * non-numeric text throws NumberFormatException.
     */
    public static double parseDouble(String str)
    {
        return Double.parseDouble(getEnglishNumbersFromArabic(str
                .trim()
                .replace(",", "")
                .replace("،", "")
                .replace("٬", "")));
    }

    /**
     * Spaces are removed first, then each remaining character is kept only if
     * TextUtils.isDigitsOnly accepts it alone, so '12 a-3' gives '123'.
     */
    public static String getDigitsOnlyFromString(String strInput)
    {
        String strResult = "";
        String strNoSpaces = strInput.replace(" ", "");

        for (int i = 0; i < strNoSpaces.length(); i++)
            strResult += (TextUtils.isDigitsOnly(strNoSpaces.substring(i, i + 1))? strNoSpaces.substring(i, i + 1) : "");

        return strResult;
    }

    /**
     * Maps each Arabic-Indic digit to its ASCII digit and the Arabic decimal separator to '.'.
     * Everything else, including thousands separators, is left as is.
     */
    public static String getEnglishNumbersFromArabic(String strArabicNumbers)
    {
        return strArabicNumbers
                .replace('٠', '0')
				.replace('١', '1')
				.replace('٢', '2')
				.replace('٣', '3')
				.replace('٤', '4')
				.replace('٥', '5')
				.replace('٦', '6')
				.replace('٧', '7')
				.replace('٨', '8')
				.replace('٩', '9')
                .replace('٫', '.');
    }

    public static String getMoneyFormattedAutoDecimalPlacesWithCurrency(Context context, double dblAmount, int intCurrencyID)
    {
        // Looks up the symbol for the given currency ID through clsCurrency, giving for example
        // '1,234.5' followed by a space and the symbol.
        return String.format("%s %s", getMoneyFormattedAutoDecimalPlaces(dblAmount), clsCurrency.getCurrencySymbolByCurrencyID(context, intCurrencyID));
    }

    public static String getMoneyFormattedAutoDecimalPlacesWithCurrency(double dblAmount, String strCurrency)
    {
        return String.format("%s %s", getMoneyFormattedAutoDecimalPlaces(dblAmount), strCurrency);
    }

    public static Boolean checkInternetConnectivity(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        Boolean blnIsInternetConnectionActive = false;
        // True when an active network is connected or still connecting, which does not show that
        // any server is reachable. With no active network, networkInfo is null and the result is
        // false.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            blnIsInternetConnectionActive = true;
        }
        return blnIsInternetConnectionActive;
    }

}
