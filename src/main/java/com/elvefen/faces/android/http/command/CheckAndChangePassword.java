/*
 * Runs a password change as a chain of commands queued on SequenceCommands. When not forced, it
 * first salts the original password and compares the result with the current account's stored
 * password. Only on a match does it queue ChangePassword. After "ChangePassword.Success" it queues
 * a salting of the new password and places the salted value on the final response. A forced change
 * skips the check and starts with ChangePassword. mStep records which salting result is expected,
 * and each handler ends by calling doNextCommand to move the sequence on.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;

import java.util.HashMap;
import java.util.Map;

public class CheckAndChangePassword extends SequenceCommands {

    /**
     * Non-positive codes, so handleCommandError treats them as fatal to the sequence.
     */
    public final static int ERROR_CODE_CHANGE_PWD_INVALID = -145;
    public final static int ERROR_CODE_PWD_NOT_MATCH = -144;

    public final static String ERROR_CHANGE_PWD_INVALID = "error.change.pwd.invalid";
    public final static String ERROR_PWD_NOT_MATCH = "error.pwd.not.match";

    private static final int STEP_GEN_ORIGIN_PWD = 0x101;
    private static final int STEP_GEN_NEW_PWD = 0x102;

    private String mOriginPWD;
    private String mNewPWD;
    private boolean mForceChange;
    private int mStep;

    public CheckAndChangePassword(String originPWD, String newPWD, boolean force) {
        super();
        mOriginPWD = originPWD;
        mNewPWD = newPWD;
        mForceChange = force;
        // When forced, mStep keeps its default of 0 until ChangePassword succeeds, so no salting
        // result is expected before that point.
        if (mForceChange) {
            addCommand(new ChangePassword(mNewPWD));
        } else {
            addCommand(new GenerateSaltedPassword(originPWD));
            mStep = STEP_GEN_ORIGIN_PWD;
        }
    }

    @Override
    public int getApiType() {
        return API_TYPE_CHECK_AND_CHANGE_PWD;
    }

    @Override
    protected void handleCommandError(int result) {
        super.handleCommandError(result);
        // Positive results get only the base handling. Zero or negative results clear the queued
        // commands and set an error type.
        if (result > 0) {
            return;
        }
        removeAllCommands();
        // getError maps only ERROR_CODE_PWD_NOT_MATCH to a key; -145 and every other code give "".
        reqResponse.setErrorType(getError(result));
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response) {
        boolean ret = false;

        // Responses whose tag differs from the current command's tag are ignored. The request id
        // is parsed as an int to dispatch by API type, and a non-numeric id makes Integer.valueOf
        // throw.
        if (response.getTag() == getCurrentCommand().getTag()) {
            int res = Integer.valueOf(response.getRequestId());
            switch (res) {
                case HttpUiMessage.TYPE_CHANGE_PASSWORD: {
                    handleChangePasswordResponse(response);
                    break;
                }
                case HttpUiMessage.TYPE_GENERATE_SALTED_PWD: {
                    handleGenerateSaltedPasswordResponse(response);
                    break;
                }
                default:
                    break;
            }
        }
        return ret;
    }

    private void handleChangePasswordResponse(NIMReqResponse response) {
        try {
            String rsp = response.getResult().getType();
            if (rsp.equals("ChangePassword.Success")) {
                // A copy of the final response is re-tagged with this sequence's api type and tag, so
                // callers see it as this command's result (the response itself still reaches its listeners).
                reqResponse = new NIMReqResponse(getApiType(), response.getHttpValue());
                reqResponse.setCgiJsonValue(response.getJsonValue());
                reqResponse.setResult(response.getResult());
                reqResponse.setUid(response.getUid());
                reqResponse.setPid(response.getPid());
                reqResponse.setTag(getTag());
                // the new password salted, for the account to keep as log-in keeps it
                addCommand(new GenerateSaltedPassword(mNewPWD));
                mStep = STEP_GEN_NEW_PWD;
            } else {
                // Any result type other than success ends the sequence with
                // ERROR_CODE_CHANGE_PWD_INVALID.
                handleCommandError(ERROR_CODE_CHANGE_PWD_INVALID);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HttpUtil.showError(response.getResult(), "ChangePassword");
            handleCommandError(ERROR_CODE_CHANGE_PWD_INVALID);
        }

        // Runs on both success and failure. After an error, handleCommandError has already removed
        // the queued commands.
        doNextCommand();
    }

    private void handleGenerateSaltedPasswordResponse(NIMReqResponse response) {
        if (mStep == STEP_GEN_ORIGIN_PWD) {
            String type = response.getResult().getType();
            switch (type) {
                // Both result types carry the salted value. Any other type queues nothing, but
                // doNextCommand still runs.
                case "get.exist":
                case "generate.success":
                    String oldPwd = response.getResult().getValue();
                    // Stored "s1" with a returned "s1" queues ChangePassword. A returned "s2" ends
                    // the sequence with ERROR_CODE_PWD_NOT_MATCH.
                    if (oldPwd.equals(NIMAccountManager.getInstance().getCurrentAccount().getPassword())) {
                        addCommand(new ChangePassword(mNewPWD));
                    } else {
                        handleCommandError(ERROR_CODE_PWD_NOT_MATCH);
                    }
                    break;
                default:
                    break;
            }
        } else if (mStep == STEP_GEN_NEW_PWD) {
            // Attaches the new salted password under "saltedPWD" to the reqResponse that was built
            // when ChangePassword succeeded.
            Map<String, Object> transmissionValue = new HashMap<String, Object>();
            transmissionValue.put("saltedPWD", response.getResult().getValue());
            reqResponse.setTransmissionValue(transmissionValue);
        }

        doNextCommand();
    }

    /**
     * Turns a result code into the error key that the caller sees through setErrorType.
     */
    private String getError(int result) {
        String err = "";
        switch (result) {
            case ERROR_CODE_PWD_NOT_MATCH: {
                err = ERROR_PWD_NOT_MATCH;
                break;
            }
            default:
                break;
        }
        return err;
    }
}
