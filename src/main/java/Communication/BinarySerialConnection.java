package Communication;

import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;

public class BinarySerialConnection extends BinaryConnection {

    SerialPort serialPort = null;
    public int portNum = 1;
    public int baudrate = 115200;
    public int databits = 8;
    public int stopbits = 2;
    public int parity = 0;
    BinarySerialConnection self = this;
    boolean connected;
    int commTimeOut;

    /**
     * True only after a successful runConnect, and only while jssc still reports the port as open.
     */
    public boolean isConnected(){
        if( connected && serialPort != null) return serialPort.isOpened();
        return false;
    }
    
    /**
     * Returns at once; the outcome arrives later through the listener, on the new thread.
     */
    public void connect( int _commTimeOut) {
        this.commTimeOut = _commTimeOut;
        new Thread( new Runnable(){
            public void run(){ runConnect();}
        }).start();
    }
    
    public void runConnect() {
        // One attempt per 100 ms of timeout, each failure followed by a 100 ms sleep. A timeout of
        // 3000 gives 30 attempts, and a timeout under 100 gives none, so OPEN is reported straight
        // away.
        int maxErrNum = commTimeOut / 100; 
        while (maxErrNum-- > 0) {
            try {
                serialPort = new SerialPort("COM" + portNum); //Initialize serial port
                serialPort.openPort(); //Open serial port
                serialPort.setParams(baudrate, databits, stopbits, parity);
                int mask = SerialPort.MASK_RXCHAR + SerialPort.MASK_CTS + SerialPort.MASK_DSR;
                serialPort.setEventsMask(mask);//Set mask
                connected = true;
                // Two line terminators are written as soon as the port is configured, before
                // onConnect fires.
                serialPort.writeString("\r\n\r\n");
                if( listener != null) listener.onConnect(self);
                return;
            } catch (SerialPortException ex) {
                Logger.getLogger(BinaryTcpConnection.class.getName()).log(Level.SEVERE, null, ex);
                // A port left open by a failed setParams or setEventsMask is closed so the next
                // attempt can open it again.
                try { if( serialPort.isOpened()) serialPort.closePort();} catch (SerialPortException ex1) { Logger.getLogger(BinarySerialConnection.class.getName()).log(Level.SEVERE,null,ex1);}
                try {Thread.sleep( 100);} catch (InterruptedException ex1) { Logger.getLogger(BinarySerialConnection.class.getName()).log(Level.SEVERE,null,ex1);}
            }
        }
        if( listener != null) listener.onError(self,ConnectionEventListener.ErrorType.OPEN);
    }

    /**
     * On success, reports onDisconnect and returns. With no port, or if closing throws, it reports
     * a CLOSE error instead, and connected stays unchanged.
     */
    public void disconnect(){
        if( serialPort != null){
            try {
                serialPort.closePort();
                serialPort = null;
                connected = false;
                if( listener != null) listener.onDisconnect(this);
                return;
            } catch (SerialPortException ex) {
                Logger.getLogger(BinaryConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if( listener != null) listener.onError(this,ConnectionEventListener.ErrorType.CLOSE);
    }
    
    @Override
    public String save( ){
        return "serial://COM"+portNum;
    }

    @Override
    public boolean load( String str){
        if( str.startsWith("serial://")){
            String msg = str.substring(12);
            try{
                portNum = Integer.parseInt(msg);
                return true;
            }catch( Exception e){
                return false;
            }
        }
        return false;
    }
    
    /**
     * Writes the whole buffer in one call. A missing port or a write failure ends in a SEND error
     * instead of onSend.
     */
    public void send( byte[] buf) {
        if( serialPort != null){
            try {
                serialPort.writeBytes(buf);
                if( listener != null) listener.onSend(buf);
                return;
            } catch (SerialPortException ex) {
                Logger.getLogger(BinaryConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if( listener != null) listener.onError(this,ConnectionEventListener.ErrorType.SEND);
    }
    
    /**
     * Vraci null kdyz nemuze precit maxLen, jinak maxLen poctu bytu.
     * 
     * @param maxLen
     * @return 
     */
    @Override
    public byte[] recv( int maxLen){
        byte[] data;
	if( serialPort == null) return null;
        try {
            // All or nothing and never blocking: null unless at least maxLen bytes are already
            // buffered. This null is silent, and only an exception reaches the RECV error below.
            if ( serialPort.getInputBufferBytesCount()< maxLen) return null;
            data = serialPort.readBytes( maxLen);
	    if( listener != null) listener.onRecv(data, maxLen);
            return data;
        } catch (SerialPortException ex) {
            Logger.getLogger(BinaryConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        if( listener != null) listener.onError(this,ConnectionEventListener.ErrorType.RECV);
        return null;
    }
    
    /**
     * Reports 0 both when no port is open and when the count query fails.
     */
    public int getDataCount(){
        if( serialPort == null) return 0;
        try{return serialPort.getInputBufferBytesCount();} catch( SerialPortException ex){ Logger.getLogger(BinaryTcpConnection.class.getName()).log(Level.SEVERE,null,ex);}
        return 0;
    }
    
}
