/*
 * Reads a Cisco XR-style configuration text line by line and records each interface it finds in
 * the inventory, with its description, address, encapsulation, vlan, and usage and activation
 * states. _parseConf splits the text into lines and keeps one interface open at a time. Each later
 * line goes to processInterfaceLine until the next "interface" line closes the open interface.
 * Plain interfaces are stored through storeOrUpdateInterfaceAndEC, which first finds or creates
 * matching slot and port element components. Dotted names and bundle members go through
 * processSubInterface and saveSubInterface, which resolve the parent termination point and build
 * an nnmi_id. The vendor interface type map is loaded at the start of each parse into a field that
 * interfaceTypeFromName reads later.
 */
package com.hp.ov.activator.vpn.parser.Cisco;

import com.hp.ov.activator.cr.inventory.ElementComponent;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.vpn.inventory.Interface;
import com.hp.ov.activator.vpn.parser.base.BaseConfParser;
import com.hp.ov.activator.vpn.parser.util.ParseException;
import com.hp.ov.activator.vpn.parser.util.Utils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * con, ne, parserProperties, USAGE_STATE_IN_BUNDLE and helpers such as initInterface,
 * storeOrUpdateInterface and findExistingInterface are not declared here, so they come from
 * BaseConfParser's side of the hierarchy.
 */
public class CiscoXRConfParser extends BaseConfParser {

	/**
	 * Collects the primary keys of customer sub-sub-interfaces as saveSubInterface stores them;
	 * within this class it is only added to.
	 */
	private Set<String> discovered = new HashSet<String>();

    // map to store the bandwidths associated with interface types
	private static final Map<String, Long> MAP_BW;
    static {
      MAP_BW = new HashMap<String, Long>();

      // Values read as bits per second, e.g. FastEthernet 100000000 is 100 Mbit/s; keys are
      // compared with the leading letters of an interface name in interfaceBWFromName.
      MAP_BW.put("Ethernet", 10000000L);
      MAP_BW.put("FastEthernet", 100000000L);
      MAP_BW.put("Ethernet 100", 100000000L);
      MAP_BW.put("Gigabit", 1000000000L);
      MAP_BW.put("TenGigabitEthernet", 10000000000L);
      MAP_BW.put("GigabitEthernet", 1000000000L);
      MAP_BW.put("Serial", 1000000L);
    }
    
  	// map to store interface type and prefix
  	private static final Map<String, String> MAP_PREFIX;
  	static {
  			MAP_PREFIX = new HashMap<String, String>();

  	      	// Keys are full type names and values their abbreviations; getInterfaceTypeFromPrefix
  	      	// searches by value to map an abbreviation back to a key of MAP_BW.
  	      	MAP_PREFIX.put("Ethernet","Et");
  	      	MAP_PREFIX.put("FastEthernet", "Fa");
  	      	MAP_PREFIX.put("TenGigabitEthernet", "Te");
  	      	MAP_PREFIX.put("GigabitEthernet", "Gi");
  	    }

    // pattern to retrieve prefix of the interface
    private static final Pattern PATTERN_IF_PREFIX = Pattern.compile("([a-zA-Z\\-_]+).*");

    // pattern to retrieve all interfaces
    private static final Pattern PATTERN_INTERFACE = Pattern.compile("interface (\\S+)");

    // pattern for access vlans
    private static final Pattern PATTERN_INTERFACE_ACCESS_VLAN =
      Pattern.compile("switchport access vlan( add)? (\\d+)");

    // pattern for allowed vlans
    private static final Pattern PATTERN_INTERFACE_ALLOWED_VLAN =
      Pattern.compile("switchport trunk allowed vlan( add)? (none|[\\d,-]+)");

    // pattern for description setting
    private static final Pattern PATTERN_INTERFACE_DESCRIPTION =
      Pattern.compile("description (.*)");

    // pattern for encapsulation setting
    private static final Pattern PATTERN_INTERFACE_MODE_DOT1Q =
            Pattern.compile("encapsulation (\\S+) (\\d+)");

    // pattern for encapsulation setting
    private static final Pattern PATTERN_INTERFACE_ENCAPSULATION =
            Pattern.compile("encapsulation (\\S+)");

    // pattern for ip address
    private static final Pattern PATTERN_INTERFACE_IP_ADDRESS =
      Pattern.compile("ipv4 address (\\S+) (\\S+)");

    // pattern for switchport mode
    private static final Pattern PATTERN_INTERFACE_MODE_TRUNK =
      Pattern.compile("switchport mode trunk");

    // pattern for shutdown command
    private static final Pattern PATTERN_INTERFACE_SHUTDOWN =
      Pattern.compile("shutdown");

    private static final Pattern PATTERN_CHANNELIZED_INTERFACE = Pattern.compile("interface (\\S+):(\\d+)");

    private static final Pattern PATTERN_PORT_ID =
            Pattern.compile("(.*?)(\\d+.*)");

