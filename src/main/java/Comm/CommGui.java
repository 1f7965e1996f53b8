/*
 * A Swing row that drives one device transfer for one fuel pump: a checkbox carries the pump name,
 * a button stops or restarts, and a progress bar is shown only once a transfer has been started.
 * Each exec method clears the operation flags, sets the flags and filters for one job and calls
 * startDataTransfer. That method ignores unchecked rows, resolves the pump's connection string and
 * timeout, picks a starting dataState and hands off to startDataRead or startDataWrite, which
 * start a DataTransfer with this row as its listener. setStat colours the bar from progress
 * reports, and onEvent moves a DB job to the next dataState on each finish until no branch
 * matches, which ends the row OK. trState decides the button text and whether a press stops the
 * job or restarts it with the same settings.
 */
package Comm;

import Communication.DataTransfer;
import Communication.DataTransferDB;
import Communication.TRecDisc;

import CalviTec.DataTransferNames;
import CalviTec.DataTransferPrntForm;

import Def.Def;
import CalviTec.DataTransferTank;

import SoldeVex.DTransfer;

import Utils.LngLoader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

/**
 * Subclasses supply onSelectChanged; the panel itself is the status listener of every transfer it
 * starts, so progress and finish events come back here.
 */
abstract public class CommGui extends JPanel implements DataTransfer.StatusListener
{
  /**
   * Bar colour for normal progress: the bar background darkened once in the constructor;
   * pbCurrColor tracks the colour currently shown.
   */
  private java.awt.Color pbDefColor;
  private java.awt.Color pbCurrColor;

  /**
   * When true the pump's own database name is used, otherwise Def.DEV_PREMISS_DT_NAME (see
   * getSettings).
   */
  private boolean getDB; 
  private boolean useFastSearch;
  private boolean getAllData;
  /**
   * Read filter: a date range or a record-number range; each execGetDB overload empties the one it
   * does not use.
   */
  private Calendar fromDate;
  private Calendar toDate;
  private int fromRecNo;
  private int toRecNo;
  private String dbName;

  /**
   * Filled by the DB-list step and handed to every DataTransferDB, so the later data step works on
   * the same list.
   */
  private List<TRecDisc> dbList = new ArrayList<TRecDisc>();
  private DataTransferDB dbDataTransfer;

  private DataTransferTank.TankData tankData = null;
  private DataTransferTank tankDataTransfer;
  private DataTransferNames namesDataTransfer;
  private DataTransferPrntForm prntFormDataTransfer;

  private String connStr;
 
  /**
   * TR_RUNNING shows Stop and lets a DB finish advance the chain; either finished state shows
   * Restart.
   */
  private int trState;
  final static int TR_RUNNING  = 1;
  final static int TR_FINISHED_OK = 2;
  final static int TR_FINISHED_ERR = 3;

  /**
   * Step of the current job. DB jobs start at DT_GET_DBLIST and are incremented on each finish, so
   * 1 becomes 2 (list, then data), and 3 matches no branch and ends the row OK.
   */
  private int dataState;
  final static int DT_GET_DBLIST = 1;
  final static int DT_GET_DBDATA = 2; 
  final static int DT_SEND_DBDATA = 2;
  final static int DT_SEND_DTDATA = 10;  
  final static int DT_SEND_TANKDATA = 21;
  final static int DT_GET_TANKDATA = 22;
  final static int DT_SEND_NAMES = 23;
  final static int DT_GET_NAMES = 24;
  final static int DT_SEND_PRNT_FORM = 24;
  

  /**
   * Per-pump timeout from the settings, passed to every start call.
   */
  private int commTimeOut;
  /**
   * Write mode passed unchanged to the DB write command.
   */
  private int modeDBWr;

