// Stand-in for the activation platform's network element bean (the platform is not part of this
// project), reading table CR_NETWORKELEMENT.
package com.hp.ov.activator.cr.inventory;

import java.sql.Connection;
import java.sql.SQLException;

public class NetworkElement extends InventoryBean {
    private static final String[][] TABLES = {{"CR_NETWORKELEMENT", "NETWORKELEMENTID", "NAME", "VENDOR"}};

    @Override
    protected String[][] tables() {
        return TABLES;
    }

    public static NetworkElement findByNetworkelementid(Connection con, String id) throws SQLException {
        return findFirst(con, NetworkElement::new, NetworkElement[]::new, "NETWORKELEMENTID = ?", id);
    }

    public String getPrimaryKey() {
        return get("NETWORKELEMENTID");
    }

    public String getName() {
        return get("NAME");
    }

    public String getVendor() {
        return get("VENDOR");
    }
}
