/*
 * Checks the replacement web service at the HTTP level, with no Android runtime. call builds a
 * SOAP envelope in the app's format, posts it and parses the JSON carried in the reply, and key
 * makes the authentication key each request needs. One server from the seed is shared by every
 * test in the class and keeps their changes. The balance test therefore measures a difference
 * rather than a fixed value.
 */
package com.talbedor.mobilepos.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/** Posts SOAP requests, as the app writes them, to the replacement web service over HTTP. */
public class WebServiceServerTest {

    private static WebServiceServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take a free port, which each request reads back through getPort.
        server = WebServiceServer.start(0, "stubs/server/seed.json");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void keyForTheDeviceHourPassesAndAnyOtherIsRefused() throws Exception {
        // key(0) is for the current hour. key(-48) is two days earlier and must be refused with
        // UNAUTHENTICATED_USER.
        assertTrue(call("getClientBalance", "intClientID", "1", "strAuthenticationKey", key(0)).getBoolean("result"));

        JSONObject refused = call("getClientBalance", "intClientID", "1", "strAuthenticationKey", key(-48));
        assertFalse(refused.getBoolean("result"));
        assertEquals("UNAUTHENTICATED_USER", refused.getString("error"));
    }

    @Test
    public void balanceAddsTheSaleInvoiceAndTakesTheReceipt() throws Exception {
        double before = call("getClientBalance", "intClientID", "3", "strAuthenticationKey", key(0)).getDouble("clientBalance");

        // A credit sale (blnIsPayedCash false) of 10 units at 1.5, making 15, with the totals sent
        // in exponent form.
        JSONObject invoice = call("insertInvoiceForMobileApp", "strInvoiceType", "SI", "blnIsPayedCash", "false",
                "intClientID", "3", "strInvoiceDate", "2024-03-05 14:20:00", "intCurrencyID", "1",
                "dblInvoiceTotal", "1.5E1", "dblInvoiceNetTotal", "1.5E1", "intUserID", "1", "intWarehouseID", "1",
                "strInvoiceDetailsJSON", "[{\"ItemID\":2,\"ItemQuantity\":10,\"ItemPrice\":1.5,\"ItemTotal\":15}]",
                "strAuthenticationKey", key(0));
        assertTrue(invoice.getBoolean("result"));
        // A receipt voucher of 4 on the same client lowers what the sale raised.
        assertTrue(call("insertTransaction", "strTransactionType", "RV", "intClientID", "3", "intCurrencyID", "1",
                "strTransactionDate", "2024-03-06 09:00:00", "dblTransactionAmount", "4.0", "intUserID", "1",
                "strAuthenticationKey", key(0)).getBoolean("result"));

        double after = call("getClientBalance", "intClientID", "3", "strAuthenticationKey", key(0)).getDouble("clientBalance");
        // For example, a starting balance of 100 must end at 111.
        assertEquals(before + 15 - 4, after, 1e-9);
    }

    /** The app's key: MD5 of "@" and the device-local hour as yyyy-dd/MM_HH, moved by some hours. */
    private static String key(int hours) throws Exception {
        // The day comes before the month in the pattern. hours * 3600000L shifts the clock by
        // whole hours in long arithmetic, so -48 moves it back two days.
        String text = "@" + new SimpleDateFormat("yyyy-dd/MM_HH", Locale.US).format(new Date(System.currentTimeMillis() + hours * 3600000L));
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as unsigned. BigInteger drops leading zeros, and %032x puts
        // them back, so the key is always 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Posts one operation with its name/value pairs and returns the JSON of its result element. */
    private static JSONObject call(String operation, String... nameValues) throws Exception {
        StringBuilder xml = new StringBuilder("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header /><v:Body><" + operation
                + " xmlns=\"com.talbedor.mobilepos.ws\">");
        // Arguments come as name, value pairs, so an odd count throws when reading i + 1.
        for (int i = 0; i < nameValues.length; i += 2) {
            // Ampersands are escaped before < so that the & of an added &lt; is not escaped again.
            String value = nameValues[i + 1].replace("&", "&amp;").replace("<", "&lt;");
            xml.append('<').append(nameValues[i]).append('>').append(value).append("</").append(nameValues[i]).append('>');
        }
        xml.append("</").append(operation).append("></v:Body></v:Envelope>");

        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/Test/MobilePOS_WS_Main.asmx").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        // The SOAPAction header carries namespace/operation. ServerTestBase's proxy reads the same
        // header to spot getClientBalance.
        http.setRequestProperty("SOAPAction", "com.talbedor.mobilepos.ws/" + operation);
        try (OutputStream out = http.getOutputStream()) {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // getElementsByTagNameNS finds the envelope's Body only when the parser is
        // namespace-aware.
        factory.setNamespaceAware(true);
        try (InputStream in = http.getInputStream()) {
            Element body = (Element) factory.newDocumentBuilder().parse(in)
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            // The result element's text is a JSON object. If the reply has no such element,
            // item(0) is null and this line throws.
            return new JSONObject(body.getElementsByTagName(operation + "Result").item(0).getTextContent());
        }
    }
}
