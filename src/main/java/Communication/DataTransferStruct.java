/*
 * Moves one fixed-size binary struct over a link in either direction as a DataTransfer step
 * machine. A DataStruct subclass defines the byte size, an id and how its fields map onto the
 * FileData buffer. The constructor allocates that buffer, preRun packs it before sending and
 * postRun unpacks it after receiving. doRun is called repeatedly and advances State. When sending
 * it emits frames with a 28-byte header and up to 1024 data bytes, paces them with GetAck, then
 * waits for an OK reply. When receiving it sends one request header and then accepts one checked
 * data frame into FileData, while UpdateBar reports progress and speed to the status listener.
 */
package Communication;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataTransferStruct extends DataTransfer {

    /**
     * Subclasses must keep getSize constant, since the constructor sizes FileData from it once and
     * doRun uses it for chunking, for progress and for the size check on received frames.
     */
    public static abstract class DataStruct {

        /**
         * Allocated by the DataTransferStruct constructor, so pack and unpack can only run after a
         * struct has been wrapped.
         */
        public ByteBuffer FileData = null; // contens File Data

        /**
         * Chooses both the doRun branch and whether preRun packs or postRun unpacks; subclass
         * constructors set it.
         */
        public boolean isSending; // internal Data

        public abstract int getSize();

        public abstract int getId();

        public abstract void pack();   // only transmite struct -> packing to bytearray

        public abstract void unpack(); // only received struct -> unpack bytearray
    }
    /**
     * The wrapped struct, handed out by getDataStruct so callers can read the fields unpacked in
     * postRun.
     */
    DataStruct struct;

    public DataStruct getDataStruct() {
        return struct;
    }
    // -----------------------------
    int FileDataPos = 0; // contens File DataPos
    int UpDownCmd; // 0 - only End, 1 - Update, 2 - Direct Update
    int FileCrc = 0;
    /**
     * Drives doRun: 0 exchanges the header frames, 1 receives data or finishes sending, 2 waits
     * for the sending side's reply.
     */
    int State = 0; // -1 - Fehler
    /**
     * Bytes sent since the last acknowledgement; GetAck resets it to zero once it passes 2048.
     */
    int GetAckSize = 0; // Size after:  Get Ack from PC
    /**
     * Time of the last successful receive or of the end of sending; the 30 s timeouts in doRun
     * count from it.
     */
    long SendEndTime = 0; // Send Update Time out
    long SendStartTime = 0; // Send Start Time
    /**
     * Earliest time UpdateBar may refresh again, giving a 150 ms throttle.
     */
    long NextToBar = 0;   // Set Timer to refresh bar

    public DataTransferStruct(DataStruct struct) {
        this.struct = struct;
        // The new buffer is zero-filled, so packed strings shorter than their slot leave zero
        // bytes that unpack's trim removes.
        struct.FileData = ByteBuffer.allocate(struct.getSize());

        if (struct.isSending) {                  // Senden

            FileDataPos = 0; // ByteArr

            State = 0;
            GetAckSize = 0;
            // SendStartTime is the base for the elapsed time and speed that UpdateBar shows.
            SendStartTime = System.currentTimeMillis();
            NextToBar = SendStartTime + 10;
        } else {                    // Empfangen

            FileDataPos = 0x100000; // Int > 0
            State = 0;
            GetAckSize = 0;
            SendStartTime = System.currentTimeMillis();
            // SendEndTime starts now so the receive timeout in state 1 counts from construction
            // until the first good frame.
            SendEndTime = System.currentTimeMillis();
            NextToBar = SendStartTime + 10;
        }
    }

    @Override
    public void preRun() {

        // Packing here fills FileData before the first doRun call reads chunks from it; a
        // receiving struct is left zeroed.
        if (struct.isSending) {          // Senden
            struct.pack();
        }
    }

    @Override
    public void postRun() {
        // Unpacking only at the end lets the fields be decoded from the payload doRun stored in
        // FileData.
        if (!struct.isSending) {
            struct.unpack();
        }
    }

    @Override
    public boolean doRun() {

        // Returns true when the transfer ends, whether by completion, error or timeout, and false
        // when it wants to be called again; a State of -100 or below ends it at once.
        if (State > -100) {
            if (State == 0) {                // Send Pointer and UpdCmd

                if (struct.isSending) {      // Senden
                    // FileDataPos is 0 only before the first chunk, so the banner prints once.
                    if (FileDataPos == 0 && statusListener != null) {
                        statusListener.printMessage(self, "Send Struct: " + struct.getId() + "  Len:" + struct.getSize() + "B\r\n");
                    }
                    UpdateBar(true);
                    // Example: for an 88-byte struct the first call sends 88 bytes and sets
                    // FileDataPos to 88; the next call finds TxLen 0, moves to state 1 and still
                    // sends a 28-byte frame with no data.
                    int TxLen = struct.getSize() - FileDataPos; //Max 1024 Bytes

                    if (TxLen <= 0) {
                        State++;
                        UpdateBar(false);
                    }
                    // Chunks are capped at 1024 bytes, so a 3000-byte struct goes out as 1024,
                    // 1024 and 952.
                    if (TxLen > 1024) {
                        TxLen = 1024;
                    }

                    ByteBuffer TxData = ByteBuffer.allocate(TxLen + 28); // Byte k³nnen aus Int Addiert werden
                    TxData.position(28);                              // Header is 28 Byte
                    struct.FileData.position(FileDataPos);
                    // Copies the chunk straight into the frame's backing array after the header;
                    // FileData's position only sets the source offset.
                    struct.FileData.get(TxData.array(), 28, TxLen);

                    //-------------------------------------------------------------------------------
                    //-- 0 - 3:   Len inclusiv Head (Big)
                    //-- 4 - 7:   Cmd                 2 Bytes Pad (Big)
                    //-- 8 - 9:   Calc Data CRC       0x0000 (Big)
                    //-- 10 - 11: Calc Header CRC     0x0001 (Big)
                    //-- 12 - 15: Pointer  (Big)
                    //-- 16 - 19: Len act  (Big)
                    //-- 20 - 23: Len Data (Big)
                    //-- 24 - 27: Addr Struct Data (Big)
                    //--TxData[28 - n]: File Data  (Big)
                    //-------------------------------------------------------------------------------
                    TxData.position(0);                    // Head SetUp
                    // Field 0 is the whole frame length with the header included, e.g. 1052 for a
                    // full 1024-byte chunk.
                    TxData.putInt(CDef.swap(TxData.array().length));
                    TxData.putInt(CDef.swap(1));           // 1 => Upd Data :-)
                    // Both CRC fields are zero while the CRC is computed, and the receiver zeroes
                    // them again before recomputing, so both sides compute over the same bytes.
                    TxData.putShort((short) 0);            // Data Crc 
                    TxData.putShort((short) 0);            // Head Crc 

                    TxData.position(12);
                    TxData.putInt(CDef.swap(FileDataPos));                    // Pointer 
                    TxData.putInt(CDef.swap(TxLen));                          // Len actual
                    TxData.putInt(CDef.swap(struct.FileData.array().length)); // File Len
                    // Offset 24 carries the struct id, which for InstallData differs by direction
                    // (7 sending, 8 receiving).
                    TxData.putInt(CDef.swap(struct.getId()));                       // Type          


                    // The CRC covers the whole frame, header and data alike; its low 16 bits are
                    // then written into both CRC fields.
                    int MdbCrc = getCrc(TxData, 0, TxData.array().length);  // Calc Head Crc

                    TxData.position(8);                   // Head SetUp
                    TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                    TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));

                    send(TxData.array());
                    // Advancing the position right after send means the next call continues with
                    // the following chunk.
                    FileDataPos += TxLen;

                    // A failed acknowledgement wait ends the transfer by returning true.
                    if (!GetAck(TxData.array().length)) { // Get Older Data Ack ?
                        return true;
                    }
                } else {                  // Empfangen
                    if (FileDataPos == 0 && statusListener != null) {
                        statusListener.printMessage(self, "Get File: " + struct.getId() + "\r\n");

                    }
                    UpdateBar(true);

                    // The receiving side sends a header with no data; its pointer field carries
                    // the FileDataPos set by the constructor.
                    int TxLen = 0;

                    ByteBuffer TxData = ByteBuffer.allocate(TxLen + 28); // Byte k³nnen aus Int Addiert werden
                    TxData.position(28);                              // Header is 28 Byte
                    //-------------------------------------------------------------------------------
                    //-- 0 - 3:   Len inclusiv Head (Big)
                    //-- 4 - 7:   Cmd                 2 Bytes Pad (Big)
                    //-- 8 - 9:   Calc Data CRC       0x0000 (Big)
                    //-- 10 - 11: Calc Header CRC     0x0001 (Big)
                    //-- 12 - 15: Pointer  (Big)
                    //-- 16 - 19: Len act  (Big)
                    //-- 20 - 23: Len Data (Big)
                    //-- 24 - 27: Addr Struct Data (Big)
                    //--TxData[28 - n]: File Data  (Big)
                    //-------------------------------------------------------------------------------
                    TxData.position(0);                    // Head SetUp
                    TxData.putInt(CDef.swap(TxData.array().length));
                    TxData.putInt(CDef.swap(1));           // 1 => Upd Data :-)
                    TxData.putShort((short) 0);            // Data Crc 
                    TxData.putShort((short) 0);            // Head Crc 

                    TxData.position(12);
                    TxData.putInt(CDef.swap(FileDataPos));                    // Pointer 
                    TxData.putInt(CDef.swap(TxLen));                          // Len actual
                    // Both length fields are zero here, unlike the sending frame, which puts the
                    // struct length at offset 20.
                    TxData.putInt(CDef.swap(TxLen));               // File Len
                    TxData.putInt(CDef.swap(struct.getId()));                       // Type          

                    int MdbCrc = getCrc(TxData, 0, TxData.array().length);  // Calc Head Crc

                    TxData.position(8);                   // Head SetUp
                    TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                    TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                    send(TxData.array());

                    // TxLen is always 0 on this side, so the request goes out once and the machine
                    // moves straight to state 1.
                    if (TxLen <= 0) {
                        State++;
                        UpdateBar(false);
                    }

                }
            } else if (State == 1) {         // get File Data

                // Sending has no data phase; it only stamps SendEndTime, from which state 2
                // measures its 30 s timeout.
                if (struct.isSending) {      // Senden Fertig
                    State++;
                    SendEndTime = System.currentTimeMillis();
                } else {                    // Empfangen
                    // A null header from recv is not an error by itself; the else branch aborts
                    // only after 30 s without a successful receive.
                    byte[] tmpArray = recv(28, 250);
                    if (tmpArray != null) {

                        ByteBuffer Head = ByteBuffer.wrap(tmpArray);
                        SendEndTime = System.currentTimeMillis(); // Succesfull Rx
                        Head.position(0);
                        int RxLen = CDef.swap(Head.getInt()); // Total Len inclusive Head

                        // -- Check Header Len DataLen>= 28     <Header Len=28>
                        //                  DataLen<= 4096
                        if ((RxLen >= 28) && (RxLen <= 4096)) { // No Data Echo is a "Poll" Senden Ack
                            RxLen = RxLen - 28;
                            // Header and data are joined in one buffer so the CRC can be computed
                            // over the same layout the sender used.
                            ByteBuffer RxData = ByteBuffer.allocate(RxLen + 28); // Byte k³nnen aus Int Addiert werden

                            RxData.position(0);
                            Head.position(0);
                            RxData.put(Head);

                            RxData.position(28);
                            // The data read is given a longer wait (10000) than the header read
                            // (250).
                            byte[] RxBf = recv(RxLen, 10000);

                            if (RxBf == null) { // -- Check Data Reading
                                if (statusListener != null) {
                                    statusListener.printMessage(self, "   !!! DataLen error. !!! RxLen: " + RxLen + " !!!!\r\n");

                                }
                                UpdateBar(false);
                                return true;
                            }
                            RxData.put(RxBf);


                        // -- Check Header Crc
                            int GetCrc = CDef.swap(RxData.getShort(8)) & 0xFFFF;

                            // Only the CRC at offset 8 is compared; both CRC fields are cleared
                            // before recomputing so the result matches the sender's calculation.
                            RxData.position(8);                   // Head SetUp
                            RxData.putShort((short) 0);
                            RxData.putShort((short) 0);

                            int MdbCrc = getCrc(RxData, 0, RxData.array().length); // Calc Head Crc 

                            // Any mismatch ends the transfer without touching FileData.
                            if (GetCrc != MdbCrc) { // -- Check CRC  
                                if (statusListener != null) {
                                    statusListener.printMessage(self, "   !!! CRC error. !!! GetCrc: " + GetCrc + " !!!!\r\n");
                                }
                                UpdateBar(false);
                                return true;
                            }

                        // -- Check File Struct  Lenght
                            FileDataPos = CDef.swap(RxData.getInt(12));

                            // -- Check File Struct  Size
                            if (struct.getSize() < CDef.swap(RxData.getInt(20))) {

                                // Reached when the sender's struct length at offset 20 exceeds
                                // this struct's size; the pointer from offset 12 has already
                                // replaced FileDataPos.
                                if (statusListener != null) {
                                    statusListener.printMessage(self, "   !!! Size error. !!! "+struct.getSize() +" < "+ CDef.swap(RxData.getInt(20)) + " !!!!\r\n");

                                }
                                UpdateBar(false);
                                return true;
                            }
                            // -- Check Kommando
                            UpDownCmd = CDef.swap(RxData.getInt(24));

                            // -- Check File Size
                            if (FileDataPos + RxLen > struct.FileData.array().length) {
                                // Reached when pointer plus data length would run past FileData,
                                // e.g. pointer 80 with 12 data bytes needs 92 against an 88-byte
                                // buffer.
                                if (statusListener != null) {
                                    statusListener.printMessage(self, "   !!! FileLen error. !!! FileLen: " + struct.FileData.array().length + "  DataLen: " + (FileDataPos + RxLen) + " !!!!\r\n");

                                }
                                UpdateBar(false);
                                return true;
                            }


                            // The payload lands at the sender's pointer; after this one accepted
                            // frame the method returns true, so a receive takes a single data
                            // frame.
                            struct.FileData.position(FileDataPos);
                            struct.FileData.put(RxBf);
                            SendEndTime = System.currentTimeMillis();
                            UpdateBar(true);
                            return true;
                        } else {

                            if (statusListener != null) {
                                statusListener.printMessage(self, "   !!! RxLen error. !!! RxLen: " + RxLen + " !!!!\r\n");
                            }
                            UpdateBar(false);
                            return true;
                        }
                    } else {

                        // Gives up 30 s after the last successful receive, or after construction
                        // if none has arrived.
                        if (SendEndTime + 30000L < System.currentTimeMillis()) {
                            if (statusListener != null) {
                                statusListener.printMessage(self, "   !!! Transfer break. !!! Timeout error !!!!\r\n");
                            }
                            UpdateBar(false);
                            return true;
                        }
                    }

                }
            } else if (State == 2) {         // Get CRC File MCU

                if (struct.isSending) {        // Senden  OK
                    // The reply is 6 bytes and only its bytes 3 and 4 are checked for 'O' and 'K';
                    // either result ends the transfer.
                    byte[] msg = recv(6, 250);
                    if (msg != null) {
                        if (msg[3] == 'O' && msg[4] == 'K') {
                            if (statusListener != null) {
                                statusListener.printMessage(self, "Transfer finished. CRC OK\r\n");
                            }
                        } else {
                            if (statusListener != null) {
                                statusListener.printMessage(self, "   !!! Transfer finished. !!! CRC Error !!!!\r\n");
                            }
                        }
                        UpdateBar(false);
                        return true;
                    } else {

                        if (SendEndTime + 30000L < System.currentTimeMillis()) {
                            if (statusListener != null) {
                                statusListener.printMessage(self, "   !!! Transfer break. !!! Timeout error !!!!\r\n");
                            }
                            UpdateBar(false);
                            return true;
                        }
                    }
                    // No reply yet and still within 30 s: refresh the bar and ask to be called
                    // again.
                    UpdateBar(true);
                    return false;
                } else {                    // Empfangen !
                    State++;
                }
            }
            return false;
        }
        return true;
    }

    // Get ACK if Data reach 2048 Bytes ( wait for PC Write buffer clean)
    @Override
    public boolean GetAck(int Len) {
        // Counts bytes sent and only blocks once more than 2048 have gone out since the last
        // acknowledgement, e.g. two 1052-byte frames give 2104 and trigger a wait; the wait polls
        // for a 3-byte 'Ack' every few ms and returns false after 3 s.
        long ExitTo = System.currentTimeMillis() + 3000L;
        GetAckSize += Len;
        if (GetAckSize <= 2048) {
            return true; // Weiter geht's
        }
        // Resetting before the wait means the next 2048 bytes are counted afresh whether or not
        // the Ack arrives.
        GetAckSize = 0; // Clear !

        while (true) {
            try {
                Thread.sleep(3);
            } catch (InterruptedException ex) {
                // An interrupt is only logged; the loop keeps polling until the deadline.
                Logger.getLogger(DataTransferStruct.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (ExitTo < System.currentTimeMillis()) {
                return false; // Timerout in 3 sek
            }
            byte[] msg = recv(3, 250);
            if (msg == null) {
                continue;
            }
            if (msg[0] == 'A' && msg[1] == 'c' && msg[2] == 'k') {
                return true; // Gut empfangen
            }
            // Three bytes that are not 'Ack' are dropped and polling goes on until the deadline.
            GetAckSize = 0; // Fehler Clear Ack Counter
        }
    }

    // #### Help Funktions
    public void UpdateBar(boolean useTo) {
        // Passing false clears the throttle so the final or error state is always shown.
        if (!useTo) {
            NextToBar = System.currentTimeMillis() - 1L;
        } // force an immediate refresh


        if (NextToBar < System.currentTimeMillis()) {
            NextToBar = System.currentTimeMillis() + 150L; // Timeout all 150mS
            long lTmp = System.currentTimeMillis() - SendStartTime;
            // Speed is in KiB per second: 2048 bytes after 500 ms gives (2 * 1000) / 500 = 4.0.
            float fSpeed = ((FileDataPos / 1024.0f) * 1000.0f) / lTmp;
            float fTime = lTmp / 1000.0f;
            DecimalFormat df = new DecimalFormat("0.0");
            String sTmp = "Transfer: " + df.format(fTime) + " s   " + df.format(fSpeed) + " kb/s";
            if (statusListener != null) {
                // Percent is FileDataPos over the struct size, so 44 of 88 bytes reports 50.
                statusListener.setStat(self, ((float) FileDataPos / struct.getSize()) * 100f, sTmp);
            }
        }
    }

    // Data Structs Sendable


    public static class InstallData extends DataStruct {

        /**
         * isSending picks both the direction and the id that getId returns.
         */
        public InstallData(boolean isSending) {
            this.isSending = isSending;
        }
        public String SysLimitsKeyStr;
        public String SerialNo;
        public Calendar time;
        public short BootCnt;
        public short CodeErrorCnt;
        public float minIntTemp;
        public float maxIntTemp;
        public float fReserve;
        /**
         * pack writes the whole array at offset 80 and unpack fills it from there, so its length
         * must stay 8 to match the 88-byte layout.
         */
        public byte extIPAdr[] = new byte[8];

        /**
         * Offsets of the date and time block: one pad byte, then seconds to month, then a 2-byte
         * year ending before 64.
         */
        public static final int TimeDummy_Pos = 56;
        public static final int TimeSec_Pos = 57;
        public static final int TimeMin_Pos = 58;
        public static final int TimeHour_Pos = 59;
        public static final int TimeDay_Pos = 60;
        public static final int TimeMonth_Pos = 61;
        public static final int TimeYear_Pos = 62;
        public static final int TimeEnd_Pos = 64;

        @Override
        public int getId() {
            return isSending ? 7 : 8;
        }

        @Override
        public int getSize() {
            // 88 bytes: key 0-31, serial 32-55, time 56-63, two counters 64-67, three floats
            // 68-79, extIPAdr 80-87.
            return 88;
        }

        public void pack() {

            FileData.position(0);
            // The key must fit its 32-byte slot and SerialNo its 24 bytes at 32, or their bytes
            // spill into the next fields; getBytes uses the platform default charset.
            FileData.put(SysLimitsKeyStr.getBytes());

            FileData.position(32);  // (+n31)
            FileData.put(SerialNo.getBytes());

            FileData.position(TimeDummy_Pos);
            FileData.put((byte) 0);  // 56 dummy
            FileData.put((byte) time.get(Calendar.SECOND));  // 57 sec
            FileData.put((byte) time.get(Calendar.MINUTE));  // 58 min
            FileData.put((byte) time.get(Calendar.HOUR_OF_DAY));  // 59 hour
            FileData.put((byte) time.get(Calendar.DAY_OF_MONTH));  // 60 day
            // Calendar months are 0-based, so January is written as 1; unpack subtracts the 1
            // again.
            FileData.put((byte) (time.get(Calendar.MONTH) + 1));  // 61 month zero basiert
            // Multi-byte values go through CDef.swap before writing and after reading, the same
            // way on both sides.
            FileData.putShort(CDef.swap((short) time.get(Calendar.YEAR))); // 62 year

            FileData.putShort(CDef.swap(BootCnt));  // 64 Boot zaehler
            FileData.putShort(CDef.swap(CodeErrorCnt));  // 66 Code Error Cnt Speicherort.
            FileData.putFloat(CDef.swap(minIntTemp)); // 68 Temperatur ( intern)
            FileData.putFloat(CDef.swap(maxIntTemp)); // 72 Temperatur ( intern)
            FileData.putFloat(CDef.swap(fReserve)); // 76 4 Byte Reserve   ( FloatExtension Board )
            FileData.put(extIPAdr); // 80 8 Bytes  (80 - 87)

        }

        public void unpack() {

            byte[] tmp = new byte[32]; // (0 - 31) Ascii Footer Limit Var. Key
            FileData.position(0);
            FileData.get(tmp);
            // trim drops the zero padding left by a shorter string, since it removes every
            // character at or below a space.
            SysLimitsKeyStr = new String(tmp).trim();

            tmp = new byte[24]; // (32 - 55) ASCII Serial Number max len is 24, also 0 terminated or compleatly used
            FileData.get(tmp);
            SerialNo = new String(tmp).trim();


            // Starting from the current time means fields that are not transferred, such as
            // milliseconds and the time zone, keep the current values.
            time = (Calendar) Calendar.getInstance().clone();

            FileData.position(TimeSec_Pos);
            // Bytes are read signed, which holds for the seconds-to-month values here since they
            // stay below 128.
            time.set(Calendar.SECOND, FileData.get());       // (57) Sec
            FileData.position(TimeMin_Pos);
            time.set(Calendar.MINUTE, FileData.get());       // (58) Min
            FileData.position(TimeHour_Pos);
            time.set(Calendar.HOUR_OF_DAY, FileData.get());  // (59) Hours
            FileData.position(TimeDay_Pos);
            time.set(Calendar.DAY_OF_MONTH, FileData.get()); // (60) Day
            FileData.position(TimeMonth_Pos);
            time.set(Calendar.MONTH, FileData.get() - 1);    // (61) Month
            FileData.position(TimeYear_Pos);
            time.set(Calendar.YEAR, CDef.swap(FileData.getShort())); // (62) Year


            // Reading the year leaves the position at 64, so the counters, floats and extIPAdr
            // follow in order without explicit positions.
            BootCnt = CDef.swap(FileData.getShort());              // 64 Boot Cnt
            CodeErrorCnt = CDef.swap(FileData.getShort());         // 66 Code Error Cnt


            minIntTemp = CDef.swap(FileData.getFloat());        // 68 Temperatur ( intern)
            maxIntTemp = CDef.swap(FileData.getFloat());        // 72 Temperatur ( intern)
            fReserve = CDef.swap(FileData.getFloat());          // 76 4 Byte Reserve   ( FloatExtension Board )

            FileData.get(extIPAdr); // 80
        }
    }

    public static class UidData extends DataStruct {

        /**
         * Receive-only: isSending is fixed false, so only unpack runs.
         */
        public UidData() {
            isSending = false;
        }
        public byte UidData[] = new byte[12];

        @Override
        public int getId() {
            return 9;
        }

        @Override
        public int getSize() {
            // Twelve bytes, matching the UidData array copied whole by pack and unpack.
            return 12;
        }

        public void pack() {

            FileData.position(0);
            FileData.put(UidData);
        }

        public void unpack() {

            FileData.position(0);
            FileData.get(UidData);

            // From MCU XOR Informations
            byte xor = UidData[UidData.length - 1];
            // The last byte is a key XORed into the 11 bytes before it and is itself left
            // unchanged; e.g. key 0x5A turns a received 0x10 into 0x4A.
            for(int i=0;i<(UidData.length-1);i++) {
              UidData[i] ^= xor;}
        }
    }
}
