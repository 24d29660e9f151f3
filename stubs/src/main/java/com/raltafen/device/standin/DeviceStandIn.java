package com.raltafen.device.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the devices bound to spots (they are hosts, not software that can be had here):
 * one listener per device type on 127.0.0.1, each answering its device's frames from its own
 * state. A door or gate reports closed until it is told to open, then open until told to close;
 * the elevator reports its floor and front door; the PaiXun station reports whether a box stands
 * in its port (set with POST /box/state?present=true|false).
 *
 * Start: java -Dloader.main=com.raltafen.device.standin.DeviceStandIn -cp stubs/target/stubs-1.0.0-server.jar
 *        org.springframework.boot.loader.PropertiesLauncher
 * (ports and registers: device-stand-in.properties, each overridable with -Dkey=value).
 */
public class DeviceStandIn {
    private final Properties settings = new Properties();
    private final long delay;

    private volatile boolean hsOpen;
    private volatile boolean tkOpen;
    private volatile boolean tyOpen;
    private volatile boolean toshibaOpen;
    private volatile boolean wbOpen;
    private volatile boolean yjsOpen;
    private volatile String elevatorFloor = "1";
    private volatile String elevatorDoor = "0";
    private volatile boolean boxPresent;

    public DeviceStandIn() throws IOException {
        try (InputStream in = DeviceStandIn.class.getResourceAsStream("/device-stand-in.properties")) {
            settings.load(in);
        }
        settings.putAll(System.getProperties());
        delay = Long.parseLong(settings.getProperty("reply.delay.ms"));
    }

    private int setting(String key) {
        return Integer.parseInt(settings.getProperty(key).trim());
    }

