// Small replacement for the ksoap2 members that the app calls (SoapSerializationEnvelope(int),
// dotNet, setOutputSoapObject, getResponse), written from their callers in wsSoapFunctions.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes one SoapObject as a SOAP 1.1 request and keeps the single result of the reply.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Writes the operation element unprefixed with xmlns set to its namespace, as ASMX reads it. */
    public boolean dotNet;

    boolean floatsRegistered;
    private Object bodyOut;
    private Object response;
    private SoapFault fault;

    /**
     * The version argument is ignored and SOAP 1.1 namespaces are always written, unlike ksoap2,
     * whose envelope picks its namespaces from the version it is given.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * Returns the text of the single child of the reply's first body element, or null when it
     * has none. Throws the server's fault when the reply was one.
     */
    public Object getResponse() throws SoapFault {
        if (fault != null)
            throw fault;
        // The result is returned as a String, whereas ksoap2 returns a SoapPrimitive for a simple
        // result and a Vector when the reply's first body element has several children; here only
        // the first child is read.
        return response;
    }

    @Override
    public byte[] writeRequest() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder();
        xml.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"")
                .append(" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"").append(ENV).append("\">")
                .append("<v:Header /><v:Body>");
        String tag = dotNet ? request.name : "n0:" + request.name;
        xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(request.namespace))
                .append("\" id=\"o0\" c:root=\"1\">");
        for (PropertyInfo property : request.properties) {
            Object value = property.value;
            xml.append('<').append(property.name);
            if (value == null) {
                xml.append(" i:null=\"true\" />");
                continue;
            }
            xml.append(" i:type=\"").append(xsdType(value)).append("\">")
                    .append(escape(value.toString())).append("</").append(property.name).append('>');
        }
        xml.append("</").append(tag).append("></v:Body></v:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    private String xsdType(Object value) {
        if (value instanceof Integer)
            return "d:int";
        if (value instanceof String)
            return "d:string";
        if (value instanceof Boolean)
            return "d:boolean";
        if (floatsRegistered && value instanceof Double)
            return "d:double";
        if (floatsRegistered && value instanceof Float)
            return "d:float";
        // A Long value fails here, whereas ksoap2 writes it as d:long without any registration.
        throw new RuntimeException("Cannot serialize: " + value.getClass().getName() + " " + value);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void parseResponse(InputStream in) throws IOException {
        response = null;
        fault = null;
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parse errors are reported through the exception below, not printed.
            builder.setErrorHandler(new DefaultHandler());
            envelope = builder.parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Invalid SOAP response: " + e.getMessage(), e);
        }
        NodeList bodies = envelope.getElementsByTagNameNS(ENV, "Body");
        if (bodies.getLength() == 0)
            throw new IOException("Invalid SOAP response: no SOAP Body");
        Element first = firstChildElement(bodies.item(0));
        if (first == null)
            return;
        if ("Fault".equals(first.getLocalName()) && ENV.equals(first.getNamespaceURI())) {
            NodeList faultStrings = first.getElementsByTagName("faultstring");
            String faultString = faultStrings.getLength() == 0 ? "" : faultStrings.item(0).getTextContent().trim();
            fault = new SoapFault(faultString.isEmpty() ? "SOAP fault with no fault string" : faultString);
            return;
        }
        Element result = firstChildElement(first);
        if (result != null)
            response = result.getTextContent();
    }

    private static Element firstChildElement(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE)
                return (Element) child;
        }
        return null;
    }
}
