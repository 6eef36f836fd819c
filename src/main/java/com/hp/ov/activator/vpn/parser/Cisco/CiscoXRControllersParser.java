/*
 * Reads a Cisco XR configuration text and records its SONET, E1 and AU-4-TUG-3 controllers, and
 * the channelized Serial interfaces under them, in the inventory database for one network element.
 * The caller sets the workflow context with setContext and the element id with setParam0, then
 * calls parseConf with the text and an open connection. parseConf first walks the text with one
 * regex of six alternatives. For each controller line it finds or creates a slot, a controller
 * slot and a controller component, and for each tug-2 or channel-group line it finds or creates a
 * Serial interface from the controller values kept from earlier lines. It then moves serial
 * interfaces whose eight-number names point at a SONET controller under that controller. Finally
 * it deletes E1 controllers whose names hold seven slashes, along with any parent left without
 * children.
 */
package com.hp.ov.activator.vpn.parser.Cisco;

import com.hp.ov.activator.cr.inventory.ChannelizedInterface;
import com.hp.ov.activator.cr.inventory.ElementComponent;
import com.hp.ov.activator.cr.inventory.Interface;
import com.hp.ov.activator.cr.inventory.NetworkElement;
import com.hp.ov.activator.cr.parser.ExecParser;
import com.hp.ov.activator.mwfm.component.WFContext;
import com.hp.ov.activator.mwfm.component.WFException;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Parser for Cisco XR controller configuration.
 */

public class CiscoXRControllersParser implements ExecParser

{
	 /**
	  * Built from the platform separator, so on a '/' system it reads
	  * '/etc/config/interfaceupload/cisco.properties'.
	  */
	 public static String CISCO_PROPERTY_FILE = File.separator + "etc" + File.separator + "config" + File.separator + "interfaceupload" + File.separator + "cisco.properties";
	 // Encapsulation constants
	 private static final String PPP_ENCAPS_STRING = "PPP";
	 private static final String DOT1Q_ENCAPS_STRING = "dot1Q";
	 private static final String FR_ENCAPS_STRING = "FR";
	 private static final String HDLC_ENCAPS_STRING = "HDLC";
	 private static final String NONE_ENCAPS_STRING = "none";

	 /*
	 * Interface constants
	 */
	 public static int IF_IFTYPE = 3;
	 public static int IF_SLOT = 4;
	 public static int IF_PORT = 5;
	 public static int IF_PORT2 = 6;
	 public static int IF_SDH = 7;
	 public static int IF_E1 = 8;
	 public static int IF_SUBINTERFACE = 9;
	 public static int IF_SINGLE_IF = 10;
	 public static int IF_SINGLE_NAME = 11;
	 public static int IF_SINGLE_TYPE = 12;
	 public static int IF_SINGLE_ID = 13;
	 public static int IF_SINGLE_SUBINTERFACE = 14;
	 public static int IF_DESCRIPTION = 16;
	 public static int IF_IPADDR_LINE = 20;
	 public static int IF_IPADDR = 22;
	 public static int IF_L2TRANSPORT = 32;
	 public static int IF_DOT1Q = 34;
	 public static int IF_VLANID = 35;
	 public static int IF_IPADDR_LINE2 = 36;
	 public static int IF_IPADDR2 = 38;
	 public static int IF_XCONNECT = 42;
	 public static int IF_FRAMERELAY_IF = 43;
	 public static int IF_DLCI = 44;
	 public static int TRUNK_VLAN = 48;
	 public static int TRUNK_VLAN_ID = 49;
	 public static int ACCESS_VLAN = 50;
	 public static int ACCESS_VLAN_ID = 51;
	 public static int TRUNK_VLAN2 = 52;
	 public static int TRUNK_VLAN_ID2 = 53;
	 public static int CHANNEL_GROUP_LINE = 57;
	 public static int CHANNEL_GROUP = 58;
	 public static int CHANNEL_GROUP_ID = 59;
	 public static int MFR_LINE = 60;
	 public static int MFR = 62;
	 public static int BID_LINE = 64;
	 public static int BID = 65;
	 public static int PPP_HOST_LINE = 66;
	 public static int PPP_HOST = 67;
	 public static int MULTILINK_GROUP_LINE = 72;
	 public static int MULTILINK_GROUP = 75;
	 public static int LMI_TYPE_LINE = 80;
	 public static int LMI_TYPE = 81;
	 public static int INTF_TYPE_LINE = 82;
	 public static int INTF_TYPE = 83;
	 public static int ENCAPS_PPP_LINE = 84;
	 public static int ENCAPS_HDLC_LINE = 85;
 	
	 
	 /**
	  * Six alternatives, one per kind of line: controller SONET, controller E1, controller
	  * AU-4-TUG-3 with an '.au4/tug3' suffix, an au-4/tug-3 line, a tug-2 e1 line with
	  * channel-group timeslots or unframed, and a bare channel-group line. With MULTILINE each ^
	  * and $ bind to one line, so each find yields one configuration line, and only the groups of
	  * the alternative that matched are non-null. The timeslot class admits digits, '-', ',' and
	  * ':'.
	  */
	 public static String SONET = "(^\\s*controller\\s*(SONET\\s*((\\d+)/\\d+(/\\d+)*)).*$)|(^\\s*controller\\s*(E1\\s*((\\d+)/\\d+(/\\d+)*)).*$)|(^\\s*controller\\sAU-4-TUG-3\\s*((\\d+)/\\d+/(\\d+))\\.(\\d+)/(\\d+).*$)|(^\\s*au-4\\s*(\\d+)\\s*tug-3\\s*(\\d+).*$)|(^\\s*tug-2\\s*(\\d+)\\s*e1\\s*(\\d+)\\s*((channel-group\\s*(\\d+)\\s*timeslots\\s*([\\d\\-[\\,,\\:]]+))|(unframed)).*$)|(^\\s*channel-group\\s*(\\d+)\\s*((timeslots\\s*([\\d\\-[\\,,\\:]]+)))|(unframed).*$)";
	 