  /**
   * readData picks startDataRead over startDataWrite; the other flags choose the operation, with
   * one set after clearOperation.
   */
  private boolean readData = false;  
  private boolean readTank = false;  
  private boolean readNames = false;
  private boolean writeDB = false;
  private boolean writeDT = false;  
  private boolean writeTank = false;
  private boolean writeNames = false;
  private boolean writePrntForm = false;

  /**
   * Called from setStat with true on reports whose transfer state is 1 and false on state 2; a
   * single listener, replaced by each set call.
   */
  public interface OnTransferFinishedListener {
      public void onTransferFinishedListener(boolean finishedOk);
  }
  private OnTransferFinishedListener onFinishListener = null;
  public void setOnTransferFinishedListener(OnTransferFinishedListener listener) {
   onFinishListener = listener;
  }

  /** Creates new form CommGui */
  public CommGui() {
    // The bar must exist before its colour is read; setStartState then hides it until a transfer
    // starts.
    initComponents();
    pbDefColor = ProgBar.getBackground().darker();
    pbCurrColor = pbDefColor;
    setStartState();
  }

  /**
   * Returns the row to its idle look: bar removed, grid collapsed to one row, checkbox enabled.
   * trState becomes TR_RUNNING, so the button reads Stop even while idle.
   */
  private void setStartState() {
    trState = TR_RUNNING;
    setStartStopButTxt();
    this.remove(ProgBar);
    ((java.awt.GridLayout)this.getLayout()).setRows(1);
    ChkBox.setEnabled(true);
  }

  public javax.swing.JCheckBox getChkBox() { return ChkBox; }

  /**
   * readTank with readData set makes startDataTransfer choose DT_GET_TANKDATA and startDataRead
   * run the tank read into the given TankData.
   */
  public void execReadTankData(final DataTransferTank.TankData tankData) {    
    clearOperation();
    writeTank = false;
    readTank = true;
    readData = true;
    this.tankData = tankData;
    startDataTransfer();
  }

  public void execWriteTankData(final DataTransferTank.TankData tankData) {
    clearOperation();
    writeTank = true;
    readTank = false;
    readData = false;
    this.tankData = tankData;
    startDataTransfer();
  }

  /**
   * Date-range read; record numbers are zeroed so startDataRead takes the date branch.
   */
  public void execGetDB(boolean getDB, boolean useFastSearch, boolean getAllData, Calendar fromDate, Calendar ToDate) {
    clearOperation();
    this.getDB = getDB;
    this.useFastSearch = useFastSearch;
    this.getAllData = getAllData;
    this.fromDate = fromDate;
    this.toDate = ToDate;
    this.toRecNo = 0;
    this.fromRecNo = 0;
    readData = true;
    startDataTransfer();
  }

  /**
   * Record-number read. Both dates are cleared and so hold equal times, which fails the date test
   * in startDataRead; after swapping the range must satisfy toRecNo > fromRecNo >= 0, e.g. 10..50.
   */
  public void execGetDB(boolean getDB, boolean useFastSearch, boolean getAllData, int fromRecNo, int ToRecNo) {
    clearOperation();
    this.getDB = getDB;
    this.useFastSearch = useFastSearch;
    this.getAllData = getAllData;
    this.fromRecNo = fromRecNo;
    this.toRecNo = ToRecNo;
    this.fromDate = Calendar.getInstance();
    this.fromDate.clear();
    this.toDate = Calendar.getInstance();
    this.toDate.clear();
    readData = true;
    startDataTransfer();
  }

  public void execGetNames() {
    clearOperation();
    this.getDB = false;
    this.useFastSearch = false;
    this.getAllData = false;
    this.toRecNo = 0;
    this.fromRecNo = 0;
    readData = true;
    readNames = true;
    startDataTransfer();
  }

  public void execSendNames() {
    clearOperation();
    this.getDB = false;
    this.useFastSearch = false;
    this.getAllData = false;
    this.toRecNo = 0;
    this.fromRecNo = 0;
    readData = false;
    readNames = false;
    writeNames = true;
    startDataTransfer();
  }  


