/*
 * Runs a batch of group-fetch commands in parallel and only logs each reply. Because every reply
 * counts as handled, each command leaves the batch on its first reply and none is retried.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.utility.Print;

import java.util.List;

/**
 * get groups concurrent operation
 * 
 */

public class ParallelGetGroups extends ParallelCommands {
	public ParallelGetGroups(List<Command> commandList) {
		super(commandList);
	}

	@Override
	protected boolean handleCommandResponse(NIMReqResponse response) {
		Print.d(TAG, "[PARALLEL_GET_GROUPS]" + response.getTag());
		Print.d(TAG, "[PARALLEL_GET_GROUPS]" + "---------------------------");
		return true;
	}

	@Override
	public int getApiType() {
		return PARALLEL_GET_GROUPS;
	}

}
