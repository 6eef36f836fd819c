/*
 * Parses a Huawei NE40E configuration dump into Interface and ElementComponent records in the
 * inventory database. _parseConf walks the lines as a small state machine: an "interface" line
 * opens a main interface or a sub-interface (a dot in the name decides which), each body line is
 * applied through parseInterfaceLine, and a "#" line closes the block and files it in one of three
 * lists. The lists are saved in a fixed order: plain interfaces, then bundle members, then
 * sub-interfaces. This order lets later name lookups find trunks and parents already stored. Each
 * saved primary key goes into discovered, and checkFailed then marks, deletes or prunes the NE's
 * interfaces that were not seen in this run.
 */
package com.hp.ov.activator.vpn.parser.Huawei;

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

public class HuaweiNE40EConfParser extends BaseConfParser {
	private static final Pattern PATTERN_IF_PARTS        = Pattern.compile("([a-zA-Z\\-_]+)(\\d+)\\/(\\d+)");
	/**
	 * Captures the leading letters, hyphens and underscores of a name, e.g. "Eth-Trunk" from
	 * "Eth-Trunk3" or "GigabitEthernet" from "GigabitEthernet1/0/1"; bandwidth, type and nnmi_id
	 * all use this prefix.
	 */
	private static final Pattern PATTERN_IF_PREFIX       = Pattern.compile("([a-zA-Z\\-_]+).*");
	/**
	 * Opens an interface block; the name runs up to the first whitespace.
	 */
	private static final Pattern PATTERN_INTERFACE       = Pattern.compile("interface (\\S+)");
	private static final Pattern PATTERN_INTERFACE_MTU   = Pattern.compile("mtu (\\d+)");
	private static final Pattern PATTERN_INTERFACE_E_TRUNK   = Pattern.compile("e-trunk (\\d+)");
	private static final Pattern PATTERN_INTERFACE_ETH_TRUNK   = Pattern.compile("eth-trunk (\\d+)");
	private static final Pattern PATTERN_INTERFACE_DESCRIPTION = Pattern.compile("description (.+)");
	private static final Pattern PATTERN_INTERFACE_IP_ADDR = Pattern.compile("ip address (\\S+) (\\S+)");
	private static final Pattern PATTERN_INTERFACE_LINK_TYPE = Pattern.compile("port link-type (\\S+)");
	private static final Pattern PATTERN_INTERFACE_SPEED = Pattern.compile("speed (\\d+)");
	private static final Pattern PATTERN_INTERFACE_DUPLEX = Pattern.compile("duplex (\\.+)");
		
	private static final Pattern PATTERN_CHANNELIZED_INTERFACE = Pattern.compile("interface (\\S+):(\\d+)");
	
	private static final Pattern PATTERN_VLAN_TYPE_DOT1Q       = Pattern.compile("vlan-type dot1q (\\d+)");
	/**
	 * pe-vid becomes the sub-interface VLAN, while ce-vid is parked in ifindex until
	 * saveSubInterface turns it into a sub-sub-interface.
	 */
	private static final Pattern PATTERN_VLAN_QINQ_TERMINATION = Pattern.compile("qinq termination pe-vid (\\d+) ce-vid (\\d+)");
	private static final String  TOKEN_DOT1Q_TUNNEL            = "dot1q-tunnel";
	/**
	 * A line holding only this closes the current interface block.
	 */
	private static final String  TOKEN_HASH                    = "#";
	private static final String  TOKEN_NO_SHUTDOWN             = "no shutdown";
	private static final String  TOKEN_SHUTDOWN                = "shutdown";
	private static final String  TOKEN_UNDO_SHUTDOWN                = "undo shutdown";
	private static final String TOKEN_TRUNK = "trunk";
	
	/**
	 * A description containing this gives the interface the EoFTTC access usage state.
	 */
	private static final String TOKEN_EoFTTC = "t=NGACL";
	
	/**
	 * Bandwidth in bits per second, keyed by the name prefix that PATTERN_IF_PREFIX captures.
	 */
	private static final Map<String,Long> MAP_BW;
	/**
	 * Vendor type names keyed by name prefix; filled at the start of _parseConf.
	 */
	private Map<String, String> ifTypeMap;
    /**
     * Primary keys of the interfaces stored in this run; checkFailed treats anything absent as no
     * longer present on the device.
     */
    private Set<String> discovered = new HashSet<>();

