package com.syrovia.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 分层状态机。状态ID去掉最低的非0十六进制位就是父状态ID，0表示没有父状态。
 * 消息先交给当前状态，返回0时再交给父状态，直到有状态返回非0；进入和离开消息只发给实际进入和离开的状态。
 * 所有处理都在同一把锁内进行，这把锁就是状态机对象本身，子类用synchronized (this)与之互斥；
 * 异步消息、Runnable和定时器在状态机自己的线程上运行。
 */
public abstract class StateMachine {
    protected static final int MSG_ENTER = 0x7F0000F1;
    protected static final int MSG_LEAVE = 0x7F0000F2;
    protected static final int MSG_TIMER = 0x7F0000F3;
    protected static final int MSG_TICKER = 0x7F0000F4;
    protected static final int MSG_STATE_TIMER = 0x7F0000F6;

    private static final int TIMER = 0;
    private static final int TICKER = 1;
    private static final int STATE_TIMER = 2;

    private final String name;
    private final Object lock = this;
    private ScheduledExecutorService executor;
    private int state;
    /**
     * 每个定时器的代数，启动或停止时加1；代数已变的定时事件不再发送
     */
    private final int[] generations = new int[3];

    public StateMachine(String name) {
        this.name = name;
    }

    /**
     * 处理消息
     *
     * @param state 处理消息的状态ID
     * @return 非0表示消息已被处理
     */
    public abstract int handleMessage(int state, int msg, int arg, Object obj);

    private static int parentOf(int state) {
        for (int shift = 0; shift < 32; shift += 4) {
            if (((state >>> shift) & 0xF) != 0) {
                return state & ~(0xF << shift);
            }
        }
        return 0;
    }

    private static boolean isSelfOrAncestor(int ancestor, int state) {
        for (int s = state; s != 0; s = parentOf(s)) {
            if (s == ancestor) return true;
        }
        return false;
    }

    /**
     * 切换状态：由内向外离开旧状态，再由外向内进入新状态，共同的父状态不离开也不进入。
     */
    public void gotoState(int target) {
        synchronized (lock) {
            int common = state;
            while (common != 0 && !isSelfOrAncestor(common, target)) {
                common = parentOf(common);
            }
            while (state != common) {
                int leaving = state;
                handleMessage(leaving, MSG_LEAVE, 0, null);
                state = parentOf(leaving);
            }
            List<Integer> entering = new ArrayList<Integer>();
            for (int s = target; s != common; s = parentOf(s)) {
                entering.add(0, s);
            }
            for (int s : entering) {
                state = s;
                handleMessage(s, MSG_ENTER, 0, null);
                // 进入时又切换了状态，不再继续进入
                if (state != s) return;
            }
        }
    }

    /**
     * 在调用者线程上同步处理消息
     *
     * @return 处理该消息的状态的返回值，没有状态处理时返回0
     */
    public int sendMessage(int msg, int arg, Object obj) {
        synchronized (lock) {
            for (int s = state; s != 0; s = parentOf(s)) {
                int result = handleMessage(s, msg, arg, obj);
                if (result != 0) return result;
            }
            return 0;
        }
    }

    /**
     * 在状态机线程上异步处理消息
     */
    public void postMessage(final int msg, final int arg, final Object obj) {
        post(() -> sendMessage(msg, arg, obj));
    }

    /**
     * 在状态机线程上运行
     */
    protected void post(Runnable runnable) {
        schedule(runnable, 0L);
    }

    /**
     * 状态机线程还没有运行时启动它
     */
    protected void ensureRunning() {
        synchronized (lock) {
            if (executor == null) {
                ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, r -> {
                    Thread thread = new Thread(r, name);
                    thread.setDaemon(true);
                    return thread;
                });
                // 空闲时线程退出，有新任务时再创建
                pool.setKeepAliveTime(10, TimeUnit.SECONDS);
                pool.allowCoreThreadTimeOut(true);
                executor = pool;
            }
        }
    }

    private void schedule(final Runnable runnable, long delayMs) {
        ensureRunning();
        executor.schedule(() -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void startTimer(final int which, final int msg, long delayMs) {
        final int generation;
        synchronized (lock) {
            generation = ++generations[which];
        }
        schedule(() -> {
            synchronized (lock) {
                if (generations[which] != generation) return;
                sendMessage(msg, 0, null);
            }
        }, Math.max(0L, delayMs));
    }

    private void stopTimer(int which) {
        synchronized (lock) {
            generations[which]++;
        }
    }

    /** 单次定时器，到时发送MSG_TIMER；重新启动会取代之前的定时 */
    protected void startTimer(long delayMs) {
        startTimer(TIMER, MSG_TIMER, delayMs);
    }

    protected void stopTimer() {
        stopTimer(TIMER);
    }

    /** 单次节拍，到时发送MSG_TICKER */
    protected void startTicker(long delayMs) {
        startTimer(TICKER, MSG_TICKER, delayMs);
    }

    protected void stopTicker() {
        stopTimer(TICKER);
    }

    /** 与普通定时器独立的状态定时器，到时发送MSG_STATE_TIMER */
    protected void startStateTimer(long delayMs) {
        startTimer(STATE_TIMER, MSG_STATE_TIMER, delayMs);
    }

    protected void stopStateTimer() {
        stopTimer(STATE_TIMER);
    }
}
