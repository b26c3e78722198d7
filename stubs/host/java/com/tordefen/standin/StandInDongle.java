/*
 * Stand-in for the OBD dongle (a "1070_" Bluetooth device with its event recorder), which these
 * machines lack. It answers the app over the RFCOMM socket that the Bluetooth shadows hand it, as
 * the dongle library expects: the authentication line, the PIN check against its own PIN, memory
 * reads, writes and erases on its own memory map, the commands of its command block (a phone
 * added to or cleared from its slots, a staged firmware image flashed), the poll reply built from
 * its state, the record queue (get and delete), and the event recorder's super-polling, clock,
 * event info and event packets. Every reply is computed from its state and the request. Its state is set through the
 * builder methods below.
 */
package com.tordefen.standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.tordefen.obdlibrary.config.ObdConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

public class StandInDongle {

    /** The dongles in range of the phone, and the app they belong to: a new app has none. */
    private static final List<StandInDongle> nearby = new ArrayList<>();
    private static Application owner;

    /** A stored record, served by "get record" and dropped by "delete record". */
    public static final class Record {
        final int type, tripId, ticks, accDistance, accTime, maxSpeed, idleTime;
        int index;

        public Record(int type, int tripId, int ticks, int accDistance, int accTime, int maxSpeed, int idleTime) {
            this.type = type;
            this.tripId = tripId;
            this.ticks = ticks;
            this.accDistance = accDistance;
            this.accTime = accTime;
            this.maxSpeed = maxSpeed;
            this.idleTime = idleTime;
        }
    }

    public final String name;
    public final String address;
    private final String pin;
    private final Map<Long, Byte> memory = new HashMap<>();
    private final Deque<Record> records = new ArrayDeque<>();
    private final Map<Integer, byte[]> events = new HashMap<>();
    private final int[] angles = new int[3];
    private final Set<Long> badCells = new HashSet<>();
    private int writeIndex = 0;
    private boolean bonded = true;
    private volatile boolean authenticated = false;
    private volatile boolean splitReplies = false;
    private volatile boolean connected = false;

    private int odometer, speed, tripId, flags;
    private int erCurrent, erVoltage, erMax, erStatus, erHours;

    /** The clock ticks and the 19 compact-nav bytes of the last poll. */
    public volatile long lastPollTicks = -1;
    public volatile byte[] lastPollNav;
    public volatile int polls = 0;

    public StandInDongle(String name, String address, String pin) {
        this.name = name;
        this.address = address;
        this.pin = pin;
    }

    /** The stand-in of a "1070_" dongle with its identity, versions and private key in memory. */
    public static StandInDongle standard() {
        StandInDongle dongle = new StandInDongle("1070_SN107000000", "00:80:25:10:70:01", "1234")
                .text(0xFFFF0014L, 20, "SN1070000001")
                .text(0xF8000000L, 16, "OBD_FW_1.00.315")
                .text(0xF8000317L, 20, "WVWZZZ1JZ3W386752")
                .text(0xFFFF0028L, 20, "3M1070ADA2")
                .text(0xF8000010L, 16, "BL_1.02")
                .text(0xF8000030L, 16, "2.1.5")
                .text(0xF8000040L, 16, "1.0.4")
                .text(0xF8000050L, 16, "BT_3.40")
                .text(0xF8000060L, 16, "BTBL_1.10");
        for (int i = 0; i < 256; i++) {
            dongle.memory.put(0xFFFF0100L + i, (byte) ((i * 7 + 3) & 0xFF));
        }
        String[] address = dongle.address.split(":");
        long slots = ObdConstants.PHONE_SLOTS & 0xFFFFFFFFL;
        for (int i = 0; i < 6; i++) {
            dongle.poke(slots + 145 + i, Integer.parseInt(address[i], 16));
        }
        dongle.poke(slots + 151, 0xFF);
        return dongle.poll(123456, 0, 0, 0x04).er(120, 1250, 300, 0, 7);
    }

    /** Puts the dongle in range of the phone. */
    public StandInDongle nearby() {
        synchronized (nearby) {
            inRange();
            nearby.add(this);
        }
        return this;
    }

    static List<StandInDongle> inRange() {
        synchronized (nearby) {
            if (owner != RuntimeEnvironment.getApplication()) {
                owner = RuntimeEnvironment.getApplication();
                nearby.clear();
            }
            return new ArrayList<>(nearby);
        }
    }

