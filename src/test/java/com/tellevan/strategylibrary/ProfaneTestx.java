/*
 * JUnit tests checking that the profanity lookup returns the offending word, plus an addition
 * check on two fixed fields.
 */
package com.tellevan.strategylibrary;

import junit.framework.Assert;

import org.junit.Test;

public class ProfaneTestx {
    private int x = 15;
    private int y = 1;

    @Test
    public void testIsProfaneText() {
        String  res = Defines.isProfaneText("the longer the fuck the smaller the") ;
        // The expected value is the matched word itself.
        Assert.assertEquals("fuck", res);
    }
    @Test
    public void testAddition() {
        // 15 + 1 gives 16.
        int z = x + y;
        Assert.assertEquals(16, z);
    }

}
