/*
 * Discovers devices on the local IPv4 subnet by broadcasting a 4-byte UDP request to port 777 and
 * turning each reply into a Device holding the sender address and a formatted serial. getIpAddress
 * picks a local address, getBroadcast derives the subnet broadcast address from it, and runSearch
 * sends the request, collects replies for about a second and reports through the public listener,
 * which must be set before run. run resets the round counter, and each runSearch call starts one
 * more round from its finally block, so a search makes two broadcast rounds before
 * finishedSearching.
 */
package com.cyletix.gs_911launcher.DataHandler;

import com.cyletix.gs_911launcher.DataHandler.Objects.Device;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class DeviceFinder implements Runnable {

    private static int TIMEOUT_SECONDS = 1;
    public DataListener listener;

    /**
     * Stores the XOR of every byte in the last byte, so that byte must be zero beforehand or it
     * counts too; for 'S', 4, 4 the checksum is 0x53 ^ 0x04 ^ 0x04 = 0x53.
     */
    private void setXORByte(byte[] packet){
        byte checksum = 0;
        for (int i = 0; i < packet.length; i++) {
            checksum ^= packet[i];
        }
        packet[packet.length-1] = checksum;
    }

    /**
     * Reads bytes 5 to 8 as a big-endian int and formats it to at least six digits in groups of
     * three, then prefixes "GS" and byte 3 read as unsigned; byte 3 = 0x0B and bytes 00 01 E2 40
     * (123456) give "GS11 123 456", and a value of 42 gives "000 042".
     */
    private String getSerialNumber(byte[] packetData) {
        byte[] serialBytes = new byte[4];
        for (int icnt = 5; icnt < 9; icnt++){
            serialBytes[icnt - 5] = packetData[icnt];
        }

        ByteBuffer bb = ByteBuffer.wrap(serialBytes);

        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(new Locale ("en_ZA"));
        String pattern = "000,000";
        df.applyPattern(pattern);
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');

        // The spaces in the output come from this comma replacement.
        String rt = "GS" + String.format("%d", 0xFF & packetData[3]) + " " + df.format(bb.getInt()).replace(",", " ");

        return rt;

    }

    /**
     * Counts the broadcast rounds of the current search and is reset only by run, so calling
     * runSearch directly after a finished search makes just one round.
     */
    public int currentBroadcastCount;
    @Override
    public void run() {
        currentBroadcastCount = 0;
        runSearch();
    }

    public void runSearch() {

        DatagramSocket clientSocket = null;
        try {
            try {
                // create an UDP socket
                clientSocket = new DatagramSocket();
                // activate the timeout with x milliseconds
                clientSocket.setSoTimeout(TIMEOUT_SECONDS*1000);
                // find broadcast address
                InetAddress IPAddress = getBroadcast(getIpAddress());
                System.out.println("IP: " + getIpAddress().toString() + " - Svr: " + IPAddress.toString());

                int aliveport = 777;

                // The request is 'S', two command bytes and the checksum that setXORByte writes
                // into the last byte.
                byte[] sendData = new byte[4];
                sendData[0] = (byte)'S';
                sendData[1] = 4;
                sendData[2] = 4;
                sendData[3] = 0;

                setXORByte(sendData);

                // Create datagramPacket and set the serverport
                DatagramPacket sendPacket = new DatagramPacket( sendData,4, IPAddress, aliveport);

                System.out.println("Send datagram packet.");
                // Send the alive packet
                clientSocket.send(sendPacket);
                System.out.println("Sent datagram packet.");
                // waiting for a reply with x milliseconds timeout
                long startTime = System.currentTimeMillis();
                // Replies are collected only within TIMEOUT_SECONDS of the send, and each receive
                // blocks for at most 1000 ms.
                while (System.currentTimeMillis() <= startTime + TIMEOUT_SECONDS * 1000) {

                    try {
                        // Create a receive datagramPacket
                        byte[] receiveData = new byte[12];
                        DatagramPacket receivePacket = new DatagramPacket( receiveData, 12 );
                        clientSocket.setSoTimeout(1000);
                        // receive a packet from the server
                        clientSocket.receive( receivePacket );
                        System.out.println("In Receive");
                        Device device = new Device();
                        // InetAddress.toString gives "host/address" with an empty host here, so
                        // dropping the first character leaves only the dotted address.
                        device.setAddress(receivePacket.getAddress().toString().substring(1));
                        device.setSerial(getSerialNumber(receivePacket.getData()));
                        // Devices are not de-duplicated, so a device that answers in both rounds
                        // is reported twice.
                        listener.foundDevice(device);

                    }
                    // catch exception if timeout is reached
                    catch ( SocketTimeoutException ste ) {
                        // The first second without a reply reports "Time out." and ends the round.
                        listener.errorOccured("Time out.");
                        break;
                    }
                }
            }
            // close the socket, then search again or report the end of the search
            finally {
                if( clientSocket != null ) {
                    clientSocket.disconnect();
                    clientSocket.close();
                }
                // Runs even when the round threw, so the second round and finishedSearching both
                // happen before the outer catch reports the first round's exception.
                currentBroadcastCount++;
                if(currentBroadcastCount < 2) {
                    runSearch();
                }
                else {
                    listener.finishedSearching();
                }
            }
        }
        catch ( Exception e ) {
            // A missing local or broadcast address ends up here, because the null address fails
            // when it is used above.
            listener.errorOccured(e.getMessage());
        }
        return;
    }

    /**
     * Returns the first non-loopback IPv4 address on an interface whose display name contains
     * "eth", "wl" or "tiw". Returns null if no interface matches or enumeration throws.
     */
    public InetAddress getIpAddress(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                System.out.println(intf.getDisplayName() + " " + intf.getName());
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address && (intf.getDisplayName().contains("eth") || intf.getDisplayName().contains("wl") || intf.getDisplayName().contains("tiw"))) {
                        return inetAddress;
                    }
                }
            }
            return null;
        } catch (Exception ex) {
            System.out.println("Exception: " + ex.toString());
            return null;
        }
    }

    public InetAddress getBroadcast(InetAddress inetAddr) {

        NetworkInterface networkInterface;
        try {
            networkInterface = NetworkInterface.getByInetAddress(inetAddr);
            List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();

            for (InterfaceAddress interfaceAddress : addresses) {
                if(interfaceAddress.getAddress().getHostAddress().equals(inetAddr.getHostAddress())){
                    byte [] ip = interfaceAddress.getAddress().getAddress();
                    // Build the netmask from the prefix length
                    int prefix = interfaceAddress.getNetworkPrefixLength();
                    // With a prefix of 0 the shift is by 32, which Java treats as a shift of 0, so
                    // the mask stays all ones.
                    int mask = 0xffffffff << (32 - prefix);
                    byte[] mask_ip = new byte[4];
                    for (int j = 0; j < 4; ++j) {
                        mask_ip[3 - j] = (byte) ((mask >>> (j * 8)) & 0xff);
                    }
                    // Keep the network bits, then set the host bits to 1
                    byte[] broadcastOctets = new byte[4];
                    for (int k = 0; k < 4; k++) {
                        broadcastOctets[k] = (byte) (ip[k] & mask_ip[k]);
                    }
                    for (int j = 0; j < 4; j++) {
                        broadcastOctets[j] = (byte) (broadcastOctets[j] | ~mask_ip[j]);
                    }
                    return InetAddress.getByAddress(broadcastOctets );
                }
            }
        } catch (Exception e) {
            // Returns null when the interface lookup fails, including a null lookup result; it
            // also returns null when no interface address matches.
            e.printStackTrace();
            System.out.println("Exception: " + e.toString());
            return null;
        }

        return null;
    }


}
