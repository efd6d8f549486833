package bravino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BraviNoDriverTest {
	/**
	 * Node 100 and four servers under folder 16; only 201 to 203 host file store services, while
	 * 204 hosts report processing.
	 */
	private static final String NODE = "100.kind=EnterpriseNode\n100.parentid=59\n";
	private static final String SERVERS = "201.kind=Server\n201.parentid=16\n201.services=InputFileStoreService\n201.state=RUNNING\n"
			+ "202.kind=Server\n202.parentid=16\n202.services=InputFileStoreService\n202.state=RUNNING\n"
			+ "203.kind=Server\n203.parentid=16\n203.services=OutputFileStoreService\n203.state=RUNNING\n"
			+ "204.kind=Server\n204.parentid=16\n204.services=CrystalReportsProcessingService\n204.state=RUNNING\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Both are set by run; a test compares stored with the file afterwards to show that the driver
	 * saved nothing.
	 */
	private File store;
	private String stored;

	private static String read(File file) throws IOException {
		// ISO 8859-1 matches the encoding that Properties.store writes, so a saved file and the
		// written text compare byte for byte.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Puts -logfile first; with four args, copyOf gives six slots, and slots 2 to 5 are null until
	 * arraycopy fills them. Each call rewrites the store and makes a uniquely named log, so runs
	 * in a loop never read an earlier run's output.
	 */
	private String run(String cms, String... args) throws IOException {
		store = new File(dir.getRoot(), "cms.properties");
		stored = "name=cms\n" + cms;
		Files.write(store.toPath(), stored.getBytes(StandardCharsets.ISO_8859_1));
		System.setProperty("cms.store", store.getPath());
		File log = File.createTempFile("bravino", ".log", dir.getRoot());
		String[] line = Arrays.copyOf(new String[] {"-logfile", log.getPath()}, args.length + 2);
		System.arraycopy(args, 0, line, 2, args.length);
		BraviNoDriver.main(line);
		return read(log);
	}

	@Test
	public void updatesPlaceholdersAndRestartsFrsServers() throws IOException {
		File input = dir.newFolder("in\\frs");
		File output = dir.newFolder("out");
		String log = run("account.frsadmin.secLDAP=secret\n" + NODE + SERVERS,
				"-cmsname", "cms", "-cmsusername", "frsadmin", "-cmsauthentication", "secLDAP", "-cmspassword", "secret",
				"-inputfrsdir", input.getPath(), "-outputfrsdir", output.getPath());
		Properties cms = new Properties();
		try (InputStream in = new FileInputStream(store)) {
			cms.load(in);
		}
		// The expected value requires the driver to turn the backslash into a slash and to end
		// each directory with one.
		assertEquals(dir.getRoot().getPath() + "/in/frs/", cms.getProperty("100.placeholder.DefaultInputFRSDir"));
		assertEquals(output.getPath() + "/", cms.getProperty("100.placeholder.DefaultOutputFRSDir"));
		for (String id : new String[] {"201", "202", "203", "204"}) {
			assertEquals("RUNNING", cms.getProperty(id + ".state"));
		}
		for (String id : new String[] {"201", "202", "203"}) {
			assertTrue(log.contains("Checking server state with id: " + id + " State: Waiting to restart"));
			assertTrue(log.contains("Checking server state with id: " + id + " State: Running"));
		}
		assertFalse(log.contains("id: 204"));
		assertTrue(log.contains("Finished bravino successfully"));
	}

	@Test
	public void rejectsBadCommandLines() throws IOException {
		String dirs = dir.getRoot().getPath();
		// Each line pairs with the error at the same index: no -cmsname, a nonexistent output
		// directory, an unknown option, and -cmspassword with no value.
		String[][] lines = {
			{"-cmspassword", "secret", "-inputfrsdir", dirs, "-outputfrsdir", dirs},
			{"-cmsname", "cms", "-cmspassword", "secret", "-inputfrsdir", dirs, "-outputfrsdir", dirs + "/missing"},
			{"-cmsname", "cms", "-cmspassword", "secret", "-inputfrsdir", dirs, "-outputfrsdir", dirs, "-cmsport", "6400"},
			{"-cmsname", "cms", "-inputfrsdir", dirs, "-outputfrsdir", dirs, "-cmspassword"}};
		String[] errors = {
			"You must specify the name of the CMS you want to connect",
			"Invalid FRS directory: " + dirs + "/missing",
			"Failed to update FRS: Unknown command line option: -cmsport",
			"Failed to update FRS: Missing argument"};
		for (int i = 0; i < lines.length; i++) {
			String log = run("account.Administrator.secEnterprise=secret\n" + NODE + SERVERS, lines[i]);
			assertTrue(log, log.contains(errors[i]));
			assertEquals(stored, read(store));
		}
	}

	@Test
	public void failsWithoutEnterpriseNode() throws IOException {
		String dirs = dir.getRoot().getPath();
		// No -cmsusername is given, yet the session opens against the Administrator.secEnterprise
		// account, so the driver's defaults must be that user and authentication.
		String log = run("account.Administrator.secEnterprise=secret\n" + SERVERS,
				"-cmsname", "cms", "-cmspassword", "secret", "-inputfrsdir", dirs, "-outputfrsdir", dirs);
		assertTrue(log.contains("CMS session open"));
		assertTrue(log.contains("Failed to get enterprise nodes"));
		assertTrue(log.contains("bravino failed"));
		assertFalse(log.contains("Restart FRS"));
		assertEquals(stored, read(store));
	}

	@Test
	public void failsWhenServerQueryFails() throws IOException {
		String dirs = dir.getRoot().getPath();
		String log = run("account.Administrator.secEnterprise=secret\n" + NODE + SERVERS.replace("201.state=RUNNING", "201.state=STOPPED"),
				"-cmsname", "cms", "-cmspassword", "secret", "-inputfrsdir", dirs, "-outputfrsdir", dirs);
		assertTrue(log.contains("Failed to set all FRS servers to restart"));
		assertTrue(log.contains("bravino failed"));
		assertFalse(log.contains("Finished bravino successfully"));
	}

	@Test
	public void logsUnderTempDirectoryWithoutLogfile() throws IOException {
		String tmpdir = System.getProperty("java.io.tmpdir");
		// The assertion expects the bundled log4j configuration to write bravino.log under
		// java.io.tmpdir. The property is swapped before configuring and restored in finally so
		// later tests see the real value.
		System.setProperty("java.io.tmpdir", dir.getRoot().getPath());
		try {
			PropertyConfigurator.configure(BraviNoDriver.class.getResource("/log4j.properties"));
			BraviNoDriver.main(new String[0]);
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
		assertTrue(read(new File(dir.getRoot(), "bravino.log")).contains("You must specify the name of the CMS you want to connect"));
	}
}
