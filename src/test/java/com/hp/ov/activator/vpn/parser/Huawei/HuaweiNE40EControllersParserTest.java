/*
 * Checks the Huawei NE40E controllers parser on a Cpos controller with two E1 channels and on a
 * standalone E1 controller. It then uploads again after both serials have been pointed at the
 * wrong component by SQL. Each controller gets a parent component named after its slot and a
 * capacity. Each channel gets a serial interface whose bandwidth is 64000 per timeslot.
 */
package com.hp.ov.activator.vpn.parser.Huawei;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.ov.activator.vpn.parser.InventoryTest;

import java.util.Map;

import org.junit.jupiter.api.Test;

class HuaweiNE40EControllersParserTest extends InventoryTest {

    @Test
    void uploadsCposAndE1ControllersAndTheirSerialInterfaces() throws Exception {
        addNetworkElement("Huawei");
        upload(new HuaweiNE40EControllersParser(),
                "controller Cpos 3/0/1",
                " e1 5 channel-set 2 timeslot-list 1-10",
                " e1 6 unframed",
                "#",
                "controller E1 2/0/0",
                " channel-set 1 timeslot-list 1-31",
                "#");

        Map<String, String> cpos = component("Cpos 3/0/1");
        assertEquals("Controller", cpos.get("ECTYPE"));
        assertEquals("1", cpos.get("COMPONENTNUMBER"));
        assertEquals("63", cpos.get("CAPACITY"));
        assertEquals(component("SONET 3").get("ELEMENTCOMPONENTID"), cpos.get("PARENTEC_ID"));

        // Trace: in Cpos 3/0/1, "e1 5 channel-set 2" names Serial3/0/1/5:2, and list 1-10 is 10
        // slots, giving 640000.
        Map<String, String> channel = iface("Serial3/0/1/5:2");
        assertEquals(cpos.get("ELEMENTCOMPONENTID"), channel.get("EC_ID"));
        assertEquals("1-10", channel.get("TIMESLOTS"));
        assertEquals("640000", channel.get("BANDWIDTH"));
        // An unframed E1 gets channel 0 and all 32 slots, so 32 x 64000 = 2048000.
        Map<String, String> unframed = iface("Serial3/0/1/6:0");
        assertEquals("32", unframed.get("NUMBEROFSLOTS"));
        assertEquals("2048000", unframed.get("BANDWIDTH"));

        // The standalone E1 controller has CAPACITY 0 where the Cpos has 63. Its list 1-31 gives
        // 31 slots, which is 1984000.
        Map<String, String> e1 = component("E1 2/0/0");
        assertEquals("0", e1.get("CAPACITY"));
        assertEquals(component("E1 2").get("ELEMENTCOMPONENTID"), e1.get("PARENTEC_ID"));
        Map<String, String> serial = iface("Serial2/0/0:1");
        assertEquals(e1.get("ELEMENTCOMPONENTID"), serial.get("EC_ID"));
        assertEquals("31", serial.get("NUMBEROFSLOTS"));
        assertEquals("1984000", serial.get("BANDWIDTH"));

        // Existing serials whose component is not a controller are moved under it and recomputed.
        sql("UPDATE CR_TERMINATIONPOINT SET EC_ID = ? WHERE NAME IN ('Serial3/0/1/5:2', 'Serial2/0/0:1')",
                component("E1 2").get("ELEMENTCOMPONENTID"));
        upload(new HuaweiNE40EControllersParser(),
                "controller Cpos 3/0/1",
                " e1 5 channel-set 2 timeslot-list 1-4",
                "#",
                "controller E1 2/0/0",
                " channel-set 1 timeslot-list 1-8",
                "#");
        // After the rerun both serials are back under their controllers, with 1-4 giving 256000
        // and 1-8 giving 512000.
        channel = iface("Serial3/0/1/5:2");
        assertEquals(cpos.get("ELEMENTCOMPONENTID"), channel.get("EC_ID"));
        assertEquals("256000", channel.get("BANDWIDTH"));
        serial = iface("Serial2/0/0:1");
        assertEquals(e1.get("ELEMENTCOMPONENTID"), serial.get("EC_ID"));
        assertEquals("1-8", serial.get("TIMESLOTS"));
        assertEquals("512000", serial.get("BANDWIDTH"));
    }
}
