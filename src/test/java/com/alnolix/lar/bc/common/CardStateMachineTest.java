/*
 * Walks CardStateMachine through card reads for mag, chip and contactless cards. The tests check
 * which calls are accepted, the previous>current pairs the listener reports, and the card type,
 * transaction type and error that are kept. JUnit builds a new instance for each test, so each
 * test starts from NOT_INIT with its own machine and move list. gotCard() brings the machine to
 * GOT_CARD and then empties moves, so the asserted list holds only the steps under test.
 */
package com.alnolix.lar.bc.common;

import com.alnolix.lar.bc.common.CardStateMachine.CardStatus;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.alnolix.lar.bc.common.CardStateMachine.CardType.CHIP;
import static com.alnolix.lar.bc.common.CardStateMachine.CardType.CLESS;
import static com.alnolix.lar.bc.common.CardStateMachine.CardType.MAG;
import static com.alnolix.lar.bc.common.CardStateMachine.TransType.OFFLINE;
import static com.alnolix.lar.bc.common.CardStateMachine.TransType.ONLINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CardStateMachineTest {

    private final List<String> moves = new ArrayList<>();
    /**
     * The listener is called once for each accepted change of state, with the old state and the
     * new one.
     */
    private final CardStateMachine state = new CardStateMachine(new CardStateMachine.CardStateMachineListener() {
        @Override
        public void on(CardStatus previous, CardStatus current) {
            moves.add(previous + ">" + current);
        }
    });

    private void gotCard(CardStateMachine.CardType type) {
        assertTrue(state.clear());
        assertTrue(state.startGetCard());
        state.gotCard(type);
        moves.clear();
    }

    @Test
    public void magCardSucceedsRightAfterGotCard() {
        assertTrue(state.clear());
        assertTrue(state.startGetCard());
        state.gotCard(MAG);
        state.success();
        // clear from NOT_INIT is accepted and still reports a move to the same state.
        assertEquals(Arrays.asList("NOT_INIT>NOT_INIT", "NOT_INIT>START_GET_CARD",
                "START_GET_CARD>GOT_CARD", "GOT_CARD>SUCCESS"), moves);
        assertEquals(MAG, state.getCardType());
        // A mag card does not go on chip.
        assertFalse(state.startGoOnChip());
    }

    @Test
    public void chipOnlineGoesThroughFinish() {
        gotCard(CHIP);
        // finish is refused at GOT_CARD; here it is accepted only after an online wentOnChip.
        assertFalse(state.finish());
        assertTrue(state.startGoOnChip());
        state.wentOnChip(ONLINE);
        assertEquals(ONLINE, state.getTransType());
        assertTrue(state.finish());
        state.success();
        assertEquals(Arrays.asList("GOT_CARD>START_GO_ON_CHIP", "START_GO_ON_CHIP>WENT_ON_CHIP",
                "WENT_ON_CHIP>FINISH", "FINISH>SUCCESS"), moves);
        assertTrue(state.clear());
        assertNull(state.getCardType());
        assertNull(state.getTransType());
    }

    @Test
    public void chipOfflineSucceedsAfterWentOnChip() {
        gotCard(CHIP);
        assertTrue(state.startGoOnChip());
        state.wentOnChip(OFFLINE);
        state.success();
        assertEquals(Arrays.asList("GOT_CARD>START_GO_ON_CHIP", "START_GO_ON_CHIP>WENT_ON_CHIP",
                "WENT_ON_CHIP>SUCCESS"), moves);
        assertEquals(OFFLINE, state.getTransType());
        // After an offline success there is no FINISH step, and finish is refused.
        assertFalse(state.finish());
    }

    @Test
    public void contactlessErrorDuringFinishKeepsTheFirstCode() {
        gotCard(CLESS);
        assertTrue(state.startGoOnChip());
        state.wentOnChip(ONLINE);
        assertTrue(state.finish());
        state.error(61);
        // The first error moves the machine to ERROR and its code is kept; the later error adds no
        // move and does not replace 61.
        state.error(40);
        assertEquals(Arrays.asList("GOT_CARD>START_GO_ON_CHIP", "START_GO_ON_CHIP>WENT_ON_CHIP",
                "WENT_ON_CHIP>FINISH", "FINISH>ERROR"), moves);
        assertEquals(CLESS, state.getCardType());
        assertEquals(61, state.getError());
    }

    @Test
    public void clearIsRefusedWhileARequestIsPendingAndExpiredTablesResume() {
        assertTrue(state.clear());
        assertTrue(state.startGetCard());
        // While a card request is pending, both clear and a second startGetCard are refused.
        assertFalse(state.clear());
        assertFalse(state.startGetCard());
        assertFalse(state.canResume());
        state.expired();
        // EXPIRED also refuses clear but allows exactly one resume, after which gotCard and the
        // chip steps are accepted again.
        assertFalse(state.clear());
        assertTrue(state.canResume());
        assertTrue(state.resume());
        assertFalse(state.resume());
        state.gotCard(CHIP);
        assertTrue(state.startGoOnChip());
        assertFalse(state.clear());
        assertEquals(CardStatus.START_GO_ON_CHIP, state.getState());
    }

    @Test
    public void abortMovesOnlyFromAnActiveStateAndLateErrorsChangeNothing() {
        // abort is refused from NOT_INIT; from EXPIRED it is accepted once, and an error after
        // ABORT adds no move and leaves getError at 0.
        assertFalse(state.abort());
        assertTrue(state.startGetCard());
        state.expired();
        assertTrue(state.abort());
        assertFalse(state.abort());
        state.error(12);
        assertEquals(Arrays.asList("NOT_INIT>START_GET_CARD", "START_GET_CARD>EXPIRED",
                "EXPIRED>ABORT"), moves);
        assertEquals(0, state.getError());

        gotCard(MAG);
        state.success();
        // Errors after SUCCESS or after clear change nothing. clear moves SUCCESS back to
        // NOT_INIT, where abort is refused again.
        state.error(40);
        assertTrue(state.clear());
        state.error(41);
        assertEquals(Arrays.asList("GOT_CARD>SUCCESS", "SUCCESS>NOT_INIT"), moves);
        assertEquals(CardStatus.NOT_INIT, state.getState());
        assertFalse(state.abort());
    }
}
