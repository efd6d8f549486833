// Stand-in for the BusinessObjects Enterprise SDK (see README): only what bravino calls.
package com.businessobjects.sdk.plugin.desktop.common;

public interface INameValuePairs {
	void update(String name, String value);
}
