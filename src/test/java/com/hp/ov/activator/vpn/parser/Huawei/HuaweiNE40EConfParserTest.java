/*
 * Checks the Huawei NE40E configuration parser on blocks closed by "#": trunks and their members,
 * ports under slot components, dot1Q and QinQ sub-interfaces, and what a later upload does to
 * stored rows. The first test runs the same configuration twice and expects the port component to
 * be kept, so an upload must match existing rows and not add new ones. The other two tests mark a
 * row Activated by SQL between uploads. They check that an interface in use which is removed or
 * changed is kept and marked Failed.
 */
package com.hp.ov.activator.vpn.parser.Huawei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hp.ov.activator.vpn.parser.InventoryTest;

import java.util.Map;

import org.junit.jupiter.api.Test;

class HuaweiNE40EConfParserTest extends InventoryTest {

    @Test
    void uploadsInterfacesTrunksSubInterfacesAndQinQ() throws Exception {
        addNetworkElement("Huawei");
        // The configuration is held in an array so that both uploads below send exactly the same
        // lines.
        String[] conf = {
                "#",
                "interface Eth-Trunk5",
                " description trunk to agg",
                "#",
                "interface GigabitEthernet1/0/1",
                " description to customer B",
                " ip address 10.1.0.1 255.255.255.252",
                " speed 100",
                "#",
                "interface GigabitEthernet1/0/2",
                " eth-trunk 5",
                "#",
                "interface GigabitEthernet1/0/1.100",
                " vlan-type dot1q 100",
                "#",
                "interface GigabitEthernet1/0/1.200",
                " qinq termination pe-vid 200 ce-vid 300",
                "#",
                "interface GigabitEthernet1/0/3",
                " shutdown",
                " undo shutdown",
                "#",
                "interface GigabitEthernet1/0/3.1",
                " qinq termination pe-vid 200 ce-vid 300",
                "#"};
        upload(new HuaweiNE40EConfParser(), conf);
        String portId = component("GigabitEthernet1/0/1").get("ELEMENTCOMPONENTID");
        // The second upload finds the rows and the port it wrote in the first.
        upload(new HuaweiNE40EConfParser(), conf);

        // The member's "eth-trunk 5" ties it to Eth-Trunk5. The member becomes InBundle with the
        // trunk as its PARENTIF, and the trunk is stored as an Aggregated interface with usage
        // Trunk.
        Map<String, String> trunk = iface("Eth-Trunk5");
        assertEquals("Trunk", trunk.get("USAGESTATE"));
        assertEquals("Aggregated", trunk.get("TYPE"));
        Map<String, String> member = iface("GigabitEthernet1/0/2");
        assertEquals("InBundle", member.get("USAGESTATE"));
        assertEquals(trunk.get("TERMINATIONPOINTID"), member.get("PARENTIF"));

        Map<String, String> port = component("GigabitEthernet1/0/1");
        assertEquals(portId, port.get("ELEMENTCOMPONENTID"));
        assertEquals("Port", port.get("ECTYPE"));
        // Here the slot component is named GigabitEthernet1, the part of the name before the first
        // slash.
        assertEquals(component("GigabitEthernet1").get("ELEMENTCOMPONENTID"), port.get("PARENTEC_ID"));
        Map<String, String> parent = iface("GigabitEthernet1/0/1");
        assertEquals(port.get("ELEMENTCOMPONENTID"), parent.get("EC_ID"));
        assertEquals("to customer B", parent.get("DESCRIPTION"));
        assertEquals("10.1.0.1", parent.get("IPADDR"));
        // "speed 100" is read as megabits: 100 x 1000000 = 100000000.
        assertEquals("100000000", parent.get("BANDWIDTH"));
        assertEquals("SubIfPresent", parent.get("USAGESTATE"));
        assertEquals("dot1Q", parent.get("ENCAPSULATION"));
        assertEquals("0:01/00/01", parent.get("NNMI_ID"));

        Map<String, String> dot1q = iface("GigabitEthernet1/0/1.100");
        assertEquals("100", dot1q.get("VLANID"));
        assertEquals(parent.get("TERMINATIONPOINTID"), dot1q.get("PARENTIF"));
        // Trace: "qinq termination pe-vid 200 ce-vid 300" gives two rows. One is .200 with VLANID
        // 200, and the other is .200:300 with VLANID 300, whose PARENTIF is the .200 row.
        Map<String, String> qinq = iface("GigabitEthernet1/0/1.200");
        assertEquals("200", qinq.get("VLANID"));
        Map<String, String> customer = iface("GigabitEthernet1/0/1.200:300");
        assertEquals("300", customer.get("VLANID"));
        assertEquals(qinq.get("TERMINATIONPOINTID"), customer.get("PARENTIF"));
        assertEquals("1:01/00/01.0200:0300", customer.get("NNMI_ID"));
        // The same VLAN pair on another parent is its own QinQ sub-interface; undo shutdown enables.
        Map<String, String> other = iface("GigabitEthernet1/0/3");
        assertEquals("Up", other.get("STATE"));
        // On 1/0/3 the block is .1, but the rows are named after pe-vid 200, so they are .200 and
        // .200:300.
        Map<String, String> otherQinq = iface("GigabitEthernet1/0/3.200");
        assertEquals(other.get("TERMINATIONPOINTID"), otherQinq.get("PARENTIF"));
        assertEquals(otherQinq.get("TERMINATIONPOINTID"), iface("GigabitEthernet1/0/3.200:300").get("PARENTIF"));
    }

