/*
 * Tracks one card transaction as an enum state guarded by the instance's monitor. Every transition
 * names the states it may start from. change() checks and switches under the lock, and the
 * listener is then called after the lock is released, only when the switch happened. Card type,
 * transaction type and error code are written in the same locked block as their transition, so no
 * getter sees the new state before its data. Calls from a wrong state have no side effects:
 * boolean methods return false and void ones do nothing.
 */
package com.alnolix.lar.bc.common;

import java.util.EnumSet;
import java.util.Set;

/**
 * State machine of one card transaction: get card (then, with expired tables, expired and
 * resume), got card, go on chip, went on chip, finish, and success or error. A magnetic card goes
 * to success right after got card. Each transition calls the listener with the previous and the
 * current state; the listener runs outside the lock, so it may block or call back in.
 */
public class CardStateMachine {

    public enum CardStatus {
        NOT_INIT,
        START_GET_CARD,
        EXPIRED,
        GOT_CARD,
        START_GO_ON_CHIP,
        WENT_ON_CHIP,
        FINISH,
        SUCCESS,
        ERROR,
        ABORT
    }

    public enum CardType {
        MAG,
        CHIP,
        CLESS
    }

    public enum TransType {
        ONLINE,
        OFFLINE
    }

    public interface CardStateMachineListener {
        void on(CardStatus previous, CardStatus current);
    }

    /**
     * A request or a card is in progress: abort and error apply only here.
     */
    private static final Set<CardStatus> ACTIVE = EnumSet.of(CardStatus.START_GET_CARD,
            CardStatus.EXPIRED, CardStatus.GOT_CARD, CardStatus.START_GO_ON_CHIP,
            CardStatus.WENT_ON_CHIP, CardStatus.FINISH);
    /**
     * No request waits for its result: clear is allowed only here.
     */
    private static final Set<CardStatus> IDLE = EnumSet.of(CardStatus.NOT_INIT,
            CardStatus.GOT_CARD, CardStatus.WENT_ON_CHIP, CardStatus.SUCCESS, CardStatus.ERROR,
            CardStatus.ABORT);

    private final CardStateMachineListener listener;
    /**
     * Starts at NOT_INIT and changes only through change().
     */
    private CardStatus status = CardStatus.NOT_INIT;
    private CardType cardType;
    private TransType transType;
    private int error;

    public CardStateMachine(CardStateMachineListener listener) {
        this.listener = listener;
    }

    /**
     * Moves to <code>to</code> when the current state is one of <code>from</code>. Call with the
     * lock held.
     *
     * @return the previous state, or null when the move is not allowed.
     */
    private CardStatus change(Set<CardStatus> from, CardStatus to) {
        // A refused move leaves status untouched; the null return tells callers to skip their
        // field updates and the listener.
        if (!from.contains(status)) {
            return null;
        }
        CardStatus previous = status;
        status = to;
        return previous;
    }

    /**
     * Calls the listener, outside the lock, when a move took place.
     */
    private boolean report(CardStatus previous, CardStatus current) {
        if (previous == null) {
            return false;
        }
        // Two moves made by different threads may reach the listener in either order, and
        // getState() may already show a later state.
        listener.on(previous, current);
        return true;
    }

    private boolean move(Set<CardStatus> from, CardStatus to) {
        CardStatus previous;
        synchronized (this) {
            previous = change(from, to);
        }
        return report(previous, to);
    }

    public synchronized CardStatus getState() {
        return status;
    }

    public synchronized CardType getCardType() {
        return cardType;
    }

    public synchronized TransType getTransType() {
        return transType;
    }

    /**
     * @return the code of the ERROR state (0 before any error).
     */
    public synchronized int getError() {
        return error;
    }

    /**
     * Back to NOT_INIT and forgets the card, transaction type and error. Refused while a request
     * is pending.
     */
    public boolean clear() {
        CardStatus previous;
        synchronized (this) {
            // IDLE also holds GOT_CARD and WENT_ON_CHIP, so a transaction can be cleared between
            // steps, but not while a start request awaits its result.
            previous = change(IDLE, CardStatus.NOT_INIT);
            if (previous != null) {
                // Reset in the same locked block, so NOT_INIT is never seen with the previous
                // card's data.
                cardType = null;
                transType = null;
                error = 0;
            }
        }
        return report(previous, CardStatus.NOT_INIT);
    }

    public boolean startGetCard() {
        // Example: from NOT_INIT the listener gets (NOT_INIT, START_GET_CARD) and the call returns
        // true; a second call finds START_GET_CARD and returns false without calling the listener.
        return move(EnumSet.of(CardStatus.NOT_INIT), CardStatus.START_GET_CARD);
    }

    /**
     * The tables are out of date: the get card request waits for resume().
     */
    public void expired() {
        // Ignored unless a get card request is waiting, and nothing is returned to tell the
        // caller.
        move(EnumSet.of(CardStatus.START_GET_CARD), CardStatus.EXPIRED);
    }

    public synchronized boolean canResume() {
        return status == CardStatus.EXPIRED;
    }

    public boolean resume() {
        return move(EnumSet.of(CardStatus.EXPIRED), CardStatus.START_GET_CARD);
    }

    /**
     * A card was read for the get card request in progress.
     */
    public void gotCard(CardType type) {
        CardStatus previous;
        synchronized (this) {
            // The card type is stored only when the move took place, so a late gotCard() after
            // abort does not overwrite it.
            previous = change(EnumSet.of(CardStatus.START_GET_CARD), CardStatus.GOT_CARD);
            if (previous != null) {
                cardType = type;
            }
        }
        report(previous, CardStatus.GOT_CARD);
    }

    public boolean startGoOnChip() {
        return move(EnumSet.of(CardStatus.GOT_CARD), CardStatus.START_GO_ON_CHIP);
    }

    /**
     * The card decided whether the transaction goes online.
     */
    public void wentOnChip(TransType type) {
        CardStatus previous;
        synchronized (this) {
            previous = change(EnumSet.of(CardStatus.START_GO_ON_CHIP), CardStatus.WENT_ON_CHIP);
            if (previous != null) {
                // Stored only together with the move, as in gotCard().
                transType = type;
            }
        }
        report(previous, CardStatus.WENT_ON_CHIP);
    }

    public boolean finish() {
        return move(EnumSet.of(CardStatus.WENT_ON_CHIP), CardStatus.FINISH);
    }

    /**
     * Ends a magnetic card after got card, an offline card after went on chip, or a finish.
     */
    public void success() {
        move(EnumSet.of(CardStatus.GOT_CARD, CardStatus.WENT_ON_CHIP, CardStatus.FINISH),
                CardStatus.SUCCESS);
    }

    /**
     * Moves to ERROR with the given code while a request or a card is active. The first error
     * wins; one that arrives after success, clear or abort changes nothing.
     */
    public void error(int code) {
        CardStatus previous;
        synchronized (this) {
            // Example: error(5) during START_GO_ON_CHIP stores 5; a later error(7) finds ERROR,
            // which is outside ACTIVE, and is dropped.
            previous = change(ACTIVE, CardStatus.ERROR);
            if (previous != null) {
                error = code;
            }
        }
        report(previous, CardStatus.ERROR);
    }

    /**
     * @return <code>true</code> when an active request or card was aborted.
     */
    public boolean abort() {
        // ABORT can be left only through clear(); after it, error(), success() and every start
        // call are refused.
        return move(ACTIVE, CardStatus.ABORT);
    }
}
