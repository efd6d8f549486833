package bravino;

import com.businessobjects.sdk.plugin.desktop.common.INameValuePairs;
import com.businessobjects.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Holds at most one CMS session. restartServerList holds the IDs of servers set to restart.
 * restartAllFrsServers fills it and waitForAllFrsServersToRestart drains it.
 */
class FileRepositoryServerUpdater {
	private static final Logger logger = Logger.getRootLogger();
	private static final int FIFTEEN_SECONDS = 1000 * 15;
	private static final int NUM_OF_RETRYS = 30;
	
	private String cmsName;
	private String cmsUserName;
	private String cmsAuthType;
	private String cmsPassword;
	private IEnterpriseSession session;
	private ArrayList restartServerList;
	
	FileRepositoryServerUpdater(String cmsName, String cmsUserName, String cmsAuthType, String cmsPassword) {
		this.cmsName = cmsName;
		this.cmsUserName = cmsUserName;
		this.cmsAuthType = cmsAuthType;
		this.cmsPassword = cmsPassword;
		this.session = null;
		this.restartServerList = null;
	}
	
	/**
	 * Open a session to the CMS.  This method will attempt several times to connect.
	 * After each unsuccessful attempt, the method will sleep for 15 seconds and try again.
	 * When either the first successful connection is made or 30 attempts
	 * have failed, the method will return.  It does not throw an exception.
	 * 
	 * @return Returns a true if authenticated successfully otherwise returns false
	 */
	boolean openSession() {
		logger.info("Opening CMS session");
		
		if (session != null) {
			logger.warn("CMS session already open. Closing session before opening again");
			closeSession();
		}
		
		// Stops at the first successful logon. Every failure sleeps, including the last one, so
		// the worst case is 30 x 15 s = 7.5 minutes of sleep plus logon time. An interrupt only
		// cuts one sleep short; the loop goes on.
		for (int i = 0; (session == null && i < NUM_OF_RETRYS); i++) {
			try {
				session = CrystalEnterprise.getSessionMgr().logon(cmsUserName, cmsPassword, cmsName, cmsAuthType);
			} catch (Exception e) {
				logger.warn("Unable to open CMS session: " + e.getMessage());

				try {
					Thread.sleep(FIFTEEN_SECONDS);				
				} catch (InterruptedException e1) {
					//Thread interrupted ... not actionable
				}
			}
		}
		
		if (session == null) {
			logger.error("Failed to open CMS session");
			return false;
		}
		
		logger.info("CMS session open");
		return true;
	}
	
	/**
	 * Close the current open session to the CMS.
	 * 
	 * @return Always returns true
	 */
	boolean closeSession() {
		logger.info("Closing CMS session");
		
		if (session != null) {
			session.logoff();
			session = null;
			logger.info("CMS session closed");
		} else {
			logger.warn("Cannot close CMS session. Session not open");
		}
		return true;
	}
	
	boolean isSessionOpen() {
		return (session != null);
	}

