/*
 * Runs the packaged application as a separate process through the bash stub, with a fake diskpart
 * volume table in a file named by DISKPART_VOLUMES. The tests then check exit codes, captured
 * stdout and stderr, and the mails GreenMail received. start fills the status of volume D into
 * VOLUMES, and startOn appends host, sender and recipient options. run writes the table, launches
 * the process, waits for it and stores its output in the out and err fields, so each assertion
 * reads the latest run.
 */
package me.lanrarel.winraidmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

/**
 * Starts the built jar as a user does, through stubs/winraidmonitor, against GreenMail on 127.0.0.1.
 */
class WinRaidMonitorIT {
	
	/**
	 * GreenMail listens on the test SMTP and SMTPS ports and accepts only the login raid/secret;
	 * the SMTP and SMTPS constants below must match those ports.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.SMTPS })
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("raid", "secret"));
	/**
	 * Shared by all tests; the volumes, out and err files are overwritten on each run.
	 */
	@TempDir
	static Path dir;
	private String out, err;
	
	private static final String SMTP = "3025", SMTPS = "3465";
	/**
	 * Rows are pipe-separated, and %s becomes D's status. C has type Partition, so it never
	 * matches as a mirror, and D with "Failed Rd" yields WARNING.
	 */
	private static final String VOLUMES = "0|C|System|NTFS|Partition|100 GB|Healthy|Boot\n"
			+ "1|D|Data|NTFS|Mirror|931 GB|%s|\n2|E|Archive|NTFS|RAID-5|1863 GB|Healthy|\n";
	private static final String WARNING = "WARNING: Specified mirror 'D' is not healthy! (Status: Failed Rd)";
	
	@BeforeAll
	static void trustGreenMail() throws Exception {
		// Gives the child JVM a trust store holding GreenMail's certificate, so the SMTPS
		// handshake succeeds.
		Files.copy(WinRaidMonitorIT.class.getResourceAsStream("/greenmail.p12"), dir.resolve("trust.p12"));
	}
	
	private int start(String status, String... args) throws Exception {
		return startOn(String.format(VOLUMES, status), args);
	}
	
	private int startOn(String volumes, String... args) throws Exception {
		// The relative stub path resolves against the working directory, which the child inherits
		// from the test JVM.
		List<String> cmd = new ArrayList<>(List.of("bash", "stubs/winraidmonitor"));
		cmd.addAll(List.of(args));
		cmd.addAll(List.of("-h", "127.0.0.1", "-f", "raid@example.test", "-t", "admin@example.test"));
		return run(volumes, cmd);
	}
	
	private int run(String volumes, List<String> cmd) throws Exception {
		Path vol = Files.writeString(dir.resolve("volumes"), volumes);
		ProcessBuilder pb = new ProcessBuilder(cmd)
				.redirectOutput(dir.resolve("out").toFile()).redirectError(dir.resolve("err").toFile());
		pb.environment().put("DISKPART_VOLUMES", vol.toString());
		// The JVM reads JAVA_TOOL_OPTIONS at startup, which injects the trust store without
		// changing the stub.
		pb.environment().put("JAVA_TOOL_OPTIONS", "-Djavax.net.ssl.trustStore=" + dir.resolve("trust.p12") + " -Djavax.net.ssl.trustStorePassword=changeit");
		// Output goes to files rather than pipes, so waiting cannot stall on a full pipe buffer.
		int rc = pb.start().waitFor();
		out = Files.readString(dir.resolve("out"));
		err = Files.readString(dir.resolve("err"));
		return rc;
	}
	
	private List<String> mails() {
		List<String> texts = new ArrayList<>();
		// Collects every message received so far in this test, so after two runs the list holds
		// both, in arrival order.
		for (MimeMessage m : greenMail.getReceivedMessages()) texts.add(GreenMailUtil.getBody(m).trim());
		return texts;
	}
	
	@Test
	void unhealthyMirrorSendsWarning() throws Exception {
		assertEquals(0, start("Failed Rd", "-l", "D", "-p", SMTP));
		MimeMessage m = greenMail.getReceivedMessages()[0];
		assertEquals(List.of(WARNING), mails());
		assertEquals("raid@example.test", m.getFrom()[0].toString());
		assertEquals("admin@example.test", m.getAllRecipients()[0].toString());
		assertTrue(m.getSubject().startsWith("WinRaidMonitor Status on "));
	}
	
