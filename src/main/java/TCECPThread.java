/*
 * Runs a background polling loop that keeps database triggers in step with the trigger
 * configurations stored on a central configuration server for this agent. Each cycle connects to
 * the server, collects the trigger configurations assigned to this agent, and connects to each
 * configured database. There it installs the agent API package where needed, recreates triggers
 * whose checksum, code or presence has changed, and drops recorded triggers that no longer have a
 * configuration. A local trigger record list, loaded and saved through TCOraTriggersFileServices,
 * links the cycles, and global settings from the server can change the polling interval of the
 * next sleep. init must be called before start, because run reads the configuration and log
 * service that init stores.
 */
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Each pass of run flows getEventConfigurations, then processEntries, then dropTriggers, then
 * getGlobalSettings; fields carry results between these steps rather than parameters alone.
 */
public class TCECPThread extends Thread {
	/**
	 * Stores the configuration and log service for run and sets m_synchFirst, so the first full
	 * cycle also re-runs unchanged triggers when the configuration reports a change. A null
	 * configuration returns E_INVALIDARG, kept in m_hResult, before anything is stored.
	 */
	public long init(TCAgentOraConfig agentConfig,
			TCEventLogServices eventLogServices) {
		if (agentConfig == null) {
			m_hResult = TCERRORCODES.E_INVALIDARG;
			return m_hResult;

		}
		m_synchFirst = true;
		m_eventLogServices = eventLogServices;
		m_eventLogServices
				.createLogEntry(
						"TCECPThread",
						TCEVENTLOGTYPE.LT_INFORMATION,
						"init called",
						0,
						false);
		m_agentConfig = agentConfig;
		return (0L);
	}

	/**
	 * Has no effect; the loop in run has no exit condition of its own.
	 */
	public void shutdown() {

	}

	/**
	 * Closes and drops the server connection if one is open, and otherwise only logs, so run can
	 * call it at the start of every cycle whatever state the previous cycle left.
	 */
	private long disconnectServer() {
		m_eventLogServices
				.createLogEntry(
						"TCECPThread",
						TCEVENTLOGTYPE.LT_INFORMATION,
						"disconnectServer called",
						0,
						false);
		if (m_clientConnector != null) {
			m_eventLogServices
					.createLogEntry(
							"TCECPThread",
							TCEVENTLOGTYPE.LT_INFORMATION,
							"disconnectServer != null called",
							0,
							false);

			m_clientConnector.close();
			m_clientConnector = null;
		}

		return (0L);
	}

