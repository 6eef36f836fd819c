/*
 * Checks the Juniper M controllers parser on three inputs: a chassis block that declares SONET
 * controllers and their partitions, an interfaces block of E1 controller partitions, and a
 * "Physical interface" line. It covers how the created interfaces are named, their parent
 * components, and timeslot bandwidth at 64000 per slot. It also covers the removal of channelized
 * E1 controllers and a second upload that moves a misplaced partition back.
 */
package com.hp.ov.activator.vpn.parser.Juniper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hp.ov.activator.vpn.parser.InventoryTest;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JuniperMControllersParserTest extends InventoryTest {

    @Test
    void uploadsControllersPartitionsAndRemovesChannelizedE1Controllers() throws Exception {
        addNetworkElement("Juniper");
        upload(new JuniperMControllersParser(),
                "chassis {",
                "    fpc 1 {",
                "        pic 0 {",
                "            cau4-1/0/0 {",
                "                partition 3 interface-type e1;",
                "            }",
                "            cau4-2/0/2 {",
                "            }",
                "        }",
                "    }",
                "}",
                "interfaces {",
                "    ce1-2/0/0 {",
                "        partition 10 timeslots 1-4 interface-type ds;",
                "    }",
                "    ce1-2/0/1 {",
                "        no-partition interface-type e1;",
                "    }",
                "    ce1-2/0/2:0 {",
                "        partition 20 timeslots 5 interface-type ds;",
                "    }",
                "}",
                "Physical interface: ce1-3/0/0, Enabled, Physical link is Up");

        // cau4-1/0/0 sits under SONET-1/0 with CAPACITY 63. Its "partition 3 interface-type e1"
        // yields e1-1/0/0:3 at the full E1 rate of 2048000.
        Map<String, String> cau4 = component("cau4-1/0/0");
        assertEquals("63", cau4.get("CAPACITY"));
        assertEquals(component("SONET-1/0").get("ELEMENTCOMPONENTID"), cau4.get("PARENTEC_ID"));
        Map<String, String> e1 = iface("e1-1/0/0:3");
        assertEquals(cau4.get("ELEMENTCOMPONENTID"), e1.get("EC_ID"));
        assertEquals("2048000", e1.get("BANDWIDTH"));

        Map<String, String> ce1 = component("ce1-2/0/0");
        assertEquals(component("E1-2/0").get("ELEMENTCOMPONENTID"), ce1.get("PARENTEC_ID"));
        // Trace: "partition 10 timeslots 1-4 interface-type ds" gives ds-2/0/0:10 with 4 slots,
        // and 4 x 64000 = 256000.
        Map<String, String> ds = iface("ds-2/0/0:10");
        assertEquals(ce1.get("ELEMENTCOMPONENTID"), ds.get("EC_ID"));
        assertEquals("1-4", ds.get("TIMESLOTS"));
        assertEquals("4", ds.get("NUMBEROFSLOTS"));
        assertEquals("256000", ds.get("BANDWIDTH"));
        // no-partition makes a single e1 interface named after the controller, with no partition
        // suffix.
        assertEquals(component("ce1-2/0/1").get("ELEMENTCOMPONENTID"), iface("e1-2/0/1").get("EC_ID"));
        // A controller seen only in a Physical interface line is still stored as a Controller.
        assertEquals("Controller", component("ce1-3/0/0").get("ECTYPE"));

        // The channelized E1 controller is removed; its partition moves to the SONET controller.
        assertNull(component("ce1-2/0/2:0"));
        assertEquals(component("cau4-2/0/2").get("ELEMENTCOMPONENTID"), iface("ds-2/0/2:0:20").get("EC_ID"));

        // An existing partition whose component is not a controller is moved under it and recomputed.
        sql("UPDATE CR_TERMINATIONPOINT SET EC_ID = ? WHERE NAME = 'ds-2/0/0:10'", component("E1-2/0").get("ELEMENTCOMPONENTID"));
        upload(new JuniperMControllersParser(),
                "interfaces {",
                "    ce1-2/0/0 {",
                "        partition 10 timeslots 1-2 interface-type ds;",
                "    }",
                "}");
        // On the rerun, timeslots 1-2 give 128000, and EC_ID is the ce1 controller again.
        ds = iface("ds-2/0/0:10");
        assertEquals(ce1.get("ELEMENTCOMPONENTID"), ds.get("EC_ID"));
        assertEquals("128000", ds.get("BANDWIDTH"));
    }
}
