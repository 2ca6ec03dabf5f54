package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.syvonix.lib.applet.ScriptLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** TCP and UDP sockets of a launched applet's service layer against servers on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class SocketApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Message payloads travel as Base64 without line breaks, the same form that received messages
     * are compared against.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * A recorded event is its name, a space, then JSON. Everything after the first space is
     * parsed, so "onTCPEvent {...}" yields the object.
     */
    private static JSONObject event(String recorded) throws Exception {
        return new JSONObject(recorded.substring(recorded.indexOf(' ') + 1));
    }

    @Test
    public void tcpRefusesTheAnyLocalAddressOfAServerOfThisMachine() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 1 on loopback only. The 500
        // ms accept timeout lets the later assertThrows show that no connection arrived.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(500);
            assertEquals("createTCPSocket:ok", host.call("createTCPSocket", "{\"socketId\":\"t1\"}").getString("errMsg"));
            // 0.0.0.0 reaches this machine as loopback does, so it is refused before connecting.
            assertEquals("connectTCPSocket:ok", host.call("connectTCPSocket",
                    "{\"socketId\":\"t1\",\"address\":\"0.0.0.0\",\"port\":" + server.getLocalPort() + "}").getString("errMsg"));
            // The connect call answers ok at once; the refusal appears only as an onError event.
            JSONObject error = event(host.awaitEvent("onTCPEvent"));
            assertEquals("onError", error.getString("type"));
            assertEquals("connect fail: invalid address 0.0.0.0:" + server.getLocalPort(),
                    error.getJSONObject("payload").getString("errMsg"));
            // No client reached the server, so accept times out after 500 ms.
            assertThrows(SocketTimeoutException.class, server::accept);
            // Unconnected, a message is not sent and the close is refused, each told by an event.
            assertEquals("sendTCPMessage:ok", host.call("sendTCPMessage",
                    "{\"socketId\":\"t1\",\"message\":\"" + b64("ping") + "\"}").getString("errMsg"));
            assertEquals("send socket tcp not call accept or connect",
                    event(host.awaitEvent("onTCPEvent")).getJSONObject("payload").getString("errMsg"));
            host.call("closeTCPSocket", "{\"socketId\":\"t1\"}");
            assertEquals("close socket tcp not call bind or connect",
                    event(host.awaitEvent("onTCPEvent")).getJSONObject("payload").getString("errMsg"));
            // Once closed, its id can be taken again.
            assertEquals("createTCPSocket:ok", host.call("createTCPSocket", "{\"socketId\":\"t1\"}").getString("errMsg"));
        }
    }

    @Test
    public void tcpRefusesLoopbackUnknownSocketsAndDuplicates() throws Exception {
        host.call("createTCPSocket", "{\"socketId\":\"t1\"}");
        // A second create with the same id is refused with a bare message, without the
        // createTCPSocket: prefix the UDP form carries.
        assertEquals("TCP Socket with socketId t1 already exist",
                host.call("createTCPSocket", "{\"socketId\":\"t1\"}").getString("errMsg"));
        // An unknown id is reported in the call's own errMsg, not through an event.
        assertEquals("TCP Socket with socketId nope does not exist",
                host.call("sendTCPMessage", "{\"socketId\":\"nope\",\"message\":\"" + b64("x") + "\"}").getString("errMsg"));
        // A loopback connect fails through an onError event with errCode -4; nothing listens on
        // port 40000 in this test.
        host.call("connectTCPSocket", "{\"socketId\":\"t1\",\"address\":\"127.0.0.1\",\"port\":40000}");
        JSONObject error = event(host.awaitEvent("onTCPEvent"));
        assertEquals("onError", error.getString("type"));
        assertEquals(-4, error.getJSONObject("payload").getInt("errCode"));
        host.call("connectTCPSocket", "{\"socketId\":\"t1\",\"address\":\"0.0.0.0\",\"port\":8080}");
        assertEquals("connect fail: invalid address 0.0.0.0:8080",
                event(host.awaitEvent("onTCPEvent")).getJSONObject("payload").getString("errMsg"));
    }

    @Test
    public void udpBindsSendsAndReceivesOnLoopback() throws Exception {
        // The peer is bound to loopback on a system-picked port and plays the remote side.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            assertEquals("createUDPSocket:ok", host.sync("createUDPSocket", "{\"socketId\":\"u1\"}").getString("errMsg"));
            // With no port given, bindUDPPort answers with the port it took, which must be
            // positive.
            int port = host.sync("bindUDPPort", "{\"socketId\":\"u1\"}").getInt("port");
            assertTrue(port > 0);
            // offset 1 and length 3 cut "hello" down to its bytes 1 to 3, so the peer reads "ell".
            assertEquals("sendUDPMessage:ok", host.sync("sendUDPMessage", "{\"socketId\":\"u1\",\"address\":\"127.0.0.1\",\"port\":"
                    + peer.getLocalPort() + ",\"message\":\"" + b64("hello") + "\",\"offset\":1,\"length\":3}").getString("errMsg"));
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            peer.setSoTimeout(5000);
            peer.receive(packet);
            assertEquals("ell", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            // The datagram's source port equals the bound port, so the peer replies to that port.
            assertEquals(port, packet.getPort());
            byte[] reply = "pong".getBytes(StandardCharsets.UTF_8);
            peer.send(new DatagramPacket(reply, reply.length, InetAddress.getByName("127.0.0.1"), port));
            // The reply arrives as an onUDPMessage event carrying the Base64 message, the sender's
            // port, and size 4 for the four bytes of "pong".
            JSONObject message = event(host.awaitEvent("onUDPMessage"));
            assertEquals("u1", message.getString("socketId"));
            assertEquals(b64("pong"), message.getString("message"));
            assertEquals(peer.getLocalPort(), message.getInt("port"));
            assertEquals(4, message.getInt("size"));
            assertEquals("closeUDPSocket:ok", host.sync("closeUDPSocket", "{\"socketId\":\"u1\"}").getString("errMsg"));
        }
    }

    @Test
    public void udpChecksItsParametersAndSocketIds() throws Exception {
        // With no socketId at all, the create fails as "param is empty".
        assertEquals("createUDPSocket:fail param is empty", host.sync("createUDPSocket", "{}").getString("errMsg"));
        assertEquals("bindUDPPort:fail UDP Socket with socketId \"nope\" does not exist",
                host.sync("bindUDPPort", "{\"socketId\":\"nope\"}").getString("errMsg"));
        host.sync("createUDPSocket", "{\"socketId\":\"u1\"}");
        assertEquals("createUDPSocket:fail UDP Socket with socketId u1 already exist",
                host.sync("createUDPSocket", "{\"socketId\":\"u1\"}").getString("errMsg"));
        // Each send fills in one more field. No port is reported as port -1, then a missing
        // message is reported, and with both present the unbound socket is refused.
        assertEquals("sendUDPMessage:fail port is -1",
                host.sync("sendUDPMessage", "{\"socketId\":\"u1\",\"address\":\"127.0.0.1\",\"message\":\"\"}").getString("errMsg"));
        assertEquals("sendUDPMessage:fail message is null",
                host.sync("sendUDPMessage", "{\"socketId\":\"u1\",\"address\":\"127.0.0.1\",\"port\":9}").getString("errMsg"));
        assertEquals("sendUDPMessage:fail socket is not bound", host.sync("sendUDPMessage",
                "{\"socketId\":\"u1\",\"address\":\"127.0.0.1\",\"port\":9,\"message\":\"" + b64("x") + "\"}").getString("errMsg"));
        // Asynchronously too, the sync handler's answer reaches the bridge.
        assertEquals("closeUDPSocket:fail UDP Socket with socketId nope does not exist",
                host.call("closeUDPSocket", "{\"socketId\":\"nope\"}").getString("errMsg"));
    }
}
