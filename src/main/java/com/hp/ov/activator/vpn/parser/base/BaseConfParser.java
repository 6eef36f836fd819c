/*
 * Provides the shared upload flow for parsers that turn a device's configuration text into
 * interface and element-component rows for one network element. parseConf checks the connection,
 * loads the element chosen by setParam0, reads optional per-class properties and records whether
 * the element had any inventory yet. It then hands the text to the subclass's _parseConf inside
 * one transaction. The protected helpers classify, match, store and update Interface rows against
 * those already held for the element. Without a WFContext the store helpers only log and assign
 * random ids and nothing is committed, so setParam0, and setContext for a real run, must be called
 * before parseConf.
 */
package com.hp.ov.activator.vpn.parser.base;

import com.hp.ov.activator.cr.inventory.ElementComponent;
import com.hp.ov.activator.cr.inventory.InterfaceType;
import com.hp.ov.activator.cr.inventory.Link;
import com.hp.ov.activator.cr.inventory.NetworkElement;
import com.hp.ov.activator.cr.inventory.TerminationPoint;
import com.hp.ov.activator.cr.parser.ExecParser;
import com.hp.ov.activator.mwfm.component.WFContext;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.vpn.inventory.Interface;
import com.hp.ov.activator.vpn.parser.util.Utils;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

/**
 * Subclasses supply _parseConf and the name-based type and bandwidth lookups; everything else here
 * is shared.
 */
public abstract class BaseConfParser implements ExecParser {
	protected static final String EC_TYPE_CONTROLLER = "Controller";
	protected static final String EC_TYPE_PORT = "Port";
	protected static final String EC_TYPE_SLOT = "Slot";

	protected static final String ENCAPSULATION_ETHERNET_DOT1Q = "dot1Q";
	protected static final String ENCAPSULATION_NONE = "none";

	protected static final String IF_SUBTYPE_ACCESS = "Access";
	protected static final String IF_SUBTYPE_VPWS_PORT_VLAN = "VPWS-PortVlan";
	
	protected static final String IF_TYPE_AGGREGATED = "Aggregated";
	protected static final String IF_TYPE_EFM = "EFM";
	protected static final String IF_TYPE_ETHERNET = "Ethernet";
	protected static final String IF_TYPE_IPMD = "IPMD";
	protected static final String IF_TYPE_LOOPBACK = "Loopback";
	protected static final String IF_TYPE_UNKNOWN = "Unknown";
	
	
	/**
	 * Matches runs of CR and LF together, so splitting on it yields no empty entries between
	 * consecutive line breaks.
	 */
	protected static final String REGEXP_SPLIT_LINES = "[\r\n]+";
	
	protected static final String STATE_ADDED = "Added";
	protected static final String STATE_DOWN = "Down";
	protected static final String STATE_UNKNOWN = "Unknown";
	protected static final String STATE_UP = "Up";

	protected static final String USAGE_STATE_AVAILABLE = "Available";
	protected static final String USAGE_STATE_EO_FTTC_ACCESS = "EoFTTCAccess";
	protected static final String USAGE_STATE_IN_BUNDLE = "InBundle";
	protected static final String USAGE_STATE_NOT_PRESENT = "NotPresent";
	protected static final String USAGE_STATE_RESERVED = "Reserved";
	protected static final String USAGE_STATE_SUBIFPRESENT = "SubIfPresent";
	protected static final String USAGE_STATE_TRUNK = "Trunk";
	protected static final String USAGE_STATE_TRUNK_ALL = "TrunkAll";
	
	/**
	 * Reads bundle ids across the whole CR_INTERFACE table, not just this element, so ids from
	 * assignBundleId are unique table-wide.
	 */
	private static final String STMT_FIND_BUNDLEIDS = "SELECT DISTINCT BUNDLEID\r\n" +
			"FROM CR_INTERFACE\r\n" +
			"WHERE BUNDLEID IS NOT NULL";
	private static final String WHERE_IF_TYPE_AGGREGATED = "CRModel#Interface.Type = 'Aggregated'";

