/*
 * Checks that SCNContactsProvider leaves out contacts with no number, and that SCNContact compares
 * phone numbers regardless of spaces and dashes, adding an equal number only once.
 */
package com.garvolix.saycallername.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvolix.saycallername.ContactsStandIn;
import com.garvolix.saycallername.HostTestBase;

import org.junit.Test;

public class SCNContactsProviderTest extends HostTestBase {

    @Test
    public void contactsWithoutANumberAreSkipped() {
        ContactsStandIn.install(new String[]{"1", "Anna", "+4915112345678"}, new String[]{"2", "Ben", null});
        SCNContactsProvider provider = new SCNContactsProvider(app);
        assertEquals(1, provider.getContactList().size());
        assertEquals("Anna", provider.getContactList().get(0).getName());
    }

    @Test
    public void aNumberMatchesInAnyWritingAndIsAddedOnce() {
        SCNContact anna = new SCNContact(app.getContentResolver());
        // addPhoneNumber returns whether it added the number. The second writing differs only by
        // its spaces, so it counts as a duplicate.
        assertTrue(anna.addPhoneNumber("+49 151 12345678"));
        assertFalse(anna.addPhoneNumber("+4915112345678"));
        assertTrue(anna.containsPhoneNumber("+49-151-12345678"));
        // A different number with the same country and area prefix does not match.
        assertFalse(anna.containsPhoneNumber("+4915187654321"));
    }
}
