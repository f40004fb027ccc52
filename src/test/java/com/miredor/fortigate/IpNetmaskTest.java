/*
 * Checks that IpNetmask turns an address/prefix string into network and broadcast integers, that
 * it refuses out-of-range or prefix-less input, and that addresses round-trip between dotted text
 * and their stored integer.
 */
package com.miredor.fortigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The address rules that every report's network filter rests on. */
public class IpNetmaskTest {

    @Test
    public void networkAndBroadcastOfACidr() {
        IpNetmask internal = new IpNetmask("192.168.2.77/24");
        assertTrue(internal.isValid());
        assertEquals(IpNetmask.ipToInt("192.168.2.0"), internal.getNetwork());
        assertEquals(IpNetmask.ipToInt("192.168.2.255"), internal.getBroadcast());
        // A /20 prefix keeps the top four bits of the third octet: 17 is 00010001, which masks to
        // 16. Setting the low bits gives a broadcast ending in 31.255.
        IpNetmask partial = new IpNetmask("10.1.17.5/20");
        assertEquals("10.1.16.0", IpNetmask.intToIp(partial.getNetwork()));
        assertEquals("10.1.31.255", IpNetmask.intToIp(partial.getBroadcast()));
    }

    @Test
    public void malformedInputIsRefused() {
        assertFalse(new IpNetmask("192.168.2.0/33").isValid());
        assertFalse(new IpNetmask("192.168.256.0/24").isValid());
        assertFalse(new IpNetmask("192.168.2.0").isValid());
        // Unparsable text yields -1 instead of throwing, covering both an out-of-range octet and a
        // host name.
        assertEquals(-1, IpNetmask.ipToInt("192.168.2.256"));
        assertEquals(-1, IpNetmask.ipToInt("host.example"));
    }

    @Test
    public void addressesRoundTripThroughTheirStoredInteger() {
        assertEquals("192.168.2.10", IpNetmask.intToIp(IpNetmask.ipToInt("192.168.2.10")));
        assertEquals("0.0.0.1", IpNetmask.intToIp(1));
        // An address inside a network compares above that network's number.
        assertTrue(IpNetmask.ipToInt("192.168.2.10") > new IpNetmask("192.168.2.0/24").getNetwork());
    }
}