	static {
		MAP_BW = new HashMap<String,Long>();
		MAP_BW.put("Ethernet", 10000000L);
		MAP_BW.put("FastEthernet", 100000000L);
		MAP_BW.put("Ethernet 100", 100000000L);
		MAP_BW.put("Gigabit", 1000000000L);
		MAP_BW.put("TenGigabitEthernet", 10000000000L);
		MAP_BW.put("GigabitEthernet", 1000000000L);
		MAP_BW.put("Serial", 1000000L);
	}
				
	private void bundleInterface(Interface iface, Interface parent) throws SQLException {
		iface.setParentif(parent.getTerminationpointid());
		iface.setBundlekey(parent.getBundlekey());
		iface.setBundleid(parent.getBundleid());
		iface.update(con);
		if (parent.getUsagestate() == null) {
			parent.setUsagestate(iface.getUsagestate());
			if (isTrunk(parent) && "Undefined".equals(parent.getActivationstate())) {
				parent.setActivationstate("Ready");
			}
			parent.update(con);
		}
	}
	
	/**
	 * Applies one trimmed body line to iface. The shutdown tokens only set the state. Other lines
	 * are tried against the patterns in order and the first match wins, so a line fitting two
	 * patterns takes the earlier branch.
	 */
	private void parseInterfaceLine(String line, Interface iface) throws ParseException, SQLException {
		Matcher m = null;
		if (TOKEN_SHUTDOWN.equals(line)) {
			iface.setState("Down");
		} else if (TOKEN_NO_SHUTDOWN.equals(line) || TOKEN_UNDO_SHUTDOWN.equals(line)) {
			iface.setState("Up");
		} else {
			// This runs before any pattern is tried, so every line other than the shutdown tokens,
			// even an ignored one, turns a free interface into a Reserved one.
			if ("Available".equals(iface.getUsagestate())) {
				iface.setUsagestate("Reserved");
				iface.setActivationstate("Undefined");
			}
			if ((m = Utils.matches(PATTERN_INTERFACE_IP_ADDR, line)) != null) {
				String ipAddr = m.group(1);
				iface.setIpaddr(ipAddr);
			} else if ((m = Utils.matches(PATTERN_INTERFACE_LINK_TYPE, line)) != null) {
				String type = m.group(1);
				// A trunk link type becomes TrunkAll with Ready activation, but an interface
				// already marked Trunk keeps that state.
				if (TOKEN_TRUNK.equals(type) && !"Trunk".equals(iface.getUsagestate())) {
                    iface.setUsagestate("TrunkAll");
    				iface.setActivationstate("Ready");
				} else if (TOKEN_DOT1Q_TUNNEL.equals(type)) {
					iface.setEncapsulation("dot1Q");
				}
            } else if ((m = Utils.matches(PATTERN_VLAN_TYPE_DOT1Q, line)) != null) {
                String vlan = m.group(1);
                iface.setEncapsulation("dot1Q");
                iface.setVlanid(vlan);
			} else if ((m = Utils.matches(PATTERN_INTERFACE_ETH_TRUNK, line)) != null) {
				String trunkId = m.group(1);
				// The trunk number rides in the usage state, e.g. "eth-trunk 3" gives
				// "InBundle:3". _parseConf uses the prefix to route the interface to the bundle
				// list, and saveInterface splits the number off.
				iface.setUsagestate("InBundle:" + trunkId);
			} else if ((m = Utils.matches(PATTERN_VLAN_QINQ_TERMINATION, line)) != null) {
               	String serviceVlan = m.group(1);
               	String customerVlan = m.group(2);

               	iface.setEncapsulation("dot1Q");
               	iface.setVlanid(serviceVlan);
				// ifindex holds the customer VLAN only until saveSubInterface reads it and then
				// overwrites ifindex.
				iface.setIfindex(customerVlan);
			} else if ((m = Utils.matches(PATTERN_INTERFACE_DESCRIPTION, line)) != null) {
				String description = m.group(1);
				iface.setDescription(description);
				if (description.contains(TOKEN_EoFTTC)) {
					iface.setUsagestate(USAGE_STATE_EO_FTTC_ACCESS);
				}
			} else if ((m = Utils.matches(PATTERN_INTERFACE_SPEED, line)) != null) {
				String spec = m.group(1);
				int speed = Integer.parseInt(spec);
				// Speed is given in megabits, e.g. "speed 100" stores "100000000".
				iface.setBandwidth(String.valueOf(speed*1000000));
			} else {
				logDebug2("Ignored interface line: " + line);
			}
		}
	}

