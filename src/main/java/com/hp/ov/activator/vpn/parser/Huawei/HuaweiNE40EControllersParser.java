/*
 * Reads router configuration text and records its CPOS and E1 controllers, and the serial channels
 * configured under them, as inventory rows through the given JDBC connection. parseConf scans the
 * text with the SONET pattern, and each match is one configuration line: either a controller
 * header or an e1, channel-set or unframed line below it. A header line finds or creates a slot
 * component and a controller component. The header's device path and controller id stay in locals,
 * so each following channel line takes its Serial interface name and parent from the most recent
 * header. setContext must be called before parseConf, and setParam0 picks the ne_id that all
 * lookups and new rows use.
 */
package com.hp.ov.activator.vpn.parser.Huawei;

import com.hp.ov.activator.cr.inventory.ChannelizedInterface;
import com.hp.ov.activator.cr.inventory.ElementComponent;
import com.hp.ov.activator.cr.inventory.Interface;
import com.hp.ov.activator.cr.parser.ExecParser;
import com.hp.ov.activator.mwfm.component.WFContext;
import com.hp.ov.activator.mwfm.component.WFException;

import java.sql.Connection;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HuaweiNE40EControllersParser implements ExecParser
{
	/**
	 * Used for all logging; parseConf logs through it before any other check, so a null context
	 * fails with NullPointerException.
	 */
	public WFContext context = null;
	
	private final static String PPP_ENCAPS_STRING = "PPP";
	private final static String FR_ENCAPS_STRING = "FR";
	private final static String HDLC_ENCAPS_STRING = "HDLC";
	/**
	 * Matches an interface block: a header in slot/card/port form (groups 3-9) or name-plus-number
	 * form (groups 10-14), then optional lines in a fixed order, each in its own group. For
	 * "interface GigabitEthernet1/0/2.100", group 3 is "GigabitEthernet", groups 4-6 are "1", "0"
	 * and "2", and group 9 is ".100".
	 */
	private final static String INTERFACE =
		"((^interface\\s+(\\D+)(\\d+)/(\\d+)/(\\d+)(/\\d+)?(:\\d+)?(\\.\\d+)?.*$)" +
		"|(^interface\\s+((\\D+)(\\d+))(\\.\\d+)?.*$))" +
		"(\\s*description\\s+(.*)$)?" +
		"(\\s*link-protocol\\s*((fr\\s*(MFR\\s*\\d+)?.*)|(hdlc.*)|(ppp.*))$)?" +
		"(\\s*vlan-type\\s*dot1q\\s*vid\\s*(\\d+).*$)?" +
		"(\\s*fr\\s*dlci\\s*(\\d+).*$)?" +
		"(\\s*ip\\s*address\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+).*$)?" +
		"(\\s*l2\\s*binding\\s*vsi\\s*(\\S+).*$)?" +
		"(\\s*mpls\\s*l2vc.*$)?" +
		"(\\s*eth-trunk\\s*(\\d+).*$)?" +
		"(\\s*bundle\\s*(\\D+\\d+/\\d+/\\d+).*$)?" +
		"(\\s*mpls l2transport route \\d+.\\d+.\\d+.\\d+ (\\d+).*$)?" +
		"(\\s*switchport trunk allowed vlan.*$)?" +
		"(\\s*port default vlan.*$)?" +
		"(\\s*mfr link-name (\\S+)+.*$)?" +
		"(\\s*ppp chap hostname (\\S+).*$)?" +
		"(\\s*fr lmi type (\\S+).*$)?" +
		"(\\s*fr interface-type (\\S+).*$)?";
	/**
	 * Group numbers in INTERFACE. IF_PORT2 and IF_SDH both name group 7, the optional fourth "/n"
	 * of the header.
	 */
	private final static int IF_IFTYPE = 3;
	private final static int IF_SLOT = 4;
	private final static int IF_CARD = 5;
	private final static int IF_PORT = 6;
	private final static int IF_PORT2 = 7;
	private final static int IF_SDH = 7;
	private final static int IF_E1 = 8;
	private final static int IF_SUBINTERFACE = 9;

	private final static int IF_SINGLE_IF = 10;
	private final static int IF_SINGLE_NAME = 11;
	private final static int IF_SINGLE_TYPE = 12;
	private final static int IF_SINGLE_ID = 13;
	private final static int IF_SINGLE_SUBINTERFACE = 14;

	/**
	 * Group 16 is the description text. MFR_LINE (17) is the whole link-protocol line,
	 * IF_FRAMERELAY (19) is its fr branch, and MFR (20) is the optional MFR bundle inside it.
	 */
	private final static int IF_DESCRIPTION = 16;
	private final static int MFR_LINE = 17;
	private final static int IF_FRAMERELAY = 19;
	private final static int MFR = 20;

	private final static int IF_HDLC = 21;
	private final static int IF_PPP = 22;

	private final static int IF_DOT1Q = 23;
	private final static int IF_VLANID = 24;
	private final static int IF_FRAMERELAY_IF = 25;
	private final static int IF_DLCI = 26;
	/**
	 * IF_IPADDR_LINE is the whole ip address line and IF_IPADDR is the address; the mask is group
	 * 29, which has no constant.
	 */
	private final static int IF_IPADDR_LINE = 27;
	private final static int IF_IPADDR = 28;

	/**
	 * Group 30 is the l2 binding vsi line, whose VSI name is group 31. Group 32 is the mpls l2vc
	 * line.
	 */
	private final static int IF_XCONNECT = 30;
	private final static int IF_MPLSL2VC = 32;

	/**
	 * Groups 33 and 34 are the eth-trunk line and its trunk number, so CHANNEL_GROUP_LINE and
	 * CHANNEL_GROUP share 33.
	 */
	private final static int CHANNEL_GROUP_LINE = 33;
	private final static int CHANNEL_GROUP = 33;
	private final static int CHANNEL_GROUP_ID = 34;

	/**
	 * Groups 35 and 36 are the bundle line and the bundled interface name.
	 */
	private final static int MULTILINK_GROUP_LINE = 35;
	private final static int MULTILINK_GROUP = 36;

	/**
	 * Whole mpls l2transport route line; its VC id is group 38.
	 */
	private final static int IF_L2TRANSPORT = 37;

	private final static int TRUNK_VLAN = 39;
	private final static int ACCESS_VLAN = 40;

	/**
	 * Groups 41 and 42 are the mfr link-name line and that name.
	 */
	private final static int BID_LINE = 41;
	private final static int BID = 42;

	private final static int PPP_HOST_LINE = 43;
	private final static int PPP_HOST = 44;

	//lmi type
	private final static int LMI_TYPE_LINE = 45;
	private final static int LMI_TYPE = 46;

	//FR interface type
	private final static int INTF_TYPE_LINE = 47;
	private final static int INTF_TYPE = 48;


	
	/**
	 * Matches one line of a controller block. Alternative 1 is a Cpos header (groups 1-5) and
	 * alternative 2 is an E1 header at line start (6-10). Alternative 3 is an " e1 n" line with
	 * channel-set or unframed (11-17), and alternative 4 is a bare channel-set line or an unframed
	 * / using e1 line (18-22). For "controller Cpos 1/0/0", group 2 is "Cpos 1/0/0", group 3 is
	 * "1/0/0", group 4 is slot "1" and group 5 is port "0".
	 */
	private final static String SONET = "(controller\\s*(Cpos\\s*((\\d+)/\\d+/(\\d+))).*$)" +
										"|(^controller\\s*(E1\\s*((\\d+)/\\d+/(\\d+))).*$)" +
										"|( e1 (\\d+) ((channel-set (\\d+) timeslot-list ([\\d\\-\\,]+))|(unframed)).*$)" +
										"|(( channel-set (\\d+) timeslot-list ([\\d\\-\\,]+).*$)|(\\s*unframed|\\s*using e1).*$)";
	private final static int SO_SONET = 1;
	private final static int SO_SONAME = 2;
	private final static int SO_SODEVICE = 3;
	private final static int SO_SONETSLOT = 4;
	private final static int SO_SONETPORT = 5;
	private final static int SO_E1 = 6;
	private final static int SO_E1NAME = 7;
	private final static int SO_E1DEVICE = 8;
	private final static int SO_E1SLOT = 9;
	private final static int SO_E1PORT = 10;
	private final static int SO_E1EXISTS = 11;
	private final static int SO_E1VALUE = 12;
	/**
	 * Group 13, the choice between channel-set and unframed, has no constant; groups 14 and 17
	 * tell which branch matched.
	 */
	private final static int SO_CHANNEL = 14;
	private final static int SO_CHANNELVALUE = 15;
	private final static int SO_TIMESLOTS = 16;
	private final static int SO_UNFRAMED = 17;
	
	/**
	 * Group 18 wraps alternative 4 and has no constant. SO_E1_UNFRAMED (22) also matches a "using
	 * e1" line.
	 */
	private final static int SO_E1CHANNEL = 19;
	private final static int SO_E1CHANNELVALUE = 20;
	private final static int SO_E1TIMESLOTS = 21;
	private final static int SO_E1_UNFRAMED = 22;

	
	private final static String UPLINK = "^(\")?UPLINK.*";
	private final static String RESERVED = "^(\")?RESERVED";

	private final static int SLOT_REQUESTED_DEFAULT_VALUE = -1;

	/**
	 * ne_id used in every findByName filter and set on every new slot, controller and interface;
	 * it stays 0 until setParam0 is called.
	 */
	private int iRELATION_ID = 0;

	private int iSlotRequested = SLOT_REQUESTED_DEFAULT_VALUE;

	public void parseConf(String inputString, Connection con) throws WFException
	{
		String myPrefix = "Parser Logging Info: ";
		context.logInfo( myPrefix + " Entering parseConf(String conf, Connection con)");
		if (con == null)
		{
			// Thrown before the try block, so this message does not get the "Exception: " prefix.
			throw new WFException("Parameter 'con' can't be null");
		}
		String conf = new String(inputString); // do not work on original configuration file

		try
		{

		    context.logDebug2("Start HuaweiConfParser");

			// These locals outlive one loop pass: a header match sets them and later channel
			// matches read them. A channel line that comes before any header therefore gets an
			// empty device name and controller id.
			String slotComponentId = "";
			String elementComponentId = "";
			String controllerName = "";
			String controllerDevice = "";
			boolean controllerSONET = true;
			String controllerSlot = "";
			String controllerPort = "";
			String controllerPortId = "";
			String controllerPorts = "";
			String slotName = "";
	
			//parse Controllers
			Pattern pPatternPort = Pattern.compile(SONET, Pattern.MULTILINE);
			Matcher pmMatcherPort = pPatternPort.matcher(conf);
			// Each find returns the next matching line. Within one match, only one of the four
			// alternatives has non-null groups, so at most one of the three blocks below runs.
			while (pmMatcherPort.find())
			{
				MatchResult mrResultPort = pmMatcherPort.toMatchResult();
				if (mrResultPort == null)
				{
					context.logDebug2("No match found");
					return;
				}
				else
				{
					context.logDebug2("Match controller: " + mrResultPort.groupCount());


					if(mrResultPort.group(SO_SONET) != null || mrResultPort.group(SO_E1) != null) {

						if(mrResultPort.group(SO_SONET) != null)
						{
							controllerSlot = mrResultPort.group(SO_SONETSLOT);
							controllerPort = mrResultPort.group(SO_SONETPORT);
							controllerName = mrResultPort.group(SO_SONAME);
							controllerDevice = mrResultPort.group(SO_SODEVICE);
							controllerSONET = true;
							controllerPorts = "63";
						}
						
						if(mrResultPort.group(SO_E1) != null)
						{
							controllerName = mrResultPort.group(SO_E1NAME);
							controllerDevice = mrResultPort.group(SO_E1DEVICE);
							controllerSlot = mrResultPort.group(SO_E1SLOT);
							controllerPort = mrResultPort.group(SO_E1PORT);
							
							controllerSONET = false;
							controllerPorts = "0";
						}
						
						// The slot name joins the controller type and slot number, e.g. "SONET 1"
						// for Cpos 1/0/0 or "E1 2" for E1 2/0/1. A Cpos and an E1 controller in
						// the same slot therefore get separate slot components.
						slotName = (controllerSONET ? "SONET " : "E1 ") + controllerSlot;

						// findByName returns null when nothing matches. On a hit, the first row's
						// id is reused, so parsing the same text again does not add a second slot.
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
							context.logDebug2("Create slot: " + slotName);
						}
						else
						{
							slotComponentId = ec[0].getElementcomponentid();
							context.logDebug2("Slot: " + slotName + " already exists");
						}
						// The controller is looked up by its full name, such as "Cpos 1/0/0". A
						// new one is parented to the slot found or created above, and its id is
						// kept for the channel lines that follow.
						ec = ElementComponent.findByName(con, controllerName, "ne_id = " + iRELATION_ID);
						if (ec == null)
						{
							ElementComponent p = new ElementComponent();
							p.setName(controllerName);
							p.setNe_id(new Integer(iRELATION_ID).toString());
							p.setComponentnumber(controllerPort);
							p.setState("Added");
							p.setParentec_id(slotComponentId);
							p.setEctype("Controller");
							p.setCapacity(Integer.parseInt(controllerPorts));
							p.store(con);
							controllerPortId = p.getElementcomponentid();
							context.logDebug2("Create port: " + controllerName);
						}
						else
						{
							controllerPortId = ec[0].getElementcomponentid();
							context.logDebug2("Port: " + controllerName + " already exists");
						}
					

					}

					if (mrResultPort.group(SO_E1EXISTS) != null)
					{
						// Example: after "controller Cpos 1/0/0", the line " e1 6 channel-set 1
						// timeslot-list 1-31" gives "Serial1/0/0/6:1". The line " e1 6 unframed"
						// has no channel value and gives "Serial1/0/0/6:0".
						String interfaceName = "Serial" + controllerDevice + "/" + mrResultPort.group(SO_E1VALUE) + ":" + (mrResultPort.group(SO_CHANNELVALUE) == null ? "0" : mrResultPort.group(SO_CHANNELVALUE));
						Interface rif[] = Interface.findByName(con, interfaceName, "ne_id = " + iRELATION_ID);
						if (rif == null)
						{
							long bw = 0;
							Interface ri = new Interface();
							ri.setName(interfaceName);
							ri.setState("Up");
							ri.setActivationstate("Ready");
							ri.setUsagestate("Available");
							ri.setNe_id(new Integer(iRELATION_ID).toString());
							ri.setEc_id(controllerPortId);
							ri.setType("Serial");
							if (mrResultPort.group(SO_CHANNEL) != null)
							{
								String timeslots = mrResultPort.group(SO_TIMESLOTS);
								ri.setTimeslots(timeslots);
								int iSlotsNumber = ChannelizedInterface.getTimeslots(timeslots).length;
								ri.setNumberofslots(new Integer(iSlotsNumber).toString());
								// Each timeslot counts 64000, so a list that getTimeslots turns
								// into 31 entries gives 1984000.
								bw = 64000 * iSlotsNumber;
							}
							else if (mrResultPort.group(SO_UNFRAMED) != null)
							{
								// Unframed uses the whole E1: 32 slots of 64000 each, i.e.
								// 2048000.
								ri.setTimeslots("0-31");
								ri.setNumberofslots("32");
								bw = 2048000L;
							}
							ri.setBandwidth(new Long(bw).toString());
							ri.store(con);
							context.logDebug2("Create SONET interface: " + interfaceName);
						}
						else
						{
							// An existing interface changes only when its current component (ec_id,
							// as set on creation) is found and is not a Controller. One already under
							// a controller, or whose component is missing, keeps its stored values.
							ElementComponent port = ElementComponent.findByPrimaryKey(con, rif[0].getEc_id());
							if (port != null && !"Controller".equals(port.getEctype()))
							{
								rif[0].setEc_id(controllerPortId);
								long bw = 0;
								if (mrResultPort.group(SO_CHANNEL) != null)
								{
									String timeslots = mrResultPort.group(SO_TIMESLOTS);
									rif[0].setTimeslots(timeslots);
									int iSlotsNumber = ChannelizedInterface.getTimeslots(timeslots).length;
									rif[0].setNumberofslots(new Integer(iSlotsNumber).toString());
									bw = 64000 * iSlotsNumber;
								}
								else if (mrResultPort.group(SO_UNFRAMED) != null)
								{
									context.logDebug(" e1 6 unframed : visited" + " " + mrResultPort.group(SO_E1EXISTS));
									rif[0].setTimeslots("0-31");
									rif[0].setNumberofslots("32");
									bw = 2048000L;
								}
								rif[0].setBandwidth(new Long(bw).toString());
								rif[0].update(con);
								context.logDebug2("update SONET interface: " + interfaceName);
							}
						}
					}
					
					
					if (mrResultPort.group(SO_E1CHANNEL) != null || mrResultPort.group(SO_E1_UNFRAMED) != null)
					{
												
						String e1channel = "";
												
						// The channel number falls back to "0" for unframed or using e1 lines,
						// where group 20 is null.
						if (mrResultPort.group(SO_E1CHANNELVALUE)!= null && !"".equals(mrResultPort.group(SO_E1CHANNELVALUE)) && !"null".equals(mrResultPort.group(SO_E1CHANNELVALUE)))
						{
							e1channel = mrResultPort.group(SO_E1CHANNELVALUE);
						}
						else
						{
							e1channel = "0";	
						}
												
						// No e1 number appears in this name. After "controller E1 2/0/1", "
						// channel-set 3 timeslot-list 1-15" gives "Serial2/0/1:3", and an unframed
						// line gives "Serial2/0/1:0".
						String interfaceName = "Serial" + controllerDevice + ":" + e1channel;

						Interface rif[] = Interface.findByName(con, interfaceName, "ne_id = " + iRELATION_ID);
						if (rif == null)
						{
							long bw = 0;
							Interface ri = new Interface();
							ri.setName(interfaceName);
							ri.setState("Up");
							ri.setActivationstate("Ready");
							ri.setUsagestate("Available");
							ri.setNe_id(new Integer(iRELATION_ID).toString());
							ri.setEc_id(controllerPortId);
							ri.setType("Serial");
							// Group 22 is null only on channel-set lines, so this branch reads
							// their timeslot list. Unframed and using e1 lines take the full
							// 32-slot rate instead.
							if (mrResultPort.group(SO_E1_UNFRAMED) == null)
							{
								String timeslots = mrResultPort.group(SO_E1TIMESLOTS);
								ri.setTimeslots(timeslots);
								int iSlotsNumber = ChannelizedInterface.getTimeslots(timeslots).length;
								ri.setNumberofslots(new Integer(iSlotsNumber).toString());
								bw = 64000 * iSlotsNumber;
							}
							else
							{
								ri.setTimeslots("0-31");
								ri.setNumberofslots("32");
								bw = 2048000L;
							}
							ri.setBandwidth(new Long(bw).toString());
							ri.store(con);
							context.logDebug2("Create E1 interface: " + interfaceName);
						}
						else
						{
							// Same rule as for the e1 lines above: only an interface whose current
							// component exists and is not a Controller is moved under this
							// controller and has its values recomputed.
							ElementComponent port = ElementComponent.findByPrimaryKey(con, rif[0].getEc_id());
							if (port != null && !"Controller".equals(port.getEctype()))
							{
								rif[0].setEc_id(controllerPortId);
								long bw = 0;
								if (mrResultPort.group(SO_E1_UNFRAMED) == null)
								{
									String timeslots = mrResultPort.group(SO_E1TIMESLOTS);
									rif[0].setTimeslots(timeslots);
									int iSlotsNumber = ChannelizedInterface.getTimeslots(timeslots).length;
									rif[0].setNumberofslots(new Integer(iSlotsNumber).toString());
									bw = 64000 * iSlotsNumber;
								}
								else
								{
									rif[0].setTimeslots("0-31");
									rif[0].setNumberofslots("32");
									bw = 2048000L;
								}
								rif[0].setBandwidth(new Long(bw).toString());
								rif[0].update(con);
								context.logDebug2("update E1 interface: " + interfaceName);
							}
						}
					}
				}
			}
		}

		catch (Exception e)
		{
			// Any failure while reading or storing is logged and rethrown as WFException carrying
			// only the message. Rows stored before the failure are not removed here.
			e.printStackTrace();
			context.logInfo("Exception: " + e.getMessage());
			throw new WFException("Exception: " + e.getMessage());
		}
	}

	/**
	 * Sets the ne_id that later parseConf calls filter on and write into new rows.
	 */
	public void setParam0(int iNE_ID)
    {
		iRELATION_ID = iNE_ID;
	}

	public void setParam1(int iSlotRequested)
    {
		this.iSlotRequested = iSlotRequested;
	}
	
	public void setContext(WFContext context) {
		this.context = context;
	}
}