    /**
     * Formatted with an index to give ne0.name, ne1.name and so on; loadParserProperties reads
     * them in order until the first missing index.
     */
    private static final String  PROP_NE_NAME    = "ne%d.name";

    private static final String  PROP_PREFIX    = "ne%d.";

	/**
	 * Compared exactly and case-sensitively with the encapsulation word of a line; "dot1q" is
	 * stored on the interface as "dot1Q".
	 */
	private static final String TOKEN_DOT1Q = "dot1q";
	private static final String TOKEN_PPP = "ppp";
	private static final String TOKEN_HDLC = "hdlc";
	private static final String TOKEN_FR = "fr";

	/**
	 * Read at the end of _parseConf: each name here that no parsed sub-interface uses as its
	 * parent gets an Up, Available interface described as FAKE INTERFACE.
	 */
	private Set<String> fakeInterfaces = new HashSet<String>();
	/**
	 * Replaced at the start of every _parseConf, so interfaceTypeFromName can only answer after a
	 * parse has loaded it.
	 */
	private Map<String, String> ifTypeMap;

    /**
     * When an unconfigured Reserved or Down interface is closed inside the loop, a name containing
     * this text is marked as a bundle member rather than Reserved.
     */
    protected static final String NAME_BUNDLE = "Bundle";

	// extended configuration - used for ethernet trunks (bundle membership)
	private static final Pattern PATTERN_INTERFACE_ETH_TRUNK =
			Pattern.compile("bundle id (\\d+) .*");

    /**
     * Matches a header with a space before the number, such as "interface Bundle-Ether 7"; the
     * stored name keeps that space.
     */
    private static final Pattern PATTERN_INTERFACE_BUNDLE = Pattern.compile("interface (\\S+) (\\d+)");

    
    /**
     * Stored encapsulation values for the one-word encapsulation lines; note the mixed case,
     * "HDLC" and "FR" but "ppp".
     */
    protected static final String ENCAPSULATION_ETHERNET_HDLC = "HDLC";
    protected static final String ENCAPSULATION_ETHERNET_PPP = "ppp";
    protected static final String ENCAPSULATION_ETHERNET_FR = "FR";

    
	/*
	 * parse lines of interface specification
	 */
	private void processInterfaceLine(Interface iface, String line, List<Integer> vlans)
			throws WFException, ParseException {
		// process interface lines
		Matcher m;
		// Only the first pattern that matches is applied, so order matters: the two-word dot1q
		// pattern is tried before the one-word encapsulation pattern, so a line carrying a vlan
		// number goes to the dot1q branch.
		if ((m = Utils.matches(PATTERN_INTERFACE_DESCRIPTION, line)) != null) {
			String desc = Utils.unquote(m.group(1));
			iface.setDescription(desc);
		}
		// check for ip address
		else if ((m = Utils.matches(PATTERN_INTERFACE_IP_ADDRESS, line)) != null) {
			// Only the address is kept; the second group, the mask, is not stored.
			String ip = m.group(1);
			iface.setIpaddr(ip);
		}
		// check for shutdown
		else if ((m = Utils.matches(PATTERN_INTERFACE_SHUTDOWN, line)) != null) {
			// A shut interface counts as Ready and Available, but a bundle member keeps its bundle
			// state.
			iface.setActivationstate("Ready");
			if (!iface.getUsagestate().contains(USAGE_STATE_IN_BUNDLE))
				iface.setUsagestate("Available");
		}
		// check for trunk
		else if ((m = Utils.matches(PATTERN_INTERFACE_MODE_TRUNK, line)) != null) {
			// An explicit "Trunk" state is never downgraded to "TrunkAll", and a bundle member keeps
			// its InBundle state.
			if (!"Trunk".equals(iface.getUsagestate()) && !iface.getUsagestate().contains(USAGE_STATE_IN_BUNDLE))
				iface.setUsagestate("TrunkAll");
		}
		// check for allowed vlan ids
		else if ((m = Utils.matches(PATTERN_INTERFACE_ALLOWED_VLAN, line)) != null) {
			String spec = m.group(2);
		}
		// check for vlan id
		else if ((m = Utils.matches(PATTERN_INTERFACE_ACCESS_VLAN, line)) != null) {
			// The id joins the vlans list that _parseConf creates fresh for each interface; a
			// number too large for int would raise NumberFormatException, which is not caught
			// here.
			String spec = m.group(2);
			if (!iface.getUsagestate().contains(USAGE_STATE_IN_BUNDLE))
				iface.setUsagestate("SubIfPresent");
			iface.setActivationstate("Ready");
			vlans.add(Integer.parseInt(spec));
		}
		// check for encapsulation
		else if ((m = Utils.matches(PATTERN_INTERFACE_MODE_DOT1Q, line)) != null) {
			// The vlan id is set even for an unsupported type, e.g. "encapsulation foo 5" logs the
			// type and still stores vlan "5".
			String encap = m.group(1);
            String vlan = m.group(2);
			if (TOKEN_DOT1Q.equals(encap)) {
				iface.setEncapsulation("dot1Q");
			} else {
				logDebug2(MessageFormat.format("Ignoring unsupported encapsulation type: {0}", encap));
			}
			iface.setVlanid(vlan);
		}
		else if ((m = Utils.matches(PATTERN_INTERFACE_ENCAPSULATION, line)) != null) {
			String encap = m.group(1);
            // Any other single word only gets logged, and the earlier encapsulation value stays.
            if (TOKEN_PPP.equals(encap)) {
                iface.setEncapsulation(ENCAPSULATION_ETHERNET_PPP);
            } else if (TOKEN_HDLC.equals(encap)){
                iface.setEncapsulation(ENCAPSULATION_ETHERNET_HDLC);
            }  else if (TOKEN_FR.equals(encap)){
                iface.setEncapsulation(ENCAPSULATION_ETHERNET_FR);
            }               
            else {
				logDebug2(MessageFormat.format("Ignoring unsupported encapsulation type: {0}", encap));
			}
		}
        else if ((m = Utils.matches(PATTERN_INTERFACE_ETH_TRUNK, line)) != null) {
		    // E.g. "bundle id 7 mode active" sets the state to USAGE_STATE_IN_BUNDLE followed by
		    // ":7". _parseConf then hands the interface to the sub-interface path, and
		    // saveSubInterface reads the id after the colon.
		    String trunkId = m.group(1);
            iface.setUsagestate(USAGE_STATE_IN_BUNDLE + ":" + trunkId);
        }
		else {
			logDebug2(MessageFormat.format("Ignoring non-matching line in interface: {0}", line));
		}
	}

