/*
 * Runs datatable transfers with a connected device as a state machine that is advanced one step
 * per call. A cmd* method sets Command and the filters, then resets the counters. preRun looks up
 * the named table in the shared list. Each doRun call then dispatches on Command, and the matching
 * process* method moves State forward by sending request frames and receiving replies. Every frame
 * starts with a 28-byte header: the total length at offset 0, a version word at 4, the same CRC at
 * 8 and 10, three offset/length words at 12, 16 and 20, and a command code at 24. Received records
 * go to DBPacket.insertRow with this object as the listener. onResult and onTimeout count answers
 * in SqlResNum against issued requests in SqlReqNum, and UpdateBar turns these counters into
 * throttled progress text for statusListener.
 */
package Communication;

import Datatable.DbCommandListener;

import DbSet.DbSet;

import Log.Log;

import Utils.LngLoader;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends DataTransfer for the link and the progress state, and implements DbCommandListener so
 * that insert results come back to onResult and onTimeout on this same object.
 */
public class DataTransferDB extends DataTransfer implements DbCommandListener {

    /**
     * Selects what doRun runs: 1 reads the table list, 2 reads rows by date range, 3 reads rows by
     * record-number range, 4 writes a table, and 10 writes the clock; 0 does nothing, and any
     * other value ends the run at once.
     */
    public int Command = 0;
    /**
     * Step within the current command: 0 sends the request and higher values receive or stream;
     * resetStatVars returns it to 0.
     */
    int State;
    private String DBName; //Database filter
    private Calendar FromCal; //From Date filter
    private Calendar ToCal; //To Date filter
    private int FromRecNo; //From Rec No filter
    private int ToRecNo; //To Rec No filter
    /**
     * Sent as a single byte at request offset 60; the value is 1 for true and 0 for false.
     */
    private byte FastSearch; //Fast filtration
    /**
     * Sent as a single byte at request offset 61, straight after FastSearch.
     */
    private byte ReadAll; //All Data
    // update bar
    private long StartTime;
    /**
     * Earliest time in milliseconds at which a throttled UpdateBar call may redraw the bar.
     */
    private long NextToBar;
    /**
     * Progress numerator in bytes; during reads it is taken from offset 12 of each received
     * header.
     */
    private long DataPos; // Data offset
    /**
     * Progress denominator in bytes; resetStatVars sets it to 100 so the bar fraction is defined
     * before the device reports a real total.
     */
    private long DataLen; // Data length
    /**
     * Counts received frame bytes since the last "Ack" was sent; it is reset once it reaches 2048.
     */
    private long GetLen; // Getting Data length
    // SQL connection
    private volatile int SqlReqNum = 0; // SQL Request number
    /**
     * Number of answered requests, or the index of the next row to send while writing; it is only
     * raised by onResult while below SqlReqNum.
     */
    private volatile int SqlResNum = 0; // SQL Result number
    /**
     * Set true by preRun; while false, received records are only logged and not inserted.
     */
    private boolean DbConOK; // connection ok
    /**
     * While set, UpdateBar turns a finished bar state back to processing, so the bar stays at
     * barScale during the info read.
     */
    private boolean runReadDbInfo; // nacitanie info prebieha
    /**
     * Sent at header offset 60 of the write announcement, right after the 32-byte table name.
     */
    private int Mode;
    /**
     * Percentage of the bar that full progress maps to before the run finishes: 98 by default, 10
     * for the info read, and 50 for writes in any mode other than 1.
     */
    private int barScale;
    /**
     * Copy of barScale taken in preRun; it is the base from which write state 2 scales the bar up
     * toward 100.
     */
    private int barScaleStart;
    // databaza
    List<TRecDisc> datatables;
    /**
     * Table found by preRun, or null if none matches, in which case commands 2–4 end immediately;
     * a write replaces it with a copy that has an extra Date column.
     */
    public TRecDisc actDatatable;
    Object[][] selectedData = null;
    String orderBy = null;
    /**
     * Byte size of one written row: the table's own size plus 16 leading zero bytes.
     */
    int rowSizeInBytes;
    boolean isSQL; // true - SQL; false - access

