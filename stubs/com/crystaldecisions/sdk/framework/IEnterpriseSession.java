// Stand-in for the BusinessObjects Enterprise SDK (see README): only what bravino calls.
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IEnterpriseSession {
	void logoff();

	Object getService(String name) throws SDKException;
}
