// Replacement for the ESC/POS printer library's TcpConnection: a TCP socket to a network printer. write() adds
// bytes, send() sends what was added, then waits the given time for the printer to work.
package com.dantsu.escposprinter.connection.tcp;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnection {
    private final String address;
    private final int port;
    private final int timeout;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private Socket socket;

    public TcpConnection(String address, int port, int timeout) {
        this.address = address;
        this.port = port;
        this.timeout = timeout;
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public synchronized TcpConnection connect() throws EscPosConnectionException {
        if (isConnected()) return this;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), timeout);
        } catch (IOException e) {
            disconnect();
            throw new EscPosConnectionException("Unable to connect to " + address + ":" + port + ": " + e.getMessage());
        }
        return this;
    }

    public synchronized TcpConnection disconnect() {
        data.reset();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Closing a broken socket has nothing left to do.
            }
            socket = null;
        }
        return this;
    }

    public synchronized void write(byte[] bytes) throws EscPosConnectionException {
        if (!isConnected()) throw new EscPosConnectionException("Unable to write: not connected to " + address + ":" + port);
        data.write(bytes, 0, bytes.length);
    }

    public void send(int addWaitingTime) throws EscPosConnectionException {
        synchronized (this) {
            if (!isConnected()) throw new EscPosConnectionException("Unable to send: not connected to " + address + ":" + port);
            try {
                data.writeTo(socket.getOutputStream());
                socket.getOutputStream().flush();
            } catch (IOException e) {
                throw new EscPosConnectionException("Unable to send to " + address + ":" + port + ": " + e.getMessage());
            } finally {
                data.reset();
            }
        }
        // The library's DeviceConnection.send adds one millisecond for every 16 bytes sent to this
        // wait; this stub waits only addWaitingTime.
        if (addWaitingTime > 0) {
            try {
                Thread.sleep(addWaitingTime);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
