/*
 * Keeps a UDP session with a management server and then a push server alive, and posts text, image
 * and voice messages over HTTP. start() checks its arguments, stores the management host and port,
 * registers the broadcast receiver and starts a repeating alarm. Each alarm or minute tick that
 * comes at least 48 s after the last handled one calls work(), which queues pool tasks that open
 * the socket, read replies and send requests. The management reply gives the push server address
 * and token; the client then reconnects to the push server and sends wakeups, acks notifications
 * and forwards their content to the listener. All session state is static and is read and written
 * by the receiver and by pool threads.
 */
package com.ixmetec.pushmessage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixmetec.pushmessage.entity.MessageRequest;
import com.ixmetec.pushmessage.entity.MessageType;
import com.ixmetec.pushmessage.entity.NotificationMessage;
import com.ixmetec.pushmessage.http.HttpHelper;
import com.ixmetec.pushmessage.http.MParam;
import com.ixmetec.pushmessage.util.LogUtil;
import com.ixmetec.pushmessage.util.NetUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.xutils.common.Callback;

public class MessageClient {
    //广播
    private static final String ACTION_START_WAKE_UP = "ACTION.START.WAKE.UP";
    /**
     * In seconds: the alarm repeats every 60 * 1000 ms, and work() is throttled to at most one
     * call per 60 * 800 = 48000 ms.
     */
    private static final int WAKE_UP_INTERVAL = 60;
    private static String Manager_Server_HOST = "203.0.113.5";
    private static int Manager_Server_PORT = 34567;
    /**
     * sendMsg compares with '>', so after five unanswered wakeups the count reaches 6 on the sixth
     * attempt, and that attempt reinitializes instead of sending.
     */
    private static final int REINIT_WAKE_UP_COUNT = 5;//点醒5次，如果没有应答则重新初始化
    private static final int MAX_RECEIVER_COUNT = -1;

    /**
     * These mode values are passed to InitUdpTask, ReceiveMessageTask, SendMessageTask and reInit;
     * any other value is only logged.
     */
    private static final int CONNECT_MANAGER_SERVER = 1;//连接管理服务器
    private static final int CONNECT_PUSH_SERVER = 2;//连接推送服务器

    /**
     * Set by start() through init(); it stays null until then, so stop() and initUdp() need
     * start() to have run first.
     */
    private static Context mContext;
    /**
     * Set by initData() and cleared by stop(), so the receiver is unregistered only when it is
     * registered.
     */
    private static boolean isAlive = false;//监听服务是否开启
    /**
     * Set only when a management reply parses. It is cleared on a bad reply, on a failed manager
     * receive and when the wakeup failure limit is hit, and work() uses it to pick between
     * requesting the address and sending a wakeup.
     */
    private static boolean hasGetPushServer = false;//是否获取了推送服务器的IP和Port
    private static String pushServerIp;//PushServer的ip
    private static int pushServerPort;//PushServer的port
    private static String pushModuleId;//调用sdk的模块ID
    /**
     * Cleared by a manager-mode reInit and by each manager-mode SendMessageTask, filled from the
     * management reply, and compared with the last field of a logout message.
     */
    private static String token = "" ;//token
    /**
     * Reset to 0 by initData() and reInit(); a successful echo with sequence n sets it to n + 1.
     */
    private static int sequenceNumber ;//序列号
    /**
     * Raised before each wakeup is sent and reset to 0 by a successful echo or by reInit().
     */
    private static long wakeup_fail_count = 0;//点醒失败 的计数
    /**
     * Created lazily by initUdp(); sendMsg and receiveMsg use it without a null check, which holds
     * because a client, and so a pool, exists before work() reaches them.
     */
    private static ExecutorService pool;//线程池
    private static UdpClientSocket client;//不为空代表session可用
    private static String UID; //后台系统提供的UID 用户唯一标识
    /**
     * Set when a ReceiveMessageTask is constructed, not when it starts. It is cleared by stop(),
     * by a failed send and by a manager-mode receive before it reads, and each receive loop checks
     * it.
     */
    private static boolean isReceive;//task 是否有效
    //唤醒锁
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Compared by identity in the receive loop, so storing a new task retires the previous one.
     */
    private static ReceiveMessageTask mReceiveMessageTask;//接收消息的task
    /**
     * Raised once per address request and never reset, so the first request carries 0, the next 1,
     * and so on.
     */
    private static long index = 0; //索引

