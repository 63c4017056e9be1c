/*
 * Runs a fixed set of commands at the same time and finishes once every one of them has been
 * handled or has no retry left. The constructor registers each command in the inherited command
 * map, keyed by tag. doCommand fires them all. callBackListener then matches each reply to its map
 * entry by tag and passes it to the subclass's handleCommandResponse. When the map is empty,
 * beforeCompleteCommand is called.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

abstract public class ParallelCommands extends Commands {
	public final static int PARALLEL_GET_GROUPS = 123;
	public final static int PARALLEL_SEARCH_PROFILES = 124;
	public final static int PARALLEL_GET_FRIENDS_AND_GROUPS = 125;

	public ParallelCommands(List<Command> commandList) {
		// A null or empty list is rejected at once, because a batch with no entries would never
		// get a reply that empties the map.
		if(commandList==null||commandList.size()<1){
			throw new IllegalArgumentException("Command list is empty");
		}
		for(Command command : commandList){
			addCommand(command);
		}
	}

	@Override
	public final void callBackListener(NIMReqResponse response) {

		int tag = response.getTag();

		// Replies whose tag is not in the map are ignored; they may belong to a command already
		// removed, or to another batch.
		if (!getCommandMap().containsKey(tag)) {
			return;
		}

		// let the subclass handle the response
		boolean isPassed = handleCommandResponse(response);
		boolean isFinished = isPassed;
		// A reply that was not handled finishes its command only when retryCommand returns false;
		// otherwise the entry stays in the map and waits for the retried reply.
		if (!isPassed) {
			// not handled: drop the command only if it cannot be retried
			isFinished = !retryCommand(getCommandMap().get(tag));
		}

		// handled or no retry left
		if (isFinished) {
			Command commad = getCommandMap().get(tag);
			if (commad != null) {
				Print.d(TAG, "Removed:" + commad.getTag());
			}
			getCommandMap().remove(tag);
		}

		Print.d(TAG, "Current size :" + getCommandMap().size());
		// finish
		if (getCommandMap().size() <= 0) {
			Print.d(TAG, "[Parallel Command]finish");
			beforeCompleteCommand();
		}
	}

	@Override
	protected int doCommand() {
		// The loop runs over a copy of the map's values, so entries added or removed while
		// commands execute do not disturb it.
		for (Command Command : new ArrayList<Command>(getCommandMap().values())) {
			Command.execute();
		}
		// send all =>wait
		return tag;
	}
}
