// Stand-in for the activation platform's interface type bean (the platform is not part of this
// project), reading table CR_INTERFACETYPE: a vendor's interface type name and its generic type.
package com.hp.ov.activator.cr.inventory;

import java.sql.Connection;
import java.sql.SQLException;

public class InterfaceType extends InventoryBean {
    private static final String[][] TABLES = {{"CR_INTERFACETYPE", "INTERFACETYPENAME", "VENDOR", "GENERICTYPE"}};

    @Override
    protected String[][] tables() {
        return TABLES;
    }

    /**
     * A null vendor gives the types that belong to no vendor.
     */
    public static InterfaceType[] findByVendor(Connection con, String vendor) throws SQLException {
        if (vendor == null) {
            return find(con, InterfaceType::new, InterfaceType[]::new, "VENDOR IS NULL");
        }
        return find(con, InterfaceType::new, InterfaceType[]::new, "VENDOR = ?", vendor);
    }

    public static InterfaceType findByInterfacetypename(Connection con, String name) throws SQLException {
        return findFirst(con, InterfaceType::new, InterfaceType[]::new, "INTERFACETYPENAME = ?", name);
    }

    public String getInterfacetypename() {
        return get("INTERFACETYPENAME");
    }

    public String getGenerictype() {
        return get("GENERICTYPE");
    }
}