    /**
     * At most one plain interface (iface) or sub-interface (subIface) is open at a time. An
     * "interface" line first closes whatever is open, then falls through to the header check at
     * the bottom of the loop, which opens the new one from that same line.
     */
    @Override
	protected void _parseConf(String conf) throws WFException, SQLException {
		String[] lines;
		Matcher m;
		Interface iface = null;
		Interface subIface = null;
		// Receives only the fake interfaces built at the end.
		List<Interface> ifaces = new ArrayList<Interface>();
		List<Integer> vlans = null;
		// Maps "<parent>.<service vlan>" to the parent name; processSubInterface fills it to
		// detect a repeated service vlan on one parent, and the fake-interface loop checks its
		// values.
		Map<String, String> ifaceVLANs = new HashMap<String, String>();
        List<Interface> subifaces = new ArrayList<Interface>();
		// Tells whether any setting line followed the current header; it is reset each time an
		// interface opens.
		boolean configured = false;

		// processSubInterface overwrites only its own parameter copy, so this local stays empty.
		String serviceVlan = "";

        try {
            // A database failure here stops the parse as a WFException before any line is read.
            ifTypeMap = loadInterfaceTypeMap(ne.getVendor());
        }
        catch (SQLException e) {
            throw new WFException("Failed to load interface type map", e);
        }


        // Splitting on runs of CR and LF drops blank lines and treats CRLF as a single break.
        lines = conf.split("[\r\n]+");

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];

			// Trimming lets indented setting lines match the patterns.
			line = line.trim();

			// interface
			if (iface != null) {
			    // close the current interface when a new interface starts
				if ((m = Utils.matches(PATTERN_INTERFACE, line)) != null) {
                    logDebug2(MessageFormat.format("Closing interface {0}", iface.getName()));
					// An interface with no settings that is still Reserved, or one that is Down,
					// is normalized: bundle names become bundle members, others Reserved unless
					// already Available, and activation becomes Undefined unless it already
					// contains Ready.
					if ((!configured && "Reserved".equals(iface.getUsagestate()))
                            || "Down".equals(iface.getState())) {
                        if (iface.getName().contains(NAME_BUNDLE)) {
                            iface.setUsagestate(USAGE_STATE_IN_BUNDLE);
                        }
                        else if(!iface.getUsagestate().contains("Available")){
                            iface.setUsagestate("Reserved");
                        }
                        if (!iface.getActivationstate().contains("Ready")){
                            iface.setActivationstate("Undefined");
                        }
                    }

                    // A Down interface is replaced by a fresh object carrying only its name, so
                    // parsed description, address and vlans are discarded.
                    if ("Down".equals(iface.getState())) {
                   
                        // clear interface
                        iface = initInterface(iface.getName());
                        iface.setState("Down");
                        iface.setUsagestate("Available");
                        iface.setActivationstate("Ready");
                        vlans.clear();
                    }
                    storeOrUpdateInterfaceAndEC(iface);
                    // Clearing both lets the header check further down open the next interface
                    // from this same line.
                    iface = null;
                    vlans = null;
                    // A channelized name holding ":" closes the open interface but opens none, so
                    // the lines of its block are ignored.
                    if (line.contains(":")){
                        continue;
                    }
                } else {
                    logDebug2(MessageFormat.format("Found interface line: {0}", line));
                    // Marks the open interface as having settings, which changes how it is closed.
                    configured = true;
                    try {
                        processInterfaceLine(iface, line, vlans);
                        // Once a line such as "bundle id 7 mode active" marks a bundle member, the
                        // interface moves to subIface. That same line is then applied again in the
                        // sub-interface block below, which sets the same state. Later lines and
                        // the close go through processSubInterface.
                        if (iface.getUsagestate().contains(USAGE_STATE_IN_BUNDLE)) {
                            subIface = iface;
                            iface = null;
                        }
                    } catch (ParseException e) {
                        throw new WFException(MessageFormat.format("Failed to parse interface setting: {0}", line), e);
                    }
                }
			}

