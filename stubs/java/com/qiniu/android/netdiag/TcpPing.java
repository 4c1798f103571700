// Stand-in for qiniu's netdiag TcpPing (not served): times real TCP connects to host:port, off the
// caller's thread, and hands the summary (times in ms) to the callback. A connect that fails or
// times out counts as dropped.
package com.qiniu.android.netdiag;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpPing {
    private static final int TIMEOUT_MS = 5000;

    public interface Callback {
        void complete(Result result);
    }

    public static class Result {
        public final int maxTime;
        public final int minTime;
        public final int avgTime;
        public final int dropped;

        Result(int maxTime, int minTime, int avgTime, int dropped) {
            this.maxTime = maxTime;
            this.minTime = minTime;
            this.avgTime = avgTime;
            this.dropped = dropped;
        }
    }

    public static void start(String host, int port, int count, Output output, Callback complete) {
        Thread thread = new Thread(() -> complete.complete(run(host, port, count, output)), "TcpPing");
        thread.setDaemon(true);
        thread.start();
    }

    private static Result run(String host, int port, int count, Output output) {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (IOException e) {
            output.write("unknown host " + host + ": " + e.getMessage());
            return new Result(0, 0, 0, count);
        }
        String ip = address.getHostAddress();
        int max = 0, min = Integer.MAX_VALUE, sum = 0, dropped = 0;
        for (int i = 0; i < count; i++) {
            long start = System.currentTimeMillis();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
                int time = (int) (System.currentTimeMillis() - start);
                max = Math.max(max, time);
                min = Math.min(min, time);
                sum += time;
                output.write("connected to " + ip + ":" + port + " in " + time + "ms");
            } catch (IOException e) {
                dropped++;
                output.write("connect to " + ip + ":" + port + " failed: " + e.getMessage());
            }
        }
        int connected = count - dropped;
        if (connected == 0) return new Result(0, 0, 0, dropped);
        return new Result(max, min, sum / connected, dropped);
    }
}