	/**
	 * Reports whether a package install was already recorded for the same host, SID and login
	 * name; the port is not compared, so two configurations that differ only by port share one
	 * install record.
	 */
	private boolean arePackagesInstalled(Vector packagesInstalled,
			TCEVENTCONFIG ce) {
		for (int j = 0; j < packagesInstalled.size(); j++) {
			TCEVENTCONFIG ceInstalled = (TCEVENTCONFIG) packagesInstalled
					.get(j);
			if (ceInstalled.ORATRIGCT_ORAHOST.compareTo(ce.ORATRIGCT_ORAHOST) == 0
					&& ceInstalled.ORATRIGCT_SID.compareTo(ce.ORATRIGCT_SID) == 0
					&& ceInstalled.ORATRIGCT_LOGINNAME.compareTo(ce.ORATRIGCT_LOGINNAME) == 0) {
				m_eventLogServices
						.createLogEntry(
								"TCECPThread",
								TCEVENTLOGTYPE.LT_INFORMATION,
								"packages are installed",
								0,
								false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Executes the configuration's trigger script as DDL on the given open connection and returns
	 * the JDBC status unchanged: 0 on success, otherwise the error code after logging it with the
	 * script text.
	 */
	private long runScript(TCEVENTCONFIG ce, TCJDBCServices jdbc) {
		long lhResult = 0;
		if (ce == null) {
			return TCERRORCODES.E_INVALIDARG;

		}
		m_eventLogServices
				.createLogEntry(
						"TCECPThread",
						TCEVENTLOGTYPE.LT_INFORMATION,
						"runScript called = "
								+ ce.ORATRIGCT_SCRIPT,
						0,
						false);
		lhResult = jdbc.executeDDL(ce.ORATRIGCT_SCRIPT);
		if (lhResult != 0L) {
			m_eventLogServices
					.createLogEntry(
							"TCECPThread",
							TCEVENTLOGTYPE.LT_ERROR,
							"runScript failed ="
									+ ce.ORATRIGCT_SCRIPT,
							lhResult,
							false);
			return lhResult;
		}
		m_eventLogServices
				.createLogEntry(
						"TCECPThread",
						TCEVENTLOGTYPE.LT_INFORMATION,
						"runScript ended successfully",
						0,
						false);
		return lhResult;
	}

	/**
	 * Tells dropTriggers whether a recorded trigger still has a matching configuration, keyed on
	 * host, SID, port, trigger name and login name.
	 */
	private boolean providerExists(TCORAFILETRIGGERS trigger,
			TCEVENTCONFIG ce[]) {
		// A null array or one with only null slots yields false, so every recorded trigger counts
		// as orphaned and is dropped when no configurations were retrieved.
		if (ce != null)
			for (int i = 0; i < ce.length; i++)
				if (ce[i] != null
						&& trigger.HOST.compareTo(ce[i].ORATRIGCT_ORAHOST) == 0
						&& trigger.SID.compareTo(ce[i].ORATRIGCT_SID) == 0
						&& trigger.PORT == ce[i].ORATRIGCT_ORAPORT
						&& trigger.TRIGGER.compareTo(ce[i].ORATRIGCT_TRIGGERNAME) == 0
						&& trigger.USER.compareTo(ce[i].ORATRIGCT_LOGINNAME) == 0) {
					m_eventLogServices
							.createLogEntry(
									"TCECPThread",
									TCEVENTLOGTYPE.LT_INFORMATION,
									"providerExists exists "
											+ trigger.HOST
											+ " "
											+ trigger.SID,
									0,
									false);
					return true;
				}

		return false;
	}

	/**
	 * Drops every recorded trigger that no configuration matches any more, then rewrites the
	 * record file without them. Each drop opens its own connection with the credentials saved in
	 * the record, since the configuration that held them is gone.
	 */
	private long dropTriggers(TCEVENTCONFIG ce[], Vector vecOraTriggers)
			throws InvalidKeyException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			IllegalStateException, IllegalBlockSizeException,
			BadPaddingException {
		long lhResult = 0L;
		// Indices are gathered first and removed after the loop so that removing elements does not
		// shift the positions still being iterated.
		Vector vecPositions2Remove = new Vector();
		for (int i = 0; i < vecOraTriggers.size(); i++) {
			TCORAFILETRIGGERS trigger = (TCORAFILETRIGGERS) vecOraTriggers
					.get(i);
			if (!providerExists(trigger, ce)) {
				TCJDBCServices jdbc = new TCJDBCServices();
				lhResult = jdbc.init(
						trigger.HOST,
						trigger.PORT,
						trigger.SID,
						trigger.USER,
						trigger.PASS,
						trigger.CONNECTAS);
				// A failed connection returns at once; triggers already dropped in this call keep
				// their records because the removal step below is skipped.
				if (lhResult != 0L) {
					m_eventLogServices
							.createLogEntry(
									"Oracle Agent Event Configuration Processor",
									TCEVENTLOGTYPE.LT_ERROR,
									"dropTriggers.jdbc.init() failed = "
											+ trigger.HOST
											+ " "
											+ trigger.PORT
											+ " "
											+ trigger.SID,
									lhResult,
									false);
					return lhResult;
				}
				// The trigger is qualified with its owner, e.g. user SCOTT and trigger T1 give
				// SCOTT.T1, so the drop does not depend on the session's default schema.
				lhResult = jdbc
						.dropTrigger(trigger.USER
								+ "."
								+ trigger.TRIGGER);
				if (lhResult != 0L) {
					m_eventLogServices
							.createLogEntry(
									"Oracle Agent Event Configuration Processor",
									TCEVENTLOGTYPE.LT_ERROR,
									"dropTriggers.jdbc.dropTrigger() failed = "
											+ trigger.USER
											+ " "
											+ trigger.TRIGGER,
									lhResult,
									false);
					// Drop failures whose message starts with ORA-04080 are tolerated: the code
					// still commits and removes the record. Any other drop error ends the call
					// after disconnecting.
					if (!TCError.m_errorMsg.startsWith("ORA-04080")) {
						m_eventLogServices
								.createLogEntry(
										"Oracle Agent Event Configuration Processor",
										TCEVENTLOGTYPE.LT_ERROR,
										"dropTriggers: Error dropping trigger;"
												+ trigger.USER
												+ "."
												+ trigger.TRIGGER
												+ ";"
												+ jdbc.connectionString()
												+ ";"
												+ oraError(jdbc),
										lhResult,
										false);
						jdbc.disconnect();
						return lhResult;
					}
				}
				lhResult = jdbc.commit();
				jdbc.disconnect();
				if (lhResult != 0L) {
					m_eventLogServices
							.createLogEntry(
									"Oracle Agent Event Configuration Processor",
									TCEVENTLOGTYPE.LT_ERROR,
									"dropTriggers.jdbc.commit() failed.",
									lhResult,
									false);
					return lhResult;
				}
				m_eventLogServices
						.createLogEntry(
								"Oracle Agent Event Configuration Processor",
								TCEVENTLOGTYPE.LT_INFORMATION,
								"Trigger '"
										+ trigger.TRIGGER
										+ "' has been successfully removed from '"
										+ trigger.SID + "'",
								lhResult,
								true);
				// The index refers to vecOraTriggers, while removal acts on m_oraTriggers; run
				// passes m_oraTriggers itself, so both name the same list.
				vecPositions2Remove.add(new Integer(i));
			}
		}

		// Removing from the last index backwards keeps the earlier indices valid: with positions
		// [1, 3], removing 3 first leaves position 1 pointing at the same element.
		for (int i = vecPositions2Remove.size() - 1; i >= 0; i--) {
			Integer intValue = (Integer) vecPositions2Remove.get(i);
			m_oraTriggers.remove(intValue.intValue());
		}

		// The file is rewritten only when something was removed, so a pass with no orphans leaves
		// it untouched.
		if (vecPositions2Remove.size() > 0) {
			TCOraTriggersFileServices oraTriggersHelper = new TCOraTriggersFileServices();
			lhResult = oraTriggersHelper.putTriggers(m_oraTriggers);
			if (lhResult != 0L) {
				m_eventLogServices
						.createLogEntry(
								"Oracle Agent Event Configuration Processor",
								TCEVENTLOGTYPE.LT_ERROR,
								"dropTriggers.oraTriggersHelper.putTriggers() failed",
								lhResult,
								false);
				return lhResult;
			}
		}
		return lhResult;
	}

	/**
	 * Endless polling loop. Any step that fails logs and waits for the next cycle, so a failing
	 * database or server never stops the thread.
	 */
	public void run() {
		if (m_agentConfig == null) {
			m_hResult = TCERRORCODES.E_UNEXPECTED;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"run() m_agentConfig == null",
							m_hResult,
							false);
			return;
		}
		m_eventLogServices
				.createLogEntry(
						"Oracle Agent Event Configuration Processor",
						TCEVENTLOGTYPE.LT_INFORMATION,
						"run started",
						0,
						false);
		// Sleeping first means the first synchronisation waits one full polling interval after
		// start; an interrupt only cuts the current sleep short.
		while (true) {
			try {
				Thread.sleep(m_agentConfig.m_pollingInterval);
			} catch (InterruptedException e) {
			}

			// Any connection left open by a failed previous cycle is closed here before a fresh
			// one is opened with 3 as the second argument.
			disconnectServer();
			m_clientConnector = TCLogonHelper.connectServer(
					m_agentConfig,
					3);
			if (m_clientConnector == null
					|| m_clientConnector.m_hResult != 0L) {
				m_eventLogServices
						.createLogEntry(
								"Oracle Agent Event Configuration Processor",
								TCEVENTLOGTYPE.LT_ERROR,
								"run: Error connecting TaskCentre server;"
										+ tcConnectionString(m_agentConfig),
								TCLogonHelper.m_hResult,
								false);
			} else {
				// Fills m_eventConfigs and m_entries, which processEntries and dropTriggers then
				// read.
				m_hResult = getEventConfigurations();
				if (m_hResult != 0L) {
					m_eventLogServices
							.createLogEntry(
									"Oracle Agent Event Configuration Processor",
									TCEVENTLOGTYPE.LT_ERROR,
									"run: Error retrieving Oracle Event Provider configurations. "
											+ m_hResult,
									m_hResult,
									false);
				} else {
					try {
						// processEntries loads m_oraTriggers from the record file; dropTriggers
						// below depends on that list, so it runs only after processEntries returns
						// 0.
						m_hResult = processEntries(m_eventConfigs);
						if (m_hResult != 0L) {
							m_eventLogServices
									.createLogEntry(
											"Oracle Agent Event Configuration Processor",
											TCEVENTLOGTYPE.LT_ERROR,
											"run: process entries Error processing Oracle Event Provider configurations.",
											m_hResult,
											false);
							continue;
						}
						// The log list is cleared only after a step succeeds, so entries from a
						// failed step stay in the list into later cycles.
						m_eventLogServices.clearList();
						m_hResult = dropTriggers(m_eventConfigs, m_oraTriggers);
						if (m_hResult != 0L)
							continue;
						m_eventLogServices.clearList();

					} catch (Exception ex) {

						m_eventLogServices
								.createLogEntry(
										"Oracle Agent Event Configuration Processor",
										TCEVENTLOGTYPE.LT_ERROR,
										"run: Exception occured; " + ex.getLocalizedMessage(), m_hResult, false);
						continue;
					}
					// Global settings are read last, so a new polling interval takes effect on the
					// next sleep at the top of the loop.
					m_hResult = getGlobalSettings();
					if (m_hResult != 0L) {
						m_eventLogServices
								.createLogEntry(
										"Oracle Agent Event Configuration Processor",
										TCEVENTLOGTYPE.LT_ERROR,
										"run: Exception occured; " + m_hResult, m_hResult, false);

					} else {
						// m_synchFirst is cleared only after every step of a cycle succeeded, so
						// the forced re-run of unchanged triggers repeats until one cycle
						// completes.
						disconnectServer();
						m_synchFirst = false;

					}
				}
			}
		}
	}

	/**
	 * Reads the global entries from the server and, when one belongs to this agent, copies its
	 * polling interval into the agent configuration. Each exception type is mapped to a non-zero
	 * status, logged, and ends the call.
	 */
	public long getGlobalSettings() {

		long lhResult = 0;
		if (m_clientConnector == null) {
			lhResult = TCERRORCODES.E_UNEXPECTED;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: Unexpected error, m_clientConnector is null",
							lhResult,
							false);
			return lhResult;
		}
		try {
			// m_entries is reset first so a failed read does not leave the previous result in
			// place.
			m_entries = null;
			m_entries = m_clientConnector.OpenMultipleEntriesByGUID(
					TCSTORETYPE.STYP_CONFIG,
					TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL);
		} catch (InvalidKeyException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: InvalidKeyException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (NoSuchPaddingException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: NoSuchPaddingException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (InvalidAlgorithmParameterException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: InvalidAlgorithmParameterException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (NoSuchAlgorithmException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: NoSuchAlgorithmException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (IllegalStateException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: IllegalStateException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (IllegalBlockSizeException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: IllegalBlockSizeException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (BadPaddingException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: BadPaddingException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (TCInvalidParameterException e) {
			lhResult = TCERRORCODES.E_INVALIDARG;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: TCInvalidParameterException exception occured",
							134225945L,
							false);
			return lhResult;
		} catch (TCUnexpectedException e) {
			lhResult = TCERRORCODES.E_UNEXPECTED;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: TCUnexpectedException exception occured",
							134225945L,
							false);
			return lhResult;
		} catch (TCBufferTooSmallException e) {
			lhResult = 134225935L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: TCBufferTooSmallException exception occured",
							134225945L,
							false);
			return lhResult;
		} catch (IOException e) {
			lhResult = 134225935L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: IOException exception occured",
							134225945L,
							false);
			return lhResult;

		} catch (TCNullParameterException e) {
			lhResult = 134225935L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: TCNullParameterException exception occured",
							134225945L,
							false);
			return lhResult;
		} catch (TCInvalidPacketException e) {
			lhResult = 134225935L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getGlobalSettings: TCInvalidPacketException exception occured",
							134225945L,
							false);
			return lhResult;
		}

		// No global entries is not an error: the polling interval stays as it was and 0 is
		// returned.
		if (m_entries == null) {
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_INFORMATION,
							"getGlobalSettings() m_entries = null - no configurations",
							0,
							false);
			return 0L; // no data
		}

		for (int i = 0; i < m_entries.length; i++) {
			TCSTOREENTRY entry = m_entries[i];

			try {
				// Only action-provider data entries carry agent settings; entries of any other
				// type are skipped.
				if (entry.getEntryID().getEntryType().m_internal == TCENTRYTYPE.ET_ACTIONPROVDATA
						.toInt()) {
					TCData data = m_entries[i].getData();
					TCIWENTRYID iweid = new TCIWENTRYID();
					byte[] chunk = data
							.getChunk(TChunks.ORATRIGCT_AEID);
					iweid.attach(chunk);
					// A missing interval chunk defaults to 200, so an entry for this agent without
					// that chunk resets the polling interval to 200.
					long pollInterval;
					try {
						pollInterval = data
								.getLongChunk(TChunks.ORATRIGCT_POLI);
					} catch (TCChunkNOTFoundException e) {
						pollInterval = 200L;
					}
					// The interval applies only when the entry's agent ID bytes equal this agent's
					// ID; if several entries match, the last one wins. The long is narrowed to
					// int.
					if (TCUtils.compare(
							m_agentConfig.m_eidAgent.getBytes(),
							iweid.getBytes()) == 0)
						m_agentConfig.m_pollingInterval = (int) pollInterval;
				}

			} catch (TCNullParameterException e) {
				lhResult = 134225935L;
				m_eventLogServices
						.createLogEntry(
								"Oracle Agent Event Configuration Processor",
								TCEVENTLOGTYPE.LT_ERROR,
								"getGlobalSettings: TCNullParameterException exception occured",
								134225945L,
								false);
				return lhResult;

			} catch (TCEntryDataException e) {
				lhResult = 134225935L;
				m_eventLogServices
						.createLogEntry(
								"Oracle Agent Event Configuration Processor",
								TCEVENTLOGTYPE.LT_ERROR,
								"getGlobalSettings: TCEntryDataException exception occured",
								TCERRORCODES.E_UNEXPECTED,
								false);
				return lhResult;
			}
		}

		return lhResult;
	}

	/**
	 * Returns the same array unchanged, so configurations are processed in the order the server
	 * returned them.
	 */
	private TCEVENTCONFIG[] sortEventConfigs(TCEVENTCONFIG ce[]) {
		return ce;
	}

	/**
	 * Compares the trigger body held in the configuration with the code the database reports for
	 * the trigger (name upper-cased), returning true when they differ or when no code can be read.
	 */
	private boolean triggerHasChanged(TCJDBCServices jdbc, TCEVENTCONFIG ce) {
		String oraCode = jdbc.getTriggerCode(ce.ORATRIGCT_TRIGGERNAME
				.toUpperCase());
		if (oraCode == null)
			return true;
		String iwCode = ce.ORATRIGCT_SCRIPT.trim();
		oraCode = oraCode.trim();
		String codeFromTC = "";
		int k = 0;
		// The configuration script includes the CREATE header, while the stored code is compared
		// from the first DECLARE, or else the first BEGIN, on; e.g. "CREATE TRIGGER T ... BEGIN x;
		// END;" is compared as "BEGIN x; END;". The search is case-sensitive.
		if ((k = iwCode.indexOf("DECLARE", 0)) != -1)
			codeFromTC = iwCode.substring(k, iwCode.length());
		else if ((k = iwCode.indexOf("BEGIN", 0)) != -1)
			codeFromTC = iwCode.substring(k, iwCode.length());
		if (codeFromTC.trim().compareTo(oraCode) == 0)
			return false;
		return true;
	}

	/**
	 * Looks up the record for a configuration by host, SID, port, trigger name and login; it is up
	 * to date only when both CRC1 and CRC2 match. With bUpdate false nothing changes; with bUpdate
	 * true the record's CRCs and timestamp are refreshed, or a new record is appended.
	 */
	private boolean triggerUpToDate(Vector vecTriggers, TCEVENTCONFIG ce,
			boolean bUpdate) {
		for (int i = 0; i < vecTriggers.size(); i++) {
			TCORAFILETRIGGERS trigger = (TCORAFILETRIGGERS) vecTriggers
					.get(i);
			if (trigger.HOST.compareTo(ce.ORATRIGCT_ORAHOST) == 0
					&& trigger.SID.compareTo(ce.ORATRIGCT_SID) == 0
					&& trigger.PORT == ce.ORATRIGCT_ORAPORT
					&& trigger.TRIGGER.compareTo(ce.ORATRIGCT_TRIGGERNAME) == 0
					&& trigger.USER.compareTo(ce.ORATRIGCT_LOGINNAME) == 0) {
				// A matching record with equal checksums returns true without touching the
				// timestamp, even when bUpdate is set.
				if (trigger.CRC1 == ce.ORATRIGCT_CRC1
						&& trigger.CRC2 == ce.ORATRIGCT_CRC2)
					return true;
				if (bUpdate) {
					trigger.TIMESTAMP = new Date();
					trigger.CRC1 = ce.ORATRIGCT_CRC1;
					trigger.CRC2 = ce.ORATRIGCT_CRC2;
				}
				return false;
			}
		}
		// The appended record copies the connection details, password included, because
		// dropTriggers later reconnects from the record alone.
		if (bUpdate) {
			TCORAFILETRIGGERS trigger = new TCORAFILETRIGGERS();
			trigger.CRC1 = ce.ORATRIGCT_CRC1;
			trigger.CRC2 = ce.ORATRIGCT_CRC2;
			trigger.PORT = ce.ORATRIGCT_ORAPORT;
			trigger.PASS = null;
			trigger.SID = ce.ORATRIGCT_SID;
			trigger.TIMESTAMP = new Date();
			trigger.TRIGGER = ce.ORATRIGCT_TRIGGERNAME;
			trigger.USER = ce.ORATRIGCT_LOGINNAME;
			trigger.HOST = ce.ORATRIGCT_ORAHOST;
			trigger.CONNECTAS = ce.ORATRIGCT_CONNECTAS;
			trigger.PASS = ce.ORATRIGCT_PASSWORD;
			vecTriggers.add(trigger);
		}
		return false;
	}

	/**
	 * Formats the server address as "server:port", e.g. host srv1 and port 8090 give "srv1:8090",
	 * for connection error messages.
	 */
	private String tcConnectionString(TCAgentOraConfig agentConfig) {
		StringBuffer sb = new StringBuffer();
		sb.append(agentConfig.m_tcServer);
		sb.append(":");
		sb.append(agentConfig.m_tcPort);
		return sb.toString();
	}

	/**
	 * Formats the last database error held in the static TCError fields as
	 * "code,sqlState,message".
	 */
	private String oraError(TCJDBCServices jdbc) {
		StringBuffer sb = new StringBuffer();
		sb.append(TCError.m_hResult);
		sb.append(",");
		sb.append(TCError.m_sqlState);
		sb.append(",");
		sb.append(TCError.m_errorMsg);
		return sb.toString();
	}

	/**
	 * Creates or refreshes the trigger for each configuration on its own database connection and
	 * installs the agent package there first when needed. Configurations that fail at package
	 * install are skipped; a failed connection ends the whole call. Returns the status left by the
	 * last step, or the record-file save result when records changed.
	 */
	private long processEntries(TCEVENTCONFIG ce[]) throws InvalidKeyException,
			NoSuchPaddingException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException {
		TCOraTriggersFileServices oraTriggersFileManager = null;
		TCJDBCServices jdbc = null;
		oraTriggersFileManager = new TCOraTriggersFileServices();
		long lhResult = 0;
		boolean bUpdateVector = false;
		jdbc = new TCJDBCServices();
		// The record file is loaded on every call and becomes m_oraTriggers, which dropTriggers
		// later edits and saves.
		lhResult = oraTriggersFileManager.getTriggers();
		if (lhResult != 0L) {
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"processEntries.oraTriggersHelper.getTriggers() failed.",
							lhResult,
							false);
			return lhResult;
		}
		m_oraTriggers = oraTriggersFileManager.m_vecTriggers;
		if (m_oraTriggers == null) {
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"processEntries.oraTriggersHelper.getTriggers() failed.",
							TCERRORCODES.E_UNEXPECTED,
							false);
			return TCERRORCODES.E_UNEXPECTED;
		}
		// With no configurations, the record list is still loaded so dropTriggers can remove every
		// recorded trigger.
		if (ce == null)
			return 0L;
		// Because sortEventConfigs returns its argument, cesorted[icount] and ce[icount] are the
		// same element throughout the loop.
		TCEVENTCONFIG cesorted[] = sortEventConfigs(ce);
		int icount = 0;
		for (icount = 0; icount < cesorted.length; icount++) {
			// Null slots come from configurations that could not be decoded in
			// getEventConfigurations; they are skipped.
			if (cesorted[icount] == null) {
				jdbc.disconnect();
				continue;
			}
			lhResult = jdbc.init(
					cesorted[icount].ORATRIGCT_ORAHOST,
					cesorted[icount].ORATRIGCT_ORAPORT,
					cesorted[icount].ORATRIGCT_SID,
					cesorted[icount].ORATRIGCT_LOGINNAME,
					cesorted[icount].ORATRIGCT_PASSWORD,
					cesorted[icount].ORATRIGCT_CONNECTAS);
			if (lhResult != 0L) {
				m_eventLogServices
						.createLogEntry(
								"Oracle Agent Event Configuration Processor",
								TCEVENTLOGTYPE.LT_ERROR,
								"processEntries.jdbc.init() failed.",
								lhResult,
								false);
				return lhResult;
			}
			// A read-only check against the records (bUpdate false); the records change only after
			// a trigger is created successfully below.
			boolean triggerIsUpToDate = triggerUpToDate(
					m_oraTriggers,
					ce[icount],
					false);
			boolean packagesInstalled = arePackagesInstalled(
					m_packagesInstalled,
					cesorted[icount]);
			// The package is installed when this thread has not yet recorded it for the host, SID
			// and login, and either the configuration reports a change or the trigger's checksums
			// differ from its record.
			if ((!packagesInstalled && TCAgentOraConfigServices
					.changed())
					|| (!packagesInstalled && !triggerIsUpToDate))
			{

				lhResult = installPackage(ce[icount], jdbc);

				if (lhResult != 0L) {

					// A failure whose SQL state equals WARNING_STATE is treated as success; any
					// other failure rolls back, disconnects and skips this configuration's trigger
					// as well.
					if (!TCError.m_sqlState.equals(TCJDBCServices.WARNING_STATE))
					{
						m_eventLogServices
								.createLogEntry(
										"Oracle Agent Event Configuration Processor",
										TCEVENTLOGTYPE.LT_ERROR,
										"processEntries.Error installing TCAgentAPI on "
												+ jdbc.connectionString()
												+ ";" + oraError(jdbc), lhResult,
										false);
						lhResult = jdbc.rollback();
						jdbc.disconnect();

						continue;
					}
					m_eventLogServices
							.createLogEntry(
									"Oracle Agent Event Configuration Processor",
									TCEVENTLOGTYPE.LT_WARNING,
									"processEntries.Error installing TCAgentAPI on "
											+ jdbc.connectionString()
											+ ";"
											+ oraError(jdbc),
									lhResult,
									false);
					lhResult = 0L;
				}
				m_eventLogServices
						.createLogEntry(
								"Oracle Agent Event Configuration Processor",
								TCEVENTLOGTYPE.LT_INFORMATION,
								"Package TCAgentAPI450 has been successfully installed on '"
										+ ce[icount].ORATRIGCT_SID + "'",
								lhResult,
								false);
				// The install is recorded only in memory, so a restart installs the package again
				// on the first qualifying cycle.
				m_packagesInstalled.add(cesorted[icount]);
			}
			// An up-to-date record still has its trigger verified in the database: if it exists
			// and its code matches, it is skipped unless this is the first synchronisation and the
			// configuration reports a change. A missing or edited trigger is logged and falls
			// through to be recreated.
			if (triggerIsUpToDate) {
				if (jdbc.triggerExists(
						cesorted[icount].ORATRIGCT_TRIGGERNAME,
						cesorted[icount].ORATRIGCT_LOGINNAME)) {
					if (!triggerHasChanged(jdbc, ce[icount])) {
						if (!m_synchFirst
								|| !TCAgentOraConfigServices.changed()) {

							jdbc.disconnect();
							continue;
						}
					} else {
						m_eventLogServices
								.createLogEntry(
					"Oracle Agent Event Configuration Processor",
					TCEVENTLOGTYPE.LT_WARNING,
									"Trigger '"
											+ cesorted[icount].ORATRIGCT_TRIGGERNAME
											+ "' has been unexpectedly changed on '"
											+ cesorted[icount].ORATRIGCT_SID
											+ "' and will be recreated",
									lhResult,
									true);
					}
				} else
					m_eventLogServices
							.createLogEntry(
						"Oracle Agent Event Configuration Processor",
						TCEVENTLOGTYPE.LT_WARNING,
								"No connection to the '"
										+ cesorted[icount].ORATRIGCT_SID
										+ "' oracle database or trigger '"
										+ cesorted[icount].ORATRIGCT_TRIGGERNAME
										+ "' has been unexpectedly deleted from '"
										+ cesorted[icount].ORATRIGCT_SID
										+ "' and will be recreated",
								lhResult,
								true);
			}
			// Reached for triggers with new checksums and for up-to-date ones that were missing,
			// edited or forced on the first synchronisation.
			lhResult = runScript(ce[icount], jdbc);
			if (lhResult != 0L) {
				// Only the first script failure in the life of this thread is logged, since
				// m_balreadylogged is set and nothing here resets it. A non-warning failure rolls
				// back and leaves lhResult non-zero, so the compile and record update below are
				// skipped.
				if (!TCError.m_sqlState.equals(TCJDBCServices.WARNING_STATE)) {
					if (!m_balreadylogged)
						m_eventLogServices
								.createLogEntry(
					"Oracle Agent Event Configuration Processor",
					TCEVENTLOGTYPE.LT_ERROR,
									"processEntries: Error creating trigger from "
											+ cesorted[icount].CT_NAME
											+ " on "
											+ jdbc.connectionString() + ";"
											+ oraError(jdbc),
									lhResult,
									false);
					jdbc.rollback();
				} else {
					if (!m_balreadylogged)
						m_eventLogServices
								.createLogEntry(
									"Oracle Agent Event Configuration Processor",
									TCEVENTLOGTYPE.LT_WARNING,
									"processEntries: Warning creating trigger from "
										+ cesorted[icount].CT_NAME
										+ " on " + jdbc.connectionString()
										+ ";" + oraError(jdbc),
				lhResult,
									false);
					lhResult = 0L;
				}
				m_balreadylogged = true;
			}
			// After a successful script the trigger is recompiled and committed, and the record
			// gets the configuration's checksums so the next cycle sees it as up to date. The
			// compile result stays in lhResult and may become the return value.
			if (lhResult == 0L) {
				lhResult = jdbc
						.executeDDL("ALTER TRIGGER "
								+ ce[icount].ORATRIGCT_TRIGGERNAME
								+ " COMPILE");
				jdbc.commit();
				bUpdateVector = true;
				triggerUpToDate(m_oraTriggers, ce[icount], true);
				m_eventLogServices
						.createLogEntry(
						"Oracle Agent Event Configuration Processor",
						TCEVENTLOGTYPE.LT_INFORMATION,
								"Trigger '"
										+ cesorted[icount].ORATRIGCT_TRIGGERNAME
										+ "' has been successfully created/updated on '"
										+ cesorted[icount].ORATRIGCT_SID
										+ "'",
								lhResult,
								true);
			}
			jdbc.disconnect();

		}
		// The file is rewritten only when at least one trigger was created or updated in this
		// call.
		if (bUpdateVector) {
			lhResult = oraTriggersFileManager.putTriggers(m_oraTriggers);
			if (lhResult != 0L)
				return lhResult;
		}

		return lhResult;
	}

