/*
 * Stand-in fuel controller: a plain replacement for the device the program talks to, for tries and
 * tests on a machine without one. It is not the device's firmware.
 *
 *     java stubs/FuelController.java PORT DATAFILE
 *
 * It listens on 127.0.0.1:PORT, one thread per connection, and speaks the link as the program's
 * transfer classes expect it: the text line "RUNDATATRANSFER" answered with "OK", then 28-byte
 * little-endian frames with a CRC-16/Modbus. It keeps its tables, tanks, names, printer forms, files
 * and structs in memory, loaded at start from DATAFILE (see stubs/fuel-controller.txt), and computes
 * every answer from them. Each handled command is printed as one line on standard output.
 */

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class FuelController {

    /** One table: its description and its records, each a whole record as sent on the wire. */
    static class Table {
        String dbId, name;
        int dtIdx;
        List<int[]> fields = new ArrayList<>();      // type, array length, decimals
        List<String> fieldNames = new ArrayList<>();
        List<byte[]> records = new ArrayList<>();

        int fieldSize(int f) {
            int type = fields.get(f)[0], al = fields.get(f)[1];
            switch (type) {
                case 1: case 5: case 13: case 14: return al;
                case 2: case 6: return 2 * al;
                case 3: case 7: case 10: return 4 * al;
                case 9: return (al + 7) / 8;
                default: return 8 * al;
            }
        }

        int recordSize() {
            int size = 24;
            for (int f = 0; f < fields.size(); f++) {
                size += fieldSize(f);
            }
            return size;
        }
    }

    static class Tank {
        int num;
        String name;
        float total, level, temp;
        int useMeasure;
        List<String> accounts = new ArrayList<>();
        List<Float> stocks = new ArrayList<>();
    }

    final Map<String, Table> tables = new LinkedHashMap<>();
    final List<Tank> tanks = new ArrayList<>();
    List<byte[]> names = new ArrayList<>();              // 22-byte name records
    final Map<Integer, byte[]> forms = new TreeMap<>();  // printer form bodies by index
    final Map<Integer, byte[]> files = new HashMap<>();  // file slots by send command
    byte[] installData = new byte[88];
    byte[] uid = new byte[12];
    final StringBuilder log = new StringBuilder();

    public static void main(String[] args) throws IOException {
        FuelController device = new FuelController();
        device.load(Paths.get(args[1]));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + server.getLocalPort());
            while (true) {
                Socket s = server.accept();
                new Thread(() -> device.serve(s)).start();
            }
        }
    }

    // ---------------------------------------------------------------- data file

    void load(Path file) throws IOException {
        Table table = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String kind = line.substring(0, line.indexOf(' '));
            String[] p = line.substring(kind.length() + 1).split("\\|", -1);
            switch (kind) {
                case "table":
                    table = new Table();
                    table.dbId = p[0];
                    table.name = p[1];
                    table.dtIdx = Integer.parseInt(p[2]);
                    for (String f : p[3].split(",")) {
                        String[] t = f.split(":");
                        table.fieldNames.add(t[0]);
                        table.fields.add(new int[]{Integer.parseInt(t[1]), Integer.parseInt(t[2]), t.length > 3 ? Integer.parseInt(t[3]) : 0});
                    }
                    tables.put(table.name.toLowerCase(), table);
                    break;
                case "record":   // recId|date|devId|valid|values in field order
                    table.records.add(record(table, p));
                    break;
                case "tank":     // num|name|total|level|temperature|useMeasure
                    Tank t = new Tank();
                    t.num = Integer.parseInt(p[0]);
                    t.name = p[1];
                    t.total = Float.parseFloat(p[2]);
                    t.level = Float.parseFloat(p[3]);
                    t.temp = Float.parseFloat(p[4]);
                    t.useMeasure = Integer.parseInt(p[5]);
                    tanks.add(t);
                    break;
                case "account":  // account name|stock, for the last tank
                    tanks.get(tanks.size() - 1).accounts.add(p[0]);
                    tanks.get(tanks.size() - 1).stocks.add(Float.parseFloat(p[1]));
                    break;
                case "name":     // type|number|name
                    names.add(nameRecord(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p[2]));
                    break;
                case "uid":      // 12 bytes in hex
                    for (int i = 0; i < 12; i++) {
                        uid[i] = (byte) Integer.parseInt(p[0].substring(2 * i, 2 * i + 2), 16);
                    }
                    break;
                case "serial":
                    text(ByteBuffer.wrap(installData, 32, 24), p[0], 24);
                    break;
                default:
                    throw new IOException("unknown line: " + line);
            }
        }
    }

    static byte[] record(Table t, String[] p) {
        ByteBuffer b = le(t.recordSize());
        int recId = Integer.parseInt(p[0]);
        b.put(2, (byte) Integer.parseInt(p[3]));
        b.put(3, (byte) 1);
        b.putInt(4, recId);
        b.putInt(8, recId);
        b.put(13, (byte) t.dtIdx);
        b.putShort(14, (short) Integer.parseInt(p[2]));
        String[] d = p[1].split("[- :]");
        b.position(16);
        b.put(new byte[]{0, (byte) Integer.parseInt(d[5]), (byte) Integer.parseInt(d[4]), (byte) Integer.parseInt(d[3]),
            (byte) Integer.parseInt(d[2]), (byte) Integer.parseInt(d[1])});
        b.putShort((short) Integer.parseInt(d[0]));
        for (int f = 0; f < t.fields.size(); f++) {
            String v = p[4 + f];
            int start = b.position();
            switch (t.fields.get(f)[0]) {
                case 1: case 5: case 14: b.put((byte) Long.parseLong(v)); break;
                case 2: case 6: b.putShort((short) Long.parseLong(v)); break;
                case 3: case 7: b.putInt((int) Long.parseLong(v)); break;
                case 4: case 8: b.putLong(Long.parseLong(v)); break;
                case 9:
                    long bits = Long.parseLong(v);
                    for (int i = 0; i < t.fieldSize(f); i++) {
                        b.put((byte) (bits >> (8 * i)));
                    }
                    break;
                case 10: b.putFloat(Float.parseFloat(v)); break;
                case 13: text(b, v, t.fields.get(f)[1]); break;
                default: break;
            }
            b.position(start + t.fieldSize(f));
        }
        return b.array();
    }

    static byte[] nameRecord(int type, int num, String name) {
        ByteBuffer b = le(22);
        b.put((byte) type).put((byte) num);
        text(b, name, 20);
        return b.array();
    }

    // ---------------------------------------------------------------- link

    void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(60000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String cmd = line.toString().trim();
                line.setLength(0);
                if (cmd.equals("RUNDATATRANSFER")) {
                    out.write("OK".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    byte[] frame;
                    while ((frame = readFrame(in)) != null) {
                        handle(frame, in, out);
                    }
                    return;
                }
            }
        } catch (IOException e) {
            // the client hung up
        }
    }

    /** The next frame, past any "Ack" the client sends; null at the end of the stream or on a bad CRC. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[28];
        do {
            try {
                in.readFully(head, 0, 3);
            } catch (EOFException e) {
                return null;
            }
        } while (head[0] == 'A' && head[1] == 'c' && head[2] == 'k');
        in.readFully(head, 3, 25);
        int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        if (len < 28 || len > 4096) {
            throw new IOException("bad frame length " + len);
        }
        byte[] frame = Arrays.copyOf(head, len);
        in.readFully(frame, 28, len - 28);
        ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int crc = b.getShort(8) & 0xFFFF;
        b.putInt(8, 0);
        if (crc != crc(frame, 0, len)) {
            throw new IOException("CRC error");
        }
        return frame;
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static int crc(byte[] data, int start, int end) {
        int crc = 0xFFFF;
        for (int i = start; i < end; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    static byte[] frame(int ver, int cmd, int pos, int chunk, int total, byte[] payload) {
        ByteBuffer b = le(28 + payload.length);
        b.putInt(28 + payload.length).putInt(ver).putInt(0).putInt(pos).putInt(chunk).putInt(total).putInt(cmd).put(payload);
        short crc = (short) crc(b.array(), 0, b.capacity());
        b.putShort(8, crc).putShort(10, crc);
        return b.array();
    }

    static void text(ByteBuffer b, String s, int len) {
        byte[] t = Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), len);
        b.put(t);
    }

    static String text(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1).trim();
    }

    void reply(OutputStream out, String text, int len) throws IOException {
        out.write(Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), len));
        out.flush();
    }

    void print(String s) {
        synchronized (System.out) {
            System.out.println(s);
        }
        synchronized (log) {
            log.append(s).append('\n');
        }
    }

    // ---------------------------------------------------------------- commands

    void handle(byte[] f, DataInputStream in, OutputStream out) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
        int ver = b.getInt(4), cmd = b.getInt(24);
        if (ver == 2 && cmd == 1) {
            describeTables(out);
        } else if (ver == 2 && (cmd == 2 || cmd == 3)) {
            sendRecords(b, cmd, out);
        } else if (ver == 2 && cmd == 4) {
            writeTable(b, in, out);
        } else if (ver == 1 && cmd == 10) {
            print("cmd 10 clock " + time(f, 28));
            reply(out, "CrcOK", 6);
        } else if (ver == 5 && (cmd == 21 || cmd == 22)) {
            tank(b, cmd, out);
        } else if (ver == 5 && cmd == 23) {
            receiveNames(f, in, out);
        } else if (ver == 5 && cmd == 24) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] n : names) {
                all.write(n);
            }
            out.write(frame(5, 24, all.size(), all.size(), all.size(), all.toByteArray()));
            print("cmd 24 sent " + names.size() + " names");
        } else if (ver == 5 && cmd == 25) {
            receiveForms(f, in, out);
        } else if ((ver == 1 || ver == 3) && (cmd == 1 || cmd == 3 || cmd == 5)) {
            receiveFile(f, cmd, in, out);
        } else if (ver == 1 && (cmd == 2 || cmd == 4 || cmd == 6 || cmd == 11)) {
            sendFile(cmd, out);
        } else if (ver == 1 && cmd == 7) {
            installData = Arrays.copyOfRange(f, 28, 28 + 88);
            readFrame(in);
            reply(out, "CrcOK", 6);
            print("cmd 7 install data, serial " + text(installData, 32, 24));
        } else if (ver == 1 && (cmd == 8 || cmd == 9)) {
            byte[] data = installData;
            if (cmd == 9) {
                data = new byte[12];
                for (int i = 0; i < 12; i++) {
                    data[i] = (byte) (i < 11 ? uid[i] ^ uid[11] : uid[11]);
                }
            }
            out.write(frame(1, cmd, 0, data.length, data.length, data));
            print("cmd " + cmd + " sent " + data.length + " bytes");
        } else {
            print("unknown cmd " + cmd + " ver " + ver);
        }
        out.flush();
    }

    static String time(byte[] f, int off) {
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", (f[off + 6] & 0xFF) | (f[off + 7] & 0xFF) << 8,
                f[off + 5], f[off + 4], f[off + 3], f[off + 2], f[off + 1]);
    }

    void describeTables(OutputStream out) throws IOException {
        List<byte[]> descriptors = new ArrayList<>();
        int total = 0;
        for (Table t : tables.values()) {
            ByteBuffer d = le(48 + 34 * t.fields.size());
            d.put((byte) 1);
            text(d, t.dbId, 15);
            text(d, t.name, 32);
            for (int i = 0; i < t.fields.size(); i++) {
                int[] f = t.fields.get(i);
                d.put((byte) f[0]);
                text(d, t.fieldNames.get(i), 22);
                d.put((byte) f[1]).put((byte) 3).put((byte) f[2]);
                text(d, "", 8);
            }
            descriptors.add(d.array());
            total += d.capacity();
        }
        int pos = 0;
        for (byte[] d : descriptors) {
            pos += d.length;
            out.write(frame(2, 1, pos, d.length, total, d));
        }
        out.write(frame(2, 1, total, 0, total, new byte[0]));
        print("cmd 1 described " + descriptors.size() + " tables");
    }

    static long dateKey(byte[] r, int off) {
        long year = (r[off + 6] & 0xFF) | (r[off + 7] & 0xFF) << 8;
        return ((((year * 100 + r[off + 5]) * 100 + r[off + 4]) * 100 + r[off + 3]) * 100 + r[off + 2]) * 100 + r[off + 1];
    }

    void sendRecords(ByteBuffer req, int cmd, OutputStream out) throws IOException {
        byte[] f = req.array();
        Table t = tables.get(text(f, 28, 32).toLowerCase());
        boolean all = f[61] != 0;
        List<byte[]> hits = new ArrayList<>();
        if (t != null) {
            synchronized (t) {
                for (byte[] r : t.records) {
                    ByteBuffer rb = ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN);
                    boolean in = cmd == 2
                            ? dateKey(r, 16) >= dateKey(f, 68) && dateKey(r, 16) <= dateKey(f, 76)
                            : rb.getInt(4) >= req.getInt(68) && rb.getInt(4) <= req.getInt(72);
                    if (in && (all || r[2] > 0)) {
                        hits.add(r);
                    }
                }
            }
        }
        int total = 0, pos = 0;
        for (byte[] r : hits) {
            total += r.length;
        }
        for (byte[] r : hits) {
            pos += r.length;
            out.write(frame(2, cmd, pos, r.length, total, r));
        }
        out.write(frame(2, cmd, total, 24, total, new byte[24]));
        print("cmd " + cmd + " sent " + hits.size() + " records of " + (t == null ? "unknown table" : t.dbId));
    }

    void writeTable(ByteBuffer param, DataInputStream in, OutputStream out) throws IOException {
        byte[] p = param.array();
        Table t = tables.get(text(p, 28, 32).toLowerCase());
        int mode = param.getInt(60);
        if (t == null) {
            reply(out, "DbParERR", 10);
            return;
        }
        reply(out, "DbParOK", 10);
        List<byte[]> rows = new ArrayList<>();
        int size = t.recordSize(), sent = 0;
        while (true) {
            byte[] f = readFrame(in);
            if (f == null) {
                return;
            }
            ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
            for (int off = 28; off + size <= f.length; off += size) {
                rows.add(Arrays.copyOfRange(f, off, off + size));
            }
            sent += f.length;
            if (sent > 2048) {
                sent = 0;
                reply(out, "Ack", 3);
            }
            if (b.getInt(12) + b.getInt(16) == b.getInt(20)) {
                break;
            }
        }
        synchronized (t) {
            if (mode == 3) {
                t.records.clear();
            }
            for (byte[] r : rows) {
                ByteBuffer rb = ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN);
                int recId = t.records.size() + 1;
                rb.put(2, (byte) 1).put(3, (byte) 1).putInt(4, recId).putInt(8, recId).put(13, (byte) t.dtIdx);
                t.records.add(r);
            }
        }
        reply(out, "DbWrRun 99", 10);
        reply(out, "DbWrOK", 10);
        print("cmd 4 mode " + mode + " wrote " + rows.size() + " rows of " + t.dbId);
    }

    void tank(ByteBuffer req, int cmd, OutputStream out) throws IOException {
        byte[] r = req.array();
        Tank t;
        if (cmd == 22) {
            int idx = r[28];
            t = idx >= 0 && idx < tanks.size() ? tanks.get(idx) : null;
        } else {
            t = null;
            for (Tank k : tanks) {
                if (k.num == r[38]) {
                    t = k;
                }
            }
            int acc = r[39];
            if (t != null && acc < t.stocks.size()) {
                float v = req.getFloat(44);
                t.stocks.set(acc, r[41] == 1 ? v : t.stocks.get(acc) + v);
                print("cmd 21 tank " + t.num + " account " + acc + (r[41] == 1 ? " set to " : " added ") + v
                        + " certificate " + text(r, 68, 20));
            }
        }
        if (t == null) {
            out.write(frame(5, cmd, 0, 0, 0, new byte[0]));
            return;
        }
        ByteBuffer p = le(36 + 24 * t.accounts.size());
        p.put((byte) t.num);
        text(p, t.name, 19);
        p.putFloat(t.total).putFloat(t.level).putFloat(t.temp).put((byte) (t.accounts.size() - 1)).put((byte) t.useMeasure).putShort((short) 0);
        for (int i = 0; i < t.accounts.size(); i++) {
            text(p, t.accounts.get(i), 20);
            p.putFloat(t.stocks.get(i));
        }
        out.write(frame(5, cmd, p.capacity(), p.capacity(), p.capacity(), p.array()));
        if (cmd == 22) {
            print("cmd 22 tank " + t.num + " " + t.name);
        }
    }

    void receiveNames(byte[] first, DataInputStream in, OutputStream out) throws IOException {
        List<byte[]> received = new ArrayList<>();
        byte[] f = first;
        while (f != null) {
            received.add(Arrays.copyOfRange(f, 28, 50));
            ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt(12) == b.getInt(20)) {
                break;
            }
            f = readFrame(in);
        }
        names = received;
        reply(out, "Ack", 3);
        print("cmd 23 received " + received.size() + " names");
    }

    void receiveForms(byte[] first, DataInputStream in, OutputStream out) throws IOException {
        byte[] f = first;
        int count = 0;
        while (f != null) {
            if (f.length == 28) {
                reply(out, "Ack", 3);
                break;
            }
            ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
            int bodyCrc = b.getShort(28) & 0xFFFF;
            b.putShort(28, (short) 0);
            boolean ok = bodyCrc == crc(f, 28, f.length - 28);
            if (ok) {
                forms.put((int) b.getShort(30), Arrays.copyOfRange(f, 32, f.length));
                count++;
            }
            reply(out, ok ? "Ack" : "Err", 3);
            f = readFrame(in);
        }
        print("cmd 25 received " + count + " forms " + forms.keySet());
        for (Map.Entry<Integer, byte[]> e : forms.entrySet()) {
            byte[] body = e.getValue();
            StringBuilder cells = new StringBuilder();
            for (int j = 0; j < 64 && body[4 * j] != 0; j++) {
                cells.append(String.format(" %d@%d,%d/%d", body[4 * j], body[4 * j + 2], body[4 * j + 1], body[4 * j + 3]));
            }
            int end = 256;
            while (body[end] != 0) {
                end++;
            }
            print("form " + e.getKey() + " cells" + cells + " mask " + new String(body, 256, end - 256, "Cp437").replace("\n", "\\n"));
        }
    }

    void receiveFile(byte[] first, int cmd, DataInputStream in, OutputStream out) throws IOException {
        ByteBuffer h = ByteBuffer.wrap(first).order(ByteOrder.LITTLE_ENDIAN);
        byte[] data = new byte[h.getInt(20)];
        byte[] f = first;
        int sent = 0;
        while (f != null) {
            ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
            sent += f.length;
            if (sent > 2048) {
                sent = 0;
                reply(out, "Ack", 3);
            }
            if (b.getInt(4) == 3) {
                boolean ok = (b.getShort(28) & 0xFFFF) == crc(data, 0, data.length);
                if (ok) {
                    files.put(cmd, data);
                }
                reply(out, ok ? "CrcOK" : "CrcER", 6);
                print("cmd " + cmd + " file of " + data.length + " bytes" + (ok ? "" : ", CRC error"));
                return;
            }
            System.arraycopy(f, 28, data, b.getInt(12), b.getInt(16));
            f = readFrame(in);
        }
    }

    void sendFile(int cmd, OutputStream out) throws IOException {
        byte[] data = cmd == 11 ? log.toString().getBytes(StandardCharsets.US_ASCII) : files.getOrDefault(cmd - 1, new byte[0]);
        for (int off = 0; off < data.length; off += 1024) {
            int n = Math.min(1024, data.length - off);
            out.write(frame(1, cmd, off, n, data.length, Arrays.copyOfRange(data, off, off + n)));
        }
        ByteBuffer crc = le(2).putShort((short) crc(data, 0, data.length));
        out.write(frame(1, 3, data.length, 2, data.length, crc.array()));
        print("cmd " + cmd + " sent file of " + data.length + " bytes");
    }
}
