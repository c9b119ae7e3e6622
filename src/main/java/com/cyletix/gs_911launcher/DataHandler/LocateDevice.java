/*
 * Checks that a single device at a known address answers by sending it one 4-byte UDP request on
 * port 777 and waiting up to ten seconds for any reply. A reply triggers listener.locatedDevice.
 * The address comes from setIpAddress, and the listener must be set before run.
 */
package com.cyletix.gs_911launcher.DataHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class LocateDevice implements Runnable {

    private String ipAddress;
    public DataListener listener;

    private void setXORByte(byte[] packet){
        byte checksum = 0;
        for (int i = 0; i < packet.length; i++) {
            checksum ^= packet[i];
        }
        packet[packet.length-1] = checksum;
    }

    @Override
    public void run() {
        // Without an address, run returns and reports nothing.
        if(ipAddress == null){
            return;
        }
        DatagramSocket clientSocket = null;

        try {
            try {
                // create an UDP socket
                clientSocket = new DatagramSocket();
                // activate the timeout with x milliseconds
                clientSocket.setSoTimeout(1000);
                // resolve the device address
                InetAddress IPAddress = InetAddress.getByName(ipAddress);

                int aliveport = 777;

                // The checksum is 0x53 ^ 4 ^ 22 = 0x41.
                byte[] sendData = new byte[4];
                sendData[0] = (byte)'S';
                sendData[1] = 4;
                sendData[2] = 22;
                sendData[3] = 0;

                setXORByte(sendData);

                // Create datagramPacket and set the serverport
                DatagramPacket sendPacket = new DatagramPacket( sendData,sendData.length, IPAddress, aliveport);

                System.out.println("Send datagram packet.");
                // Send the alive packet
                clientSocket.send(sendPacket);
                boolean received = false;
                // waiting for a reply, retrying after each timeout for up to 10 seconds
                long startTime = System.currentTimeMillis();
                // The request is sent only once, and each pass only waits again. A silent device
                // therefore produces about ten "Time out." errors and no other callback.
                while (System.currentTimeMillis() <= startTime + 10 * 1000 && !received) {
                    try {
                        // Create a receive datagramPacket
                        byte[] receiveData = new byte[1536];
                        DatagramPacket receivePacket = new DatagramPacket( receiveData, receiveData.length );
                        // receive a packet from the server
                        clientSocket.receive( receivePacket );
                        // Any packet counts as a reply, whatever its content or sender.
                        received = true;
                    }
                    // catch exception if timeout is reached
                    catch ( SocketTimeoutException ste ) {
                        listener.errorOccured("Time out.");
                    }
                }
                if(received) {
                    listener.locatedDevice();
                }
            }
            finally {
                if( clientSocket != null ) {
                    clientSocket.disconnect();
                    clientSocket.close();
                }
            }
        }
        catch ( Exception e ) {
            listener.errorOccured(e.getMessage());
        }
        return;
    }

    public void setIpAddress(String ipAddress){
        this.ipAddress = ipAddress;
    }

    public String getIpAddress(){
        return this.ipAddress;
    }

}