  /**
   * Only getDB and readData are reset here; the print-form step uses none of the filter fields.
   */
  public void execSendPrntForm() {
    clearOperation();
    this.getDB = false;   
    readData = false;
    writePrntForm = true;
    startDataTransfer();
  }

  /**
   * Starts at DT_GET_DBLIST, so the device's database list is read first and the write with
   * modeDBWr runs at the next step.
   */
  public void exeSendDB(boolean getDB, int mode) {
    clearOperation();
    this.getDB = getDB;
    readData = false;
    writeDB = true;
    modeDBWr = mode;
    startDataTransfer();
  }

  /**
   * Starts directly at DT_SEND_DTDATA; its finish increments past every branch and ends the row
   * OK.
   */
  public void exeSetDT() {
    clearOperation();
    readData = false;
    writeDT = true;
    startDataTransfer();
  }

  /**
   * Clears the operation flags, so an exec call picks its operation alone, whatever ran before.
   */
  private void clearOperation() {
    readTank = readNames = writeDB = writeDT = writeTank = writeNames = writePrntForm = false;
  }

  /**
   * Swaps reversed bounds so both ranges run low to high, e.g. records 50..10 become 10..50; the
   * reads need to > from.
   */
  private void filterTest() {
    if (fromDate.compareTo(toDate) > 0) {
      java.util.Calendar cTmp = fromDate;
      fromDate = toDate;
      toDate = cTmp;
    }
    if (fromRecNo > toRecNo) {
       int iTmp = fromRecNo;
       fromRecNo = toRecNo;
       toRecNo = iTmp;
    }
    return;
  }

  /**
   * Keeps pbCurrColor in step with the bar foreground.
   */
  private void setBarClor(java.awt.Color color) {
    pbCurrColor = color;
    ProgBar.setForeground(pbCurrColor);
  }

  private void setDefBarClor() {
    pbCurrColor = pbDefColor;
    ProgBar.setForeground(pbCurrColor);
  }

  /**
   * Text comes from LngLoader with English fallbacks.
   */
  private void setStartStopButTxt() {
    StopStartButton.invalidate();
    if (trState == TR_RUNNING) 
      StopStartButton.setText(LngLoader.getText("COM_Stop", "Stop"));
    else
      StopStartButton.setText(LngLoader.getText("COM_ReStart","Restart"));
    StopStartButton.validate();
  }

  abstract public void onSelectChanged(CommGui cg);
  