	 /**
	  * The capturing group enumeration
	  */
	 
	 public static int SO_SONET = 1;
	 public static int SO_SONAME = 2;
	 public static int SO_SODEVICE = 3;
	 public static int SO_SONETSLOT = 4;
	 /**
	  * Group 5 is the last '/n' repetition with its slash, so 'controller SONET 0/1/0/2' gives
	  * device '0/1/0/2', slot '0' and port '/2'; the slash is removed when the controller
	  * component is created.
	  */
	 public static int SO_SONETPORT = 5;
	 public static int SO_E1 = 6;
	 public static int SO_E1NAME = 7;
	 public static int SO_E1DEVICE = 8;
	 public static int SO_E1SLOT = 9;
	 /**
	  * Like the SONET port, this group keeps its leading slash, which parseConf drops with
	  * substring(1).
	  */
	 public static int SO_E1PORT = 10;
	 public static int SO_AU4TUG3 = 11;
	 public static int SO_AU4TUG3_NAME = 12;
	 /**
	  * Name and device share group 12, the bare 'n/n/n' before the dot; parseConf prefixes the
	  * name with 'SONET '.
	  */
	 public static int SO_AU4TUG3_DEVICE = 12;
	 public static int SO_AU4TUG3_SLOT = 13;
	 public static int SO_AU4TUG3_PORT = 14;
	 public static int SO_AU4TUG3_AU4VALUE = 15;
	 public static int SO_AU4TUG3_TUG3VALUE = 16;
	 public static int SO_AU4 = 17;
	 public static int SO_AU4VALUE = 18;
	 public static int SO_TUG3VALUE = 19;
	 public static int SO_TUG2 = 20;
	 public static int SO_TUG2VALUE = 21;
	 public static int SO_E1VALUE = 22;
	 /**
	  * Group 23 wraps the 'channel-group or unframed' choice, so numbering resumes at 24 for the
	  * channel-group clause.
	  */
	 public static int SO_CHANNEL = 24;
	 public static int SO_CHANNELVALUE = 25;
	 public static int SO_TIMESLOTS = 26;
	 public static int SO_UNFRAMED = 27;
	 public static int SO_E1CHANNEL = 28;
	 public static int SO_E1CHANNELVALUE = 29;
	 /**
	  * Groups 30 and 31 wrap the timeslots clause of the bare channel-group alternative, so the
	  * slot list itself is group 32.
	  */
	 public static int SO_E1TIMESLOTS = 32;
	 public static int SO_E1_UNFRAMED = 33;