	/**
	 * A String.format pattern; the element id fills the %s.
	 */
	protected static final String WHERE_NE_ID = "NE_Id=%s";
	protected static final String WHERE_PARENTEC_ID_IS_NULL = "PARENTEC_ID is null";

	/**
	 * True when the element had no termination points and no element components at the start of
	 * parseConf; false until parseConf sets it.
	 */
	private boolean clean = false;

	//ACTIVATION STATES
	protected static final String ACTIVATION_STATE_ACTIVATED = "Activated";
	protected static final String ACTIVATION_STATE_FAILED = "Failed";
	protected static final String ACTIVATION_STATE_READY = "Ready";
	protected static final String ACTIVATION_STATE_UNDEFINED = "Undefined";

	protected Connection con = null;
	/**
	 * A null context marks a dry run: the store helpers log instead of writing, and parseConf
	 * never commits.
	 */
	protected WFContext context = null;
	protected NetworkElement ne = null;
	protected Integer neId = null;
	protected Properties parserProperties;
	protected Integer slotId = null;

	@Override
	public void parseConf(String conf, Connection con) throws WFException {
		boolean autoCommit = false;

		try {
			// Set before the null check so the catch and finally blocks see the same connection
			// the helpers use.
			this.con = con;

			// Checks
			if (con == null) {
				throw new WFException("No database connection available");
			}
			
			// The caller's auto-commit mode is saved here and restored in finally.
			autoCommit = con.getAutoCommit();
			con.setAutoCommit(false);
			// Properties are loaded after the element because a missing or unknown element id
			// fails first.
			loadNE();
			
			loadParserProperties();

			// Both counts must be zero for the element to count as clean; findExistingInterface
			// then skips its lookups.
			clean = TerminationPoint.findByNe_idCount(con, ne.getPrimaryKey()) == 0 &&
				ElementComponent.findByNe_idCount(con, ne.getPrimaryKey()) == 0;
			if (!incrementalSupported() && !wasClean()) {
				throw new WFException(MessageFormat.format("Device {0} is not clean and incremental upload is not supported", ne.getName()));
			}

			// Everything the subclass writes here is committed together below. Any failure before
			// it rolls it back (see finally), and so does a dry run (no context), which keeps
			// nothing.
			_parseConf(conf);

			if (context != null) {
				con.commit();
			}
		}
		catch (SQLException e) {
			// Only SQL failures are logged and wrapped here; a WFException from the checks or from
			// _parseConf passes straight out, and finally still rolls it back.
			logDebug2(String.format("SQL exception during upload: %s", e.getMessage()));
			try {
				con.rollback();
			}
			catch (SQLException e1) {
				logDebug2(String.format("Rollback failed: %s", e1.getMessage()));
			}
			throw new WFException("SQL exception during upload", e);
		}
		finally {
			if (con != null) {
				try {
					// After the commit this rolls back nothing. After a failure it drops the rows
					// written so far, which restoring auto-commit would otherwise commit.
					con.rollback();
					con.setAutoCommit(autoCommit);
				}
				catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public void setContext(WFContext context) {
		this.context = context;
	}

	@Override
	public void setParam0(int neId) {
		this.neId = neId;
	}

	@Override
	public void setParam1(int slotId) {
		this.slotId = slotId;
	}

	/**
	 * Keeps the old primary key so the later update hits the existing row. The old activation
	 * state is kept only when it is Activated or Failed; Ready or Undefined is replaced by the new
	 * interface's state.
	 */
	private void copyOldInformation(Interface iface, Interface old)
			throws WFException {
		iface.setPrimaryKey(old.getPrimaryKey());
		if (!actStateReadyOrUndefined(old)) {
			iface.setActivationstate(old.getActivationstate());
		}
	}

	/**
	 * Needs setParam0 first. Both a lookup error and a missing row stop the upload before anything
	 * is written.
	 */
	private void loadNE() throws WFException {
		if (neId == null) {
			throw new WFException("Missing NE id");
		}
		try {
			ne = NetworkElement.findByNetworkelementid(con, String.valueOf(neId));
		}
		catch (SQLException e) {
			throw new WFException(String.format("Could not load NE (id=%d)", neId), e);
		}
		if (ne == null) {
			throw new WFException(String.format("Could not find specified NE (id=%d)", neId));
		}
	}

	protected abstract void _parseConf(String conf) throws WFException,
			SQLException;

	/**
	 * A null state counts as Undefined. Any state outside the four known values throws instead of
	 * returning, so callers also fail on unexpected data.
	 */
	protected boolean actStateReadyOrUndefined(Interface iface)
			throws WFException {
		String state = iface.getActivationstate();
		if (state == null || ACTIVATION_STATE_UNDEFINED.equals(state)
				|| ACTIVATION_STATE_READY.equals(state)) {
			return true;
		}
		if (ACTIVATION_STATE_ACTIVATED.equals(state)
				|| ACTIVATION_STATE_FAILED.equals(state)) {
			return false;
		}
		throw new WFException(MessageFormat.format(
				"Unexpected activation state ''{0}''", state));
	}

	protected void assignBundleId(Interface iface) throws SQLException {
		Set<String> usedIds = new HashSet<String>();
		try (Statement stmt = con.createStatement();
				ResultSet res = stmt.executeQuery(STMT_FIND_BUNDLEIDS)) {
			while (res.next()) {
				usedIds.add(res.getString(1));
			}
		}
		// Pick the lowest positive bundle id not yet in use
		int i;
		// The ids are compared as strings, so used ids {"1","2","4"} give 3, while a stored "01"
		// would not block 1.
		for (i = 1; usedIds.contains(String.valueOf(i)); i++)
			;

		iface.setBundleid(String.valueOf(i));
	}

	protected void copySortingField(Interface to, Interface from) {
		to.setNnmi_id(from.getNnmi_id());
	}

	protected Interface[] findAggregations() throws SQLException {
		return Interface.findByNe_id(con, String.valueOf(neId),
				WHERE_IF_TYPE_AGGREGATED);
	}

	/**
	 * On a clean element no query is made. A null result means no match and one row is returned;
	 * any other result throws. A lookup error becomes a WFException that carries no cause.
	 */
	protected Interface findExistingInterface(Interface iface)
			throws WFException, SQLException {
		if (wasClean()) {
			return null;
		}

		Interface[] results;

		try {
			results = Interface.findByNe_idname(con, iface.getNe_id(),
					iface.getName());
		} catch (Exception e) {
			throw new WFException("Failed to search for existing interfaces");
		}

		if (results == null) {
			return null;
		}
		if (results.length == 1) {
			return results[0];
		}

		throw new WFException(
				"Found several existing interfaces with the same name, this is unexpected");
	}

	protected boolean hasLinks(Interface iface) throws SQLException {
		// Counts links whose TP1 or TP2 equals this interface's termination point id, so the
		// interface needs its id set.
		String where = String.format("'%s' IN (TP1, TP2)",
				iface.getTerminationpointid());
		int count = Link.findAllCount(con, where);
		return count > 0;
	}

	protected boolean hasNoChildren(Interface iface) throws SQLException {
		int count = Interface.findByParentifCount(con, iface.getPrimaryKey());
		return count == 0;
	}

	protected boolean hasSubInterfaces(Interface oldIface) throws SQLException {
		int count = Interface.findByParentifCount(con, oldIface.getPrimaryKey());
		return count > 0;
	}

	protected boolean incrementalSupported() {
		return true;
	}

	/**
	 * New interfaces start Reserved, Undefined, Up and without encapsulation. Type and bandwidth
	 * come from the subclass, and the bandwidth stays unset when the lookup gives null.
	 */
	protected Interface initInterface(String name) {
		Interface iface = new Interface();
		iface.setNe_id(String.valueOf(neId));
		iface.setName(name);
		iface.setEncapsulation(ENCAPSULATION_NONE);
		iface.setUsagestate(USAGE_STATE_RESERVED);
		iface.setActivationstate(ACTIVATION_STATE_UNDEFINED);
		iface.setState(STATE_UP);
		iface.setType(interfaceTypeFromName(name));

		Long bw = interfaceBWFromName(name);
		if (bw != null) {
			iface.setBandwidth(bw.toString());
		}

		return iface;
	}

	protected Interface initVLANSubInterface(Interface parent, int vlan) {
		Interface iface = new Interface();
		// A parent named Gi0/1 with VLAN 100 gives Gi0/1.100.
		iface.setName(String.format("%s.%d", parent.getName(), vlan));
		iface.setNe_id(parent.getNe_id());
		iface.setState(parent.getState());
		iface.setType(parent.getType());
		// Points at the parent's termination point id, so the parent must already be stored; in a
		// dry run storeInterface gives it a random id for this.
		iface.setParentif(parent.getTerminationpointid());
		iface.setUsagestate(USAGE_STATE_RESERVED);
		iface.setActivationstate(ACTIVATION_STATE_UNDEFINED);
		iface.setVlanid(String.valueOf(vlan));
		iface.setEncapsulation(parent.getEncapsulation());
		iface.set__count(0);
		return iface;
	}

	protected abstract Long interfaceBWFromName(String name);

	protected abstract String interfaceTypeFromName(String name);

	protected boolean isAccess(Interface iface) {
		return USAGE_STATE_SUBIFPRESENT.equals(iface.getUsagestate());
	}

	protected boolean isActivated(Interface iface) {
		return ACTIVATION_STATE_ACTIVATED.equals(iface.getActivationstate());
	}

	protected boolean isActivatedOrFailed(Interface iface) {
		return ACTIVATION_STATE_ACTIVATED.equals(iface.getActivationstate())
				|| ACTIVATION_STATE_FAILED.equals(iface.getActivationstate());
	}

	protected boolean isBundled(Interface iface) {
		return USAGE_STATE_IN_BUNDLE.equals(iface.getUsagestate());
	}

	protected boolean isLegacySubIf(Interface subIf) {
		String state = subIf.getActivationstate();
		return ACTIVATION_STATE_UNDEFINED.equals(state)
				|| Utils.stringEmpty(state);
	}

	protected boolean isTrunk(Interface iface) {
		return USAGE_STATE_TRUNK.equals(iface.getUsagestate())
				|| USAGE_STATE_TRUNK_ALL.equals(iface.getUsagestate());
	}

	protected boolean isTrunkAll(Interface iface) {
		return USAGE_STATE_TRUNK_ALL.equals(iface.getUsagestate());
	}

	/**
	 * Requires a non-null usage state on from. An unchanged usage is always allowed. Otherwise
	 * Activated or Failed interfaces may not change, and a trunk may change only while no link
	 * uses it.
	 */
	protected boolean isUsageStateChangeAllowed(Interface from, Interface to)
			throws SQLException, WFException {
		if (from.getUsagestate().equals(to.getUsagestate())) {
			return true;
		}
		if (!actStateReadyOrUndefined(from)) {
			return false;
		}
		if (isTrunk(from)) {
			return !hasLinks(from);
		}

		return true;
	}

	/**
	 * Load the vendor interface type to generic interface type mapping.
	 */
	protected Map<String, String> loadInterfaceTypeMap(String vendor)
			throws SQLException {
		Map<String, String> map = new HashMap<String, String>();

		InterfaceType[] types = InterfaceType.findByVendor(con, null);

		if (types != null) {
			for (InterfaceType type : types) {
				map.put(type.getInterfacetypename(), type.getGenerictype());
			}
		}

		types = InterfaceType.findByVendor(con, vendor);
		if (types != null) {
			for (InterfaceType type : types) {
				map.put(type.getInterfacetypename(), type.getGenerictype());
			}
		}

		return map;
	}
	
	protected void loadParserProperties() {
		parserProperties = new Properties();
		// Without a context (a dry run) there is no etc folder, so parserProperties stays empty.
		if (context == null) {
			return;
		}
		// The file is named after the concrete subclass, so each parser reads its own properties;
		// a missing file only logs a warning and leaves the set empty.
		String path = String.format("%s/config/ifUpload/%s.properties",
				context.getMwfmEtc(), this.getClass().getName());
		try (Reader reader = new FileReader(path)) {
			parserProperties.load(reader);
		} catch (Exception e) {
			context.logWarning(MessageFormat.format(
					"Failed to load parser properties for {0}: {1}",
					this.getClass().getName(), e.getMessage()));
		}
	}

	protected void logDebug2(String msg) {
		if (context != null) {
			context.logDebug2(msg);
		} else {
			System.out.println(String.format("[D] %s", msg));
		}
	}

	protected void logWarn(String msg) {
		if (context != null) {
			context.logWarning(msg);
		} else {
			System.out.println(String.format("[!] %s", msg));
		}
	}

	protected void markFailed(Interface iface) throws SQLException {
		markFailed(iface, false);
	}

	/**
	 * With recursive set, children found by parent id are marked depth first, each through its own
	 * update. This writes through the connection even in a dry run, where the final rollback
	 * discards it.
	 */
	protected void markFailed(Interface iface, boolean recursive) throws SQLException {
		iface.setActivationstate(ACTIVATION_STATE_FAILED);
		iface.update(con);
		if (recursive) {
			Interface[] children = Interface.findByParentif(con,
					iface.getPrimaryKey());
			if (children != null) {
				for (Interface child : children) {
					markFailed(child, true);
				}
			}
		}
	}

	protected boolean matchingParent(Interface iface, Interface oldIface) {
		return Utils.stringEquals(iface.getParentif(), oldIface.getParentif());
	}

	protected boolean matchingUsage(Interface iface, Interface oldIface)
			throws SQLException {
		return Utils.stringEquals(iface.getUsagestate(),
				oldIface.getUsagestate());
	}

	protected void storeEC(ElementComponent ec) throws SQLException {
		if (context != null) {
			ec.store(con);
		} else {
			// In a dry run the component gets a random id, possibly negative, so later code that
			// needs an id still finds one.
			ec.setElementcomponentid(String.valueOf(new Random().nextInt()));
			logDebug2("Should save element component " + ec);
		}
	}

	protected void storeInterface(Interface iface) throws SQLException {
		if (context != null) {
			iface.store(con);
		} else {
			logDebug2("Should save interface " + iface);
			iface.setTerminationpointid(String.valueOf(new Random().nextInt()));
		}
	}

	protected void storeOrUpdateInterface(Interface iface) throws SQLException,
			WFException {
		Interface oldIface = findExistingInterface(iface);
		storeOrUpdateInterface(iface, oldIface);
	}

	/**
	 * Pass null for oldIface to force an insert; a non-null one is merged by copyOldInformation
	 * and updated in place.
	 */
	protected void storeOrUpdateInterface(Interface iface, Interface oldIface)
			throws SQLException, WFException {
		if (context != null) {
			if (oldIface != null) {
				copyOldInformation(iface, oldIface);
				iface.update(con);
			} else {
				iface.store(con);
			}
		} else {
			logDebug2("Should save interface " + iface);
			iface.setTerminationpointid(String.valueOf(new Random().nextInt()));
		}
	}

	/**
	 * Clears the fields in memory only; the caller must still update the interface.
	 */
	protected void unbundleInterface(Interface iface) {
		iface.setParentif(null);
		iface.setBundleid(null);
		iface.setBundlekey(null);
	}

	protected void updateInterface(Interface iface) throws SQLException {
		if (context != null) {
			iface.update(con);
		} else {
			logDebug2("Should update interface " + iface);
		}
	}

	/**
	 * Gives the value computed in parseConf, so it is meaningful only during _parseConf.
	 */
	protected boolean wasClean() throws SQLException {
		return clean;
	}
}
