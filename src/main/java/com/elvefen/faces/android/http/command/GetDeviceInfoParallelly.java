/*
 * Runs the given commands through ParallelCommands without handling any response itself, and
 * reports an api type of zero.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.NIMReqResponse;

import java.util.List;

public class GetDeviceInfoParallelly extends ParallelCommands {

	public GetDeviceInfoParallelly(List<Command> commands) {
		super(commands);
	}

	@Override
	protected boolean handleCommandResponse(NIMReqResponse response) {
		return false;
	}

	@Override
	public int getApiType() {
		return 0;
	}

}