    public void start() throws IOException {
        listen("hs.port", this::modbusFrame, this::hs);
        listen("tk.port", this::modbusFrame, this::tk);
        listen("ty.port", this::asciiFrame, this::ty);
        listen("toshiba.port", this::modbusFrame, this::toshiba);
        listen("wb.port", this::wbFrame, this::wb);
        listen("yjs.modbus.port", this::modbusFrame, this::yjsModbus);
        listen("yjs.elevator.port", this::elevatorFrame, this::elevator);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), setting("paixun.port")), 0);
        http.createContext("/box/state", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            if ("POST".equals(exchange.getRequestMethod()) && query != null) {
                boxPresent = query.contains("present=true");
            }
            byte[] body = ("{\"CODE\":\"0\",\"status\":" + boxPresent + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    interface Framer {
        byte[] read(DataInputStream in) throws IOException;
    }

    interface Device {
        byte[] answer(byte[] request);
    }

    private void listen(String portKey, Framer framer, Device device) throws IOException {
        ServerSocket server = new ServerSocket(setting(portKey), 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket, framer, device));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in " + portKey);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Answers each request on the connection, whole in one write, until the client closes it. */
    private void serve(Socket socket, Framer framer, Device device) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] answer = device.answer(framer.read(in));
                Thread.sleep(delay);
                out.write(answer);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the connection
        }
    }

    private byte[] modbusFrame(DataInputStream in) throws IOException {
        byte[] header = new byte[6];
        in.readFully(header);
        byte[] frame = Arrays.copyOf(header, 6 + ((header[4] & 0xFF) << 8 | (header[5] & 0xFF)));
        in.readFully(frame, 6, frame.length - 6);
        return frame;
    }

    private byte[] asciiFrame(DataInputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\r') {
            if (b < 0) {
                throw new IOException("closed");
            }
            frame.write(b);
        }
        return frame.toByteArray();
    }

    /** WB: 01 queries; 03 vv writes (01 open, 00 close). */
    private byte[] wbFrame(DataInputStream in) throws IOException {
        byte first = in.readByte();
        return first == 0x03 ? new byte[]{first, in.readByte()} : new byte[]{first};
    }

    /** "ITL", length (what follows it), direction, source, command, JSON, XOR check. */
    private byte[] elevatorFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[5];
        in.readFully(head);
        byte[] frame = Arrays.copyOf(head, 5 + ((head[3] & 0xFF) << 8 | (head[4] & 0xFF)));
        in.readFully(frame, 5, frame.length - 5);
        return frame;
    }

    private static int register(byte[] frame, int offset) {
        return (frame[offset] & 0xFF) << 8 | (frame[offset + 1] & 0xFF);
    }

    /** A Modbus reply: the request's transaction id and unit, the function code, the data. */
    private static byte[] modbusReply(byte[] request, byte[] data) {
        return ByteBuffer.allocate(8 + data.length).put(request, 0, 2).putShort((short) 0)
                .putShort((short) (2 + data.length)).put(request[6]).put(request[7]).put(data).array();
    }

    private static byte[] echo(byte[] request) {
        return modbusReply(request, Arrays.copyOfRange(request, 8, request.length));
    }

    /** HS: FC6 to register 101 opens, to 102 closes; FC3 answers one status byte (1 open). */
    private byte[] hs(byte[] request) {
        if (request[7] == 6) {
            int addr = register(request, 8);
            if (addr == 101) {
                hsOpen = true;
            } else if (addr == 102) {
                hsOpen = false;
            }
            return echo(request);
        }
        return modbusReply(request, new byte[]{1, (byte) (hsOpen ? 1 : 0)});
    }

    /** TK: FC15 to coil 0x14 opens, to 0x15 closes; FC1 on coil 0x6001 answers 1 when open. */
    private byte[] tk(byte[] request) {
        if (request[7] == 0x0F) {
            int addr = register(request, 8);
            if (addr == 0x14) {
                tkOpen = true;
            } else if (addr == 0x15) {
                tkOpen = false;
            }
            return modbusReply(request, Arrays.copyOfRange(request, 8, 12));
        }
        return modbusReply(request, new byte[]{1, (byte) (tkOpen ? 1 : 0)});
    }

    /** TY: "%01#WCSR0020v**" sets the door (v 1 open, 0 close); "%01#RCSR0020**" reads it. */
    private byte[] ty(byte[] request) {
        String order = new String(request, StandardCharsets.US_ASCII);
        if (order.startsWith("%01#WCS")) {
            tyOpen = order.charAt(order.indexOf("**") - 1) == '1';
            return "%01$WC14\r".getBytes(StandardCharsets.US_ASCII);
        }
        return (tyOpen ? "%01$RD1E00000062\r" : "%01$RD0000000060\r").getBytes(StandardCharsets.US_ASCII);
    }

    /** Toshiba: register 0 takes commands (bit 0x01 open, 0x04 close); register 1 reads 0x0003 open. */
    private byte[] toshiba(byte[] request) {
        if (request[7] == 6) {
            int value = 0;
            for (int i = 10; i < request.length; i++) {
                value = value << 8 | (request[i] & 0xFF);
            }
            if ((value & 0x01) != 0) {
                toshibaOpen = true;
            } else if ((value & 0x04) != 0) {
                toshibaOpen = false;
            }
            return echo(request);
        }
        return modbusReply(request, new byte[]{2, 0, (byte) (toshibaOpen ? 3 : 0)});
    }

    /** WB: a query answers 81 00 01 00 when open, 81 00 00 00 when closed; a write answers 83 00. */
    private byte[] wb(byte[] request) {
        if (request[0] == 0x03) {
            wbOpen = request[1] == 0x01;
            return new byte[]{(byte) 0x83, 0};
        }
        return new byte[]{(byte) 0x81, 0, (byte) (wbOpen ? 1 : 0), 0};
    }

    /** YanJiuSuo Modbus door: FC6 to its apply register opens, to its release register closes. */
    private byte[] yjsModbus(byte[] request) {
        int addr = register(request, 8);
        if (request[7] == 6) {
            if (addr == setting("yjs.modbus.apply.addr")) {
                yjsOpen = true;
            } else if (addr == setting("yjs.modbus.release.addr")) {
                yjsOpen = false;
            }
            return echo(request);
        }
        int value = addr == setting("yjs.modbus.query.addr") && yjsOpen ? 1 : 0;
        return modbusReply(request, new byte[]{2, 0, (byte) value});
    }

    /**
     * YJS elevator: {"inCall":f} takes it to floor f (door closed), {"fOpenCtrl":"99"} opens the
     * front door, {"fOpenCtrl":"0"} closes it (both answer {"msgCode":0}); anything else is a
     * status query.
     */
    private byte[] elevator(byte[] request) {
        JSONObject command = JSON.parseObject(new String(request, 9, request.length - 10, StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject();
        if (command.containsKey("inCall")) {
            elevatorFloor = command.getString("inCall");
            elevatorDoor = "0";
            answer.put("msgCode", 0);
        } else if (command.containsKey("fOpenCtrl")) {
            elevatorDoor = "0".equals(command.getString("fOpenCtrl")) ? "0" : "4";
            answer.put("msgCode", 0);
        } else {
            JSONObject status = new JSONObject();
            status.put("floor", elevatorFloor);
            status.put("frontDoor", elevatorDoor);
            JSONArray statuses = new JSONArray();
            statuses.add(status);
            answer.put("status", statuses);
        }
        return elevatorFrame(answer.toJSONString().getBytes(StandardCharsets.UTF_8), request);
    }

    static byte[] elevatorFrame(byte[] json, byte[] request) {
        ByteBuffer frame = ByteBuffer.allocate(json.length + 10);
        frame.put(new byte[]{'I', 'T', 'L'}).putShort((short) (json.length + 5)).put((byte) 0).put((byte) 1)
                .put(request, 7, 2).put(json);
        byte check = 0;
        for (int i = 4; i < json.length + 9; i++) {
            check ^= frame.get(i);
        }
        return frame.put(check).array();
    }

    public static void main(String[] args) throws Exception {
        new DeviceStandIn().start();
        System.out.println("device stand-ins listening on 127.0.0.1 (device-stand-in.properties)");
        Thread.currentThread().join();
    }
}
