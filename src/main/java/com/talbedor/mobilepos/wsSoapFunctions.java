/*
 * Wraps the operations of an .asmx SOAP service as static methods, each of which sends one request
 * and returns the server's reply as a string for the caller to parse. Apart from
 * testWebServiceProtocol, every method follows the same path. It checks that a server address and
 * port are saved and that the device is online, then names the SOAP operation after the calling
 * Java method. It adds named parameters and an authentication key, and sends the envelope through
 * HttpTransportSE to the URL built by get_SOAP_FULL_ADDRESS with the shared timeout. It then logs
 * and returns the response text, rethrowing failures as plain Exceptions and swapping connection
 * failures for a localized message. Shared state is limited to the two static fields plus the
 * settings, user and key read through clsPreferences, clsUser and clsCommon on each call.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holder of static call methods only; each method creates its own request, envelope and transport
 * and keeps nothing between calls, so one call's objects never leak into the next.
 */
public class wsSoapFunctions {

    /**
     * Last path segment of every endpoint URL; get_SOAP_FULL_ADDRESS and testWebServiceProtocol
     * both append it after the host, the optional port and the optional client prefix.
     */
    private static final String strWebServiceAddress = "MobilePOS_WS_Main.asmx";
    /**
     * Timeout in milliseconds handed to HttpTransportSE by every method except
     * testWebServiceProtocol: (3 * 60) * 1000 = 180000 ms. It is static and never reassigned in
     * this class, so all calls share the same value and a change here affects every operation at
     * once.
     */
    private static int intRequestTimeout = (3 * 60) * 1000; // WAIT 3 MINUTES

    private static String get_SOAP_FULL_ADDRESS(Context context) {
        // GENERATE SOAP FULL ADDRESS.
        String strServiceFullURL = "http";

        if (clsPreferences.getUseSSL(context))
            strServiceFullURL += "s";

        // Address and port are read as stored and not validated here; any port other than 80,
        // including 0 or a negative number, is copied into the URL as is.
        int intServerPort = clsPreferences.getServerPort(context);
        String strServerAddress = clsPreferences.getServerAddress(context);
        String WebServiceClientPrefix = clsPreferences.getWebServiceClientPrefix(context);

        strServiceFullURL += "://";
        strServiceFullURL += strServerAddress;
        // Port 80 stays implicit; every other port is appended after a colon, e.g. 8080 turns srv
        // into srv:8080.
        if (intServerPort != 80)
            strServiceFullURL += ":" + intServerPort;
        strServiceFullURL += "/";
        // A non-empty prefix adds exactly one path segment before the .asmx file; it is copied
        // verbatim, so a prefix a/b gives /a/b/MobilePOS_WS_Main.asmx. The prefix must not be
        // null, because equals is called on it.
        if (!WebServiceClientPrefix.equals(""))
            strServiceFullURL += WebServiceClientPrefix + "/";
        // The file name is always last, so the URL ends in MobilePOS_WS_Main.asmx whatever
        // combination of SSL, port and prefix is saved.
        strServiceFullURL += strWebServiceAddress;

        return strServiceFullURL;
    }

    /**
     * Asks the server to delete the invoice with the given number and type, on behalf of the
     * stored user, and returns the raw response text. Its body is the template that most methods
     * below repeat step for step; the comments here explain the shared steps once.
     */
    public static String deleteInvoiceForMobile(Context context, int intInvoiceNumber, String strInvoiceType) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            // Settings are checked before connectivity, so with neither available the settings
            // error wins. Both throws sit inside the try, so they also pass through the catch
            // below, which rethrows them with the same message unless that message starts with
            // failed to connect.
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            // The anonymous subclass of Object is declared inside this method, so
            // getEnclosingMethod returns this method and the operation name becomes
            // deleteInvoiceForMobile. Renaming the Java method therefore renames the SOAP
            // operation and its SOAPAction, and the server must expose an operation with exactly
            // that name.
            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            // The request element is placed in the namespace read from preferences; the same
            // namespace is read again below to form the SOAPAction, so one setting drives both.
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            // One PropertyInfo variable is reused: each block assigns a fresh instance before
            // filling it, so every added property is a separate object. Properties are written
            // into the request body in the order they are added, each under the name given to
            // setName.
            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("intInvoiceNumber");
            // The int is boxed to Integer; setType(Integer.class) tells ksoap2 to write it as an
            // integer element rather than as text.
            pi.setValue(intInvoiceNumber);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strInvoiceType");
            pi.setValue(strInvoiceType);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            // The user ID is read from clsUser for this context instead of being passed by the
            // caller, so the request carries whichever user is stored at the moment of the call.
            pi.setValue(clsUser.getUserID(context));
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            // A new authentication key is obtained for this request and added as the last
            // property; because this runs inside the try, a failure here goes through the same
            // catch as a network failure.
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet switches ksoap2 to its .NET-compatible form, which writes the parameters in
            // the operation's namespace without encoding type attributes; with it off, an .asmx
            // service typically does not bind the parameters and receives default values.
            envelope.dotNet = true;

