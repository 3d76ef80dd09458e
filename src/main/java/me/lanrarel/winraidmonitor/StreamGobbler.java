/*
 * Drains one process output stream on its own thread and passes each line, in order, to
 * WinRaidMonitor.diskpartOutputLine; a read failure goes to gobblerEx.
 */
package me.lanrarel.winraidmonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads diskpart's output line by line and hands each line to the monitor.
 */
public class StreamGobbler extends Thread {
	
	private WinRaidMonitor monitor;
	private InputStream is;
	
	public StreamGobbler(WinRaidMonitor monitor, InputStream is) {
		this.monitor = monitor;
		this.is = is;
	}
	
	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			String line;
			// readLine returns null at end of stream, which ends the thread.
			while ((line = reader.readLine()) != null) {
				monitor.diskpartOutputLine(line);
			}
		}
		catch (IOException ex) { monitor.gobblerEx(ex); }
	}
}
