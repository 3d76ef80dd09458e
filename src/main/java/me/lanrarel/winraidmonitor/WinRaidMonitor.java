/*
 * Checks the health of one mirrored Windows volume and mails a report. main parses the
 * command-line options, configures a Sendmail and calls checkStatus. That method writes a
 * temporary diskpart script, runs diskpart, and has a StreamGobbler thread feed each output line
 * back through diskpartOutputLine. It then joins that thread, finds the volume's row and reads its
 * status column. A status other than the OK text always triggers a mail; a healthy status is
 * mailed only when always-send is set.
 */
package me.lanrarel.winraidmonitor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;

public class WinRaidMonitor {
	
	private static final String APP_NAME = "WinRaidMonitor";
	private static final String VERSION = "1.3";
	private static final boolean FAKE_DISKPART = false;
	/**
	 * Not final because the static block assigns it once the host name is known.
	 */
	private static String MAIL_SUBJECT = null;
	/**
	 * WINDOWS_DIR also serves as the working directory of the diskpart process.
	 */
	private static final String WINDOWS_DIR, DISKPART_PRG;
	private static final String DISKPART_CMD = "list volume";
	private static final String DEF_STATUS_OK = "Healthy";
	private static final String DEF_MIRROR_LABEL = "Mirror";
	private static final String WEB_HOME = "https://raid-monitor.example/";
	private static final int DEF_SMTP_PORT = 25; 
	private Sendmail sendmail;
	/**
	 * Filled only by diskpartOutputLine and read by parseDiskpartOutput once the gobbler thread
	 * has finished.
	 */
	private Vector<String> diskpartOutput;
	
	static {
		String h = null;
		// A failed lookup still yields a subject, because finally runs after the fallback host
		// name is set.
		try { h = InetAddress.getLocalHost().getHostName(); }
		catch (Exception ex) { h = "Unknown Host"; }
		finally { MAIL_SUBJECT = APP_NAME + " Status on " + h; }
		
		WINDOWS_DIR = System.getenv("windir");
		DISKPART_PRG = WINDOWS_DIR + "\\system32\\diskpart.exe";
	}
	
