// Stand-in for the activation platform's interface bean (the platform is not part of this project):
// a CR_TERMINATIONPOINT row with its CR_INTERFACE row.
package com.hp.ov.activator.cr.inventory;

import java.sql.Connection;
import java.sql.SQLException;

public class Interface extends TerminationPoint {
    protected static final String[] INTERFACE = {"CR_INTERFACE", "TERMINATIONPOINTID", "USAGESTATE", "ACTIVATIONSTATE",
            "STATE", "TYPE", "SUBTYPE", "ENCAPSULATION", "DESCRIPTION", "IPADDR", "VLANID", "DLCI", "IFINDEX", "PARENTIF",
            "BUNDLEID", "BUNDLEKEY", "BANDWIDTH", "TIMESLOTS", "NUMBEROFSLOTS", "LMITYPE"};

    @Override
    protected String[][] tables() {
        return new String[][] {TERMINATIONPOINT, INTERFACE};
    }

    public static Interface[] findAll(Connection con, String where) throws SQLException {
        return find(con, Interface::new, Interface[]::new, where);
    }

    public static Interface[] findByName(Connection con, String name, String where) throws SQLException {
        return find(con, Interface::new, Interface[]::new, and("NAME = ?", where), name);
    }

    public static Interface[] findByNe_id(Connection con, String neId, String where) throws SQLException {
        return find(con, Interface::new, Interface[]::new, and("NE_ID = ?", where), neId);
    }

    public String getUsagestate() {
        return get("USAGESTATE");
    }

    public void setUsagestate(String usageState) {
        set("USAGESTATE", usageState);
    }

    public String getActivationstate() {
        return get("ACTIVATIONSTATE");
    }

    public void setActivationstate(String activationState) {
        set("ACTIVATIONSTATE", activationState);
    }

    public void setState(String state) {
        set("STATE", state);
    }

    public String getType() {
        return get("TYPE");
    }

    public void setType(String type) {
        set("TYPE", type);
    }

    public void setSubtype(String subtype) {
        set("SUBTYPE", subtype);
    }

    public String getEncapsulation() {
        return get("ENCAPSULATION");
    }

    public void setEncapsulation(String encapsulation) {
        set("ENCAPSULATION", encapsulation);
    }

    public void setDescription(String description) {
        set("DESCRIPTION", description);
    }

    public void setIpaddr(String ipAddr) {
        set("IPADDR", ipAddr);
    }

    public void setVlanid(String vlanId) {
        set("VLANID", vlanId);
    }

    public void setDlci(String dlci) {
        set("DLCI", dlci);
    }

    public void setIfindex(String ifIndex) {
        set("IFINDEX", ifIndex);
    }

    public String getParentif() {
        return get("PARENTIF");
    }

    public void setParentif(String parentIf) {
        set("PARENTIF", parentIf);
    }

    public String getBundleid() {
        return get("BUNDLEID");
    }

    public void setBundleid(String bundleId) {
        set("BUNDLEID", bundleId);
    }

    public String getBundlekey() {
        return get("BUNDLEKEY");
    }

    public void setBundlekey(String bundleKey) {
        set("BUNDLEKEY", bundleKey);
    }

    public String getBandwidth() {
        return get("BANDWIDTH");
    }

    public void setBandwidth(String bandwidth) {
        set("BANDWIDTH", bandwidth);
    }

    public void setTimeslots(String timeslots) {
        set("TIMESLOTS", timeslots);
    }

    public void setNumberofslots(String numberOfSlots) {
        set("NUMBEROFSLOTS", numberOfSlots);
    }

    public void setLmitype(String lmiType) {
        set("LMITYPE", lmiType);
    }
}
