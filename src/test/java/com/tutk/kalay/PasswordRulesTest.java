/*
 * Plain JUnit checks of two AppUtils password rules; they need no Robolectric runner because they
 * touch no Android classes.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordRulesTest {

    @Test
    public void strongPasswordMixesLettersAndDigitsOnly() {
        assertTrue(AppUtils.isAlphanumericMixed("abc123"));
        assertFalse(AppUtils.isAlphanumericMixed("abcdef"));
        assertFalse(AppUtils.isAlphanumericMixed("123456"));
        assertFalse(AppUtils.isAlphanumericMixed("abc12!"));
        // A non-ASCII letter makes the check fail, so only ASCII letters count as letters.
        assertFalse(AppUtils.isAlphanumericMixed("abç1"));
    }

    @Test
    public void specialCharacterIsOneOfTheTenAllowed() {
        assertTrue(AppUtils.containsSpecialChar("pass#word"));
        assertFalse(AppUtils.containsSpecialChar("pass-word"));
    }
}