    private static HandleReceivePushMsgListener handleReceivePushMsgListener;
    private static boolean hasReceLogoutMsg = false;//是否收到下线消息
    private static MessageClient outInstance;//单例

    /**
     * Time in ms of the last handled broadcast; 0 at first, so the first broadcast always passes
     * the throttle.
     */
    private static long lastTime = 0; //上次心跳时间

    /**
     * Called on a pool thread, from the receive task, with the content of each notification of
     * type TYPE_V_MESSAGE.
     */
    public interface HandleReceivePushMsgListener {
        void handleReceiveMsg(String msg);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_START_WAKE_UP)
                    ||
                    action.equals(Intent.ACTION_TIME_TICK)//系统广播，时间发生改变
                    ) {
                //距上次心跳至少48秒才执行
                long currentTime = System.currentTimeMillis();
                long timeDifference = currentTime - lastTime;
                // For example, an alarm at t = 0 runs work(); a minute tick at t = 20 s is skipped
                // because 20000 < 48000; the alarm at t = 60 s runs it again.
                if(timeDifference >= (WAKE_UP_INTERVAL*800)){
                    work();
                    // Only tasks are queued by work(), so this timestamp is taken right after it
                    // returns.
                    lastTime = currentTime ;
                }
            }
        }
    };

    private void init(Context context, String mUID,
                      HandleReceivePushMsgListener mHandleReceivePushMsgListener) {
        mContext = context;
        UID = mUID;
        handleReceivePushMsgListener = mHandleReceivePushMsgListener ;
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Resets the session so the next broadcast sees no client and starts over with the
        // management server.
        isAlive = true;
        sequenceNumber = 0;
        wakeup_fail_count = 0;
        hasGetPushServer = false;
        isReceive = false;
        client = null;
        IntentFilter filter = new IntentFilter(ACTION_START_WAKE_UP);
        filter.addAction(Intent.ACTION_TIME_TICK);
        // ACTION_TIME_TICK is delivered only to receivers registered in code, so the minute tick
        // and the alarm action share this one receiver.
        mContext.registerReceiver(receiver, filter);
    }

    /**
     * Picks the next step from three flags. With no client, it opens a new socket in manager mode.
     * With a client and a running receive task, it only sends. With a client but no running task,
     * it starts a receive task first, so the reply to the send is read.
     */
    private void work() {
        if (!TextUtils.isEmpty(UID)) {
            if (!sessionOk()) {//会话不正常或者未建立
                // Even when the push address is known, a lost socket always goes back to the
                // management server first.
                initUdp(CONNECT_MANAGER_SERVER);
            } else {
                if(isReceive){//从push server接收到正常的消息了
                    if(!hasGetPushServer){
                        //从管理服务器获取ip和port
                        sendGetIpAndPort();
                    }else{
                        //点醒
                        sendWakeupMsg();
                    }
                }else{
                    // This is the path taken after a manager-mode receive, which clears isReceive
                    // before it reads: if no reply arrived, the request is sent again with a new
                    // receive task.
                    if (!hasGetPushServer) {
                        //todo 如果接收消息的task已经死掉了
                        receiveMsg(CONNECT_MANAGER_SERVER);
                        //从管理服务器获取ip和port
                        sendGetIpAndPort();
                    } else{//点醒
                        //todo 如果接收消息的task已经死掉了
                        receiveMsg(CONNECT_PUSH_SERVER);
                        sendWakeupMsg();
                    }
                }
            }
        } else {
            LogUtil.e("MessageClient work 不操作，原因： UID为空");
        }
    }


    /**
     * Double-checked lazy creation; because every session field is static, all callers share the
     * same state in any case.
     */
    public static MessageClient getInstance() {
        if (outInstance == null) {
            synchronized (MessageClient.class) {
                if (outInstance == null) {
                    outInstance = new MessageClient();
                }
            }
        }
        return outInstance;
    }


    /**
     * 开始心跳服务 防止多个实例显示启动心跳服务
     *
     * @param host 管理服务器地址
     * @param port 管理服务器端口
     */
    public void start(Context context, String mUID, String host, int port,
                      HandleReceivePushMsgListener mHandleReceivePushMsgListener) throws Exception {
        // ExceptionInInitializerError is an Error, so a caller's catch (Exception) does not catch
        // these checks.
        if (context == null) {
            throw new ExceptionInInitializerError("context 参数不能为空");
        }
        if (TextUtils.isEmpty(mUID)) {
            throw new ExceptionInInitializerError("mUID 参数不能为空");
        }
        if (TextUtils.isEmpty(host)) {
            throw new ExceptionInInitializerError("host 参数不能为空");
        }
        // Only negative ports are rejected; port 0 passes.
        if (port < 0) {
            throw new ExceptionInInitializerError("port 参数错误");
        }
        if (mHandleReceivePushMsgListener == null) {
            throw new ExceptionInInitializerError("mHandleReceivePushMsgListener 参数不能为空");
        }
        // These overwrite the static defaults and are read by every later manager-mode send and
        // receive.
        Manager_Server_HOST = host;
        Manager_Server_PORT = port;
        init(context, mUID, mHandleReceivePushMsgListener);
        // The first alarm fires at once, and lastTime is 0, so work() runs soon after start().
        startWakeup(context);
    }

    /**
     * 释放服务
     */
    public void stop() {
        LogUtil.d("MessageClient stop()==== ");
        // Clearing this makes any receive loop end once its current receive returns.
        isReceive = false;
        close();
        // This needs the same action and request code 0 that startPolling used, so the cancel
        // matches the alarm's PendingIntent.
        stopWakeup(mContext);
        // stop() needs an earlier start(), as mContext is null before that. The receiver is
        // unregistered once, so the app's stop() after a logout's stop() does not throw.
        if (isAlive) {
            isAlive = false;
            mContext.unregisterReceiver(receiver);
        }
    }

    /**
     * 开始唤醒
     *
     * @param context Context
     */
    private static void startWakeup(Context context) {
        // One wakeup broadcast every WAKE_UP_INTERVAL seconds, that is, every 60 s.
        startPolling(context, WAKE_UP_INTERVAL, ACTION_START_WAKE_UP);
    }

    private static void stopWakeup(Context context) {
        stopPolling(context, ACTION_START_WAKE_UP);
    }


    private static void startPolling(Context context, int second, String action) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(action);
        // Request code 0 and the action string identify this PendingIntent; stopPolling builds an
        // equal one so that cancel finds it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerAtTime = SystemClock.elapsedRealtime();
        // The earlier alarm for this intent is cancelled first, so calling start() again leaves
        // only one schedule.
        alarmManager.cancel(pendingIntent);
        // ELAPSED_REALTIME_WAKEUP wakes the device; since Android 4.4, repeating alarms are
        // inexact, so the period is only approximate.
        alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtTime, second * 1000, pendingIntent);
    }

    private static void stopPolling(Context context, String action) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }


    /**
     * 初始化UDP
     */
    private void initUdp(int where) {
        // Without a network, nothing happens until the next broadcast tries again.
        if (NetUtil.isNetAvailable(mContext)) {
            if (pool == null) {
                int num = Runtime.getRuntime().availableProcessors();
                // Twice the core count, for example 8 threads on 4 cores; a receive task holds one
                // thread while it waits for data.
                pool = Executors.newFixedThreadPool(2 * num);
            }
            pool.submit(new InitUdpTask(where));
        } else {
            LogUtil.e("MessageClient-执行init操作，此时无物理网络，不再往下进行操作！");
        }
    }

    /**
     * 重新初始化UDP
     */
    private void reInit(int where) {
        LogUtil.i("MessageClient-执行reInit操作，参数：where = " + where);
        sequenceNumber = 0;
        wakeup_fail_count = 0;
        if (where == CONNECT_MANAGER_SERVER) {
            token = "";
            initUdp(CONNECT_MANAGER_SERVER);
        } else if (where == CONNECT_PUSH_SERVER) {
            initUdp(CONNECT_PUSH_SERVER);
        } else {
            LogUtil.e("MessageClient-执行reInit操作参数错误:where = " + where);
        }
    }

    class InitUdpTask implements Runnable {

        private int where;

        public InitUdpTask(int where) {
            this.where = where;
        }

        @Override
        public void run() {
            try {
                LogUtil.i("MessageClient-InitTask：初始化where = " + where + " | address = "
                        + pushServerIp + ":" + pushServerPort);
                // Any earlier socket is dropped, and its receive task retired, before the new one
                // is made. The new client must exist before receiveMsg and the first send use it.
                mReceiveMessageTask = null;
                close();
                client = new UdpClientSocket();//创建新源
                // A 60000 ms timeout, equal to one alarm interval, is given to the new socket.
                client.setSoTimeout(60000);
                // The receive task is queued before the first request, so the request's reply has
                // a reader.
                receiveMsg(where);
                if (where == CONNECT_MANAGER_SERVER) {
                    //从管理服务器获取ip和port
                    sendGetIpAndPort();
                } else if (where == CONNECT_PUSH_SERVER) {
                    sendWakeupMsg();
                } else {
                    LogUtil.eSave("MessageClient-InitTask：初始化错误！错误参数[2s] where = " + where);
                }
            } catch (Exception e) {
                LogUtil.e("MessageClient UdpClientSocket初始化异常:" + e.getMessage());
            }
        }
    }


    /**
     * 接收udp消息的task
     */
    class ReceiveMessageTask implements Runnable {

        private int where;

        public ReceiveMessageTask(int where) {
            isReceive = true;
            this.where = where;
        }

        @Override
        public void run() {
            LogUtil.i("MessageClient ReceiveMessageTask<======接收开始：where = " + where
                    + " / [this == mReceiveMessageTask] = " + (this == mReceiveMessageTask));
            // The loop ends when isReceive is cleared or when InitUdpTask or receiveMsg has
            // replaced the task. A retired task therefore ends once its current receive returns.
            while (isReceive && (this == mReceiveMessageTask)) {
                try {
                    String msg = null;
                    if (where == CONNECT_MANAGER_SERVER) {
                        // The manager mode reads exactly one reply: the flag is cleared before the
                        // read, so the loop ends after one pass.
                        isReceive = false;
                        //接收从管理服务器获取ip和port的返回消息
                        msg = client.receive(Manager_Server_HOST,
                                Manager_Server_PORT);
                        // Waits 200 ms after the manager reply arrives and before it is handled.
                        sleep(200);
                    } else if (where == CONNECT_PUSH_SERVER) {
                        // The push mode keeps reading until it is cleared or replaced.
                        msg = client.receive(pushServerIp, pushServerPort);
                    } else {
                        LogUtil.eSave("MessageClient-ReceiveMessageTask：初始化错误！");
                    }
                    LogUtil.i("MessageClient<======" + msg);
                    // If the mode is invalid, msg stays null; handleReceiveMsg then fails on it
                    // and logs the error.
                    handleReceiveMsg(msg);
                } catch (Exception e) {
                    // Only a manager-mode failure of the current task clears hasGetPushServer. In
                    // push mode the current task keeps reading after an error.
                    if (where == CONNECT_MANAGER_SERVER && this == mReceiveMessageTask) {
                        //连接管理服务器失败，更改标识
                        hasGetPushServer = false;
                        mReceiveMessageTask = null;
                        break;
                    }
                }
            }
        }
    }


    /**
     * 发送udp消息的task
     */
    class SendMessageTask implements Runnable {

        private String msg;
        private int where;
        private String sendIp;
        private int sendPort;

        public SendMessageTask(String msg, int where) {
            this.msg = msg;
            this.where = where;
            if (where == CONNECT_MANAGER_SERVER) {
                sendIp = Manager_Server_HOST;
                sendPort = Manager_Server_PORT;
                // Building any manager-mode send drops the current token, so a new token must come
                // from the next management reply.
                token = "";
            } else if (where == CONNECT_PUSH_SERVER) {
                sendIp = pushServerIp;
                sendPort = pushServerPort;
            } else {
                LogUtil.eSave("MessageClient-SendMessage：初始化错误！");
            }
        }

        @Override
        public void run() {
            LogUtil.i("MessageClient======>" + msg);
            try {
                // With no client, the message is dropped without an error.
                if (client != null) {
                    // The text is encoded as GB2312 before it is sent.
                    client.send(sendIp, sendPort, msg.getBytes("GB2312"));
                }
            } catch (UnsupportedEncodingException e) {
                LogUtil.e("MessageClient-SendMessage-异常：UnsupportedEncodingException");
            } catch (IOException e) {//网络连接异常
                LogUtil.e("MessageClient-SendMessage-异常：等待下一次重新初始化client,IOException 发送异常，" + e.getMessage());
                // A failed send drops the session and the receive flag, so the next work()
                // rebuilds the socket in manager mode.
                close();
                isReceive = false;
            }
        }
    }

    /**
     * 发送消息
     *
     * @param message
     */
    private void sendMsg(String message, int where) {
        if (wakeup_fail_count > REINIT_WAKE_UP_COUNT) {
            LogUtil.i("MessageClient-点醒失败次数已经达到临界值，需要重新初始化！失败次数：" + wakeup_fail_count);
            /*重新初始化*/
            hasGetPushServer = false;
            reInit(CONNECT_MANAGER_SERVER);
        } else {
            //点醒
            pool.submit(new SendMessageTask(message, where));
        }
    }

    /**
     * 接收数据
     *
     * @param where
     */
    private void receiveMsg(int where) {
        mReceiveMessageTask = new ReceiveMessageTask(where);
        pool.submit(mReceiveMessageTask);
    }