			// Handles both dotted sub-interfaces opened below and bundle members handed over
			// above.
			if(subIface != null) {
				if ((m = Utils.matches(PATTERN_INTERFACE, line)) != null) {
                    // After saving, subIface is cleared so the header check below can open the
                    // next interface from this line.
                    processSubInterface(subIface, configured, serviceVlan, ifaceVLANs);
                    subIface = null;
                } else {
                    logDebug2(MessageFormat.format("Found interface line: {0}", line));
                    configured = true;
                    try {
                        processInterfaceLine(subIface, line, vlans);
                    } catch (ParseException e) {
                        throw new WFException(String.format("Failed to parse interface line '%s': %s",
                                line, e.getMessage()), e);
                    }
                }

			}

			// Only opens when no plain interface is open. A name with a dot after its first
			// character, e.g. "GigabitEthernet0/0/0/1.100", becomes a sub-interface.
			if ((m = Utils.matches(PATTERN_INTERFACE, line)) != null		&&
					iface == null) {
				String ifName = m.group(1);
				logDebug2(MessageFormat.format("Found interface {0}", ifName));
				if (ifName.lastIndexOf(".") > 0) {
				    subIface = initInterface(ifName);
                } else {
                    iface = initInterface(ifName);
                }
				configured = false;
				// Each new interface gets its own vlans list, which processInterfaceLine fills
				// from access-vlan lines.
				vlans = new ArrayList<Integer>();
			} else if ((m = Utils.matches(PATTERN_INTERFACE_BUNDLE, line)) != null		&&
                    iface == null) {
                // Rebuilt with the space, e.g. "Bundle-Ether 7", the form saveSubInterface looks
                // up first.
                String ifName = m.group(1) + " " + m.group(2);
                logDebug2(MessageFormat.format("Found interface {0}", ifName));
                iface = initInterface(ifName);
                configured = false;
                vlans = new ArrayList<Integer>();
            } else {
                // ignore otherwise
                logDebug2(MessageFormat.format("Ignored line: {0}", line));
            }
        }
        // The last interface has no later header to close it. Unlike the close inside the loop, an
        // unconfigured Reserved or Down interface is set to Available and Ready here.
        if(iface != null) {
            logDebug2(MessageFormat.format("Closing interface {0}", iface.getName()));

            // Newly created, and not specifying anything
            if (!configured && "Reserved".equals(iface.getUsagestate()) || "Down".equals(iface.getState())) {
                iface.setUsagestate("Available");
                iface.setActivationstate("Ready");
            }
            if ("Down".equals(iface.getState())) {
                // clear interface
                iface = initInterface(iface.getName());
                iface.setState("Down");
                iface.setUsagestate("Available");
                iface.setActivationstate("Ready");
                vlans.clear();
            }
            storeOrUpdateInterfaceAndEC(iface);
            iface = null;
            vlans = null;
        }

        // The last open sub-interface is saved the same way as one closed by a header.
        if(subIface != null) {
            processSubInterface(subIface, configured, serviceVlan, ifaceVLANs);
        }

        // A fake interface is made only for names no stored sub-interface refers to as its parent.
        for (String ifName : fakeInterfaces) {
            if (!ifaceVLANs.containsValue(ifName)) {
                iface = initInterface(ifName);
                vlans = new ArrayList<Integer>();

                iface.setState("Up");
                iface.setUsagestate("Available");
                iface.setActivationstate("Ready");
                iface.setDescription("FAKE INTERFACE");
                ifaces.add(iface);
            }
        }
	}

	/**
	 * Takes the leading run of letters, '-' and '_' and tries it first as a full type name, then
	 * as an abbreviation. E.g. "GigabitEthernet0/0/0/1" gives "GigabitEthernet", 1000000000;
	 * "Gi0/1" gives "Gi", then GigabitEthernet, 1000000000. Unknown prefixes give null.
	 */
	@Override
	protected Long interfaceBWFromName(String name) {
		Matcher m;

        if ((m = Utils.matches(PATTERN_IF_PREFIX, name)) != null) {
            String prefix = m.group(1);
            if (MAP_BW.containsKey(prefix)) {
                return MAP_BW.get(prefix);
            }
            else if (MAP_BW.containsKey(getInterfaceTypeFromPrefix(prefix))){
            	return MAP_BW.get(getInterfaceTypeFromPrefix(prefix));
            }
            else {
                return null;
            }
        }else {
            return null;
        }
		
	}

	/**
	 * The name must start with the abbreviation, e.g. "TenGigE" gives "TenGigabitEthernet". Returns
	 * empty when none match.
	 */
	protected String getInterfaceTypeFromPrefix(String name) {
			
		String interfaceType = "";
		
		try{
		  	// The four abbreviations differ in their first two letters, so at most one can match
		  	// and iteration order does not change the result.
		  	for (Map.Entry<String, String> entry : MAP_PREFIX.entrySet()) {
		        String prefix = entry.getValue();
		        if(name.startsWith(prefix)){
		            interfaceType = entry.getKey();
		        } 	     		       
		    }
		  
		}catch(Exception ex){
			  // A null name fails in startsWith and is turned into the empty result here.
			  interfaceType = "";
		}
		
		return interfaceType;
		}
	
	/**
	 * Uses the same leading-letters prefix as a key into the vendor map loaded by _parseConf, with
	 * no abbreviation fallback; an unknown prefix or a name that does not match gives "Unknown".
	 */
	@Override
	protected String interfaceTypeFromName(String name) {
        Matcher m;

        if ((m = Utils.matches(PATTERN_IF_PREFIX, name)) != null) {
            String prefix = m.group(1);
            if (ifTypeMap.containsKey(prefix)) {
                return ifTypeMap.get(prefix);
            }
            else {
                return "Unknown";

            }
        }else {
            return "Unknown";
        }
    }

    @Override
    protected void loadParserProperties() {
        super.loadParserProperties();
        String key;
        // The loop stops at the first index whose name key is absent, so a gap in the numbering
        // hides every later entry.
        for (int i = 0 ; parserProperties.containsKey(key=String.format(PROP_NE_NAME, i)) ; i++) {
            String neName = (String) parserProperties.get(key);
            if (Utils.stringEquals(neName, ne.getName())) {
               String prefix = String.format(PROP_PREFIX, i);
            }
        }
    }

    /**
     * Builds an unsaved Slot with no parent, capacity 1 and state Added.
     */
    private ElementComponent initSlotEC(String name, String neId){
    	ElementComponent slot = new ElementComponent();
        slot.setNe_id(neId);
        slot.setParentec_id(null);
        slot.setName(name);
        slot.setDescription(null);
        slot.setState("Added");
        slot.setEctype("Slot");
        slot.setType(null);
        // Keeps only digits and dots, e.g. slot "GigabitEthernet0/0/0" gives component number
        // "000".
        slot.setComponentnumber(getComponentNumber("Slot",name));
        slot.setCapacity(1);

        return slot;
    }
    
    /**
     * Builds an unsaved Port whose parent is the slot's element component id, or none without a
     * slot.
     */
    private ElementComponent initPortEC(String name, String neId, ElementComponent slot){
    	ElementComponent port = new ElementComponent();
        port.setNe_id(neId);
        if(slot != null){
            port.setParentec_id(slot.getElementcomponentid());	
        }
        else{
        	port.setParentec_id(null);	
        }
        port.setName(name);
        port.setDescription(null);
        port.setState("Added");
        port.setEctype("Port");
        port.setType(null);
        // Takes the text after the last '/', e.g. "GigabitEthernet0/0/0/1" gives "1"; a name
        // without '/' gives the whole name.
        port.setComponentnumber(getComponentNumber("Port",name));
        port.setCapacity(1);
        return port;
    }
    
    /**
     * Types other than Slot and Port give "", as does any exception.
     */
    private String getComponentNumber(String type, String name){
        String componentNumber = "";
        try{
        	if("Slot".equals(type)){
                componentNumber = name.replaceAll("[^\\d.]", "");
            }else if("Port".equals(type)){
                componentNumber = name.substring(name.lastIndexOf("/")+1, name.length());
            }
        }catch(Exception ex){
            componentNumber = "";
        }
        return componentNumber;
    }
    
    /**
     * Looks up the port component by interface name within this element. If there is none, it
     * finds or creates the slot named by the text before the last '/', then creates the port under
     * it. The interface is linked to the port through ec_id. Any failure in this part is only
     * logged, and the interface is stored either way.
     */
    private void storeOrUpdateInterfaceAndEC(Interface iface) throws SQLException, WFException{
        try {
            ElementComponent[] ports;
            String whereClause = "ne_id = '" + iface.getNe_id() + "'";
            ports = ElementComponent.findByName(con, iface.getName(), whereClause);
            ElementComponent slot = null, port = null;
            if (ports == null) {
                String slotName = getSlotName(iface.getName());
            	if(!"".equals(slotName)){
                    ElementComponent[] slots = ElementComponent.findByName(con, slotName, whereClause);
                    if(slots == null){
                        slot = initSlotEC(slotName, iface.getNe_id());
                        // The slot is stored before the port is built, because initPortEC reads
                        // the slot's id as the port's parent.
                        slot.store(con);
                    }
                    else{
                        slot = slots[0];
                    }
                }
                port = initPortEC(iface.getName(), iface.getNe_id(), slot);
                port.store(con);
            }
            else{
                if (ports.length > 1) {
                    // Thrown inside the try, so it ends up as the logged warning below, and the
                    // interface is stored without an ec_id.
                    throw new WFException ("Multiple element components for the same port " + iface.getName());
                } else {
                    port = ports[0];
                }
            }
            iface.setEc_id(port.getElementcomponentid());
        } catch(Exception ex){
            logWarn("Exception inside storeOrUpdateInterfaceAndEC(): " + ex);
        }
        storeOrUpdateInterface(iface);
    }

    /**
     * E.g. "GigabitEthernet0/0/0/1" gives "GigabitEthernet0/0/0"; a name without '/' gives "", and
     * then no slot is used.
     */
    private String getSlotName(String ifaceName){
        String slotName = "";

        try {
            if (ifaceName.contains("/")){
                slotName = ifaceName.substring(0, ifaceName.lastIndexOf("/"));
            }
        }catch(Exception ex){
            slotName = "";
        }
        return slotName;
    }

    /**
     * Used to save a sub-interface and, if a customer vlan is present, its customer sub-sub-interface
     */
    private void saveSubInterface(Interface subIface, String ne_id) throws SQLException, WFException {
    	boolean changing = false;
        boolean changeAllowed = true;

        boolean customerVlanFound = false;
        String customerVlan = "";
        // On entry a non-empty ifindex is read as the customer vlan; further down it is
        // overwritten with the text after the last dot of the name.
        if(subIface.getIfindex() != null && !"".equals(subIface.getIfindex())){
            customerVlanFound = true;
            customerVlan = subIface.getIfindex();
        }

        String ifName = subIface.getName();
        // Names containing NULL are saved as Reserved with Undefined activation.
        if(ifName.contains("NULL")){

            subIface.setActivationstate("Undefined");
            subIface.setUsagestate("Reserved");
        }
        String parentIfName = "";
        // A bundle member's parent comes from its trunk id, not from its name, so no dotted parent
        // name is taken.
        if (!subIface.getUsagestate().contains(USAGE_STATE_IN_BUNDLE)) {
             parentIfName = ifName.substring(0, ifName.lastIndexOf("."));
        }
        String effectiveSubIfName = "";
        // The stored name follows the encapsulation vlan, e.g. "GigabitEthernet0/0/0/1.50" with
        // "encapsulation dot1q 100" becomes "GigabitEthernet0/0/0/1.100".
        if(subIface.getVlanid() != null && !"".equals(subIface.getVlanid())){
            effectiveSubIfName = parentIfName + "." + subIface.getVlanid();
            subIface.setName(effectiveSubIfName);
        }else{
            effectiveSubIfName = ifName;
        }


        // Taken from the name as parsed, before any rename, so the example above gets ifindex
        // "50".
        String ifIndex = ifName.substring(ifName.lastIndexOf(".") + 1);
        subIface.setIfindex(ifIndex);

        if (subIface.getUsagestate().contains(USAGE_STATE_IN_BUNDLE)) {
            // Example: "InBundle:7" gives trunk id "7", and the parent is looked up as
            // "Bundle-Ether 7", the name the bundle is stored under.
            String trunkId = subIface.getUsagestate().substring(subIface.getUsagestate().lastIndexOf(":") + 1);
            String trunkName = "Bundle-Ether " + trunkId;
            // The ":<id>" suffix is dropped once the trunk id has been read, so the stored state
            // is the bare bundle value.
            subIface.setUsagestate(USAGE_STATE_IN_BUNDLE);
            subIface.setParentif(getTpIdFromIfName(trunkName, ne_id));
            // "interface Bundle-Ether7" is stored without the space.
            if ("".equals(subIface.getParentif())) {
                subIface.setParentif(getTpIdFromIfName(trunkName.replace(" ", ""), ne_id));
            }
        }
        else {
            // Gives "" when the parent is not yet in the inventory.
            subIface.setParentif(getTpIdFromIfName(parentIfName, ne_id));
        }
        
        subIface.setSubtype("VPWS-PortVlan");

        Interface oldSubIface = findExistingInterface(subIface);

        subIface.setNnmi_id(generateNnmiId(effectiveSubIfName, subIface.getVlanid(), ""));

        // If the usage state differs from the stored one, isUsageStateChangeAllowed decides. A
        // refused change keeps the stored record and marks it Failed, unless its activation is
        // Undefined.
        if(oldSubIface != null){
            changing = (!oldSubIface.getUsagestate().equals(subIface.getUsagestate()));
            if(changing)
                changeAllowed = isUsageStateChangeAllowed(oldSubIface, subIface);
            if(changing && !changeAllowed){
                if(!changeAllowed) {
                    subIface = oldSubIface;
                    if(!"Undefined".equals(subIface.getActivationstate())){
                        subIface.setActivationstate("Failed");
                        subIface.update(con);
                    }
                }

            }
            else{
                storeOrUpdateInterface(subIface);
                // The parent is then marked dot1Q and, unless it is Trunk, SubIfPresent.
                updateParentIf(getTpIdFromIfName(parentIfName, ne_id));
            }



            // Children are removed if isLegacySubIf says so, or if the state moves from Trunk to
            // TrunkAll.
            Interface[] subIfs = Interface.findByParentif(con, subIface.getTerminationpointid());
            if (subIfs != null) {
                for(Interface subIf: subIfs){
                    if(isLegacySubIf(subIf)
                            || ("Trunk".equals(oldSubIface.getUsagestate()) &&
                            "TrunkAll".equals(subIface.getUsagestate()))){
                        subIf.delete(con);
                    }
                }
            }
        }
        else{
            storeOrUpdateInterface(subIface);
            updateParentIf(getTpIdFromIfName(parentIfName, ne_id));
        }

        // The child is named "<effective name>:<customer vlan>", e.g.
        // "GigabitEthernet0/0/0/1.100:200". Its parent is looked up by the effective name, so the
        // sub-interface above must be stored first.
        if(customerVlanFound){
            String effectiveSubSubIfName = effectiveSubIfName + ":" + customerVlan;
            Interface subSubIface = initInterface(effectiveSubSubIfName);
            subSubIface.setParentif(getTpIdFromIfName(effectiveSubIfName, ne_id));
            subSubIface.setVlanid(customerVlan);
            Interface oldSubSubIface = findExistingInterface(subSubIface);
            // For the example above this gives nnmi_id "1:00/00/00/01.0100:0200".
            subSubIface.setNnmi_id(generateNnmiId(effectiveSubSubIfName, subIface.getVlanid(), subSubIface.getVlanid()));

            if(oldSubSubIface != null){
                changing = (!oldSubSubIface.getUsagestate().equals(subSubIface.getUsagestate()));

                if(changing)
                    changeAllowed = isUsageStateChangeAllowed(oldSubSubIface, subSubIface);
                
                if(changing && !changeAllowed){
                    if(!changeAllowed) {
                        subSubIface = oldSubSubIface;
                        if(!"Undefined".equals(subSubIface.getActivationstate())){
                            subSubIface.setActivationstate("Failed");
                            subSubIface.update(con);
                        }
                    }
                    
                }
                else{
                	storeOrUpdateInterface(subSubIface);
                }

            }
            else{
                storeOrUpdateInterface(subSubIface);
            }
            // Recorded whether or not the change was allowed.
            discovered.add(subSubIface.getPrimaryKey());
        }

    }

    /**
     * This is true only when the key currently maps to exactly this value.
     */
    private boolean isInMap(Map<String, String> map, String key, String value){
        boolean found = false;
        Set<Map.Entry<String, String>> set = map.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, String> mentry = iterator.next();
            // Every entry is visited and a match is kept, so this equals comparing map.get(key)
            // with value for a HashMap.
            if(key.equals(mentry.getKey()) && value.equals(mentry.getValue())){
                found = true;
            }
        }
        return found;
    }

    // doubles single quotes so the value can be embedded in a quoted where clause literal
    private static String escapeSql(String value){
        // E.g. "a'b" becomes "a''b"; a null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the first matching termination point id, or "" when none is found or any exception
     * occurs, so callers test for "" rather than null.
     */
    private String getTpIdFromIfName(String ifName, String ne_id){
        try {
            String whereClause = "CRModel#TerminationPoint.Name='" + escapeSql(ifName) + "' AND CRModel#TerminationPoint.Ne_id='" + escapeSql(ne_id) + "' ";
            Interface[] parent = Interface.findAll(con, whereClause);
            if (parent == null) {
                return "";
            }
            else {
                return parent[0].getTerminationpointid();
            }
        }catch(Exception e){
            logWarn("Error trying to get tpid of interface " + ifName);

            return "";
        }
    }

    /**
     * Writes the parent only when its encapsulation or usage state actually changed. When the
     * lookup returns null nothing happens, and SQL errors are only logged.
     */
    private void updateParentIf(String parentIfId){
        boolean update = false;
        try {
            Interface parentIf = Interface.findByPrimaryKey(con, parentIfId);

            if(parentIf != null){
                if(!"dot1Q".equals(parentIf.getEncapsulation())){
                    parentIf.setEncapsulation("dot1Q");
                    update = true;
                }
                if(!"Trunk".equals(parentIf.getUsagestate())){
                    parentIf.setUsagestate("SubIfPresent");
                    update = true;
                }
                if(update)
                    parentIf.update(con);
            }

        }catch(SQLException sqlex){
            logWarn("Exception while trying to update parent if " + sqlex);
        }
    }

    // builds "<0|1>:<slot/port parts padded to 2 digits>[.<vlan padded to 4>[:<customer vlan padded to 4>]]"
    private String generateNnmiId(String ifName, String vlanId, String customerVlan){
    	String nnmi_id = "";
        boolean isVlan = false;
        try{
            // Names containing these words use the name itself as nnmi_id.
            if(!ifName.contains("Eth-Trunk") && !ifName.contains("NULL") && !ifName.contains("Loopback") && !ifName.contains("LoopBack")){
                if(vlanId != null && !"".equals(vlanId)){
                    // "1:" marks an id with a vlan and "0:" one without.
                    nnmi_id = "1:";
                    isVlan = true;
                }
                else{
                    nnmi_id = "0:";
                }

                Matcher m = null;
                String interfaceNoPrefix = "";
                if ((m = Utils.matches(PATTERN_IF_PREFIX, ifName)) != null) {
                    String interfacePrefix = m.group(1);
                    // Strips the leading letters, e.g. "GigabitEthernet0/0/0/1.100" gives
                    // "0/0/0/1.100".
                    interfaceNoPrefix = ifName.replace(interfacePrefix, "");
                }


                String interfaceName = "";
                // The text after the last dot is dropped; the check is greater than zero, so a dot
                // at the very start is kept.
                if(interfaceNoPrefix.lastIndexOf(".") > 0){
                    interfaceName = interfaceNoPrefix.substring(0,interfaceNoPrefix.lastIndexOf("."));
                }
                else{
                    interfaceName = interfaceNoPrefix;
                }

                // E.g. "0/0/0/1" gives "00/00/00/01", and with vlan "100" the full id is
                // "1:00/00/00/01.0100".
                String[] parts = interfaceName.split("/"); // each element is text between slashes
                int count = 0;
                for(String part: parts) {
                    if(count > 0)
                        nnmi_id += "/";
                    // Parts of one character get a leading zero and longer parts are unchanged; an
                    // empty part between two slashes becomes "0".
                    if(part.length() < 2){
                        nnmi_id += "0" + part;
                    }
                    else{
                        nnmi_id += part; 
                    }

                    count++;
                }


                if(isVlan){
                    nnmi_id += ".";
                    // Pads to four digits, e.g. "100" gives "0100"; a vlan already four or more
                    // characters long is appended unpadded.
                    int zerosNeeded = 4 - vlanId.length();
                    for(int i = 0; i < zerosNeeded; i++){
                        nnmi_id += "0";
                    }
                    nnmi_id += vlanId;

                    if(customerVlan != null && !"".equals(customerVlan)){
                        nnmi_id += ":";
                        zerosNeeded = 4 - customerVlan.length();
                        for(int i = 0; i < zerosNeeded; i++){
                            nnmi_id += "0";
                        }
                        nnmi_id += customerVlan;
                    }
                }
            }
            else{
                nnmi_id = ifName;
            }

        }catch(Exception e){
            logWarn("Could not generate nnmi_id for interface " + ifName + ". Exception: " + e);
            // Any failure gives an empty nnmi_id, and the sub-interface is still stored.
            nnmi_id = "";
        }
        return nnmi_id;
    }

    
    /**
     * Applies the closing rules, then saves only if this parent has not already used the same
     * service vlan in this parse.
     */
    private void processSubInterface(Interface subIface, boolean configured, String serviceVlan, Map<String, String> ifaceVLANs) throws SQLException, WFException {
        // Newly created, and not specifying anything
        if ((!configured && "Reserved".equals(subIface.getUsagestate()))
                || "Down".equals(subIface.getState())) {
            subIface.setUsagestate("Available");
            subIface.setActivationstate("Ready");
        }

        // A Down sub-interface is rebuilt from its name alone, so its parsed vlan and
        // encapsulation are dropped before saving.
        if ("Down".equals(subIface.getState())) {
            // clear interface
            subIface = initInterface(subIface.getName());
            subIface.setState("Down");
            subIface.setUsagestate("Available");
            subIface.setActivationstate("Ready");
        }

        boolean addSubIface = true;
        String errorMessage = "";
        String ifName = subIface.getName();
        String parentIfName = "";
        if (!subIface.getUsagestate().contains(USAGE_STATE_IN_BUNDLE)) {
            parentIfName = ifName.substring(0, ifName.lastIndexOf("."));
        }
        serviceVlan  = subIface.getVlanid();
        // The text "null" is treated like an absent vlan, and such a sub-interface is saved
        // without a duplicate check.
        if(serviceVlan != null && !"".equals(serviceVlan) && !"null".equals(serviceVlan)){
            // remember the service vlan of the parent interface, one entry per sub-interface name
            // it gives, e.g. "GigabitEthernet0/0/0/1.100"
            if (!isInMap(ifaceVLANs, parentIfName + "." + serviceVlan, parentIfName)) {
                // E.g. two blocks on GigabitEthernet0/0/0/1 that both carry "encapsulation dot1q
                // 100": the first adds the key "GigabitEthernet0/0/0/1.100", and the second finds
                // it, so it is logged and not saved.
                ifaceVLANs.put(parentIfName + "." + serviceVlan, parentIfName);
            } else { // invalid service vlan
                addSubIface = false;
                errorMessage = "Service vlan " + serviceVlan + " already exists for parent interface " + parentIfName + ". Ignoring...";
            }
        }
        if (addSubIface) {
            saveSubInterface(subIface, subIface.getNe_id());
        } else {
            logWarn(errorMessage);
        }
        subIface = null;
    }
}
