/*
 * Serves a line-based text protocol for a Node tree over one input and one output stream. run
 * reads each line, strips an optional four-hex-digit signature ended by '#', parses it into a
 * Command, processes it against the tree and the subscription list, then queues it on commandOut.
 * A separate sender thread drains that queue and writes each Command's response, so replies and
 * change notifications share one ordered output. The server also registers itself as a node change
 * listener and queues notification lines for subscribed nodes.
 */
package NodeServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Remote call | Client to Serv | Description
 * --
 * GET path.prop | GET path : method | Get a property or method entry
 *
 * SET path.prop=value | Set a property
 *
 * CALL path:method(args) | Call a method on the device
 *
 * OPEN path/* | OPEN path subscribe to property changes
 *
 * CLOSE path/* | CLOSE path cancel subscription
 *
 * DEBUGPRINTF | toggle redirection of System.out to the client
 *
 */
public class Server implements ChangeListener,Runnable {
    Node root;
    BufferedReader in;
    OutputStream out;
    /**
     * Holds the System.out saved while output is redirected to the client; null means no redirect,
     * which the DEBUGPRINTF toggle tests.
     */
    java.io.PrintStream os;
    /**
     * Every outgoing message, both command replies and change notifications, passes through this
     * queue to the sender thread.
     */
    LinkedBlockingQueue<Server.Command> commandOut = new LinkedBlockingQueue();
    /**
     * Cleared when input ends; the sender thread tests it between writes.
     */
    boolean running = true;
    
    public void debug(boolean isEnabled){
        // Enabling saves the current System.out and routes process-wide standard output to the
        // client stream; disabling restores the saved stream.
        if(isEnabled){
            os = System.out;
            PrintStream ps = new PrintStream(out);
            System.setOut(ps);
        }else{
            if(os!=null){
                System.setOut(os);
                os = null;
            }
        }
    }
    
    /**
     * Nodes opened by OPEN; the listener callbacks consult it to decide what to report.
     */
    List<Node> subscribedNodes = new ArrayList();

    public Server(Node root, InputStream in, OutputStream out) {
        this.root = root;
        this.in = new BufferedReader(new InputStreamReader(in));
        this.out = out;
    }
    
    @Override
    public void onNodeChanged(Node node, ChangeType type) {        
        // A change is reported when the node itself or its parent is subscribed, so children added
        // later under a subscribed node are reported too.
        if (subscribedNodes.contains(node.getParent()) || subscribedNodes.contains(node)) {
            // NEW and DEL get a header line such as "NEW r/a"; CHG skips it and sends only values.
            if (type != ChangeType.CHG) {
                commandOut.add(new Command(type + " " + node.getPath(root)));
            }
            // NEW and CHG then send one line per value-type entry, e.g. "CHG r/a.temp=20"; DEL
            // sends no values.
            if (type != ChangeType.DEL) {
                for (Property p : node.getProps()) {
                    if(p.type == Property.Type.Property){
                        Command c = new Command(type + " " + node.getPath(root) + "." +
                           p.Name + "=" + node.getPropertyValue(p));
                        commandOut.add(c);
                    }
                }
            }
        }
    }

    @Override
    public void onPropertyChanged(Node node, Property name, ChangeType type) {
        // Unlike node events, only the node itself must be subscribed; a subscribed parent is not
        // enough.
        if (subscribedNodes.contains(node)) {
            if(name != null){
                Command c = new Command(type+" " + node.getPath(root) + "." +
                        name.Name + "=" + node.getPropertyValue(name));
                commandOut.add(c);
            }
        }
    }
    
    /**
     * Serves both as a parsed client request carrying its reply text and, through the one-argument
     * constructor, as a ready-made notification line.
     */
    class Command{
        public static final int typeInvalid = 0;
        public static final int typeGet = 1;
        public static final int typeSet = 2;
        public static final int typeCall = 3;    
        public static final int typeOpen = 4;
        public static final int typeClose = 5;
        public static final int typeDebug = 6;
        /**
         * process only tells errorNone apart from the rest; every other code yields the same
         * single "Error" line.
         */
        public static final int errorNone = 0;
        public static final int errorNodeNotFound = 1;
        public static final int errorPropertyNotFound = 2;
        public static final int errorMethodNotFound = 3;
        public static final int errorSyntax = 4;
        
        public int error = errorNone;
        public int type = typeInvalid;
        public boolean isWildCharNode = false;
        public boolean isWildCharProperty = false;
        public Node node = null;
        public Property prop = null;        
        public String value = null;
        
    private Node getNodebyPath(Node root, String path) {
        if (path.endsWith("/*")) {
            isWildCharNode = true;
            return root.getChildNode(path.substring(0, path.length() - 2));
        }
        return root.getChildNode(path);
    }
    
