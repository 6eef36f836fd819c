/*
 * Reads a device configuration text with three regular-expression passes and records what it finds
 * as inventory rows on the given database connection, all scoped to the network element id set
 * through setParam0. The first pass handles cau4 controllers and their e1 partitions. The second
 * handles ce1 controllers with their ds partitions or unpartitioned e1 lines. The third adds
 * controllers from "Physical interface: name," lines that the first two passes did not record. It
 * then repoints ds serial interfaces to a matching cau4 component and deletes ce1 controllers
 * whose name has exactly one colon, along with any slots left empty. Controller values carry over
 * from one match to the next, so a partition line attaches to the controller header found most
 * recently above it; setContext and setParam0 must be called before parseConf.
 */
package com.hp.ov.activator.vpn.parser.Juniper;

import com.hp.ov.activator.cr.inventory.ChannelizedInterface;
import com.hp.ov.activator.cr.inventory.ElementComponent;
import com.hp.ov.activator.cr.inventory.Interface;
import com.hp.ov.activator.cr.parser.ExecParser;
import com.hp.ov.activator.mwfm.component.WFContext;
import com.hp.ov.activator.mwfm.component.WFException;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This parser checks if serial interfaces already exist.
 * If not, then it creates them. If yes, then it checks their parents.
 * If the parent is not a controller, then this parser corrects this parent.
 */

public class JuniperMControllersParser implements ExecParser
{
  /**
   * Receives every log call in parseConf, starting with its first line, so setContext has to be
   * called before parsing.
   */
  public WFContext context = null;

  // Patterns
  // SONET pattern
  private static final String     SONET   = "(cau4-((\\d+)/(\\d+)/(\\d+)))|(partition (\\d+) interface-type (.*);)";
  /**
   * Group layout of SONET for a header such as "cau4-1/2/0": group 1 is "cau4-1/2/0", 2 is
   * "1/2/0", 3 is "1", 4 is "2", 5 is "0". Group 1 serves both to detect the header and to supply
   * the name, which is why two constants share it. For "partition 3 interface-type e1;" group 6 is
   * the whole line, 7 is "3" and 8 is "e1". A single find matches only one alternative, so the
   * groups of the other alternative are null.
   */
  private static final int SO_SONET  = 1;
  private static final int SO_SONAME = 1;
  private static final int SO_SODEVICE = 2;
  private static final int SO_SONETSLOT =  3;
  private static final int SO_SONETCARD =  4;
  private static final int SO_SONETPORT =  5;
  private static final int SO_PARTITION_LINE =  6;
  private static final int SO_PARTITION_NUMBER =  7;
  private static final int SO_INTERFACE_TYPE =  8;
  // E1 pattern
  private static final String     E1          = "(ce1-((\\d+)/(\\d+)/(\\d+)(:\\d+)?))\\s+\\{|(partition (\\d+) timeslots (.*) interface-type ds;)|(no-partition interface-type e1;)";
  /**
   * Group layout of E1. For "ce1-2/0/0:0 {" group 1 is "ce1-2/0/0:0", 2 is "2/0/0:0", 3 to 5 are
   * "2", "0", "0" and 6 is ":0". Group 6 is null for "ce1-2/0/0 {". The header only matches when
   * whitespace and "{" follow it. For "partition 10 timeslots 4 interface-type ds;" group 7 is the
   * line, 8 is "10" and 9 is "4". Group 10 is set only for the no-partition line.
   */
  private static final int E1_E1 = 1;
  private static final int E1_E1NAME = 1;
  private static final int E1_E1DEVICE = 2;
  private static final int E1_E1SLOT = 3;
  private static final int E1_E1CARD = 4;
  private static final int E1_E1PORT = 5;
  private static final int E1_E1CHANNEL = 6;
  private static final int E1_PARTITION_LINE = 7;
  private static final int E1_PARTITION_NUMBER = 8;
  private static final int E1_TIMESLOTS = 9;
  private static final int E1_NO_PARTITION = 10;

