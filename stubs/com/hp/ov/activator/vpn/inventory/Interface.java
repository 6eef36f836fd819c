// Stand-in for the activation platform's VPN interface bean (the platform is not part of this
// project): the same interface rows, with the NNMI_ID sorting field; its finders return this class.
package com.hp.ov.activator.vpn.inventory;

import java.sql.Connection;
import java.sql.SQLException;

public class Interface extends com.hp.ov.activator.cr.inventory.Interface {
    private static final String[] VPN_INTERFACE = columns(INTERFACE, "NNMI_ID", "__COUNT");

    @Override
    protected String[][] tables() {
        return new String[][] {TERMINATIONPOINT, VPN_INTERFACE};
    }

    public static Interface[] findAll(Connection con, String where) throws SQLException {
        return find(con, Interface::new, Interface[]::new, where);
    }

    public static Interface[] findByNe_id(Connection con, String neId) throws SQLException {
        return findByNe_id(con, neId, null);
    }

    public static Interface[] findByNe_id(Connection con, String neId, String where) throws SQLException {
        return find(con, Interface::new, Interface[]::new, and("NE_ID = ?", where), neId);
    }

    public static Interface[] findByNe_idname(Connection con, String neId, String name) throws SQLException {
        return find(con, Interface::new, Interface[]::new, "NE_ID = ? AND NAME = ?", neId, name);
    }

    public static Interface[] findByParentif(Connection con, String parentIf) throws SQLException {
        return find(con, Interface::new, Interface[]::new, "PARENTIF = ?", parentIf);
    }

    public static int findByParentifCount(Connection con, String parentIf) throws SQLException {
        return count(con, Interface::new, "PARENTIF = ?", parentIf);
    }

    public static Interface findByPrimaryKey(Connection con, String id) throws SQLException {
        return findFirst(con, Interface::new, Interface[]::new, "CR_TERMINATIONPOINT.TERMINATIONPOINTID = ?", id);
    }

    public String getPrimaryKey() {
        return getTerminationpointid();
    }

    public void setPrimaryKey(String id) {
        setTerminationpointid(id);
    }

    public void setTerminationpointid(String id) {
        set("TERMINATIONPOINTID", id);
    }

    public String getState() {
        return get("STATE");
    }

    public String getVlanid() {
        return get("VLANID");
    }

    public String getIfindex() {
        return get("IFINDEX");
    }

    public String getNnmi_id() {
        return get("NNMI_ID");
    }

    public void setNnmi_id(String nnmiId) {
        set("NNMI_ID", nnmiId);
    }

    public void set__count(int count) {
        set("__COUNT", count);
    }
}