    void sendPropertyResponse(Node root, Node child, Property p) {
         // Methods are listed as "m- path:name"; values as "pw" or "pr" by writability, e.g. "pw
         // r/a.temp=20", or as "pE" with an empty value when the node returns null.
         if (p.type == Property.Type.Method) {
                addResponseLine("m- " + child.getPath(root)+ ":" + p.Name );
            } else {
                String val = child.getPropertyValue(p);
                String ret = "pE ";
                if (val == null) {
                    val = "";
                } else {
                    ret = p.writable ? "pw " : "pr ";
                }
                addResponseLine(ret + child.getPath(root) + "." + p.Name + "=" + val);
            }           
    }

    void sendNodeResponse(Node root, Node child) {
        // Lists the node's direct children first, then every entry for ".*", the one named entry,
        // or nothing more for a bare path.
        for (Node n : child.getChilds()) {
            addResponseLine("n- " + n.getPath(root));
        }
        if (isWildCharProperty) {
            for (Property p : child.getProps()) {
                sendPropertyResponse(root, child, p);
            }
        } else if (prop != null) {
            sendPropertyResponse(root, child, prop);
        }
    }

    public void process(Server server) {
        Node root = server.root;
        List<Node> subscriptions = server.subscribedNodes;
        String resp;
        // Unknown commands keep typeInvalid and no error, so no case matches and the reply is
        // empty.
        if (error == errorNone) {
            switch (type) {
                case typeGet:
                    if (isWildCharNode) {
                        for (Node n : node.getChilds()) {
                            sendNodeResponse(root, n);
                        }
                    } else {
                        sendNodeResponse(root, node);
                    }
                    break;
                case typeSet:
                    resp = node.setPropertyValue(prop, value);                   
                    // An empty string from setPropertyValue means success; the echo is followed by
                    // invalidate, which fires CHG to all listeners. Because process runs before
                    // the Command is queued, a subscribed client receives that CHG notification
                    // ahead of this reply.
                    if (resp != null && resp.length() == 0) {
                        sendPropertyResponse(root, node, prop);
                        node.invalidate(prop);
                    } else {
                        addResponseLine("pE " + node.getPath(root) + "." + prop.Name + "=" + resp);
                    }
                    break;
                case typeCall:
                    // Methods are invoked through setPropertyValue with the argument text as the
                    // value; an empty result is reported as mO, anything else as mE.
                    resp = node.setPropertyValue(prop, value);
                    if (resp != null && resp.length() == 0) {
                        addResponseLine("mO " + node.getPath(root) + ":" + prop.Name);
                    } else {
                        addResponseLine("mE " + node.getPath(root) + ":" + prop.Name);
                    }
                    break;
                case typeOpen:
                    // node is null only when the path did not resolve, since an empty path yields
                    // the root; that case lists current subscriptions instead.
                    if (node != null) {
                        if(isWildCharNode){
                            //subscribe all children
                            for(Node n : node.getChilds()){
                                // The contains checks keep duplicates out of the list; the node
                                // itself is subscribed as well below.
                                if(!subscriptions.contains(n)){
                                    subscriptions.add(n);                                
                                }
                            }
                        }
                        if (!subscriptions.contains(node)) {
                            subscriptions.add(node);                            
                        }
                        addResponseLine("nO " + node.getPath(root)+ (isWildCharNode?"/*":""));
                    } else {
                        //list all subscriptions
                        for (Node n : subscriptions) {
                            addResponseLine("nO " + n.getPath(root));
                        }
                    }
                    break;
                case typeClose:
                    // A wildcard close drops each current child and then the node; parseLine has
                    // already set an error if the path did not resolve.
                    if (isWildCharNode) {
                        //remove subscription for all child nodes
                        for (Node n : node.getChilds()) {
                            subscriptions.remove(n);
                        }
                    }
                    subscriptions.remove(node);                    
                    addResponseLine("nC " + node.getPath(root) + (isWildCharNode ? "/*" : ""));
                    break;
                case typeDebug:
                    // Toggles: redirect when no stream is saved, restore otherwise.
                    server.debug(server.os == null);
                    break;
            }
            
        } else {
            addResponseLine("Error");
        }
    }