  /**
   * Blocking sleep; an interruption is logged and ends the sleep early.
   */
  public void mySleep(int msTime) {
    try {
      Thread.sleep(msTime);
    } catch (InterruptedException ex) {
      Logger.getLogger(CommGui.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Unchecked rows ignore exec calls and restarts.
   */
  private void startDataTransfer() {    
    if (!ChkBox.isSelected()) return;     

    setStartState();
    ((java.awt.GridLayout)this.getLayout()).setRows(2);
    add(ProgBar);
    this.invalidate();
    this.validate();
    this.repaint();
    ChkBox.setEnabled(false);

    // Bar runs 0..100, matching the percent passed to setStat.
    ProgBar.setMaximum(0);
    ProgBar.setMaximum(100);
    ProgBar.setValue(0);
    ProgBar.setString("");
    
    trState = TR_RUNNING;
    setDefBarClor();
    setStartStopButTxt();

    // On a settings error nothing is started.
    if(!getSettings()) return;

    // DT_GET_DBLIST is the default for DB reads and writes; otherwise the first set flag in this
    // order wins.
    dataState = DT_GET_DBLIST;
    if (writeDT) dataState = DT_SEND_DTDATA;
    else if (writeTank) dataState = DT_SEND_TANKDATA;    
    else if (readTank) dataState = DT_GET_TANKDATA;
    else if (readNames) dataState = DT_GET_NAMES;
    else if (writeNames) dataState = DT_SEND_NAMES;
    else if (writePrntForm) dataState = DT_SEND_PRNT_FORM;
    if (readData) startDataRead(); else startDataWrite();    
  }

  /**
   * kill sets the error state first, so late finish events no longer continue the chain.
   */
  private void stopDataTransfer() {
    this.kill();
    trState = TR_FINISHED_ERR;
    setStartStopButTxt();
  }

  /**
   * Finds the pump by the checkbox text and fills dbName, commTimeOut and connStr. An unknown pump
   * shows a red settings error at 90%; an unknown interface type returns false with no message.
   */
  private boolean getSettings() {    

    DTransfer.FuelPump oFP = DTransfer.getFuelPumpByPumpName(ChkBox.getText());
    if (oFP == null) {
      this.trState = TR_FINISHED_ERR;
      setStartStopButTxt();
      setBarClor(Color.RED);
      ProgBar.setValue(90);
      ProgBar.setString(LngLoader.getText("COM_SettingsError", "!!! Settings error !!!"));
      return false;
    }
      if (getDB)
        dbName = oFP.getDtName();
      else
        dbName = Def.DEV_PREMISS_DT_NAME;
      
      commTimeOut = oFP.getTimeOut();

      int intfType = oFP.getIntfType();
      if (intfType == Def.DEV_PMP_FUEL_INTF_TCP) {
        String _hostName = oFP.getHostName();
        int _tcpPort = oFP.getTcpPort();
        connStr = "tcp://" + _hostName +  ":" + _tcpPort;
      } else if (intfType == Def.DEV_PMP_FUEL_INTF_COM) {
        int _comPort = oFP.getComPort();
        connStr = "serial://COM" + _comPort;
      } else {
        return false;
      }
      return true;
    }

  /**
   * A previous DB transfer is killed before being replaced; each branch sets this row as listener,
   * loads the connection, queues one command and starts with the pump timeout.
   */
  private void startDataRead() {
    if (dbDataTransfer != null) {
      dbDataTransfer.kill();      
    }

    if (dataState == DT_GET_DBLIST) {
      dbDataTransfer = new DataTransferDB(dbList, true);
      dbDataTransfer.setStatusListener(this);
      dbDataTransfer.load(connStr);
      dbDataTransfer.cmdReadDbInfoFromDevice();
      dbDataTransfer.start(1,commTimeOut);

    } else if (dataState == DT_GET_DBDATA) {
      filterTest();
      // Dates are used only for a non-empty range set past the epoch; cleared calendars compare
      // equal and fall to the record range. A step with neither usable range starts nothing.
      if ((toDate.getTimeInMillis() > fromDate.getTimeInMillis()) && (fromDate.getTimeInMillis() > 1000)) {                
        dbDataTransfer = new DataTransferDB(dbList, true);
        dbDataTransfer.setStatusListener(this);
        dbDataTransfer.load(connStr);
        dbDataTransfer.cmdReadDbFromDeviceDTFilt(dbName, fromDate, toDate, useFastSearch, getAllData);
        dbDataTransfer.start(1,commTimeOut);
      } else if ((toRecNo > fromRecNo) && (fromRecNo >= 0)) {  
        dbDataTransfer = new DataTransferDB(dbList, true);
        dbDataTransfer.setStatusListener(this);
        dbDataTransfer.load(connStr);        
        dbDataTransfer.cmdReadDbFromDeviceRecNoFilt(dbName, fromRecNo, toRecNo, useFastSearch, getAllData);
        dbDataTransfer.start(1,commTimeOut);
      } 

    } else if (dataState == DT_GET_TANKDATA) {    
      tankDataTransfer = new DataTransferTank(tankData);
      tankDataTransfer.setStatusListener(this);
      tankDataTransfer.load(connStr);
      tankDataTransfer.cmdReadTankData();
      tankDataTransfer.start(1,commTimeOut);

    } else if (dataState == DT_GET_NAMES) {   
      namesDataTransfer = new DataTransferNames();
      namesDataTransfer.setStatusListener(this);
      namesDataTransfer.load(connStr);
      namesDataTransfer.cmdReadNames();
      namesDataTransfer.start(1,commTimeOut);

    } else {
      trState = TR_FINISHED_OK;
      setStartStopButTxt();
    }
  }

  /**
   * Mirrors startDataRead for writes: a DB write reads the database list at DT_GET_DBLIST, then
   * writes at the next step.
   */
  private void startDataWrite() {
    if (dbDataTransfer != null) {
      dbDataTransfer.kill();     
    }

    if (dataState == DT_GET_DBLIST) {
      dbDataTransfer = new DataTransferDB(dbList, true);
      dbDataTransfer.setStatusListener(this);
      dbDataTransfer.load(connStr);
      dbDataTransfer.cmdReadDbInfoFromDevice();
      dbDataTransfer.start(1,commTimeOut);

    } else if (dataState == DT_GET_DBDATA) {
      if (writeDB) {
        
        dbDataTransfer = new DataTransferDB(dbList, true);
        dbDataTransfer.setStatusListener(this);
        dbDataTransfer.load(connStr);
        String orderBy = null;   
        // The premises table is written ordered by RfIdCode; other tables pass null.
        if (dbName.equalsIgnoreCase(Def.DEV_PREMISS_DT_NAME)) orderBy = "RfIdCode";
        dbDataTransfer.cmdWtiteDbToDevice(dbName, this.modeDBWr, orderBy);
        dbDataTransfer.start(1,commTimeOut);
      }

    } else if (dataState == DT_SEND_DTDATA) {
      if (writeDT) {
        dbDataTransfer = new DataTransferDB(dbList, true);
        dbDataTransfer.setStatusListener(this);
        dbDataTransfer.load(connStr);        
        dbDataTransfer.cmdWtiteDTToDevice();
        dbDataTransfer.start(1,commTimeOut);
      }
    } else if (dataState == DT_SEND_TANKDATA) {
      tankDataTransfer = new DataTransferTank(tankData);
      tankDataTransfer.setStatusListener(this);
      tankDataTransfer.load(connStr);
      tankDataTransfer.cmdWriteTankData();
      tankDataTransfer.start(1,commTimeOut);
      
    } else if (dataState == DT_SEND_NAMES) {   
      namesDataTransfer = new DataTransferNames();
      namesDataTransfer.setStatusListener(this);
      namesDataTransfer.load(connStr);
      namesDataTransfer.cmdWriteNames();
      namesDataTransfer.start(1,commTimeOut);

    } else if (dataState == DT_SEND_PRNT_FORM) {
      prntFormDataTransfer = new DataTransferPrntForm();
      prntFormDataTransfer.setStatusListener(this);
      prntFormDataTransfer.load(connStr);
      prntFormDataTransfer.cmdWritePrntForm();
      prntFormDataTransfer.start(1,commTimeOut);
    } else {
      trState = TR_FINISHED_OK;
      setStartStopButTxt();
    }

  }

  @Override
  public void setStat(DataTransfer transfer, float status, String msg) {

    ProgBar.setValue((int)status);
    ProgBar.setString(msg);

    switch (transfer.getState()) {
      case 0 :
        setDefBarClor();
        break;
      case 1 :
        setBarClor(Color.GREEN);
        if(onFinishListener != null) onFinishListener.onTransferFinishedListener(true);
        break;
      case 2 :
         // An early failure still shows some red fill, e.g. 5% is raised to 20%.
         if (status < 20) ProgBar.setValue(20);
         setBarClor(Color.RED);
         if (onFinishListener != null) onFinishListener.onTransferFinishedListener(false);
        break;
    }
  }

  @Override
  public void onEvent(DataTransfer transfer, DataTransfer.Event event) {
    switch (event) {
      case Fininsh:
        // Only the finish of the current DB transfer advances the chain, and only while the row
        // runs; tank, names and print-form transfers are not chained here, their finish ends the
        // row.
        if (transfer == dbDataTransfer && trState == TR_RUNNING) {
          switch (dbDataTransfer.Command) {
            default:
              // The finished transfer is released before the next step builds a new one.
              dbDataTransfer.kill();
              dbDataTransfer = null;
              // e.g. DT_GET_DBLIST (1) moves to DT_GET_DBDATA (2); 2 moves to 3, which ends the
              // row OK.
              dataState++;
              if (readData) startDataRead();
              else startDataWrite();
              break;
          }
        } else if ((transfer == tankDataTransfer || transfer == namesDataTransfer || transfer == prntFormDataTransfer) && trState == TR_RUNNING) {
          // A failed final transfer leaves the error state; the button offers Restart either way.
          trState = transfer.getState() == DataTransfer.StateFailed ? TR_FINISHED_ERR : TR_FINISHED_OK;
          setStartStopButTxt();
        }
        break;
      default:
        break;
    }


  }
  /**
   * Stops the row: its running transfer, and the DB chain after it.
   */
  public void kill(){
    // Set before killing, so finish events raised by the killed transfers fail the TR_RUNNING test
    // in onEvent.
    trState = TR_FINISHED_ERR;
    if (dbDataTransfer != null) {
      dbDataTransfer.kill();
    }
    if (tankDataTransfer != null) tankDataTransfer.kill();
    if (namesDataTransfer != null) namesDataTransfer.kill();
    if (prntFormDataTransfer != null) prntFormDataTransfer.kill();
  }

  @Override
  public void printMessage(DataTransfer transfer, String msg) {
   // Transfer messages go to standard output only.
   System.out.println(msg);
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {
    // Two grid rows: checkbox and button share the top row, the bar sits in the second until
    // setStartState removes it.
    ChkPanel = new javax.swing.JPanel();
    ChkBox = new javax.swing.JCheckBox();
    StopStartButton = new javax.swing.JButton();
    ProgBar = new javax.swing.JProgressBar();

    setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
    setLayout(new java.awt.GridLayout(2, 1));

    ChkPanel.setLayout(new java.awt.BorderLayout(2, 0));

    ChkBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        ChkBoxActionPerformed(evt);
      }
    });

    ChkPanel.add(ChkBox, java.awt.BorderLayout.CENTER);

    // Placeholder; setStartState replaces it in the constructor.
    StopStartButton.setText("jButton1");
    StopStartButton.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
    StopStartButton.setMaximumSize(null);
    StopStartButton.setMinimumSize(null);
    StopStartButton.setPreferredSize(new java.awt.Dimension(75, 19));
    StopStartButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        StopStartButtonActionPerformed(evt);
      }
    });

    ChkPanel.add(StopStartButton, java.awt.BorderLayout.EAST);

    add(ChkPanel);

    // Value and text are overwritten when a transfer starts.
    ProgBar.setValue(10);
    ProgBar.setString("asdjk\u00e9g");
    ProgBar.setStringPainted(true);
    add(ProgBar);

  }

  /**
   * Either finished state restarts with the flags and filters of the last exec call; while
   * running, a press stops the transfer.
   */
  private void StopStartButtonActionPerformed(java.awt.event.ActionEvent evt) {
    if (trState == TR_FINISHED_ERR) {
      startDataTransfer();
    } else if (trState == TR_FINISHED_OK) {
      startDataTransfer();
    } else if (trState == TR_RUNNING) {
      stopDataTransfer();
    }

  }

  /**
   * Toggling the checkbox is reported to the subclass.
   */
  private void ChkBoxActionPerformed(java.awt.event.ActionEvent evt) {
    onSelectChanged(this);
  }


  private javax.swing.JCheckBox ChkBox;
  private javax.swing.JPanel ChkPanel;
  public javax.swing.JProgressBar ProgBar;
  private javax.swing.JButton StopStartButton;

}