    public StandInDongle bonded(boolean bonded) {
        this.bonded = bonded;
        return this;
    }

    public boolean isBonded() {
        return bonded;
    }

    /** ASCII text in a memory field of the given size, zero-padded. */
    public StandInDongle text(long address, int size, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < size; i++) {
            memory.put(address + i, i < bytes.length ? bytes[i] : 0);
        }
        return this;
    }

    public synchronized StandInDongle poke(long address, int value) {
        memory.put(address, (byte) value);
        return this;
    }

    /** A phone known to the dongle, in one of its five slots. */
    public synchronized StandInDongle phone(int slot, String serial, String model) {
        long at = (ObdConstants.PHONE_SLOTS & 0xFFFFFFFFL) + slot * 29;
        text(at, 16, serial).text(at + 16, 12, model);
        return poke(at + 28, 1);
    }

    /** A memory cell that keeps 0 whatever is written to it, as a worn flash cell does. */
    public synchronized StandInDongle badCell(long address) {
        badCells.add(address);
        return this;
    }

    public synchronized int peek(long address) {
        Byte value = memory.get(address);
        return value == null ? 0 : value & 0xFF;
    }

    /** Odometer (km x 10), speed (km/h), current trip and status flags (2 = engine on, 4 = activated). */
    public synchronized StandInDongle poll(int odometer, int speed, int tripId, int flags) {
        this.odometer = odometer;
        this.speed = speed;
        this.tripId = tripId;
        this.flags = flags;
        return this;
    }

    /** The event recorder's current, voltage, maximum, status and hours. */
    public synchronized StandInDongle er(int current, int voltage, int max, int status, int hours) {
        erCurrent = current;
        erVoltage = voltage;
        erMax = max;
        erStatus = status;
        erHours = hours;
        return this;
    }

    /** Queues a record to deliver. */
    public synchronized StandInDongle record(Record record) {
        record.index = writeIndex++ & 0xFFFF;
        records.addLast(record);
        return this;
    }

    /** An event recorded by the event recorder, served as its info and its packets. */
    public synchronized StandInDongle event(int index, byte[] data) {
        events.put(index, data);
        return this;
    }

    /** Answers each request a moment late and sends its end marker a moment after the reply, as a slow radio link may. */
    public StandInDongle splitReplies() {
        splitReplies = true;
        return this;
    }

    /** The angles (phi, theta, psi) that the event recorder reports with each event's info. */
    public synchronized StandInDongle angles(int phi, int theta, int psi) {
        angles[0] = phi;
        angles[1] = theta;
        angles[2] = psi;
        return this;
    }

    public synchronized int recordsLeft() {
        return records.size();
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Takes the dongle for one link: false while it serves another. */
    synchronized boolean claim() {
        if (connected) return false;
        connected = true;
        return true;
    }

    /** This dongle as a Bluetooth device of the phone. */
    public BluetoothDevice device() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return device;
    }

    static StandInDongle at(String address) {
        for (StandInDongle dongle : inRange()) {
            if (dongle.address.equalsIgnoreCase(address)) return dongle;
        }
        return null;
    }

    /**
     * One direction of the link: what one side writes the other reads, whichever threads do it (the
     * socket's own pipes fail once the last thread that used them has ended, and the app talks to
     * the dongle from several). Closing either end ends the stream.
     */
    private static final class Channel {
        final BlockingQueue<Integer> bytes = new LinkedBlockingQueue<>();
        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    int b = bytes.take();
                    if (b < 0) bytes.add(b);
                    return b;
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }

            /** What has arrived, and at least one byte. */
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int first = len == 0 ? 0 : read();
                if (len == 0 || first < 0) return len == 0 ? 0 : -1;
                b[off] = (byte) first;
                int n = 1;
                for (Integer next; n < len && (next = bytes.peek()) != null && next >= 0; n++) {
                    b[off + n] = (byte) (int) bytes.poll();
                }
                return n;
            }

            @Override
            public int available() {
                return bytes.size();
            }

            @Override
            public void close() {
                bytes.add(-1);
            }
        };
        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                bytes.add(b & 0xFF);
            }

            @Override
            public void close() {
                bytes.add(-1);
            }
        };
    }

    /** Serves the app on this socket until the app closes it. */
    void attach(BluetoothSocket socket) {
        Channel requests = new Channel(), replies = new Channel();
        ReflectionHelpers.setField(shadowOf(socket), "outputStream", requests.out);
        ReflectionHelpers.setField(shadowOf(socket), "inputStream", replies.in);
        Thread responder = new Thread(() -> serve(requests.in, replies.out), "StandInDongle " + name);
        responder.setDaemon(true);
        responder.start();
    }

    private void serve(InputStream requests, OutputStream replies) {
        authenticated = false;
        try {
            replies.write("Wait for authentication\r\n".getBytes(StandardCharsets.US_ASCII));
            while (true) {
                int start = requests.read();
                if (start < 0) break;
                if (start != 0x80) continue;
                int marker = requests.read();
                int length = requests.read();
                byte[] frame = new byte[length + 3];
                frame[0] = (byte) marker;
                frame[1] = (byte) length;
                for (int i = 2; i < frame.length; i++) {
                    frame[i] = (byte) requests.read();
                }
                requests.read(); // the 0xFF end marker
                if (checksum(frame, frame.length - 1) != (frame[frame.length - 1] & 0xFF)) continue;
                byte[] reply = answer(frame);
                if (splitReplies) Thread.sleep(20);
                replies.write(reply);
                if (splitReplies) Thread.sleep(20);
                replies.write(0xFF);
                replies.flush();
                if (frame[0] == 0x77 && reply[2] == 0x05 && authenticated && u32(frame, 3) == 0xF0000000L) {
                    Thread.sleep(200);
                    replies.write("Wait for command\r\n".getBytes(StandardCharsets.US_ASCII));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the link
        } finally {
            connected = false;
            authenticated = false;
        }
    }

    private synchronized byte[] answer(byte[] f) {
        int code = f[2] & 0xFF;
        if (f[0] == 0x76) {
            return authenticated ? answerRecorder(code, f) : reply(0x76, code, 2);
        }
        if (code == 0x05) {
            long address = u32(f, 3);
            int length = f[7] & 0xFF;
            if (address == 0xF0000000L) {
                String user = new String(f, 8, 4, StandardCharsets.US_ASCII);
                int end = 8 + 16;
                while (end < 8 + length && f[end] != 0) end++;
                String given = new String(f, 8 + 16, end - 8 - 16, StandardCharsets.US_ASCII);
                authenticated = "user".equals(user) && pin.equals(given);
                return reply(0x77, code, authenticated ? 0 : 1);
            }
            if (!authenticated) return reply(0x77, code, 2);
            for (int i = 0; i < length; i++) {
                memory.put(address + i, badCells.contains(address + i) ? 0 : f[8 + i]);
            }
            if (address == (ObdConstants.DONGLE_COMMAND & 0xFFFFFFFFL)) command(f);
            return reply(0x77, code, 0);
        }
        if (!authenticated) return reply(0x77, code, 2);
        switch (code) {
            case 0x01: {
                lastPollTicks = u32(f, 3);
                lastPollNav = Arrays.copyOfRange(f, 7, 26);
                polls++;
                byte[] body = new byte[64];
                put16(body, 0, readIndex());
                put16(body, 2, writeIndex);
                put32(body, 4, tripId);
                put32(body, 13, odometer);
                body[17] = (byte) speed;
                byte[] text = "STANDIN".getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(text, 0, body, 20, text.length);
                put16(body, 40, flags);
                body[42] = 1;
                put16(body, 45, speed * 40);
                put16(body, 47, speed);
                return reply(0x77, code, 0, body);
            }
            case 0x02: {
                Record record = records.peekFirst();
                if (record == null) return reply(0x77, code, 3);
                byte[] body = new byte[132];
                put16(body, 0, record.index);
                put16(body, 2, writeIndex);
                body[4] = 1;
                put16(body, 5, 0x04);
                body[7] = (byte) record.type;
                put32(body, 8, record.ticks);
                put24(body, 17, record.tripId);
                body[22] = (byte) record.maxSpeed;
                put16(body, 25, record.idleTime);
                put24(body, 27, record.accTime);
                put16(body, 30, record.accDistance);
                if (record.type == 5 && !events.isEmpty()) {
                    body[12] = 1; // the event recorder holds the crash
                    body[23] = (byte) (int) Collections.max(events.keySet());
                }
                return reply(0x77, code, 0, body);
            }
            case 0x03: {
                records.pollFirst();
                byte[] body = new byte[4];
                put16(body, 0, readIndex());
                put16(body, 2, writeIndex);
                return reply(0x77, code, 0, body);
            }
            case 0x04: {
                long address = u32(f, 3);
                int count = f[7] & 0xFF;
                byte[] body = new byte[5 + count];
                System.arraycopy(f, 3, body, 0, 5);
                for (int i = 0; i < count; i++) {
                    body[5 + i] = (byte) peek(address + i);
                }
                return reply(0x77, code, 0, body);
            }
            case 0x06: {
                long start = u32(f, 3);
                long size = u32(f, 7);
                for (long a = start; a < start + size; a++) {
                    memory.put(a, (byte) 0xFF);
                }
                return reply(0x77, code, 0);
            }
            default:
                return reply(0x77, code, 4);
        }
    }

    /** Runs the command written to the command block. */
    private void command(byte[] f) {
        long slots = ObdConstants.PHONE_SLOTS & 0xFFFFFFFFL;
        int connectedSlot = peek(slots + 151);
        switch (f[8]) {
            case 1:
                for (int slot = 0; slot < 5; slot++) {
                    if ((peek(slots + slot * 29 + 28) & 1) == 0) {
                        phone(slot, BluetoothAdapter.getDefaultAdapter().getAddress().replace(":", ""), android.os.Build.MODEL);
                        poke(slots + 151, slot);
                        break;
                    }
                }
                break;
            case 2:
                for (int slot = 0; slot < 5; slot++) {
                    if (slot != connectedSlot) text(slots + slot * 29, 29, "");
                }
                break;
            case 3:
            case 4:
                text(f[8] == 3 ? 0xF8000000L : 0xF8000030L, 16, new String(f, 13, 16, StandardCharsets.US_ASCII).trim());
                break;
            default:
                break;
        }
    }

    private byte[] answerRecorder(int code, byte[] f) {
        switch (code) {
            case 0x22: {
                byte[] body = new byte[87];
                put16(body, 17, erCurrent);
                put16(body, 19, erVoltage);
                put16(body, 21, erMax);
                body[23] = (byte) erHours;
                body[30] = (byte) erStatus;
                return reply(0x76, code, 0, body);
            }
            case 0x20:
                return reply(0x76, code, 0);
            case 0x05: {
                byte[] data = events.get(f[3] & 0xFF);
                if (data == null) return reply(0x76, code, 11);
                byte[] body = new byte[27];
                body[0] = 1;
                System.arraycopy(data, 1, body, 1, 4); // the time of the event, from its header
                for (int i = 0; i < 3; i++) put16(body, 20 + 2 * i, angles[i]);
                body[26] = 1;
                return reply(0x76, code, 0, body);
            }
            case 0x03: {
                byte[] data = events.get(f[3] & 0xFF);
                if (data == null) return reply(0x76, code, 11);
                int packetSize = 100;
                int total = Math.max(1, (data.length + packetSize - 1) / packetSize);
                int packet = f.length > 5 ? (f[4] & 0xFF) + ((f[5] & 0xFF) << 8) : 0;
                int from = Math.min(data.length, packet * packetSize);
                int to = Math.min(data.length, from + packetSize);
                byte[] body = new byte[4 + to - from];
                put16(body, 0, packet);
                put16(body, 2, total);
                System.arraycopy(data, from, body, 4, to - from);
                return reply(0x76, code, 0, body);
            }
            default:
                return reply(0x76, code, 4);
        }
    }

    private int readIndex() {
        Record first = records.peekFirst();
        return first == null ? writeIndex : first.index;
    }

    /** A reply frame: marker, length, code, body, status and checksum. */
    private static byte[] reply(int marker, int code, int status, byte... body) {
        byte[] frame = new byte[body.length + 5];
        frame[0] = (byte) marker;
        frame[1] = (byte) (body.length + 2);
        frame[2] = (byte) code;
        System.arraycopy(body, 0, frame, 3, body.length);
        frame[frame.length - 2] = (byte) status;
        frame[frame.length - 1] = (byte) checksum(frame, frame.length - 1);
        return frame;
    }

    private static int checksum(byte[] bytes, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) sum += bytes[i] & 0xFF;
        return sum & 0xFF;
    }

    private static long u32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }

    private static void put16(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }

    private static void put24(byte[] b, int at, int value) {
        put16(b, at, value);
        b[at + 2] = (byte) (value >> 16);
    }

    private static void put32(byte[] b, int at, int value) {
        put24(b, at, value);
        b[at + 3] = (byte) (value >> 24);
    }
}