	/**
	 * Update the input and output FRS directory for all the servers in the
	 * CMS.
	 * 
	 * 
	 * @param inputDir The new input FRS directory.  The string must end with a '/'
	 * @param outputDir The new output FRS directory.  The string must end with a '/'
	 * @return Returns true if the input and output FRS directory of all servers within the
	 * CMS were updated; otherwise, returns false.
	 */
	boolean updateAllFrsServersFileStoreDirectory(String inputDir, String outputDir) {
		try {
			logger.info("Trying to update the all input FRS servers File Store Directory to: " + inputDir);
			logger.info("Trying to update the all output FRS servers File Store Directory to: " + outputDir);
	
			if (!isSessionOpen()) {
				logger.error("No CMS session");
				return false;
			}
	
			IInfoStore infoStore = (IInfoStore) session.getService("InfoStore");
			logger.info("Querying for enterprise nodes");
			IInfoObjects infoObjects = infoStore.query("Select si_placeholders from ci_systemobjs where si_parentid = 59");
			
			// Only the first returned node is updated, so an empty result counts as failure.
			if (infoObjects == null || infoObjects.size() < 1) {
				logger.error("Failed to get enterprise nodes");
				return false;
			}
				
			IEnterpriseNode enterpriseNode = (IEnterpriseNode) infoObjects.get(0);
			// Both placeholders are changed on the same pairs object. Nothing is kept until
			// save(), so an exception before it leaves the node unsaved.
			INameValuePairs placeholders = enterpriseNode.getPlaceholders();
			logger.info("Updating placeholder for DefaultInputFRSDir");
			placeholders.update("DefaultInputFRSDir", inputDir);
			logger.info("Updating placeholder for DefaultOutputFRSDir");
			placeholders.update("DefaultOutputFRSDir", outputDir);
			logger.info("Saving updates");
			enterpriseNode.save();
			logger.info("Successfully updated File Store Directory for all servers");
		} catch (Exception e) {
			logger.error("Failed during update all FRS servers. Message: " +  e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Set all InputFileRepositoryServers and OutputFileRepositoryServers to restart
	 * 
	 * @return Returns true if all FRS servers were set to restart; otherwise false.
	 */
	boolean restartAllFrsServers() {
		try {
			logger.info("Restarting all FRS servers");
			// A fresh list for each call, so IDs from an earlier call are never waited on.
			restartServerList = new ArrayList();
			// Input servers go first. If they throw, output servers are never set, but restart
			// states already saved stay saved.
			restartFrsServers("InputFileStoreService");
			restartFrsServers("OutputFileStoreService");
			logger.info("Successfully set all FRS servers to restart");
		} catch (Exception e) {
			logger.error("Failed to set all FRS servers to restart. Reason: " + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Poll the restarted servers until they are running or the retries run out.
	 * 
	 * @return false if checking the server states failed, otherwise true
	 */
	boolean waitForAllFrsServersToRestart() {
		try {
			logger.info("Verifying all servers have restarted");
			int counter = 0;

			// The post-increment allows at most 30 polling rounds. If rounds run out with servers
			// still pending, the method still returns true. A null list, when no restart was
			// requested, skips the loop.
			while (restartServerList != null && restartServerList.size() > 0 && counter++ < NUM_OF_RETRYS) {
				IInfoObjects infoObjects = queryFrsServerStates();
				
				for (int i = 0; i < infoObjects.size(); i++) {
					IServer server = (IServer) infoObjects.get(i);
					StringBuffer sb = new StringBuffer("Checking server state with id: ");
					sb.append(server.getID());
					sb.append(" State: "); 
					
					if (server.getExpectedRunState().equals(ExpectedRunState.RUNNING)) {
						sb.append("Running");
						// Integer.valueOf makes this remove(Object) rather than remove(int index),
						// so the ID is removed and not the element at that position.
						restartServerList.remove(Integer.valueOf(server.getID()));
					} else {
						sb.append("Waiting to restart");
					}
					logger.info(sb.toString());
				}
				// Once every server reports running, there is no final sleep.
				if (restartServerList.size() > 0) {
					logger.info("Waiting for 15 seconds before trying again");
					Thread.sleep(FIFTEEN_SECONDS);
				}
			}
			logger.info("Successfully completed verifying all servers restarted");
		} catch (Exception e) {
			logger.error("Failed to verify all servers restarted. Reason: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Set all servers that host the given file store service to restart.
	 * 
	 * @throws Exception
	 */
	private void restartFrsServers(String type) throws Exception {
		logger.info("Setting all " + type + " servers to restart");

		// The check ignores case. Any other type returns without adding IDs.
		if (!(type.equalsIgnoreCase("InputFileStoreService") || type.equalsIgnoreCase("OutputFileStoreService"))) {
			logger.error("Invalid type specified: " + type);
			return;
		}

		IInfoObjects infoObjects = queryForAllFrsServers(type);

		// A failed query throws; nothing is added when the query returns no list.
		if (infoObjects == null) {
			logger.error("No servers which host InputFileStoreService found");
			return;
		}

		for (int i = 0; i < infoObjects.size(); i++) {
			IServer server = (IServer) infoObjects.get(i);
			logger.info("Restart FRS with id: " + server.getID());
			server.setExpectedRunState(ExpectedRunState.RESTART);
			server.save();
			// Added only after save() succeeds, so only servers actually set to restart are
			// awaited.
			restartServerList.add(Integer.valueOf(server.getID()));
		}
	}
	
	private IInfoObjects queryFrsServerStates() throws Exception {
		logger.info("Querying for server status of restarted servers");

		try {
			// Builds a comma list, e.g. IDs [12, 34, 56] give "si_id in (12, 34, 56)". The list
			// must not be empty; the caller's loop guarantees size > 0.
			StringBuffer query = new StringBuffer("Select si_expected_run_state from ci_systemobjs where si_id in (");
			
			for (int i = 0; i < (restartServerList.size() - 1); i++) {
				query.append(restartServerList.get(i));
				query.append(", ");
			}
			query.append(restartServerList.get(restartServerList.size() - 1));
			
			query.append(") AND si_parentid = ");
			query.append(16);
	
			logger.info("Successfully completed getting server status of restarted servers");
			return executeQuery(query.toString()); 
			
		} catch (Exception e) {
			logger.error("Failed to query server status for list of FRS servers.");
			throw e;
		}
	}
	
	/**
	 * Logs a failed query and throws its exception on.
	 */
	private IInfoObjects queryForAllFrsServers(String type) throws Exception {
		IInfoObjects infoObjects = null;
		logger.info("Querying for servers which host: " + type);

		try {
			// type is put into the query text as is. Its only caller allows just the two service
			// names.
			infoObjects = executeQuery("Select si_id, si_hosted_services from ci_systemobjs where " +
					"si_kind='Server' and Children( \"si_name='Service-Server'\", \"si_name='" + 
					type + "'\")");
		} catch (Exception e) {
			logger.error("Failed to query for servers which host: " + type + " Message: " + e.getMessage());
			throw e;
		}
		logger.info("Successfully completed querying for servers which host: " + type);
		return infoObjects;
	}
	
	
	/**
	 * Every query fails fast once the session has been closed.
	 */
	private IInfoObjects executeQuery(String query) throws Exception {
		if (!isSessionOpen()) {
			throw new Exception("No CMS session");
		}
		return ((IInfoStore) session.getService("InfoStore")).query(query); 
	}
}