	/**
	 * Normalises a main interface's usage state and resolves its bundle parent and nnmi_id. It
	 * then stores the interface, unless the change of usage state against the stored record is
	 * refused, in which case the stored record is kept.
	 */
	private void saveInterface(Interface iface, String ne_id) throws SQLException, WFException {
		boolean changing = false;
		boolean changeAllowed = true;
		Interface oldIface = findExistingInterface(iface);
		String ifName = iface.getName();
		if (ifName.contains("Eth-Trunk")) {
			iface.setUsagestate("Trunk");
		}
		if(ifName.contains("NULL")){
			iface.setActivationstate("Undefined"); 
			iface.setUsagestate("Reserved");
		}
		String usageState = iface.getUsagestate(); 
		if (usageState.contains("InBundle")){
			// For "InBundle:3" this takes "3" and looks up "Eth-Trunk3" on the same NE; the parent
			// id is empty if that trunk is not stored.
			String trunkId = usageState.substring(usageState.lastIndexOf(":") + 1);
			String trunkName = "Eth-Trunk" + trunkId;
			iface.setUsagestate("InBundle");
			iface.setParentif(getTpIdFromIfName(trunkName,ne_id));
		}
		iface.setNnmi_id(generateNnmiId(ifName, "", ""));
		if (oldIface != null) {
			changing = !oldIface.getUsagestate().equals(iface.getUsagestate());
			if (changing) {
				changeAllowed = isUsageStateChangeAllowed(oldIface, iface);
			}
            // On a refused change the new values are dropped and the stored record is set to
            // Failed, unless its activation is Undefined.
            if (changing && !changeAllowed) {
				if (!changeAllowed) {
            		iface = oldIface;
					if(!"Undefined".equals(iface.getActivationstate())){
						iface.setActivationstate("Failed");
						iface.update(con);
					}
				}
			} else {
                storeOrUpdateInterfaceAndEC(iface);
			}
			Interface[] subIfs = Interface.findByParentif(con, iface.getTerminationpointid());
			if (subIfs != null) {
				for (Interface subIf: subIfs) {
					// Legacy children are always removed; all children are removed when a Trunk
					// becomes TrunkAll, a change isUsageStateChangeAllowed lets through.
					if (isLegacySubIf(subIf) || ("Trunk".equals(oldIface.getUsagestate()) && "TrunkAll".equals(iface.getUsagestate()))) {
						subIf.delete(con);
					}
				}
			}
        } else {
            storeOrUpdateInterfaceAndEC(iface);
		}
	}

    private ElementComponent initSlotEC(String name, String neId) {
		ElementComponent slot = new ElementComponent();
        slot.setNe_id(neId);
		slot.setParentec_id(null);
		slot.setName(name);
		slot.setDescription(null);
		slot.setState("Added");
		slot.setEctype("Slot");
		slot.setType(null);
		// E.g. slot "GigabitEthernet1" gets component number "1".
		slot.setComponentnumber(getComponentNumber("Slot",name));
		slot.setCapacity(1);
		return slot;
	}

	private ElementComponent initPortEC(String name, String neId, ElementComponent slot) {
		ElementComponent port = new ElementComponent();
        port.setNe_id(neId);
		if (slot != null) {
			port.setParentec_id(slot.getElementcomponentid());
		} else {
			port.setParentec_id(null);
		}
		port.setName(name);
		port.setDescription(null);
		port.setState("Added");
		port.setEctype("Port");
		port.setType(null);
		// E.g. port "GigabitEthernet1/0/1" gets "1", the text after the last slash.
		port.setComponentnumber(getComponentNumber("Port",name));
		port.setCapacity(1);
		return port;
	}

	/**
	 * Makes sure a Port element component with the interface name exists on this NE, creating its
	 * slot when needed. ec_id is set from the found or newly created port. Element component errors
	 * are only logged, so the interface is still stored.
	 */
	private void storeOrUpdateInterfaceAndEC(Interface iface) throws SQLException, WFException {
		try {
			// Look for the port
			String whereClause = "ne_id = '" + escapeSql(iface.getNe_id()) + "'";
			ElementComponent[] ports = ElementComponent.findByName(con, iface.getName(), whereClause);
			if (ports == null) {
				// Port was not found, create the port and, if missing, the slot in the EC database
				ElementComponent slot = null;
				ElementComponent port = null;
	
				String slotName = getSlotName(iface.getName());
	
				// A name without a slash has no slot, so the port is stored with no parent
				// component.
				if (!"".equals(slotName)) {
					// Check if slot exists in DB
					ElementComponent[] slots = ElementComponent.findByName(con, slotName, whereClause);
					if (slots == null) {
						// Slot was not found, create the slot in the DB 
						slot = initSlotEC(slotName, iface.getNe_id());
						slot.store(con);
					} else { 
						slot = slots[0];
					} 
				} 
		
				port = initPortEC(iface.getName(), iface.getNe_id(), slot); 
				port.store(con); 
				iface.setEc_id(port.getElementcomponentid());
			} else {
				iface.setEc_id(ports[0].getElementcomponentid());
			}
		} catch (Exception ex) {
			logWarn("Exception inside storeOrUpdateInterfaceAndEC(): " + ex);
		}
 
		storeOrUpdateInterface(iface);
	}

