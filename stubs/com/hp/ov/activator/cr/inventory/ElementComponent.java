// Stand-in for the activation platform's element component bean (the platform is not part of this
// project): slots, ports and controllers of a network element in table CR_ELEMENTCOMPONENT.
package com.hp.ov.activator.cr.inventory;

import java.sql.Connection;
import java.sql.SQLException;

public class ElementComponent extends InventoryBean {
    private static final String[][] TABLES = {{"CR_ELEMENTCOMPONENT", "ELEMENTCOMPONENTID", "NE_ID", "PARENTEC_ID",
            "NAME", "DESCRIPTION", "STATE", "ECTYPE", "TYPE", "COMPONENTNUMBER", "CAPACITY"}};

    @Override
    protected String[][] tables() {
        return TABLES;
    }

    public static ElementComponent[] findAll(Connection con, String where) throws SQLException {
        return find(con, ElementComponent::new, ElementComponent[]::new, where);
    }

    public static ElementComponent[] findByName(Connection con, String name, String where) throws SQLException {
        return find(con, ElementComponent::new, ElementComponent[]::new, and("NAME = ?", where), name);
    }

    public static ElementComponent[] findByNe_id(Connection con, String neId, String where) throws SQLException {
        return find(con, ElementComponent::new, ElementComponent[]::new, and("NE_ID = ?", where), neId);
    }

    public static int findByNe_idCount(Connection con, String neId) throws SQLException {
        return count(con, ElementComponent::new, "NE_ID = ?", neId);
    }

    public static int findByParentec_idCount(Connection con, String parentEcId) throws SQLException {
        return count(con, ElementComponent::new, "PARENTEC_ID = ?", parentEcId);
    }

    public static ElementComponent findByPrimaryKey(Connection con, String id) throws SQLException {
        return findFirst(con, ElementComponent::new, ElementComponent[]::new, "ELEMENTCOMPONENTID = ?", id);
    }

    public static ElementComponent findByElementcomponentid(Connection con, String id) throws SQLException {
        return findByPrimaryKey(con, id);
    }

    public String getElementcomponentid() {
        return get("ELEMENTCOMPONENTID");
    }

    public void setElementcomponentid(String id) {
        set("ELEMENTCOMPONENTID", id);
    }

    public void setNe_id(String neId) {
        set("NE_ID", neId);
    }

    public String getParentec_id() {
        return get("PARENTEC_ID");
    }

    public void setParentec_id(String parentEcId) {
        set("PARENTEC_ID", parentEcId);
    }

    public String getName() {
        return get("NAME");
    }

    public void setName(String name) {
        set("NAME", name);
    }

    public void setDescription(String description) {
        set("DESCRIPTION", description);
    }

    public void setState(String state) {
        set("STATE", state);
    }

    public String getEctype() {
        return get("ECTYPE");
    }

    public void setEctype(String ecType) {
        set("ECTYPE", ecType);
    }

    public void setType(String type) {
        set("TYPE", type);
    }

    public void setComponentnumber(String number) {
        set("COMPONENTNUMBER", number);
    }

    public void setCapacity(int capacity) {
        set("CAPACITY", capacity);
    }
}