	public static void main(String[] args) {
		// Defaults for values that the option parser later overwrites, or that keep their value
		// when an optional flag is absent.
		char letter = 'C';
		String host = "";
		String mailFrom = "";
		String mailTo = "";
		int port = DEF_SMTP_PORT;
		boolean debug = false;
		boolean useSSL = false;
		String user = "";
		String pass = "";
		boolean alwSend = false;
		String statusOK = DEF_STATUS_OK;
		String mirrorLabel = DEF_MIRROR_LABEL;
		
		// Quit with error when not running on a windows machine 
		String os = System.getProperty("os.name").toLowerCase();
		// Matches any os.name containing "win", such as "Windows 10".
		if (os.indexOf("win") == -1) {
			System.err.println("This application can only run on Windows machines.");
			System.exit(1);
		}		
		
		HelpFormatter usage = new HelpFormatter();
		Options options = new Options();
		Option oLetter = new Option("l", true, "drive letter of the mirror to check");
		// A missing required option raises MissingOptionException, which prints the usage text and
		// exits with status 1.
		oLetter.setRequired(true);
		Option oHost = new Option("h", true, "SMTP host to send mail to");
		oHost.setRequired(true);
		Option oPort = new Option("p", true, "Port the SMTP is listening at (optional, default: " + DEF_SMTP_PORT + ")");
		Option oFrom = new Option("f", true, "FROM mail address");
		oFrom.setRequired(true);
		Option oTo = new Option("t", true, "TO mail address");
		oTo.setRequired(true);
		Option oDebug = new Option("d", false, "Print debugging output (optional)");
		Option oSSL = new Option("s", false, "Encrypt SMTP connection via SSL (optional)");
		Option oUser = new Option("u", true, "Username for STMP authentication (optional)");
		Option oPass = new Option("w", true, "Password for STMP authentication (optional)");
		Option oAlwSend = new Option("a", false, "Always send mail, even if mirror is healthy (optional)");
		Option oStatusOK = new Option("o", true, "Diskpart OK status for healthy mirror on non-EN systems (optional)");
		Option oMirrorLabel = new Option("m", true, "What to look for instead of '" + DEF_MIRROR_LABEL + "' on non-EN systems (optional)");
		options.addOption(oLetter);
		options.addOption(oHost);
		options.addOption(oPort);
		options.addOption(oFrom);
		options.addOption(oTo);
		options.addOption(oDebug);
		options.addOption(oSSL);
		options.addOption(oUser);
		options.addOption(oPass);
		options.addOption(oAlwSend);
		options.addOption(oStatusOK);
		options.addOption(oMirrorLabel);

		try {
			CommandLineParser parser = new PosixParser();
			CommandLine cmd = parser.parse(options, args);
			// Only the first character counts, so "-l f:" selects 'F'; an empty value throws and
			// ends in exit status 2.
			letter = cmd.getOptionValue('l').toUpperCase().charAt(0);
			host = cmd.getOptionValue('h');
			// A non-numeric port raises NumberFormatException, which the generic handler reports
			// with exit status 2.
			port = cmd.hasOption('p') ? Integer.valueOf(cmd.getOptionValue('p')) : DEF_SMTP_PORT;
			mailFrom = cmd.getOptionValue('f');
			mailTo = cmd.getOptionValue('t');
			debug = cmd.hasOption('d');
			useSSL = cmd.hasOption('s');
			user = cmd.getOptionValue('u');
			pass = cmd.getOptionValue('w');
			alwSend = cmd.hasOption('a');
			String ok = cmd.getOptionValue('o');
			if (ok != null) statusOK = ok;
			String mirror = cmd.getOptionValue('m');
			if (mirror != null) mirrorLabel = mirror;

			// Authentication needs both values, so giving exactly one of -u and -w is rejected.
			if ((user != null && pass == null) || (user == null && pass != null)) {
				System.out.println("Both username and password must be given (or none)");
				System.exit(1);
			}
		}
		catch(MissingOptionException | UnrecognizedOptionException | MissingArgumentException ex) {
			// Exit status 1 marks a usage error, 2 any other parse failure and 3 any failure while
			// checking or mailing.
			System.out.println("\n" + ex.getLocalizedMessage());
			String footer = "\n"+APP_NAME+" v"+VERSION+" by KLW\nVisit us at "+WEB_HOME;
			usage.printHelp(75, APP_NAME, "", options, footer, true);
			System.out.println("");
			System.exit(1);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			System.exit(2);
		}
		
		try {
			// Any exception from here on exits with status 3 and prints nothing.
			Sendmail mail = new Sendmail(host, port, mailFrom, mailTo, MAIL_SUBJECT, debug);
			mail.useSSL(useSSL);
			if (user != null && pass != null) {
				mail.useAuth(user, pass);
			}

			new WinRaidMonitor(mail).checkStatus(letter, alwSend, statusOK, mirrorLabel, debug);
		}
		catch (Exception ex) { System.exit(3); }
	}
	
	public WinRaidMonitor(Sendmail mail) {
		this.sendmail = mail;
		this.diskpartOutput = new Vector<String>();
	}
	
