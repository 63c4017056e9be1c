/*
 * Runs a chain of commands one at a time. doCommand delegates to the current command, or returns
 * this sequence's tag when none is set. doNextCommand advances only when the current command names
 * a next tag still in the map, removing the finished command first; otherwise it calls
 * beforeCompleteCommand and returns the sequence tag. Responses whose tag is not in the map are
 * dropped.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.NIMReqResponse;

/**
 * Class which serialize a group of OpenAPI command
 */
public abstract class SequenceCommands extends Commands {

    @Override
    protected int doCommand() {
        if (this.getCurrentCommand() == null) {
            return getTag();
        }
        return getCurrentCommand().doCommand();
    }

    protected int doNextCommand() {
        if (lastCommand != null && currentCommand != null
                && currentCommand.nextCommandTag() != -1
                && getCommandMap().get(currentCommand.nextCommandTag()) != null) {
            nextCommandTag = currentCommand.nextCommandTag();
            getCommandMap().remove(Integer.valueOf(currentCommand.getTag()));
            currentCommand = (Command) getCommandMap().get(nextCommandTag);
            return execute();
        } else {
            beforeCompleteCommand();
            return tag;
        }
    }

    @Override
    public final void callBackListener(NIMReqResponse response) {
        int responseTag = response.getTag();

        if (!getCommandMap().containsKey(responseTag)) {
            return;
        }

        if (!handleCommandResponse(response)) {
            // handleCommandResponse returning false means the command is retried
            Command cmd = (Command) getCommandMap().get(responseTag);
            retryCommand(cmd);
        }
    }
}
