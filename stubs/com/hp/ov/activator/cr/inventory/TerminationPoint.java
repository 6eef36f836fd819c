// Stand-in for the activation platform's termination point bean (the platform is not part of this
// project): the CR_TERMINATIONPOINT row that every interface has.
package com.hp.ov.activator.cr.inventory;

import java.sql.Connection;
import java.sql.SQLException;

public class TerminationPoint extends InventoryBean {
    protected static final String[] TERMINATIONPOINT = {"CR_TERMINATIONPOINT", "TERMINATIONPOINTID", "NE_ID", "EC_ID",
            "NAME"};

    @Override
    protected String[][] tables() {
        return new String[][] {TERMINATIONPOINT};
    }

    public static int findByNe_idCount(Connection con, String neId) throws SQLException {
        return count(con, TerminationPoint::new, "NE_ID = ?", neId);
    }

    public String getTerminationpointid() {
        return get("TERMINATIONPOINTID");
    }

    public String getNe_id() {
        return get("NE_ID");
    }

    public void setNe_id(String neId) {
        set("NE_ID", neId);
    }

    public String getEc_id() {
        return get("EC_ID");
    }

    public void setEc_id(String ecId) {
        set("EC_ID", ecId);
    }

    public String getName() {
        return get("NAME");
    }

    public void setName(String name) {
        set("NAME", name);
    }
}