  //Pattern Controller
  private static final String     PC           = "Physical interface\\: (ce1-((\\d+)/(\\d+)/(\\d+))),|Physical interface\\: (cau4-((\\d+)/(\\d+)/(\\d+))),";
  /**
   * PC has two alternatives, so each match fills either groups 1 to 5 (ce1) or groups 6 to 10
   * (cau4), never both. For "Physical interface: cau4-1/2/0," group 6 is "cau4-1/2/0" and group 7
   * is "1/2/0". The comma after the name is required for a match.
   */
  private static final int PC_E1_NAME = 1;
  private static final int PC_E1_DEVICE = 2;
  private static final int PC_E1_SLOT = 3;
  private static final int PC_E1_CARD = 4;
  private static final int PC_E1_PORT = 5;
  private static final int PC_SONET_NAME = 6;
  private static final int PC_SONET_DEVICE = 7;
  private static final int PC_SONET_SLOT = 8;
  private static final int PC_SONET_CARD = 9;
  private static final int PC_SONET_PORT = 10;


    /**Serial interface name; group 1 is the parent SONET controller */
  public static String SERIAL_ITF = "ds-(\\d+/\\d+/\\d+):\\d+:\\d+";

     /**
      * For "ds-1/2/0:3:4" group 1 is "1/2/0". The check for serial interfaces turns this into the
      * component name "cau4-1/2/0".
      */
     public static int SERIAL_ITF_SONET_PARENT = 1;

    /**
     * Network element id. Every lookup filters on "ne_id = " followed by this value, and every
     * created row stores it as ne_id. It is 0 until setParam0 is called.
     */
    private int iRELATION_ID = 0;


    /**Default value of the requested slot*/
    private static final int SLOT_REQUESTED_DEFAULT_VALUE = -1;
    /**
     * Holds the value given to setParam1 and is -1 until that call.
     */
    private int iSlotRequested = SLOT_REQUESTED_DEFAULT_VALUE;


    // ------------------------------------------------------------------------
	/**
	 * Parses the controllers of the configuration and stores them with their
	 * serial interfaces.
     *
     * @param inputString the configuration data
     * @param con the database connection
     *
     * @exception WFException
	 */

