/*
 * Runs queued commands one at a time on a dedicated HandlerThread that polls every 10 ms.
 * pushCommand inserts a command and re-sorts the list by descending priority, and each unlocked
 * tick pops and executes the head. While the lock is set, no command runs; the lock clears itself
 * after 12000 consecutive locked ticks. The static list's monitor guards both the list and the
 * lock flag.
 */
package com.elvefen.faces.android.manager.nim;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvefen.faces.android.http.command.Command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommandManager {

	private static final String TAG = "CommandManager";

	private static CommandManager instance;
	private static List<Command> commandList;
	private static boolean isLock = false;
	private static final int MAX_LOCK_TICK = 12000;
	private static int lockTicker = 0;

	private CommandComparator comparator = new CommandComparator();

	private HandlerThread mCommandThread;
	private Handler mCommandHandler;

	private Runnable mCommandChecker = new Runnable() {

		@Override
		public void run() {
			// Read once before popping, so a tick either runs a command or skips it.
			boolean locked = isLock();

			// Pops and runs the head command each tick unless the lock is set.
			if (!locked && commandList.size() > 0) {
				// pop top one
				popCommand().execute();
			}

			// Read again after execute, so a lock set while the command ran starts counting on
			// this same tick.
			if (isLock()) {
				lockTicker++;
				// The counter wraps to 0 on its 12000th locked tick and releases the lock. At 10
				// ms per tick, that is about 120 s plus any execution time.
				lockTicker = lockTicker % MAX_LOCK_TICK;
				if (lockTicker == 0) {
					// time out
					setLock(false);
				}

				if (commandList.size() > 1) {
					synchronized (commandList) {
						Collections.sort(commandList, comparator);
					}
				}
			} else {
				// Resetting here means the timeout counts only consecutive locked ticks.
				lockTicker = 0;
			}

			// The runnable re-posts itself, so polling continues for as long as the thread's
			// looper runs.
			mCommandHandler.postDelayed(this, 10);
		}
	};

	public static CommandManager getInstance() {
		if (instance == null) {
			instance = new CommandManager();
		}

		// The list is created after the constructor returns; this works because the constructor's
		// first tick is delayed by 10 ms.
		if (commandList == null) {
			commandList = new ArrayList<Command>();
		}

		return instance;
	}

	private CommandManager() {
		mCommandThread = new HandlerThread("Command Manager");
		mCommandThread.start();
		mCommandHandler = new Handler(mCommandThread.getLooper());
		mCommandHandler.postDelayed(mCommandChecker, 10);
	}

	public boolean isLock() {
		synchronized (commandList) {
			return isLock;
		}
	}

	public void setLock(boolean aLock) {
		synchronized (commandList) {
			isLock = aLock;
		}
	}

	public int pushCommand(Command mCommand) {
		synchronized (commandList) {
			commandList.add(mCommand);
			Collections.sort(commandList, comparator);
			return mCommand.getTag();
		}
	}

	private Command popCommand() {
		synchronized (commandList) {
			if (commandList.size() > 0) {
				Command command = commandList.get(0);
				commandList.remove(command);
				return command;
			} else {
				return null;
			}
		}
	}

	private class CommandComparator implements Comparator<Command> {
		@Override
		public int compare(Command lhs, Command rhs) {
			// Higher priority sorts first. Collections.sort is stable, so commands of equal
			// priority keep their insertion order.
			return rhs.getPriority() - lhs.getPriority();
		}
	}

}
