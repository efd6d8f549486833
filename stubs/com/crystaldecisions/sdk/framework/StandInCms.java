// Stand-in for the CMS (Central Management Server) of the BusinessObjects Enterprise SDK (see README).
// It answers from the java.util.Properties file named by the system property cms.store, and saves to it:
//   name=<CMS name>
//   account.<user name>.<authentication>=<password>
//   <id>.kind=EnterpriseNode or Server, <id>.parentid=<folder id>
//   <id>.placeholder.<name>=<value> for a node; <id>.services=<service>,... and <id>.state=RUNNING or RESTART for a server
package com.crystaldecisions.sdk.framework;

import com.businessobjects.sdk.plugin.desktop.common.INameValuePairs;
import com.businessobjects.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StandInCms implements ISessionMgr, IInfoStore {
	// The where clauses it knows: si_parentid = N, si_kind='K', a server hosting service S, si_id in (a, b, ...)
	private static final Pattern CLAUSE = Pattern.compile("si_parentid\\s*=\\s*(\\d+)|si_kind\\s*=\\s*'(\\w+)'"
			+ "|Children\\(\\s*\"si_name='Service-Server'\",\\s*\"si_name='(\\w+)'\"\\)|si_id\\s+in\\s*\\(([\\d,\\s]+)\\)");

	private final Properties data = new Properties();
	private File file;

	public IEnterpriseSession logon(String userName, String password, String cmsName, String authentication) throws SDKException {
		String store = System.getProperty("cms.store");
		if (store == null) {
			throw new SDKException("No CMS store: set the system property cms.store");
		}
		file = new File(store);
		try (InputStream in = new FileInputStream(file)) {
			data.load(in);
		} catch (IOException e) {
			throw new SDKException("CMS " + cmsName + " not reachable: " + e.getMessage());
		}
		if (!cmsName.equals(data.getProperty("name")) || password == null
				|| !password.equals(data.getProperty("account." + userName + "." + authentication))) {
			throw new SDKException("Logon of " + userName + " to CMS " + cmsName + " failed");
		}
		return new IEnterpriseSession() {
			private boolean open = true;

			public void logoff() {
				open = false;
			}

			public Object getService(String name) throws SDKException {
				if (!open || !name.equals("InfoStore")) {
					throw new SDKException("Service not available: " + name);
				}
				return StandInCms.this;
			}
		};
	}

	public IInfoObjects query(String query) throws SDKException {
		// Only the where part is evaluated; the select and from parts are dropped. Every object
		// with a kind key can match, unlike the real InfoStore, which honours the from clause and
		// the selected properties.
		String[] parts = query.split("(?i)\\s+where\\s+", 2);
		if (parts.length < 2) {
			throw new SDKException("Query without where clause: " + query);
		}
		List<Matcher> clauses = new ArrayList<>();
		for (String clause : parts[1].split("(?i)\\s+and\\s+")) {
			Matcher matcher = CLAUSE.matcher(clause.trim());
			if (!matcher.matches()) {
				throw new SDKException("Unsupported clause: " + clause);
			}
			clauses.add(matcher);
		}
		Set<Integer> ids = new TreeSet<>();
		for (String key : data.stringPropertyNames()) {
			if (key.endsWith(".kind")) {
				ids.add(Integer.valueOf(key.substring(0, key.indexOf('.'))));
			}
		}
		Found found = new Found();
		for (int id : ids) {
			if (clauses.stream().allMatch(clause -> matches(id, clause))) {
				found.add(data.getProperty(id + ".kind").equals("Server") ? new Server(id) : new Node(id));
			}
		}
		return found;
	}

	private boolean matches(int id, Matcher clause) {
		if (clause.group(1) != null) {
			return clause.group(1).equals(data.getProperty(id + ".parentid"));
		} else if (clause.group(2) != null) {
			return clause.group(2).equals(data.getProperty(id + ".kind"));
		} else if (clause.group(3) != null) {
			return Arrays.asList(data.getProperty(id + ".services", "").split(",")).contains(clause.group(3));
		}
		// Clauses joined by or, nested conditions and any form not in CLAUSE are rejected with an
		// SDKException, whereas the real CMS query language accepts them.
		return Arrays.asList(clause.group(4).trim().split("\\s*,\\s*")).contains(String.valueOf(id));
	}

	private void store() throws SDKException {
		try (OutputStream out = new FileOutputStream(file)) {
			data.store(out, "Stand-in CMS");
		} catch (IOException e) {
			throw new SDKException("CMS could not save: " + e.getMessage());
		}
	}

	private static class Found extends ArrayList<Object> implements IInfoObjects {
	}

	private class Node implements IEnterpriseNode {
		private final int id;
		private final Properties changes = new Properties();

		Node(int id) {
			this.id = id;
		}

		public INameValuePairs getPlaceholders() {
			return (name, value) -> changes.setProperty(id + ".placeholder." + name, value);
		}

		public void save() throws SDKException {
			data.putAll(changes);
			store();
		}
	}

	private class Server implements IServer {
		private final int id;
		private ExpectedRunState state;

		Server(int id) throws SDKException {
			this.id = id;
			state = ExpectedRunState.valueOf(data.getProperty(id + ".state"));
			// A server set to restart reads back RESTART once; by then the stand-in has restarted it.
			if (state == ExpectedRunState.RESTART) {
				data.setProperty(id + ".state", ExpectedRunState.RUNNING.name());
				store();
			}
		}

		public int getID() {
			return id;
		}

		public ExpectedRunState getExpectedRunState() {
			return state;
		}

		public void setExpectedRunState(ExpectedRunState state) {
			this.state = state;
		}

		public void save() throws SDKException {
			data.setProperty(id + ".state", state.name());
			store();
		}
	}
}