        private void parseLine(Node root, String line) {
            String cmd;
            String args;
            int tmptype;
            // Splits at the first space; a line starting with a space has beginIndex 0 and is
            // taken whole as the command name.
            int beginIndex = line.indexOf(' ');
            cmd = beginIndex > 0 ? line.substring(0, beginIndex) : line;
            args = beginIndex > 0 ? line.substring(beginIndex + 1) : "";
            int len, len2;
            switch (cmd.toUpperCase()) {
                case "DEBUGPRINTF":
                   type = typeDebug;
                    break;
                case "GET":
                    type = typeGet;
                    len = args.length();
                    // The earlier of '.' and ':' splits path from name, ignoring index 0: "a:m.x"
                    // is method "m.x" on a, while "a.p:x" is property "p:x". With neither, the
                    // whole argument is the path.
                    len2 = args.indexOf('.');
                    tmptype = 0;
                    if (len2 > 0 && len2 < len) {
                        tmptype = 1;
                        len = len2;
                    }
                    len2 = args.indexOf(':');
                    if (len2 > 0 && len2 < len) {
                        tmptype = 2;
                        len = len2;
                    }
                    node = getNodebyPath(root, args.substring(0, len));
                    if(node != null){
                        switch (tmptype) {
                            case 1://property
                                String propName = args.substring(len+1, args.length());                                
                                // "*" requests every entry of the node, handled later by
                                // sendNodeResponse.
                                if(propName.equalsIgnoreCase("*")){
                                    isWildCharProperty = true;
                                }else {
                                    prop = node.getProperty(propName);
                                    if (prop == null) {
                                        error = errorPropertyNotFound;
                                    }
                                }
                                break;
                            case 2://method
                                prop = node.getProperty(args.substring(len+1, args.length()));
                                if (prop == null) {
                                    error = errorMethodNotFound;
                                }
                                break;
                        }
                    }else{
                        error = errorNodeNotFound;
                    }
                    break;
                case "SET":
                    type  = typeSet;
                    //SET path.myProperty=value
                    len = args.indexOf('.');
                    if (len >= 0){
                        node = getNodebyPath(root, args.substring(0, len));
                        if(node != null){
                            args = args.substring(len+1);
                            len = args.indexOf('=');
                            if(len >= 0){
                                prop = node.getProperty(args.substring(0, len));
                                if (prop != null){
                                    value = args.substring(len+1);
                                }else{
                                    error = errorPropertyNotFound;
                                }
                            }else{
                                error = errorSyntax;
                            }
                        }else{
                            error = errorNodeNotFound;
                        }
                    }else{
                        error = errorSyntax;
                    }

                    break;
                case "CALL":
                    type  = typeCall;
                    //CALL path:myMethod(param)
                    len = args.indexOf(':');
                    if (len >= 0){
                        node = getNodebyPath(root, args.substring(0, len));
                        if(node != null){
                            args = args.substring(len+1);
                            len = args.indexOf('(');
                            if(len >= 0){
                                prop = node.getProperty(args.substring(0, len));
                                if (prop != null){
                                    value = args.substring(len+1, args.endsWith(")") ? args.length()-1 : args.length());
                                }else{
                                    error = errorPropertyNotFound;
                                }
                            }else{
                                error = errorSyntax;
                            }
                        }else{
                            error = errorNodeNotFound;
                        }
                    }else{
                        error = errorSyntax;
                    }
                    break;
                case "OPEN":
                    type = typeOpen;
                    // No error is set on a miss, letting process list subscriptions instead.
                    node = getNodebyPath(root, args);
                    break;
                case "CLOSE":
                    type = typeClose;
                    node = getNodebyPath(root, args);
                    if(node == null)error=errorNodeNotFound;
                    break;
            }
        }
        /**
         * -1 means no signature was sent and the reply goes out unwrapped.
         */
        int signature = -1;
        String line = null;
        String response = "";
        
        public Command(String response){
            this.response = response + "\r\n";
        }

        public Command(Node root, String command,int signature){
            line = command;
            this.signature = signature;
            parseLine(root,line);
        }

        public void addResponseLine(String line){
            response += line+ "\r\n";
        }

        public String getResponse(){
            // A signature wraps the reply in braces with the signature as four uppercase hex
            // digits: 26 gives "{001A", CRLF, the lines, then "}" and CRLF.
            return signature >= 0?"{"+String.format("%04X",signature) + "\r\n" + response + "}\r\n":response;
        }
    }
    
    @Override
    public void run() {
        Node.addListener(this);
        // The sender thread blocks on take and writes each response in queue order using the
        // platform default charset.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(running){
                    try {
                        Server.Command cmd = commandOut.take();
                        if(cmd != null){
                            out.write(cmd.getResponse().getBytes());
                        }else{
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        },"NodeServerSender").start();    
        String line = null; 
        // An IOException or any RuntimeException from parsing or processing ends the loop, like
        // end of stream.
        try {
            while ((line = in.readLine()) != null) {
                int signature;
                //parse signature
                signature = line.indexOf('#');
                // "001A#GET a" has '#' at index 4 after four hex digits, so signature is 26 and
                // "GET a" is parsed; any other line keeps -1 and is parsed whole.
                if(signature == 4 && line.substring(0, 4).matches("[0-9A-Fa-f]{4}")){
                    signature = Integer.parseInt(line.substring(0, 4),16);
                    line = line.substring(5);
                }else{
                   signature = -1;
                }
                
                // Processing happens on this thread before queuing, so subscriptions and node
                // values change in the order lines arrive.
                Command cmd = new Command(root,line,signature);
                cmd.process(this);
                commandOut.add(cmd);
            }
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Clearing running before queuing the blank Command matters: the sender wakes from take,
        // writes a lone CRLF, then sees the flag and stops.
        running = false;
        //add command to terminate thread
        commandOut.add(new Command(""));
        Node.removeListener(this);
    }
}
