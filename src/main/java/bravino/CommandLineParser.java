/*
 * Reads the command line as flag and value pairs, and checks that a CMS name and two existing
 * directories were given. The constructor parses at once, so an unknown flag or a flag with no
 * value throws IllegalArgumentException before any getter is used. The username and authentication
 * fields keep their defaults unless overridden.
 */
package bravino;

import java.io.File;

import org.apache.log4j.Logger;

class CommandLineParser {
	private static final Logger logger = Logger.getRootLogger();
	
	private String cmsUserName = "Administrator";
	private String cmsAuthentication = "secEnterprise";
	private String cmsName;
	private String cmsPassword;
	private String inputFrsDir;
	private String outputFrsDir;
	private String[] args;
	private String logFile;

	CommandLineParser(String[] args) {
		this.args = args;
		parseLine();
	}
	
	private void parseLine() {
		logger.info("Parsing command line arguments");

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-cmsname")) {
				// Each flag consumes the next element as its value, and a repeated flag keeps the
				// last value. For {"-cmsname", "X", "-logfile"}, the loop reaches "-logfile" at
				// index 2, and getArgument(3) throws because the length is 3.
				i++;
				cmsName = getArgument(i);
				
			} else if (args[i].equals("-cmsauthentication")) {
				i++;
				cmsAuthentication = getArgument(i);
				
			} else if (args[i].equals("-cmsusername")) {
				i++;
				cmsUserName = getArgument(i);

			} else if (args[i].equals("-cmspassword")) {
				i++;
				cmsPassword = getArgument(i);

			} else if (args[i].equals("-inputfrsdir")) {
				i++;
				inputFrsDir = getArgument(i);
				
			} else if (args[i].equals("-outputfrsdir")) {
				i++;
				outputFrsDir = getArgument(i);
				
			} else if (args[i].equals("-logfile")) {
				i++;
				logFile = getArgument(i);
				
			} else {
				throw new IllegalArgumentException("Unknown command line option: " + args[i]);
			}	
		}
		
		logger.info("Completed parsing command line arguments");
	}
	
	private String getArgument(int i) {
		if (i < args.length) {
			return args[i];
		}
		throw new IllegalArgumentException("Missing argument on command line for one of the options");
	}
	
	/**
	 * Scans without throwing and returns the value after the first "-logfile", or null when that
	 * flag is absent or last.
	 */
	static String getLogFileLocation(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-logfile")) {
				return (args.length > (i + 1)) ? args[i + 1] : null;
			}
		}
		return null;
	}
	
	boolean validateArguments() {
		if (cmsName != null && !cmsName.equals("")) {
			// The output directory is only checked if the input directory passes.
			return validateFrsDir(inputFrsDir) && validateFrsDir(outputFrsDir);
		} else {
			logger.error("You must specify the name of the CMS you want to connect");
			return false;
		}
	}
	
	String getLogFile() {
		return logFile;
	}
	
	String getInputFrsDir() {
		return inputFrsDir;
	}

	String getOutputFrsDir() {
		return outputFrsDir;
	}
	
	String getCMSName() {
		return cmsName;
	}

	String getCMSPassword() {
		return cmsPassword;
	}

	String getCMSUsername() {
		return cmsUserName;
	}

	String getCMSAuthentication() {
		return cmsAuthentication;
	}
	
	private boolean validateFrsDir(String dir) {
		// Both null and a path that is not an existing directory are rejected.
		if (dir == null || !(new File(dir).isDirectory())) {
			logger.error("Invalid FRS directory: " + dir);
			return false;
		}
		return true;
	}
}
