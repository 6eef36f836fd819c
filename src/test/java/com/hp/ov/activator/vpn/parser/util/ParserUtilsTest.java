/*
 * Checks the vendor VLAN list parsers in ParserUtils: each good input must expand to the listed
 * numbers, each malformed input must throw ParseException, and the two Huawei error messages are
 * matched word for word.
 */
package com.hp.ov.activator.vpn.parser.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParserUtilsTest {

    @Test
    void parsesEachVendorsVlanListAndCommaSeparatedLists() throws Exception {
        // "20 to 22" expands to 20, 21 and 22 in place, so the expected order follows the input.
        assertEquals(List.of(10, 20, 21, 22, 30), List.copyOf(ParserUtils.parseHuaweiVLANList("10 20 to 22 30")));
        // The two sides are compared as sets, so neither the order nor the repeated 5 is checked.
        assertEquals(new HashSet<>(Arrays.asList(1, 5)), new HashSet<>(ParserUtils.parseCiscoVLANList("5,1,5")));
        assertEquals(List.of(), ParserUtils.parseCiscoVLANList("none"));
        assertEquals(List.of(1, 3, 4, 5), ParserUtils.parseCiscoVLANList2("1,3-5"));
        assertEquals(List.of(100, 101, 102), ParserUtils.parseJuniperVLANList("100-102"));
        assertEquals(List.of(7), ParserUtils.parseJuniperVLANList("7"));
        // Spaces next to a comma are dropped, but the leading space of " a" stays.
        assertEquals(new HashSet<>(Arrays.asList(" a", "b")), ParserUtils.setFromCSList(" a , b"));
    }

    @Test
    void refusesMalformedVlanLists() {
        assertEquals("Found 'to' before VLAN number",
                assertThrows(ParseException.class, () -> ParserUtils.parseHuaweiVLANList("to 5")).getMessage());
        // A range whose end is below its start is refused, as in 9 to 5.
        assertEquals("Invalid VLAN range '9' to '5'",
                assertThrows(ParseException.class, () -> ParserUtils.parseHuaweiVLANList("9 to 5")).getMessage());
        assertThrows(ParseException.class, () -> ParserUtils.parseHuaweiVLANList("1 to 5 to 9"));
        assertThrows(ParseException.class, () -> ParserUtils.parseCiscoVLANList("1,x"));
        assertThrows(ParseException.class, () -> ParserUtils.parseCiscoVLANList2("1-2,x"));
        assertThrows(ParseException.class, () -> ParserUtils.parseJuniperVLANList("abc"));
    }
}
