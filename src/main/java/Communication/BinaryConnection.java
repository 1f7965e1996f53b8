/*
 * Abstract base for a byte link: subclasses supply opening, closing, sending, receiving and
 * counting buffered bytes, while this class holds one optional event listener and builds a line
 * reader on top of recv. readLine pulls one byte at a time through recv(1). While it reads, it
 * detaches the listener so that single-byte reads are not reported, then restores the listener and
 * reports the finished line once.
 */
package Communication;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BinaryConnection implements ConnectionDescriptor{
    
    public interface ConnectionEventListener{
        public void onConnect(BinaryConnection con);
        public void onDisconnect(BinaryConnection con);
        public void onError(BinaryConnection con, ErrorType what);
        public void onRecv( byte[] buf, int len);
        public void onSend( byte[] buf);
        public enum ErrorType   {RECV, SEND, CLOSE, OPEN};
        
    };
    ConnectionEventListener listener = null;
    
    public void setEventListener( ConnectionEventListener listener){
        this.listener = listener;
    }
    
    public abstract boolean isConnected();
    public abstract void connect( int commTimeOut); 
    public abstract void disconnect();
    public abstract int  getDataCount();
    public abstract void send( byte[] buf);
    public abstract byte[] recv( int maxLen);    
    
    public void mySleep( int msTime){
        try {Thread.sleep( msTime);} catch (InterruptedException ex) { Logger.getLogger(BinaryConnection.class.getName()).log(Level.SEVERE,null,ex);}
    }
 
    /**
     * vcetne '\n'
     * 
     * @return 
     */
    public String readLine(){
        StringBuilder b = new StringBuilder();
        int ch;
        int timeout = 100;
        // The listener is parked in a local variable and restored on every return path; a path
        // that returned without restoring it would leave the connection with no listener.
        ConnectionEventListener listened = listener;
	listener = null;
        while( true){
            byte[] readed = recv( 1);
            if( readed == null){
                // With nothing collected yet, a missing byte ends the call at once with null.
                // After some bytes have arrived, it retries 99 more times with 50 ms pauses, about
                // 5 s. If the line is still not finished, the collected text is dropped and null
                // is returned.
                if( b.length() > 0){    
                    if(--timeout > 0){
                        mySleep( 50);
                        continue;
                    }
                }
                listener = listened;
                return null;
            }
            ch = readed[0];
            // Turns the signed byte into 0..255, so byte 0xE9 becomes char 233 rather than a
            // negative value.
            if( ch < 0) ch += 256;
            if( ch == '\n' || ch == '\r'){
                // Either terminator ends the line, and "\n\r" is always appended whichever one
                // arrived.
                b.append( "\n\r");
                String ret = b.toString();
                listener = listened;
                // A line holding only the appended terminator counts as empty and gives null. The
                // second byte of a "\r\n" pair therefore reads as a null line.
                if( ret.length() <= 2){
                    return null;
                }
                if( listener != null) listener.onRecv( ret.getBytes(), ret.length());
                return ret;
            }
            b.append((char) ch);
        }
    }
    
}
