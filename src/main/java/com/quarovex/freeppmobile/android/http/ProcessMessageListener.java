package com.quarovex.freeppmobile.android.http;

import com.quarovex.freeppmobile.android.push.message.PushMessage;

import java.util.List;

/**
 * @Description 处理Push消息回调接口
 */
public interface ProcessMessageListener {

    /**
     * 处理单条消息
     * @param type 当前消息的业务类型
     * @param p   当前消息的业务内容
     */
    public void processMsg(String type, PushMessage p);
    
    /**
     * 处理汇总后的消息
     * @param type  一轮拉取消息中汇总的当前业务类型, 
     * @param ps   一轮拉取消息中汇总的当前业务消息内容
     */
    public void processMsgs(String type, List<PushMessage> ps);

}
