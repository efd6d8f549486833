// Stand-in for the BusinessObjects Enterprise SDK (see README): only what bravino calls.
package com.crystaldecisions.sdk.plugin.desktop.server;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IServer {
	int getID();

	ExpectedRunState getExpectedRunState();

	void setExpectedRunState(ExpectedRunState state);

	void save() throws SDKException;
}
