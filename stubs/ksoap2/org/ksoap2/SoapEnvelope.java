// Small replacement for the ksoap2 member that the app calls (SoapEnvelope.VER11, and the type
// passed to HttpTransportSE.call), written from its callers in wsSoapFunctions.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

/**
 * A SOAP 1.1 envelope. The transport asks it for the request bytes and hands it the reply.
 */
public abstract class SoapEnvelope {

    /** SOAP 1.1, the only version written. */
    public static final int VER11 = 110;

    /** The SOAP 1.1 envelope namespace. */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Returns the whole request document, UTF-8 encoded. */
    public abstract byte[] writeRequest();

    /** Reads the reply document; a fault is kept and raised later by the reader of the result. */
    public abstract void parseResponse(InputStream in) throws IOException;
}
