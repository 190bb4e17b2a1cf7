// Small replacement for the ksoap2 fault that SoapSerializationEnvelope.getResponse raises,
// written from its callers in wsSoapFunctions (they read only getMessage()).
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP fault returned by the server; the message is the fault string.
 */
public class SoapFault extends IOException {

    public SoapFault(String faultString) {
        super(faultString);
    }
}
