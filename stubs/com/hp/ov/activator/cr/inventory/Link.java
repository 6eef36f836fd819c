// Stand-in for the activation platform's link bean (the platform is not part of this project),
// counting rows of table CR_LINK, whose TP1 and TP2 are the termination points it joins.
package com.hp.ov.activator.cr.inventory;

import java.sql.Connection;
import java.sql.SQLException;

public class Link extends InventoryBean {
    private static final String[][] TABLES = {{"CR_LINK", "LINKID", "TP1", "TP2"}};

    @Override
    protected String[][] tables() {
        return TABLES;
    }

    public static int findAllCount(Connection con, String where) throws SQLException {
        return count(con, Link::new, where);
    }
}
