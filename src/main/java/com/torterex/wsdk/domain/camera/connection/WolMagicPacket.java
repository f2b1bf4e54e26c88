package com.torterex.wsdk.domain.camera.connection;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A wake-on-LAN magic packet (six 0xFF bytes, then the MAC address 16 times) sent over UDP.
 */
public class WolMagicPacket {
    private final String mMac;
    private final String mIp;
    private final int mPort;

    public WolMagicPacket(String mac, String ip, int port) {
        mMac = mac;
        mIp = ip;
        mPort = port;
    }

    /**
     * @return a description of the packet sent: "ip:port mac".
     */
    public String send() throws Exception {
        final String[] hex = GPNetworkUtils.validateMac(mMac);
        final byte[] bytes = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) 0xFF;
        }
        for (int i = 6; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex[i % 6], 16);
        }
        final DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(mIp), mPort));
        } finally {
            socket.close();
        }
        return mIp + ":" + mPort + " " + mMac;
    }
}
