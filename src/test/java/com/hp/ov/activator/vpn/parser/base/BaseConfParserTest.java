/*
 * Checks rules that do not depend on a vendor's format, using the Cisco XR parser except where all
 * six parsers are tried. The rules are: a null connection or a missing network element is refused,
 * a second upload updates rows in place, and a run that fails or has no context leaves the stored
 * inventory as it was. The parsers are driven directly wherever a test must leave out a step of
 * the usual upload.
 */
package com.hp.ov.activator.vpn.parser.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.ov.activator.cr.parser.ExecParser;
import com.hp.ov.activator.mwfm.component.WFContext;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.vpn.parser.Cisco.CiscoXRConfParser;
import com.hp.ov.activator.vpn.parser.Cisco.CiscoXRControllersParser;
import com.hp.ov.activator.vpn.parser.Huawei.HuaweiNE40EConfParser;
import com.hp.ov.activator.vpn.parser.Huawei.HuaweiNE40EControllersParser;
import com.hp.ov.activator.vpn.parser.InventoryTest;
import com.hp.ov.activator.vpn.parser.Juniper.JuniperMConfParser;
import com.hp.ov.activator.vpn.parser.Juniper.JuniperMControllersParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BaseConfParserTest extends InventoryTest {

    @Test
    void everyParserRefusesAMissingConnection() {
        // Each parser is set up the way upload does it but given a null connection, and its class
        // name labels a failing assert.
        ExecParser[] parsers = {new CiscoXRConfParser(), new CiscoXRControllersParser(), new HuaweiNE40EConfParser(),
                new HuaweiNE40EControllersParser(), new JuniperMConfParser(), new JuniperMControllersParser()};
        for (ExecParser parser : parsers) {
            parser.setContext(new WFContext("target/etc"));
            parser.setParam0(NE_ID);
            parser.setParam1(-1);
            assertThrows(WFException.class, () -> parser.parseConf("", null), parser.getClass().getName());
        }
    }

    @Test
    void refusesAMissingOrUnknownNetworkElement() throws Exception {
        CiscoXRConfParser parser = new CiscoXRConfParser();
        parser.setContext(new WFContext("target/etc"));
        // Without setParam0 the run stops with "Missing NE id". With NE_ID set but no element
        // inserted, the message names id 7.
        assertEquals("Missing NE id", assertThrows(WFException.class, () -> parser.parseConf("", con)).getMessage());

        WFException unknown = assertThrows(WFException.class, () -> upload(new CiscoXRConfParser(), ""));
        assertEquals("Could not find specified NE (id=7)", unknown.getMessage());
    }

    @Test
    void reUploadUpdatesTheRowAndKeepsItsActivatedState() throws Exception {
        addNetworkElement("Cisco");
        upload(new CiscoXRConfParser(), "interface GigabitEthernet0/0/0/1", " description first");
        // The row is marked Activated by hand so that the rerun can show it keeps that state while
        // taking the new description and the same TERMINATIONPOINTID.
        String id = iface("GigabitEthernet0/0/0/1").get("TERMINATIONPOINTID");
        sql("UPDATE CR_INTERFACE SET ACTIVATIONSTATE = 'Activated' WHERE TERMINATIONPOINTID = ?", id);

        upload(new CiscoXRConfParser(), "interface GigabitEthernet0/0/0/1", " description second");

        Map<String, String> row = iface("GigabitEthernet0/0/0/1");
        assertEquals(id, row.get("TERMINATIONPOINTID"));
        assertEquals("second", row.get("DESCRIPTION"));
        assertEquals("Activated", row.get("ACTIVATIONSTATE"));
    }

    @Test
    void aFailedUploadKeepsNoneOfItsRows() throws Exception {
        addNetworkElement("Cisco");
        upload(new CiscoXRConfParser(), "interface GigabitEthernet0/0/0/1", " description first",
                "interface GigabitEthernet0/0/0/2");
        // With interface 2 set to Pending, the rerun is expected to throw. Description "first"
        // afterwards shows that interface 1's change was not kept either.
        sql("UPDATE CR_INTERFACE SET ACTIVATIONSTATE = 'Pending' WHERE TERMINATIONPOINTID = ?",
                iface("GigabitEthernet0/0/0/2").get("TERMINATIONPOINTID"));

        assertThrows(WFException.class, () -> upload(new CiscoXRConfParser(), "interface GigabitEthernet0/0/0/1",
                " description second", "interface GigabitEthernet0/0/0/2"));

        assertEquals("first", iface("GigabitEthernet0/0/0/1").get("DESCRIPTION"));
    }

    @Test
    void aRunWithoutAContextKeepsNothing() throws Exception {
        addNetworkElement("Cisco");
        upload(new CiscoXRConfParser(), "interface GigabitEthernet0/0/0/1", " description first");
        // No setContext here. The run completes without an exception, yet the asserts below find
        // the inventory of the first upload unchanged.
        CiscoXRConfParser parser = new CiscoXRConfParser();
        parser.setParam0(NE_ID);
        parser.setParam1(-1);
        parser.parseConf("interface GigabitEthernet0/0/0/1\n description dry\ninterface GigabitEthernet0/0/0/2", con);

        assertEquals("first", iface("GigabitEthernet0/0/0/1").get("DESCRIPTION"));
        // One interface and two components remain, the slot and port of GigabitEthernet0/0/0/1, so
        // the new interface 2 was not kept.
        assertEquals(1, count("SELECT COUNT(*) FROM CR_INTERFACE"));
        assertEquals(2, count("SELECT COUNT(*) FROM CR_ELEMENTCOMPONENT"));
    }
}
