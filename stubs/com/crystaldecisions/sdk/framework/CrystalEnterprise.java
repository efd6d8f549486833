// Stand-in for the BusinessObjects Enterprise SDK (see README): only what bravino calls.
package com.crystaldecisions.sdk.framework;

public class CrystalEnterprise {
	public static ISessionMgr getSessionMgr() {
		return new StandInCms();
	}
}
