// Stand-in for the BusinessObjects Enterprise SDK (see README): only what bravino calls.
package com.crystaldecisions.sdk.plugin.desktop.server;

public enum ExpectedRunState {
	RUNNING, RESTART
}