	/**
	 * Round-trips the script through the platform default charset, so characters that charset
	 * cannot encode come back replaced.
	 */
	private String prepareforExec(String script) {
		byte bytes[] = script.getBytes();
		String sOut = new String(bytes);
		return sOut;
	}

	/**
	 * Installs the agent API package spec and body on the connected database under a name derived
	 * from this machine's host name. The body is tried in up to three variants, each falling back
	 * to the next on failure; a custom body from TCOraAgent replaces the built-in variants when
	 * m_custPackage is set.
	 */
	private long installPackage(TCEVENTCONFIG ce, TCJDBCServices jdbc) {
		long lhResult = 0;
		String strFile = null;
		String strAgentName = null;
		String strAgentInstance = null;
		String sStatement2Execute = null;

		if (ce == null)
			return TCERRORCODES.E_INVALIDARG;

		try {
			// If the local host name cannot be resolved, the literal "localhost" is used and the
			// package name is built from it.
			strAgentName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e1) {
			strAgentName = "localhost";

		}
		strAgentInstance = null;
		// Only the first dot-separated label of the host name is kept, and it is also substituted
		// for "_host_" in the package body.
		String[] tokens = strAgentName.split("\\.");
		if (TCOraAgent.m_debug) {
			TCSynchronizedOutput
					.display("TCECPThread::installPackage strAgentName :  "
							+ tokens[0]);

		}
		strAgentName = tokens[0];
		strAgentName = (strAgentName + "TC450").toUpperCase();
		if (TCOraAgent.m_debug) {
			TCSynchronizedOutput
					.display("TCECPThread::installPackage strAgentName :  "
							+ strAgentName);

		}

		// Dashes become underscores to form a valid identifier: host "build-01.lan" gives label
		// "build-01", then "BUILD-01TC450", then "BUILD_01TC450". The directory object name adds a
		// leading D, e.g. "DBUILD_01TC450".
		strAgentName = strAgentName.replace('.', '_');
		strAgentName = strAgentName.replace('-', '_');
		strAgentInstance = strAgentName;

		String strDir = "CREATE or REPLACE DIRECTORY _!!!AGENTFULL_INSTANCE!!!_  AS ";
		strDir = strDir.replaceAll(
				"_!!!AGENTFULL_INSTANCE!!!_",
				'D' + strAgentName);

		// With queuing enabled, a directory object is created for the queue folder under the
		// process working directory. A failure only logs a warning and the package install
		// continues.
		if (m_agentConfig.m_useQueuing == 1) {
			String currdir = System.getProperty("user.dir") + File.separatorChar;
			currdir = currdir + m_agentConfig.m_queueFolder + File.separatorChar;
			strDir += "'";
			strDir += currdir;
			strDir += "'";
			TCSynchronizedOutput
					.display("TCECPThread::installPackage creating dir =:  "
							+ strDir);
			long dirStatus = jdbc.executeDDL(strDir);
			if (dirStatus != 0L) {
				TCSynchronizedOutput
						.display("TCECPThread::installPackage dir creation FAILURE");
				TCSynchronizedOutput.display(oraError(jdbc));
				m_eventLogServices.createLogEntry(
						"Oracle Agent Event Configuration Processor",
						TCEVENTLOGTYPE.LT_WARNING,
						"installPackage: Queueing option is enabled but it might not work.",
						0, true);
				dirStatus = 0;
			} else {
				dirStatus = 1;
				TCSynchronizedOutput
						.display("TCECPThread::installPackage dir creation SUCCEEDED");
			}

		}

		// The placeholder is replaced with the per-host name, so each agent host gets its own
		// package on a shared database.
		String strinstaller = "CREATE OR REPLACE PACKAGE _!!!AGENTFULL_INSTANCE!!!_ AS \n"
				+ "PROCEDURE LogIn;\n"
				+ "PROCEDURE LogOut;\n"
				+ "PROCEDURE RunTask(TaskID NUMBER, Ver NUMBER, Step NUMBER);\n"
				+ "FUNCTION  InitCache RETURN NUMBER;\n"
				+ "FUNCTION  CacheSetCLOBVariable(VarName VARCHAR2, Data CLOB CHARACTER SET ANY_CS) RETURN NUMBER;\n"
				+ "FUNCTION  CacheSetBLOBVariable(VarName VARCHAR2, Data BLOB, Opt PLS_INTEGER) RETURN NUMBER;\n"
				+ "FUNCTION  CacheSetVariable(VarName VARCHAR2, Data VARCHAR2) RETURN NUMBER;\n"
				+ "PROCEDURE CloseCache;\n"
				+ "FUNCTION  CacheRunTask(TaskID NUMBER, Ver NUMBER, Step NUMBER) RETURN NUMBER;\n"
				+ "PROCEDURE SetCLOBVariable(VarName VARCHAR2, Data CLOB CHARACTER SET ANY_CS);\n"
				+ "PROCEDURE SetVariable(VarName VARCHAR2, Data IN VARCHAR2);\n"
				+ "PROCEDURE SetBLOBVariable(VarName VARCHAR2, Data BLOB, Opt PLS_INTEGER);\n"
				+ "END _!!!AGENTFULL_INSTANCE!!!_;\n";
		// replaceAll treats its first argument as a regular expression; the placeholders used here
		// contain no regex metacharacters.
		sStatement2Execute = strinstaller.replaceAll(
				"_!!!AGENTFULL_INSTANCE!!!_",
				strAgentInstance);
		sStatement2Execute = sStatement2Execute.replaceAll(
				"TCAGENTORACACHEFOLDER",
				'D' + strAgentName);
		TCSynchronizedOutput	.display("TCECPThread::installPackage installing package :  "+ sStatement2Execute);
		lhResult = jdbc.executeDDL(sStatement2Execute);		
		if (lhResult != 0L) {
			m_eventLogServices		
					.createLogEntry(		
							"Oracle Agent Event Configuration Processor",		
							TCEVENTLOGTYPE.LT_ERROR,		
							"installPackage: Error installing TCAgentAPI package;"		
									+ jdbc.connectionString()		
									+ ";"		
									+ oraError(jdbc),		
							lhResult,		
							false);		
			return lhResult;		
		}		
		// The built-in body variants are tried in order: AGENTAPI_PACKAGE_BODY, then
		// AGENTAPI_PACKAGE_BODY_DES, then AGENTAPI_PACKAGE_BODY_NONE. Each receives the same four
		// substitutions: host label, agent port for the token 1234567890, package name, and
		// directory name.
		if (!TCOraAgent.m_custPackage)		
		{		
			strFile = TCQueries.AGENTAPI_PACKAGE_BODY;		
					
			String strPort = Long
					.toString(m_agentConfig.m_agentPort);
			sStatement2Execute = strFile.replaceAll(
					"_host_",
					tokens[0]);
			sStatement2Execute = sStatement2Execute.replaceAll(
					"1234567890",
					strPort);
			sStatement2Execute = sStatement2Execute
					.replaceAll(
							"TCAGENTAPI450",
							strAgentInstance);
			sStatement2Execute = sStatement2Execute
					.replaceAll(
							"TCAGENTORACACHEFOLDER",
							'D' + strAgentInstance);
			lhResult = jdbc.executeDDL(sStatement2Execute);
			if (lhResult != 0L) {
				strFile = TCQueries.AGENTAPI_PACKAGE_BODY_DES;
				sStatement2Execute = strFile
						.replaceAll(
								"_host_",
								tokens[0]);
				sStatement2Execute = sStatement2Execute
						.replaceAll(
								"1234567890",
								strPort);
				sStatement2Execute = sStatement2Execute
						.replaceAll(
								"TCAGENTAPI450",
								strAgentInstance);
				sStatement2Execute = sStatement2Execute
						.replaceAll(
								"TCAGENTORACACHEFOLDER",
								'D' + strAgentInstance);

				lhResult = jdbc
						.executeDDL(sStatement2Execute);
				if (lhResult != 0L) {
					strFile = TCQueries.AGENTAPI_PACKAGE_BODY_NONE;
					sStatement2Execute = strFile
							.replaceAll(
									"_host_",
									tokens[0]);
					sStatement2Execute = sStatement2Execute
							.replaceAll(
									"1234567890",
									strPort);
					sStatement2Execute = sStatement2Execute
							.replaceAll(
									"TCAGENTAPI450",
									strAgentInstance);
					sStatement2Execute = sStatement2Execute
							.replaceAll(
									"TCAGENTORACACHEFOLDER",
									'D' + strAgentInstance);

					lhResult = jdbc
							.executeDDL(sStatement2Execute);
					if (lhResult != 0L) {
						// Only on the last variant is a warning-state failure accepted; any other
						// failure returns its code to processEntries, which rolls back.
						if (!TCError.m_sqlState.equals(TCJDBCServices.WARNING_STATE)) {
							m_eventLogServices
									.createLogEntry(
											"Oracle Agent Event Configuration Processor",
											TCEVENTLOGTYPE.LT_ERROR,
											"installPackage: Error installing TCAgentAPI package body;"
													+ jdbc.connectionString()
													+ ";" + oraError(jdbc), lhResult,
											false);
							return lhResult;
						}
						m_eventLogServices
								.createLogEntry(
										"Oracle Agent Event Configuration Processor",
										TCEVENTLOGTYPE.LT_WARNING,
										"installPackage: Error installing TCAgentAPI package body;"
												+ jdbc.connectionString()
												+ ";" + oraError(jdbc), lhResult,
										false);
						lhResult = 0L;
					}
					// Reaching the last variant is logged as queuing being disabled, whether or
					// not that variant hit a warning.
					m_eventLogServices
							.createLogEntry(
									"Oracle Agent Event Configuration Processor",
									TCEVENTLOGTYPE.LT_WARNING,
									"installPackage: Oracle does not provide encryption methods. The oracle queuing option is disabled;"
											+ jdbc.connectionString(),
									0L,
									false);

				} else
					m_eventLogServices
							.createLogEntry(
									"Oracle Agent Event Configuration Processor",
									TCEVENTLOGTYPE.LT_WARNING,
									"installPackage: DES algorithm used for encryption",
									0L, false);

			}

		} else {
			// A non-warning failure of the custom body is rolled back here and its code returned;
			// a warning-state failure is logged and treated as success.
			lhResult = jdbc.executeDDL(TCOraAgent.m_strfilePackage);
			if (lhResult != 0L) {
				if (!TCError.m_sqlState.equals(TCJDBCServices.WARNING_STATE)) {
					m_eventLogServices
							.createLogEntry(
									"Oracle Agent Event Configuration Processor",
									TCEVENTLOGTYPE.LT_ERROR,
									"processEntries.Error installing TCAgentAPI on "
											+ jdbc.connectionString()
											+ ";" + oraError(jdbc), lhResult,
									false);
					jdbc.rollback();

				} else {
					m_eventLogServices
							.createLogEntry(
									"Oracle Agent Event Configuration Processor",
									TCEVENTLOGTYPE.LT_WARNING,
									"processEntries.warning installing TCAgentAPI on "
											+ jdbc.connectionString()
											+ ";" + oraError(jdbc), lhResult,
									false);
					lhResult = 0L;
				}
			}
		}

		return lhResult;
	}