	// Doubles single quotes so a value can be embedded in a quoted where clause literal
	private String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns the name up to the first slash, e.g. "GigabitEthernet1" for "GigabitEthernet1/0/1",
	 * or an empty string when there is no slash.
	 */
	private String getSlotName(String ifaceName) { 
        String slotName = "";
        try {
            if (ifaceName.contains("/")) {
                slotName = ifaceName.substring(0, ifaceName.indexOf("/"));
            }
        } catch (Exception ex) { } 
        return slotName;
	}

	private String getComponentNumber(String type, String name) { 
        String componentNumber = "";
        try {
            if ("Slot".equals(type)) {
				// Keeps only digits and dots, so "GigabitEthernet1" gives "1".
				componentNumber = name.replaceAll("[^\\d.]", "");
            } else if ("Port".equals(type)) {
				componentNumber = name.substring(name.lastIndexOf("/") + 1, name.length());
            } 
        } catch (Exception ex) { } 
        return componentNumber;
	}
 
	/**
	 * Saves one sub-interface under its parent and renames it to parent.VLAN when a VLAN was
	 * configured. When a customer VLAN was parsed, it also saves a sub-sub-interface beneath it.
	 */
	private void saveSubInterface(Interface subIface, String ne_id) throws SQLException, WFException { 
		boolean changing = false;
		boolean changeAllowed = true;
		boolean customerVlanFound = false;
		String customerVlan = "";
		// The customer VLAN must be read from ifindex here, before ifindex is overwritten with the
		// name suffix.
		if (subIface.getIfindex() != null && !"".equals(subIface.getIfindex())) {
			customerVlanFound = true;
			customerVlan = subIface.getIfindex();
		}
		String ifName = subIface.getName();
		if(ifName.contains("NULL")){
			subIface.setActivationstate("Undefined"); 
			subIface.setUsagestate("Reserved");
		} 
		String parentIfName = ifName.substring(0, ifName.lastIndexOf("."));
		String effectiveSubIfName = "";
		// E.g. "GigabitEthernet1/0/1.5" with "vlan-type dot1q 100" is renamed
		// "GigabitEthernet1/0/1.100" and keeps "5" as its ifindex.
		if (subIface.getVlanid() != null && !"".equals(subIface.getVlanid())) {
			effectiveSubIfName = parentIfName + "." + subIface.getVlanid();
			subIface.setName(effectiveSubIfName);
		} else {
			effectiveSubIfName = ifName;
		}

		String ifIndex = ifName.substring(ifName.lastIndexOf(".") + 1);
		subIface.setIfindex(ifIndex);
		// The parent is found by name, which works because main interfaces are saved before
		// sub-interfaces.
		subIface.setParentif(getTpIdFromIfName(parentIfName,ne_id));
		subIface.setSubtype("VPWS-PortVlan");
		Interface oldSubIface = findExistingInterface(subIface); 
		subIface.setNnmi_id(generateNnmiId(effectiveSubIfName, subIface.getVlanid(), "")); 
		if (oldSubIface != null) { 
			changing = !oldSubIface.getUsagestate().equals(subIface.getUsagestate());
			if (changing) {
				changeAllowed = isUsageStateChangeAllowed(oldSubIface, subIface);
			}
            if (changing && !changeAllowed) {
				if (!changeAllowed) {
            		subIface = oldSubIface;
					if(!"Undefined".equals(subIface.getActivationstate())){
						subIface.setActivationstate("Failed");
						subIface.update(con);
					} 
				}
			} else {
				storeOrUpdateInterface(subIface);
				// Marks the parent as carrying sub-interfaces once this one is stored.
				updateParentIf(getTpIdFromIfName(parentIfName, ne_id));
			}
			Interface[] subIfs = Interface.findByParentif(con, subIface.getTerminationpointid());
			if (subIfs != null) {
				for (Interface subIf: subIfs) {
					if (isLegacySubIf(subIf) || ("Trunk".equals(oldSubIface.getUsagestate()) && "TrunkAll".equals(subIface.getUsagestate()))) {
						subIf.delete(con);
					}
				}
			}
        } else {
            storeOrUpdateInterface(subIface);
			updateParentIf(getTpIdFromIfName(parentIfName, ne_id));
		} 
		if (customerVlanFound) { 
			// Add the subsubinterface
			String effectiveSubSubIfName = effectiveSubIfName + ":" + customerVlan;
			Interface subSubIface = initInterface(effectiveSubSubIfName);
			subSubIface.setParentif(getTpIdFromIfName(effectiveSubIfName, ne_id));
			subSubIface.setVlanid(customerVlan);

			Interface oldSubSubIface = findExistingInterface(subSubIface);
			subSubIface.setNnmi_id(generateNnmiId(effectiveSubSubIfName, subIface.getVlanid(), subSubIface.getVlanid()));
			if (oldSubSubIface != null) {
				changing = !oldSubSubIface.getUsagestate().equals(subSubIface.getUsagestate());
				if (changing) {
					changeAllowed = isUsageStateChangeAllowed(oldSubSubIface, subSubIface);
				}
	            if (changing && !changeAllowed) {
					if (!changeAllowed) {
		        		subSubIface = oldSubSubIface;
						if(!"Undefined".equals(subSubIface.getActivationstate())){
							subSubIface.setActivationstate("Failed");
							subSubIface.update(con);
						}
					}
				} else {
					storeOrUpdateInterface(subSubIface);		
				}
	        } else { 
				storeOrUpdateInterface(subSubIface);		
			} 
	        // _parseConf records only the sub-interface itself, so this entry keeps checkFailed
	        // from treating the sub-sub-interface as unseen.
	        discovered.add(subSubIface.getPrimaryKey());
		}

	}
 
