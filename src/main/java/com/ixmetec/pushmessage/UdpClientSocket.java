/*
 * Sends raw bytes to a host and port and reads single datagrams back as GB2312 text, all over one
 * DatagramSocket bound to a local port the system picks. setSoTimeout sets how long receive blocks
 * before it throws SocketTimeoutException.
 */
package com.ixmetec.pushmessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * UDP客户端，收发GB2312编码的文本
 */
public class UdpClientSocket {
    private static final int BUFFER_SIZE = 4096;
    private DatagramSocket socket;

    public UdpClientSocket() throws SocketException {
        socket = new DatagramSocket();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public void send(String host, int port, byte[] data) throws IOException {
        // The host name is resolved again on every send.
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
    }

    /**
     * 接收一个数据包，超时抛出SocketTimeoutException
     */
    public String receive(String host, int port) throws IOException {
        // A datagram longer than 4096 bytes is cut to the buffer's length, and its remaining bytes
        // are lost.
        byte[] buffer = new byte[BUFFER_SIZE];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), "GB2312");
    }

    public void close() {
        socket.close();
    }
}
