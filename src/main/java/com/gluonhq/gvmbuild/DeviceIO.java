/*
 * Runs an app on a device over a connection that MobileDeviceBridge opened, speaking GDB remote
 * packets: it sends the executable path, checks the launch, continues, then relays console output.
 * request frames and sends each packet and then waits in receivePacket, which acknowledges every
 * packet it returns. rerouteIO must run once, after the connection is open; it blocks until the
 * app exits or is killed.
 */
package com.gluonhq.gvmbuild;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HexFormat;

import jnr.ffi.Pointer;

/**
 * Launches an installed app through debugserver, with the GDB remote protocol, and prints its
 * output until it ends.
 */
public class DeviceIO {

    private final MobileDeviceBridge bridge = MobileDeviceBridge.instance;
    private final Pointer connection;
    private final String appPath;
    /**
     * Bytes received but not yet consumed; anything after a whole packet stays here for the next
     * receivePacket call.
     */
    private final StringBuilder received = new StringBuilder();

    public DeviceIO(Pointer connection, String appPath) {
        this.connection = connection;
        this.appPath = appPath;
    }

    public void rerouteIO() throws IOException {
        String bundle = Paths.get(appPath).getFileName().toString();
        // Drops ".app" from the bundle name, so ".../HelloFX.app" gives ".../HelloFX.app/HelloFX";
        // the path must end in ".app".
        String executable = appPath + "/" + bundle.substring(0, bundle.length() - ".app".length());
        String hexPath = HexFormat.of().formatHex(executable.getBytes(StandardCharsets.UTF_8));
        // The argument length counts hex digits, twice the byte count, so a 10-byte path sends
        // "A20,0," plus 20 digits.
        request("A" + hexPath.length() + ",0," + hexPath);
        String launched = request("qLaunchSuccess");
        if (!"OK".equals(launched)) {
            throw new IOException("debugserver could not launch " + executable + ": " + launched);
        }
        String packet = request("c");
        // W (exited) and X (killed by a signal) end the loop; other stop replies are read and
        // dropped, except O packets.
        while (!packet.startsWith("W") && !packet.startsWith("X")) {
            if (packet.startsWith("O")) {
                // O packets carry program output as hex, decoded to UTF-8 text before printing.
                System.out.print(new String(HexFormat.of().parseHex(packet.substring(1)), StandardCharsets.UTF_8));
            }
            packet = receivePacket();
        }
        LoggingSupport.logInfo("App ended: " + packet);
    }

    /**
     * Sends a packet, $payload#checksum, and returns the payload of the answer.
     */
    private String request(String payload) {
        int sum = 0;
        for (byte b : payload.getBytes(StandardCharsets.ISO_8859_1)) {
            // Masking with 0xff adds each byte as 0 to 255; for "c" the sum is 99, so the frame is
            // "$c#63".
            sum += b & 0xff;
        }
        bridge.send(connection, String.format("$%s#%02x", payload, sum % 256).getBytes(StandardCharsets.ISO_8859_1));
        return receivePacket();
    }

    /**
     * Receives until a whole packet is there, acknowledges it and returns its payload.
     */
    private String receivePacket() {
        byte[] buffer = new byte[4096];
        int start;
        int end;
        // Waits until a '$', a later '#' and the two checksum digits after it have all arrived.
        while ((start = received.indexOf("$")) < 0 || (end = received.indexOf("#", start)) < 0
                || received.length() < end + 3) {
            int n = bridge.receive(connection, buffer);
            received.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
        }
        String payload = received.substring(start + 1, end);
        // Removes the packet and everything before it, including stray acknowledgement characters.
        received.delete(0, end + 3);
        bridge.send(connection, "+".getBytes(StandardCharsets.ISO_8859_1));
        return payload;
    }
}