	/**
	 * Trunk, null and loopback names are kept as they are. Other names become "0:", or "1:" for a
	 * VLAN, plus the slash-separated numbers padded to two digits, then the VLANs padded to four.
	 * E.g. "GigabitEthernet1/0/1.100" with VLAN "100" and customer VLAN "20" gives
	 * "1:01/00/01.0100:0020", and "GigabitEthernet1/0/1" gives "0:01/00/01". Any failure yields an
	 * empty string.
	 */
	private String generateNnmiId(String ifName, String vlanId, String customerVlan) {
		String nnmi_id = "";
		boolean isVlan = false;
		try {
			// Trunk, null and loopback interfaces keep their name
			if(ifName.contains("Eth-Trunk") || ifName.contains("NULL") || ifName.contains("Loopback") || ifName.contains("LoopBack")){
				nnmi_id = ifName;
			} else {
			 	// Check interface or vlan
				if ( vlanId != null && !"".equals(vlanId) ) {
					nnmi_id = "1:";
					isVlan = true;
				} else {
					nnmi_id = "0:";
				}	
				Matcher m = null;
				String interfaceNoPrefix = "";
				// Remove prefix
				if ((m = Utils.matches(PATTERN_IF_PREFIX, ifName)) != null) {
					String interfacePrefix = m.group(1);
					interfaceNoPrefix = ifName.replace(interfacePrefix,"");
				}
				String interfaceName = "";
				// Remove vlan
				if (interfaceNoPrefix.lastIndexOf(".") > 0) {
					interfaceName = interfaceNoPrefix.substring(0, interfaceNoPrefix.lastIndexOf("."));
				} else {
					interfaceName = interfaceNoPrefix;
				}
				String[] parts = interfaceName.split("/");
				int count = 0;
				for (String part: parts) {
					if (count > 0) {
						nnmi_id = nnmi_id + "/";
					}
					// Only one-character parts are padded; longer parts are kept as they are.
					if ( part.length() < 2 ) {
						nnmi_id = nnmi_id + "0" + part;
					} else {
						nnmi_id = nnmi_id + part;
					}
					count++;
				}
				if (isVlan) {
					nnmi_id =  nnmi_id + ".";
					// A VLAN of four or more digits gets no padding.
					int zerosNeeded = 4 - vlanId.length();
					for ( int i = 0; i < zerosNeeded; i++) {
						nnmi_id = nnmi_id + "0";
					}
					nnmi_id = nnmi_id + vlanId;
					if (customerVlan != null && !"".equals(customerVlan) ) {
						nnmi_id =  nnmi_id + ":";
						zerosNeeded = 4 - customerVlan.length();
						for ( int i = 0; i < zerosNeeded; i++) {
							nnmi_id = nnmi_id + "0";
						}
						nnmi_id = nnmi_id + customerVlan;
					}						
				}
			}
		} catch (Exception e) {
			logWarn("Could not generate nnmi_id for interface " + ifName + ". Exception: " + e);
			nnmi_id = "";
		}
		return nnmi_id;
	}