    @Test
    void interfacesThatLeftTheConfigurationAreDeletedWhenFreeAndMarkedFailedWhenInUse() throws Exception {
        addNetworkElement("Huawei");
        upload(new HuaweiNE40EConfParser(),
                "interface GigabitEthernet1/0/1", " description free", "#",
                "interface GigabitEthernet1/0/2", " description in use", "#",
                "interface GigabitEthernet1/0/3", "#");
        sql("UPDATE CR_INTERFACE SET ACTIVATIONSTATE = 'Activated' WHERE TERMINATIONPOINTID = ?",
                iface("GigabitEthernet1/0/2").get("TERMINATIONPOINTID"));

        // This upload holds only 1/0/3, so 1/0/1 and 1/0/2 have left the configuration, and only
        // 1/0/2 was Activated.
        upload(new HuaweiNE40EConfParser(), "interface GigabitEthernet1/0/3", "#");

        // The free interface is deleted, the Activated one survives as Failed, and the one still
        // present stays Available.
        assertNull(iface("GigabitEthernet1/0/1"));
        assertEquals("Failed", iface("GigabitEthernet1/0/2").get("ACTIVATIONSTATE"));
        assertEquals("Available", iface("GigabitEthernet1/0/3").get("USAGESTATE"));
    }

    @Test
    void aRefusedUsageStateChangeKeepsTheStoredRowAndMarksItFailed() throws Exception {
        addNetworkElement("Huawei");
        upload(new HuaweiNE40EConfParser(),
                "interface Eth-Trunk5", " description trunk", "#",
                "interface GigabitEthernet1/0/2", " description in use", "#");
        sql("UPDATE CR_INTERFACE SET ACTIVATIONSTATE = 'Activated' WHERE TERMINATIONPOINTID = ?",
                iface("GigabitEthernet1/0/2").get("TERMINATIONPOINTID"));

        // Putting the Activated interface into the trunk would make it InBundle, and the test
        // expects that change to be refused.
        upload(new HuaweiNE40EConfParser(),
                "interface Eth-Trunk5", " description trunk", "#",
                "interface GigabitEthernet1/0/2", " eth-trunk 5", "#");

        // The row keeps the Reserved usage it had after the first upload and has no trunk parent,
        // while its activation state turns to Failed.
        Map<String, String> row = iface("GigabitEthernet1/0/2");
        assertEquals("Reserved", row.get("USAGESTATE"));
        assertEquals("Failed", row.get("ACTIVATIONSTATE"));
        assertNull(row.get("PARENTIF"));
    }
}
