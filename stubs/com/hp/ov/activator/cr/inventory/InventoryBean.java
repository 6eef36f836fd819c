// Stand-in for the activation platform's inventory persistence (the platform is not part of this
// project). A bean keeps its properties by column name and reads and writes them over JDBC on the
// CR_* tables; its own values always go in as parameters, while a where-clause text from a caller is
// appended as it is, with CRModel#Class.Attribute read as table CR_Class, column Attribute.
package com.hp.ov.activator.cr.inventory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Supplier;

public abstract class InventoryBean {
    private final Map<String, Object> values = new HashMap<>();

    /**
     * One row a table: its name, its key column, then its other columns. The first table holds the
     * key; the others are joined on it.
     */
    protected abstract String[][] tables();

    protected String get(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }

    protected void set(String column, Object value) {
        values.put(column, value);
    }

    /**
     * Inserts the bean, taking a new id from the CR_ID sequence when the key is unset.
     */
    public void store(Connection con) throws SQLException {
        String[][] tables = tables();
        if (get(tables[0][1]) == null) {
            try (PreparedStatement ps = con.prepareStatement("SELECT NEXT VALUE FOR CR_ID");
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                set(tables[0][1], rs.getString(1));
            }
        }
        for (String[] table : tables) {
            String[] columns = Arrays.copyOfRange(table, 1, table.length);
            execute(con, "INSERT INTO " + table[0] + " (" + String.join(", ", columns) + ") VALUES (?"
                    + ", ?".repeat(columns.length - 1) + ")", valuesOf(columns));
        }
    }

    /**
     * Writes every column of the row with the bean's key.
     */
    public void update(Connection con) throws SQLException {
        for (String[] table : tables()) {
            String[] columns = Arrays.copyOfRange(table, 2, table.length);
            Object[] params = Arrays.copyOf(valuesOf(columns), columns.length + 1);
            params[columns.length] = get(table[1]);
            execute(con, "UPDATE " + table[0] + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + table[1]
                    + " = ?", params);
        }
    }

    /**
     * Removes the row with the bean's key from the first table; the schema cascades to the others.
     */
    public void delete(Connection con) throws SQLException {
        String[] table = tables()[0];
        execute(con, "DELETE FROM " + table[0] + " WHERE " + table[1] + " = ?", get(table[1]));
    }

    /**
     * The rows that meet the condition, or null when there are none.
     */
    protected static <T extends InventoryBean> T[] find(Connection con, Supplier<T> type, IntFunction<T[]> array,
            String condition, Object... params) throws SQLException {
        String[][] tables = type.get().tables();
        List<T> found = new ArrayList<>();
        try (PreparedStatement ps = prepare(con, "SELECT * FROM " + from(tables) + where(condition), params);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                T bean = type.get();
                for (String[] table : tables) {
                    for (int i = 1; i < table.length; i++) {
                        bean.set(table[i], rs.getObject(table[i]));
                    }
                }
                found.add(bean);
            }
        }
        return found.isEmpty() ? null : found.toArray(array.apply(0));
    }

    protected static <T extends InventoryBean> T findFirst(Connection con, Supplier<T> type, IntFunction<T[]> array,
            String condition, Object... params) throws SQLException {
        T[] found = find(con, type, array, condition, params);
        return found == null ? null : found[0];
    }

    protected static int count(Connection con, Supplier<? extends InventoryBean> type, String condition,
            Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(con, "SELECT COUNT(*) FROM " + from(type.get().tables()) + where(condition),
                params); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Joins the bean's own condition with a caller's where-clause text.
     */
    protected static String and(String condition, String where) {
        return where == null || where.trim().isEmpty() ? condition : condition + " AND (" + where + ")";
    }

    protected static String[] columns(String[] table, String... more) {
        String[] columns = Arrays.copyOf(table, table.length + more.length);
        System.arraycopy(more, 0, columns, table.length, more.length);
        return columns;
    }

    private Object[] valuesOf(String[] columns) {
        Object[] result = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            result[i] = values.get(columns[i]);
        }
        return result;
    }

    private static String from(String[][] tables) {
        StringBuilder from = new StringBuilder(tables[0][0]);
        for (int i = 1; i < tables.length; i++) {
            from.append(" JOIN ").append(tables[i][0]).append(" ON ").append(tables[i][0]).append('.')
                    .append(tables[i][1]).append(" = ").append(tables[0][0]).append('.').append(tables[0][1]);
        }
        return from.toString();
    }

    private static String where(String condition) {
        return condition == null ? "" : " WHERE " + condition.replaceAll("CRModel#(\\w+)\\.(\\w+)", "CR_$1.$2");
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private static void execute(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(con, sql, params)) {
            ps.executeUpdate();
        }
    }
}