	/**
	 * Marks the parent as dot1Q and, unless it is a Trunk, as SubIfPresent. The record is written
	 * only when one of these changed, and SQL errors are only logged.
	 */
	private void updateParentIf(String parentIfId) {
		// Update parent
		boolean update = false;
		try {
			Interface parentIf = Interface.findByPrimaryKey(con, parentIfId);
			if (parentIf != null) {
				if(!"dot1Q".equals(parentIf.getEncapsulation())) {
					parentIf.setEncapsulation("dot1Q");
					update = true;
				}
				if(!"Trunk".equals(parentIf.getUsagestate())) {
					parentIf.setUsagestate("SubIfPresent");
					update = true;
				}
				if (update){
					parentIf.update(con);
				}
			}
		} catch (SQLException sqlex) {
			logWarn("Exception while trying to update parent if " + sqlex);
		}
	}

	/**
	 * Returns the termination point id of the first interface with this name on the NE, or an
	 * empty string when none is found or the query fails.
	 */
	private String getTpIdFromIfName (String ifName, String ne_id){
		try {
			String whereClause = "CRModel#TerminationPoint.Name='" + escapeSql(ifName) + "' AND CRModel#TerminationPoint.Ne_id='" +  escapeSql(ne_id) + "' " ;
			Interface[] parent = Interface.findAll(con, whereClause);
			if (parent == null){
				return "";
			} else {
				return parent[0].getTerminationpointid();
			}
		} catch (Exception e){
			logWarn("Error trying to get tpid of interface " + ifName );
			return "";
		}
	}

	/**
	 * Reconciles the NE's stored interfaces with this run in three passes over one list read at
	 * the start. Undiscovered interfaces are marked failed or deleted, parents of failed children
	 * are marked failed, and trunks with no children are deleted.
	 */
	private void checkFailed(String ne_id) {
        try {
            Interface[] interfaces = Interface.findByNe_id(con, ne_id);
			interfaces = interfaces != null ? interfaces : new Interface[0];

			for (int i = 0; i < interfaces.length; i++) {
				Interface iface = interfaces[i];
                if (!discovered.contains(iface.getPrimaryKey())) {
                    // An undiscovered interface in use is marked failed. One that is Available, or
                    // Reserved with Undefined activation, is deleted instead.
                    if (!"Available".equals(iface.getUsagestate())
                            && (!"Reserved".equals(iface.getUsagestate())
                            || !"Undefined".equals(iface.getActivationstate()))) {
                        markFailed(iface);
                    } else {
                        String interfaceName = iface.getName();
                        // keep subsubinterfaces (name contains ':')
                        if (!interfaceName.contains(":")) {
                            iface.delete(con);
                        }
                    }
				}
			}

			for (int i = 0; i < interfaces.length; i++) {
				Interface iface = interfaces[i];
				// A failed child also marks its parent failed.
				if (iface.getParentif() != null && "Failed".equals(iface.getActivationstate())) {
					Interface parentIface = Interface.findByPrimaryKey(con, iface.getParentif());
					markFailed(parentIface);
				}
			}
			for (int i = 0; i < interfaces.length; i++) {
				Interface iface = interfaces[i];
				// A Trunk with no child interfaces left is removed.
				if ("Trunk".equals(iface.getUsagestate())) {
					Interface[] childInterfaces = Interface.findByParentif(con, iface.getTerminationpointid());
					if (childInterfaces == null) {
						iface.delete(con);
					}
				}
			}
		} catch (Exception e) {
			logWarn("Exception while checking failed interfaces: " + e);
		}
	}

