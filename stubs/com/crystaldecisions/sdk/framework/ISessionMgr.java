// Stand-in for the BusinessObjects Enterprise SDK (see README): only what bravino calls.
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public interface ISessionMgr {
	IEnterpriseSession logon(String userName, String password, String cmsName, String authentication) throws SDKException;
}