	 public static String UPLINK = "^(\")?UPLINK.*";
	 public static String RESERVED = "^(\")?RESERVED";
	 public static String ASBRLINK = "([*]+\\sASBRLINK\\s[*]+).*";
	 
	 /**
	  * Kept when setParam1 is never called.
	  */
	 private static final int SLOT_REQUESTED_DEFAULT_VALUE = -1;
	 
	 
	 /**
	  * Captures the first four of eight slash-separated numbers: 'Serial0/1/0/0/1/2/3/4' yields
	  * '0/1/0/0', which is looked up as the component 'SONET 0/1/0/0'.
	  */
	 public static String SERIAL_ITF       = "Serial\\s*(\\d+/\\d+/\\d+/\\d+)/\\d+/\\d+/\\d+/\\d+";
	 public static int SERIAL_ITF_SONET_PARENT = 1;
	 // Context to hold the workflow context values
		public WFContext context = null;
		
		// The database connection
		private Connection con = null;

		// Holding of the VLAN list for each interface.
		private HashMap<Interface, String> vlan_list_map = new HashMap<Interface, String>();

		/* The network element object */
		private NetworkElement ne = null;

		/* The network element relation */
		private int iRELATION_ID = 0;
		
		 /** The requested slot number */
		private int iSlotRequested = SLOT_REQUESTED_DEFAULT_VALUE;
		
		
	@Override
	public void setContext(WFContext context)
	{
	    // Must be set before parseConf, which logs through this context on every path, its
	    // exception handler included.
	    this.context = context;
	}
	
	@Override
	public String getPrimaryKey()
	{
	    // Every call returns the empty string.
	    return "";
	}
	
	@Override
	public void setParam0(int param0)
	{
		// Used as ne_id in every lookup filter and on every record that parseConf creates.
		iRELATION_ID = param0;
	}
	
	@Override
	public void setParam1(int param1)
	{
	    iSlotRequested = param1;
	}
	    
