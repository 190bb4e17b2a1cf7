// Small replacement for the ksoap2 members that the app calls (HttpTransportSE(url),
// HttpTransportSE(url, timeout), call), written from their callers in wsSoapFunctions.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one SOAP envelope over HTTP or HTTPS and hands the reply back to it.
 */
public class HttpTransportSE {

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    /** The timeout, in milliseconds, applies to connecting and to reading. */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = envelope.writeRequest();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            byte[] reply = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            try {
                envelope.parseResponse(new ByteArrayInputStream(reply));
            } catch (IOException e) {
                if (status != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                throw e;
            }
        } catch (IOException e) {
            // Callers read the message of every failure, so one without a message gets its type.
            if (e.getMessage() == null)
                throw new IOException(e.toString(), e);
            throw e;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in == null)
            return bytes.toByteArray();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }
}
