/*
 * Drives a StateMachine subclass that logs every handleMessage call and, in state A only, handles
 * message 5 and the two timer messages. The tests check the order of enter and leave calls on
 * transitions, how unhandled messages bubble to parent states, and how the plain timer and the
 * state timer start, replace and stop.
 */
package com.syrovia.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StateMachineTest {
    /**
     * The expected call orders below show A1 and A2 as children of A, A11 under A1 and A21 under
     * A2.
     */
    private static final int A = 0x10000000, A1 = 0x10100000, A11 = 0x10110000, A2 = 0x10200000, A21 = 0x10210000;

    /** Records every call as "state/msg"; state A handles msg 5 and timer events, nothing else is handled. */
    private static final class Machine extends StateMachine {
        /**
         * The list is synchronized because timer messages arrive while the test thread sleeps, so
         * they are logged from another thread.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        Machine() {
            super("test");
        }

        @Override
        public int handleMessage(int state, int msg, int arg, Object obj) {
            calls.add(Integer.toHexString(state) + "/" + name(msg));
            // A nonzero result marks a message as handled; 0 lets it pass on to the parent state,
            // as the bubbling test shows.
            return state == A && (msg == 5 || msg == StateMachine.MSG_TIMER || msg == StateMachine.MSG_STATE_TIMER) ? 7 : 0;
        }

        List<String> take() {
            // Copying and clearing under the list's own lock means a call logged between the two
            // steps is not lost.
            synchronized (calls) {
                List<String> copy = new ArrayList<String>(calls);
                calls.clear();
                return copy;
            }
        }
    }

    private static String name(int msg) {
        switch (msg) {
            case StateMachine.MSG_ENTER: return "enter";
            case StateMachine.MSG_LEAVE: return "leave";
            case StateMachine.MSG_TIMER: return "timer";
            case StateMachine.MSG_STATE_TIMER: return "stateTimer";
            default: return String.valueOf(msg);
        }
    }

    @Test
    public void transitionBetweenCousinsKeepsCommonAncestor() {
        Machine m = new Machine();
        m.gotoState(A11);
        assertEquals(Arrays.asList("10000000/enter", "10100000/enter", "10110000/enter"), m.take());
        m.gotoState(A21);
        // Moving from A11 to A21 leaves states innermost first up to, but not including, their
        // shared parent A, then enters A2 and A21.
        assertEquals(Arrays.asList("10110000/leave", "10100000/leave", "10200000/enter", "10210000/enter"), m.take());
    }

    @Test
    public void messagesBubbleToParentAndUnhandledGivesZero() {
        Machine m = new Machine();
        m.gotoState(A21);
        m.take();
        assertEquals(7, m.sendMessage(5, 0, null));
        // Message 5 goes to A21, then A2, and A handles it; the 7 that A returns is what
        // sendMessage gives back.
        assertEquals(Arrays.asList("10210000/5", "10200000/5", "10000000/5"), m.take());
        assertEquals(0, m.sendMessage(6, 0, null));
    }

    @Test
    public void timerFiresOnceAndStoppedTimerDoesNot() throws InterruptedException {
        Machine m = new Machine();
        m.gotoState(A1);
        m.take();
        m.startTimer(500);
        m.startTimer(20); // replaces the first one
        // 700 ms outlasts the first 500 ms timer too, so a single timer pair proves that the first
        // timer was dropped.
        Thread.sleep(700);
        assertEquals(Arrays.asList("10100000/timer", "10000000/timer"), m.take());

        m.startTimer(50);
        m.stopTimer();
        Thread.sleep(200);
        assertEquals(Collections.emptyList(), m.take());
    }

    @Test
    public void stateTimerIsIndependentOfTimer() throws InterruptedException {
        Machine m = new Machine();
        m.gotoState(A);
        m.take();
        m.startStateTimer(50);
        m.startTimer(20);
        // stopTimer cancels only the plain timer; the state timer still fires within the 250 ms
        // wait.
        m.stopTimer();
        Thread.sleep(250);
        assertEquals(Arrays.asList("10000000/stateTimer"), m.take());
    }
}
