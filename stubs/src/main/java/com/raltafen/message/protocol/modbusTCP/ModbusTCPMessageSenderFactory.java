package com.raltafen.message.protocol.modbusTCP;

import com.raltafen.message.MessageSender;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's messaging library: senders for "modbusTCP://host:port" that open a
 * connection per request, give it the next transaction id and wait up to the timeout (ms) for the
 * reply with that id.
 */
public class ModbusTCPMessageSenderFactory {
    private static final AtomicInteger TRANSACTION = new AtomicInteger();

    public MessageSender createMessageSender(String address, long timeoutMs) {
        URI uri = URI.create(address);
        return command -> {
            ModBusTCP request = command.withTransactionId(TRANSACTION.incrementAndGet() & 0xFFFF);
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), (int) timeoutMs);
                socket.setSoTimeout((int) timeoutMs);
                OutputStream out = socket.getOutputStream();
                out.write(request.getFrame());
                out.flush();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] header = new byte[6];
                    in.readFully(header);
                    byte[] frame = new byte[6 + ((header[4] & 0xFF) << 8 | (header[5] & 0xFF))];
                    System.arraycopy(header, 0, frame, 0, 6);
                    in.readFully(frame, 6, frame.length - 6);
                    ModBusTCP reply = new ModBusTCP(frame);
                    if (reply.getTransactionId() == request.getTransactionId()) {
                        return reply;
                    }
                }
            } catch (IOException e) {
                return null;
            }
        };
    }
}
