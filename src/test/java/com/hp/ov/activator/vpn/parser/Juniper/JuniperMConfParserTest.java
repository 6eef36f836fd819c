/*
 * Checks the Juniper M configuration parser on one upload that holds "show interfaces" output
 * followed by an interfaces configuration block. The first part supplies physical and logical
 * interfaces with an index, a description and a VLAN tag. The second part adds units with a
 * vlan-id on a tagged port. A port component inserted beforehand, with no interface that refers to
 * it, checks that stale ports are dropped.
 */
package com.hp.ov.activator.vpn.parser.Juniper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hp.ov.activator.vpn.parser.InventoryTest;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JuniperMConfParserTest extends InventoryTest {

    @Test
    void uploadsShowInterfacesThenTheConfiguration() throws Exception {
        addNetworkElement("Juniper");
        // A port that no interface in the upload matches; it must be gone afterwards.
        sql("INSERT INTO CR_ELEMENTCOMPONENT (ELEMENTCOMPONENTID, NE_ID, NAME, ECTYPE) VALUES ('900', ?, 'ge-9/0/0', 'Port')",
                String.valueOf(NE_ID));
        upload(new JuniperMConfParser(),
                "Physical interface: ge-1/0/0, Enabled, Physical link is Up",
                "  Interface index: 137, SNMP ifIndex: 512",
                "  Description: UPLINK to core",
                "  Logical interface ge-1/0/0.100 (Index 70) (SNMP ifIndex 520)",
                "    Flags: SNMP-Traps 0x4000 VLAN-Tag [ 0x8100.100 ]",
                "  Logical interface ge-1/0/0.5 (Index 71) (SNMP ifIndex 521)",
                "    Flags: SNMP-Traps 0x4000 VLAN-Tag [ 0x8100.300 ]",
                "Physical interface: ge-1/0/1, Enabled, Physical link is Up",
                "  Interface index: 138, SNMP ifIndex: 513",
                "Physical interface: ge-1/0/2, Enabled, Physical link is Up",
                "  Interface index: 139, SNMP ifIndex: 514",
                "  Description: RESERVED for customer C",
                "interfaces {",
                "    ge-1/0/1 {",
                "        description \"customer B\";",
                "        vlan-tagging;",
                "        unit 200 {",
                "            description \"E site 1\";",
                "            vlan-id 200;",
                "        }",
                "        unit 201 {",
                "            vlan-id 201;",
                "        }",
                "    }",
                "}");

        // ge-1/0/0 is split into the slot ge-1/0 and port number 0.
        Map<String, String> slot = component("ge-1/0");
        assertEquals("Slot", slot.get("ECTYPE"));
        Map<String, String> port = component("ge-1/0/0");
        assertEquals("0", port.get("COMPONENTNUMBER"));
        assertEquals(slot.get("ELEMENTCOMPONENTID"), port.get("PARENTEC_ID"));
        assertEquals(slot.get("ELEMENTCOMPONENTID"), component("ge-1/0/1").get("PARENTEC_ID"));
        assertNull(component("ge-9/0/0"), "a port no interface refers to is removed");

        // The physical interface row links to its port component through EC_ID.
        Map<String, String> ge0 = iface("ge-1/0/0");
        assertEquals(port.get("ELEMENTCOMPONENTID"), ge0.get("EC_ID"));
        assertEquals("UPLINK to core", ge0.get("DESCRIPTION"));
        // IFINDEX comes from SNMP ifIndex 512, not from interface index 137.
        assertEquals("512", ge0.get("IFINDEX"));
        assertEquals("1000000000", ge0.get("BANDWIDTH"));
        assertEquals("SubIfPresent", ge0.get("USAGESTATE"));
        // The "RESERVED for customer C" description of ge-1/0/2 goes with usage Reserved.
        assertEquals("Reserved", iface("ge-1/0/2").get("USAGESTATE"));
        Map<String, String> unit = iface("ge-1/0/0.100");
        assertEquals("100", unit.get("VLANID"));
        assertEquals("Reserved", unit.get("USAGESTATE"));
        assertEquals(ge0.get("TERMINATIONPOINTID"), unit.get("PARENTIF"));
        // A unit whose VLAN tag differs from its number also gets an interface named after the tag.
        assertEquals("300", iface("ge-1/0/0.5").get("VLANID"));
        // Both rows come from the single logical interface ge-1/0/0.5, which has tag 0x8100.300.
        Map<String, String> tagged = iface("ge-1/0/0.300");
        assertEquals("300", tagged.get("VLANID"));
        assertEquals(ge0.get("TERMINATIONPOINTID"), tagged.get("PARENTIF"));

        // From the configuration block: vlan-tagging with units makes ge-1/0/1 SubIfPresent and
        // dot1Q. Its description is kept exactly as written after the keyword.
        Map<String, String> ge1 = iface("ge-1/0/1");
        assertEquals("\"customer B\";", ge1.get("DESCRIPTION"));
        assertEquals("SubIfPresent", ge1.get("USAGESTATE"));
        assertEquals("dot1Q", ge1.get("ENCAPSULATION"));
        // Unit 200 with "vlan-id 200" becomes ge-1/0/1.200 under ge-1/0/1.
        Map<String, String> vlan = iface("ge-1/0/1.200");
        assertEquals("200", vlan.get("VLANID"));
        assertEquals("dot1Q", vlan.get("ENCAPSULATION"));
        assertEquals(ge1.get("TERMINATIONPOINTID"), vlan.get("PARENTIF"));
        assertEquals("\"E site 1\";", vlan.get("DESCRIPTION"));
        // A unit without a description line does not take the one of the unit before it.
        assertEquals("", iface("ge-1/0/1.201").get("DESCRIPTION"));
    }
}
