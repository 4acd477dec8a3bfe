/*
 * Background loader for the message list. It calls messageList() on the worker thread and posts
 * the items to ResultDispatchTask kind 29. On failure it posts the exception to ErrorToastTask
 * kind 0, which toasts message_load_failed. Both posted tasks get this object as their target, so
 * they reach activity and the other fields through it.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.MessageListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表加载：结果回到 UI 线程处理
 */
public final class MessageListLoadTask implements Runnable {
    public final MessageListActivity activity;
    public final List items;
    public final MessageListAdapter adapter;

    public MessageListLoadTask(MessageListActivity activity, ArrayList items, MessageListAdapter adapter) {
        this.activity = activity;
        this.items = items;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        try {
            List<Models.MessageItem> items = ZalretoClient.getInstance().messageList();
            activity.runOnUiThread(new ResultDispatchTask(29, this, items));
        } catch (ZalretoException e) {
            activity.runOnUiThread(new ErrorToastTask(0, this, e));
        }
    }
}
