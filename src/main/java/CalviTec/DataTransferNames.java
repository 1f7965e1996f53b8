/*
 * Moves three kinds of names (pump, account group and tank) between a device link and local
 * database tables, in either direction. `cmdReadNames` or `cmdWriteNames` sets `Command` and
 * resets the progress counters, and `doRun` then dispatches to the read or write routine. Reading
 * sends a header-only request, checks the CRC of the framed reply, splits its payload into 22-byte
 * entries and inserts each one as a table row. Each insert reports back through `onResult`.
 * Writing queries the tables and sends one 22-byte entry per frame. Both paths share the
 * `DataPos`/`DataLen` and `SqlReqNum`/`SqlResNum` counters that `UpdateBar` and `onResult` read.
 */
package CalviTec;

import Communication.CDef;
import Communication.DBPacket;
import Communication.DataTransfer;
import Communication.TRecDisc;

import Datatable.DbCommandListener;
import Datatable.DbConnection;

import DbSet.DbSet;

import Utils.LngLoader;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataTransferNames extends DataTransfer implements DbCommandListener {

  /**
   * Selects the branch in `doRun`: 0 makes `doRun` return false, 23 writes, 24 reads, and any
   * other value makes it return true.
   */
  public int Command = 0;
  /**
   * Step of the read routine: 0 sends the request and 1 waits for the reply. `resetStatVars` sets
   * it back to 0.
   */
  int State;

  /**
   * Counter written into byte 4 of each inserted row. As a byte it wraps from 127 to -128.
   */
  byte recId = 0;

  private long StartTime;
  private long NextToBar;
  private long DataPos;
  private long DataLen;
  private long GetLen;
  private int barScale;
  private String strUpdateBar = null;
  /**
   * The transfer can only end in `onResult` once the number of results counted equals the number
   * of inserts issued.
   */
  private int SqlReqNum = 0;
  private int SqlResNum = 0;

  /**
   * Parallel to `databases`: entry i tells whether `databases.get(i)` has already had
   * `AlterDataTable` called during this read.
   */
  List<TRecDisc> databases;
  public TRecDisc actDatatable;
  List<Boolean> dbAltered;

  /**
   * A timed-out insert is counted like an answered one, so `SqlResNum` can still reach `SqlReqNum`
   * and the transfer can end.
   */
  @Override
  public void onTimeout(String command, Object arg, Exception ex) {
    onResult(command, null, arg);
  }

  @Override
  public void onResult(String command, ResultSet rs, Object arg) {
    // The cap keeps extra callbacks from pushing the result count past the request count.
    if (SqlResNum < SqlReqNum) {
      SqlResNum++;
    }
    // Success needs both conditions: all data accounted for and every insert answered. The
    // `notify` wakes a thread waiting on this object's monitor.
    if (DataLen == DataPos && SqlResNum == SqlReqNum) {
      // All sent
      super.kill();
      barState = StateFinished;
      DbSet.closeConnection();
      UpdateBar(false);
      synchronized (this) {
        this.notify();
      }
    } else if (!running && SqlResNum == SqlReqNum) {
      barState = StateFailed;
      DbSet.closeConnection();
      UpdateBar(false);
      synchronized (this) {
        this.notify();
      }
    } else {
      UpdateBar(true);
    }
  }

  public void mySleep(int msTime) {
    try {
      Thread.sleep(msTime);
    } catch (InterruptedException ex) {
      Logger.getLogger(DataTransferTank.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * `DataLen` starts at 100 against a `DataPos` of 0, so the bar reads 0 until real lengths are
   * set. `barScale` 98 keeps an unfinished bar at no more than 98%.
   */
  void resetStatVars() {
    StartTime = System.currentTimeMillis();
    SqlReqNum = 0;
    SqlResNum = 0;
    NextToBar = StartTime + 10;
    DataPos = 0;
    DataLen = 100;
    GetLen = 0;
    State = 0;
    barState = StateProcessing;
    barScale = 98;
  }

  /**
   * Must be called before the run so `doRun` takes the read branch, with `State` back at 0.
   */
  public void cmdReadNames() {
    Command = 24;
    resetStatVars();
  }

  public void cmdWriteNames() {
    Command = 23;
    resetStatVars();
  }

  @Override
  public void preRun() {
  }

  /**
   * Returns false when the read still has work left (after sending the request, or while no reply
   * header has come in). Returns true once the chosen transfer is over.
   */
  @Override
  public boolean doRun() {

    switch (Command) {
      case 0:
        return false;
      case 23:
        UpdateBar(false);
        return processToNames();
      case 24:
        UpdateBar(false);
        return processFromNames();
      default:
    }

    return true;
  }

  /**
   * Builds a raw table description. Byte 0 is 1, the table name sits at 1 and again at 16, and
   * from byte 48 comes one 34-byte block per non-empty column name. With two columns that is 48 +
   * 2·34 = 116 bytes, and with three it is 150. The table name must fit 15 bytes and each column
   * name 22 bytes.
   */
  private void addTRecDisc(String tblName, String colName1, String colName2, String colName3) {
    byte[] newRec = null;
    byte b[] = null;
    int idx = 0;
    int parIdx = 0;
    String sTmp = null;

    if (colName3.length() > 0) {
      newRec = new byte[150];
    } else {
      newRec = new byte[116];
    }
    newRec[idx++] = 1;
    b = tblName.getBytes();
    for (int i = 0; i < (b.length); i++) {
      newRec[idx + i] = b[i];
    }
    idx += 15;
    for (int i = 0; i < (b.length); i++) {
      newRec[idx + i] = b[i];
    }
    idx += 32;
    for (parIdx = 0; parIdx < 3; parIdx++) {
      if (parIdx == 0) {
        sTmp = colName1;
      } else if (parIdx == 1) {
        sTmp = colName2;
      } else if (parIdx == 2) {
        sTmp = colName3;
      }
      if (sTmp.length() >= 1) {
        // The first column is tagged 1, 1 and later ones 13, 20. The block then holds 3, 0 and
        // eight zero bytes.
        newRec[idx++] = parIdx > 0 ? (byte) 13 : (byte) 1;
        b = sTmp.getBytes();
        for (int i = 0; i < (b.length); i++) {
          newRec[idx + i] = b[i];
        }
        idx += 22;
        newRec[idx++] = (parIdx > 0) ? (byte) 20 : (byte) 1;
        newRec[idx++] = 3;
        newRec[idx++] = 0;
        b = "".getBytes();
        for (int i = 0; i < (b.length); i++) {
          newRec[idx + i] = b[i];
        }
        idx += 8;
      }
    }
    databases.add(new TRecDisc(newRec));
    // Keeps `dbAltered` index-aligned with `databases`.
    dbAltered.add(new Boolean(false));
  }

  /**
   * Picks the first description whose name matches, ignoring case, and alters its table at most
   * once per read. Leaves `actDatatable` null when nothing matches.
   */
  private void selActDatatable(String dbName) {
    actDatatable = null;
    int i = 0;
    for (TRecDisc db: databases) {
      if (db.Name.equalsIgnoreCase(dbName)) {
        actDatatable = db;
        if (!dbAltered.get(i)) {
          actDatatable.AlterDataTable();
          dbAltered.set(i, true);
        }
        break;
      }
      i++;
    }
  }

  /**
   * Builds a zeroed row and inserts it into the named table. Byte 4 holds the record counter.
   * Bytes 17–23 hold a random second (0–59), the minute, hour, day, month (1–12) and the year
   * minus one, split into low and high byte. Byte 24 holds the number, and each non-empty name
   * takes a 20-byte slot from byte 25. One name gives 45 bytes and two give 65.
   */
  private void insertNames(String dbName, int nameNum, String nameStr1, String nameStr2) {
    Calendar cal = Calendar.getInstance();
    String sTmp = null;
    byte[] newRec = null;
    int idx = 0;
    int parIdx = 0;
    Random rand = new Random();

    selActDatatable(dbName);

    if (nameStr2.length() > 0) {
      newRec = new byte[65];
    } else {
      newRec = new byte[45];
    }
    for (int i = 0; i < newRec.length; i++) {
      newRec[i] = 0;
    }
    idx = (int) (System.nanoTime() >> 10);
    newRec[4] = ++recId;
    idx = 17;
    newRec[idx++] = (byte) rand.nextInt(60);//DateTime
    newRec[idx++] = (byte) cal.get(Calendar.MINUTE);//DateTime
    newRec[idx++] = (byte) cal.get(Calendar.HOUR_OF_DAY);//DateTime
    newRec[idx++] = (byte) cal.get(Calendar.DATE);//DateTime
    newRec[idx++] = (byte) (cal.get(Calendar.MONTH) + 1);//DateTime
    newRec[idx++] = (byte) ((cal.get(Calendar.YEAR) - 1) >> 0);//DateTime
    newRec[idx++] = (byte) ((cal.get(Calendar.YEAR) - 1) >> 8);//DateTime
    idx = 24;
    newRec[idx++] = (byte) nameNum;
    for (parIdx = 0; parIdx < 2; parIdx++) {
      if (parIdx == 0) {
        sTmp = nameStr1;
      } else if (parIdx == 1) {
        sTmp = nameStr2;
      }
      if (sTmp.length() >= 1) {
        CDef.myStringToByte(sTmp, newRec, idx, 19);
        idx += 20;
      }
    }

    // Counting the request after issuing it lets `onResult` wait for this insert's answer.
    DBPacket.insertRow(newRec, actDatatable, this, true);
    SqlReqNum++;
  }

  /**
   * One 22-byte wire entry: a type byte, a number byte and a 20-byte name. Type 1 carries a pump
   * name, 2 that pump's fuel type, 3 an account group name and 4 a tank name.
   */
  static public class ParData {
    int nameType;
    int nameNum;
    String nameStr;
  }
  
  private boolean processFromNames() {
    int TxNo;

    switch (State) {
      case 0: {
        databases = new ArrayList<TRecDisc>();
        dbAltered = new ArrayList<Boolean>();
        // The descriptions must exist before the reply is parsed, because `insertNames` looks them
        // up by table name.
        addTRecDisc("PumpNames", "RefuelPumpNum", "RefuelPumpName", "FuelType");
        addTRecDisc("AccountNames", "AccountGroup", "NameAccGroup", "");
        addTRecDisc("TankNames", "TankNum", "TankName", "");
        
        StartTime = System.currentTimeMillis();
        statusListener.printMessage(self, "Read Names\r\n");
        UpdateBar(true);
        TxNo = 0;
        System.out.println("" + TxNo);
        // With `TxNo` 0 the request is just the 28-byte header. It holds the total length at 0, 5
        // at 4, CRC shorts at 8 and 10, zeros at 12–23 and command 24 at 24.
        ByteBuffer TxData = ByteBuffer.allocate(28 + TxNo);
        TxData.position(0);
        TxData.putInt(CDef.swap(TxData.array().length));
        TxData.putInt(CDef.swap(5));
        TxData.putShort((short) 0);
        TxData.putShort((short) 0);
        TxData.position(12);
        TxData.putInt(0);
        TxData.putInt(0);
        TxData.putInt(0);
        TxData.putInt(CDef.swap(24));
        // The CRC is taken while both CRC shorts are zero, then written into both of them.
        int MdbCrc = getCrc(TxData, 0, TxData.array().length);
        TxData.position(8);
        TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
        TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
        send(TxData.array());

        // Moving to state 1 and returning false lets the next `doRun` call wait for the reply.
        State = 1;
        return false;
      }
      case 1: {
        byte[] tmpArray = recv(28, commTimeOut);
        if (tmpArray != null) {
          ByteBuffer Head = ByteBuffer.wrap(tmpArray);
          Head.position(0);
          int RxLen = CDef.swap(Head.getInt());
          // The frame length must lie between 28 (header only) and 4096 bytes.
          if (RxLen < 28 || RxLen > 4096) {
            statusListener.printMessage(self, "   !!! RxLen error. !!! RxLen: " + RxLen + " !!!!\r\n");
            barState = StateFailed;
            UpdateBar(false);
            return true;
          }
          // `RxLen` now counts payload bytes only. A header-only reply ends the read with
          // `DataPos` set equal to `DataLen`.
          RxLen -= 28;
          if (RxLen <= 0) {
            statusListener.printMessage(self, "Reading Names Error.\r\n");
            DataPos = DataLen;
            UpdateBar(false);
            return true;
          }
          // Header and payload are rebuilt into one buffer so the CRC check covers the whole
          // frame.
          ByteBuffer RxData = ByteBuffer.allocate(RxLen + 28);
          RxData.position(0);
          Head.position(0);
          RxData.put(Head);
          RxData.position(28);

          byte[] RxBf = recv(RxLen, 10000);
          if (RxBf != null) {
            RxData.put(RxBf);
          } else {
            statusListener.printMessage(self, "   !!! DataLen error. !!! RxLen: " + RxLen + " !!!!\r\n");
            UpdateBar(false);
            return true;
          }
          // The received CRC is read at offset 8, then both CRC shorts are zeroed so the
          // recomputation matches the way the sender built it.
          int GetCrc = CDef.swap(RxData.getShort(8)) & 0xFFFF;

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
          DataLen = CDef.swap(RxData.getInt(20));
          barState = StateFinished;
          UpdateBar(false);
          
          // A 66-byte payload gives 3 entries. Trailing bytes short of 22 are ignored. Type and
          // number are signed bytes, so values above 127 come out negative.
          int parNum = (RxData.array().length - 28) / 22;
          byte[] myArray = new byte[20];
          String pumpName = "";
          for (int i = 0; i < parNum; i++) {
            RxData.position(28 + i * 22);
            ParData parData = new ParData();
            parData.nameType = RxData.get();
            parData.nameNum = RxData.get();
            RxData.get(myArray);
            parData.nameStr = CDef.myByteToString(myArray).trim();

            // A type 1 entry must come before its type 2, because `pumpName` carries over to the
            // next entries. Unknown types are skipped.
            switch (parData.nameType) {
              case 1:
                pumpName = parData.nameStr;
                break;
              case 2:
                insertNames("PumpNames", parData.nameNum, pumpName, parData.nameStr);
                break;
              case 3:
                insertNames("AccountNames", parData.nameNum, parData.nameStr, "");
                break;
              case 4:
                insertNames("TankNames", parData.nameNum, parData.nameStr, "");
                break;
            }
          }
          // Marks the transfer complete once every insert is issued; from here onResult finishes
          // once every insert above has answered.
          DataPos = DataLen;
          return true;
        }
        return false;
      }
      default:
    }

    return true;
  }

  /**
   * Reads each table only if it exists, ordered by number. Each pump row yields two entries (name,
   * then fuel type). The number columns must come back as `Integer` or the cast throws, and null
   * names become "".
   */
  private boolean processToNames() {
    int TxNo;
    DbConnection con = DbSet.getConnection();
    List<ParData> parData = new ArrayList<ParData>();
    ParData newParData = null;
    String cmd = null;
    Object[][] dbResult;

    StartTime = System.currentTimeMillis();

    try {

      if (con.isTableExists("PumpNames")) {
        cmd = "Select RefuelPumpNum, RefuelPumpName, FuelType from PumpNames order by RefuelPumpNum";
        dbResult = con.execCommandNoException(cmd, con.getSqlTimeOut());
        if (dbResult != null) {
          for (int i = 0; i < dbResult.length; i++) {
            newParData = new ParData();
            newParData.nameType = 1;
            newParData.nameNum = (Integer)dbResult[i][0];
            newParData.nameStr = java.util.Objects.toString(dbResult[i][1], "");
            parData.add(newParData);
            newParData = new ParData();
            newParData.nameType = 2;
            newParData.nameNum = (Integer)dbResult[i][0];
            newParData.nameStr = java.util.Objects.toString(dbResult[i][2], "");
            parData.add(newParData);
          }
        }
      }
  
      if (con.isTableExists("AccountNames")) {
        cmd = "Select AccountGroup, NameAccGroup from AccountNames order by AccountGroup";
        dbResult = con.execCommandNoException(cmd, con.getSqlTimeOut());
        if (dbResult != null) {
          for (int i = 0; i < dbResult.length; i++) {
            newParData = new ParData();
            newParData.nameType = 3;
            newParData.nameNum = (Integer)dbResult[i][0];
            newParData.nameStr = java.util.Objects.toString(dbResult[i][1], "");
            parData.add(newParData);
          }
        }
      }

      if (con.isTableExists("TankNames")) {
        cmd = "Select TankNum, TankName from TankNames order by TankNum";
        dbResult = con.execCommandNoException(cmd, con.getSqlTimeOut());
        if (dbResult != null) {
          for (int i = 0; i < dbResult.length; i++) {
            newParData = new ParData();
            newParData.nameType = 4;
            newParData.nameNum = (Integer)dbResult[i][0];
            newParData.nameStr = java.util.Objects.toString(dbResult[i][1], "");
            parData.add(newParData);
          }
        }
      }
    } catch (SQLException ex) {
      kill();
      barState = StateFailed;
      UpdateBar(false);
      return true;
    }

    // With nothing to send the write fails at once.
    if (parData.size() < 1) {
      kill();
      barState = StateFailed;
      UpdateBar(false);
      return true;
    }

    DataPos = 0;
    // Five pumps and two tanks give 12 entries, so `DataLen` is 264.
    DataLen = parData.size() * 22;
    SqlReqNum = parData.size();

    statusListener.printMessage(self, "Write Names\r\n");
    UpdateBar(true);

    // Each frame is the 28-byte header plus one entry. The header carries the running `DataPos`
    // after this entry, 22, `DataLen` and command 23. For the third entry that running offset is
    // 66.
    for (ParData pD: parData) {
      TxNo = 22;
      DataPos += 22;
      SqlResNum++;
        
      ByteBuffer TxData = ByteBuffer.allocate(28 + TxNo);

      TxData.position(28);
      TxData.put((byte) pD.nameType);
      TxData.put((byte) pD.nameNum);
      // The name is written with a limit of 19 and followed by a 0 byte.
      CDef.myStringToByte(pD.nameStr, TxData, 19);
      TxData.put((byte) 0);

      TxData.position(0);
      TxData.putInt(CDef.swap(TxData.array().length));
      TxData.putInt(CDef.swap(5));
      TxData.putShort((short) 0);
      TxData.putShort((short) 0);
      TxData.position(12);
      TxData.putInt(CDef.swap((int) DataPos));
      TxData.putInt(CDef.swap(22));
      TxData.putInt(CDef.swap((int) DataLen));
      TxData.putInt(CDef.swap(23));
      int MdbCrc = getCrc(TxData, 0, TxData.array().length);
      TxData.position(8);
      TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
      TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
      send(TxData.array());

      mySleep(5);
      UpdateBar(false);
    }
    // Success rests on a single 3-byte reply after all frames. No reply within `commTimeOut` marks
    // the transfer failed.
    if (recv(3, commTimeOut)==null) {
      barState = StateFailed;
    } else {
      barState = StateFinished;
    }
    UpdateBar(false);

    return true;
  }

  /**
   * When `useTo` is true, updates are throttled to one every 150 ms; false forces an immediate
   * update. Speed is `DataPos`/1024·1000 divided by elapsed ms, so 2048 bytes in 500 ms shows 4.0
   * kb/s. The template comes from `LngLoader` once and is then cached.
   */
  private void UpdateBar(boolean useTo) {
    String sTmp;
    float Pos;
    long lTmp;
    float fSpeed;
    float fTime;

    if (!useTo) {
      NextToBar = System.currentTimeMillis() - 10;

    }
    if (NextToBar < System.currentTimeMillis()) {
      NextToBar = System.currentTimeMillis() + 150;

      if (strUpdateBar == null) {
        strUpdateBar = LngLoader.getText("COM_UpdateBar", "Transfer: _Val01_ s   _Val02_ kb/s RecNum: _Val03_/_Val04_ Data: _Val05_/_Val06_");
      }
      lTmp = System.currentTimeMillis() - StartTime;
      fSpeed = (((float) DataPos / 1024) * 1000) / lTmp;
      fTime = ((float) lTmp) / 1000;

      DecimalFormat df = new DecimalFormat("0.0");

      sTmp = strUpdateBar;
      sTmp = sTmp.replace("_Val01_", df.format(fTime));
      sTmp = sTmp.replace("_Val02_", df.format(fSpeed));
      sTmp = sTmp.replace("_Val03_", "" + SqlResNum);
      sTmp = sTmp.replace("_Val04_", "" + ((DataPos > 0) ? (DataLen * SqlReqNum / DataPos) : 0));
      sTmp = sTmp.replace("_Val05_", "" + (DataPos));
      sTmp = sTmp.replace("_Val06_", "" + (DataLen));

      // While processing, 44 of 88 bytes shows 49.0 (half of 98). Once finished it scales to 100.
      // A `DataPos` beyond `DataLen` shows 10.
      if (DataLen >= DataPos) {
        Pos = ((float) DataPos / DataLen) * ((barState == StateFinished) ? 100 : barScale);
      } else {
        Pos = 10;
      }

      if (statusListener != null) {
        statusListener.setStat(self, Pos, sTmp);
      }
    }
  }
}
