/*
 * Base for the parser tests. Each test gets its own in-memory database, a network element to
 * upload against, a way to run a parser on text lines, and helpers to read and change rows. Tests
 * call addNetworkElement, then upload, then iface or component to check the results, and they may
 * change rows with sql between uploads.
 */
package com.hp.ov.activator.vpn.parser;

import com.hp.ov.activator.cr.parser.ExecParser;
import com.hp.ov.activator.mwfm.component.WFContext;
import com.hp.ov.activator.mwfm.component.WFException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * An in-memory inventory loaded with the shipped schema and interface types, one network element,
 * and the platform's way of driving a parser.
 */
public abstract class InventoryTest {
    /**
     * Id of the single network element. The parsers' error text for an unknown element quotes this
     * id.
     */
    protected static final int NE_ID = 7;

    protected Connection con;

    @BeforeEach
    void openInventory() throws SQLException {
        // A random UUID names the database, so no two tests share rows.
        con = DriverManager.getConnection("jdbc:h2:mem:" + UUID.randomUUID());
        try (Statement st = con.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/inventory/schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:/inventory/interface-types.sql'");
        }
    }

    @AfterEach
    void closeInventory() throws SQLException {
        con.close();
    }

    protected void addNetworkElement(String vendor) throws SQLException {
        sql("INSERT INTO CR_NETWORKELEMENT (NETWORKELEMENTID, NAME, VENDOR) VALUES (?, ?, ?)", String.valueOf(NE_ID),
                "pe" + NE_ID, vendor);
    }

    /**
     * Joins the lines with newlines and hands them to the parser together with the test
     * connection; setParam0 passes NE_ID.
     */
    protected void upload(ExecParser parser, String... lines) throws WFException {
        parser.setContext(new WFContext("target/etc"));
        parser.setParam0(NE_ID);
        parser.setParam1(-1);
        parser.parseConf(String.join("\n", lines), con);
    }

    /**
     * The interface row with that name, or null; more than one row fails.
     */
    protected Map<String, String> iface(String name) throws SQLException {
        return row("SELECT * FROM CR_TERMINATIONPOINT JOIN CR_INTERFACE USING (TERMINATIONPOINTID) WHERE NAME = ?", name);
    }

    protected Map<String, String> component(String name) throws SQLException {
        return row("SELECT * FROM CR_ELEMENTCOMPONENT WHERE NAME = ?", name);
    }

    /**
     * Reads exactly one row as a map from column label to string value. It returns null when there
     * is no row, and a second row throws AssertionError so that duplicate names show up.
     */
    protected Map<String, String> row(String sql, String param) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Map<String, String> row = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
                }
                if (rs.next()) {
                    throw new AssertionError("several rows for " + param);
                }
                return row;
            }
        }
    }

    /**
     * Returns the first column of the first row. It is meant for COUNT queries, which always give
     * one row.
     */
    protected int count(String sql) throws SQLException {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Binds every parameter as a string, so numeric ids are passed as text.
     */
    protected void sql(String sql, String... params) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
