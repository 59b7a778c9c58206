/*
 * Stand-in for the pool controller, a device that this machine lacks. It is a register store that
 * answers the app's UDP read requests and applies its writes; it runs no controller program, so a
 * written command bit does not change the status bit that a screen polls.
 *
 * java stubs/PoolDevice.java PORT [ADDRESS=VALUE ...]
 *
 * It listens on 127.0.0.1:PORT. ADDRESS=VALUE pairs set registers at start, written as the app
 * writes addresses: U16@I:R15052=725 (a 16-bit word), B01@I:R1064.b0=1 or B01@I:R0:b3=1 (bit N of
 * that word). Each write applied is printed as one line "write ADDRESS=VALUE".
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PoolDevice {
    private static final Pattern BIT = Pattern.compile("B01@(.+)[.:]b(\\d+)");
    private static final Pattern WORD = Pattern.compile("U16@(.+)");
    private static final Pattern PAIR = Pattern.compile("\"([^\"]*)\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern DM_WRITE = Pattern.compile("\"adr\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"val\"\\s*:\\s*([^,}\\]\\s]+)");
    private static final Pattern ID = Pattern.compile("^\\s*\\{?\\s*(?:\"id\"\\s*:\\s*)?\"([^\"]*)\"");

    private final Map<String, Integer> words = new HashMap<>();

    public static void main(String[] args) throws Exception {
        PoolDevice device = new PoolDevice();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].lastIndexOf('=');
            device.write(args[i].substring(0, eq), args[i].substring(eq + 1), false);
        }
        DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]), InetAddress.getLoopbackAddress());
        System.out.println("listening on 127.0.0.1:" + socket.getLocalPort());
        byte[] buffer = new byte[4096];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            String reply = device.handle(request);
            if (reply != null) {
                byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            }
        }
    }

    /** Applies a request's writes and returns the answer to its reads, or null when it has none. */
    String handle(String request) {
        String read = section(request, "read");
        String write = section(request, "write");
        if (write != null) {
            Matcher dm = DM_WRITE.matcher(write);
            while (dm.find()) {
                write(dm.group(1), dm.group(2), true);
            }
            Matcher pairs = PAIR.matcher(write);
            while (pairs.find()) {
                String command = pairs.group(2);
                int underscore = command.lastIndexOf('_');
                if (underscore > 0) {
                    write(command.substring(0, underscore), command.substring(underscore + 1), true);
                }
            }
        }
        if (read == null) {
            return null;
        }
        Matcher id = ID.matcher(request);
        StringBuilder reply = new StringBuilder("{\"id\":\"").append(id.find() ? id.group(1) : "").append("\",\"read\":{");
        Matcher pairs = PAIR.matcher(read);
        String separator = "";
        while (pairs.find()) {
            reply.append(separator).append('"').append(pairs.group(1)).append("\":\"").append(read(pairs.group(2))).append('"');
            separator = ",";
        }
        return reply.append("}}").toString();
    }

    /** The text after "NAME": up to the bracket that closes the one it opens with. */
    private static String section(String request, String name) {
        int start = request.indexOf("\"" + name + "\"");
        if (start < 0) {
            return null;
        }
        start = request.indexOf(':', start) + 1;
        int depth = 0;
        for (int i = start; i < request.length(); i++) {
            char c = request.charAt(i);
            if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return request.substring(start, i + 1);
            }
        }
        return request.substring(start);
    }

    int read(String address) {
        Matcher bit = BIT.matcher(address);
        if (bit.matches()) {
            return (words.getOrDefault(bit.group(1), 0) >> Integer.parseInt(bit.group(2))) & 1;
        }
        Matcher word = WORD.matcher(address);
        return word.matches() ? words.getOrDefault(word.group(1), 0) : 0;
    }

    void write(String address, String text, boolean print) {
        int value = (int) Double.parseDouble(text.trim());
        Matcher bit = BIT.matcher(address);
        Matcher word = WORD.matcher(address);
        if (bit.matches()) {
            int mask = 1 << Integer.parseInt(bit.group(2));
            int old = words.getOrDefault(bit.group(1), 0);
            words.put(bit.group(1), value != 0 ? old | mask : old & ~mask);
        } else if (word.matches()) {
            words.put(word.group(1), value & 0xFFFF);
        } else {
            System.out.println("unknown address " + address);
            return;
        }
        if (print) {
            System.out.println("write " + address + "=" + value);
        }
    }
}
