// Small replacement for the MobilePOS web service (MobilePOS_WS_Main.asmx), written from the client's
// side (wsSoapFunctions and its callers): the HTTP and SOAP 1.1 part. It takes the POSTs that the app
// sends, routes on the operation element of the SOAP body, and answers with the operation's one
// string result, or with a SOAP fault. WebServiceOperations does the work behind it.
package com.talbedor.mobilepos.ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Listens on 127.0.0.1. Run: {@code WebServiceServer <port> [seedFile]}; it runs until killed.
 */
public class WebServiceServer {

    static final String NAMESPACE = "com.talbedor.mobilepos.ws";
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String DEFAULT_SEED = "stubs/server/seed.json";

    private final HttpServer server;
    private final WebServiceOperations operations;

    private WebServiceServer(HttpServer server, WebServiceOperations operations) {
        this.server = server;
        this.operations = operations;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: WebServiceServer <port> [seedFile]");
            System.exit(2);
        }
        WebServiceServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_SEED);
        System.out.println("MobilePOS web service listening on http://127.0.0.1:" + s.getPort() + "/MobilePOS_WS_Main.asmx");
    }

    /** Loads the seed and starts listening; port 0 takes any free port. */
    public static WebServiceServer start(int port, String seedFile) throws Exception {
        WebServiceOperations operations = new WebServiceOperations(seedFile);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        WebServiceServer s = new WebServiceServer(http, operations);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The last segment names the service, under any client prefix, in any case.
            if (!exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT).endsWith("/mobilepos_ws_main.asmx")) {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found");
            } else if (!exchange.getRequestMethod().equals("POST")) {
                exchange.getResponseHeaders().set("Allow", "POST");
                send(exchange, 405, "text/plain; charset=utf-8", "Only POST is served");
            } else {
                String xml;
                int status = 200;
                try {
                    xml = answer(body);
                } catch (IllegalArgumentException | SAXException e) {
                    status = 500;
                    xml = fault("soap:Client", "Server was unable to read request. " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    status = 500;
                    xml = fault("soap:Server", "Server was unable to process request. " + e);
                }
                send(exchange, status, "text/xml; charset=utf-8", xml);
            }
        } finally {
            exchange.close();
        }
    }

    /** Parses the request envelope, runs its operation and wraps the result as ASMX does. */
    private String answer(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(null);
        Element envelope = builder.parse(new ByteArrayInputStream(body)).getDocumentElement();
        if (!SOAP_ENV.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) {
            throw new IllegalArgumentException("The root element is not a SOAP 1.1 Envelope.");
        }
        Element bodyElement = child(envelope, "Body");
        Element operation = bodyElement == null ? null : child(bodyElement, null);
        if (operation == null) {
            throw new IllegalArgumentException("The SOAP Body holds no operation.");
        }
        // The operation is chosen from the body element alone and the SOAPAction header is never
        // read, unlike ASMX, which by default routes each request on its SOAPAction header.
        String name = operation.getLocalName();
        if (!NAMESPACE.equals(operation.getNamespaceURI())) {
            throw new IllegalArgumentException("Unknown operation {" + operation.getNamespaceURI() + "}" + name + ".");
        }
        // Parameters by name; i:null="true" is a null value.
        Map<String, String> params = new HashMap<>();
        for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                boolean isNull = "true".equals(e.getAttributeNS(XSI, "null")) || "true".equals(e.getAttributeNS(XSI, "nil"));
                params.put(e.getLocalName(), isNull ? null : e.getTextContent());
            }
        }
        String result = operations.call(name, params);
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
                + "<" + name + "Response xmlns=\"" + NAMESPACE + "\"><" + name + "Result>" + escape(result)
                + "</" + name + "Result></" + name + "Response>"
                + "</soap:Body></soap:Envelope>";
    }

    /** The first child element with that local name, or the first child element for null. */
    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String fault(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body><soap:Fault>"
                + "<faultcode>" + code + "</faultcode><faultstring>" + escape(message) + "</faultstring><detail />"
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
