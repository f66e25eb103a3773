/*
 * Stand-in for the gateway SDK's result codes (com.velderia.cellfiegw.proxy.HostMessage), which
 * are not in this tree: only the codes the client code names, and the decline that the gateway
 * stand-in (server.PaymentGateway) answers. gson reads a reply's outResultCode into it by constant
 * name.
 */
package com.velderia.cellfiegw.proxy;

public enum HostMessage {
	DECLINED("declined by the gateway"),
	C199("C199 gateway request failed"),
	C405("C405 network failure");

	private final String message;

	HostMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