	/**
	 * Returns without mailing when the volume is not found or the wait is interrupted. The
	 * temporary script is deleted in every case, and other exceptions are rethrown.
	 */
	public void checkStatus(char letter, boolean alwSend, String statusOK, String mirrorLabel, boolean debug) throws IOException {
		File tmpFile = null;
		File winDir = new File(WINDOWS_DIR);
		Vector<String> cmd = new Vector<String>();
		try {
			tmpFile = createDiskpartCmdFile();
			cmd.add(DISKPART_PRG);
			cmd.add("/s");
			cmd.add(tmpFile.getCanonicalPath());
			Runtime rt = Runtime.getRuntime();
			// Runs diskpart with "/s <script>" so it executes the written "list volume" command
			// and exits.
			Process proc = rt.exec(cmd.toArray(new String[0]),
					null, winDir);
			
			StreamGobbler gobbler = new StreamGobbler(this, proc.getInputStream());
			gobbler.start();
			// Joining the gobbler after the process ends ensures every output line has been stored
			// before parsing; without it the row could be missed.
			proc.waitFor();
			gobbler.join();
			
			String msg = null;
			// Parsing reads all lines the gobbler has passed to diskpartOutputLine.
			String status = parseDiskpartOutput(letter, mirrorLabel);
			// A null status means the row was not found, so no mail is sent.
			if (status != null) {
				// The comparison is exact and case-sensitive, so "healthy" does not match the
				// default "Healthy".
				if (status.equals(statusOK)) {
					msg = "Mirror '" + letter + "' is healthy.";
					if (debug) {
						System.out.println(msg);
						if (alwSend) {
							System.out.println("Sending mail anyway.");
							System.out.println("------------------------------------------");
						}
					}
					if (alwSend) sendmail.send(msg);
				}
				else {
					msg = "WARNING: Specified mirror '" + letter + "' is not healthy! (Status: " + status + ")";
					if (debug) {
						System.out.println(msg);
						System.out.println("------------------------------------------");
					}
					sendmail.send(msg);
				}
			}
		}
		catch (InterruptedException e) { /* ignore */ }
		catch (Exception e) { throw e; }
		finally {
			if (tmpFile != null) tmpFile.delete();
		}
	}
	
	private String parseDiskpartOutput(char letter, String mirrorLabel) {
		String line = null;
		// Returns the first row that matches. mirrorLabel is inserted unescaped, so its regex
		// metacharacters act as pattern syntax. The substring check runs only after the regex
		// matches, so short lines are never cut. For "  Volume 2     F ...", substring(14,17) is "
		// F ", which trims to "F".
		for (String l : diskpartOutput) {
			// format of our view:
			// Volume ###  Ltr  Label        Fs     Type        Size     Status     Info
			// * Volume 2     F   ...         NTFS   RAID-1      117 GB   Healthy
			if (l.matches("^[* ] [a-zA-Z ]+ +[0-9]{0,2} +[A-Z] .*(RAID-|" + mirrorLabel + ").*$")
					&& l.substring(14, 17).trim().toUpperCase().equals(""+letter)) {
				line = l;
				break;
			}
		}
		// The matched line must be at least 71 characters long or substring throws. For a row with
		// "Healthy" padded in columns 60–70, the trimmed result is "Healthy".
		if (line != null) {
			// OK - we found our specified mirror, now extract the status by looking at
			// specific positions in the line.
			// Format: Volume ###  Ltr  Label        Fs     Type        Size     Status     Info
			//          [14-16]      [17-23]      [24-30]  [42-54]    [60-70]  [71-|]
			return line.substring(60, 71).trim();
		}
		else {
			System.err.println("Could not find specified mirror '" + letter + "' in diskpart output");
			return null;
		}
	}
	
	private File createDiskpartCmdFile() throws IOException {
		// A null suffix gives the default ".tmp" extension in the system temp directory.
		File file = File.createTempFile("raidchk", null);
		OutputStream os = new FileOutputStream(file);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
		// Written in the platform default charset as a single command with no trailing newline.
		writer.write(DISKPART_CMD);
		writer.close();
		os.close();
		return file;
	}
	
	/**
	 * Called by the gobbler thread once per output line, in order.
	 */
	public void diskpartOutputLine(String line) {
		diskpartOutput.add(line);
	}
	
	/**
	 * Gobbler errors are only printed; the check continues with whatever lines were collected.
	 */
	public void gobblerEx(Exception ex) {
		ex.printStackTrace();
	}
}