	/**
	 * Collects the trigger configurations assigned to this agent in two passes over the server's
	 * configuration entries. The first pass records the indices of qualifying entries; the second
	 * decodes each recorded entry into m_eventConfigs, keeping the count fixed at the number
	 * found. m_eventConfigs is left null when nothing qualifies.
	 */
	public long getEventConfigurations() {
		long lhResult = 0L;
		// Indices of qualifying entries in m_entries; the second pass relies on m_entries still
		// holding the same array.
		Vector agentStepIndexes = new Vector();
		if (m_clientConnector == null) {
			lhResult = TCERRORCODES.E_UNEXPECTED;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: Unexpected error, m_clientConnector is null",
							lhResult,
							false);
			return lhResult;
		}
		try {
			m_entries = null;
			m_entries = m_clientConnector.OpenMultipleEntriesByGUID(
					TCSTORETYPE.STYP_CONFIG,
					TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_CONFIG);
		} catch (InvalidKeyException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: InvalidKeyException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (NoSuchPaddingException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: NoSuchPaddingException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (InvalidAlgorithmParameterException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: InvalidAlgorithmParameterException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (NoSuchAlgorithmException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: NoSuchAlgorithmException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (IllegalStateException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: IllegalStateException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (IllegalBlockSizeException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: IllegalBlockSizeException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (BadPaddingException e) {
			lhResult = 134225945L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: BadPaddingException exception occured",
							lhResult,
							false);
			return lhResult;
		} catch (TCInvalidParameterException e) {
			lhResult = TCERRORCODES.E_INVALIDARG;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: TCInvalidParameterException exception occured",
							134225945L,
							false);
			return lhResult;
		} catch (TCUnexpectedException e) {
			lhResult = TCERRORCODES.E_UNEXPECTED;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: TCUnexpectedException exception occured",
							134225945L,
							false);
			return lhResult;
		} catch (TCBufferTooSmallException e) {
			lhResult = 134225935L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: TCBufferTooSmallException exception occured",
							134225945L,
							false);
			return lhResult;
		} catch (IOException e) {
			lhResult = 134225935L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: IOException exception occured",
							134225945L,
							false);
			return lhResult;
		} catch (TCNullParameterException e) {
			lhResult = 134225935L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: TCNullParameterException exception occured",
							134225945L,
							false);
			return lhResult;
		} catch (TCInvalidPacketException e) {
			lhResult = 134225935L;
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_ERROR,
							"getEventConfigurations: TCInvalidPacketException exception occured",
							134225945L,
							false);
			return lhResult;
		}

		// Cleared before the entries are checked, so an empty server result also clears the
		// previous cycle's configurations.
		m_eventConfigs = null;
		if (m_entries == null) {
			m_eventLogServices
					.createLogEntry(
							"Oracle Agent Event Configuration Processor",
							TCEVENTLOGTYPE.LT_WARNING,
							"getEventConfigurations() m_entries=null ",
							0L, false);
			return 0L;
		}
		int configCount = 0;
		for (int i = 0; i < m_entries.length; i++) {
			int disabled = 0;
			TCSTOREENTRY entry = m_entries[i];
			try {
				TCSynchronizedOutput.display("Task  = "
						+ entry.getParentEntryID().getSeq() + "Step  = "
						+ entry.getEntryID().getSeq());
			} catch (Exception e) {
				m_eventLogServices
						.createLogEntry(
								"Oracle Agent Event Configuration Processor",
								TCEVENTLOGTYPE.LT_ERROR,
								"getEventConfigurations() for " + "i " + i + " m_entries.length=" + m_entries.length,
								134225935L,
								false);
			}
			try {
				// Only trigger entries are considered; an entry whose data cannot be read is
				// skipped rather than ending the scan.
				if (entry.getEntryID().getEntryType().m_internal == TCENTRYTYPE.ET_TRIGGERENTRY.m_internal) {
					TCData data = null;
					try {
						data = entry.getData();
					}

					catch (Exception e) {
						TCSynchronizedOutput.display("Invalid Agent step = "
								+ entry.getEntryID().getSeq() + " task ="
								+ entry.getParentEntryID().getSeq());
						continue;

					}

					if (data != null) {

						byte[] chunk = data
								.getChunk(TChunks.ORATRIGCT_AGENTID);
						TCChunk oTCChunk = data
								.ChunkExists(TChunks.ORATRIGCT_ONTHEPLANNER);
						int nFTMode = 0;
						TCSynchronizedOutput.display("Data is not NULL");
						// A missing free-type-mode chunk leaves the mode at 0.
						try {
							nFTMode = data
									.getIntChunk(TChunks.ORATRIGCT_FREETYPEMODE);
						}

						catch (TCChunkNOTFoundException e) {

						}
						TCSynchronizedOutput.display("eidAgent = " + chunk + " chunk "
								+ oTCChunk + " nFreeTYpe= " + nFTMode);
						// An entry qualifies only with an agent-ID chunk and either the planner
						// chunk or a non-zero free-type mode.
						if (chunk != null && (oTCChunk != null || nFTMode != 0)) {

							byte agent_chunk[] = m_agentConfig.m_eidAgent
									.getBytes();
							TCIWENTRYID confAgentid = new TCIWENTRYID();
							TCSTOREENTRY configAgentEntry = new TCSTOREENTRY();
							TCSynchronizedOutput.display("This agent = ");
							TCdebug.hexString2String(agent_chunk);
							TCSynchronizedOutput.display("eidAgent = ");
							TCdebug.hexString2String(chunk);
							// When the referenced agent entry names this machine's host name, the
							// step counts as this agent's even if its stored ID differs; any
							// failure in this lookup is printed and the raw ID is compared
							// instead.
							try {
								confAgentid.attach(chunk);
								m_clientConnector.OpenEntry(
										TCSTORETYPE.STYP_CONFIG,
										confAgentid,
										configAgentEntry);
								TCData confAgentData = configAgentEntry
										.getData();
								if (confAgentData != null) {
									InetAddress inetaddr = InetAddress
											.getLocalHost();
									String hostname = confAgentData
											.getTextChunk(TChunks.ORATRIGCT_COMP);

									if (hostname.equals(inetaddr.getHostName())) {
										chunk = m_agentConfig.m_eidAgent
												.getBytes();
									}
								}

							} catch (Exception e) {
								e.printStackTrace();

							}
							// After the ID matches, the parent task's disabled flag is read; if
							// the parent or its chunk cannot be read, disabled stays 0 and the
							// step is kept.
							if (TCUtils.compare(agent_chunk, chunk) == 0) {
								try {
									TCSTOREENTRY parent = new TCSTOREENTRY();
									m_clientConnector.FindFirstByParentCTX(
											TCSTORETYPE.STYP_CONFIG,
											entry.getParentEntryID(),
											TCENTRYTYPE.ET_TASK,
											TCGUIDENTRYTYPE.ETGUID_TASKDISABLED,
											parent);
									if (parent != null) {
										TCData parentData = parent.getData();
										if (parentData != null) {
											disabled = parentData
													.getIntChunk(TChunks.ORATRIGCT_TASKDISABLED);
										}
									}
								} catch (Exception e) {
									TCSynchronizedOutput
											.display("Cannot open parent entry or chunk 'DSBL 'not found in the step ="
													+ entry.getParentEntryID().getSeq());
								}
								if (disabled == 0) {
									configCount++;
									agentStepIndexes.add(new Integer(i));
									TCSynchronizedOutput
											.display("Found correlated with the Agent step = "
													+ entry.getEntryID()
															.getSeq()
													+ " task ="
													+ entry.getParentEntryID()
															.getSeq());
								} else {
									TCSynchronizedOutput
											.display("task is disabled  "
													+ entry.getEntryID()
															.getSeq()
													+ " task ="
													+ entry.getParentEntryID()
															.getSeq());
								}
							}
						}
					}
				} else {
					TCSynchronizedOutput.display("Internals  not equal!");
				}

			} catch (TCNullParameterException e) {
				lhResult = TCERRORCODES.E_UNEXPECTED;
				m_eventLogServices
						.createLogEntry(
								"Oracle Agent Event Configuration Processor",
								TCEVENTLOGTYPE.LT_ERROR,
								"getEventConfigurations: TCNullParameterException exception occured",
								lhResult,
								false);
				return lhResult;
			} catch (TCEntryDataException e) {
				lhResult = TCERRORCODES.E_UNEXPECTED;
				m_eventLogServices
						.createLogEntry(
								"Oracle Agent Event Configuration Processor",
								TCEVENTLOGTYPE.LT_ERROR,
								"getEventConfigurations: TCEntryDataException exception occured",
								lhResult,
								false);
				return lhResult;
			}
		}

		TCSynchronizedOutput.display("configCount = " + configCount);
		// The array is sized to the count from the first pass, and indx advances for every
		// recorded index even when decoding fails, so such slots stay null.
		if (configCount > 0) {
			int indx = 0;
			m_eventConfigs = new TCEVENTCONFIG[configCount];
			for (int i = 0; i < m_entries.length; i++) {
				TCSTOREENTRY entry = m_entries[i];
				try {
					if (agentStepIndexes.indexOf(new Integer(i)) != -1) {
						try {
							m_eventConfigs[indx] = new TCEVENTCONFIG(
									entry.getData());
						}

						catch (InvalidKeyException e) {
							// Each decoding failure leaves a null slot, which processEntries and
							// providerExists skip.
							m_eventConfigs[indx] = null;
						} catch (NoSuchPaddingException e) {
							m_eventConfigs[indx] = null;
						} catch (InvalidAlgorithmParameterException e) {
							m_eventConfigs[indx] = null;
						} catch (NoSuchAlgorithmException e) {
							m_eventConfigs[indx] = null;
						} catch (IllegalStateException e) {
							m_eventConfigs[indx] = null;
						} catch (IllegalBlockSizeException e) {
							m_eventConfigs[indx] = null;
						} catch (BadPaddingException e) {
							m_eventConfigs[indx] = null;
						} catch (TCChunkNOTFoundException e) {
							m_eventConfigs[indx] = null;
						} catch (TCInvalidParameterException e) {
							m_eventConfigs[indx] = null;
						}
						indx++;
					}

				} catch (TCNullParameterException e) {
					lhResult = TCERRORCODES.E_UNEXPECTED;
					m_eventLogServices
							.createLogEntry(
								"Oracle Agent Event Configuration Processor",
									TCEVENTLOGTYPE.LT_ERROR,
									"getEventConfigurations: TCNullParameterException exception occured",
									lhResult,
									false);
					return lhResult;
				}

			}

		}
		return lhResult;
	}

	/**
	 * Log service set by init and used by every method.
	 */
	TCEventLogServices m_eventLogServices;
	/**
	 * Host, SID and login combinations on which this thread has installed the package; nothing in
	 * this class removes entries.
	 */
	private Vector m_packagesInstalled = new Vector(); // per connection information
	/**
	 * Latest entries read from the server, overwritten by both getEventConfigurations and
	 * getGlobalSettings.
	 */
	private TCSTOREENTRY m_entries[] = null;
	/**
	 * Decoded configurations for this agent, possibly with null slots; null when none were found.
	 */
	private TCEVENTCONFIG m_eventConfigs[] = null;
	/**
	 * Server connection, opened and closed once per cycle by run.
	 */
	private TCClientConnectorServices m_clientConnector;
	/**
	 * Trigger records loaded from the file by processEntries, then edited and saved by
	 * processEntries and dropTriggers.
	 */
	private Vector m_oraTriggers;
	/**
	 * Status of the last step run or init performed; 0 means success.
	 */
	public long m_hResult = 0L;
	private TCAgentOraConfig m_agentConfig;
	/**
	 * True from init until the first cycle that completes every step; while set, unchanged
	 * triggers are re-run when the configuration reports a change.
	 */
	private boolean m_synchFirst;
	/**
	 * Set after the first script failure and never reset here, so later script failures are not
	 * logged.
	 */
	private boolean m_balreadylogged = false;
}
