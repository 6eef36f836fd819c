/*
 * Reads Junos command output and configuration text for one network element and brings the
 * inventory's slots, ports, interfaces and subinterfaces in line with it. parseConf makes two
 * regex passes over the same text. The first walks physical and logical interface blocks, creating
 * or updating element components and interface records and deriving their usage states. The second
 * walks configuration lines for bundles, channel timeslots, units, VLANs, descriptions and
 * encapsulation. The element id and an optional slot filter are set before parsing, the connection
 * is kept in a field for the helpers, and a final cleanup deletes termination points of
 * unconfigured interfaces and unreferenced ports.
 */
package com.hp.ov.activator.vpn.parser.Juniper;

import com.hp.ov.activator.cr.inventory.ChannelizedInterface;
import com.hp.ov.activator.cr.inventory.ElementComponent;
import com.hp.ov.activator.cr.inventory.Interface;
import com.hp.ov.activator.cr.inventory.InterfaceType;
import com.hp.ov.activator.cr.parser.ExecParser;
import com.hp.ov.activator.mwfm.component.WFContext;
import com.hp.ov.activator.mwfm.component.WFException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Callers set up setContext, setParam0 and, to limit work to one slot, setParam1 before parseConf,
 * because parseConf logs through the context at once and filters and stores by values held in
 * fields. Per-call state such as the connection and the chosen group indexes also lives in fields,
 * so one instance handles one text at a time.
 */
public class JuniperMConfParser implements ExecParser {
    /**
     * Normalized encapsulation names: in the second pass raw Junos values containing ppp, hdlc or
     * frame-relay become PPP, HDLC or FR, and NONE_ENCAPS_STRING is the value before any
     * encapsulation line is seen.
     */
    private static final String PPP_ENCAPS_STRING = "PPP";
    private static final String DOT1Q_ENCAPS_STRING = "dot1Q";
    private static final String FR_ENCAPS_STRING = "FR";
    private static final String HDLC_ENCAPS_STRING = "HDLC";
    private static final String NONE_ENCAPS_STRING = "none";

    /**
     * Unit number that stands for the physical interface itself; the second pass resets unitValue
     * to it on every interface header, so descriptions go to the physical record until a non-zero
     * unit line is seen.
     */
    private static final String UNIT_VALUE = "0";

    /**
     * Usage states written to interface records. SUBIFPRESENT_STATE is special: the match-based
     * setUsagestate returns at once for an interface already in that state, so a parent marked as
     * having subinterfaces keeps that mark.
     */
    private static final String RESERVED_STATE = "Reserved";
    private static final String UPLINK_STATE = "Uplink";
    private static final String ASBRLINK_STATE = "ASBRLink";
    private static final String SUBIFPRESENT_STATE = "SubIfPresent";
    private static final String UNKNOWN_STATE = "Unknown";
    private static final String READY_STATE = "Ready";

    /**
     * Marker searched for with indexOf in a unit description, alongside the ASBRLINK regex; either
     * one marks the unit as an ASBR link.
     */
    public static String ASBRLINK_DESC = "** ASBRLink **";

    /**
     * Connection stored by parseConf so createSubInterface and the cleanup statements can reach
     * it; it stays null until parseConf has run.
     */
    Connection con = null;

    /**
     * Matches one interface block of show interfaces output. The first alternative takes a line
     * such as Physical interface: ge-1/0/2, Enabled, Physical link is Up, the second a line such
     * as Logical interface ge-1/0/2.100 (Index 70) (SNMP ifIndex 530). The optional groups after
     * it capture the index, description, destination, DLCI, VLAN tag and LMI lines, but only when
     * those lines follow directly in this order, since only whitespace may lie between them; a
     * line out of order ends the match and what follows it is not captured.
     */
    public static String INTERFACE = "((^Physical interface:\\s*" + //                                                  ##1 2
                                     "(([a-z]+)([0-9]+(?=\\-))?)(\\-?)((\\d{0,1})[\\d{1}\\/{1}]*\\:?\\d*\\:?\\d*)\\W*" + // ##3 4 5 6 7 8
                                     "(\\w+).*" + //                                                                       ##9
                                     "Physical\\s*link\\s*is\\s*(\\w+).*" + //                                             ##10
                                     "$)|" +
                                     "(\\s*Logical\\s*interface\\s*(([a-z]+)([0-9]+(?=\\-))?)(\\-?)((\\d{0,1})[\\d{1}\\/{1}]*\\:?\\d*\\:?\\d*)" + // ##11 12 13 14 15 16 17
                                     "(\\.\\d+)" + // ##18
                                     ".*ifIndex\\s*(\\d+).*" + // ##19
                                     "$" +
                                     "))" +
                                     "(" + //                                                                             ##20
                                     "\\s+Interface\\s*index.*ifIndex:\\s*(\\d+).*$)?" + //                              ##21
                                     "(\\s*Description:\\s*(.*)$)?" + //                                                  ##22 23
                                     "((\\s*Destination:\\s*(\\S*$))|" + //                                               ##24 25 26
                                     "(\\s*Destination:\\s*(\\S*)\\s*Local:.*$))*" + //                                   ##27 28
                                     "(\\s*DLCI\\s*(\\d+).*$)?" + //                                                      ##29 30
                                     "(\\s*Flags:.*VLAN-Tag\\s*\\[\\s*0x\\d+\\.(\\d+)\\s*\\]$)?" + //                      ##31 32
                                     "(\\s*(.*)LMI\\s*settings:.*$)?"; //                                                  ##33 34

    /**
     * Group indexes for the physical alternative. For ge-1/0/2 groups 3 and 4 give ge, group 6 the
     * dash, group 7 the path 1/0/2 and group 8 its first digit 1. For e1-1/0/0 the digits before
     * the dash join group 3, giving e1, while group 4 stays e. For ae0, with no dash, group 6 is
     * empty and groups 7 and 8 are both 0.
     */
    public static int IF_PORTTYPE = 3;
    public static int IF_TYPE = 4;
    public static int IF_TYPETOSLOT = 6;
    public static int IF_SLOTPORT = 7;
    public static int IF_SLOT = 8;
    public static int IF_INDEX = 9;

    /**
     * Group indexes for the logical alternative, laid out like the physical ones and shifted by
     * nine: for ge-1/0/2.100 group 12 is ge, 15 the dash, 16 is 1/0/2, 17 is 1, 18 is .100 and 19
     * the number after ifIndex on that line. From IF_IFINDEX on, the groups belong to the trailing
     * lines and serve both alternatives.
     */
    public static int SUBIF_PORTTYPE = 12;
    public static int SUBIF_TYPETOSLOT = 15;
    public static int SUBIF_SLOTPORT = 16;
    public static int SUBIF_SLOT = 17;
    public static int SUBIF_INDEX = 18;
    public static int SUBIF_IFINDEX = 19;
    public static int IF_IFINDEX = 21;
    public static int IF_DESCRIPTION = 23;
    public static int IF_IPADDR1 = 26;
    public static int IF_IPADDR2 = 28;
    public static int IF_DLCI = 30;
    public static int IF_VLANID = 32;
    /**
     * IF_LMI_LINE is the whole LMI settings line and IF_LMI the text before LMI settings:, for
     * example ANSI with its trailing space, which setUsagestate searches for ANSI or Q.933 Annex
     * A.
     */
    public static int IF_LMI_LINE = 33;
    public static int IF_LMI = 34;

