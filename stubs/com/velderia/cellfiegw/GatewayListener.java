/*
 * Stand-in for the card-payment gateway SDK's GatewayListener (com.velderia.cellfiegw), which is
 * not in this tree: only the callbacks that HttpPostHandler's async path calls.
 */
package com.velderia.cellfiegw;

import com.velderia.cellfiegw.proxy.HostMessage;

public interface GatewayListener {
	/** The gateway's reply, parsed by gson into the class the request named. */
	void msgResponse(Object response);

	/** The request failed before any reply arrived. */
	void onFailure(HostMessage result);
}
