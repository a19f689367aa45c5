/*
 * Stand-in for the jspeedtest library's SpeedTestSocket (the served versions have another API):
 * a real HTTP GET over a socket on its own thread, timing the body to measure the download rate.
 */
package fr.bmartel.speedtest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one HTTP GET download on a new thread, reports any non-200 status as an error, times the
 * body and tells every registered listener of progress, errors and the final byte count and rates.
 * Unlike jspeedtest, whose reports carry progress and transfer-rate figures, each progress
 * callback here gets an empty SpeedTestReport.
 */
public class SpeedTestSocket {
    private final List<ISpeedTestListener> listeners = new ArrayList<ISpeedTestListener>();

    public void addSpeedTestListener(ISpeedTestListener listener) {
        listeners.add(listener);
    }

    public void startDownload(final String host, final int port, final String uri) {
        new Thread(new Runnable() {
            public void run() {
                download(host, port, uri);
            }
        }).start();
    }

    private void download(String host, int port, String uri) {
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + uri + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String status = readLine(in);
            if (!status.matches("HTTP/1\\.[01] 200.*")) {
                for (ISpeedTestListener l : listeners) {
                    l.onDownloadError(SpeedTestError.SPEED_TEST_ERROR_INVALID_HTTP_RESPONSE, status);
                }
                return;
            }
            long length = -1;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Long.parseLong(line.substring(15).trim());
                }
            }
            long start = System.nanoTime();
            long total = 0;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                total += n;
                float percent = length > 0 ? 100f * total / length : 0f;
                for (ISpeedTestListener l : listeners) {
                    l.onDownloadProgress(percent, new SpeedTestReport());
                }
            }
            float seconds = Math.max((System.nanoTime() - start) / 1e9f, 1e-6f);
            float bytesPerSecond = total / seconds;
            for (ISpeedTestListener l : listeners) {
                l.onDownloadPacketsReceived((int) total, bytesPerSecond * 8, bytesPerSecond);
            }
        } catch (IOException e) {
            for (ISpeedTestListener l : listeners) {
                l.onDownloadError(SpeedTestError.SPEED_TEST_ERROR_SOCKET_ERROR, String.valueOf(e.getMessage()));
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