            // The request must be attached before call, since call serializes whatever output
            // object the envelope holds at that moment.
            envelope.setOutputSoapObject(request);

            // A new transport is created per call, pointed at the URL assembled from the current
            // preferences and given the shared 180000 ms timeout.
            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            // The SOAPAction is namespace/operation; with namespace ns this is
            // ns/deleteInvoiceForMobile. call blocks until the reply arrives or the timeout
            // expires, and Android rejects network access on the main thread, so callers must run
            // this on a background thread.
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            // getResponse returns the result part of the response body and toString gives its
            // text, which is what the caller receives. A SOAP fault from the server makes
            // getResponse throw, and that exception lands in the catch.
            String strResponseFromServer = envelope.getResponse().toString();

            // The full reply is logged at warning level with the operation name in the tag, so
            // each call's response can be traced in logcat.
            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            // Connection failures are recognised by message text only: a message starting with
            // failed to connect, in any letter case, is replaced by the localized
            // error_connecting_to_server string. Any other message, such as one from a SOAP fault
            // or the two checks above, keeps its own text.
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                // The new Exception carries only the message text; the original type, cause and
                // stack trace are not passed on, so callers can tell failures apart only by
                // message.
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Same sequence as deleteInvoiceForMobile, but the record is identified by transaction number
     * and type and the operation name resolves to deleteTransactionForMobile; the user ID again
     * comes from clsUser, not from the caller.
     */
    public static String deleteTransactionForMobile(Context context, int intTransactionNumber, String strTransactionType) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            // Resolves to deleteTransactionForMobile, the name of this method, so the Java name
            // and the server's operation name must stay identical.
            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("intTransactionNumber");
            pi.setValue(intTransactionNumber);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strTransactionType");
            pi.setValue(strTransactionType);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            // As in the invoice delete, the stored user's ID is sent rather than a caller-supplied
            // one.
            pi.setValue(clsUser.getUserID(context));
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Needed for the .asmx service to read the four parameters by name, as in every other
            // call here.
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            // The server's reply is returned as text without interpretation; whether the deletion
            // happened has to be read from that text by the caller.
            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Sends a full invoice header plus its lines, the lines already serialized by the caller into
     * strInvoiceDetailsJSON, and returns the server's reply. Unlike insertInvoiceForMobileApp it
     * starts with the existing intInvoiceNumber and has no location fields; the user ID is the
     * caller's argument, not the stored user.
     */
    public static String updateInvoiceForMobileApp(Context context, int intInvoiceNumber, String strInvoiceType, String strReferenceNumber,Boolean blnIsPayedCash ,String strClientName, int intClientID, String strAccountNumber,
                                                   String strInvoiceDate, int intCurrencyID, double dblInvoiceTotal,double dblDiscountAmount, double dblCurrencyRate, double dblVatPercentage, double dblVatAmount, double dblInvoiceNetTotal
            , int intUserID,String strClientPhoneNumber,int intSalesmanID,int intWarehouseID, String strInvoiceDetailsJSON, double dblVATCurrencyRate  ) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            // The invoice number identifies which stored invoice the update applies to; it is sent
            // first, as an Integer, together with the type on the next property.
            pi.setName("intInvoiceNumber");
            pi.setValue(intInvoiceNumber);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strInvoiceType");
            pi.setValue(strInvoiceType);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strReferenceNumber");
            pi.setValue(strReferenceNumber);
            pi.setType(String.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("blnIsPayedCash");
            // Sent as a Boolean element; the boxed parameter is handed to ksoap2 without
            // conversion or a default.
            pi.setValue(blnIsPayedCash);
            pi.setType(Boolean.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strClientName");
            pi.setValue(strClientName);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intClientID");
            pi.setValue(intClientID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // strInvoiceDate is added before strAccountNumber although the signature lists the
            // account first; the XML follows the order of these addProperty calls, not the
            // parameter order.
            pi.setName("strInvoiceDate");
            pi.setValue(strInvoiceDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAccountNumber");
            pi.setValue(strAccountNumber);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intCurrencyID");
            pi.setValue(intCurrencyID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblInvoiceTotal");
            // From here on seven properties are Doubles (total, discount, currency rate, VAT
            // percentage, VAT amount, net total and VAT currency rate), which is why MarshalFloat
            // is registered below. The values are sent as the caller computed them; nothing here
            // rounds them or checks that they agree with one another.
            pi.setValue(dblInvoiceTotal);
            pi.setType(Double.class);
            request.addProperty(pi);



            pi = new PropertyInfo();
            pi.setName("dblDiscountAmount");
            pi.setValue(dblDiscountAmount);
            pi.setType(Double.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("dblCurrencyRate");
            pi.setValue(dblCurrencyRate);
            pi.setType(Double.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("dblVatPercentage");
            pi.setValue(dblVatPercentage);
            pi.setType(Double.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("dblVatAmount");
            pi.setValue(dblVatAmount);
            pi.setType(Double.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("dblInvoiceNetTotal");
            pi.setValue(dblInvoiceNetTotal);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            pi.setValue(intUserID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strClientPhoneNumber");
            pi.setValue(strClientPhoneNumber);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intSalesmanID");
            pi.setValue(intSalesmanID);
            pi.setType(Integer.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("intWarehouseID");
            pi.setValue(intWarehouseID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // The detail lines travel as one JSON string; this method neither parses nor validates
            // it, so an empty or malformed string reaches the server unchanged.
            pi.setName("strInvoiceDetailsJSON");
            pi.setValue(strInvoiceDetailsJSON);
            pi.setType(String.class);
            request.addProperty(pi);

            // dblVATCurrencyRate is sent separately from dblCurrencyRate and is also a Double that
            // needs the marshaller registered below.
            pi = new PropertyInfo();
            pi.setName("dblVATCurrencyRate");
            pi.setValue(dblVATCurrencyRate);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            // The authentication key is the last property of this request, added after all invoice
            // fields.
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Set before the marshaller is registered; both steps happen before
            // setOutputSoapObject and call.
            envelope.dotNet = true;

            // Without this registration ksoap2 has no marshaller for Double values, and
            // serializing the amounts above fails when call runs.
            final MarshalFloat marshalFloat = new MarshalFloat();
            marshalFloat.register(envelope);

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            // The SOAPAction is kept in a variable here but has the same namespace/operation form
            // as elsewhere, e.g. ns/updateInvoiceForMobileApp.
            String strSoapAction = String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName);

            httpTransport.call(strSoapAction, envelope);

            // The reply text is returned unparsed; the caller decides from it whether the update
            // was accepted.
            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Fetches an invoice by number and type with the stored user's ID and returns the response
     * text unparsed. The request has the same four fields in the same order as
     * deleteInvoiceForMobile, so the Java method name alone decides whether the server is asked to
     * read or to delete.
     */
    public static String selectInvoiceForEditForMobile(Context context,int intInvoiceNumber,String strInvoiceType) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("intInvoiceNumber");
            pi.setValue(intInvoiceNumber);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strInvoiceType");
            pi.setValue(strInvoiceType);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            // The stored user is sent here, as in the delete call, so both requests identify the
            // same user for the same device state.
            pi.setValue(clsUser.getUserID(context));
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            // The SOAPAction resolves to ns/selectInvoiceForEditForMobile for a namespace ns.
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Requests stock movement details for one item, client and user over a date range. The dates
     * are plain strings with no format check here, so they must already be in the form the server
     * expects. All three IDs are ints, so passing them in the wrong order still compiles and sends
     * wrong IDs.
     */
    public static String selectStockMovementDetailsForMobile(Context context, int intItemID, int intUserID, int intClientID, String strFromDate, String strToDate) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            // The request adds user, client, then item, while the signature lists the item first;
            // the XML follows this order, not the parameter order.
            pi.setName("intUserID");
            pi.setValue(intUserID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intClientID");
            pi.setValue(intClientID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intItemID");
            pi.setValue(intItemID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strFromDate");
            // The date range is forwarded as given; a from date later than the to date is not
            // rejected here.
            pi.setValue(strFromDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strToDate");
            pi.setValue(strToDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            // The logged and returned text is the whole detail listing, so large ranges produce a
            // long log entry.
            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Summary counterpart of selectStockMovementDetailsForMobile: the same date range and item,
     * with the user given by the caller, but no client filter.
     */
    public static String selectStockMovementForMobile(Context context, String strFromDate, String strToDate, int intItemID, int intUserID) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            // The dates are added first here, the reverse of the details request, where the IDs
            // come first.
            pi.setName("strFromDate");
            pi.setValue(strFromDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strToDate");
            pi.setValue(strToDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            pi.setValue(intUserID);
            // intUserID is added before intItemID although the signature lists the item before the
            // user; both are ints, so the compiler cannot catch swapped arguments.
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intItemID");
            pi.setValue(intItemID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Downloads the item category list; the only inputs are the stored user's ID and the key, so
     * the reply depends on which user clsUser holds at call time.
     */
    public static String selectItemCategoryForMobileApp(Context context) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("intUserID");
            // Same user source as the delete calls: read from clsUser, never passed in.
            pi.setValue(clsUser.getUserID(context));
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            // Same namespace/operation SOAPAction form, here ns/selectItemCategoryForMobileApp.
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Probes a server using settings given as arguments instead of saved preferences, so a
     * connection can be tried before it is stored; only the namespace still comes from
     * preferences. It skips the address-and-port check, has no try/catch and builds its own URL,
     * so failures reach the caller with their original type and message.
     */
    public static String testWebServiceProtocol(Context context, String strServerAddress, String WebServiceClientPrefix, boolean blnUseSSL, int intServerPort) throws Exception{

        // VALIDATE INTERNET CONNECTIVITY.
        if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

        // Resolves to testWebServiceProtocol, which must exist on the server for the probe to get
        // a reply.
        String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
        SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

        PropertyInfo pi;
        pi = new PropertyInfo();
        pi.setName("text");
        // The sole property is a localized test text under the name text; no user ID or
        // authentication key is sent.
        pi.setValue(context.getString(R.string.test_from_mobile_app));
        pi.setType(String.class);
        request.addProperty(pi);

        // INIALIZE SOAP CONNECTION
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        envelope.setOutputSoapObject(request);

        String strServiceFullURL = "http";

        if (blnUseSSL)
            strServiceFullURL += "s";

        strServiceFullURL += "://";
        strServiceFullURL += strServerAddress;
        if (intServerPort != 80)
            strServiceFullURL += ":" + intServerPort;
        strServiceFullURL += "/";
        // As in get_SOAP_FULL_ADDRESS, the prefix argument must not be null, because equals is
        // called on it.
        if (!WebServiceClientPrefix.equals(""))
            strServiceFullURL += WebServiceClientPrefix + "/";
        strServiceFullURL += strWebServiceAddress;

        // No timeout is passed, so HttpTransportSE uses its own default instead of the 180000 ms
        // of intRequestTimeout.
        HttpTransportSE httpTransport = new HttpTransportSE(strServiceFullURL);
        httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

        // The returned text is whatever the server answers to the test text; this method does not
        // compare it with what was sent.
        String strResponseFromServer = envelope.getResponse().toString();

        Log.w("Response from: " + strOperationName, strResponseFromServer);

        return strResponseFromServer;
    }

    /**
     * Requests a cash summary for a date range and user; the user comes from the caller, and the
     * reply is returned as raw text whichever value the Boolean flag has.
     */
    public static String selectCashSummaryForMobile(Context context, String strFromDate, String strToDate, boolean blnGetTransactionsDetails, int intUserID) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("strFromDate");
            pi.setValue(strFromDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strToDate");
            pi.setValue(strToDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("blnGetTransactionsDetails");
            // The primitive boolean is boxed and sent as a Boolean element, unchanged.
            pi.setValue(blnGetTransactionsDetails);
            pi.setType(Boolean.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            pi.setValue(intUserID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            // Like every call, the complete summary text is logged before being returned.
            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Like selectCashSummaryForMobile with a second Boolean, blnGetInvoiceDetails, added right
     * after the transaction flag. Both flags are plain booleans in adjacent positions, so passing
     * them in the wrong order compiles and silently swaps them.
     */
    public static String selectDailySalesSummaryForMobile(Context context, String strFromDate, String strToDate, boolean blnGetTransactionsDetails, boolean blnGetInvoiceDetails, int intUserID) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("strFromDate");
            pi.setValue(strFromDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strToDate");
            pi.setValue(strToDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("blnGetTransactionsDetails");
            pi.setValue(blnGetTransactionsDetails);
            pi.setType(Boolean.class);
            request.addProperty(pi);



            pi = new PropertyInfo();
            // Added between the transaction flag and the user ID, matching the signature order.
            pi.setName("blnGetInvoiceDetails");
            pi.setValue(blnGetInvoiceDetails);
            pi.setType(Boolean.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            pi.setValue(intUserID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            // Same message-based mapping: only a failed to connect prefix is translated into the
            // localized connection error.
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Sends the user name and password to the server's login operation and returns its reply text,
     * leaving the caller to interpret success. Unlike most calls it sends no intUserID, only the
     * credentials and the key.
     */
    public static String loginUserForMobile(Context context, String strUserName, String strUserPassword) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("strUserName");
            // The user name is sent as given, without trimming or case changes.
            pi.setValue(strUserName);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strUserPassword");
            // The password is placed in the request as a string element, exactly as passed in.
            pi.setValue(strUserPassword);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            // A key is obtained even for login, so the key source in clsCommon must work before
            // any user is stored.
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            // The login reply is logged in full by the next line, the same as for every other
            // operation.
            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Posts a transaction. The amounts are sent as double, as their dbl names say, so 1234567.89
     * reaches the server as it was entered. In the Java signature intCurrencyID comes before
     * intUserID; in the request it is added after.
     */
    public static String insertTransaction(Context context, int intTransactionID, String strTransactionType, String strTransactionDate, int intClientID, String strAccountNumber, String strClientName, double dblTransactionAmount, double dblCurrencyRate,int intCurrencyID , int intUserID) throws Exception{

        // The transaction ID, type and date are supplied by the caller and sent without checks;
        // the key is the last property.
        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("intTransactionID");
            pi.setValue(intTransactionID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // strTransactionDate goes before strTransactionType in the request though the
            // signature lists the type first.
            pi.setName("strTransactionDate");
            pi.setValue(strTransactionDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strTransactionType");
            pi.setValue(strTransactionType);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intClientID");
            pi.setValue(intClientID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAccountNumber");
            pi.setValue(strAccountNumber);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strClientName");
            pi.setValue(strClientName);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblTransactionAmount");
            // dblTransactionAmount and dblCurrencyRate are the two Double properties; this method
            // does not multiply the amount by the rate, it forwards both as they are.
            pi.setValue(dblTransactionAmount);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblCurrencyRate");
            pi.setValue(dblCurrencyRate);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            pi.setValue(intUserID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // intCurrencyID is added after intUserID; both are ints, so swapped arguments at a
            // call site would compile.
            pi.setName("intCurrencyID");
            pi.setValue(intCurrencyID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Registered so the two Double values can be serialized. Here it comes before dotNet is
            // set; the order of these setup steps does not matter as long as both precede call.
            final MarshalFloat marshalFloat = new MarshalFloat();
            marshalFloat.register(envelope);

            envelope.dotNet = true;

            // Attached only after the marshaller and the dotNet flag are set, and before call.
            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Posts an inventory count with its lines in strInventoryDetailsJSON; the caller supplies the
     * inventory ID, date, salesman and total. No user ID is sent, only the key.
     */
    public static String insertInventory(Context context, int intInventoryID, String strInventoryDate, String strSalesman, int intInventoryTotal, String strInventoryDetailsJSON) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("intInventoryID");
            pi.setValue(intInventoryID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strInventoryDate");
            pi.setValue(strInventoryDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // The salesman is a string in this call, not a numeric ID, and is sent unchanged.
            pi.setName("strSalesman");
            pi.setValue(strSalesman);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // The JSON lines are added before the total, the reverse of the signature, where the
            // total comes first.
            pi.setName("strInventoryDetailsJSON");
            pi.setValue(strInventoryDetailsJSON);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intInventoryTotal");
            pi.setValue(intInventoryTotal);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            // The reply is returned unparsed, as with every other call.
            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Posts a stock transfer between two salesmen; the from and to identifiers are strings here,
     * unlike the int warehouse IDs of insertWarehouseTransfer, and the caller supplies
     * intStockTransferID. No user ID is sent, only the key.
     */
    public static String insertStockTransfer(Context context, int intStockTransferID, String strStockTransferDate, String strFromSalesmanID, String strToSalesmanID, String strStockTransferDetailsJSON) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("intStockTransferID");
            pi.setValue(intStockTransferID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strStockTransferDate");
            pi.setValue(strStockTransferDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strFromSalesmanID");
            // From and to are both strings, so swapped arguments compile; nothing here checks that
            // they differ.
            pi.setValue(strFromSalesmanID);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strToSalesmanID");
            pi.setValue(strToSalesmanID);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strStockTransferDetailsJSON");
            pi.setValue(strStockTransferDetailsJSON);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            // The server's reply text is returned unchanged to the caller.
            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Posts a transfer between two warehouses with its lines as JSON; the user is the stored one
     * from clsUser, and there is no transfer ID parameter.
     */
    public static String insertWarehouseTransfer(Context context, String strTransferDate, int intFromWarehouseID, int intToWarehouseID, String strWarehouseTransferDetailsJSON) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("strTransferDate");
            pi.setValue(strTransferDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // Both warehouse IDs are ints in from, to order, matching the request; equal from and
            // to IDs are not rejected here.
            pi.setName("intFromWarehouseID");
            pi.setValue(intFromWarehouseID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intToWarehouseID");
            pi.setValue(intToWarehouseID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strWarehouseTransferDetailsJSON");
            pi.setValue(strWarehouseTransferDetailsJSON);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            // Unlike insertStockTransfer, this transfer does carry a user ID, taken from clsUser.
            pi.setValue(clsUser.getUserID(context));
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            final MarshalFloat marshalFloat = new MarshalFloat();
            marshalFloat.register(envelope);

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            // The SOAPAction is computed into a variable but keeps the namespace/operation form,
            // here ns/insertWarehouseTransfer.
            String strSoapAction = String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName);


            httpTransport.call(strSoapAction, envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Posts a quotation for one client: its date, the caller's user ID and the quotation lines as
     * JSON. Any amounts travel inside the JSON string, so every request property here is an
     * Integer or a String.
     */
    public static String insertQuotationForWebService(Context context, int intClientID, String strInvoiceOrderDate, int intUserID,
                                                      String strInvoiceOrderDetailsJSON) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("intClientID");
            pi.setValue(intClientID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // The element names strInvoiceOrderDate and strInvoiceOrderDetailsJSON are what the
            // server receives, whatever the Java method name suggests.
            pi.setName("strInvoiceOrderDate");
            pi.setValue(strInvoiceOrderDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            // The user ID comes from the caller here, not from clsUser.
            pi.setValue(intUserID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strInvoiceOrderDetailsJSON");
            pi.setValue(strInvoiceOrderDetailsJSON);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            final MarshalFloat marshalFloat = new MarshalFloat();
            marshalFloat.register(envelope);

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            String strSoapAction = String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName);


            // Resolves to ns/insertQuotationForWebService, again taken from the Java method's own
            // name.
            httpTransport.call(strSoapAction, envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Posts a new invoice. The request is that of updateInvoiceForMobileApp without
     * intInvoiceNumber, and with two location strings added after dblVATCurrencyRate.
     */
    public static String insertInvoiceForMobileApp(Context context, String strInvoiceType, String strReferenceNumber,Boolean blnIsPayedCash ,String strClientName, int intClientID, String strAccountNumber,
                                                   String strInvoiceDate, int intCurrencyID, double dblInvoiceTotal,double dblDiscountAmount, double dblCurrencyRate, double dblVatPercentage, double dblVatAmount, double dblInvoiceNetTotal
                                                    , int intUserID,String strClientPhoneNumber,int intSalesmanID,int intWarehouseID, String strInvoiceDetailsJSON,
                                                   double dblVATCurrencyRate, String strGoogleMapLocationURL, String strLocationFoundDate  ) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            // Declared and then assigned a fresh instance for every property, as in the other
            // methods; here the first property added is strInvoiceType.
            PropertyInfo pi;


            // No invoice number precedes the type, which is the difference from the update
            // request's first property.
            pi = new PropertyInfo();
            pi.setName("strInvoiceType");
            pi.setValue(strInvoiceType);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strReferenceNumber");
            pi.setValue(strReferenceNumber);
            pi.setType(String.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("blnIsPayedCash");
            pi.setValue(blnIsPayedCash);
            pi.setType(Boolean.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strClientName");
            pi.setValue(strClientName);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intClientID");
            pi.setValue(intClientID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strInvoiceDate");
            pi.setValue(strInvoiceDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAccountNumber");
            pi.setValue(strAccountNumber);
            pi.setType(String.class);
            request.addProperty(pi);

            // intCurrencyID is an int sent as Integer; the amounts that follow are Doubles.
            pi = new PropertyInfo();
            pi.setName("intCurrencyID");
            pi.setValue(intCurrencyID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblInvoiceTotal");
            pi.setValue(dblInvoiceTotal);
            pi.setType(Double.class);
            request.addProperty(pi);



            pi = new PropertyInfo();
            pi.setName("dblDiscountAmount");
            pi.setValue(dblDiscountAmount);
            pi.setType(Double.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("dblCurrencyRate");
            pi.setValue(dblCurrencyRate);
            pi.setType(Double.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("dblVatPercentage");
            pi.setValue(dblVatPercentage);
            pi.setType(Double.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("dblVatAmount");
            pi.setValue(dblVatAmount);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblInvoiceNetTotal");
            pi.setValue(dblInvoiceNetTotal);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            pi.setValue(intUserID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strClientPhoneNumber");
            pi.setValue(strClientPhoneNumber);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intSalesmanID");
            pi.setValue(intSalesmanID);
            pi.setType(Integer.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("intWarehouseID");
            pi.setValue(intWarehouseID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strInvoiceDetailsJSON");
            pi.setValue(strInvoiceDetailsJSON);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblVATCurrencyRate");
            pi.setValue(dblVATCurrencyRate);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // The map location URL and the date it was found are plain strings; there is no check
            // here that a location was obtained before sending.
            pi.setName("strGoogleMapLocationURL");
            pi.setValue(strGoogleMapLocationURL);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // The location date is a string like the invoice date, forwarded without parsing.
            pi.setName("strLocationFoundDate");
            pi.setValue(strLocationFoundDate);
            pi.setType(String.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            // Registered because seven of the properties above are Doubles: total, discount,
            // currency rate, VAT percentage, VAT amount, net total and VAT currency rate.
            final MarshalFloat marshalFloat = new MarshalFloat();
            marshalFloat.register(envelope);

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            // Resolves to ns/insertInvoiceForMobileApp, the name of this method.
            String strSoapAction = String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName);


            httpTransport.call(strSoapAction, envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Creates a client account from the given fields and returns the reply. Every value except
     * intCurrencyID and intUserID is a string, so no Double marshaller is registered.
     */
    public static String insertClient(Context context,String strAccountType, String strClientName, int intCurrencyID, String strAddress,String strPhoneNumber,String strEmailAddresses,
                                      String strGoogleMapLocationURL, String strClientCode, int intUserID, String strDefaultItemPriceType) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            pi.setName("strAccountType");
            pi.setValue(strAccountType);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strClientName");
            pi.setValue(strClientName);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intCurrencyID");
            pi.setValue(intCurrencyID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAddress");
            pi.setValue(strAddress);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strPhoneNumber");
            pi.setValue(strPhoneNumber);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // strEmailAddresses is one string and is sent without splitting or validating the
            // addresses in it.
            pi.setName("strEmailAddresses");
            pi.setValue(strEmailAddresses);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strGoogleMapLocationURL");
            pi.setValue(strGoogleMapLocationURL);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // The client code is supplied by the caller and sent as given; uniqueness is not
            // checked here.
            pi.setName("strClientCode");
            pi.setValue(strClientCode);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            pi.setValue(intUserID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // strDefaultItemPriceType is forwarded unchecked and added after intUserID.
            pi.setName("strDefaultItemPriceType");
            pi.setValue(strDefaultItemPriceType);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // No MarshalFloat is needed here because no property is a Double.
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * The smallest insert: just the category description and the key; the request carries no user
     * ID.
     */
    public static String insertItemCategory(Context context, String strItemCategoryDescription) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;
            pi = new PropertyInfo();
            // The description is sent as given; an empty string is not rejected here.
            pi.setName("strItemCategoryDescription");
            pi.setValue(strItemCategoryDescription);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            // Resolves to ns/insertItemCategory for a namespace ns.
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Creates an item with cost, sale and two wholesale prices, all Doubles, which is why
     * MarshalFloat is registered below; the user ID comes from the caller.
     */
    public static String insertItem(Context context,  String strItemName, int intItemCategoryID, double dblCostPrice
            ,double dblSalePrice ,int intCurrencyID, int intUserID, double dblWholesalePrice1,double dblWholesalePrice2 ) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            pi.setName("intItemID");
            // intItemID is always 0 from this method; updateItem sends the caller's ID under the
            // same name, so the two requests differ in this value, its position and the operation
            // name.
            pi.setValue(0);
            pi.setType(Integer.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("strItemName");
            pi.setValue(strItemName);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intItemCategoryID");
            pi.setValue(intItemCategoryID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblCostPrice");
            pi.setValue(dblCostPrice);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblSalePrice");
            pi.setValue(dblSalePrice);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intCurrencyID");
            pi.setValue(intCurrencyID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            pi.setValue(intUserID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // The key is added before the two wholesale prices here, not last as in most requests.
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblWholesalePrice1");
            pi.setValue(dblWholesalePrice1);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblWholesalePrice2");
            pi.setValue(dblWholesalePrice2);
            pi.setType(Double.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Registered before dotNet is set, as in insertTransaction; both happen before
            // setOutputSoapObject and call.
            final MarshalFloat marshalFloat = new MarshalFloat();
            marshalFloat.register(envelope);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Updates an existing item. intItemID follows intUserID in both the signature and the request,
     * and because intCurrencyID, intUserID and intItemID are adjacent ints, a call with them in
     * the wrong order still compiles.
     */
    public static String updateItem(Context context,  String strItemName,int intItemCategoryID,double dblCostPrice
            , double dblSalePrice,int intCurrencyID, int intUserID, int intItemID,double dblWholesalePrice1,double dblWholesalePrice2 ) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            pi.setName("strItemName");
            pi.setValue(strItemName);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intItemCategoryID");
            pi.setValue(intItemCategoryID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblCostPrice");
            pi.setValue(dblCostPrice);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblSalePrice");
            pi.setValue(dblSalePrice);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intCurrencyID");
            pi.setValue(intCurrencyID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intUserID");
            pi.setValue(intUserID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // The caller's item ID selects which item is updated; insertItem sends 0 under this
            // name instead.
            pi.setName("intItemID");
            pi.setValue(intItemID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // As in insertItem, the key precedes the wholesale prices.
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblWholesalePrice1");
            pi.setValue(dblWholesalePrice1);
            pi.setType(Double.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("dblWholesalePrice2");
            pi.setValue(dblWholesalePrice2);
            pi.setType(Double.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The four price properties are Doubles, so this registration is needed before call.
            final MarshalFloat marshalFloat = new MarshalFloat();
            marshalFloat.register(envelope);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Looks up by account number only (strAccNumber, a string), sending no user ID; the single
     * reply string is returned unparsed, so extracting the invoice number and balance from it is
     * up to the caller.
     */
    public static String getInvoiceNumberInsertedAndAccountBalance(Context context, String strAccNumber) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            // The account number is a string and is sent without formatting.
            pi.setName("strAccNumber");
            pi.setValue(strAccNumber);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            // The reply text holds whatever the server returns for both values; it is not split
            // here.
            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Balance lookup keyed by the numeric client ID instead of the account-number string used by
     * getInvoiceNumberInsertedAndAccountBalance and selectStateOfAccount.
     */
    public static String getClientBalance(Context context,int intClientID) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            pi.setName("intClientID");
            // The ID is sent as an Integer; no range check is done here.
            pi.setValue(intClientID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            // The reply is returned as text and not converted to a number.
            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * The same number-and-type lookup as selectInvoiceForEditForMobile, but it sends no intUserID;
     * only the key accompanies the invoice identifiers.
     */
    public static String selectInvoiceForMobileForPrint(Context context, int intInvoiceNumber, String strInvoiceType) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            pi.setName("intInvoiceNumber");
            pi.setValue(intInvoiceNumber);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strInvoiceType");
            pi.setValue(strInvoiceType);
            pi.setType(String.class);
            request.addProperty(pi);

            // The key follows the two invoice identifiers, as in most requests.
            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Identifies the invoice by client and type instead of by number; which invoice counts as the
     * last one is decided by the server, not here.
     */
    public static String selectLastInvoiceForMobileForPrint(Context context, int intClientID, String strInvoiceType) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            // The client ID replaces the invoice number used by selectInvoiceForMobileForPrint.
            pi.setName("intClientID");
            pi.setValue(intClientID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // The type is sent as a string, as in the other invoice calls.
            pi.setName("strInvoiceType");
            pi.setValue(strInvoiceType);
            pi.setType(String.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Account-number based lookup with only strAccNumber and the key; the reply is returned
     * unparsed.
     */
    public static String selectLastReceipt(Context context, String strAccNumber) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            // The same account-number string as getInvoiceNumberInsertedAndAccountBalance and
            // selectStateOfAccount.
            pi.setName("strAccNumber");
            pi.setValue(strAccNumber);
            pi.setType(String.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            // The caller receives the receipt data as raw text.
            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Statement for a client ID over a date range. It is the only request here whose
     * authentication key precedes all of its data fields.
     */
    public static String selectStateOfAccountWithBBF(Context context, int intClientID, String strFromDate, String strToDate) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            // Added first in this method; the element order in the XML follows the order of these
            // addProperty calls.
            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("intClientID");
            pi.setValue(intClientID);
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            // The dates are strings forwarded without parsing or ordering checks.
            pi.setName("strFromDate");
            pi.setValue(strFromDate);
            pi.setType(String.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strToDate");
            pi.setValue(strToDate);
            pi.setType(String.class);
            request.addProperty(pi);


            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Statement selected by account number, with no date range or client ID; compare
     * selectStateOfAccountWithBBF, which takes a client ID and dates.
     */
    public static String selectStateOfAccount(Context context, String strAccNumber) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            // The account-number string is the only data property of this request.
            pi.setName("strAccNumber");
            pi.setValue(strAccNumber);
            pi.setType(String.class);
            request.addProperty(pi);


            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Downloads warehouse data; it sends no user ID or filter, only the authentication key.
     */
    public static String selectWarehouseInfoForMobileApp(Context context) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;



            // The key is the only property, so the request body holds a single element.
            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Key-only request like selectWarehouseInfoForMobileApp; the reply text is returned for the
     * caller to parse.
     */
    public static String selectApplicationParametersForMobile(Context context) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;



            // The sole property is the authentication key.
            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Client list request keyed to the stored user from clsUser. selectItemCategoryForMobileApp,
     * selectItemInfoForMobileApp, selectAllClientItemPrice and selectAllUsersForMobile share the
     * same two-property shape and differ only in operation name.
     */
    public static String selectClientInfoForMobileApp(Context context) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            pi.setName("intUserID");
            // The stored user's ID is read at call time, so the request carries whichever user
            // clsUser holds.
            pi.setValue(clsUser.getUserID(context));
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Item list request with the same stored-user and key fields as selectClientInfoForMobileApp.
     */
    public static String selectItemInfoForMobileApp(Context context) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            // The user ID is taken from clsUser, not from a parameter.
            pi.setName("intUserID");
            pi.setValue(clsUser.getUserID(context));
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Client price list request with the stored user's ID and the key.
     */
    public static String selectAllClientItemPrice(Context context) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            // Same stored-user source as the other list downloads.
            pi.setName("intUserID");
            pi.setValue(clsUser.getUserID(context));
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * User list request; it sends the stored user's ID along with the key.
     */
    public static String selectAllUsersForMobile(Context context) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            // The current user's ID is sent, not an ID of any user to select.
            pi.setName("intUserID");
            pi.setValue(clsUser.getUserID(context));
            pi.setType(Integer.class);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Key-only request like selectWarehouseInfoForMobileApp; no user ID is sent.
     */
    public static String selectAllSalesmanForMobile(Context context) throws Exception{

        try {
            // VALIDATE LOCAL PREFERENCES FOR IP ADDRESS AND PORT.
            if(!clsPreferences.getIsServerAddressAndPortSet(context))  throw new Exception(context.getString(R.string.server_or_port_not_set));
            if(!clsCommon.checkInternetConnectivity(context))  throw new Exception(context.getString(R.string.internet_connection_is_not_available));

            String strOperationName = new Object(){}.getClass().getEnclosingMethod().getName();
            SoapObject request = new SoapObject(clsPreferences.getWebServiceNamespace(context), strOperationName);

            PropertyInfo pi;

            pi = new PropertyInfo();
            // The authentication key is the only property of this request.
            pi.setName("strAuthenticationKey");
            pi.setValue(clsCommon.getNewAuthenticationKey(context));
            pi.setType(String.class);
            request.addProperty(pi);

            // INIALIZE SOAP CONNECTION
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(get_SOAP_FULL_ADDRESS(context), intRequestTimeout);
            httpTransport.call(String.format("%s/%s",clsPreferences.getWebServiceNamespace(context),strOperationName), envelope);

            String strResponseFromServer = envelope.getResponse().toString();

            Log.w("Response from: " + strOperationName, strResponseFromServer);

            return strResponseFromServer;
        } catch (Exception e) {
            // Same message-based mapping as every wrapped call: only a message starting with
            // failed to connect is replaced by the localized connection error.
            if(e.getMessage().toLowerCase().startsWith("failed to connect")){
                throw new Exception(context.getString(R.string.error_connecting_to_server));
            }
            else{
                throw new Exception(e.getMessage());
            }
        }
    }



}
