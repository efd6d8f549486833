// Stand-in for the BusinessObjects Enterprise SDK (see README): only what bravino calls.
package com.crystaldecisions.sdk.occa.infostore;

public interface IInfoObjects {
	int size();

	Object get(int index);
}