    /**
     * The interrupt is logged and swallowed, so a polling loop around this call keeps going.
     */
    public void mySleep(int msTime) {
        try {
            Thread.sleep(msTime);
        } catch (InterruptedException ex) {
            Logger.getLogger(DataTransferDB.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /*
    KONSTRUKTOR
     */

    public DataTransferDB(List<TRecDisc> datatables, boolean isSQL) {
        this.isSQL = isSQL;
        this.datatables = datatables;
        // The device node starts at 0 until setRemoteNode accepts another value.
        remoteNode = 0;
    }

    @Override
    public void setRemoteNode(int remoteNode) {
        // Only 0–246 is accepted; for example, 247 or -1 leaves the current node unchanged.
        if (remoteNode >= 0 && remoteNode < 247) {
            this.remoteNode = remoteNode;
        }
    }

    /**
     * Every cmd* method calls this after storing its filters, so each run starts at State 0 with
     * zeroed counters and DataLen 100. Any barScale change has to come after this call, because it
     * resets barScale to 98.
     */
    void resetStatVars() {
        this.GetAckSize = 0;
        StartTime = System.currentTimeMillis();
        NextToBar = StartTime + 10;
        DataPos = 0;
        DataLen = 100;
        SqlResNum = SqlReqNum = 0;
        GetLen = 0;
        State = 0;
        barState = StateProcessing;
        barScale = 98;
        runReadDbInfo = false;
    }

    /**
     * Spust citanie Datatables
     */
    public void cmdReadDbInfoFromDevice() {
        Command = 1;
        resetStatVars();
        // Set after resetStatVars, which would otherwise overwrite it with 98.
        barScale = 10;
        runReadDbInfo = true;
    }

    /**
     * Spust prenos Datatable filtracia podla datumu
     */
    public void cmdReadDbFromDeviceDTFilt(String xDBName, Calendar xFromCal, Calendar xToCal,
            boolean xFastSearch, boolean xReadAll) {
        DBName = xDBName;
        FromCal = xFromCal;
        ToCal = xToCal;
        FastSearch = xFastSearch ? (byte) 1 : (byte) 0;
        ReadAll = xReadAll ? (byte) 1 : (byte) 0;
        Command = 2;
        resetStatVars();
    }

    /**
     * Spust prenos Datatable filtracia podla cisla riadka
     */
    public void cmdReadDbFromDeviceRecNoFilt(String xDBName, int xFromRecNo, int xToRecNo,
            boolean xFastSearch, boolean xReadAll) {
        DBName = xDBName;
        FromRecNo = xFromRecNo;
        ToRecNo = xToRecNo;
        FastSearch = xFastSearch ? (byte) 1 : (byte) 0;
        ReadAll = xReadAll ? (byte) 1 : (byte) 0;
        // resetStatVars sets StartTime again right after this.
        StartTime = System.currentTimeMillis();
        Command = 3;
        resetStatVars();
    }

    /**
     * Spust zapis Datatable do zariadenia
     */
    public void cmdWtiteDbToDevice(String xDBName, int xMode, String orderBy) {
        this.orderBy = orderBy;
        DBName = xDBName;
        Mode = xMode;
        StartTime = System.currentTimeMillis();
        Command = 4;
        resetStatVars();
        // Modes other than 1 scale row sending to half the bar, which leaves the upper half for
        // the device's percentage reports in state 2.
        if (xMode != 1) {
            barScale = 50;
        }
    }

    /**
     * Spust zapis datumu / casu do zariadenia
     */
    public void cmdWtiteDTToDevice() {
        Command = 10;
        resetStatVars();
    }

    @Override
    public void preRun() {
        // Picks the first table whose Name matches DBName ignoring case. Because barScaleStart is
        // captured here, a cmd* method must set barScale before preRun runs.
        actDatatable = null;
        SqlReqNum = 0;
        SqlResNum = 0;
        DbConOK = true;
        barScaleStart = barScale;
        for (TRecDisc db : datatables) {
            if (db.Name.equalsIgnoreCase(DBName)) {
                actDatatable = db;
                if (isSQL) {
                    // For SQL targets the matched table is altered before any rows arrive.
                    actDatatable.AlterDataTable(); // doplnenie stlpcov do tabulky
                }
                break;
            }
        }
    }

    @Override
    public boolean doRun() {
        // Returns true when the command has ended and false when doRun must be called again; every
        // branch first forces a bar redraw.
        switch (Command) {
            case 0:
                // nie je prikaz
                return false;
            case 1:
                // citaj info o Datatable
                UpdateBar(false);
                return processReadDatatableInfo();
            case 2:
                // spusti prenos Datatable filtracia podla datumu
                UpdateBar(false);
                if (actDatatable == null) {
                    return true; // tabulka sa nenasla
                }
                return processDBReadDTFilt();
            case 3:
                // spusti prenos Datatable filtracia podla cisla riadka
                UpdateBar(false);
                if (actDatatable == null) {
                    return true; // tabulka sa nenasla
                }
                return processDBReadRecNoFilt();
            case 4:
                // spusti zapis tabulky
                UpdateBar(false);
                if (actDatatable == null) {
                    return true; // tabulka sa nenasla
                }
                return processDBWrite();
            case 10:
                // spusti zapis datumu / casu
                UpdateBar(false);
                return processDTWrite();
            default:
                return true;
        }
    }

    /**
     * Citaj Datables INFO
     *
     * @return True - koniec cinosti
     */
    private boolean processReadDatatableInfo() {
        switch (State) {
            case 0: {
                statusListener.printMessage(self, "Read Datatable info\r\n");
                UpdateBar(true);
                // posli ziadost
                ByteBuffer TxData = ByteBuffer.allocate(28);
                TxData.position(0); // RX position
                // The first int is the whole frame length, 28 here; both CRC slots stay zero while
                // the CRC is computed.
                TxData.putInt(CDef.swap(TxData.array().length)); // Buffer size
                TxData.putInt(CDef.swap(2)); //first TxRx Rx buffer ver. 2
                TxData.putShort((short) 0); // Tx Crc
                TxData.putShort((short) 0); // Rx Crc
                TxData.position(12); // RX position
                TxData.putInt(0);
                TxData.putInt(0);
                TxData.putInt(0);
                TxData.putInt(CDef.swap(1));
                // The CRC covers the whole frame with both CRC fields zero and is then written
                // into both slots, at 8 and at 10.
                int MdbCrc = getCrc(TxData, 0, TxData.array().length);
                TxData.position(8); // Crc
                TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                // Vyslanie
                send(TxData.array());
                State = 1;
                return false;
            }
            case 1: {
                // A missing header calls kill, which runs onTimeout and onResult so that the
                // end-of-run checks still happen.
                byte[] tmpArray = recv(28, commTimeOut);
                if (tmpArray == null) {
                    if (!isSQL) {
                        barState = StateFinished;
                    }
                    kill();
                    UpdateBar(false);
                    return true; // udaj nepresiel
                } // prijem hlavicku
                ByteBuffer Head = ByteBuffer.wrap(tmpArray);
                Head.position(0); // RX position
                int RxLen = CDef.swap(Head.getInt());
                // Accepted total lengths are 28 to 4096 inclusive; for example, 156 leaves a
                // 128-byte payload to read next.
                if (RxLen >= 28 && RxLen <= 4096) {
                    RxLen = RxLen - 28;
                } else {
                    statusListener.printMessage(self, "   !!! RxLen error. !!! RxLen: " + RxLen + " !!!!\r\n");
                    barState = StateFailed;
                    UpdateBar(false);
                    return true; // udaj nepresiel
                } // zaznam nema data
                // A 28-byte frame carries no payload and marks the end of the list; for Access the
                // answered count is set to the table count so the bar fraction reaches 1.
                if (RxLen <= 0) {
                    statusListener.printMessage(self,
                            "Reading " + datatables.size() + " datatable info.\r\n");
                    // precital vsetko
                    DataPos = DataLen;
                    if (!isSQL) {
                        SqlResNum = datatables.size();
                        barState = StateFinished;
                    }
                    UpdateBar(false);
                    return true; // udaj prijaty
                } // prijem hlavicku
                // Header and payload are joined into one buffer so the CRC is recomputed over the
                // same bytes the sender covered.
                ByteBuffer RxData = ByteBuffer.allocate(RxLen + 28);
                RxData.position(0); // RX position
                Head.position(0); // RX position
                RxData.put(Head);
                RxData.position(28); // RX position
                byte[] RxBf = recv(RxLen, 10000);
                if (RxBf == null) {
                    statusListener.printMessage(self, "   !!! DataLen error. !!! RxLen: " + RxLen + " !!!!\r\n");
                    UpdateBar(false);
                    return true; // udaj nepresiel
                }
                RxData.put(RxBf);
                // Only the CRC at offset 8 is compared, after both CRC fields are zeroed again to
                // match how the sender computed it.
                int GetCrc = CDef.swap(RxData.getShort(8)) & 0xFFFF; // uchovaj CRC
                RxData.position(8); // ZEROVANIE CRC
                RxData.putShort((short) 0);
                RxData.putShort((short) 0);
                // kontrola CRC
                int MdbCrc = getCrc(RxData, 0, RxData.array().length);
                if (GetCrc != MdbCrc) {
                    statusListener.printMessage(self, "   !!! CRC error. !!! GetCrc: " + GetCrc + " !!!!\r\n");
                    barState = StateFailed;
                    UpdateBar(false);
                    return true; // udaj nepresiel
                } // uchovaj data
                // The device-reported offset and total drive the bar.
                DataPos = CDef.swap(RxData.getInt(12));
                DataLen = CDef.swap(RxData.getInt(20));
                SqlReqNum++;
                UpdateBar(false);
                // The table description is built from the payload alone, without the header.
                datatables.add(new TRecDisc(RxBf));
                // Leaving the switch returns false, so the next call stays in state 1 and reads
                // the next frame.
                break;
            }
            default:
                return true;
        }
        return false; // dalsia cast udaju
    }

    /**
     * State 0 builds and sends an 84-byte request and then falls through, on the same call, into
     * getAndSaveDBReadRec for the first reply; later calls in state 1 go straight there.
     */
    private boolean processDBReadDTFilt() { // spusti prenos Datatable filtracia podla datumu
        switch (State) {
            case 0: {
                statusListener.printMessage(self, "Read datatable by DateTime filter\r\n");
                UpdateBar(true);
                // posli ziadost
                int TxNo = 4 * 14;
                Log.myPrintln("" + TxNo);
                // posli retazec
                ByteBuffer TxData = ByteBuffer.allocate(28 + TxNo);
                // At most 31 characters are kept, so the name fits the bytes before offset 60.
                if (DBName.length() > 31) {
                    DBName = DBName.substring(0, 31);
                }
                TxData.position(28); // RX position
                TxData.put(DBName.getBytes());
                TxData.position(60); // RX position
                TxData.put(FastSearch); //fast
                TxData.put(ReadAll);
                // The From time uses offsets 69–75: second, minute, hour, day, 1-based month
                // (Calendar.MONTH counts from 0) and the year as a short at 74; bytes 68 and 76
                // stay zero.
                TxData.position(69); // RX position
                TxData.put((byte) FromCal.get(Calendar.SECOND));
                TxData.position(70); // RX position
                TxData.put((byte) FromCal.get(Calendar.MINUTE));
                TxData.position(71); // RX position
                TxData.put((byte) FromCal.get(Calendar.HOUR_OF_DAY));
                TxData.position(72); // RX position
                TxData.put((byte) FromCal.get(Calendar.DATE));
                TxData.position(73); // RX position
                TxData.put((byte) (FromCal.get(Calendar.MONTH) + 1));
                TxData.position(74); // RX position
                TxData.putShort(CDef.swap((short) FromCal.get(Calendar.YEAR)));
                // The To time uses the same layout, shifted to offsets 77–83.
                TxData.position(77); // RX position
                TxData.put((byte) ToCal.get(Calendar.SECOND));
                TxData.position(78); // RX position
                TxData.put((byte) ToCal.get(Calendar.MINUTE));
                TxData.position(79); // RX position
                TxData.put((byte) ToCal.get(Calendar.HOUR_OF_DAY));
                TxData.position(80); // RX position
                TxData.put((byte) ToCal.get(Calendar.DATE));
                TxData.position(81); // RX position
                TxData.put((byte) (ToCal.get(Calendar.MONTH) + 1));
                TxData.position(82); // RX position
                TxData.putShort(CDef.swap((short) ToCal.get(Calendar.YEAR)));
                // The header is filled in last, once the payload is placed, and starts with the
                // total size of 84.
                TxData.position(0); // RX position
                TxData.putInt(CDef.swap(TxData.array().length)); // Buffer size
                TxData.putInt(CDef.swap(2)); //first buffer first TxRx ver. 2
                TxData.putShort((short) 0); // Tx Crc
                TxData.putShort((short) 0); // Rx Crc
                TxData.position(12); // RX position
                TxData.putInt(0);
                TxData.putInt(0);
                TxData.putInt(0);
                // Command code 2 selects the date-range read.
                TxData.putInt(CDef.swap(2));
                int MdbCrc = getCrc(TxData, 0, TxData.array().length);
                TxData.position(8); // Crc
                TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                // Vyslanie
                send(TxData.array());
                State = 1;
                break;
            }
            case 1: break; // citaj/zapisuj riadok
            default:
                return true;
        }
        return getAndSaveDBReadRec(); // ziskaj data a zapis do databazy
    }

    /**
     * Same flow as the date-range read, but the 76-byte request carries the From record number at
     * offset 68 and the To record number at 72, with command code 3.
     */
    private boolean processDBReadRecNoFilt() { // spusti prenos Datatable filtracia podla cisla riadka
        switch (State) {
            case 0: {
                statusListener.printMessage(self, "Read datatable by RecNo filter\r\n");
                UpdateBar(true);
                // posli ziadost
                int TxNo = 4 * 12;
                Log.myPrintln("" + TxNo);
                // posli retazec
                ByteBuffer TxData = ByteBuffer.allocate(28 + TxNo);
                if (DBName.length() > 31) {
                    DBName = DBName.substring(0, 31);
                }
                TxData.position(28); // RX position
                TxData.put(DBName.getBytes());
                TxData.position(60); // RX position
                TxData.put(FastSearch); //fast
                TxData.put(ReadAll);
                TxData.position(68); // RX position
                TxData.putInt(CDef.swap(FromRecNo));
                TxData.position(72); // RX position
                TxData.putInt(CDef.swap(ToRecNo));
                TxData.position(0); // RX position
                TxData.putInt(CDef.swap(TxData.array().length)); // Buffer size
                TxData.putInt(CDef.swap(2)); //first buffer first TxRx
                TxData.putShort((short) 0); // Tx Crc
                TxData.putShort((short) 0); // Rx Crc
                TxData.position(12); // RX position
                TxData.putInt(0);
                TxData.putInt(0);
                TxData.putInt(0);
                TxData.putInt(CDef.swap(3));
                int MdbCrc = getCrc(TxData, 0, TxData.array().length);
                TxData.position(8); // Crc
                TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                // Vyslanie
                send(TxData.array());
                State = 1;
                break;
            }
            case 1: break; // citaj dalsi zaznam z datatable
            default:
                return true; // vsetko hotovo
        }
        return getAndSaveDBReadRec();
    }

    /**
     * State 0 selects the rows, announces the name, mode and row count in a 68-byte frame, and
     * needs a reply starting with "DbParOK". State 1 sends one packet of rows per call. State 2
     * polls status replies until "DbWrOK", treating "DbWrRun" as progress and anything else as
     * failure.
     */
    private boolean processDBWrite() {  // spusti zapis tabulky
        int i;
        switch (State) {
            case 0: {
                List<TRecDisc.TFieldDisc> FieldDisc = new ArrayList<TRecDisc.TFieldDisc>();
                FieldDisc.add(TRecDisc.createField("Date", TRecDisc.TFieldDisc.TypMyTime)); // pridaj stlpec Date
                // The working table becomes a copy with an added Date column of type TypMyTime, so
                // the row size and putRow include it.
                actDatatable = new TRecDisc(actDatatable, FieldDisc);
                // vyber zaznamy
                selectedData = actDatatable.selectTable(orderBy);
                if(selectedData == null) {
                    statusListener.printMessage(self, "Write Datatable " + DBName + ": select failed\r\n");
                    return true;
                }
                // For example, a 48-byte table gives 64-byte rows.
                rowSizeInBytes = actDatatable.getSizeInBytes() + 16;
                // zapis hlavicky
                DataPos = 0;
                // Total bytes to send; for example, 100 rows of 64 bytes give 6400.
                DataLen = rowSizeInBytes * selectedData.length;
                // While writing, SqlReqNum holds the row count and SqlResNum the next row index,
                // so their ratio in UpdateBar is the share of rows sent.
                SqlReqNum = selectedData.length;
                statusListener.printMessage(self, "Write Datatable " + DBName + "\r\n");
                UpdateBar(true);
                ByteBuffer TxData = ByteBuffer.allocate(68);
                TxData.position(0); // RX position
                TxData.putInt(CDef.swap(TxData.array().length)); // Buffer size
                TxData.putInt(CDef.swap(2)); //first buffer first TxRx ver. 2
                TxData.putShort((short) 0); // Tx CRC
                TxData.putShort((short) 0); // Rx CRC
                TxData.position(12); // RX position
                TxData.putInt(0);
                // 40 command bytes are the 32-byte name, the 4-byte mode and the 4-byte row count,
                // which with the 28-byte header make 68.
                TxData.putInt(CDef.swap(40)); // CMD data len
                TxData.putInt(CDef.swap(40)); // CMD data len
                TxData.putInt(CDef.swap(4));  //  DB command write
                TxData.position(28); // RX position
                byte[] name = new byte[32];
                for (i = 0; i < name.length; i++) {
                    name[i] = 0;
                }
                // The name is copied into the zeroed 32-byte array, so any unused bytes stay 0.
                System.arraycopy(actDatatable.Name.getBytes(), 0, name, 0, actDatatable.Name.length());
                TxData.put(name);
                TxData.putInt(CDef.swap(Mode));
                TxData.putInt(CDef.swap(selectedData.length));
                i = getCrc(TxData, 0, TxData.array().length);
                TxData.position(8); // Crc
                TxData.putShort(CDef.swap((short) (i & 0xFFFF)));
                TxData.putShort(CDef.swap((short) (i & 0xFFFF)));
                // Vyslanie
                send(TxData.array());
                // The announcement needs a 10-byte reply starting with "DbParOK"; a missing reply
                // also calls kill.
                byte[] tmpArray = recv(10, commTimeOut);
                if (tmpArray == null) {
                    kill();
                    barState = StateFailed;
                    UpdateBar(false);
                    return true;
                }
                if (!(new String(tmpArray)).startsWith("DbParOK")) {
                    barState = StateFailed;
                    UpdateBar(false);
                    return true;
                }
                State = 1;
                return false;
            }
            case 1: {
                // viac riadkov v jednom pakete
                int rowInPacket = Math.max(1, 1024 / rowSizeInBytes);
                if (rowInPacket > selectedData.length - SqlResNum) {
                    rowInPacket = selectedData.length - SqlResNum;
                }
                ByteBuffer TxData = ByteBuffer.allocate(28 + rowInPacket * rowSizeInBytes);
                TxData.position(0); // RX position
                TxData.putInt(CDef.swap(TxData.array().length)); // Buffer size
                TxData.putInt(CDef.swap(2)); //first buffer first TxRx ver. 2
                TxData.putShort((short) 0); // Tx CRC
                TxData.putShort((short) 0); // Rx Crc
                TxData.position(12); // RX position
                // Offset 12 holds the byte position of this packet's first row, 16 the bytes in
                // this packet, and 20 the total bytes of the write.
                TxData.putInt(CDef.swap(SqlResNum * rowSizeInBytes));
                TxData.putInt(CDef.swap(rowInPacket * rowSizeInBytes)); // CMD data len
                TxData.putInt(CDef.swap(selectedData.length * rowSizeInBytes));
                TxData.putInt(CDef.swap(4));
                TxData.position(28); // RX position
                // Each row is preceded by 16 zero bytes, and SqlResNum advances once per row
                // written.
                for (i = 0; i < rowInPacket; i++) {
                    TxData.putLong(0);
                    TxData.putLong(0);
                    DBPacket.putRow(TxData, selectedData[SqlResNum++], actDatatable);
                }
                i = getCrc(TxData, 0, TxData.array().length);
                TxData.position(8); // CRC
                TxData.putShort(CDef.swap((short) (i & 0xFFFF)));
                TxData.putShort(CDef.swap((short) (i & 0xFFFF)));
                // Vyslanie
                send(TxData.array());
                // GetAck is called with the packet length after each packet is sent.
                GetAck(TxData.array().length);
                Log.myPrintln("Sent rows: " + (SqlResNum - rowInPacket) + "-" + SqlResNum);
                // je koniec prenosu
                if (SqlResNum >= selectedData.length) {
                    State = 2;
                }
                // zmena stavu
                DataPos = SqlResNum * rowSizeInBytes;
                UpdateBar(true);
                return false;
            }
            case 2: {
                // Status replies may take up to four times the normal timeout.
                byte[] tmpArray = recv(10, 4 * commTimeOut);
                if (tmpArray == null) {
                    barState = StateFailed;
                    Log.myPrintln("Write failed: no response");
                    UpdateBar(false);
                    return true;
                }
                String msg = new String(tmpArray);
                if (msg.startsWith("DbWrOK")) {
                    barState = StateFinished;
                    UpdateBar(false);
                    return true;
                }
                if (!msg.startsWith("DbWrRun")) {
                    barState = StateFailed;
                    Log.myPrintln("Write failed: " + msg);
                    UpdateBar(false);
                    return true;
                }
                Log.myPrintln(System.currentTimeMillis() + ": Write waiting");
                // Non-digits are stripped from the reply and the rest is read as a percentage. For
                // example, 42 with barScaleStart 50 gives 50 + 0.5 × 42 = 71; values outside 0–99
                // leave barScale unchanged.
                msg = msg.replaceAll("\\D+", "");
                i = Integer.parseInt(msg);
                if (i >= 0 && i < 100) { // priebeh zapisu v percentach
                    float scale = (100 - barScaleStart) / 100f;
                    barScale = barScaleStart + (int) (scale * i);
                }
                UpdateBar(true);
                return false;
            }
            default:
                return true;
        }
    }

    /**
     * State 0 sends a 36-byte frame with command 10 holding the current local time. State 1 needs
     * a 6-byte reply starting with "CrcOK".
     */
    private boolean processDTWrite() { // spusti zapis datumu / casu
        switch (State) {
            case 0: {
                // DataLen 8 and SqlResNum 1 keep the bar near 0 until the reply; DataPos += 8 and
                // SqlReqNum going from 0 to 1 then make the fraction 1.
                DataLen = 8;
                DataPos = 0;
                SqlResNum = 1;
                statusListener.printMessage(self, "Write DateTime \r\n");
                UpdateBar(true);
                ByteBuffer TxData = ByteBuffer.allocate(36);
                TxData.position(0); // RX position
                TxData.putInt(CDef.swap(TxData.array().length)); // Buffer size
                TxData.putInt(CDef.swap(1)); //first buffer TxRx ver. 1
                TxData.putShort((short) 0); // Tx Crc
                TxData.putShort((short) 0); // Rx Crc
                TxData.position(12); // RX position
                TxData.putInt(0);
                TxData.putInt(CDef.swap(8)); // CMD data len
                TxData.putInt(CDef.swap(8)); // CMD data len
                TxData.putInt(CDef.swap(10));  //  write datetime
                // aktualny cas
                Calendar cal = Calendar.getInstance();
                // Byte 28 stays 0; offsets 29–33 hold second, minute, hour, day and 1-based month,
                // and the year short sits at 34.
                TxData.position(28); // RX position
                TxData.put((byte) 0);
                TxData.put((byte) cal.get(Calendar.SECOND));
                TxData.put((byte) cal.get(Calendar.MINUTE));
                TxData.put((byte) cal.get(Calendar.HOUR_OF_DAY));
                TxData.put((byte) cal.get(Calendar.DATE));
                TxData.put((byte) (cal.get(Calendar.MONTH) + 1));
                TxData.putShort(CDef.swap((short) cal.get(Calendar.YEAR)));
                // vypocitaj CRC
                int MdbCrc = getCrc(TxData, 0, TxData.array().length);
                TxData.position(8); // CRC
                TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                // Vyslanie
                send(TxData.array());
                State++;
                return false;
            }
            case 1: {
                byte[] tmpArray = recv(6, 4 * commTimeOut);
                if (tmpArray == null) {
                    barState = StateFailed;
                    Log.myPrintln("Write failed: no response");
                    UpdateBar(false);
                    return true;
                }
                String msg = new String(tmpArray);
                if (!msg.startsWith("CrcOK")) {
                    barState = StateFailed;
                    Log.myPrintln("Write failed: " + msg);
                    UpdateBar(false);
                    return true;
                }
                DataPos += 8;
                SqlReqNum++;
                barState = StateFinished;
                UpdateBar(false);
                return true;
            }
            default:
                return true;
        }
    }

    /**
     * CITANIE DATABAZY
     *
     * @return True - koniec cinosti
     */
    private boolean getAndSaveDBReadRec() { // ziskaj data a zapis do databazy
        // Handles one frame per call: read the header, check the length, read the payload and
        // check the CRC. It then checks for the end marker, acknowledges every 2048 bytes, and
        // inserts the record. If no header arrives, SQL runs wait for outstanding results and
        // Access runs fail.
        int GetCrc, MdbCrc;
        byte[] byteArr;
        byte[] tmpArray = recv(28, commTimeOut);
        if (tmpArray != null) { // prijmi data
            ByteBuffer Head = ByteBuffer.wrap(tmpArray);
            Head.position(0); // RX position
            int RxLen = CDef.swap(Head.getInt());
            if (RxLen >= 28 && RxLen <= 4096) {
            } else {
                statusListener.printMessage(self, "   !!! RxLen error. !!! RxLen: " + RxLen + " !!!!\r\n");
                barState = StateFailed;
                UpdateBar(false);
                return true; // udaj nepresiel
            }
            // The count includes the 28 header bytes of each frame.
            GetLen += RxLen; // spracuj data
            RxLen = RxLen - 28;
            // Unlike the info read, a header-only frame here is a failure, not the end of the
            // data.
            if (RxLen <= 0) {
                statusListener.printMessage(self, "   !!! RxLen error2. !!! RxLen: " + RxLen + " !!!!\r\n");
                DataPos = DataLen;
                barState = StateFailed;
                UpdateBar(false);
                return true; // udaj nepresiel
            } // prijem hlavicku
            ByteBuffer RxData = ByteBuffer.allocate(RxLen + 28);
            RxData.position(0); // RX position
            Head.position(0); // RX position
            RxData.put(Head);
            RxData.position(28); // RX position
            byte[] RxBf = recv(RxLen, commTimeOut);
            if (RxBf == null) {
                statusListener.printMessage(self, "   !!! DataLen error. !!! RxLen: " + RxLen + " !!!!\r\n");
                barState = StateFailed;
                UpdateBar(false);
                return true; // udaj nepresiel
            }
            RxData.put(RxBf);
            GetCrc = CDef.swap(RxData.getShort(8)) & 0xFFFF; // uchovaj CRC
            RxData.position(8); // ZEROVANIE CRC
            RxData.putShort((short) 0);
            RxData.putShort((short) 0);
            // kontrola CRC
            MdbCrc = getCrc(RxData, 0, RxData.array().length);
            if (GetCrc != MdbCrc) {
                statusListener.printMessage(self, "   !!! CRC error. !!! GetCrc: " + GetCrc + " !!!!\r\n");
                barState = StateFailed;
                UpdateBar(false);
                return true; // udaj nepresiel
            }
            // uchovaj data
            RxData.position(28); // RX position
            // The checks run left to right, so an end of transfer means the first 24 payload
            // bytes, at offsets 28–51, are all zero.
            if (RxData.getLong() == 0 && RxData.getLong() == 0 && RxData.getLong() == 0) {
                // koniec prenosu, zastav
                statusListener.printMessage(self, "Data transfer finished. GetRecNum:" + SqlReqNum + "\r\n");
                DataPos = DataLen;
                UpdateBar(false);
                if (!isSQL) {
                    // prazdny zaznam ukonci zapis
                    byte[] byteArr2 = new byte[1024];
                    // The return value is ignored here, so this row does not raise SqlReqNum.
                    DBPacket.insertRow(byteArr2, actDatatable, this, isSQL);
                }
                return true;
            }
            // For example, 1052-byte frames trigger the 3-byte "Ack" on the second frame (2104
            // bytes), and the count restarts at 0.
            if (GetLen >= 2048) {
                GetLen = 0;
                ByteBuffer TxData = ByteBuffer.allocate(3);
                TxData.put((byte) 'A'); // ACK
                TxData.put((byte) 'c');
                TxData.put((byte) 'k');
                send(TxData.array());
            }
            // spracovanie
            if (DbConOK) {
                RxData.position(28); // RX position
                // The record is the whole payload, from offset 28 to the end of the frame.
                byteArr = new byte[RxData.remaining()];
                RxData.get(byteArr);
                // Limits unanswered inserts to 50 by polling every 10 ms; onResult lowers the gap
                // as answers arrive.
                while (SqlReqNum - SqlResNum > 50) {
                    mySleep(10);
                }
                // Only inserts that insertRow reports as issued are counted, so the run waits only
                // for those answers.
                if (DBPacket.insertRow(byteArr, actDatatable, this, isSQL)) {
                    SqlReqNum++;
                }
            } else {
                Log.myPrintln("DbConErr: " + SqlReqNum + " " + SqlResNum);
            }
            // Taken only once this record's insert is issued: onResult ends the run when DataPos
            // reaches DataLen with every insert answered.
            DataPos = CDef.swap(RxData.getInt(12));
            DataLen = CDef.swap(RxData.getInt(20));
            UpdateBar(true);
            return false;
        }
        // Dolezite je pockat na vsetky odpovede zo SQL.
        try {
            if (isSQL) {
                // The loop ends when onResult has answered every request; kill and onResult notify
                // to wake it, and wait(1000) re-checks the counts every second anyway.
                while (SqlReqNum != SqlResNum) {
                    synchronized (this) {
                        wait(1000); // cakaj
                    }
                }
            } else {
                // For Access, a missing header always ends the read as failed, with the counts
                // shown in the message.
                statusListener.printMessage(self, "   !!! Timeout error. !!!"
                        + "  Data transfer aborted. GetRecNum:" + (SqlResNum + 1) + " off "
                        + ((DataPos > 0) ? (DataLen * SqlReqNum / DataPos) : 0) + "\r\n");
                barState = StateFailed;
                UpdateBar(false);
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(DataTransferDB.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }
    private String strUpdateBar = null;

    /**
     * With useTo true, the redraw runs at most every 150 ms; false moves NextToBar into the past
     * to force one. The speed is DataPos/1024 per elapsed second; for example, 51200 bytes after
     * 2000 ms give 25.0. _Val04_ estimates the total record count as DataLen × SqlReqNum /
     * DataPos.
     */
    private void UpdateBar(boolean useTo) {
        float fTime, fSpeed;
        long lTmp;
        String sTmp;
        if (useTo == false) {
            NextToBar = System.currentTimeMillis() - 10;
        }
        if (NextToBar < System.currentTimeMillis()) {
            NextToBar = System.currentTimeMillis() + 150;
            // sprav text BAR
            if (strUpdateBar == null) {
                // The template is fetched once by key, with an English default, and then cached
                // for later redraws.
                strUpdateBar = LngLoader.getText("COM_UpdateBar",
                        "Transfer: _Val01_ s   _Val02_ kb/s RecNum: _Val03_/_Val04_ Data: _Val05_/_Val06_");
            }
            lTmp = System.currentTimeMillis() - StartTime;
            fSpeed = DataPos / 1024.0f * 1000.0f / lTmp;
            fTime = (float) lTmp / 1000.0f;
            DecimalFormat df = new DecimalFormat("0.0");
            sTmp = strUpdateBar;
            sTmp = sTmp.replace("_Val01_", df.format(fTime));
            sTmp = sTmp.replace("_Val02_", df.format(fSpeed));
            sTmp = sTmp.replace("_Val03_", "" + SqlResNum);
            sTmp = sTmp.replace("_Val04_", "" + ((DataPos > 0) ? (DataLen * SqlReqNum / DataPos) : 0));
            sTmp = sTmp.replace("_Val05_", "" + DataPos);
            sTmp = sTmp.replace("_Val06_", "" + DataLen);
            // faza nacitavania INFO
            if (runReadDbInfo && barState == StateFinished) {
                barState = StateProcessing;
            }
            // vypocitaj poziciu
            float Pos;
            if (DataLen >= DataPos) {
                // The position is DataPos/DataLen × SqlResNum/SqlReqNum × the scale. For example,
                // 3000/6000 × 40/50 × 98 = 39.2, and a finished state uses 100 instead of
                // barScale.
                Pos = (float) DataPos * SqlResNum / DataLen / SqlReqNum * (barState == StateFinished ? 100 : barScale);
            } else {
                // A position past the total shows a fixed 10.
                Pos = 10;
            }
            if (statusListener != null) {
                statusListener.setStat(self, Pos, sTmp);
            }
        }
    }

    /*
    DBCommand INTERFACE
     */
    @Override
    public void onTimeout(String command, Object arg, Exception ex) {
        // A timed-out request is counted the same way as an answered one.
        onResult(command, null, arg);
    }

    @Override
    public void onResult(String command, ResultSet rs, Object arg) {
        // The answered count never passes the issued count, so repeated calls, such as the one
        // from kill, only re-run the end checks.
        if (SqlResNum < SqlReqNum) {
            SqlResNum++;
        }
        // kontrola konca
        if ((DataLen == DataPos) && (SqlResNum == SqlReqNum)) {
            super.kill();
            barState = StateFinished;
            DbSet.closeConnection();
            UpdateBar(false);
            synchronized (this) { // skonci
                notify();
            }
        } else if (!running && SqlResNum == SqlReqNum) {
            barState = StateFailed;
            DbSet.closeConnection();
            UpdateBar(false);
            synchronized (this) { // skonci
                notify();
            }
        } else {
            UpdateBar(true);
        }
    }

    @Override
    public void kill() {
        // After stopping the base transfer, it runs onTimeout with nulls so the end checks in
        // onResult take place, then wakes any waiting loop.
        super.kill();
        onTimeout(null, null, null);
        UpdateBar(false);
        synchronized (this) { // skonci
            notify();
        }
    }
}
