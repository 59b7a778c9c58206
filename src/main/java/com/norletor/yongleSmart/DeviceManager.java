/*
 * Keeps one process-wide UDP link to a device. The constructor starts a thread that listens on
 * port 12359 and forwards each packet's text to the handler. The handler hands it to the current
 * OnDeviceListener and records when that happened. sendData sends text through the same socket to
 * the address last given to setAddress. Static helpers convert hex text and build write commands.
 */
package com.norletor.yongleSmart;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceManager {
    private static final DeviceManager ourInstance = new DeviceManager();
    private long lastRecvTime;
    private MulticastSocket ms;
    private OnDeviceListener onDeviceListener;
    private String sendIP;
    private int sendPort;
    private udpReceive udpReceiveThread;
    /**
     * A Handler built without a Looper is bound to the thread that first loads this class, so
     * handleMessage and onReceiveData run there. Code 273 is ignored and code 546 carries packet
     * text.
     */
    private Handler receiveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 273) {
                return;
            }
            if (msg.what == 546) {
                String data = (String) msg.obj;
                if (DeviceManager.this.onDeviceListener != null) {
                    // The time is recorded only while a listener is set, so isConnected reports
                    // nothing received while no screen is listening.
                    DeviceManager.this.lastRecvTime = System.currentTimeMillis();
                    DeviceManager.this.onDeviceListener.onReceiveData(data);
                }
            }
        }
    };

    public static DeviceManager getInstance() {
        return ourInstance;
    }

    /**
     * Getting the singleton therefore already opens the socket and starts listening.
     */
    private DeviceManager() {
        startReceive();
    }

    public void setAddress(String sendIP, int sendPort) {
        this.sendIP = sendIP;
        this.sendPort = sendPort;
    }

    public void sendData(String data) {
        Log.i("DeviceSender", "sendData: " + data);
        // Each send runs on a new short-lived thread and reads sendIP and sendPort only when that
        // thread runs.
        new udpSend(data).start();
    }

    /**
     * Replaces any earlier receive thread: the old one is interrupted and dropped before the new
     * one starts.
     */
    public void startReceive() {
        if (this.udpReceiveThread != null) {
            try {
                this.udpReceiveThread.interrupt();
                this.udpReceiveThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.udpReceiveThread = new udpReceive(this.receiveHandler);
        this.udpReceiveThread.start();
    }

    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        String hexDigits = hexString.replace(" ", "").toUpperCase();
        // An odd-length input loses its last digit, because the length is halved with integer
        // division. For example, "0a 1F" becomes "0A1F", giving bytes 0x0A and 0x1F.
        int length = hexDigits.length() / 2;
        char[] hexChars = hexDigits.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) ((charToByte(hexChars[pos + 1]) | (charToByte(hexChars[pos]) << 4)) & 255);
        }
        return d;
    }

    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Each byte becomes two upper-case digits followed by a space, so {0x0A, 0xFF} with len 2
     * gives "0A FF " with a trailing space.
     */
    public static String bytes2HexString(byte[] b, int len) {
        String ret = "";
        for (int i = 0; i < len; i++) {
            String hex = Integer.toHexString(b[i] & 255);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret = ret + hex.toUpperCase() + " ";
        }
        return ret;
    }

    public void setOnDeviceListener(OnDeviceListener onDeviceListener) {
        this.onDeviceListener = onDeviceListener;
    }

    /**
     * The value is inserted without quotes. For example, ("D100", "1") gives
     * "mctphone","write":[{"adr":"D100","val":1}].
     */
    public static String writeCMD(String address, String value) {
        return String.format("\"mctphone\",\"write\":[{\"adr\":\"%s\",\"val\":%s}]", address, value);
    }

    public boolean isConnected() {
        // True only within 6.5 seconds of the last delivered packet. Since lastRecvTime starts at
        // 0, it is false until the first packet arrives.
        return System.currentTimeMillis() - this.lastRecvTime < 6500;
    }

    /**
     * Called when a screen closes: its listener no longer gets packets. Receiving goes on for the
     * next screen, which sets its own listener.
     */
    public void stop() {
        this.onDeviceListener = null;
    }

    public interface OnDeviceListener {
        void onReceiveData(String data);
    }

    public class udpReceive extends Thread {
        DatagramPacket dp;
        /**
         * This default is replaced by the constructor's handler.
         */
        Handler handler = new Handler();

        public udpReceive(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // The buffer is reused for every packet, and packets longer than 1024 bytes are cut to
            // fit.
            byte[] b = new byte[1024];
            try {
                InetAddress receiveAddress = InetAddress.getByName("255.255.255.255");
                DeviceManager.this.ms = new MulticastSocket(12359);
                DeviceManager.this.ms.joinGroup(receiveAddress);
            } catch (Exception e) {
                e.printStackTrace();
            }
            while (true) {
                try {
                    this.dp = new DatagramPacket(b, b.length);
                    // If opening the socket failed, ms stays null and the fresh packet keeps a
                    // null address, so the check below skips it.
                    if (DeviceManager.this.ms != null) {
                        DeviceManager.this.ms.receive(this.dp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.dp.getAddress() != null) {
                    String senderAddress = this.dp.getAddress().toString();
                    String host_ip = getLocalHostIp();
                    System.out.println("host_ip:  --------------------  " + host_ip);
                    // InetAddress.toString gives "/" before the address when there is no host
                    // name, which substring removes.
                    String senderIp = senderAddress.substring(1);
                    System.out.println("quest_ip: --------------------  " + senderIp);
                    // Skip packets this device sent itself
                    if (host_ip.equals("") || !host_ip.equals(senderIp)) {
                        // The text is copied out of the buffer here, before the next receive
                        // overwrites it.
                        String dpString = new String(b, 0, this.dp.getLength());
                        Message msg = new Message();
                        msg.what = 546;
                        msg.obj = dpString;
                        this.handler.sendMessage(msg);
                    }
                }
            }
        }

        /**
         * Returns the first IPv4 address that is not loopback, or "" when none exists. With "" no
         * packet is filtered out as self-sent.
         */
        private String getLocalHostIp() {
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface intf = en.nextElement();
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
                return "";
            } catch (SocketException ex) {
                Log.e("NetworkInfo", "获取本地ip地址失败");
                ex.printStackTrace();
                return "";
            }
        }
    }

    public class udpSend extends Thread {
        private byte[] data;

        public udpSend(String data) {
            this.data = data.getBytes();
        }

        @Override
        public void run() {
            try {
                // Any failure, including a socket that never opened, is swallowed, so the caller
                // is never told a send was lost.
                InetAddress receiveAddress = InetAddress.getByName(DeviceManager.this.sendIP);
                DatagramPacket dp = new DatagramPacket(this.data, this.data.length, receiveAddress, DeviceManager.this.sendPort);
                if (DeviceManager.this.ms != null) {
                    DeviceManager.this.ms.send(dp);
                }
            } catch (Exception e) {
            }
        }
    }
}