    public void parseConf(String inputString, Connection con) throws WFException
    {

        // Uses context before any check, so context must already be set here.
        context.logInfo( "Parser Logging Info: Entering parseConf(String conf, Connection con)" );

        // This check sits outside the try block, so its WFException reaches the caller with its
        // own message and is not rewrapped as "Exception: ...".
        if (con == null)
        {
            throw new WFException("Parameter 'con' can't be null");
        }

        // A null inputString throws a NullPointerException here, before the try block, so the
        // exception is not converted to a WFException.
        String conf = new String (inputString);

        // Any exception in the steps below, including from store, update, delete of slots outside
        // the inner catches, or Integer.parseInt, ends the whole parse at the catch at the end.
        // Rows already stored by earlier matches are not touched there.
        try
        {
            context.logInfo("Start JuniperMControllersParser");;

            // These values live across all loop iterations and all three passes. A partition line
            // uses controllerDevice and controllerPortId from the last header matched before it,
            // and they stay "" if no header has matched yet.
            String slotComponentId      = "";
            String elementComponentId   = "";
            String controllerName  		= "";
            String controllerDevice  	= "";
            String controllerSlot       = "";
            String controllerCard       = "";
            String controllerPort       = "";
            String controllerPortId     = "";
            String controllerPorts      = "";

            // Names of controllers recorded by the first two passes. The physical-controller pass
            // skips any name found here. Channelized ce1 names such as "ce1-2/0/0:0" are never
            // added.
            Set<String> controllerSet = new HashSet<String>();

            // Step 1-2: create SONET controller and controller channelization
            //         If an 'e1' partition exists, then we have to create the serial
            // 	       interface
            Pattern pPatternPort = Pattern.compile(SONET, Pattern.MULTILINE);
            // The patterns contain no ^ or $, so the MULTILINE flag does not change what they
            // match. find walks the text left to right, which keeps partition lines after their
            // controller header.
            Matcher pmMatcherPort = pPatternPort.matcher(conf);
            while (pmMatcherPort.find())
            {
                MatchResult mrResultPort = pmMatcherPort.toMatchResult();
                if (mrResultPort == null)
                {
                    context.logInfo("No match found");
                    break;
                }
                context.logDebug2("Match SONET controller: " + mrResultPort.groupCount() );
                // Header branch. Since only one alternative matches per find, at most one of this
                // branch and the partition branch below runs for each match.
                if (mrResultPort.group(SO_SONET) != null)
                {
                    // 1. Create controller
                	controllerName = mrResultPort.group(SO_SONAME);
                    context.logDebug2("Adding SONET controller " + controllerName + " to controllerSet");
                    controllerSet.add(controllerName);
                    
                    controllerDevice = mrResultPort.group(SO_SODEVICE);
                    controllerSlot = mrResultPort.group(SO_SONETSLOT);
                    controllerCard = mrResultPort.group(SO_SONETCARD);
                    controllerPort = mrResultPort.group(SO_SONETPORT);
                    // Parsed by Integer.parseInt into the controller capacity when a new
                    // controller is stored.
                    controllerPorts = "63";  // Frac e1 channels on sonet?

                    // Slot
                    String slotName = "SONET-"+controllerSlot+"/"+controllerCard;
                    // A null result is taken to mean no slot of that name exists for this element,
                    // and a new one is stored. Otherwise the first match is reused, so running the
                    // parser again does not duplicate slots. For "cau4-1/2/0" the slot name is
                    // "SONET-1/2".
                    ElementComponent[] ec = ElementComponent.findByName(con, slotName, "ne_id = "+iRELATION_ID);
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
                        context.logInfo("Create slot: "+slotName);
                    }
                    else
                    {
                        slotComponentId = ec[0].getElementcomponentid();
                        context.logInfo("Slot: "+slotName+" already exists");
                    }

                    // Verify controller
                    ec = ElementComponent.findByName(con, controllerName, "ne_id = "+iRELATION_ID);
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

                        // Kept for the partition lines that follow this header until the next
                        // header replaces it.
                        controllerPortId = p.getElementcomponentid();

                        context.logInfo("Create port: "+controllerName);
                    }
                    else
                    {
                        controllerPortId = ec[0].getElementcomponentid();
                        context.logInfo("Port: "+controllerName+" already exists");
                    }
                }

                /**
                 * Only if subinterface.
                 */
                if (mrResultPort.group(SO_PARTITION_LINE) != null)
                {
                    /**
                     * Only if E1, not DS.
                     */
                    if (!"ce1".equals(mrResultPort.group(SO_INTERFACE_TYPE)))
                    {
                        /**
                         * Only if E1 partition
                         */
                        if ("e1".equals(mrResultPort.group(SO_INTERFACE_TYPE)))
                        {
                            // E1 serial interface
                            String interfaceName = "e1-" + controllerDevice + ":" + mrResultPort.group(SO_PARTITION_NUMBER);
                            // Reached only when group 8 is exactly "e1", since "ce1" and every
                            // other type fail the two tests above. For device "1/2/0" and
                            // partition 3, the name is "e1-1/2/0:3".
                            Interface[] rif = Interface.findByName(con, interfaceName, "ne_id = "+iRELATION_ID);
                            // A new interface is attached to the current controller with the full
                            // range "0-31". That is 32 slots, and 32 × 64000 gives the bandwidth
                            // of 2048000.
                            if (rif == null)
                            {
                                // Create only if does not already exist
                                Interface ri = new Interface();
                                ri.setName(interfaceName);
                                ri.setState("Up");
                                ri.setActivationstate("Ready");
                                ri.setUsagestate("Available");
                                ri.setNe_id(new Integer(iRELATION_ID).toString());
                                ri.setEc_id(controllerPortId);
                                ri.setType("Serial");
                                ri.setTimeslots("0-31");
                                ri.setNumberofslots("32");
                                long bw = 2048000;
                                ri.setBandwidth((new Long(bw)).toString());
                                ri.store(con);
                                context.logInfo("Create SONET interface: " + interfaceName);
                            }
                            else
                            {
                                // Verify if its parent (the component in ec_id) exists
                                ElementComponent port = ElementComponent.findByPrimaryKey(con, rif[0].getEc_id());
                                // If the stored parent id no longer resolves to a component, the
                                // interface is left as it is. Only a parent of a type other than
                                // "Controller" is replaced.
                                if ( port != null)
                                {
                                    if ( !"Controller".equals(port.getEctype()))
                                    {
                                        // Update if parent is wrong
                                        rif[0].setEc_id(controllerPortId);

                                        // Timeslots, slot count and bandwidth are reset to the
                                        // full-channel values together with the parent, so the
                                        // repaired row matches a newly created one.
                                        rif[0].setTimeslots("0-31");
                                        rif[0].setNumberofslots("32");
                                        long bw = 2048000;
                                        rif[0].setBandwidth((new Long(bw)).toString());
                                        rif[0].update(con);

                                        context.logInfo("Update SONET interface: " + interfaceName);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Step 3: create E1 controller and controller channelization
            //         If a 'partition' exists, then we have to create the serial
            // 	       interface
            pPatternPort = Pattern.compile(E1, Pattern.MULTILINE);
            // The second pass scans the whole configuration again from the start. Until its first
            // ce1 header matches, the controller values left by the last SONET match are still in
            // effect.
            pmMatcherPort = pPatternPort.matcher(conf);

            while (pmMatcherPort.find())
            {
                MatchResult mrResultPort = pmMatcherPort.toMatchResult();
                if (mrResultPort == null)
                {
                    context.logInfo("No match found");
                    break;
                }

                context.logDebug2("Match E1 controller: " + mrResultPort.groupCount() );
                // Slots and controllers are created for both plain and channelized ce1 headers.
                if (mrResultPort.group(E1_E1) != null)
                {
                    controllerName = mrResultPort.group(E1_E1NAME);
                    // Only an unchannelized header (group 6 null), such as "ce1-2/0/0", enters
                    // controllerSet. A channelized "ce1-2/0/0:0" still becomes a Controller
                    // component and is considered again by the deletion step at the end.
                    if (mrResultPort.group(E1_E1CHANNEL) == null){
                        context.logDebug2("Adding E1 controller " + controllerName + " to controllerSet");
                        controllerSet.add(controllerName);                                        
                    }
                    controllerDevice = mrResultPort.group(E1_E1DEVICE);
                    controllerSlot = mrResultPort.group(E1_E1SLOT);
                    controllerCard = mrResultPort.group(E1_E1CARD);
                    controllerPort = mrResultPort.group(E1_E1PORT);
                    // A ce1 controller is stored with capacity 0, unlike the 63 used for cau4.
                    controllerPorts = "0"; 
                    // Slot
                    String slotName = "E1-"+controllerSlot+"/"+controllerCard;
                    // For "ce1-2/0/0:0" the slot name is "E1-2/0", shared with every port on that
                    // slot and card.
                    ElementComponent[] ec = ElementComponent.findByName(con, slotName, "ne_id = "+iRELATION_ID);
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
                        context.logInfo("Create slot: "+slotName);
                    }
                    else
                    {
                        slotComponentId = ec[0].getElementcomponentid();
                        context.logInfo("Slot: "+slotName+" already exists");
                    }

                    // Verify controller
                    ec = ElementComponent.findByName(con, controllerName, "ne_id = "+iRELATION_ID);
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

                        context.logInfo("Create port: "+controllerName);
                    }
                    else
                    {
                        controllerPortId = ec[0].getElementcomponentid();
                        context.logInfo("Port: "+controllerName+" already exists");
                    }
                }

                if (mrResultPort.group(E1_PARTITION_LINE) != null)
                {
                    // controllerDevice includes any channel suffix, so device "2/0/0:0" with
                    // partition 10 gives "ds-2/0/0:0:10". That name has two colons and matches
                    // SERIAL_ITF with group 1 "2/0/0".
                    String interfaceName = "ds-" + controllerDevice + ":" + mrResultPort.group(E1_PARTITION_NUMBER);

                    Interface[] rif = Interface.findByName(con, interfaceName, "ne_id = "+iRELATION_ID);
                    if (rif == null)
                    {
                        // Create only if does not already exist
                        Interface ri = new Interface();
                        ri.setName(interfaceName);
                        ri.setState("Up");
                        ri.setActivationstate("Ready");
                        ri.setUsagestate("Available");
                        ri.setNe_id(new Integer(iRELATION_ID).toString());
                        ri.setEc_id(controllerPortId);
                        ri.setType("Serial");
                        // The slot count is the length of the array that
                        // ChannelizedInterface.getTimeslots returns for the raw timeslot text. If
                        // it returns 4 entries, the bandwidth is 4 × 64000 = 256000. The product
                        // is computed as an int and then widened to long.
                        String timeslots = mrResultPort.group(E1_TIMESLOTS);
                        ri.setTimeslots(timeslots);
                        int iSlotsNumber = ChannelizedInterface.getTimeslots(timeslots).length;
                        ri.setNumberofslots((new Integer(iSlotsNumber)).toString());
                        // bandwidth = SlotsNumber * 64000
                        long bw = iSlotsNumber*64000;
                        ri.setBandwidth((new Long(bw)).toString());
                        ri.store(con);
                        context.logInfo("Create DS interface: " + interfaceName);
                    }
                    else
                    {
                        // Verify if its parent exists
                        ElementComponent port = ElementComponent.findByPrimaryKey(con, rif[0].getEc_id());
                        // As in the SONET pass, an unresolved parent leaves the interface
                        // untouched. Only a parent of a type other than "Controller" triggers the
                        // repair.
                        if ( port != null)
                        {
                            if ( !"Controller".equals(port.getEctype()))
                            {
                                // Update if parent is wrong
                                rif[0].setEc_id(controllerPortId);

                                // The repair recomputes timeslots, count and bandwidth from the
                                // partition line currently in the configuration.
                                String timeslots = mrResultPort.group(E1_TIMESLOTS);
                                rif[0].setTimeslots(timeslots);
                                int iSlotsNumber = ChannelizedInterface.getTimeslots(timeslots).length;
                                rif[0].setNumberofslots((new Integer(iSlotsNumber)).toString());
                                long bw = iSlotsNumber*64000;
                                rif[0].setBandwidth((new Long(bw)).toString());
                                rif[0].update(con);

                                context.logInfo("Update DS interface: " + interfaceName);
                            }
                        }
                    }
                }

                // An unpartitioned ce1 gets one full-channel e1 interface named from the device,
                // for example "e1-2/0/0:1" for device "2/0/0:1", with 32 slots and 2048000
                // bandwidth.
                if (mrResultPort.group(E1_NO_PARTITION) != null)
                {
                    String interfaceName = "e1-" + controllerDevice;

                    Interface[] rif = Interface.findByName(con, interfaceName, "ne_id = "+iRELATION_ID);
                    if (rif == null)
                    {
                        // Create only if does not already exist
                        Interface ri = new Interface();
                        ri.setName(interfaceName);
                        ri.setState("Up");
                        ri.setActivationstate("Ready");
                        ri.setUsagestate("Available");
                        ri.setNe_id(new Integer(iRELATION_ID).toString());
                        ri.setEc_id(controllerPortId);
                        ri.setType("Serial");
                        ri.setTimeslots("0-31");
                        ri.setNumberofslots("32");
                        long bw = 2048000;
                        ri.setBandwidth((new Long(bw)).toString());
                        ri.store(con);
                        context.logInfo("Create E1 interface: " + interfaceName);
                    }
                    else
                    {
                        // Verify if its parent exists
                        ElementComponent port = ElementComponent.findByPrimaryKey(con, rif[0].getEc_id());
                        if ( port != null)
                        {
                            if ( !"Controller".equals(port.getEctype()))
                            {
                                // Update if parent is wrong
                                rif[0].setEc_id(controllerPortId);

                                rif[0].setTimeslots("0-31");
                                rif[0].setNumberofslots("32");
                                long bw = 2048000;
                                rif[0].setBandwidth((new Long(bw)).toString());
                                rif[0].update(con);

                                context.logInfo("Update E1 interface: " + interfaceName);
                            }
                        }
                    }
                }
            }
            
            // Step 5: create physical controllers
            pPatternPort = Pattern.compile(PC, Pattern.MULTILINE);
            // The third pass adds controllers named on "Physical interface: name," lines, using
            // the same slot and controller create-or-reuse logic as the passes above.
            pmMatcherPort = pPatternPort.matcher(conf);

            while (pmMatcherPort.find())
            {
                MatchResult mrResultPort = pmMatcherPort.toMatchResult();
                if (mrResultPort == null)
                {
                    context.logInfo("No match found");
                    break;
                }

                context.logDebug2("Match Physical controllers: " + mrResultPort.groupCount() );

                // Sonet controller group
                if (mrResultPort.group(PC_SONET_NAME) != null)
                {
                	// If this name was recorded by an earlier pass, nothing is done for this
                	// match.
                	controllerName = mrResultPort.group(PC_SONET_NAME);
                	
                	//if sonet controller was added before, do nothing                	
                    if (!controllerSet.contains(controllerName)){
                    	context.logDebug("New physical SONET controller: " + controllerName);
                        // Added to the set, so a second line for the same cau4 controller in this
                        // text is skipped.
                        controllerSet.add(controllerName);
                        controllerDevice = mrResultPort.group(PC_SONET_DEVICE);
                        controllerSlot = mrResultPort.group(PC_SONET_SLOT);
                        controllerCard = mrResultPort.group(PC_SONET_CARD);
                        controllerPort = mrResultPort.group(PC_SONET_PORT);
                        // Uses the same capacity value as the first pass, so controllers created
                        // from either source look alike.
                        controllerPorts = "63"; 
                        
                        // Slot
                        String slotName = "SONET-"+controllerSlot+"/"+controllerCard;
                        ElementComponent[] ec = ElementComponent.findByName(con, slotName, "ne_id = "+iRELATION_ID);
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
                            context.logInfo("Create slot: "+slotName);
                        }
                        else
                        {
                            slotComponentId = ec[0].getElementcomponentid();
                            context.logInfo("Slot: "+slotName+" already exists");
                        }

                        // Verify controller
                        ec = ElementComponent.findByName(con, controllerName, "ne_id = "+iRELATION_ID);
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

                            context.logInfo("Create port: "+controllerName);
                        }
                        else
                        {
                            controllerPortId = ec[0].getElementcomponentid();
                            context.logInfo("Port: "+controllerName+" already exists");
                        }
                    }
                }
                // E1 controller group
                if (mrResultPort.group(PC_E1_NAME) != null)
                {
                	// An E1 name found here is not added to controllerSet. A repeated line
                	// therefore runs the lookups again, which find the stored slot and controller
                	// and create nothing new.
                	controllerName = mrResultPort.group(PC_E1_NAME);
                	
                	//if E1 controller was added before, do nothing                	
                    if (!controllerSet.contains(controllerName)){
                    	context.logDebug("New physical E1 controller: " + controllerName);                        
                        controllerDevice = mrResultPort.group(PC_E1_DEVICE);
                        controllerSlot = mrResultPort.group(PC_E1_SLOT);
                        controllerCard = mrResultPort.group(PC_E1_CARD);
                        controllerPort = mrResultPort.group(PC_E1_PORT);
                        controllerPorts = "0"; 
                        
                        // Slot
                        String slotName = "E1-"+controllerSlot+"/"+controllerCard;
                        // Same slot naming as the second pass, so a slot created there is reused
                        // here.
                        ElementComponent[] ec = ElementComponent.findByName(con, slotName, "ne_id = "+iRELATION_ID);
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
                            context.logInfo("Create slot: "+slotName);
                        }
                        else
                        {
                            slotComponentId = ec[0].getElementcomponentid();
                            context.logInfo("Slot: "+slotName+" already exists");
                        }

                        // Verify controller
                        ec = ElementComponent.findByName(con, controllerName, "ne_id = "+iRELATION_ID);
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

                            context.logInfo("Create port: "+controllerName);
                        }
                        else
                        {
                            controllerPortId = ec[0].getElementcomponentid();
                            context.logInfo("Port: "+controllerName+" already exists");
                        }
                    }
                }
                
            }

            // Step 4: verify all interfaces related to a controller
            Interface[] interfaceList = Interface.findAll(con, " timeslots is not null and ne_id = "+iRELATION_ID);
            // Covers every interface of this element with non-null timeslots, including the ones
            // created by the passes above.
            if ( interfaceList != null )
            {
                for ( int i=0; i<interfaceList.length; i++)
                {
                    Interface itf = interfaceList[i];
                    // Used only for the skip test below. When the parent is not found, the
                    // interface is never skipped, whatever its name.
                    ElementComponent interfaceEC = ElementComponent.findByElementcomponentid(con, itf.getEc_id());
                    /**In case juniper added frame-checksum32 leaf as below
                     * interfaces {
                     *      ce1-2/0/0:0 {
                     *          frame-checksum32;
                     *          partition 10 timeslots 4 interface-type ds;
                     *          partition 20 timeslots 5 interface-type ds;
                     *      }
                     * }
                     */
                    String interfaceECName = (interfaceEC == null) ? null : interfaceEC.getName();
                    // Skips interfaces already under a component whose name contains "cau4", and
                    // names with fewer than two colons. For example, "e1-1/2/0:3" has one colon
                    // and is skipped, while "ds-2/0/0:0:10" has two and goes on to the pattern
                    // test.
                    if((interfaceEC != null) && (interfaceECName.contains("cau4") || (StringUtils.countMatches(itf.getName(), ":") < 2))){
                        continue;
                    }
                    /**
                     * Only when there is a controller parent, and it is not a channelized sonet.
                     */

                    String itfName = itf.getName();
                    // The pattern is not anchored, so find can match a "ds-" sequence anywhere in
                    // the name. Names without one produce no match and no change.
                    Pattern pPatternSerial = Pattern.compile(SERIAL_ITF, Pattern.MULTILINE);
                    Matcher pmMatcherSerial = pPatternSerial.matcher(itfName);

                    while (pmMatcherSerial.find())
                    {
                        MatchResult mrResultSerial = pmMatcherSerial.toMatchResult();
                        if (mrResultSerial == null)
                        {
                            continue;
                        }

                        // Sonet short name
                        if (mrResultSerial.group(SERIAL_ITF_SONET_PARENT) != null)
                        {
                            // For "ds-2/0/0:0:10" this looks for "cau4-2/0/0". If a component of
                            // that name exists for this element, the first one found becomes the
                            // interface's parent. If none exists, the interface keeps its current
                            // parent.
                            String sonetName = "cau4-" + mrResultSerial.group(SERIAL_ITF_SONET_PARENT);

                            // Get channelized sonet
                            ElementComponent[] ecList = ElementComponent.findAll(con, " name = '" + sonetName + "' and ne_id = "+iRELATION_ID);
                            if ( ecList != null )
                            {
                                itf.setEc_id(ecList[0].getElementcomponentid());
                                itf.update(con);
                            }
                        }
                    }
                }
            }
            
            // Step 6:
            // Remove
            // ce1-9/3/0:0
            // ce1-9/3/0:1
            // ce1-9/3/0:2
            // ce1-9/3/0:3
            // ce1-9/3/0:55 -> unchannelized.
            // This section will remove port from this type. For the rest of
            // ports will configure to DS and SONET

            /**
             * Retrieve all components for ne_id
             */
            ElementComponent[] ecList = ElementComponent.findAll(con, " ne_id = "+iRELATION_ID);

            // Runs after the interfaces have been repointed and goes through every component of
            // this element.
            if ( ecList != null )
            {
                for ( int i=0; i<ecList.length; i++)
                {
                    ElementComponent ecObj = ecList[i];
                    String ecName = ecObj.getName();
                    String ecType = ecObj.getEctype();
                    if ("Controller".equals(ecType))
                    {
                        // Only Controller components with "ce1" in the name and exactly one colon
                        // are removed. "ce1-9/3/0:0" is deleted, while "ce1-9/3/0" (no colon) is
                        // kept.
                        if (!ecName.contains("ce1") || (StringUtils.countMatches(ecName, ":") != 1) ) {
                            continue;
                        }
                        // The parent id is read before the delete, so the slot can still be
                        // checked once the controller is gone.
                        String parentEcId = ecObj.getParentec_id();
                        try
                        {
                            // A failed delete is logged so that the remaining components are
                            // still processed.
                            ecObj.delete(con);
                        }
                        catch(Exception ex)
                        {
                            // Only the message is logged, and the loop continues with the slot
                            // check and the next component.
                            context.logWarning("Could not delete controller " + ecName + ": " + ex.getMessage());
                        }

                        // A slot is removed only when no component still names it as parent. After
                        // "ce1-9/3/0:0" is deleted, slot "E1-9/3" survives while "ce1-9/3/0" still
                        // points to it.
                        int parentCount = ElementComponent.findByParentec_idCount(con, parentEcId);
                        if ((parentEcId != null) && (!"".equals(parentEcId)) && (parentCount < 1))
                        {
                            // If the slot id resolves to nothing, nothing more is done for this
                            // controller.
                            ElementComponent ecParentSlot = ElementComponent.findByElementcomponentid(con, parentEcId);
                            if ( ecParentSlot != null )
                            {
                                try
                                {
                                    ecParentSlot.delete(con);
                                }
                                catch(Exception ex)
                                {
                                    // A failed slot delete is logged and does not stop the loop.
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
            // The original exception is printed and its message logged. The caller receives a
            // WFException that carries only that message text, not the original cause.
            e.printStackTrace();
            context.logInfo("Exception: "+e.getMessage());
            throw new WFException("Exception: "+e.getMessage());
        }
    }
    // ------------------------------------------------------------------------

    /**
     * Set variable parameter 0
     *
     * @param iNE_ID function parameter is the network element id
     *
     */

     public void setParam0(int iNE_ID){
          // Sets the element id that scopes every lookup, every created row and every deletion in
          // parseConf, so it has to be called before parsing.
          iRELATION_ID = iNE_ID;
      }


    // ------------------------------------------------------------------------
    /**
     * Set variable parameter 1
     * @param iSlotRequested function parameter is the requested slot
     */

    public void setParam1(int iSlotRequested){
         this.iSlotRequested = iSlotRequested;
     }

    // ------------------------------------------------------------------------
    /**
     * Set context variable in order to send logging diagnostic messages
     * @param context WFContext function parameter is the context
     */

    public void setContext(WFContext context)
    {
        // This is the logger for every message parseConf writes, so this call must come before
        // parseConf.
        this.context = context;
    }
}