	@Override
	protected void _parseConf(String conf) throws WFException, SQLException {
		try {
			// interfaceTypeFromName relies on this map, so it must be loaded before any interface
			// is built.
			ifTypeMap = loadInterfaceTypeMap(ne.getVendor());
		} catch (SQLException e) {
			throw new WFException("Failed to load interface type map", e);
		}
		
		// Splits on runs of CR and LF, so blank lines are dropped.
		String[] lines = conf.split("[\r\n]+");
		Matcher m = null;
		
		Interface iface = null;
		Interface subIface = null;
		List<Interface> ifaces = new ArrayList<Interface>();
		List<Interface> aggIfaces = new ArrayList<Interface>();
		List<Interface> subIfaces = new ArrayList<Interface>();
		String ne_id = "";
		String serviceVlan = "";
		String customerVlan = "";
		// Service VLANs per parent and customer VLANs per service VLAN, used to drop duplicate
		// sub-interfaces.
		Map<String,String> ifaceVLANs = new HashMap<String,String>();
		Map<String,String> subIfaceVLANs = new HashMap<String,String>();
		// Set by the first body line of a block, so a block with no body lines can be told apart
		// when it closes.
		boolean configured = false;

		// handle interfaces ...
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			line = line.trim();
			// Only one block is open at a time: the interface line sets iface or subIface, and the
			// closing hash clears it.
			if (iface != null) {
				if (TOKEN_HASH.equals(line)) {
					logDebug2(MessageFormat.format("Closing interface {0}", iface.getName()));
					// usage state should be reset for non-configured or shutdown interfaces
					if (!configured && "Reserved".equals(iface.getUsagestate())
						|| "Down".equals(iface.getState())) {
						iface.setUsagestate("Available");
						iface.setActivationstate("Ready");
					}
					
					// A shut-down interface is rebuilt from its name alone, so nothing parsed from
					// its block is kept.
					if("Down".equals(iface.getState())){
						iface = initInterface(iface.getName());
						iface.setState("Down");
						iface.setUsagestate("Available");
						iface.setActivationstate("Ready");
					}
	
					// Bundle members go to a separate list saved after the plain interfaces, which
					// include the trunks they point to.
					if (iface.getUsagestate().contains("InBundle")){
						aggIfaces.add(iface);
					} else {
						ifaces.add(iface);
					}
					iface = null;
				} else {
					logDebug2(MessageFormat.format("Found interface line: {0}", line));
					configured = true;
					try {
						parseInterfaceLine(line, iface);
					} catch (ParseException e) {
						throw new WFException(String.format("Failed to parse interface line '%s': %s", line, e.getMessage()), e);
					}
				}
			} else if(subIface != null) {
				if (TOKEN_HASH.equals(line)) {
					logDebug2(MessageFormat.format("Closing interface {0}", subIface.getName()));

					// usage state should be reset for non-configured or shutdown interfaces
					if (!configured && "Reserved".equals(subIface.getUsagestate())
						|| "Down".equals(subIface.getState())) {
						subIface.setUsagestate("Available");
						subIface.setActivationstate("Ready");
					}
					if("Down".equals(subIface.getState())){
						subIface = initInterface(subIface.getName());
						subIface.setState("Down");
						subIface.setUsagestate("Available");
						subIface.setActivationstate("Ready");
						serviceVlan = "";
						customerVlan = "";
					}
	
					boolean addSubIface = true;
					String errorMessage = "";
					String ifName = subIface.getName();
					// Everything before the last dot, e.g. "GigabitEthernet1/0/1" for
					// "GigabitEthernet1/0/1.100".
					String parentIfName = ifName.substring(0, ifName.lastIndexOf("."));
					// Populate vlan table
					serviceVlan = subIface.getVlanid();
					if(serviceVlan != null && !"".equals(serviceVlan) && !"null".equals(serviceVlan) ) {
						// One entry per sub-interface name the VLAN gives, e.g. "GigabitEthernet1/0/1.100".
						if (!isInMap(ifaceVLANs, parentIfName + "." + serviceVlan, parentIfName)) {
							ifaceVLANs.put(parentIfName + "." + serviceVlan, parentIfName);
						} else {
							addSubIface = false;
							errorMessage = "Service vlan " + serviceVlan + " already exists for parent interface "  + parentIfName + ". Ignoring...";
						}
					}
					// Populate subsubinterface vlan table
					if (subIface.getIfindex() != null) {
						customerVlan = subIface.getIfindex();
					}
					if(!"".equals(customerVlan)){
						// The key is checked with the customer VLAN as its value; a duplicate
						// drops the whole sub-interface, not only the customer VLAN.
						if (!isInMap(subIfaceVLANs, parentIfName + "." + serviceVlan, customerVlan)) {
							subIfaceVLANs.put(parentIfName + "." + serviceVlan, customerVlan);
						} else {
							addSubIface = false;
							errorMessage = "Customer vlan " + customerVlan + " already exists for Service vlan "  + serviceVlan + ". Ignoring...";
						}
					}
					if (addSubIface) { 
						subIfaces.add(subIface);
					} else {
						logWarn(errorMessage);
					}
					subIface = null;
					// Reset so the next sub-interface does not inherit these values.
					serviceVlan = "";
					customerVlan = "";
				} else {
					logDebug2(MessageFormat.format("Found interface line: {0}", line));
					configured = true;
					try {
						parseInterfaceLine(line, subIface);
					} catch (ParseException e) {
						throw new WFException(String.format("Failed to parse interface line '%s': %s", line, e.getMessage()), e);
					}
				}
			} else if ((m = Utils.matches(PATTERN_INTERFACE, line)) != null) {
				if(!line.contains(":")){ // ignore sh cr output that includes y.x:sub interface
					String ifName = m.group(1);
					logDebug2("Found interface " + ifName);
					// A dot after the first character makes it a sub-interface. Only main
					// interfaces supply ne_id, which is taken from the first one.
					if (ifName.lastIndexOf(".") > 0) {
						subIface = initInterface(ifName);
						configured = false;
					} else {
						iface = initInterface(ifName);
						configured = false;
						if("".equals(ne_id)){
							ne_id = iface.getNe_id();
						}
					}
				}
			} else {
				logDebug2("Ignored extra line: " + line);
			}
		}		
		logDebug2("Storing interfaces...");
		// Plain interfaces are saved first, then bundle members, then sub-interfaces, so each name
		// lookup finds its trunk or parent already stored.
		for (Interface ifaceToSave: ifaces) {	
			try { 
				saveInterface(ifaceToSave, ne_id); 
				discovered.add(ifaceToSave.getPrimaryKey());
			} catch (SQLException e) { 
				throw new WFException("Failed to store interface in the database", e);
			} catch (Exception e) { 
				logWarn("Exception while trying to strote interface in the database: " + e);
			}
		}
		logDebug2("Storing in bundle interfaces...");
		for (Interface ifaceToSave: aggIfaces) {
			try {
				saveInterface(ifaceToSave, ne_id);
                discovered.add(ifaceToSave.getPrimaryKey());
			} catch (SQLException e) {
				throw new WFException("Failed to store in bundle interface in the database", e);
			} catch (Exception e) { 
				logWarn("Exception while trying to strote interface in the database: " + e);
			}
		}
		logDebug2("Storing subinterfaces...");
		for (Interface subIfaceToSave: subIfaces) {
			try { 
				saveSubInterface(subIfaceToSave, ne_id); 
                discovered.add(subIfaceToSave.getPrimaryKey());
			} catch (SQLException e) { 
				throw new WFException("Failed to store subinterface in the database", e);
			} catch (Exception e) {
				logWarn("Exception while trying to strote interface in the database: " + e);
			}
		}

