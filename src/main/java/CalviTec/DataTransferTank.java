/*
 * Exchanges one tank's data with a remote device through the send and recv link that DataTransfer
 * provides. A caller picks the request with cmdWriteTankData or cmdReadTankData, which set Command
 * and reset the progress counters. Each doRun call then goes to the matching builder. In State 0
 * the builder packs a 28-byte header and a payload, stamps a CRC, sends the frame and moves to
 * State 1. In State 1, readTankData checks the reply and parses it into the shared TankData.
 * Progress and errors go to statusListener, and progress text is produced at most every 150 ms
 * unless an update is forced.
 */
package CalviTec;

import Communication.CDef;
import Communication.DataTransfer;

import SoldeVex.DTransfer;

import Utils.LngLoader;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataTransferTank extends DataTransfer {

    /**
     * Holds the fields sent by a write request as well as the fields filled from any reply, so the
     * instance given to the constructor is changed in place by readTankData.
     */
    public static class TankData {

        public Integer iPump;
        DTransfer.FuelPump fPump;
        int tankIdx;
        int tankNum;
        int accGroup;
        int refuelPumpNum;
        int AccLimit;
        int UseTankMeasure;
        int runStockSet;
        float stockAdminVal;
        float totStock; //TankStock
        float levelStock; //TankStockMeasure
        float fuelTemp;
        String tankName;
        String refuelPumpName;
        String Certificate;

        public static class TAccStkPar {

            public String accName;
            public float accStock;
        };
        /**
         * Cleared at the start of every reply parse and refilled with AccLimit+1 entries.
         */
        List<TAccStkPar> accStkPar = new ArrayList<>();

        @Override
        public String toString() {
            // Delegates to fPump, so fPump must be set before this object is shown.
            return fPump.getPumpName();
        }
    }
    /**
     * 0 makes doRun idle, 21 writes and 22 reads; the same number is sent as the command code in
     * the request header.
     */
    public int Command = 0;
    /**
     * 0 means the request still has to be built and sent, and 1 means a reply is awaited.
     */
    int State;
    private long StartTime;
    private long NextToBar;
    private long DataPos;
    private long DataLen;
    private long GetLen;
    private int barScale;
    Object[][] selectedData = null;
    private String strUpdateBar = null;
    private TankData tankData;

    /**
     * An interrupt is logged and swallowed, and sleep clears the thread's interrupt status when it
     * throws, so the caller cannot see that an interrupt happened.
     */
    public void mySleep(int msTime) {
        try {
            Thread.sleep(msTime);
        } catch (InterruptedException ex) {
            Logger.getLogger(DataTransferTank.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public DataTransferTank(TankData tankData) {
        this.tankData = tankData;
    }

    /**
     * DataLen 100 and DataPos 0 act as progress values until a reply header supplies real ones,
     * and barScale 98 keeps the bar below full until barState becomes StateFinished.
     */
    void resetStatVars() {
        StartTime = System.currentTimeMillis();
        NextToBar = StartTime + 10;
        DataPos = 0;
        DataLen = 100;
        GetLen = 0;
        State = 0;
        barState = StateProcessing;
        barScale = 98;
    }

    public void cmdReadTankData() {
        Command = 22;
        resetStatVars();
    }

    public void cmdWriteTankData() {
        Command = 21;
        resetStatVars();
    }

    @Override
    public void preRun() {
    }

    /**
     * Any Command other than 0, 21 or 22 returns true without sending anything.
     */
    @Override
    public boolean doRun() {
        switch (Command) {
            case 0:
                return false;
            case 21:
                UpdateBar(false);
                return processToTankData();
            case 22:
                UpdateBar(false);
                return processFromTankData();
        }
        return true;
    }

    /**
     * The write payload is 60 bytes: 8 zero bytes, 2 zero bytes, four single-byte settings, 2 zero
     * bytes, a 4-byte float, then two 20-byte text fields (8+2+4+2+4+40=60).
     */
    private boolean processToTankData() {
        byte[] myArray = null;
        switch (State) {
            case 0:
                statusListener.printMessage(self, "Write TankData\r\n");
                UpdateBar(true);
                int TxNo = 60;
                System.out.println("" + TxNo);
                ByteBuffer TxData = ByteBuffer.allocate(28 + TxNo);// payload + 28 byte header
                TxData.position(28);
                TxData.putInt(0);
                TxData.putInt(0);
                TxData.put((byte) 0);
                TxData.put((byte) 0);
                TxData.put((byte) tankData.tankNum);
                TxData.put((byte) tankData.accGroup);
                TxData.put((byte) tankData.refuelPumpNum); //ReFuelConNum
                TxData.put((byte) tankData.runStockSet);
                TxData.put((byte) 0);
                TxData.put((byte) 0);
                TxData.putFloat(CDef.swap(tankData.stockAdminVal));
                int i;
                // Each text is written with the platform default charset and zero-padded up to 20
                // bytes, and a null string becomes 20 zero bytes.
                if (tankData.refuelPumpName != null) {
                    myArray = tankData.refuelPumpName.getBytes();
                    TxData.put(myArray);
                    i = myArray.length;
                } else {
                    i = 0;
                }
                for (; i < 20; i++) {
                    TxData.put((byte) 0);
                }
                if (tankData.Certificate != null) {
                    myArray = tankData.Certificate.getBytes();
                    TxData.put(myArray);
                    i = myArray.length;
                } else {
                    i = 0;
                }
                for (; i < 20; i++) {
                    TxData.put((byte) 0);
                }

                //Set Header
                TxData.position(0);
                // The total length (88 here) and the command code at offset 24 are passed through
                // CDef.swap. Offsets 8 to 11 are zeroed first, so the CRC below is computed with
                // its own slots empty.
                TxData.putInt(CDef.swap(TxData.array().length));
                TxData.putInt(CDef.swap(5));
                TxData.putShort((short) 0);
                TxData.putShort((short) 0);
                TxData.position(12);
                TxData.putInt(0);
                TxData.putInt(0);
                TxData.putInt(0);
                TxData.putInt(CDef.swap(21));

                // The CRC covers the whole frame, and its low 16 bits are written to both offset 8
                // and offset 10. readTankData mirrors this: it reads offset 8 and zeroes both
                // slots before recomputing.
                int MdbCrc = getCrc(TxData, 0, TxData.array().length);
                TxData.position(8);
                TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));

                send(TxData.array());
                State = 1;
                return false;
            case 1:
                return readTankData();

        }
        return true;
    }

    /**
     * The read request carries a 4-byte payload with only tankIdx set, giving a 32-byte frame with
     * command code 22.
     */
    private boolean processFromTankData() {
        switch (State) {
            case 0:
                statusListener.printMessage(self, "Read TankData\r\n");
                UpdateBar(true);
                int TxNo = 4;
                System.out.println("" + TxNo);
                ByteBuffer TxData = ByteBuffer.allocate(28 + TxNo);// payload + 28 byte header
                TxData.position(28);
                TxData.put((byte) tankData.tankIdx);
                TxData.put((byte) 0);
                TxData.put((byte) 0);
                TxData.put((byte) 0);
                //Set Header
                TxData.position(0);
                TxData.putInt(CDef.swap(TxData.array().length));
                TxData.putInt(CDef.swap(5));
                TxData.putShort((short) 0);
                TxData.putShort((short) 0);
                TxData.position(12);
                TxData.putInt(0);
                TxData.putInt(0);
                TxData.putInt(0);
                TxData.putInt(CDef.swap(22));

                int MdbCrc = getCrc(TxData, 0, TxData.array().length);
                TxData.position(8);
                TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
                TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));

                send(TxData.array());
                State = 1;
                return false;
            case 1:
                return readTankData();
        }
        return true;
    }

    private boolean readTankData() {
        tankData.tankName = "";
        tankData.accStkPar.clear();
        // Read the header.
        byte[] tmpArray = recv(28, commTimeOut);
        if (tmpArray != null) {
            ByteBuffer Head = ByteBuffer.wrap(tmpArray);
            Head.position(0);
            int RxLen = CDef.swap(Head.getInt());
            // A reply must contain at least its header and at most 4096 bytes in total; outside
            // that range the bar is marked failed and nothing is parsed.
            if ((RxLen < 28) || (RxLen > 4096)) {
                statusListener.printMessage(self, "   !!! RxLen error. !!! RxLen: " + RxLen + " !!!!\r\n");
                barState = StateFailed;
                UpdateBar(false);
                return true;
            }
            // A header-only reply (RxLen exactly 28) is reported as an error, but barState is not
            // set to failed; DataPos is set to DataLen, so the bar shows full.
            RxLen -= 28;
            if (RxLen <= 0) {
                statusListener.printMessage(self, "Reading Tank Data Error.\r\n");
                DataPos = DataLen;
                UpdateBar(false);
                return true;
            }
            // The header and payload are copied into one buffer so that the CRC is computed over
            // the same byte range the sender used.
            ByteBuffer RxData = ByteBuffer.allocate(28 + RxLen);// payload + 28 byte header
            RxData.position(0);
            Head.position(0);
            RxData.put(Head);
            RxData.position(28);
            byte[] RxBf = recv(RxLen, 10000);
            if (RxBf == null) {
                statusListener.printMessage(self, "   !!! DataLen error. !!! RxLen: " + RxLen + " !!!!\r\n");
                barState = StateFailed;
                UpdateBar(false);
                return true;
            }
            RxData.put(RxBf);
            // The received CRC is taken from offset 8, and both CRC slots are then zeroed to
            // restore the state in which the sender computed it.
            int GetCrc = (CDef.swap(RxData.getShort(8)) & 0xFFFF);
            RxData.position(8);
            RxData.putShort((short) 0);
            RxData.putShort((short) 0);

            int MdbCrc = getCrc(RxData, 0, RxData.array().length);
            if (GetCrc != MdbCrc) {
                statusListener.printMessage(self, "   !!! CRC error. !!! GetCrc: " + GetCrc + " !!!!\r\n");
                barState = StateFailed;
                UpdateBar(false);
                return true;
            }

            // Offsets 12 and 20 of the reply header feed the progress counters before the bar is
            // marked finished.
            DataPos = CDef.swap(RxData.getInt(12));
            DataLen = CDef.swap(RxData.getInt(20));
            barState = StateFinished;
            UpdateBar(false);

            // The fixed payload part is 36 bytes: a tank number byte, a 19-byte name, three
            // floats, AccLimit, UseTankMeasure and 2 reserved bytes. Records of 24 bytes follow;
            // for example AccLimit 2 gives 3 records, so the payload is 108 bytes.
            RxData.position(28);
            tankData.tankNum = RxData.get();
            byte[] myArray = new byte[19];
            RxData.get(myArray);
            tankData.tankName = CDef.myByteToString(myArray).trim();
            tankData.totStock = CDef.swap(RxData.getFloat());
            tankData.levelStock = CDef.swap(RxData.getFloat());
            tankData.fuelTemp = CDef.swap(RxData.getFloat());
            tankData.AccLimit = (int) RxData.get();
            // RxData.get() returns a signed byte, so the value lies between -128 and 127. The cap
            // of 32 limits the records to 33, and a negative value makes the loop below run zero
            // times.
            if (tankData.AccLimit > 32) {
                tankData.AccLimit = 32;
            }
            tankData.UseTankMeasure = (int) RxData.get();
            RxData.get(); //reserve
            RxData.get(); //reserve
            myArray = new byte[20];

            tankData.accStkPar.clear();
            // The bound is inclusive, so AccLimit+1 records are read, each a 20-byte name followed
            // by a float.
            for (int i = 0; i <= tankData.AccLimit; i++) {
                TankData.TAccStkPar ASP = new TankData.TAccStkPar();
                RxData.get(myArray);
                ASP.accName = CDef.myByteToString(myArray).trim();
                ASP.accStock = CDef.swap(RxData.getFloat());
                tankData.accStkPar.add(ASP);
            }
            statusListener.setStat(self, 100, "OK");
        } else {
            barState = StateFailed;
            statusListener.setStat(self, 10, "ERROR");
        }
        // Only the success path and the header-timeout path reach this call; the earlier error
        // branches return before it.
        super.kill();
        return true;
    }

    /**
     * Passing false forces an immediate update by moving NextToBar into the past. Passing true
     * updates only after the 150 ms interval since the last update has passed.
     */
    private void UpdateBar(boolean useTo) {
        if (useTo == false) {
            NextToBar = System.currentTimeMillis() - 10;
        }
        if (NextToBar < System.currentTimeMillis()) {
            NextToBar = System.currentTimeMillis() + 150;
            if (strUpdateBar == null) {
                strUpdateBar = LngLoader.getText("COM_UpdateBar", "Transfer: _Val01_ s   _Val02_ kb/s RecNum: _Val03_/_Val04_ Data: _Val05_/_Val06_");
            }
            long lTmp = System.currentTimeMillis() - StartTime;
            // The result is in kilobytes per second. When no time has passed, lTmp is 0 and the
            // float division gives NaN or infinity instead of throwing.
            float fSpeed = (float) DataPos / 1024 * 1000 / lTmp;
            float fTime = (float) lTmp / 1000;
            DecimalFormat df = new DecimalFormat("0.0");
            String sTmp = strUpdateBar;
            sTmp = sTmp.replace("_Val01_", df.format(fTime));
            sTmp = sTmp.replace("_Val02_", df.format(fSpeed));
            sTmp = sTmp.replace("_Val03_", "1");
            // This is an integer division, so DataLen 100 and DataPos 30 give 3; DataPos 0 shows
            // 0.
            sTmp = sTmp.replace("_Val04_", "" + (DataPos > 0 ? (DataLen * 1) / DataPos : 0));
            sTmp = sTmp.replace("_Val05_", "" + DataPos);
            sTmp = sTmp.replace("_Val06_", "" + DataLen);
            float Pos;
            if (barState == StateFinished) {
            }
            // For example, DataPos 50 and DataLen 100 give 49 while processing and 50 when
            // finished. A DataPos beyond DataLen shows a fixed 10.
            if (DataLen >= DataPos) {
                Pos = (float) DataPos / (float) DataLen * (barState == StateFinished ? 100 : barScale);
            } else {
                Pos = 10;
            }
            if (statusListener != null) {
                statusListener.setStat(self, Pos, sTmp);
            }
        }
    }
}
