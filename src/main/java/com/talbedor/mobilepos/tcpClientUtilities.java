/*
 * Static helpers for finding a server on the local Wi-Fi network and exchanging text with it over
 * TCP. searchServerIP takes the phone's address from getLocalIP, keeps its first three octets and
 * probes each last octet with testNetworkSocket, showing progress in a loading dialog. It returns
 * the first address that accepts a connection, or an empty string. The two send methods open a new
 * socket on every call, write UTF-8 text and close it; sendNetworkCommandAndGetResponse also reads
 * one reply line. Their failures are rethrown as a plain Exception that keeps only the message.
 */
package com.talbedor.mobilepos;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Enumeration;

public class tcpClientUtilities {

    /**
     * Parses a literal address or resolves the name, and returns the address in text form; an
     * unresolvable name throws UnknownHostException.
     */
    public static String getIPAddressFromHostName(String hostName) throws UnknownHostException {
        InetAddress inetAddress;
        inetAddress = InetAddress.getByName(hostName);
        return inetAddress.getHostAddress();

    }

    public static String searchServerIP(Activity activity, int port, int timeout) throws Exception {

        UIHelper uiHelper = new UIHelper(activity);

        String serverIpAddress = "";
        String localIpAddress = "";
        localIpAddress = getLocalIP(activity);

        uiHelper.showLoadingDialog(activity.getString(R.string.looking_up_server_address), activity.getString(R.string.loading));


        // The dots are swapped for semicolons because split takes a regex, and an unescaped "."
        // would match every character.
        localIpAddress = localIpAddress.replace(".", ";");

        for (int i = 0; i < 255; i++) { //loop through all possible IP addresses


            String[] arrLocalIp = localIpAddress.split(";");//split the ip address into groups
            String testIP = String.format("%s.%s.%s.%s", arrLocalIp[0], arrLocalIp[1], arrLocalIp[2], i);//created a test IP address
            if (!testIP.equals(localIpAddress.replace(";", "."))) { //don't test the iP address again , since it is the phone's own ip address

                uiHelper.updateLoadingDialog("Testing IP: " + testIP);

                // A refused or timed-out connect throws, and the exception is swallowed here so
                // the loop moves on to the next address.
                try {
                    if (testNetworkSocket(testIP, port, timeout) == true) {
                        // we have found the correct IP , assign the value to variable and exit the loop
                        serverIpAddress = testIP;
                        uiHelper.dismissLoadingDialog();
                        return serverIpAddress;
                    }
                } catch (Exception e) {
                    // no server listening at this address, keep searching
                }

            }

        }

        // Reached only when no address answered, so the empty string is returned.
        uiHelper.dismissLoadingDialog();
        return serverIpAddress;

    }

    /**
     * Converts the integer address of the current Wi-Fi connection into dotted IPv4 text.
     */
    public static String getLocalIP(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }

    /**
     * Returns the first non-loopback address on any interface, which may be IPv6. Returns null if
     * there is none or if enumeration throws.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return null;
    }

    /**
     * Never returns false, because every failed connect surfaces as an exception. A timeout of 0
     * makes connect wait indefinitely.
     */
    public static boolean testNetworkSocket(String ipAddress, int port, int timeout) throws Exception {

        Socket socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(ipAddress, port);
        socket.connect(socketAddress, timeout);
        socket.close();

        return true;
    }

    /**
     * There is no connect or read timeout, so this can block for as long as the server does not
     * answer with a line.
     */
    public static String sendNetworkCommandAndGetResponse(String ipAddress, int port, String inputData) throws Exception {

        Socket socket = null;
        BufferedReader socketIn = null;
        PrintWriter socketOut = null;

        try {
            socket = new Socket(ipAddress, port);
            socketOut = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream(), Charset.forName("UTF-8"))), true);

            socketIn = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), Charset.forName("UTF-8")));

            // checkError flushes the writer and reports any earlier write error; the data is
            // written only when none has occurred.
            if (!socketOut.checkError()) {

                socketOut.print(String.format("%s", inputData));
                socketOut.flush();

                Thread.sleep(100);
            }

            // readLine returns null if the server closes the connection without sending anything.
            // trim then throws NullPointerException, which the catch below turns into the rethrown
            // Exception.
            String serverMessage = socketIn.readLine();
            serverMessage = serverMessage.trim();
            socket.close();
            socketIn.close();
            socketOut.close();
            return serverMessage;

        } catch (Exception e) {
            e.printStackTrace();
            if (socket != null)
                socket.close();
            if (socketIn != null)
                socketIn.close();
            if (socketOut != null)
                socketOut.close();

            // Only the message survives, so callers cannot tell a timeout from a refused
            // connection by exception type.
            throw new Exception(e.getMessage());

        }


    }

    /**
     * Sends no trailing newline, so the server sees the end of the message only when the socket
     * closes. The method returns true on success and throws otherwise.
     */
    public static boolean sendNetworkCommand(String ipAddress, int port, String inputData) throws Exception {

        Socket socket = null;
        OutputStreamWriter socketOut = null;

        try {
            socket = new Socket(ipAddress, port);
            socketOut = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");

            socketOut.write(inputData);

            socketOut.flush();
            socketOut.close();
            socket.close();

            Log.w("command sent", inputData);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            if (socket != null)
                socket.close();
            if (socketOut != null)
                socketOut.close();

            throw new Exception(e.getMessage());

        }


    }

}
