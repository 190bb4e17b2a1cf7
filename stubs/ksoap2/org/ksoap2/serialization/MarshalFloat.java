// Small replacement for the ksoap2 members that the app calls (MarshalFloat(), register),
// written from their callers in wsSoapFunctions.
package org.ksoap2.serialization;

/**
 * Lets an envelope write Double and Float values (as d:double and d:float); without it the
 * envelope refuses them.
 */
public class MarshalFloat {

    public void register(SoapSerializationEnvelope envelope) {
        envelope.floatsRegistered = true;
    }
}
