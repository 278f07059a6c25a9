/*
 * Drains a process output stream on its own thread. Each line is passed to the callback as it
 * arrives, and when the stream ends the callback receives the whole text joined by line
 * separators. Run it on a separate thread per stream, so a full output pipe does not block the
 * process.
 */
package com.norletra.vo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 逐行读取进程输出流
 */
public class ConsoleSimulator implements Runnable {

    private InputStream is;
    private ConsoleSimulatorEndCallBack callBack;

    public ConsoleSimulator(InputStream is, ConsoleSimulatorEndCallBack callBack) {
        this.is = is;
        this.callBack = callBack;
    }

    @Override
    public void run() {
        StringBuilder sb = new StringBuilder();
        try {
            // The reader decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                // A separator is added only between lines, so the final text has no trailing line
                // break.
                if (sb.length() > 0) {
                    sb.append(System.lineSeparator());
                }
                sb.append(line);
                // ing runs once per line, as soon as that line is read.
                callBack.ing(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // end runs exactly once, even after a read error, and receives whatever was read
            // before the failure.
            callBack.end(sb.toString());
        }
    }

    public interface ConsoleSimulatorEndCallBack {
        void ing(String str);

        void end(String str);
    }
}
