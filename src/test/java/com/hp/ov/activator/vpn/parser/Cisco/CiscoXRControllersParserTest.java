/*
 * Checks what the Cisco XR controllers parser stores for SONET and E1 controller blocks: a slot
 * component, a parent component and the controller component, plus one serial interface per
 * channel. A second upload, run after a serial has been moved under another component by SQL,
 * shows that the run puts it back and recomputes its timeslots. In every assert the bandwidth is
 * 64000 times the slot count.
 */
package com.hp.ov.activator.vpn.parser.Cisco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hp.ov.activator.vpn.parser.InventoryTest;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CiscoXRControllersParserTest extends InventoryTest {

    @Test
    void uploadsControllersAndTheirSerialInterfaces() throws Exception {
        addNetworkElement("Cisco");
        upload(new CiscoXRControllersParser(),
                "controller SONET0/1/0/0",
                " au-4 1 tug-3 2",
                " tug-2 3 e1 2 channel-group 0 timeslots 1-4:6",
                " tug-2 3 e1 3 unframed",
                "!",
                "controller E1 0/2/0/1",
                " channel-group 0 timeslots 1-10",
                "!");

        assertEquals("Slot", component("SONET 0").get("ECTYPE"));
        Map<String, String> sonet = component("SONET 0/1/0/0");
        assertEquals("Controller", sonet.get("ECTYPE"));
        assertEquals("0", sonet.get("COMPONENTNUMBER"));
        assertEquals(component("SONET 0/1/0").get("ELEMENTCOMPONENTID"), sonet.get("PARENTEC_ID"));

        // Trace: "au-4 1", "tug-3 2", "tug-2 3", "e1 2" and "channel-group 0" give the suffix
        // .1/2/3/2:0. Timeslots 1-4:6 become 1-4,6, which is 5 slots, and 5 x 64000 = 320000. The
        // SONET channel points at its controller through PARENTIF.
        Map<String, String> channel = iface("Serial0/1/0/0.1/2/3/2:0");
        assertEquals(sonet.get("ELEMENTCOMPONENTID"), channel.get("PARENTIF"));
        assertEquals("1-4,6", channel.get("TIMESLOTS"));
        assertEquals("5", channel.get("NUMBEROFSLOTS"));
        assertEquals("320000", channel.get("BANDWIDTH"));
        // An unframed E1 takes all of 0-31, which is 32 slots, giving 2048000.
        Map<String, String> unframed = iface("Serial0/1/0/0.1/2/3/3:0");
        assertEquals("0-31", unframed.get("TIMESLOTS"));
        assertEquals("2048000", unframed.get("BANDWIDTH"));

        Map<String, String> e1 = component("E1 0/2/0/1");
        assertEquals("1", e1.get("COMPONENTNUMBER"));
        assertEquals(component("E1 0/2/0").get("ELEMENTCOMPONENTID"), e1.get("PARENTEC_ID"));
        // A serial on a plain E1 controller is linked through EC_ID instead, and its PARENTIF is
        // left null.
        Map<String, String> serial = iface("Serial0/2/0/1:0");
        assertEquals(e1.get("ELEMENTCOMPONENTID"), serial.get("EC_ID"));
        assertNull(serial.get("PARENTIF"));
        assertEquals("Serial", serial.get("TYPE"));
        assertEquals("10", serial.get("NUMBEROFSLOTS"));
        assertEquals("640000", serial.get("BANDWIDTH"));

        // An existing serial whose component is not a controller is moved under it and recomputed.
        sql("UPDATE CR_TERMINATIONPOINT SET EC_ID = ? WHERE TERMINATIONPOINTID = ?",
                component("E1 0").get("ELEMENTCOMPONENTID"), serial.get("TERMINATIONPOINTID"));
        upload(new CiscoXRControllersParser(),
                "controller E1 0/2/0/1",
                " channel-group 0 timeslots 1-4:6",
                "!");
        serial = iface("Serial0/2/0/1:0");
        assertEquals(e1.get("ELEMENTCOMPONENTID"), serial.get("EC_ID"));
        assertNull(serial.get("PARENTIF"));
        assertEquals("1-4,6", serial.get("TIMESLOTS"));
        assertEquals("5", serial.get("NUMBEROFSLOTS"));
        assertEquals("320000", serial.get("BANDWIDTH"));
    }
}