        // Must run last, once discovered holds every interface stored in this run.
        checkFailed(ne_id);
	}

	/**
	 * True when an entry has both this key and this value. A HashMap holds one value per key, so
	 * the comparison is with the value last put for that key.
	 */
	private boolean isInMap(Map<String, String> map, String key, String value) {
		boolean found = false;
		Set<Map.Entry<String, String>> set = map.entrySet();
		Iterator<Map.Entry<String, String>> iterator = set.iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, String> mentry = iterator.next();
			if (key.equals(mentry.getKey()) && value.equals(mentry.getValue())) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Looks up bits per second by name prefix, e.g. "GigabitEthernet1/0/1" gives 1000000000. Any
	 * other prefix, such as "Eth-Trunk", gives null.
	 */
	@Override
	protected Long interfaceBWFromName(String name) {
		Matcher m = null;
		if ((m = Utils.matches(PATTERN_IF_PREFIX, name)) != null) {
			String prefix = m.group(1);
			if (MAP_BW.containsKey(prefix)){
				return MAP_BW.get(prefix);
			} else {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Maps the name prefix through the vendor type map loaded in _parseConf, giving "Unknown" when
	 * the prefix is absent.
	 */
	@Override
	protected String interfaceTypeFromName(String name) { 
		Matcher m = null;
		if ((m = Utils.matches(PATTERN_IF_PREFIX, name)) != null) {
			String prefix = m.group(1);
			if (ifTypeMap.containsKey(prefix)){
				return ifTypeMap.get(prefix);
			} else {
				return "Unknown";
			}
		}
		return "Unknown";
	}

	/**
	 * Lets a Trunk become TrunkAll, after which saveInterface deletes the trunk's children; all
	 * other changes follow the base rule.
	 */
	@Override
	protected boolean isUsageStateChangeAllowed(Interface from, Interface to) throws SQLException, WFException {
		if ("Trunk".equals(from.getUsagestate())&& "TrunkAll".equals(to.getUsagestate())){
			return true;
		}
		return super.isUsageStateChangeAllowed(from, to);
	}


}