    /**
     * Set per match in parseConf: porttype_ix points at group 3 or 12 and ifindex_ix at group 21
     * or 19, depending on whether the match is a physical or a logical interface.
     */
    private int porttype_ix;
    private int ifindex_ix;

    /**
     * Matches one configuration line at a time; each alternative is one kind of line, so a single
     * find fills only that alternative's groups. The first needs a line ending in a space and an
     * opening brace, for example ge-1/0/2 { giving group 1 ge-1/0/2, group 2 ge and group 7 the
     * slot 1. The others capture the value of 802.3ad, bundle, family, fpc, pic, e1,
     * channel-group, timeslots, encapsulation, vlan-id, unit and description lines.
     */
    public static String DESCRIPTION = "((([a-z]+)([0-9]+(?=\\-))?)(\\-?)((\\d{0,1})[\\d{1}\\/{1}]+\\:?\\d*\\:?\\d*))\\s\\{$|" + // ##1 2 3 4 5 6 7
                                     ".*802\\.3ad\\s(.*);|" + // ##8
                                     ".*bundle\\s(.*);.*|" + // ##9
                                     "family\\s(\\w+)|" + // ##10
                                     "fpc (\\d+)|" + // ##11
                                     ".*pic (\\d+)|" + // ##12
                                     ".*e1 (\\d+)|" + // ##13
                                     ".*channel-group (\\d+)|" + // ##14
                                     ".*timeslots ([\\d\\-\\,]+);.*|" + // ##15
                                     ".*(encapsulation (multilink){0}([a-z\\-]+)).*|" + // ##16 17 18
                                     ".*(vlan\\-id (\\d+)).*|" + // ##19 20
                                     ".*(unit (\\d+)).*|" + // ##21 22
                                     "\\s*(description\\s(.*))"; // ##23 24

    /**
     * Group indexes into DESCRIPTION. D_ENCAPSULATION is the whole encapsulation phrase and
     * D_ENCAPSULATION_VALUE the word after it; group 17 is quantified zero times and never
     * captures. For encapsulation ppp; group 18 is ppp, because the character class stops at the
     * semicolon.
     */
    public static int D_INTERFACE = 1;
    public static int D_PORTTYPE = 2;
    public static int D_SLOT = 7;
    public static int D_AGGREGATED = 8;
    public static int D_MULTILINK = 9;
    public static int D_FAMILY = 10;
    public static int D_FPC = 11;
    public static int D_PIC = 12;
    public static int D_E1 = 13;
    public static int D_CHANNEL = 14;
    public static int D_TIMESLOTS = 15;
    public static int D_ENCAPSULATION = 16;
    public static int D_ENCAPSULATION_VALUE = 18;
    public static int D_VLANID = 19;
    public static int D_VLANID_VALUE = 20;
    public static int D_UNIT = 21;
    public static int D_UNIT_VALUE = 22;
    public static int D_DESCRIPTION = 23;
    public static int D_DESCRIPTION_VALUE = 24;

    /**
     * Applied with String.matches, so the whole description has to fit: UPLINK or RESERVED must
     * open it, optionally after a double quote, and case matters. ASBRLINK needs asterisks, a
     * space, ASBRLINK, a space and asterisks at the very start.
     */
    public static String UPLINK = "^(\")?UPLINK.*";
    public static String RESERVED = "^(\")?RESERVED.*";
    public static String ASBRLINK = "([*]+\\sASBRLINK\\s[*]+).*";

    /**
     * Value of iSlotRequested meaning no slot filter. A parsed slot is also -1 when the name has
     * no slot digit, so while a filter is set such interfaces are skipped in the first pass unless
     * their type is Aggregated.
     */
    public static int SLOT_REQUESTED_DEFAULT_VALUE = -1;

    /**
     * Workflow context used for all logging; parseConf and both setUsagestate methods call it
     * without a null check, so setContext has to come before parsing.
     */
    public WFContext context = null;

    /**
     * Derives a usage state and related fields for ri from one show interfaces match, in order of
     * precedence: a SubIfPresent state is left alone; Uplink or Reserved taken from the
     * description ends the method; otherwise the state starts Available, the LMI type is recorded,
     * an address makes it Reserved, and a DLCI or VLAN makes it Reserved and may add a sibling
     * subinterface. Only that sibling is written to the database here; ri itself is saved by the
     * caller.
     */
    private void setUsagestate(Connection con, Interface ri, MatchResult mrResultPort) throws SQLException {
        context.logDebug2(" result port is " + mrResultPort.toString());
        if (SUBIFPRESENT_STATE.equals(ri.getUsagestate()))
            return;

        // Default for an interface with no matching description, address, DLCI or VLAN; the later
        // checks may raise it to Reserved.
        ri.setUsagestate("Available");

        if (mrResultPort.group(IF_DESCRIPTION) != null) {
            // The description is recorded even when it leads to Uplink or Reserved, since the
            // early return then skips the LMI, address and DLCI or VLAN handling.
            ri.setDescription(mrResultPort.group(IF_DESCRIPTION));
            if (mrResultPort.group(IF_DESCRIPTION).matches(UPLINK)) {
                ri.setUsagestate(UPLINK_STATE);
                return;
            } else if (mrResultPort.group(IF_DESCRIPTION).matches(RESERVED)) {
                ri.setUsagestate(RESERVED_STATE);
                return;
            }
        }
        if (mrResultPort.group(IF_LMI_LINE) != null) {
            String if_lmi = mrResultPort.group(IF_LMI);
            context.logDebug2("lmi-type: " + if_lmi);
            // ANSI is tested first, so a line naming both gets ansi; a line with neither leaves
            // the LMI type as it was.
            if (if_lmi.contains("ANSI")) {
                ri.setLmitype("ansi");
            } else if (if_lmi.contains("Q.933 Annex A")) {
                ri.setLmitype("q933a");
            }
        }

        if (mrResultPort.group(IF_IPADDR1) != null || mrResultPort.group(IF_IPADDR2) != null) {
            String ipaddr = "";
            if (mrResultPort.group(IF_IPADDR1) != null) {
                ipaddr = mrResultPort.group(IF_IPADDR1);
            }
            else {
                ipaddr = mrResultPort.group(IF_IPADDR2);
            }
            if (ipaddr.endsWith(","))
                ipaddr = ipaddr.replaceAll(",", "");
            context.logDebug2("IpAddr: " + ipaddr);
            ri.setUsagestate(RESERVED_STATE);
            ri.setIpaddr(ipaddr);
        }

        // A DLCI or VLAN marks the interface Reserved and is stored in the matching field, the
        // DLCI taking priority when both lines are present.
        if (mrResultPort.group(IF_DLCI) != null || mrResultPort.group(IF_VLANID) != null) {
            ri.setUsagestate(RESERVED_STATE);

            String subInterfaceName = "";
            boolean isUnit0;
            // A name without a dot is the physical interface, treated as unit 0 and never given a
            // sibling; for a dotted name the unit number after the last dot is compared with the
            // DLCI or VLAN.
            if (ri.getName().indexOf('.') == -1) {
                isUnit0 = true;
            } else {
                subInterfaceName = ri.getName().substring(ri.getName().lastIndexOf('.') + 1);
                isUnit0 = false;
            }
            String indexName = (mrResultPort.group(IF_DLCI) != null) ? mrResultPort.group(IF_DLCI) : mrResultPort
                    .group(IF_VLANID);

            if (mrResultPort.group(IF_DLCI) != null) {
                ri.setDlci(indexName);
            } else {
                ri.setVlanid(indexName);
            }

            context.logDebug2("IndexName: " + indexName + " subinterface: " + subInterfaceName);
            // When the unit number and the tag differ, a subinterface named after the tag is found
            // or created: ge-1/0/2.5 carrying VLAN 100 leads to ge-1/0/2.100, which is marked
            // Reserved if it exists or else stored with this interface's element, element
            // component, parent, type and the same tag.
            if (!indexName.equals(subInterfaceName) && !isUnit0) { // clone interface
                String newSubinterfaceName = ri.getName().substring(0, ri.getName().lastIndexOf('.') + 1) + indexName;
                Interface[] ria = Interface.findByName(con, newSubinterfaceName, "ne_id = " + ri.getNe_id());
                // A non-null result is taken to hold at least one record, and only the first is
                // used.
                if (ria != null) {
                    ria[0].setUsagestate(RESERVED_STATE);
                    ria[0].update(con);
                } else {
                    Interface nRi = new Interface();
                    nRi.setName(newSubinterfaceName);
                    nRi.setState(UNKNOWN_STATE);
                    nRi.setActivationstate(READY_STATE);
                    nRi.setNe_id(ri.getNe_id());
                    nRi.setEc_id(ri.getEc_id());
                    nRi.setType(ri.getType());
                    // A Channelized type is not kept for the new child; it is recorded as Serial.
                    if ("Channelized".equals(nRi.getType()))
                        nRi.setType("Serial");
                    nRi.setParentif(ri.getParentif());
                    nRi.setUsagestate(RESERVED_STATE);

                    if (mrResultPort.group(IF_DLCI) != null) {
                        nRi.setDlci(indexName);
                    } else {
                        nRi.setVlanid(indexName);
                    }

                    context.logDebug2("Create subinterface: " + newSubinterfaceName);
                    nRi.store(con);
                }
            }
        }
    }

