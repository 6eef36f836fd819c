/*
 * Static helpers turn VLAN list text from switch configuration output into collections of integer
 * VLAN IDs, and split comma separated text into a set of strings. Each VLAN parser handles one
 * syntax: space separated numbers with "to" ranges, comma separated numbers, a single number or
 * dash range, or comma separated numbers mixed with dash ranges. Unparsable numbers are reported
 * as ParseException. The methods share only the constant tokens and precompiled patterns and keep
 * no other state, so they can be called in any order.
 */
package com.hp.ov.activator.vpn.parser.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserUtils {
    
    /**
     * Compared against the whole input by both Cisco parsers, where it means no VLANs and yields
     * an empty list.
     */
    private static final String TOKEN_NONE = "none";
    private static final String TOKEN_TO = "to";
    
    /**
     * Group 1 captures the start of a dash range and group 2 its end; the parsers read both
     * groups.
     */
    private static Pattern PATTERN_CISCO_VLAN_RANGE = Pattern.compile("(\\d+)-(\\d+)");
    private static Pattern PATTERN_JUNIPER_VLAN_RANGE = Pattern.compile("(\\d+)-(\\d+)");
    
    /**
     * Parses a space separated VLAN list in the format used by Huawei switches
     * (ranges written as "from to to") and returns the corresponding set of VLAN IDs.
     */
    public static Set<Integer> parseHuaweiVLANList(String string) throws ParseException {
        // A LinkedHashSet keeps first-seen order and drops duplicates, so "5 1 to 3 2" yields 5,
        // 1, 2, 3.
        Set<Integer> vlans = new LinkedHashSet<>();
        StringTokenizer st = new StringTokenizer(string, " ");
        // lastVLAN holds a number that is not yet committed, because the next token may turn it
        // into the start of a range; from is set only after a "to" token.
        Integer lastVLAN = null;
        Integer from = null;
        while (st.hasMoreElements()) {
            String s = (String) st.nextElement();
            if (TOKEN_TO.equals(s)) {
                if (lastVLAN == null) {
                    throw new ParseException("Found 'to' before VLAN number");
                }
                // lastVLAN is not cleared here, so a trailing "3 to" with no end number still adds
                // 3 through the final flush.
                from = lastVLAN;
                continue;
            }
            
            Integer n = null;
            try {
                n = Integer.parseInt(s);
            } catch (Exception e) {
                throw new ParseException(String.format("Failed to parse VLAN number '%s'", s));
            }
            
            if (from != null) {
                if (from > n) {
                    throw new ParseException(String.format("Invalid VLAN range '%d' to '%d'", from, n));
                }
                for (int i = from; i <= n; ++i) {
                    vlans.add(i);
                }
                from = null;
                // Clearing lastVLAN after a range makes a "to" right after the range end fail, so
                // "1 to 3 to 5" throws.
                lastVLAN = null;
                continue;
            }
            
            // A plain number follows, so the pending number cannot start a range and is committed
            // now.
            if (lastVLAN != null) {
                vlans.add(lastVLAN);
            }
            
            lastVLAN = n;
        }
        
        // Commits the last pending number, which the loop only stores.
        if (lastVLAN != null) {
            vlans.add(lastVLAN);
        }
        
        return vlans;
    }
    
    /**
     * Parses a comma separated VLAN list in the format used by Cisco switches and returns the
     * corresponding list of VLAN IDs.
     */
    public static List<Integer> parseCiscoVLANList(String string) throws ParseException {
        if (TOKEN_NONE.equals(string)) {
            return new ArrayList<>();
        }
        
        // A HashSet removes duplicates, but the returned list does not follow the input order.
        Set<Integer> vlans = new HashSet<>();
        StringTokenizer st = new StringTokenizer(string, ",");
        while (st.hasMoreElements()) {
            String vlan = (String) st.nextElement();
            try {
                int n = Integer.parseInt(vlan);
                vlans.add(n);
            } catch (NumberFormatException e) {
                throw new ParseException(String.format("Failed to parse VLAN number '%s'", vlan));
            }
        }
        
        return new ArrayList<>(vlans);
    }
    
    /**
     * Parses a single VLAN number or a "from-to" VLAN range in the format used by
     * Juniper switches and returns the corresponding list of VLAN IDs.
     */
    public static List<Integer> parseJuniperVLANList(String list) throws ParseException {
        try {
            Set<Integer> vlans = new LinkedHashSet<>();
            
            Matcher m;
            // When Utils.matches returns a matcher, the input is taken as a range; a start greater
            // than the end skips the loop and gives an empty list.
            if ((m = Utils.matches(PATTERN_JUNIPER_VLAN_RANGE, list)) != null) {
                int from = Integer.parseInt(m.group(1));
                int to = Integer.parseInt(m.group(2));
                for (int i = from; i <= to; ++i) {
                    vlans.add(i);
                }
            } else {
                vlans.add(Integer.parseInt(list));
            }
            
            return new ArrayList<>(vlans);
        } catch (NumberFormatException e) {
            throw new ParseException(MessageFormat.format("Invalid VLAN range ''{0}''", list), e);
        }
    }
    
    /**
     * Parses a comma separated VLAN list in the format used by Cisco switches, also
     * accepting "from-to" ranges, and returns the corresponding list of VLAN IDs.
     */
    public static List<Integer> parseCiscoVLANList2(String string) throws ParseException {
        if (TOKEN_NONE.equals(string)) {
            return new ArrayList<>();
        }
        
        Set<Integer> vlans = new LinkedHashSet<>();
        StringTokenizer st = new StringTokenizer(string, ",");
        while (st.hasMoreElements()) {
            String vlan = (String) st.nextElement();
            Matcher m;
            // Each chunk is tried as a range first, so "1-3,5" gives 1, 2, 3, 5; a reversed range
            // such as "5-3" adds nothing and raises no error.
            if ((m = Utils.matches(PATTERN_CISCO_VLAN_RANGE, vlan)) != null) {
                int from = Integer.parseInt(m.group(1));
                int to = Integer.parseInt(m.group(2));
                for (int i = from; i <= to; ++i) {
                    vlans.add(i);
                }
            } else {
                try {
                    int n = Integer.parseInt(vlan);
                    vlans.add(n);
                } catch (NumberFormatException e) {
                    throw new ParseException(String.format("Failed to parse VLAN number '%s'", vlan));
                }
            }
        }
        
        return new ArrayList<>(vlans);
    }
    
    /**
     * Parse comma separated list.
     */
    public static Set<String> setFromCSList(String cs) {
        Set<String> set = new HashSet<>();
        if (cs != null) {
            // The regex trims whitespace around each comma but not at the ends of the string;
            // duplicates collapse in the set, and null input gives an empty set.
            String[] chunks = cs.split("\\s*,\\s*");
            set.addAll(Arrays.asList(chunks));
        }
        return set;
    }
}
