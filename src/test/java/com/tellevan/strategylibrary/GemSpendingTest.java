/*
 * Walks one account's gem data through spending, refunding and bets, asserting the count after
 * each step.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellevan.strategylibrary.account.shop.GemSpend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account's gem rules: spending is booked per target and never goes below zero; a refund gives back; a bet is refused without the gems and paid once per game. */
@RunWith(RobolectricTestRunner.class)
public class GemSpendingTest {

    @Test
    public void spendRefundAndBet() {
        AccountDataHandler.AccountData d = new AccountDataHandler().getAccountData();
        // Clearing both lists first means every spend and paid bet seen below comes from this
        // test.
        d.gemSpends = null;
        d.paidBetGames = null;
        d.gemSet(30);

        d.gemSpendNow(10, GemSpend.EGemSpendTargets.SHOP);
        d.gemSpendNow(5, GemSpend.EGemSpendTargets.SHOP);
        // Two SHOP spends of 10 and 5 take 30 down to 15 and merge into one SHOP entry of 15.
        assertEquals(15, d.gemCount);
        assertEquals(1, d.gemSpends.size());
        assertEquals(15f, d.gemSpends.get(0).gems, 0f);
        d.gemSpendRefund(5, GemSpend.EGemSpendTargets.SHOP);
        // Refunding 5 gives 20 gems and lowers the SHOP entry to 10.
        assertEquals(20, d.gemCount);
        assertEquals(10f, d.gemSpends.get(0).gems, 0f);

        // 25 is more than the 20 held, so the bet is refused and nothing is taken.
        assertFalse(d.payBet("game1", 25));
        assertEquals(20, d.gemCount);
        assertTrue(d.payBet("game1", 8));
        // Paying for the same game again returns true but charges only once: 20 - 8 = 12.
        assertTrue(d.payBet("game1", 8));
        assertEquals(12, d.gemCount);
        assertTrue(d.removePaidBet("game1", 8));
        // The second removal fails because the bet was already refunded; the count is back to 20.
        assertFalse(d.removePaidBet("game1", 8));
        assertEquals(20, d.gemCount);

        d.gemSpendNow(50, GemSpend.EGemSpendTargets.SHOP);
        // Spending 50 out of 20 stops the count at zero.
        assertEquals(0, d.gemCount);
    }
}
