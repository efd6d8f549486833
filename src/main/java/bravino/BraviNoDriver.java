/*
 * Points the CMS enterprise node's default input and output FRS directories at new folders, then
 * restarts the file store servers and waits for them to run again. main first redirects the root
 * logger's "logFile" appender, then parses and validates the arguments, opens a session,
 * normalizes both paths and runs the update, restart and wait steps in that order. The session is
 * closed after those steps whether or not they succeed.
 */
package bravino;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Application for changing the FRS directory
 * 
 */
public class BraviNoDriver {
	private static final Logger logger = Logger.getRootLogger();
		
	public static void main(String[] args) {
		try {
			// The log file is chosen by a static pre-scan before the parser is built, so parsing
			// messages already go to that file; an unknown option thrown from the parser is caught
			// and logged below.
			setupLogger(CommandLineParser.getLogFileLocation(args));
			doUpdate(args);
		} catch (Exception e) {
			logger.error("Failed to update FRS: " + e.getMessage());
		}
	}

	private static void doUpdate(String[] args) {
		logger.info("Starting bravino");
		CommandLineParser cmdLine = new CommandLineParser(args);
		
		logger.info("Validating command line arguments");
		if (!cmdLine.validateArguments()) {
			return;
		}
		logger.info("Command line arguments are okay");
		
		FileRepositoryServerUpdater updater = new FileRepositoryServerUpdater(
				cmdLine.getCMSName(), cmdLine.getCMSUsername(),
				cmdLine.getCMSAuthentication(), cmdLine.getCMSPassword());

		if (!updater.openSession()) {
			return;
		}
		
		//Ensure directory string ends with /
		String inputDir = cmdLine.getInputFrsDir().replace('\\', '/');

		// Validation already required an existing directory, so the path is never empty here; for
		// example "C:\frs\in" becomes "C:/frs/in/".
		if (inputDir.charAt(inputDir.length() - 1) != '/') {
			inputDir = inputDir + "/";
		}
		
		//Ensure directory string ends with /
		String outputDir = cmdLine.getOutputFrsDir().replace('\\', '/');

		if (outputDir.charAt(outputDir.length() - 1) != '/') {
			outputDir = outputDir + "/";
		}
		
		// The && chain stops at the first false result, so servers are only restarted after a
		// successful save, and only waited on after a successful restart.
		boolean success = updater.updateAllFrsServersFileStoreDirectory(inputDir, outputDir) && 
				updater.restartAllFrsServers() && 
				updater.waitForAllFrsServersToRestart();
		
		updater.closeSession();
		if (success) {
			logger.info("Finished bravino successfully");
		} else {
			logger.error("bravino failed");
		}
	}

	private static void setupLogger(String logFileName) throws IOException {
		String fileName = logFileName;
		FileAppender fa = (FileAppender) logger.getAppender("logFile");

		// Without a -logfile value, the appender's configured file name is placed in the system
		// temp directory.
		if (fileName == null || fileName.equals("")) {
			fileName = System.getProperty("java.io.tmpdir") + File.separator + fa.getFile();
		} 
		fa.setFile(fileName, fa.getAppend(), fa.getBufferedIO(), fa.getBufferSize());
	}
}
