/*
 * Runs a framed exchange with a remote device over a serial or TCP BinaryConnection. load picks
 * the connection from a saved string, start runs the exchange on a new thread, or doTransfer runs
 * it on the caller's thread over an existing connection, and run hands off to RunOneCycle. Each
 * cycle connects, asks the device for transparent mode and waits for OK, then calls the subclass
 * hooks preRun, doRun repeatedly until it returns true, and postRun. Progress and errors go to the
 * StatusListener and barState records the outcome. The running flag can be cleared by kill from
 * any thread or connection callback, and it stops every wait loop.
 */
package Communication;

import Log.Log;

import Utils.LngLoader;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DataTransfer implements Runnable, ConnectionDescriptor {

    /**
     * Receives progress as a percentage with a text, the Fininsh event at the end of each cycle,
     * and log lines; every call passes the transfer that raised it.
     */
    public interface StatusListener {

        public void setStat(DataTransfer source, float PercentOfDone, String UpdateMesage);

        public void onEvent(DataTransfer source, Event event);

        public void printMessage(DataTransfer source, String Message);
    }

    public enum Event {

        Fininsh;
    }

    /**
     * Shared by all instances in permanent mode so that only one of them is in its start-up delay
     * at a time; see run.
     */
    private static volatile boolean startRunning = false;
    public volatile boolean running = true;   // true, jak má probihat komunikace..za chod vlakna

    protected boolean autoDisconnect = true;
    boolean PermanentRun = false; // Tran bezi perm
    boolean RunCommunication = false; // Tran bezi jeden beh
    public boolean closeConnection = true;
    public BinaryConnection Conn = null;
    int sentLen = 0;   // pocet odeslanych bytu
    /**
     * Bytes counted since the last Ack wait in GetAck; it is reset to 0 whenever it passes 2048.
     */
    int GetAckSize = 0; // jistim zastaveni kazdych 2 Kb
    public int commTimeOut;
    Thread thread;
    int remoteNode = 0;
    protected DataTransfer self;
    public int barState = StateProcessing; //0 processing, 1 finished  2 error
    public static final int StateProcessing = 0;
    public static final int StateFinished = 1;
    public static final int StateFailed = 2;

    /**
     * Only used to give each thread a distinct name, DataTransfer0, DataTransfer1 and so on.
     */
    static int instanceNum = 0;
    String name = "";
    protected StatusListener statusListener;

    public int getState() {
        return barState;
    }

    @Override
    public String save() {
        return Conn.save();
    }

    /**
     * Tries the string first as a serial connection, then as a TCP connection, and keeps the first
     * whose load accepts it. On success it attaches a listener that counts sent bytes and ends the
     * transfer on error or disconnect. On failure barState becomes StateFailed and false is
     * returned.
     */
    @Override
    public boolean load(String string) {
        Conn = new BinarySerialConnection();
        if (!Conn.load(string)) {
            Conn = null;
        }

        if (Conn == null) {
            Conn = new BinaryTcpConnection();
            if (!Conn.load(string)) {
                Conn = null;
            }
        }

        if (Conn != null) {
            Conn.setEventListener(new BinaryConnection.ConnectionEventListener() {
                @Override
                public void onRecv(byte[] msg, int len) {
                    // raw data are read directly, do not perform any parse or data might be mixed!
                }

                @Override
                public void onSend(byte[] msg) {
                    sentLen += msg.length;
                }

                @Override
                public void onError(BinaryConnection arg, BinaryConnection.ConnectionEventListener.ErrorType type) {
                    if (statusListener != null) {
                        statusListener.printMessage(self, "Error " + type.toString() + "\r\n");
                        barState = StateFailed;
                        statusListener.setStat(self, 0, LngLoader.getText("Connection_error", "Connection error!"));
                    }
                    kill();
                }

                @Override
                public void onConnect(BinaryConnection arg) {
                    if (statusListener != null) {
                        statusListener.printMessage(self, "Connect to: " + self.Conn.save() + "\r\n");
                    }
                }

                @Override
                public void onDisconnect(BinaryConnection arg) {
                    if (statusListener != null) {
                        statusListener.printMessage(self, "Disconnect from: " + self.Conn.save() + " \r\n");
                    }
                    kill();
                }
            });
            return true;
        } else {
            barState = StateFailed;
            if (statusListener != null) statusListener.setStat(self, 0, LngLoader.getText("Connection failed", "Connection failed"));
            return false;
        }
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public void setRunCommunication(boolean State) {
        RunCommunication = State;
    }

    public void setPermanentRun(boolean State) {
        PermanentRun = State;
    }

    public void setRemoteNode(int remoteNode) {
        if (remoteNode >= 0 && remoteNode < 247) {
            this.remoteNode = remoteNode;
        }
    }

    public boolean getPermanentRun() {
        return PermanentRun;
    }

    public boolean getRunCommunication() {
        return RunCommunication;
    }

    public DataTransfer() {
        name = "DataTransfer" + instanceNum++;
        self = this;
    }

    /**
     * Does nothing if load left Conn null. The random pause of 10 to 109 ms before the thread
     * starts spreads out instances that are started together.
     */
    public void start(int _commIdx, int _commTimeOut) {
        if (Conn == null) return; // load failed and has told the listener
        commTimeOut = _commTimeOut;
        thread = new Thread(this);
        thread.setName(name);

        Random rand = new java.util.Random();
        Conn.mySleep(rand.nextInt(100) + 10);

        thread.start(); //zavolá run()
    }

    /**
     * Runs one exchange on the caller's thread over a connection that is already set up.
     * autoDisconnect is cleared, so the connection is left open and only a pair of blank lines is
     * sent at the end.
     */
    public void doTransfer(BinaryConnection connection, int timeout) {
        Conn = connection;
        autoDisconnect = false;
        commTimeOut = timeout;
        run();
    }

    // Zastaví provoz.
    public void kill() {
        running = false;
    }

    /**
     * A cycle that ends early still reaches the disconnect, the barState update and the finish
     * event at the bottom, unless running is cleared while it waits for the connection.
     */
    void RunOneCycle() {
        boolean RanCommunication = true;
        if (statusListener != null) {
            statusListener.printMessage(self, "--->\r\n");
            statusListener.printMessage(this, "Connecting to:" + Conn.save() + "\r\n");
        }

        // The wait below has no time limit of its own; only kill ends it early.
        if (!Conn.isConnected()) {
            Conn.connect(commTimeOut);
        }
        while (running && (Conn.isConnected() == false)) { //ceká na connect
            Conn.mySleep(10);
        }

        // With remoteNode 0 no SERVICE line is sent. Otherwise a SERVICE NodePipe line naming the
        // node goes first, followed by a 250 ms pause before the next command.
        if (remoteNode > 0) {
            Conn.send(("SERVICE NodePipe=" + remoteNode + "\r\n").getBytes());
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
        Conn.send("RUNDATATRANSFER \r\n".getBytes());

        // The device has commTimeOut ms to answer with the two bytes OK. On timeout the data phase
        // is skipped and the cycle is marked failed, but the disconnect and the finish event still
        // happen.
        Long ExitTime = System.currentTimeMillis() + commTimeOut;
        while (running) {
            byte[] msg = Conn.recv(2);
            if (msg != null) {
                if (msg[0] == 'O' && msg[1] == 'K') {
                    if (statusListener != null) {
                        statusListener.printMessage(self, "Transparent on: " + self.Conn.save() + "\r\n");
                    }
                    break;
                }
            }
            if (ExitTime < System.currentTimeMillis()) {
                if (statusListener != null) {
                    statusListener.printMessage(self, "ERROR on Transparent mode: " + self.Conn.save() + "\r\n");
                }
                RanCommunication = false;
                barState = StateFailed;
                break;
            }
            Conn.mySleep(3);
        }

        // The random pauses around preRun, the doRun loop and postRun are 10 to 109 ms each.
        if (RanCommunication && running) {
            Random rand = new java.util.Random();
            Conn.mySleep(rand.nextInt(100) + 10);

            preRun();
            Conn.mySleep(rand.nextInt(100) + 10);

            // doRun is called until it returns true or until running is cleared.
            while (running) { // zpracuj
                boolean BarFinished = doRun();
                if (BarFinished) {
                    break;
                }
            }
            Conn.mySleep(rand.nextInt(100) + 10);

            postRun();
        } // RunCommunication

// Ukonci komunikaci
        if (autoDisconnect) {
            Conn.disconnect();
        } else {
            Conn.send("\r\n\r\n".getBytes());
        }
        // A cycle that did not fail counts as finished, even if kill stopped it.
        if (barState != StateFailed) barState = StateFinished;

        if (statusListener != null) {
            statusListener.onEvent(this, Event.Fininsh);
        }

        Log.myPrintln("Connection closed " + "autoDisconnect=" + autoDisconnect + ";connected=" + Conn.isConnected());
    }

    @Override
    public void run() {
        // In permanent mode the loop never exits. It polls every 100 ms for RunCommunication, runs
        // one cycle, then clears RunCommunication, so setRunCommunication(true) must be called
        // again for the next cycle. Without permanent mode a single cycle runs.
        if (PermanentRun) {   //trvala komunikace
            for (;;) {
                if (!RunCommunication) {
                    Conn.mySleep(100);
                    continue;
                }
                running = true;
                // wait while another instance is starting
                for (boolean claimed = false; !claimed; ) {
                    Conn.mySleep(100);
                    synchronized (DataTransfer.class) {
                        claimed = !startRunning;
                        startRunning = true;
                    }
                }
                Conn.mySleep(250 + new Random().nextInt(250));
                startRunning = false;

                RunOneCycle();
                running = false;
                RunCommunication = false;
            }
        } // endless run
        RunOneCycle(); // rychlo komunikace
    }

    /**
     * Polls every 10 ms until Conn holds at least size bytes, then reads exactly that many.
     * Returns null after timeout ms, or at once if the connection drops or running is cleared; in
     * that case kill is also called, so the cycle ends.
     */
    public byte[] recv(int size, int timeout) {
        try {
            Long ExitTo = System.currentTimeMillis() + timeout;
            while (Conn.getDataCount() < size) {
                if (ExitTo < System.currentTimeMillis()) {
                    return null;
                }
                if (!Conn.isConnected() || !running) {
                    kill();
                    return null;
                }
                Thread.sleep(10);
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(DataTransfer.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Conn.recv(size);
    }

    public void send(byte data[]) {
        Conn.send(data);
    }

    // abstract
    public abstract void preRun(); //nuluj promenne

    // kdyz vraci true je hotovo, false znova
    public abstract boolean doRun(); //zpracuj

    public void postRun() {
    }

    /**
     * Metoda vrátí 16bit CRC.Používá Little-Endian.
     *
     * @param buf buffer s daty.
     * @param start počáteční index
     * @param end koncový index.
     * @return Vypočtené CRC.
     */
    public static int getCrc(ByteBuffer buf, int start, int end) {
        // Computes the reflected CRC-16 with polynomial 0xA001 and start value 0xFFFF, the Modbus
        // CRC, over the bytes from start to end-1. It reads through the buffer's position and
        // restores that position before returning. start must be below end, and an empty range
        // throws InvalidParameterException.
        int oldPos = buf.position();

        buf.position(start);
        if (buf.position() < end) {
            int crc = 0xffff;
            int j, bitOne;

            while (buf.position() < end) {
                // Masking keeps a negative byte such as 0xFF from sign-extending into the upper
                // bits of crc.
                crc ^= (int) buf.get() & 0x000000ff;

                for (j = 0; j < 8; j++) {
                    bitOne = crc & 0x1;
                    crc >>>= 1;
                    if (bitOne == 1) {
                        crc ^= 0xA001;
                    }
                }
            }
            buf.position(oldPos);
            return (crc & 0xffff);
        } else {
            throw new InvalidParameterException("Invalid start (" + start + ") and end (" + end + ")");
        }
    }

    /**
     * Waits for an Ack only after more than 2048 bytes have been counted. With 1052-byte frames
     * the first call returns true at 1052; the second, at 2104, resets the count and waits up to 3
     * s for Ack. Any other 3 bytes are discarded and the wait goes on; false means the wait timed
     * out.
     */
    public boolean GetAck(int Len) {
        Long ExitTo = System.currentTimeMillis() + 3000;
        GetAckSize += Len;
        if (GetAckSize <= 2048) {
            return true;
        }
        GetAckSize = 0;

        for (;;) {
            try {
                Thread.sleep(3);
            } catch (InterruptedException ex) {
                Logger.getLogger(DataTransferDB.class.getName()).log(Level.SEVERE, null, ex);
            }

            if (ExitTo < System.currentTimeMillis()) {
                return false;
            }

            byte[] msg = Conn.recv(3);
            if (msg == null) {
                continue;
            }
            if (msg[0] == 'A' && msg[1] == 'c' && msg[2] == 'k') {
                return true;
            }
            GetAckSize = 0;
        }
    }

}
