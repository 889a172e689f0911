/*
 * Checks that ConnectionAddress.parse turns a bare host and port, a full http or https URL, or a
 * subprompter connect link's url parameter into a lowercase base without path, query or fragment.
 * It also checks that a 64-character actorKey becomes a lowercase legacyKey, while a shorter one
 * gives an empty string.
 */
package com.mitavik.subtitleprompter.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ConnectionAddressTest {
    @Test public void addressesAndLinksBecomeABase() throws Exception {
        assertEquals("http://studio.local:8787", ConnectionAddress.parse(" studio.local:8787 ").base);
        assertEquals("http://studio.local", ConnectionAddress.parse("HTTP://Studio.LOCAL/path?x=1#top").base);
        assertEquals("https://studio.local:443", ConnectionAddress.parse("https://studio.local:443").base);
        assertEquals("http://studio.local:9000", ConnectionAddress.parse(
                "subprompter://connect?x&url=http%3A%2F%2Fstudio.local%3A9000%2Fignored").base);
        assertEquals("cd".repeat(32), ConnectionAddress.parse(
                "http://studio.local?actorKey=" + "CD".repeat(32)).legacyKey);
        assertEquals("", ConnectionAddress.parse("http://studio.local?actorKey=abc").legacyKey);
    }

    @Test public void otherAddressesAreRefused() {
        for (String address : new String[] {null, "  ", "ftp://studio.local", "http://user@studio.local",
                "studio.local:0", "studio.local:70000", "subprompter://connect?link=studio.local", "http://"}) {
            try {
                ConnectionAddress.parse(address);
                // fail throws AssertionError, which catch (Exception) does not catch, so an input
                // that parses still fails the test.
                fail(address);
            } catch (Exception expected) {
            }
        }
    }
}
