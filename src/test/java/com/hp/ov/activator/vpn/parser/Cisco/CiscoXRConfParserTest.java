/*
 * Checks what the Cisco XR configuration parser stores in a fresh in-memory inventory after one
 * upload of interface blocks, each closed by "!". The test reads components back by name to check
 * the slot and port hierarchy. It then reads interface rows for plain, sub-, serial and bundle
 * interfaces and compares their ids to tie each row to its port, parent interface or bundle. Every
 * lookup goes through the inherited helpers, so a name that matches no row gives null and a name
 * that matches two rows fails the test.
 */
package com.hp.ov.activator.vpn.parser.Cisco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hp.ov.activator.vpn.parser.InventoryTest;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CiscoXRConfParserTest extends InventoryTest {

    @Test
    void uploadsInterfacesSubInterfacesBundlesSlotsAndPorts() throws Exception {
        // The network element must exist before the upload, because the parser refuses an element
        // id it cannot find.
        addNetworkElement("Cisco");
        upload(new CiscoXRConfParser(),
                "interface Bundle-Ether 7",
                "!",
                "interface GigabitEthernet0/0/0/1",
                " description \"to customer A\"",
                " ipv4 address 10.0.0.1 255.255.255.252",
                "!",
                "interface GigabitEthernet0/0/0/1.50",
                " encapsulation dot1q 100",
                "!",
                "interface GigabitEthernet0/0/0/1.60",
                " encapsulation dot1q 100",
                "!",
                "interface Serial0/3/0/0",
                " encapsulation hdlc",
                "!",
                "interface Serial0/2/0/1:0",
                " encapsulation ppp",
                "!",
                "interface GigabitEthernet0/0/0/2",
                " bundle id 7 mode active",
                " switchport mode trunk",
                " switchport access vlan 300",
                " shutdown",
                "!",
                "interface GigabitEthernet0/0/0/3",
                " shutdown",
                "!",
                "interface Bundle-Ether8",
                "!",
                "interface GigabitEthernet0/0/0/4",
                " bundle id 8 mode active",
                "!",
                "interface HundredGigE0/0/0/6",
                "!");

        // The port name without its last "/1" names the slot, and that trailing 1 becomes the
        // port's component number.
        Map<String, String> slot = component("GigabitEthernet0/0/0");
        Map<String, String> port = component("GigabitEthernet0/0/0/1");
        assertEquals("Slot", slot.get("ECTYPE"));
        assertEquals("Port", port.get("ECTYPE"));
        assertEquals("1", port.get("COMPONENTNUMBER"));
        assertEquals(slot.get("ELEMENTCOMPONENTID"), port.get("PARENTEC_ID"));

        // The parent has no encapsulation line of its own, yet it is stored as dot1Q and
        // SubIfPresent because sub-interfaces sit below it. A GigabitEthernet name gives a
        // bandwidth of 1000000000.
        Map<String, String> parent = iface("GigabitEthernet0/0/0/1");
        assertEquals(port.get("ELEMENTCOMPONENTID"), parent.get("EC_ID"));
        assertEquals("to customer A", parent.get("DESCRIPTION"));
        assertEquals("10.0.0.1", parent.get("IPADDR"));
        assertEquals("Ethernet", parent.get("TYPE"));
        assertEquals("1000000000", parent.get("BANDWIDTH"));
        assertEquals("SubIfPresent", parent.get("USAGESTATE"));
        assertEquals("dot1Q", parent.get("ENCAPSULATION"));

        // The sub-interface is renamed after its VLAN and keeps its own number as ifindex; a second
        // one with the same service VLAN on the same parent is not stored.
        assertNull(iface("GigabitEthernet0/0/0/1.50"));
        assertNull(iface("GigabitEthernet0/0/0/1.60"));
        // Trace: block .50 with "dot1q 100" is stored as .100 with VLANID 100 and IFINDEX 50, and
        // its PARENTIF is the parent's termination point id.
        Map<String, String> sub = iface("GigabitEthernet0/0/0/1.100");
        assertEquals("100", sub.get("VLANID"));
        assertEquals("50", sub.get("IFINDEX"));
        assertEquals("dot1Q", sub.get("ENCAPSULATION"));
        assertEquals(parent.get("TERMINATIONPOINTID"), sub.get("PARENTIF"));
        assertEquals("1:00/00/00/01.0100", sub.get("NNMI_ID"));

        // A channelized block closes the interface before it and is left to the controllers upload.
        assertEquals("HDLC", iface("Serial0/3/0/0").get("ENCAPSULATION"));
        assertNull(iface("Serial0/2/0/1:0"));
        // An abbreviation must lead the name: "HundredGigE" is no "Gi" (GigabitEthernet).
        assertNull(iface("HundredGigE0/0/0/6").get("BANDWIDTH"));

        // This bundle is written "Bundle-Ether 7" with a space, and the member's "bundle id 7"
        // still finds it. "Bundle-Ether8" below checks the form without a space, with id 8.
        Map<String, String> bundle = iface("Bundle-Ether 7");
        assertEquals("Aggregated", bundle.get("TYPE"));
        Map<String, String> member = iface("GigabitEthernet0/0/0/2");
        // A shut, trunk or access member stays in its bundle.
        assertEquals("InBundle", member.get("USAGESTATE"));
        assertEquals("Ready", member.get("ACTIVATIONSTATE"));
        assertEquals(bundle.get("TERMINATIONPOINTID"), member.get("PARENTIF"));
        // A shut interface outside any bundle is Available and, like the shut member, Ready.
        Map<String, String> shut = iface("GigabitEthernet0/0/0/3");
        assertEquals("Available", shut.get("USAGESTATE"));
        assertEquals("Ready", shut.get("ACTIVATIONSTATE"));
        assertEquals(iface("Bundle-Ether8").get("TERMINATIONPOINTID"), iface("GigabitEthernet0/0/0/4").get("PARENTIF"));
    }
}
