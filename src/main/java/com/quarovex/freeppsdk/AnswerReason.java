/*
 * Two integer codes that separate a normal answer from resuming a call.
 */
package com.quarovex.freeppsdk;

public interface AnswerReason {
    /**
     * 类型：int
     * 释义：作为接听或者是恢复
     * 说明：
     */
    int CALL_REASON_ANSWER_NORMAL = 0x00;
    int CALL_REASON_ANSWER_RESUME = 0x01;
}