	@Test
	void healthyMirrorSendsMailOnlyWithA() throws Exception {
		assertEquals(0, start("Healthy", "-l", "D", "-p", SMTP));
		// A healthy D without -a sends no mail and still finds the mirror; adding -a mails the
		// healthy status too.
		assertFalse(err.contains("Could not find"), err);
		assertEquals(List.of(), mails());
		assertEquals(0, start("Healthy", "-l", "E", "-p", SMTP, "-a"));
		assertEquals(List.of("Mirror 'E' is healthy."), mails());
	}
	
	@Test
	void nonEnglishDiskpartUsesOAndM() throws Exception {
		String german = "1|D|Daten|NTFS|Spiegel|931 GB|%s|\n";
		// -o and -m supply the localized healthy status and mirror type, so the German row
		// matches.
		String[] args = { "-l", "D", "-o", "Fehlerfrei", "-m", "Spiegel", "-a", "-p", SMTP };
		assertEquals(0, startOn(String.format(german, "Fehlerfrei"), args));
		assertEquals(0, startOn(String.format(german, "Neusynchr"), args));
		assertEquals(List.of("Mirror 'D' is healthy.", "WARNING: Specified mirror 'D' is not healthy! (Status: Neusynchr)"), mails());
	}
	
	@Test
	void mirrorNotFoundSendsNothing() throws Exception {
		assertEquals(0, start("Failed Rd", "-l", "X", "-p", SMTP));
		assertTrue(err.contains("Could not find specified mirror 'X' in diskpart output"));
		// C exists but is not a mirror, so it is reported as not found.
		assertEquals(0, start("Failed Rd", "-l", "C", "-p", SMTP));
		assertTrue(err.contains("Could not find specified mirror 'C' in diskpart output"));
		assertEquals(List.of(), mails());
		// Lowercase with a colon, "d:" still matches volume D.
		assertEquals(0, start("Failed Rd", "-l", "d:", "-p", SMTP));
		assertEquals(List.of(WARNING), mails());
	}
	
	@Test
	void sslWithLogin() throws Exception {
		// A wrong password fails delivery with exit code 3 and no mail.
		assertEquals(3, start("Failed Rd", "-l", "D", "-p", SMTPS, "-s", "-u", "raid", "-w", "wrong"));
		assertEquals(List.of(), mails());
		assertEquals(0, start("Failed Rd", "-l", "D", "-p", SMTPS, "-s", "-u", "raid", "-w", "secret"));
		assertEquals(List.of(WARNING), mails());
	}
	
	@Test
	void debugPrintsStatusAndSmtpDialogue() throws Exception {
		assertEquals(0, start("Failed Rd", "-l", "D", "-p", SMTP, "-d"));
		// -d prints the status text and a dashed separator before the SMTP dialogue.
		assertTrue(out.startsWith(WARNING + "\n------------------------------------------\n"), out);
		assertTrue(out.contains("MAIL FROM:<raid@example.test>"), out);
	}
	
	@Test
	void usageAndExitCodes() throws Exception {
		assertEquals(1, run("", List.of("bash", "stubs/winraidmonitor")));
		assertTrue(out.contains("Missing required options") && out.contains("usage: WinRaidMonitor") && out.contains("WinRaidMonitor v1.3"), out);
		assertEquals(1, start("Failed Rd", "-l", "D", "-u", "raid"));
		assertTrue(out.contains("Both username and password must be given (or none)"), out);
		// A non-numeric port gives exit 2, and an unreachable port gives exit 3.
		assertEquals(2, start("Failed Rd", "-l", "D", "-p", "abc"));
		assertEquals(3, start("Failed Rd", "-l", "D", "-p", "3999"));
		// Run directly without the stub, the jar exits 1 with the Windows-only message.
		assertEquals(1, run("", List.of("java", "-jar", "target/winraidmonitor-1.3-jar-with-dependencies.jar")));
		assertTrue(err.contains("This application can only run on Windows machines."), err);
	}
}
