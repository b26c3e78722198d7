/*
 * Immutable outcome of a server exchange: success flag, reply text and error code, all fixed in
 * the constructor.
 */
package com.tordefen.obdserverlibrary.communication.server;

public class ServerResult {

	private int errorCode;
	private String serverReply;
	private boolean success;

	public ServerResult(boolean success, String serverReply, int errorCode) {
		this.success = success;
		this.serverReply = serverReply;
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean getSuccess() {
		return success;
	}

	@Override
	public String toString() {
		// The reply text has no getter, so it is seen only here.
		return "success:" + success + ", errorCode:" + errorCode + ", serverReply:" + serverReply;
	}

}