//---------------------------------------------------------------------------协助方法

    /**
     * 会话是否正常
     *
     * @return
     */
    private static boolean sessionOk() {
        // A session counts as working whenever a socket object exists, whatever its state.
        return client != null;
    }

    /**
     * 关闭资源
     */
    private static void close() {
        if (client != null) {
            client.close();
        }
        // Clearing the reference is what sessionOk() checks, so work() builds a new socket next
        // time.
        client = null;
    }


    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();

        }
    }


//-------------------------------------------------------------------------------------发送命令

    /**
     * 从管理服务器获取ip和port
     */
    private void sendGetIpAndPort() {
        // The -1 and 300 are passed through as they are; index is post-incremented, so each
        // request carries a new value.
        LogUtil.i("MessageClient 发送获取管理信息sendGetIpAndPort()");
        sendMsg(WakeupMessageHelper.getIpAndPort(UID, -1, 300, index++), CONNECT_MANAGER_SERVER);
    }

    /**
     * 发送点醒信息
     */
    private void sendWakeupMsg() {
        LogUtil.i("MessageClient 发送点醒信息sendWakeupMsg() wakeup_fail_count = "
                + wakeup_fail_count);
        // The count rises before the send, so a wakeup that gets no echo stays counted as a
        // failure.
        wakeup_fail_count++;
        sendMsg(WakeupMessageHelper.getWakeup(pushModuleId, token, UID, sequenceNumber), CONNECT_PUSH_SERVER);
    }

