// Small replacement for the ksoap2 members that the app calls (SoapObject(namespace, name),
// addProperty(PropertyInfo)), written from their callers in wsSoapFunctions.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * The operation element of a request: its namespace, its name and its parameters in the order
 * they were added.
 */
public class SoapObject {

    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }
}
