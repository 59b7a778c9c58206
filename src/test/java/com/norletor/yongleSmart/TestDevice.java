/*
 * Starts stubs/PoolDevice.java as a child JVM on a free loopback port and collects every line it
 * prints on a daemon thread. The constructor returns once the listening line appears and the
 * settings point at that port. Tests then treat lines as the device's write log and use waitUntil
 * to run the main looper while the background work lands.
 */
package com.norletor.yongleSmart;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/PoolDevice.java on a free loopback port and points the screens' settings at it.
 */
final class TestDevice implements AutoCloseable {
    final int port;
    /**
     * Filled by the reader thread and read by test threads, hence the copy-on-write list.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;

    TestDevice(String... registers) throws Exception {
        port = freePort();
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/PoolDevice.java", "" + port));
        command.addAll(Arrays.asList(registers));
        // Standard error is merged into standard output, so errors also land in lines.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a reader left blocked does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Up to 30 s, since the source file is compiled at launch before it binds.
        waitUntil(() -> lines.contains("listening on 127.0.0.1:" + port), 30000);
        pointSettingsAt(port);
    }

    static int freePort() throws Exception {
        // Port 0 asks the OS for any free UDP port on loopback; the socket closes on return, so
        // only the number is kept.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** The screens' own settings: this machine, never the address the code has as its default. */
    static void pointSettingsAt(int port) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SP_SAVE", 0).edit()
                .putString("SEND_IP", "127.0.0.1").putString("SEND_PORT", "" + port).commit();
    }

    void waitForLine(String line) {
        waitUntil(() -> lines.contains(line), 10000);
    }

    /** Waits for the minute's write; both values are the phone's hour and minute at some point of the wait. */
    void waitForClock(String hourAddress, String minuteAddress, Calendar before) {
        // If the wait starts at 9:59 and ends at 10:00, hour 9 or 10 and minute 59 or 0 are each
        // accepted.
        waitUntil(() -> lines.stream().anyMatch(line -> line.startsWith("write " + minuteAddress + "=")), 10000);
        Calendar after = Calendar.getInstance();
        assertTrue(lines.contains("write " + hourAddress + "=" + before.get(Calendar.HOUR_OF_DAY))
                || lines.contains("write " + hourAddress + "=" + after.get(Calendar.HOUR_OF_DAY)));
        assertTrue(lines.contains("write " + minuteAddress + "=" + before.get(Calendar.MINUTE))
                || lines.contains("write " + minuteAddress + "=" + after.get(Calendar.MINUTE)));
    }

    /** Runs what the Timer and receive threads posted to the main looper until the condition holds. */
    static void waitUntil(BooleanSupplier condition, long millis) {
        // Steps in 100 ms, counting only the sleeps, so 10000 allows about 100 rounds and the real
        // limit is somewhat longer.
        for (long waited = 0; waited < millis; waited += 100) {
            // Idling first runs the posted UI updates, so the condition sees the views they set.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    @Override
    public void close() {
        // Killing the process ends its output stream, which ends the reader thread.
        process.destroy();
    }
}