	@Override
	public void parseConf(String conf, Connection con) throws WFException
	{
        // Thrown before the try block, so the caller gets this message directly instead of one
        // wrapped by the handler at the end.
        if (con == null) {
            throw new WFException("Parameter 'con' can't be null");
        }
        this.con = con;
        
	        try {	            
	            context.logDebug2("Start CiscoXRConfParser");
				String slotComponentId = "";
				String elementComponentId = "";
								
	            
				// The network element being parsed
				ne = NetworkElement.findByNetworkelementid(con, new Integer(iRELATION_ID).toString());
				

				 /**
				  * For the SONET section
				  */
				 String controllerName = "";
				 // These values persist across loop passes. Tug-2 and channel-group lines name no
				 // controller, so they use the values from the latest controller and au-4 lines,
				 // and a configuration must list a controller before its sub-lines.
				 String controllerDevice = "";
				 boolean controllerSONET = true;
				 String controllerSlot = "";
				 String controllerPort = "";
				 String controllerPortId = "";
				 String au4 = "";
				 String tug3 = "";
				 
				 // Initial bandwidth is 0
				 long bw = 0;
				 
				/** SONET compiling */
				Pattern pPatternPort = Pattern.compile(SONET, Pattern.MULTILINE);
				// Each pass handles one matched line and may write to the database before the next
				// line is matched.
				Matcher pmMatcherPort = pPatternPort.matcher(conf);
			
				/** Now search for any SONET or E1 controller */
				while (pmMatcherPort.find()){
					MatchResult mrResultPort = pmMatcherPort.toMatchResult();
					if(mrResultPort==null) {context.logDebug2("No match found");break;}
					context.logDebug2("Match controller: " + mrResultPort.toString());

    		
					// Only controller lines create slots and controller components; sub-lines fall
					// through to the checks further down.
					if(mrResultPort.group(SO_SONET)!=null || mrResultPort.group(SO_E1)!=null || mrResultPort.group(SO_AU4TUG3)!=null){
						if(mrResultPort.group(SO_SONET)!=null){
							controllerSlot = mrResultPort.group(SO_SONETSLOT);
							controllerPort = mrResultPort.group(SO_SONETPORT);
							controllerName = mrResultPort.group(SO_SONAME); 
							// 'SONET0/1/0/2' becomes 'SONET 0/1/0/2', so names written without a
							// space still match the 'SONET ' form built elsewhere.
							if (controllerName.indexOf(" ") < 0){
								controllerName = controllerName.replace("SONET", "SONET ");
							}
							
							controllerDevice = mrResultPort.group(SO_SODEVICE);
							controllerSONET = true;
						}
						if(mrResultPort.group(SO_E1)!=null){
							controllerName = mrResultPort.group(SO_E1NAME); 
							controllerDevice = mrResultPort.group(SO_E1DEVICE);
							controllerSlot = mrResultPort.group(SO_E1SLOT);
							// The E1 alternative allows a name with only two numbers, in which
							// case this group is null and the port is left empty.
							if(mrResultPort.group(SO_E1PORT)!=null){
								controllerPort =  mrResultPort.group(SO_E1PORT).substring(1);
							}
							else{
								controllerPort = "";
							}
							controllerSONET = false;
						}
						if(mrResultPort.group(SO_AU4TUG3)!=null){
							controllerSlot = mrResultPort.group(SO_AU4TUG3_SLOT); 
							controllerPort = mrResultPort.group(SO_AU4TUG3_PORT); 
							// For 'controller AU-4-TUG-3 0/1/0.1/2' this gives name 'SONET 0/1/0',
							// slot '0', port '0', au4 '1' and tug3 '2'.
							controllerName = "SONET " + mrResultPort.group(SO_AU4TUG3_NAME); 
							controllerDevice = mrResultPort.group(SO_AU4TUG3_DEVICE);
							au4 = mrResultPort.group(SO_AU4TUG3_AU4VALUE);
							tug3 = mrResultPort.group(SO_AU4TUG3_TUG3VALUE);
							controllerSONET = true;
							context.logDebug2(mrResultPort.group(SO_AU4TUG3));
							context.logDebug2("Controller:: " + controllerName + " Slot:: " + controllerSlot + " Port:: " + controllerPort + " Device:: " + controllerDevice + " au4:: " + au4 + " tug3:: " + tug3);
						}
						// For example 'SONET 0' or 'E1 0': one slot per controller kind and first
						// number.
						String slotName = (controllerSONET?"SONET ":"E1 ") + controllerSlot;
						
						// The code reads a null result as no such component on this element;
						// otherwise it reuses the first match, so a repeated controller never
						// creates a second slot.
						ElementComponent[] ec = ElementComponent.findByName(con, slotName, "ne_id = " + iRELATION_ID);
						if (ec == null)
						{
								
								ElementComponent slot = new ElementComponent();
								slot.setState("Added");
								slot.setNe_id(new Integer(iRELATION_ID).toString());
								slot.setComponentnumber(controllerSlot);
								slot.setEctype("Slot");
								slot.setName(slotName);
								slot.store(con);
								slotComponentId = slot.getElementcomponentid();

							context.logInfo("Create slot: " + slotName);
						}
						else
						{
								slotComponentId = ec[0].getElementcomponentid();
							
							context.logInfo("Slot: " + slotName + " already exists");
						}
						
						// For 'SONET 0/1/0/2' this gives 'SONET 0/1/0'. Every controller
						// alternative requires a '/', so lastIndexOf never returns -1 here.
						// slotComponentId is overwritten in both branches, so the controller below
						// is parented to this component, not to the slot found above.
						String controllerSlotName = controllerName.substring(0, controllerName.lastIndexOf('/'));
						ElementComponent[] contEc = ElementComponent.findByName(con, controllerSlotName, "ne_id = " + iRELATION_ID);
						if (contEc == null)
						{
								
								ElementComponent cslot = new ElementComponent();
								cslot.setState("Added");
								cslot.setNe_id(new Integer(iRELATION_ID).toString());
								cslot.setComponentnumber(controllerSlot);
								cslot.setEctype("Slot");
								cslot.setName(controllerSlotName);
								cslot.store(con);
								slotComponentId = cslot.getElementcomponentid();

							context.logInfo("Create slot: " + slotName);
						}
						else
						{
								slotComponentId = contEc[0].getElementcomponentid();
							
							context.logInfo("Slot: " + slotName + " already exists");
						}
						// The controller component itself, looked up by its full name.
						ec = ElementComponent.findByName(con, controllerName, "ne_id = " + iRELATION_ID);
						if (ec == null)
						{
							
							ElementComponent p = new ElementComponent();
							p.setName(controllerName);
							p.setNe_id(new Integer(iRELATION_ID).toString());
							if (controllerPort != null && !"".equals(controllerPort)){
								// With no space, all slashes are removed, so port '/2' is stored
								// as component number '2'.
								if (controllerPort.indexOf(" ") < 0){
									controllerPort = controllerPort.replace("/", "");
								}
								p.setComponentnumber(controllerPort);
							}
							p.setState("Added");
							p.setParentec_id(slotComponentId);
							p.setEctype("Controller");
							p.store(con);
							// Kept for the interfaces created from the sub-lines that follow.
							controllerPortId = p.getElementcomponentid();
							context.logInfo("Create port: " + controllerName);
						}
						else
						{
								controllerPortId = ec[0].getElementcomponentid();
							context.logInfo("Port: " + controllerName + " already exists");
						}
					}
					/* For AU-4-TUG-3 */
					if(mrResultPort.group(SO_AU4)!=null) {
						// These replace any values taken from a controller AU-4-TUG-3 line and
						// apply to every later tug-2 line.
						au4 = mrResultPort.group(SO_AU4VALUE);
						tug3 = mrResultPort.group(SO_TUG3VALUE);
					}
					/* For TUG-2 */
					if(mrResultPort.group(SO_TUG2)!=null) {
						
						// After 'controller AU-4-TUG-3 0/1/0.1/2', the line 'tug-2 3 e1 4
						// channel-group 5 timeslots 1-4' gives 'Serial0/1/0.1/2/3/4:5'. An
						// unframed line has no channel number and ends in ':0'.
						String interfaceName = "Serial" + controllerDevice + "." + au4 + "/" + tug3 + "/" + mrResultPort.group(SO_TUG2VALUE) + "/" + mrResultPort.group(SO_E1VALUE) + ":" + (mrResultPort.group(SO_CHANNELVALUE) == null?"0":mrResultPort.group(SO_CHANNELVALUE));
	
						Interface[] rif = Interface.findByName(con, interfaceName, "ne_id = " + iRELATION_ID);
						if (rif == null){
							bw = 0;
							Interface ri = new Interface();
							ri.setName(interfaceName);
							ri.setState("Up");
							ri.setActivationstate("Ready");
							ri.setUsagestate("Available");
							ri.setNe_id(new Integer(iRELATION_ID).toString());
							// Tug-2 interfaces link to their controller through parentif, and the
							// update branch below reads the same field.
							ri.setParentif(controllerPortId);
							ri.setType("Serial");
	
							if(mrResultPort.group(SO_CHANNEL)!=null){
								String timeslots = mrResultPort.group(SO_TIMESLOTS);
								// ':' separators become ',' before counting, so '1-4:6' is stored
								// as '1-4,6'.
								timeslots = timeslots.replace(":", ",");
								ri.setTimeslots(timeslots);
								int iSlotsNumber = ChannelizedInterface.getTimeslots(timeslots).length;
								ri.setNumberofslots(new Integer(iSlotsNumber).toString());				
								// Each timeslot counts 64 kbit/s: if getTimeslots returns 5
								// entries, bandwidth is 320000.
								bw = 64000 * iSlotsNumber;
							}
							else{
								// If neither the channel-group clause nor the unframed clause is
								// set, bandwidth stays 0 and no timeslots are stored.
								if(mrResultPort.group(SO_UNFRAMED)!=null){
									ri.setTimeslots("0-31");
									ri.setNumberofslots("32");				
									// An unframed E1 uses all 32 slots, and 32 × 64000 gives
									// 2048000.
									bw = 2048000;									
								}
							}							
							ri.setBandwidth(new Long(bw).toString());
							ri.store(con);
							context.logDebug2("Create SONET interface: " + interfaceName);
						}
						else {						
							// An existing interface is updated only when its parent component is
							// found and is not a Controller. Interfaces already under a
							// controller, and those whose parent id finds nothing, are left
							// unchanged.
							ElementComponent port = ElementComponent.findByPrimaryKey(con, rif[0].getParentif());
							if (port!=null && !"Controller".equals(port.getEctype())){
								
								rif[0].setParentif(controllerPortId);
								bw = 0;
									if(mrResultPort.group(SO_CHANNEL)!=null){									
										String timeslots = mrResultPort.group(SO_TIMESLOTS);
										timeslots = timeslots.replace(":", ",");
										rif[0].setTimeslots(timeslots);
										int iSlotsNumber = ChannelizedInterface.getTimeslots(timeslots).length;
										rif[0].setNumberofslots(new Integer(iSlotsNumber).toString());				
										bw = 64000 * iSlotsNumber;
									}
									else{
										if(mrResultPort.group(SO_UNFRAMED)!=null){
											rif[0].setTimeslots("0-31");
											rif[0].setNumberofslots("32");				
											bw = 2048000;									}
									}
									rif[0].setBandwidth(new Long(bw).toString());
									rif[0].update(con);
								context.logDebug2("update SONET interface: " + interfaceName);
							}
						}
					}
					// A bare channel-group line belongs to the latest controller E1 line.
					if(mrResultPort.group(SO_E1CHANNEL)!=null){
						String e1channel = "";
						// When only the 'unframed' branch of this alternative matched, the channel
						// group is null and the name falls back to channel 0.
						if ((mrResultPort.group(SO_E1CHANNELVALUE) == null) || "".equals(mrResultPort.group(SO_E1CHANNELVALUE)) || "null".equals(mrResultPort.group(SO_E1CHANNELVALUE))){
							e1channel = "0";
						}
						else{
							e1channel = mrResultPort.group(SO_E1CHANNELVALUE);
						}			
						// After 'controller E1 0/1/0/3', 'channel-group 2 timeslots 1-31' gives
						// 'Serial0/1/0/3:2'.
						String interfaceName = "Serial" + controllerDevice + ":" + e1channel;
	
						Interface[] rif = Interface.findByName(con, interfaceName, "ne_id = " + iRELATION_ID);

						if (rif == null){
							bw = 0;
							Interface ri = new Interface();
							ri.setName(interfaceName);
							ri.setState("Up");
							ri.setActivationstate("Ready");
							ri.setUsagestate("Available");
							ri.setNe_id(new Integer(iRELATION_ID).toString());
							// E1 interfaces link through ec_id, unlike tug-2 interfaces, which use
							// parentif.
							ri.setEc_id(controllerPortId);
							ri.setType("Serial");
	
							
								// A null unframed group means the timeslots branch matched and
								// group 32 holds the slot list.
								if(mrResultPort.group(SO_E1_UNFRAMED)==null){
									String timeslots = mrResultPort.group(SO_E1TIMESLOTS);
									timeslots = timeslots.replace(":", ",");
									ri.setTimeslots(timeslots);
									int iSlotsNumber = ChannelizedInterface.getTimeslots(timeslots).length;
									ri.setNumberofslots(new Integer(iSlotsNumber).toString());				
									bw = 64000 * iSlotsNumber;
								}
								else{
									ri.setTimeslots("0-31");
									ri.setNumberofslots("32");				
									bw = 2048000;
								}
							
							ri.setBandwidth(new Long(bw).toString());
							ri.store(con);
							context.logDebug2("Create E1 interface: " + interfaceName);
						}
						else {						
							// Like a created one, an existing E1 interface hangs off its component
							// through ec_id.
							ElementComponent port = ElementComponent.findByPrimaryKey(con, rif[0].getEc_id());
							// Same guard as the tug-2 case: only interfaces whose component exists
							// and is not a Controller are moved and recomputed.
							if (port!=null && !"Controller".equals(port.getEctype())){
								
								rif[0].setEc_id(controllerPortId);
								bw = 0;
									if(mrResultPort.group(SO_E1_UNFRAMED)==null){									
										String timeslots = mrResultPort.group(SO_E1TIMESLOTS);
										timeslots = timeslots.replace(":", ",");
										rif[0].setTimeslots(timeslots);
										int iSlotsNumber = ChannelizedInterface.getTimeslots(timeslots).length;
										rif[0].setNumberofslots(new Integer(iSlotsNumber).toString());				
										bw = 64000 * iSlotsNumber;
									}
									else{
											rif[0].setTimeslots("0-31");
											rif[0].setNumberofslots("32");				
											bw = 2048000;
									}
									rif[0].setBandwidth(new Long(bw).toString());
									rif[0].update(con);
								context.logDebug2("update E1 interface: " + interfaceName);
							}
						}
					}
					// Continue matching on the remaining configuration
					conf = conf.substring(mrResultPort.end());
					// A new matcher on the shortened text. Under MULTILINE, ^ still matches after
					// the newline that follows the last match, so the scan resumes at the next
					// line.
					pmMatcherPort = pPatternPort.matcher(conf);
					
				}
				
				// Second pass, over every interface of this element that has timeslots, including
				// those created above.
				Interface[] interfaceList = Interface.findAll(con, " timeslots is not null and ne_id = " + iRELATION_ID);
				if(interfaceList != null) {
					for (int i = 0; i < interfaceList.length; i++){
						Interface itf = interfaceList[i];
						ElementComponent interfaceEC = ElementComponent.findByElementcomponentid(con, itf.getEc_id());
						String interfaceECName = interfaceEC == null ? null : interfaceEC.getName();
						// Skips interfaces already under a component whose name contains 'SONET'
						// or has exactly three slashes, such as 'E1 0/1/0/3'. An interface with no
						// component found is not skipped.
						if ( interfaceEC != null && (interfaceECName.contains("SONET")||StringUtils.countMatches(interfaceECName, "/")==3)){
							continue;
						}
						String itfName = itf.getName();
						/** Serial   interface compiling */
						Pattern pPatternSerial = Pattern.compile(SERIAL_ITF, Pattern.MULTILINE);
						Matcher pmMatcherSerial = pPatternSerial.matcher(itfName);
						/** Attach the Serial interface to its SONET controller */
						while (pmMatcherSerial.find()) {
							MatchResult mrResultSerial = pmMatcherSerial.toMatchResult();
								
							if (mrResultSerial != null) {
								if(mrResultSerial.group(SERIAL_ITF_SONET_PARENT)!=null) {
								String sonetName = "SONET "+mrResultSerial.group(SERIAL_ITF_SONET_PARENT);
								
								// Takes the first component with that name. If there is none, the
								// interface keeps its current ec_id.
								ElementComponent[] ecList = ElementComponent.findAll(con, " name = '" + sonetName + "' and ne_id = " + iRELATION_ID);
								
								if (ecList != null) {
									itf.setEc_id(ecList[0].getElementcomponentid());
									itf.update(con);
								}
								}
							}
						}
					}
				}
			
				
				// Third pass, over all components of this element.
				ElementComponent[] ecList = ElementComponent.findAll(con, " ne_id = " + iRELATION_ID);
				if(ecList != null) {
					for (int i = 0; i < ecList.length; i++){
						ElementComponent ecObj = ecList[i];
						String ecName = ecObj.getName();
						String ecType = ecObj.getEctype();
						//if component is E1 port, delete it and its parent once the parent has no children left
						if ("Controller".equals(ecType)&&ecName.contains("E1")&&StringUtils.countMatches(ecName, "/")==7){
							String parentEcId = ecObj.getParentec_id();
							// Delete failures are logged and the pass continues with the remaining
							// components.
							try{
							ecObj.delete(con);
							}
							catch(Exception ex) {					
								context.logWarning("Could not delete controller " + ecName + ": " + ex.getMessage());
							}	
							// Counted after the delete attempt. If the delete failed, the
							// controller still counts as a child, so its parent is kept.
							int parentCount = ElementComponent.findByParentec_idCount(con, parentEcId);
							
							// The parent is removed only when its id is set and nothing else still
							// points to it.
							if ((parentEcId != null)&&!"".equals(parentEcId)&&(parentCount < 1)){
								ElementComponent ecParentSlot = ElementComponent.findByElementcomponentid(con, parentEcId);
								if (ecParentSlot != null)
								{
									try
									{
										ecParentSlot.delete(con);

									}
									catch (Exception ex)
									{
										context.logWarning("Could not delete slot " + ecParentSlot.getName() + ": " + ex.getMessage());
									}
									

								}
							}
						}
				
				}
					}
			
		}
		catch (Exception e)
		  {
		    // Any failure in the three passes is printed, logged and rethrown as a WFException
		    // that keeps only the message. The exception's type and stack survive only in the
		    // printed trace.
		    e.printStackTrace();
		    context.logInfo("Exception: " + e.getMessage());
			throw new WFException("Exception: " + e.getMessage());
		  }
	}
}
