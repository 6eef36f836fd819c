// Stand-in for the activation platform's part of an interface upload (the platform is not part of
// this project): it opens the embedded inventory database, loads one parser plug-in by class name,
// drives it as the platform does and prints the network element's rows afterwards.
package com.hp.ov.activator.mwfm;

import com.hp.ov.activator.cr.parser.ExecParser;
import com.hp.ov.activator.mwfm.component.WFContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class UploadStart {

    /**
     * Arguments: parser class name, NE id, NE name, vendor, configuration file, optional slot. The
     * database is the JDBC URL in system property inventory.url, by default a file in the working
     * folder; the platform's etc folder is system property mwfm.etc, by default "etc".
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: UploadStart <parser class> <NE id> <NE name> <vendor> <configuration file> [slot]");
            System.exit(2);
        }
        String conf = new String(Files.readAllBytes(Paths.get(args[4])));
        try (Connection con = DriverManager.getConnection(System.getProperty("inventory.url", "jdbc:h2:./inventory"))) {
            try (ResultSet rs = con.getMetaData().getTables(null, null, "CR_INTERFACE", null);
                 Statement st = con.createStatement()) {
                if (!rs.next()) {
                    st.execute("RUNSCRIPT FROM 'classpath:/inventory/schema.sql'");
                    st.execute("RUNSCRIPT FROM 'classpath:/inventory/interface-types.sql'");
                }
            }
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO CR_NETWORKELEMENT (NETWORKELEMENTID, NAME, VENDOR) "
                    + "SELECT ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM CR_NETWORKELEMENT WHERE NETWORKELEMENTID = ?)")) {
                ps.setString(1, args[1]);
                ps.setString(2, args[2]);
                ps.setString(3, args[3]);
                ps.setString(4, args[1]);
                ps.executeUpdate();
            }
            ExecParser parser = (ExecParser) Class.forName(args[0]).getDeclaredConstructor().newInstance();
            parser.setContext(new WFContext(System.getProperty("mwfm.etc", "etc")));
            parser.setParam0(Integer.parseInt(args[1]));
            parser.setParam1(args.length > 5 ? Integer.parseInt(args[5]) : -1);
            parser.parseConf(conf, con);

            print(con, "SELECT * FROM CR_ELEMENTCOMPONENT WHERE NE_ID = ? ORDER BY CAST(ELEMENTCOMPONENTID AS BIGINT)", args[1]);
            print(con, "SELECT * FROM CR_TERMINATIONPOINT JOIN CR_INTERFACE USING (TERMINATIONPOINTID) WHERE NE_ID = ? "
                    + "ORDER BY CAST(CR_TERMINATIONPOINT.TERMINATIONPOINTID AS BIGINT)", args[1]);
        }
    }

    /**
     * One row a line, each column that has a value as NAME=value.
     */
    private static void print(Connection con, String sql, String neId) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, neId);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    StringBuilder line = new StringBuilder();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        if (rs.getObject(i) != null) {
                            line.append(line.length() == 0 ? "" : " ").append(md.getColumnLabel(i)).append('=')
                                    .append(rs.getObject(i));
                        }
                    }
                    System.out.println(line);
                }
            }
        }
    }
}
