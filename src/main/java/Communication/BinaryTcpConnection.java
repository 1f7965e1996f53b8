package Communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BinaryTcpConnection extends BinaryConnection {
    Socket clientSocket;
    protected OutputStream outToServer;
    protected InputStream inFromServer;
    public String host;
    public int port;
    public int commTimeOut;
    BinaryTcpConnection self = this;
    boolean connected;

    public BinaryTcpConnection(){
    }

    /**
     * Runs before any listener can be set, so no onConnect or error event is delivered here.
     * commTimeOut is still 0, which gives the socket a read timeout of 0, meaning no limit.
     */
    public BinaryTcpConnection( Socket socket){
        onSocketCreated(socket);
        // Built from the address text, not a resolved host name.
        host = socket.getInetAddress().getHostAddress();
        // The remote port of the wrapped socket.
        port = socket.getPort();
    }
        
    public boolean isConnected(){
        // Needs the connected flag plus a socket that is open, connected and not shut down in
        // either direction.
        if( connected && clientSocket != null){
            return clientSocket.isClosed() == false
                    && clientSocket.isConnected()
                    && clientSocket.isInputShutdown() == false
                    && clientSocket.isOutputShutdown() == false;
        }
        return false;
    }

    /**
     * Returns at once; the timeout is stored before the thread starts because onSocketCreated uses
     * it as the read timeout in ms.
     */
    public void connect( int _commTimeOut) {
        this.commTimeOut = _commTimeOut;
        new Thread( new Runnable(){
            public void run(){ runConnect();}
        }).start();
    }
      
    private void onSocketCreated(Socket socket){
        try {
            // The streams are fetched before connected is set, so a failure here leaves the flag
            // false and reports an OPEN error.
            clientSocket = socket;
            clientSocket.setSendBufferSize( 1500);
            clientSocket.setTcpNoDelay( true);
            clientSocket.setSoTimeout( commTimeOut);
            clientSocket.setKeepAlive( true);
            clientSocket.setReuseAddress( true);
            outToServer = clientSocket.getOutputStream();
            inFromServer = clientSocket.getInputStream();
            connected = true;
            if( listener != null) listener.onConnect(self);
            return;
        } catch (SocketException ex) {
            Logger.getLogger(BinaryTcpConnection.class.getName()).log(Level.SEVERE,null,ex);
        } catch (IOException ex) {
            Logger.getLogger(BinaryTcpConnection.class.getName()).log(Level.SEVERE,null,ex);
        }
        if( listener != null) listener.onError(self,ConnectionEventListener.ErrorType.OPEN);
    }
    
    public void  runConnect() {
        try {
            // The Socket constructor blocks until the connection is made or refused. commTimeOut
            // does not limit this step.
            onSocketCreated(new Socket( host, port));
        } catch (IOException ex) {
            Logger.getLogger(BinaryTcpConnection.class.getName()).log(Level.SEVERE,null,ex);
            if( listener != null) listener.onError(self,ConnectionEventListener.ErrorType.OPEN);
        }
    }
        
    public void disconnect(){
        if( clientSocket != null){
            try {
                // The streams are cleared first, so send, recv and getDataCount see null and
                // return early from then on.
                outToServer = null;
                inFromServer = null;
                clientSocket.close();
                clientSocket = null;
                connected = false;
                if( listener != null) listener.onDisconnect(this);
                return;
            } catch (IOException ex) {
                Logger.getLogger(BinaryTcpConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if( listener != null) listener.onError(this,ConnectionEventListener.ErrorType.CLOSE);
    }
 
    @Override
    public String save( ){
        return "tcp://"+host+":"+port;
    }

    @Override
    public boolean load( String str){
        if( str.startsWith("tcp://")){
            if( "tcp://esp_wifi".contentEquals(str.toLowerCase())) str = "tcp://192.168.4.1:23";
            String msg = str.substring(6);
            String[] sp = msg.split(":");
            if( sp.length == 1){
                host = sp[0];
                port = 501;
                return true;
            }else if( sp.length == 2){
                host = sp[0];
                try{
                    port = Integer.parseInt(sp[1]);
                    return true;
                }catch( Exception e){
                    return false;
                 }
            }           
        }
        return false;
    }
    
    public  void  send( byte[] buf) {
        if( outToServer != null){
            try {
                outToServer.write( buf);
                outToServer.flush();
                if( listener != null) listener.onSend(buf);
                return;
            } catch (SocketException ex) {
                 Logger.getLogger(BinaryTcpConnection.class.getName()).log(Level.SEVERE, null, ex);
                 disconnect();
            } catch (IOException ex) {
                Logger.getLogger(BinaryTcpConnection.class.getName()).log(Level.SEVERE, null, ex);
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
	int count;
        
        if( inFromServer == null) return null;     
        try {
            // Returns null without reading unless maxLen bytes are already available. read may
            // still fill fewer bytes; that count goes only to onRecv, and the whole maxLen array
            // is returned.
            if ( inFromServer.available()< maxLen) return null;
            byte[] data = new byte[ maxLen];
            count = inFromServer.read( data);
            if( listener != null) listener.onRecv(data,count);
            return data;
        } catch (IOException ex) {
            Logger.getLogger(BinaryTcpConnection.class.getName()).log(Level.SEVERE, null, ex);
        }     
        if( listener != null) listener.onError(this,ConnectionEventListener.ErrorType.RECV);
        return null;
    }

    public int getDataCount(){
        if( inFromServer == null) return 0;
        // Reports 0 both after disconnect and when available fails.
        try{return inFromServer.available();} catch( IOException ex){ Logger.getLogger(BinaryTcpConnection.class.getName()).log(Level.SEVERE,null,ex);}
        return 0;
    }
    
}