    public void setContext(WFContext context) {
        this.context = context;
    }

    /**
     * Returns the empty string on every call.
     */
    public String getPrimaryKey() {
        return "";
    }

    /**
     * Element id used in every lookup and new record; it stays 0 unless setParam0 is called.
     * iSlotRequested limits processing to one slot number and starts with no filter.
     */
    private int iNE_ID = 0;
    private int iSlotRequested = SLOT_REQUESTED_DEFAULT_VALUE;

    public void setParam0(int iNE_ID) {
        this.iNE_ID = iNE_ID;
    };

    public void setParam1(int iSlotRequested) {
        this.iSlotRequested = iSlotRequested;
    };

    /**
     * Runs both passes over conf inside one try block, logging any failure and rethrowing it as a
     * WFException. A null connection is rejected before any work. Writes are issued as each match
     * is handled, so this method does not undo the writes made for earlier matches when a later
     * one fails.
     */
    public void parseConf(String conf, Connection con) throws WFException {
        context.logDebug2("Starting JuniperMConfParser");
        if (con == null)
            throw new WFException("Parameter 'con' can't be null");
        this.con = con;

        try {
            String slotComponentId = "";

            // MULTILINE makes ^ and $ match at every line, which the physical header and the
            // trailing-line groups rely on.
            Pattern pPatternPort = Pattern.compile(INTERFACE, Pattern.MULTILINE);
            String sSlot = "";
            // These locals live outside the loop, so a logical interface match sees sPortName,
            // sPortNumber, sControllerNumber and bandwidth from the most recent physical match; in
            // show interfaces output each physical block precedes its logical units, and that
            // order is what ties a unit to its port.
            String sPortName = "";
            String sPortNumber = "";
            String sControllerNumber = null;
            InterfaceType rTypes = null;
            String portType = "";
            long bandwidth = 0;
            String sInterfaceName;
            int iSubinterfaceName = -1;
            boolean isSubinterface;

            this.context.logDebug2("Start JuniperMConfParser");

            Matcher pmMatcherPort = pPatternPort.matcher(conf);

            while (pmMatcherPort.find()) {

                String parentId = "";
                String parentPortId = "";
                String slotName = "";
                ElementComponent controller[] = null;
                // Per-match flags. e1WithParentChannelized is set when the controller found is a
                // CE1 or CSTM1 component and the interface name starts with e1-, isChannelized for
                // the ds or e1 physical types; while isChannelized is true the slot, port and
                // interface records of this match are built but not stored or updated.
                boolean e1WithParentChannelized = false;
                boolean isChannelized = false;

                MatchResult mrResultPort = pmMatcherPort.toMatchResult();
                this.context.logDebug2("Match port: " + mrResultPort.toString());

                // Group 3 is non-null only for a Physical interface line, so it decides which set
                // of group indexes applies to this match.
                if (mrResultPort.group(IF_PORTTYPE) != null) {
                    sSlot = mrResultPort.group(IF_SLOT);
                    porttype_ix = IF_PORTTYPE;
                } else {
                    sSlot = mrResultPort.group(SUBIF_SLOT);
                    porttype_ix = SUBIF_PORTTYPE;
                }

                // Port types absent from the InterfaceType table are skipped entirely, leaving no
                // record for them.
                if ((rTypes = InterfaceType.findByInterfacetypename(con, mrResultPort.group(porttype_ix))) == null) { // unsupported
                    // interface
                    // type
                    continue;
                }

                // A missing or empty slot digit becomes -1; for ge-1/0/2 the slot is 1.
                int iSlot = (sSlot == null || "".equals(sSlot)) ? -1 : Integer.parseInt(sSlot);

                // With a slot filter set, interfaces of other slots are skipped, while Aggregated
                // types pass whatever their slot.
                if (iSlotRequested != SLOT_REQUESTED_DEFAULT_VALUE && iSlot != iSlotRequested
                        && !"Aggregated".equals(rTypes.getGenerictype())) {
                    continue;
                }

                if (mrResultPort.group(IF_PORTTYPE) != null) { // interface
                    String interfaceType = mrResultPort.group(IF_TYPE);
                    bandwidth = 0;

                    // Bandwidth in bit/s from the type prefix: fe 100000000, ge 1000000000 and xe
                    // 10000000000, the last exceeding the int range and so parsed as a long; other
                    // types keep 0.
                    if (interfaceType.compareTo("fe") == 0) {
                        bandwidth = 100000000;
                    } else if (interfaceType.compareTo("ge") == 0) {
                        bandwidth = 1000000000;
                    } else if (interfaceType.compareTo("xe") == 0) {
                        bandwidth = Long.parseLong("10000000000");
                    }

                    if (interfaceType.compareTo("ds") == 0 || interfaceType.compareTo("e1") == 0) {
                        isChannelized = true;
                    }

                    // The port name rebuilds the interface name: ge, the dash and 1/0/2 give
                    // ge-1/0/2, while ae, an empty dash group and 0 give ae0.
                    sPortName = mrResultPort.group(IF_PORTTYPE) + mrResultPort.group(IF_TYPETOSLOT) +
                                mrResultPort.group(IF_SLOTPORT);

                    // The port number is the text after the last slash up to the last colon, the
                    // controller number the text before the last slash: 1/0/0:1 gives port 0 and
                    // controller 1/0, and 1/0/2 gives port 2. Without a slash, as in ae0, the port
                    // number is the slot digit and there is no controller.
                    if (mrResultPort.group(IF_SLOTPORT) != null
                            && mrResultPort.group(IF_SLOTPORT).lastIndexOf('/') != -1) {
                        int pStart = mrResultPort.group(IF_SLOTPORT).lastIndexOf('/') + 1;
                        int cStart = mrResultPort.group(IF_SLOTPORT).lastIndexOf('/');
                        int vStart = mrResultPort.group(IF_SLOTPORT).lastIndexOf(':'); // defines length of port name any
                        // text after ':' (Vlan, channelization) is
                        // ignored
                        if (vStart == -1)
                            vStart = mrResultPort.group(IF_SLOTPORT).length();
                        sPortNumber = mrResultPort.group(IF_SLOTPORT).substring(pStart, vStart);
                        sControllerNumber = mrResultPort.group(IF_SLOTPORT).substring(0, cStart);
                    } else {
                        sPortNumber = mrResultPort.group(IF_SLOT);
                        sControllerNumber = null;
                    }
                    sInterfaceName = sPortName;
                    isSubinterface = false;
                    ifindex_ix = IF_IFINDEX;
                } else { // subinterface
                    // A logical name is rebuilt the same way with its unit appended, for example
                    // ge-1/0/2.100, and iSubinterfaceName gets the unit as a number, 100, after
                    // the leading dot is dropped.
                    sInterfaceName = mrResultPort.group(SUBIF_PORTTYPE) + mrResultPort.group(SUBIF_TYPETOSLOT) +
                                     mrResultPort.group(SUBIF_SLOTPORT) + mrResultPort.group(SUBIF_INDEX);
                    // Removing '.' from subinterface
                    iSubinterfaceName = Integer.parseInt(mrResultPort.group(SUBIF_INDEX).substring(1));
                    isSubinterface = true;
                    ifindex_ix = SUBIF_IFINDEX;
                }

                this.context.logDebug2("Port: " + sPortName + " Portnumber: " + sPortNumber + " Interface: " +
                                       sInterfaceName);
                if (mrResultPort.group(IF_DLCI) != null)
                    this.context.logDebug2("DLCI: " + mrResultPort.group(IF_DLCI));
                if (mrResultPort.group(IF_VLANID) != null)
                    this.context.logDebug2("VLANID: " + mrResultPort.group(IF_VLANID));
                this.context.logDebug2(" ControllerNumber is " + sControllerNumber);
                // Slot handling for Juniper will be a component of type Controller
                // If the component exists in the inventory, we will update the parent component id
                // to be that of the controller component

                if (sControllerNumber != null && !"Aggregated".equals(rTypes.getGenerictype())) {
                    try {
                        // Looks for a Controller component whose name ends with a dash and the
                        // controller number, for example one ending in -1/0. For a CE1 or CSTM1
                        // controller and an e1- interface, the controller itself becomes the
                        // parent component; in every other case, including no controller at all,
                        // the slot component is looked up by name or created.
                        ElementComponent ec[] = ElementComponent.findByNe_id(con, "" + iNE_ID,
                                "name like '%-" + sControllerNumber + "' and Ectype='Controller'");
                        controller = ec;
                        if (ec != null && (ec[0].getName().startsWith("CE1") || ec[0].getName().startsWith("CSTM1")) &&
                                sInterfaceName.startsWith("e1-")) {
                            e1WithParentChannelized = true;
                            slotComponentId = ec[0].getElementcomponentid();
                        } else {
                            // The slot name is the interface name up to its last slash, so
                            // ge-1/0/2 and ge-1/0/2.100 both give ge-1/0.
                            slotName = sInterfaceName.substring(0, sInterfaceName.lastIndexOf('/'));
                            ec = ElementComponent.findByNe_id(con, "" + iNE_ID, // get slot component id
                                    "name = '" + slotName + "'");
                            if (ec != null) {
                                slotComponentId = ec[0].getElementcomponentid();
                                this.context.logDebug2("Slot: " + ec[0].getName() + " selected");
                            } else { // create slot component
                                this.context.logDebug2("No slot: " + slotName + " found. Creating new slot");

                                ElementComponent slot = new ElementComponent();
                                slot.setState("Added");
                                slot.setNe_id(Integer.toString(iNE_ID));
                                slot.setComponentnumber(sSlot);
                                slot.setEctype("Slot");
                                slot.setName(slotName);
                                // The new slot is saved only for non-channelized types; its id is
                                // read either way and becomes the parent in the port lookup below.
                                if (isChannelized == false) {
                                    slot.store(con);
                                }

                                slotComponentId = slot.getElementcomponentid();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.context.logInfo("Exception from find controller: " + e.getMessage());
                        throw new WFException("Exception from find controller: " + e.getMessage());
                    }
                }

                try {
                    String parentComponentId;
                    // Standard interfaces get a Port component under the slot, found by name or
                    // created with the port number; Aggregated, Channelized and loopback types,
                    // the loopback test ignoring case, start with a null parent component instead.
                    if (!"Aggregated".equals(rTypes.getGenerictype()) && !"Channelized".equals(rTypes.getGenerictype()) &&
                            !"LoopBack".equalsIgnoreCase(rTypes.getGenerictype())) { // get port ID for standard and ATM
                        // interface
                        ElementComponent[] port = ElementComponent.findByName(con, sPortName, "parentec_id = '" +
                                                                                               slotComponentId + "'");
                        if (port == null) { // create the port element component
                            ElementComponent p = new ElementComponent();
                            p.setName(sPortName);
                            p.setNe_id(Integer.toString(iNE_ID));
                            p.setComponentnumber(sPortNumber);
                            p.setState("Added");
                            p.setParentec_id(slotComponentId);
                            p.setEctype("Port");
                            this.context.logDebug2("Create port: " + sPortName);
                            try {
                                if (isChannelized == false) {
                                    p.store(con);
                                }
                                parentComponentId = p.getElementcomponentid();
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.context.logInfo("Exception from create port: " + e.getMessage());
                                throw new WFException("Exception from create port: " + e.getMessage());
                            }
                        } else {
                            parentComponentId = port[0].getElementcomponentid();
                            this.context.logDebug2("Port: " + sPortName + " already exists");
                        }
                    } else {
                        parentComponentId = null;
                    }

                    // The record is looked up by full name on this element; a missing one is
                    // created below, an existing one updated in the else branch.
                    Interface[] rif = Interface.findByNe_id(con, "" + iNE_ID,
                            "name = '" + sInterfaceName + "'");
                    if (rif == null) { // interface doesn't exist in inventory
                        if (isSubinterface) { // proc subinterface
                            // For a new logical interface the parent physical record is found
                            // through sPortName, which comes from the latest physical match.
                            Interface[] tp = Interface.findByName(con, sPortName, "ne_id = " + iNE_ID);
                            try {
                                if (tp != null) {
                                    // Units other than 0, and any Multilink unit, become records
                                    // of their own. For non-Multilink types the parent's id and
                                    // element component are kept for linking, and the parent is
                                    // marked SubIfPresent with state Unknown, which later stops
                                    // the match-based setUsagestate from changing it.
                                    if (iSubinterfaceName != 0
                                            || "Multilink".equals(rTypes.getGenerictype())) { // subinterface is true,
                                        // so we check if the
                                        // Parent Interface
                                        // exists in the list
                                        if (!"Multilink".equals(rTypes.getGenerictype())) {
                                            parentId = tp[0].getTerminationpointid();
                                            parentPortId = tp[0].getEc_id();
                                            tp[0].setUsagestate(SUBIFPRESENT_STATE);
                                            tp[0].setState(UNKNOWN_STATE);
                                            tp[0].update(con);
                                        }
                                    } else {
                                        // unit 0 only updates the physical interface, no subinterface is created
                                        if (e1WithParentChannelized == true) {
                                            // Under a CE1 or CSTM1 controller the e1 parent is
                                            // simply marked Reserved; otherwise a parent with
                                            // activation Ready takes its usage state from the
                                            // lines of this unit 0 block.
                                            tp[0].setUsagestate(RESERVED_STATE);
                                            tp[0].setState(UNKNOWN_STATE);
                                            tp[0].update(con);
                                        } else {
                                            if (READY_STATE.equals(tp[0].getActivationstate())) {
                                                setUsagestate(con, tp[0], mrResultPort);
                                                tp[0].update(con);
                                            }
                                        }
                                        // The loop moves on here, so unit 0 never gets a record of
                                        // its own. When no parent record exists at all, execution
                                        // falls through and the unit is created as a standalone
                                        // record.
                                        continue;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.context.logInfo("Exception from create/update parent interface: " + e.getMessage());
                                throw new WFException("Exception from create/update parent interface: " +
                                                      e.getMessage());
                            }
                        }

                        Interface ri = new Interface();
                        ri.setName(sInterfaceName);
                        ri.setState(UNKNOWN_STATE);
                        ri.setActivationstate(READY_STATE);
                        // Bandwidth from the physical type; a logical interface inherits the value
                        // of the last physical match, as bandwidth is reset only on physical
                        // matches.
                        ri.setBandwidth(new Long(bandwidth).toString());
                        ri.setNe_id(Integer.toString(iNE_ID));
                        ri.setEc_id(parentComponentId);
                        ri.setType(rTypes.getGenerictype());
                        if (mrResultPort.group(ifindex_ix) != null) {
                            ri.setIfindex(mrResultPort.group(ifindex_ix));
                        }

                        // A unit with a known parent is linked to it and takes the parent's
                        // element component in place of the port found above.
                        if (!"".equals(parentId) && !"Multilink".equals(rTypes.getGenerictype())) { // subinterface
                            // handling - if
                            // parent is
                            // present, add parent ID
                            ri.setParentif(parentId);
                            ri.setEc_id(parentPortId);
                        }

                        // The usage state is derived before the first store, so the new record is
                        // saved with it.
                        setUsagestate(con, ri, mrResultPort);

                        String terminationPointId;
                        try {
                            // The termination point id is read after store and serves as the
                            // Multilink bundle id; fields set after this point, such as bundle,
                            // channelization and Unconfigured, reach the database through the
                            // update further down.
                            if (isChannelized == false) {
                                ri.store(con);
                            }
                            terminationPointId = ri.getTerminationpointid();
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.context.logInfo("Exception from create interface: " + e.getMessage());
                            throw new WFException("Exception from create interface: " + e.getMessage());
                        }

                        // An aggregated interface keeps its number as bundle id: ae0 gives 0.
                        if ("Aggregated".equals(rTypes.getGenerictype())) { // bundleid handling
                            ri.setBundleid(mrResultPort.group(IF_SLOTPORT));
                        }

                        if ("Multilink".equals(rTypes.getGenerictype())) { // bundle handling for subinterface
                            // If this interface is a parent interface, then create bundleKey as the name
                            if (!isSubinterface)
                                ri.setBundlekey(sInterfaceName);
                            // Multilink records use their own termination point id as bundle id,
                            // and a physical Multilink interface also uses its name as bundle key.
                            ri.setBundleid(terminationPointId);
                        }

                        // Channelized types, and e1 ports under a CE1 or CSTM1 controller, are
                        // recorded as Serial. A physical one spans all 32 timeslots, 0-31, at 32 x
                        // 64000 = 2048000 bit/s under the slot or controller component; a unit
                        // instead sits under its parent's element component.
                        if ("Channelized".equals(rTypes.getGenerictype()) || e1WithParentChannelized == true) {
                            // channelized interfaces are kept as serial interfaces
                            ri.setType("Serial");
                            if (isSubinterface == false) {
                                ri.setEc_id(slotComponentId);
                                ri.setTimeslots("0-31");
                                ri.setNumberofslots("32");
                                ri.setBandwidth(new Long(2048000).toString());
                            } else {
                                ri.setEc_id(parentPortId);
                            }
                        }

                        this.context.logDebug2("Create interface: " + sPortName + "/" + e1WithParentChannelized +
                                               "/" + ri.getUsagestate());
                        // A new e1 port under a channelized controller that would be Available
                        // becomes Unconfigured; the delete after both passes removes the
                        // termination points of such records.
                        if (e1WithParentChannelized && ("Available".equals(ri.getUsagestate())) && !isSubinterface) {
                            ri.setUsagestate("Unconfigured");
                            this.context.logDebug2("Changed");
                        }
                        try {
                            if (isChannelized == false) {
                                ri.update(con);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.context.logInfo("Exception from updating interface: " + e.getMessage());
                            throw new WFException("Exception from updating interface: " + e.getMessage());
                        }
                    } else {
                        // For an existing record a new ifIndex is written, and the usage state is
                        // recomputed only while activation is Ready or Undefined, so records in
                        // other activation states keep their usage.
                        if (mrResultPort.group(ifindex_ix) != null) {
                            rif[0].setIfindex(mrResultPort.group(ifindex_ix));
                            if (READY_STATE.equals(rif[0].getActivationstate()) ||
                                    "Undefined".equals(rif[0].getActivationstate())) {
                                setUsagestate(con, rif[0], mrResultPort);
                            }
                            if (isChannelized == false) {
                                rif[0].update(con);
                            }
                            this.context.logInfo("Interface: " + sInterfaceName + " update ifIndex");
                        } else if (READY_STATE.equals(rif[0].getActivationstate()) ||
                                   "Undefined".equals(rif[0].getActivationstate())) {
                            setUsagestate(con, rif[0], mrResultPort);
                            if (isChannelized == false) {
                                rif[0].update(con);
                            }
                            this.context.logInfo("Interface: " + sInterfaceName + " already exists");
                        } else {
                            this.context.logInfo("Interface: " + sInterfaceName + " already exists");
                        }
                        // When a Controller component was found for this match, the existing
                        // record is moved under it, replacing the element component it had.
                        if (controller != null) {
                            rif[0].setEc_id(controller[0].getElementcomponentid());
                            if (isChannelized == false) {
                                rif[0].update(con);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.context.logInfo("Exception from update port: " + e.getMessage());
                    throw new WFException("Exception from update port: " + e.getMessage());
                }
            } // while - analysis of interfaces

            // Second pass: configuration lines are read in order and their values kept in the
            // variables below across matches, so fpc, pic and e1 lines build up a channel name,
            // and the latest interface header and unit decide which record later lines change.
            pPatternPort = Pattern.compile(DESCRIPTION, Pattern.MULTILINE);
            sSlot = "";
            String sInterfaceName0 = "";
            String sAggregatedName = "";
            String sFamily = "";
            String terminationPointId = "";
            String sFpc = "";
            String sPic = "";
            String sE1 = "";
            String sChannel = "";
            String sTimeslots = "";
            String encapsulation = NONE_ENCAPS_STRING;
            String unitValue = "";
            String description = "";
            String vlanid = "";

            pmMatcherPort = pPatternPort.matcher(conf);

            while (pmMatcherPort.find()) {
                MatchResult mrResultPort = pmMatcherPort.toMatchResult();
                this.context.logDebug2("Match description: " + mrResultPort.toString());

                if (mrResultPort.group(D_FPC) != null) {
                    sFpc = mrResultPort.group(D_FPC);
                    this.context.logDebug2("sFpc: " + sFpc);
                }
                if (mrResultPort.group(D_PIC) != null) {
                    sPic = mrResultPort.group(D_PIC);
                    this.context.logDebug2("sPic: " + sPic);
                }
                if (mrResultPort.group(D_E1) != null) {
                    sE1 = mrResultPort.group(D_E1);
                    this.context.logDebug2("sE1: " + sE1);
                }
                if (mrResultPort.group(D_CHANNEL) != null) {
                    sChannel = mrResultPort.group(D_CHANNEL);
                    this.context.logDebug2("sChannel: " + sChannel);
                }
                if (mrResultPort.group(D_TIMESLOTS) != null) {
                    sTimeslots = mrResultPort.group(D_TIMESLOTS);
                    this.context.logDebug2("sTimeslots: " + sTimeslots);
                }

                // Once fpc, pic, e1, channel-group and timeslots are all known, the channel
                // interface ds-fpc/pic/e1:channel, for example ds-1/0/0:1, gets the timeslot list,
                // its slot count and 64000 bit/s per slot, so four slots give 256000. A channel
                // not created by the first pass is only logged.
                if (!"".equals(sFpc) && !"".equals(sPic) && !"".equals(sE1) && !"".equals(sChannel) &&
                    !"".equals(sTimeslots)) {
                    String dsName = "ds-" + sFpc + "/" + sPic + "/" + sE1 + ":" + sChannel;
                    this.context.logDebug2("ds name: " + dsName + " timeslots= " + sTimeslots);
                    Interface[] rif = Interface.findByNe_id(con, "" + iNE_ID,
                            "name = '" + dsName + "'");

                    if (rif != null) {
                        rif[0].setTimeslots(sTimeslots);
                        int iSlotsNumber = ChannelizedInterface.getTimeslots(sTimeslots).length;
                        rif[0].setNumberofslots(new Integer(iSlotsNumber).toString());
                        rif[0].setBandwidth(new Integer(iSlotsNumber * 64000).toString());
                        rif[0].update(con);
                    } else {
                        this.context.logInfo("Interface: " + dsName + " not found in show interfaces");
                    }

                    // Only the channel and timeslots are cleared, so further channel-group lines
                    // under the same e1 reuse fpc, pic and e1.
                    sChannel = "";
                    sTimeslots = "";
                }

                // A new interface header switches the current interface and slot and resets the
                // unit to 0.
                if (mrResultPort.group(D_INTERFACE) != null) {
                    sInterfaceName0 = mrResultPort.group(D_INTERFACE);
                    sSlot = mrResultPort.group(D_SLOT);
                    unitValue = UNIT_VALUE;
                    this.context.logInfo("Interface: " + sInterfaceName0);
                }

                if (mrResultPort.group(D_PORTTYPE) != null) {
                    portType = mrResultPort.group(D_PORTTYPE);
                }

                // The type is looked up on every match using the port type of the last header
                // seen. The continue here keeps the current matcher, which resumes after this
                // match.
                if ((rTypes = InterfaceType.findByInterfacetypename(con, portType)) == null) { // unsupported
                    // interface type
                    this.context.logDebug2(" Unsupported interface type");
                    continue;
                }

                if (mrResultPort.group(D_FAMILY) != null) {
                    sFamily = mrResultPort.group(D_FAMILY);
                }

                // The slot filter applies here to every type, Aggregated included, and an
                // interface with no slot digit counts as slot -1.
                int iSlot = (sSlot == null || "".equals(sSlot)) ? -1 : Integer.parseInt(sSlot);

                if (iSlotRequested == SLOT_REQUESTED_DEFAULT_VALUE || iSlot == iSlotRequested) {

                    // An 802.3ad or bundle line makes the current interface a member of the named
                    // bundle: it is linked to the bundle record, marked InBundle and given the
                    // bundle's key and id, or marked Reserved when no bundle record exists.
                    if (mrResultPort.group(D_AGGREGATED) != null || mrResultPort.group(D_MULTILINK) != null) {
                        if (mrResultPort.group(D_AGGREGATED) != null)
                            sAggregatedName = mrResultPort.group(D_AGGREGATED);
                        if (mrResultPort.group(D_MULTILINK) != null)
                            sAggregatedName = mrResultPort.group(D_MULTILINK);
                        this.context.logDebug2("Aggregated: " + sAggregatedName);

                        try {
                            Interface[] ri = Interface.findByName(con, sInterfaceName0, "ne_id = " + iNE_ID);
                            Interface[] agg = Interface.findByName(con, sAggregatedName, "ne_id = " + iNE_ID);
                            if (ri != null) {
                                if (agg != null) {
                                    ri[0].setParentif(agg[0].getTerminationpointid());
                                    ri[0].setUsagestate("InBundle");
                                    // A bundle lacking an element component or key is completed:
                                    // with no key it takes the member's type, its own name as key,
                                    // and a subtype from the last family line, mlppp giving PPP
                                    // and mlfr FrameRelay.
                                    if (agg[0].getEc_id() == null || agg[0].getBundlekey() == null) {
                                        if (agg[0].getBundlekey() == null) {
                                            agg[0].setType(ri[0].getType());
                                            agg[0].setBundlekey(agg[0].getName());
                                            if ("mlppp".equals(sFamily)) {
                                                agg[0].setSubtype("PPP");
                                            } else if ("mlfr".equals(sFamily)) {
                                                agg[0].setSubtype("FrameRelay");
                                            }
                                        }

                                        agg[0].update(con);
                                    }
                                    ri[0].setBundlekey(agg[0].getBundlekey());
                                    ri[0].setBundleid(agg[0].getBundleid());
                                } else {
                                    ri[0].setUsagestate(RESERVED_STATE);
                                }
                                ri[0].update(con);

                                // The family is cleared once applied, so it does not carry over to
                                // the next member line.
                                sFamily = "";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.context.logInfo("Exception from find aggregated: " + e.getMessage());
                            throw new WFException("Exception from find aggregated: " + e.getMessage());
                        }
                    }

                    ElementComponent[] ec = null;
                    Interface[] routerif = Interface.findByNe_id(con, "" + iNE_ID, "name = '" + sInterfaceName0 +
                                                                                   "'");
                    String ifslot = "";
                    String slotId = "";
                    String portId = "";

                    // Except for Aggregated, Channelized and loopback types, the slot named by the
                    // interface up to its last slash and the Port component for the interface are
                    // found or created; unlike the first pass, they are stored regardless of
                    // channelization.
                    if (!"Aggregated".equals(rTypes.getGenerictype()) &&
                            !"Channelized".equals(rTypes.getGenerictype()) &&
                            !"loopback".equalsIgnoreCase(rTypes.getGenerictype())) {
                        // Find or create slot
                        ifslot = sInterfaceName0.substring(0, sInterfaceName0.lastIndexOf('/'));
                        ec = ElementComponent.findByNe_id(con, "" + iNE_ID, "name = '" + ifslot + "'");
                        if (ec != null) { // if slot exists
                            slotId = ec[0].getElementcomponentid();
                            this.context.logDebug2("Slot: " + ec[0].getName() + " selected");
                        } else {
                            this.context.logDebug2("No slot: Slot " + sSlot + " found. Creating new slot");
                            ElementComponent slot = new ElementComponent();
                            slot.setState("Added");
                            slot.setNe_id(Integer.toString(iNE_ID));
                            slot.setComponentnumber(sSlot);
                            slot.setEctype("Slot");
                            slot.setName(ifslot);
                            slot.store(con);
                            slotId = slot.getElementcomponentid();
                        }

                        // find or create port
                        ElementComponent[] port = ElementComponent.findByName(con, sInterfaceName0, "parentec_id = '" +
                                                                                                    slotId + "'");
                        if (port == null) { // create the port element component
                            ElementComponent p = new ElementComponent();
                            p.setName(sInterfaceName0);
                            p.setNe_id(Integer.toString(iNE_ID));
                            p.setComponentnumber(sPortNumber);
                            p.setState("Added");
                            p.setParentec_id(slotId);
                            p.setEctype("Port");
                            this.context.logDebug2("Create port: " + sPortName);
                            p.store(con);
                            portId = p.getElementcomponentid();
                        } else {
                            portId = port[0].getElementcomponentid();
                            this.context.logDebug2("port: " + port[0].getName() + " is selected");
                        }
                    }

                    // A header with no record yet gets a new Available, Ready, Up interface under
                    // the port, and it is read back so the steps below can use routerif[0].
                    if (routerif == null) { // No interface in DB. Create one.
                        Interface routerInt = new Interface();
                        routerInt.setName(sInterfaceName0);
                        routerInt.setNe_id(Integer.toString(iNE_ID));
                        routerInt.setUsagestate("Available");
                        routerInt.setType(rTypes.getGenerictype());
                        routerInt.setActivationstate("Ready");
                        routerInt.setState("Up");
                        routerInt.setEc_id(portId);
                        routerInt.store(con);
                        terminationPointId = routerInt.getTerminationpointid();

                        routerif = Interface.findByNe_id(con, "" + iNE_ID, "name = '" + sInterfaceName0 +
                                                                           "'");
                    }

                    // A description goes to the physical record while the unit is 0, otherwise to
                    // the record named interface.unit, which is changed only if it exists.
                    if (mrResultPort.group(D_DESCRIPTION) != null) {
                        description = mrResultPort.group(D_DESCRIPTION_VALUE);
                        if (unitValue.equals(UNIT_VALUE)) {
                            routerif[0].setDescription(description);
                            routerif[0].update(con);
                        } else {
                            Interface[] intf = Interface.findByNe_id(con, "" + iNE_ID, "name = '" +
                                                                                       sInterfaceName0 + "." +
                                                                                       unitValue + "'");
                            if (intf != null) {
                                intf[0].setDescription(description);

                                // A unit described as an ASBR link is marked Reserved and its
                                // physical parent becomes ASBRLink, Unknown and Ready; the
                                // two-argument setUsagestate then keeps that ASBRLink state from
                                // being overwritten later in the pass.
                                if (description.matches(ASBRLINK) || description.indexOf(ASBRLINK_DESC) != -1) {
                                    this.context.logDebug(" Got a ASBR interface " + intf[0].getName() +
                                                          " with desc " + description);
                                    intf[0].setUsagestate("Reserved");
                                    routerif[0].setUsagestate(ASBRLINK_STATE);
                                    routerif[0].setState(UNKNOWN_STATE);
                                    routerif[0].setActivationstate(READY_STATE);
                                    routerif[0].update(con);

                                    this.context.logDebug(" Set the usage state of Parent intf " +
                                                          routerif[0].getName() + " to ASBRlink.");

                                }

                                intf[0].update(con);
                            }
                        }
                    }

                    // A unit line sets the current unit and clears the description; each non-zero
                    // unit gets a subinterface interface.unit, found or created by
                    // createSubInterface.
                    if (mrResultPort.group(D_UNIT) != null) {
                        unitValue = mrResultPort.group(D_UNIT_VALUE);
                        description = "";
                        if (!unitValue.equals(UNIT_VALUE)) {
                            createSubInterface(sInterfaceName0, unitValue, routerif);
                        }
                    }

                    // A vlan-id line makes the physical record an Ethernet, Ready interface with
                    // subinterfaces, adding dot1Q only when it has no encapsulation yet.
                    if (mrResultPort.group(D_VLANID) != null) {
                        if (routerif[0].getEncapsulation() == null) {
                            routerif[0].setEncapsulation("dot1Q");
                        }
                        routerif[0].setType("Ethernet");
                        routerif[0].setActivationstate("Ready");
                        setUsagestate(routerif[0], "SubIfPresent");
                        routerif[0].update(con);
                        vlanid = mrResultPort.group(D_VLANID_VALUE);
                        // When the VLAN differs from the unit, for example unit 5 with vlan-id
                        // 100, a subinterface interface.100 is found or created; when they are
                        // equal, the unit's own record gets the VLAN, dot1Q and the current
                        // description.
                        if (!unitValue.equalsIgnoreCase(vlanid)) {
                            createSubInterface(sInterfaceName0, vlanid, routerif);
                        } else {
                            Interface[] vlanif;
                            vlanif = Interface.findByNe_id(con, "" + iNE_ID, "name = '" +
                                                                             sInterfaceName0 + "." +
                                                                             vlanid + "'");
                            if (vlanif != null) {
                                this.context.logDebug2(" setting the vlanid");
                                vlanif[0].setVlanid(vlanid);
                                vlanif[0].setEncapsulation("dot1Q");
                                vlanif[0].setDescription(description);
                                vlanif[0].update(con);
                            }
                        }
                    }

                    String sEncapsulation = "";

                    // An encapsulation line applies to the current physical interface even inside
                    // a unit block. Values containing ppp, hdlc or frame-relay are normalized,
                    // tested in that order on the updated value so the first hit wins:
                    // frame-relay-ppp becomes PPP, while values such as ethernet-vlan are stored
                    // unchanged.
                    if (mrResultPort.group(D_ENCAPSULATION) != null) {
                        sEncapsulation = mrResultPort.group(D_ENCAPSULATION);
                        this.context.logDebug2("sEncapsulation: " + sEncapsulation);

                        Interface[] ri = Interface.findByName(con, sInterfaceName0, "ne_id = " + iNE_ID);
                        encapsulation = mrResultPort.group(D_ENCAPSULATION_VALUE);

                        if (ri != null) {
                            this.context.logDebug2("encapsulation is ::::: " + encapsulation);
                            if (encapsulation.length() > 0) {
                                if (encapsulation.contains("ppp")) {
                                    this.context.logDebug2("encapsulation PPP ");
                                    encapsulation = PPP_ENCAPS_STRING;
                                }
                                if (encapsulation.contains("hdlc")) {
                                    this.context.logDebug2("encapsulation HDLC ");
                                    encapsulation = HDLC_ENCAPS_STRING;
                                }
                                if (encapsulation.contains("frame-relay")) {
                                    this.context.logDebug2("encapsulation frame-relay ");
                                    encapsulation = FR_ENCAPS_STRING;
                                }
                            }
                            ri[0].setEncapsulation(encapsulation);
                            setUsagestate(ri[0], "Reserved");
                            ri[0].update(con);
                        } else {
                            // Without a record, one is created as a Down Ethernet interface with
                            // this encapsulation and usage Reserved.
                            Interface parentInt = new Interface();
                            parentInt.setName(sInterfaceName0);
                            parentInt.setNe_id(Integer.toString(iNE_ID));
                            parentInt.setEncapsulation(encapsulation);
                            setUsagestate(parentInt, "Reserved");
                            parentInt.setActivationstate("Down");
                            parentInt.setType("Ethernet");
                            parentInt.store(con);
                            terminationPointId = parentInt.getTerminationpointid();
                        }
                    }
                }

                // Matching restarts on the text after this match, so the next find starts beyond
                // the line just handled; the continue above skips this step and lets the existing
                // matcher advance instead.
                conf = conf.substring(mrResultPort.end());
                pmMatcherPort = pPatternPort.matcher(conf);
            }

            // Removes this element's termination points whose interface row is Unconfigured, such
            // as the new e1 ports under a channelized controller from the first pass.
            try (PreparedStatement pstmtTp = this.con.prepareStatement("delete from CR_TERMINATIONPOINT where NE_ID = ? and TERMINATIONPOINTID in (select TERMINATIONPOINTID from CR_Interface where USAGESTATE = 'Unconfigured')")) {
                pstmtTp.setString(1, String.valueOf(iNE_ID));
                pstmtTp.executeUpdate();
            }

            // Delete hanging ports, which are not referenced by the interfaces
            try (PreparedStatement pstmtEc = this.con.prepareStatement("delete from CR_ELEMENTCOMPONENT where NE_ID = ? and ECTYPE = 'Port' and ELEMENTCOMPONENTID not in (select EC_ID from CR_TERMINATIONPOINT where NE_ID = ? and EC_ID is not null)")) {
                // Both placeholders take the same element id, limiting both the deleted ports and
                // the referencing termination points to this element.
                pstmtEc.setString(1, String.valueOf(iNE_ID));
                pstmtEc.setString(2, String.valueOf(iNE_ID));
                pstmtEc.executeUpdate();
            }
        } catch (Exception e) {
            // Any exception, including a WFException raised above, is logged and rethrown as a new
            // WFException carrying only its message.
            e.printStackTrace();
            this.context.logInfo("Exception: " + e.getMessage());
            throw new WFException("Exception: " + e.getMessage());
        }
    }

    /**
     * Finds or creates the subinterface sInterfaceName.id on the element set by setParam0, using
     * the stored connection. parentif must hold at least one record; its first entry supplies
     * element component, type, encapsulation, parent link and bandwidth for a new record.
     */
    private void createSubInterface(String sInterfaceName, String id, Interface[] parentif)
            throws SQLException {
        String newSubinterfaceName = sInterfaceName + "." + id;
        Interface rif[] = Interface.findByNe_id(con, "" + iNE_ID, "name = '" + newSubinterfaceName + "'");
        // An existing subinterface is only marked Reserved, unless it is an ASBRLink, and saved.
        if (rif != null) {
            setUsagestate(rif[0], "Reserved");
            rif[0].update(con);
        } else {
            Interface nRi = new Interface();
            nRi.setName(newSubinterfaceName);
            nRi.setNe_id(Integer.toString(iNE_ID));
            nRi.setEc_id(parentif[0].getEc_id());
            nRi.setType(parentif[0].getType());
            nRi.setEncapsulation(parentif[0].getEncapsulation());
            nRi.setParentif(parentif[0].getTerminationpointid());
            nRi.setBandwidth(parentif[0].getBandwidth());
            nRi.setUsagestate("Reserved");
            nRi.setActivationstate("Ready");
            // The id becomes the VLAN for an Ethernet parent and the DLCI for a Serial one,
            // ignoring case; other parent types store neither.
            if (parentif[0].getType().equalsIgnoreCase("ETHERNET")) {
                nRi.setVlanid(id);
            }
            if (parentif[0].getType().equalsIgnoreCase("SERIAL")) {
                nRi.setDlci(id);
            }
            this.context.logDebug2("Create subinterface: " + newSubinterfaceName);
            nRi.store(con);
        }
    }

    /**
     * This provides a way to set the usage state skipping the ASBRLink state
     */
    private void setUsagestate(Interface ri, String newstate) {

        this.context.logDebug(" Checking if interface " + ri.getName() + " usagestate is ASBRLink.");

        // The state comparison ignores case, and a record with no usage state yet is always given
        // the new one.
        if (ri.getUsagestate() != null && ri.getUsagestate().equalsIgnoreCase("ASBRLink")) {
            return;
        }

        ri.setUsagestate(newstate);
    }

}
