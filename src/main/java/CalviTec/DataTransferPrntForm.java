/*
 * Sends the printer form definitions listed by `Prnt` to the device. `cmdWritePrntForm` sets
 * `Command` 25 and resets the counters, and `doRun` then calls `processToPrntForm`. That routine
 * sends one 3360-byte frame per form, then a header-only closing frame, waiting for a 3-byte reply
 * after each. Progress tracking and the completion rule in `onResult` match those of the names
 * transfer.
 */
package CalviTec;

import Communication.CDef;
import Communication.DataTransfer;

import Datatable.DbCommandListener;

import Prnt.Prnt;

import Utils.LngLoader;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataTransferPrntForm extends DataTransfer implements DbCommandListener {

  public int Command = 0;
  int State;

  byte recId = 0;

  private long StartTime;
  private long NextToBar;
  private long DataPos;
  private long DataLen;
  private long GetLen;
  private int barScale;
  private String strUpdateBar = null;
  private int SqlReqNum = 0;
  private int SqlResNum = 0;
  /**
   * Form indices fetched anew from `Prnt` on each write.
   */
  List<Integer> formList = null;

  public void cmdWritePrntForm() {
    Command = 25;
    resetStatVars();
  }

  @Override
  public void preRun() {
  }

  @Override
  public boolean doRun() {

    switch (Command) {
      case 0:
        return false;
      case 25:
        UpdateBar(false);
        return processToPrntForm();
      default:
    }

    return true;
  }

  @Override
  public void onTimeout(String command, Object arg, Exception ex) {
    onResult(command, null, arg);
  }

  /**
   * Ends only when all data is accounted for and the result count has caught up with the request
   * count. A stopped transfer with all results in is a failure.
   */
  @Override
  public void onResult(String command, ResultSet rs, Object arg) {
    if (SqlResNum < SqlReqNum) {
      SqlResNum++;
    }
    if (DataLen == DataPos && SqlResNum == SqlReqNum) {
      // All sent
      super.kill();
      barState = StateFinished;
      UpdateBar(false);
      synchronized (this) {
        this.notify();
      }
    } else if (!running && SqlResNum == SqlReqNum) {
      barState = StateFailed;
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
   * The counts start at 0; processToPrntForm sets SqlReqNum.
   */
  void resetStatVars() {
    StartTime = System.currentTimeMillis();
    SqlReqNum = 0;
    SqlResNum = 0;
    NextToBar = StartTime + 10;
    DataPos = 0;
    // `DataLen` stays 100 until `processToPrntForm` sets the real total.
    DataLen = 100;
    GetLen = 0;
    State = 0;
    barState = StateProcessing;
    barScale = 98;
  }

  /**
   * Same throttled progress text and bar as in the names transfer: immediate when `useTo` is
   * false, otherwise at most every 150 ms.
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

  private boolean processToPrntForm() {
    int TxNo;
    int formIdx = 0;
    boolean err = false;

    formList = Prnt.getFrntFormList();
    Prnt.TFormData fD = null;

    StartTime = System.currentTimeMillis();

    if (formList.size() < 1) {
      kill();
      barState = StateFailed;
      UpdateBar(false);
      return true;
    }

    DataPos = 0;
    // Every form frame carries 3332 payload bytes, so three forms give a `DataLen` of 9996.
    DataLen = formList.size() * 3332;
    SqlReqNum = formList.size();

    statusListener.printMessage(self, "Write printer forms\r\n");
    UpdateBar(true);

    // One packet per form, then an empty closing packet
    for (int i=0; i < formList.size() + 1; i++) {

      int MdbCrc = 0;
      // The extra last pass, where i equals the list size, sends a header-only frame.
      if (i < formList.size()) {
        formIdx = formList.get(i);
        TxNo = 3332;
      } else {
        TxNo = 0;
      }
      ByteBuffer TxData = ByteBuffer.allocate(28 + TxNo);
      if (TxNo > 0) {
        DataPos += 3332;
        SqlResNum++;
        
        fD = Prnt.getFormData(formIdx);
        // Coordinates are sorted before packing. Entries past `PRN_ParCord_NUM` are not sent.
        fD.sortCord();

        TxData.position(28);
        // The payload holds its own CRC, the form index and `PRN_ParCord_NUM` four-byte slots
        // (code, X, Y, align), zero-filled when unused. Then comes the mask text in code page 437
        // with a closing 0. The mask must fit the remaining space or `put` throws
        // `BufferOverflowException`.
        TxData.putShort((short)0); // payload CRC, filled in below
        TxData.putShort(CDef.swap((short)formIdx));
        for (int j=0; j < Prnt.PRN_ParCord_NUM; j++) {
          if (j < fD.parCordList.size()) {
            Prnt.TParCord pCL = fD.parCordList.get(j); 
            TxData.put(pCL.ParamCode);
            TxData.put(pCL.PosX);
            TxData.put(pCL.PosY);
            TxData.put(pCL.Align);
          } else {
            TxData.put((byte)0);
            TxData.put((byte)0);
            TxData.put((byte)0);
            TxData.put((byte)0);
          }
        }
        TxData.put(fD.maskData.getBytes(Charset.forName("Cp437")));
        TxData.put((byte)0);

        // The payload CRC is taken with its own field zero. The header CRC, computed afterwards,
        // covers it.
        MdbCrc = getCrc(TxData, 28, TxData.array().length - 28);
        TxData.position(28);
        TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
      }

      TxData.position(0);
      TxData.putInt(CDef.swap(TxData.array().length));
      TxData.putInt(CDef.swap(5));
      TxData.putShort((short) 0);
      TxData.putShort((short) 0);
      TxData.position(12);
      // The closing frame repeats the final `DataPos` and `DataLen` with a length of 0.
      TxData.putInt(CDef.swap((int) DataPos));
      TxData.putInt(CDef.swap(TxNo));
      TxData.putInt(CDef.swap((int) DataLen));
      TxData.putInt(CDef.swap(25));
      MdbCrc = getCrc(TxData, 0, TxData.array().length);
      TxData.position(8);
      TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
      TxData.putShort(CDef.swap((short) (MdbCrc & 0xFFFF)));
      send(TxData.array());

      mySleep(5);
      UpdateBar(false);

      // A missing 3-byte reply to any frame stops the loop and the transfer fails.
      if (recv(3, commTimeOut)==null) {
        err = true;
        break;
      } else {
        err = false;
      }
    }
    if (err) {
      barState = StateFailed;
    } else {
      barState = StateFinished;
    }
    UpdateBar(false);
    return true;
  }

}
