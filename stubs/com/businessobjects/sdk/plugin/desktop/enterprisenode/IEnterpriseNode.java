// Stand-in for the BusinessObjects Enterprise SDK (see README): only what bravino calls.
package com.businessobjects.sdk.plugin.desktop.enterprisenode;

import com.businessobjects.sdk.plugin.desktop.common.INameValuePairs;
import com.crystaldecisions.sdk.exception.SDKException;

public interface IEnterpriseNode {
	INameValuePairs getPlaceholders();

	void save() throws SDKException;
}
