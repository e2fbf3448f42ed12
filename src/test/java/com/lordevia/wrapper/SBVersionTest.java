/*
 * With 'no' any version passes; with 'yes' the running version must be one of the ';'-separated
 * entries of the third argument.
 */
package com.lordevia.wrapper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SBVersionTest {

    @Test
    public void thisVersionMustBeAnEntryOfTheListUnlessUpdatesAreNotForced() {
        assertTrue(new SBVersion("no", "1", "1").isVersionSupported());
        assertTrue(new SBVersion("yes", "1", "21560;21561").isVersionSupported());
        assertFalse(new SBVersion("yes", "1", "215610;2156").isVersionSupported());
    }
}
