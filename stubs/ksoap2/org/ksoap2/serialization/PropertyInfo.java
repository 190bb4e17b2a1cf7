// Small replacement for the ksoap2 members that the app calls (PropertyInfo(), setName,
// setValue, setType), written from their callers in wsSoapFunctions.
package org.ksoap2.serialization;

/**
 * One named parameter of a SOAP request.
 */
public class PropertyInfo {

    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Accepted for the callers; the type written on the wire is taken from the value's runtime
     * class, so a declared type that differs from the value changes nothing.
     */
    public void setType(Object type) {
    }
}
