/*
 * Serves a small tree of nodes to one client over a loopback socket and checks the text replies of
 * the Server's command protocol. A root named station holds pump1, and every reply names
 * properties by their path from that root. The client writes CRLF-ended commands and reads one
 * reply line at a time, each read failing after ten seconds if nothing comes.
 */
package NodeServer;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class ServerTest {

    /**
     * A node with a volume property and a reset method; an empty string from setPropertyValue
     * means success, any other text is the error.
     */
    static class Pump extends Node {

        String volume = "0";

        Pump(String name) {
            super(name);
            addProperty(new Property("volume", Property.Type.Property, true));
            addProperty(new Property("reset", Property.Type.Method, false));
        }

        @Override
        public String getPropertyValue(Property p) {
            // Methods have no value, so they answer null; every other property answers the volume.
            return p.type == Property.Type.Method ? null : volume;
        }

        @Override
        public String setPropertyValue(Property p, String v) {
            if (p.Name.equals("reset")) {
                volume = "0";
                // Reset puts volume back to 0 and invalidates it, which the test expects to show
                // up as a CHG line for the volume.
                invalidate(getProperty("volume"));
                return "";
            }
            // Only digits and dots are accepted, so 40.5 is stored and much gets not a number.
            return v.matches("[0-9.]+") ? setVolume(v) : "not a number";
        }

        String setVolume(String v) {
            volume = v;
            return "";
        }
    }

    @Test
    public void aTreeIsServedOverALoopbackSocket() throws Exception {
        Node station = new Pump("station");
        Pump pump = new Pump("pump1");
        station.addChild(pump);
        // Port 0 with a backlog of 1 on the loopback address takes a free local port for the
        // single client.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try {
                    Socket s = listener.accept();
                    new Server(station, s.getInputStream(), s.getOutputStream()).run();
                } catch (Exception e) {
                    // the client is gone
                }
            });
            // A daemon thread, so a server still blocked on the socket cannot keep the JVM running
            // after the test.
            t.setDaemon(true);
            t.start();
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
                client.setSoTimeout(10000);
                OutputStream out = client.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                out.write("SET pump1.volume=40.5\r\n".getBytes());
                assertEquals("pw station/pump1.volume=40.5", in.readLine());
                out.write("SET pump1.volume=much\r\n".getBytes());
                assertEquals("pE station/pump1.volume=not a number", in.readLine());
                // A hex-prefixed GET wraps its replies between an opening brace with that id and a
                // closing brace, here the volume and the reset method.
                out.write("0001#GET pump1.*\r\n".getBytes());
                assertEquals("{0001", in.readLine());
                assertEquals("pw station/pump1.volume=40.5", in.readLine());
                assertEquals("m- station/pump1:reset", in.readLine());
                assertEquals("}", in.readLine());
                out.write("GET nowhere\r\nOPEN pump1\r\n".getBytes());
                assertEquals("Error", in.readLine());
                assertEquals("nO station/pump1", in.readLine());
                out.write("CALL pump1:reset()\r\n".getBytes());
                String a = in.readLine(), b = in.readLine();
                // Reset yields a volume change and a method reply whose order the test does not
                // fix, so the two lines are checked together.
                assertTrue(a + b, (a + b).contains("CHG station/pump1.volume=0") && (a + b).contains("mO station/pump1:reset"));
                // a call with no closing parenthesis and a line with no hex signature keep the link
                out.write("CALL pump1:reset(\r\nzzzz#GET pump1.volume\r\nGET pump1.volume\r\n".getBytes());
                String reply = "";
                // Lines are gathered until the reply to the final plain GET, which starts with pw;
                // the call without a closing parenthesis must still have run reset.
                for (String l = in.readLine(); !l.startsWith("pw"); l = in.readLine()) {
                    reply += l + "\n";
                }
                assertTrue(reply, reply.contains("mO station/pump1:reset"));
            }
        }
    }
}