//-------------------------------------------------------------------------------------接收到消息处理


    /**
     * 处理接受到的消息
     *
     * @param msg
     */
    private void handleReceiveMsg(String msg) {
        // Replies are fields split on '`': field 0 is the operation; for push messages, field 1 is
        // the subtype. Unknown codes are ignored, and input that is short or not numeric throws
        // and is logged together with the raw message.
        try {
            String[] contents = msg.split("`");
            int op = Integer.parseInt(contents[0]);
            if (op == WakeupMessageHelper.GET_PUSH_IP_AND_PORT) {
                //处理：从管理服务器获取ip和port
                handleGET_PUSH_IP_AND_PORT(contents);
            } else if (op == WakeupMessageHelper.RECEIVE_MESSAGE_FROM_PUSH_SERVER) {
                int type = Integer.parseInt(contents[1]);
                switch (type) {
                    case WakeupMessageHelper.RECEIVE_MESSAGE_FROM_PUSH_SERVER_ECHO:
                        //处理接收到的点醒信息
                        handleRECEIVE_MESSAGE_FROM_PUSH_SERVER_ECHO(contents);
                        break;
                    case WakeupMessageHelper.RECEIVE_MESSAGE_FROM_PUSH_SERVER_NOTIFICATION:
                        //处理接收到的推送信息
                        handleRECEIVE_MESSAGE_FROM_PUSH_SERVER_NOTIFICATION(contents);
                        break;
                    case WakeupMessageHelper.RECEIVE_MESSAGE_FROM_PUSH_SERVER_LOGOUT:
                        //处理接收到的下线信息
                        handleRECEIVE_MESSAGE_FROM_PUSH_SERVER_LOGOUT(contents);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            LogUtil.eSave("MessageClient handleReceiveMsg()异常：" + e.getMessage() + " / 接收消息：" + msg);
        }
    }

    /**
     * 处理从管理服务器获取push server的ip和port的返回
     *
     * @param contents
     */
    private void handleGET_PUSH_IP_AND_PORT(String[] contents) {
        // The result holds the IP at [0], the port at [1], the module id at [2] and the token at
        // [3]; a null result means the reply did not parse.
        String[] results = WakeupMessageHelper.parseIpAndPort(contents);
        if (results != null) {
            pushModuleId = results[2];//模块id
            pushServerIp = results[0];//ip
            // If the port is not numeric, the exception reaches handleReceiveMsg before
            // hasGetPushServer is set.
            pushServerPort = Integer.parseInt(results[1]);//端口
            token = results[3];//token
            hasGetPushServer = true;//从管理服务器获取了push server的ip和port

            LogUtil.i("MessageClient 从管理服务器【成功】获取了push服务器的链接地址，保存push服务器的配置信息，并重新初始化当前网络！");
            // Rebuilds the socket in push mode, which starts a push receive task and sends the
            // first wakeup with sequence 0.
            reInit(CONNECT_PUSH_SERVER);
        } else {
            hasGetPushServer = false;
            LogUtil.eSave("MessageClient 从管理服务器【没有】获取到push服务器的链接地址，等待下一次的获取！");
        }
    }

    /**
     * 处理接受到的推送消息
     *
     * @param contents
     */
    private void handleRECEIVE_MESSAGE_FROM_PUSH_SERVER_NOTIFICATION(String[] contents) {
        ArrayList<NotificationMessage> list =
                WakeupMessageHelper.parseNotificationMsg(contents);
        if (list != null) {
            // Field 5 holds the batch number and field 7 the message count; both go back unchanged
            // in the ack.
            int batchNumber = Integer.parseInt(contents[5]);
            int msgCount = Integer.parseInt(contents[7]);
            int[] ids = new int[list.size()];
            // The ack lists each parsed message id, for example {11, 12} for two messages with sid
            // 11 and 12.
            for (int i = 0; i < ids.length; i++) {
                ids[i] = list.get(i).sid;
            }
            //发送ack包
            sendMsg(WakeupMessageHelper.getAck(pushModuleId, token, UID,
                    batchNumber, msgCount, ids), CONNECT_PUSH_SERVER);

            //处理接收到的数据
            handleNotificationMessage(list);
        } else {
            LogUtil.eSave("MessageClient handleRECEIVE_MESSAGE_FROM_PUSH_SERVER_NOTIFICATION()：解析接收到的推送消息格式错误！");
        }
    }

    /**
     * 处理接收到的下线消息
     *
     * @param contents
     */
    private void handleRECEIVE_MESSAGE_FROM_PUSH_SERVER_LOGOUT(String[] contents) {
        LogUtil.i("MessageClient 处理接收到的【下线】消息！");
        // Only a six-field message whose last field equals the current token logs the client out;
        // any other message is ignored. stop() then runs on the receive thread.
        if(contents.length == 6 && token.equals(contents[5])){
            //收到下线了
            stop();
        }


    }

    /**
     * 处理接收到的点醒回声
     *
     * @param contents
     */
    private void handleRECEIVE_MESSAGE_FROM_PUSH_SERVER_ECHO(String[] contents) {
        int result = WakeupMessageHelper.parseWakeup(contents);
        // A result of 0 means the echo succeeded; any other result rebuilds the session through
        // the management server.
        if (0 == result) {
            wakeup_fail_count = 0;//点醒失败计数置为0
            int sn = Integer.parseInt(contents[5]);
            //点醒成功，更新序列号
            sequenceNumber = sn + 1;
        } else {
            LogUtil.i("MessageClient 处理点醒回声失败,需要重新初始化!失败原因见返回消息");
            reInit(CONNECT_MANAGER_SERVER);
        }
    }

    /**
     * 处理接收到的推送消息
     *
     * @param list
     */
    private void handleNotificationMessage(ArrayList<NotificationMessage> list) {
        for (int i = 0; i < list.size(); i++) {
            NotificationMessage nm = list.get(i);
            LogUtil.i("MessageClient handleNotificationMessage()  type = " + nm.type);
            // Notifications of any other type are dropped without notice.
            if (nm.type == WakeupMessageHelper.TYPE_V_MESSAGE) {
                if (handleReceivePushMsgListener != null) {
                    handleReceivePushMsgListener.handleReceiveMsg(nm.content);
                } else {
                    // This is an Error, so neither catch (Exception) in handleReceiveMsg nor the
                    // one in the receive loop stops it, and the receive task ends.
                    throw new ExceptionInInitializerError("请实现HandleReceivePushMsgListener接口，并设置");
                }
            }
        }
    }


//--------------------------------------------------------------------------------------以下为暴漏的发送短信/语音消息方法

    /**
     * 发送消息到从Host
     * @param sendAddress   发送服务器地址
     * @param messageRequestStr     请求内容，json 字符串
     * @param mediaFile         要发送的文件
     * @param uploadUrl     发送地址
     * @param mCommonCallback   回调
     */
    public void sendMessage(String sendAddress, String messageRequestStr,String uploadUrl, File mediaFile, final Callback.CommonCallback<String> mCommonCallback){
        try {
            LogUtil.d("MessageClient sendMessage()[A]--" + messageRequestStr);
            // A null JSON string makes Gson return null, which the private overload reports as a
            // missing messageRequest.
            MessageRequest messageRequest = new Gson().fromJson(messageRequestStr,MessageRequest.class);
            sendMessage(sendAddress,messageRequest,uploadUrl,mediaFile,mCommonCallback);
        } catch (Exception e) {
            mCommonCallback.onError(new Exception("messageRequestStr参数JSON字符串格式错误"),false);
        }
    }

    /**
     *  直接发送短信,无media文件
     * @param sendAddress 发送服务器地址
     * @param messageRequestStr     请求内容，json 字符串
     * @param mCommonCallback
     */
    public void sendMessage(String sendAddress, String messageRequestStr, final Callback.CommonCallback<String> mCommonCallback){
       // With no upload URL and no file, an image or voice request fails in sendMediaFile's
       // checks.
       sendMessage(sendAddress,messageRequestStr,null,null,mCommonCallback);
    }

    /**
     * 发送消息到从Host
     * @param sendAddress   发送服务器地址
     * @param messageRequest     请求内容实体
     * @param mediaFile         要发送的文件
     * @param uploadUrl     发送地址
     * @param mCommonCallback   回调
     */
    private void sendMessage(String sendAddress, MessageRequest messageRequest,String uploadUrl, File mediaFile, final Callback.CommonCallback<String> mCommonCallback){

        // Text goes out as a single post, while image and voice first upload the file; any other
        // type and a null request are reported through onError with isOnCallback set to false.
        if( messageRequest != null ) {
            if(messageRequest.MessageType == MessageType.Text) {//文字
                if( TextUtils.isEmpty(sendAddress)){
                    mCommonCallback.onError(new Exception("sendAddress参数不能为空"),false);
                }else{
                    sendText(sendAddress,messageRequest,mCommonCallback);
                }
            }else if(messageRequest.MessageType == MessageType.Image || messageRequest.MessageType == MessageType.Voice)  {//发送语音或图片
                sendMediaFile(sendAddress,messageRequest,uploadUrl,mediaFile,mCommonCallback);
            }else{
                mCommonCallback.onError(new Exception("messageRequest参数属性MessageType错误，目前只支持文字,语音和图片"),false);
            }

        }else{
            mCommonCallback.onError(new Exception("messageRequest参数不能为空"),false);
        }
    }

    /**
     * 只发送短信
     * @param sendAddress 发送地址
     * @param messageRequest 请求内容body 实体
     * @param mCommonCallback 回调
     */
    private void sendText(String sendAddress, MessageRequest messageRequest, final Callback.CommonCallback<String> mCommonCallback){
        MParam param = new MParam(sendAddress);
        // The body is whatever MessageRequest.toString() returns.
        param.setBodyContent(messageRequest.toString());
        HttpHelper.post(param, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // An ErrorCode of 0 yields SendTime as the result; otherwise ErrorMessage
                    // becomes the error. A reply that does not parse is also reported as an error.
                    if(json.getInt("ErrorCode") == 0){
                        mCommonCallback.onSuccess(json.getString("SendTime"));
                    }else{
                        mCommonCallback.onError(new Exception(json.getString("ErrorMessage")),true);
                    }
                } catch (Exception e) {
                    mCommonCallback.onError(e,true);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mCommonCallback.onError(ex,isOnCallback);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                mCommonCallback.onCancelled(cex);
            }

            @Override
            public void onFinished() {
                mCommonCallback.onFinished();
            }
        });
    }

    private void sendMediaFile(final String sendAddress, final MessageRequest messageRequest, final String uploadUrl, File mediaFile, final Callback.CommonCallback<String> mCommonCallback){
        // The checks run in order and report only the first failure, before any upload starts.
        if( TextUtils.isEmpty(sendAddress)){
            mCommonCallback.onError(new Exception("sendAddress参数不能为空"),false);
            return;
        }
        if( TextUtils.isEmpty(uploadUrl)){
            mCommonCallback.onError(new Exception("uploadUrl参数不能为空"),false);
            return;
        }

        if( messageRequest == null ){
            mCommonCallback.onError(new Exception("messageRequest参数不能为空"),false);
            return;
        }

        if(mediaFile == null ){
            mCommonCallback.onError(new Exception("mediaFile参数不能为空"),false);
            return;
        }
        if( !mediaFile.exists()){
            mCommonCallback.onError(new Exception("上传文件" + mediaFile.getAbsolutePath() + "不存在"),false);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        // The file is sent under its own name as the form key.
        params.put(mediaFile.getName(),mediaFile);
        HttpHelper.upLoadFile(uploadUrl, params, new Callback.CommonCallback<String>() {
            @Override
            public void onCancelled(CancelledException cex) {
                mCommonCallback.onCancelled(cex);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mCommonCallback.onError(ex, isOnCallback);
            }

            @Override
            public void onFinished() {
                // The caller's onFinished is passed on for the upload as well as for the post that
                // follows it.
                mCommonCallback.onFinished();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    LogUtil.d("sendMediaFile onSuccess:" + result);
                    JSONObject json = new JSONObject(result);
                    if(json.getInt("ErrorCode") == 0){
                        // The URL from the upload reply becomes the content of the message post.
                        sendMediaContent(sendAddress, messageRequest, json.getString("Url"), mCommonCallback);
                    }else{
                        mCommonCallback.onError(new Exception(json.getString("ErrorMessage")),true);
                    }
                } catch (Exception e) {
                    mCommonCallback.onError(e,true);
                }
            }
        });
    }

    private void sendMediaContent(String sendAddress, final MessageRequest messageRequest, String mediaUrl, final Callback.CommonCallback<String> mCommonCallback){
        // This writes the URL into the caller's request object, so the caller sees Content changed
        // afterward.
        messageRequest.Content = mediaUrl;
        MParam param = new MParam(sendAddress);
        param.setBodyContent(messageRequest.toString());
        LogUtil.d("MessageClient sendMediaContent:" + param.toString());
        HttpHelper.post(param, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if(json.getInt("ErrorCode") == 0){
                        // The reply is handled as in sendText: ErrorCode 0 returns SendTime, and
                        // anything else becomes an error.
                        mCommonCallback.onSuccess(json.getString("SendTime"));
                    }else{
                        mCommonCallback.onError(new Exception(json.getString("ErrorMessage")),true);
                    }
                } catch (Exception e) {
                    mCommonCallback.onError(e,true);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mCommonCallback.onError(ex,isOnCallback);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                mCommonCallback.onCancelled(cex);
            }

            @Override
            public void onFinished() {
                mCommonCallback.onFinished();
            }
        });
    }
}
