/*
 * Wraps one TCSocket connection in blocking request/reply methods, one per server call. Each
 * method builds a request packet, records it, sends it, reads the matching reply packet, records
 * that, and returns either the reply's result code or data copied out of the reply. The
 * constructor opens the socket to a main server, falls back to a master and then a slave server
 * when resilience is on, and can log on there. Logon stores the user entry ID that the follow-up
 * software version report needs. Every exchange writes the same socket and last-packet fields, and
 * calls that return data leave the reply's result code in m_hResult.
 */
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class TCClientConnectorServices
{
    /**
     * Client build sent in every logon request; static and not final, so a change here affects all
     * instances.
     */
    public static int BUILD_NUMBER = 4121;
    /**
     * Reported to the server after a successful logon, where it is split on dots and the first
     * four parts parsed, so "4.8.4121.0" becomes 4, 8, 4121 and 0; fewer than four numeric parts
     * makes that report fail quietly.
     */
    public static String FILE_VERSION = "4.8.4121.0";
    /**
     * Set just before each send, so after a failed send it still names the request that was
     * attempted.
     */
    private TCPacket m_lastSendPacket;
    /**
     * Set only after a reply has been fully received, so if receivePacket throws it still holds
     * the reply of the previous exchange.
     */
    public TCReplyPacket m_lastReceivedPacket;

	/**
	 * Holds the result code only for calls that store it: methods returning data or a context
	 * handle put the reply's code here, while RegisterAgent, DeleteEntry, SaveEntry and similar
	 * return the code and leave this field as it was.
	 */
	public long m_hResult = TCERRORCODES.S_OK;
    /**
     * Replaced by each connection attempt in the constructor and set to null by close; the request
     * methods use it without a null check, so no request may follow close.
     */
    private TCSocket m_socket;
	/**
	 * Taken from every logon reply, successful or not, and sent as the user in the software
	 * version report.
	 */
	private TCIWENTRYID m_eidUser;

	//TCM_RegisterAgentw***********************************************
	public long RegisterAgent( TCGUID teid, String sName, String sDisplay, TCIWENTRYID l_eidAgent )
						throws InvalidKeyException,
								NoSuchPaddingException,
								InvalidAlgorithmParameterException,
								NoSuchAlgorithmException,
								IllegalStateException,
								IllegalBlockSizeException,
								BadPaddingException,
								TCUnexpectedException,
								TCBufferTooSmallException,
								TCNullParameterException,
								IOException,
                                TCInvalidPacketException,
								TCEntryDataException
	{
		// The request carries the GUID, name and display name; the reply brings back the new
		// agent's entry ID.
		TCRegisterAgentPacket lpacket		= new TCRegisterAgentPacket(teid,sName,sDisplay);
		TCRegisterAgentReplyPacket lr_packet= new TCRegisterAgentReplyPacket();
		
		setLastSPacket(lpacket);
		m_socket.sendPacket(lpacket,true);
		m_socket.receivePacket(lr_packet,true);
		setLastRPacket(lr_packet);
		
		TCIWENTRYID lreid=lr_packet.getEntryID();
		// Copies the reply's entry ID bytes into the caller's object, so l_eidAgent must be a
		// non-null instance; the result code is returned, not stored in m_hResult.
		l_eidAgent.attach(lreid.getBytes());
		
		return lr_packet.gethResult();
	}
	
	//TCM_UnregisterAgentw*********************************************
	public long UnregisterAgent( TCIWENTRYID eidAgent )
						throws InvalidKeyException,
								NoSuchPaddingException,
								InvalidAlgorithmParameterException,
								NoSuchAlgorithmException,
								IllegalStateException,
								IllegalBlockSizeException,
								BadPaddingException,
								TCUnexpectedException,
								TCBufferTooSmallException,
								TCNullParameterException,
								IOException,
                                TCInvalidPacketException
								
	{
		// Only the agent's entry ID is sent, and only the reply's result code comes back.
		TCUnregisterAgentPacket l_packet=new TCUnregisterAgentPacket(eidAgent);
		TCUnregisterAgentReplyPacket lr_packet=new TCUnregisterAgentReplyPacket();
		
		setLastSPacket(l_packet);
		m_socket.sendPacket(l_packet,true);
		m_socket.receivePacket(lr_packet,true);
		setLastRPacket(lr_packet);
		
		return lr_packet.gethResult();
	}

	private void setLastSPacket(TCPacket packet) {
		this.m_lastSendPacket = packet;
	}

	private void setLastRPacket(TCReplyPacket packet) {
		this.m_lastReceivedPacket = packet;
	}

	//TCM_GetResilienceInfow ********************************************************
	public RESILIENCEINFO GetResilienceInfo()
									throws TCUnexpectedException,
											TCBufferTooSmallException,
                                            InvalidKeyException,
                                            NoSuchPaddingException,
                                            InvalidAlgorithmParameterException,
                                            NoSuchAlgorithmException,
                                            IllegalStateException,
                                            IllegalBlockSizeException,
                                            BadPaddingException,
                                            IOException,
                                            TCNullParameterException,
                                            TCInvalidPacketException
	{
		TCGetResilienceInfoPacket l_packet=new TCGetResilienceInfoPacket();
		TCGetResilienceInfoReplyPacket l_Rpacket=new TCGetResilienceInfoReplyPacket();

		setLastSPacket(l_packet);
		m_socket.sendPacket(l_packet,true);
		m_socket.receivePacket(l_Rpacket,true);
		setLastRPacket(l_Rpacket);

		// Stored here because the method returns the resilience info instead of the code, so
		// callers read m_hResult to tell whether that info is valid.
		m_hResult=l_Rpacket.gethResult();

		return l_Rpacket.getResilienceInfo();
	}

	//TCM_DoSysTask********************************************************
	public SYSTASKPARAMS		DoSysTask(int iSysTaskId, SYSTASKPARAMS SysParams)
						throws InvalidKeyException,
								NoSuchPaddingException,
								InvalidAlgorithmParameterException,
								NoSuchAlgorithmException,
								IllegalStateException,
								IllegalBlockSizeException,
								BadPaddingException,
								TCNullParameterException,
								TCUnexpectedException,
								TCBufferTooSmallException,
								TCInvalidParameterException,
								IOException,
                                TCInvalidPacketException
	{
		// Sends the task id with its parameter block; the reply's parameter block is returned and
		// its result code goes to m_hResult.
		TCDoSysTaskPacket l_packet=new TCDoSysTaskPacket(iSysTaskId,SysParams);
		TCDoSysTaskReplyPacket l_Rpacket=new TCDoSysTaskReplyPacket();
		setLastSPacket(l_packet);
		m_socket.sendPacket(l_packet,true);
		m_socket.receivePacket(l_Rpacket,true);
		setLastRPacket(l_Rpacket);
		m_hResult=l_Rpacket.gethResult();
		return l_Rpacket.getSysTaskParams();
	}

	//TCM_LogonNamedw
	public long LogonNamed(String sUserName, String sPassword)
						throws InvalidKeyException,
								NoSuchPaddingException,
								InvalidAlgorithmParameterException,
								NoSuchAlgorithmException,
								IllegalStateException,
								IllegalBlockSizeException,
								BadPaddingException,
								TCNullParameterException,
								TCUnexpectedException,
								TCBufferTooSmallException,
								TCInvalidParameterException,
								IOException,
								TCInvalidPacketException,
								TCEntryDataException{
		// Sends the credentials along with BUILD_NUMBER.
		TCLogonNamed2Packet l_packet		=new TCLogonNamed2Packet(sUserName,sPassword, BUILD_NUMBER);
		TCLogonNamed2ReplyPacket l_Rpacket	=new TCLogonNamed2ReplyPacket();

		setLastSPacket(l_packet);
		// Both logon methods pass false to sendPacket and receivePacket, while every other
		// exchange in this class, including the version report sent right after logon, passes
		// true.
		m_socket.sendPacket(l_packet,false);
		m_socket.receivePacket(l_Rpacket,false);

		// Assigned before the result is checked, so a rejected logon still replaces the stored
		// user entry ID.
		m_eidUser = l_Rpacket.getUserEntryID();
		setLastRPacket(l_Rpacket);

        // Zero means success here, and only then is the version reported; this method does not
        // store the code in m_hResult, the constructor does that with the return value.
        if (l_Rpacket.gethResult() == 0L)
        {
            safeUpdateSoftwareVersion(l_Rpacket.getServerBuildNumber());
        }

        return l_Rpacket.gethResult();
	}

    /**
     * Reports FILE_VERSION to the server under the logged-on user's entry ID, skipping servers
     * whose build is below 3473. Every exception, from a bad version string to a socket error, is
     * caught and shown only in debug mode, so a failed report never changes the logon result. It
     * does not touch the last-packet fields, so they keep the logon exchange.
     */
    private void safeUpdateSoftwareVersion(int build) {
        if (build < 3473) {
            return;
        }
        try {
            String[] d = FILE_VERSION.split("\\.");
            // m_eidUser must already hold the logon reply's ID, which is why callers assign it
            // before calling this.
            TCSoftwareVersionPacket l_packet = new TCSoftwareVersionPacket(m_eidUser, Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]), Integer.parseInt(d[3]));
            TCSoftwareVersionReplyPacket l_Rpacket = new TCSoftwareVersionReplyPacket();
            m_socket.sendPacket(l_packet, true);
            m_socket.receivePacket(l_Rpacket, true);
        } catch (Exception e) {
            if (TCOraAgent.m_debug) {
                TCSynchronizedOutput.display("Failed to update software version: " + e);
            }
        }
    }

    /**
     * Same exchange as LogonNamed, but the result code is stored in m_hResult and the method
     * returns the user entry ID on success or null otherwise, so callers read m_hResult to learn
     * why null came back.
     */
    public TCIWENTRYID LogonNamedEx(String sUserName, String sPassword)
            throws InvalidKeyException,
            NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            NoSuchAlgorithmException,
            IllegalStateException,
            IllegalBlockSizeException,
            BadPaddingException,
            TCNullParameterException,
            TCUnexpectedException,
            TCBufferTooSmallException,
            TCInvalidParameterException,
            IOException,
            TCInvalidPacketException,
            TCEntryDataException{
        TCLogonNamed2Packet l_packet		=new TCLogonNamed2Packet(sUserName,sPassword, BUILD_NUMBER);
        TCLogonNamed2ReplyPacket l_Rpacket	=new TCLogonNamed2ReplyPacket();

        setLastSPacket(l_packet);
        m_socket.sendPacket(l_packet,false);
        m_socket.receivePacket(l_Rpacket,false);

        m_eidUser = l_Rpacket.getUserEntryID();
        setLastRPacket(l_Rpacket);
        // Unlike LogonNamed, the code is saved here, and m_eidUser is overwritten even when the
        // result is not zero.
        m_hResult = l_Rpacket.gethResult();
        if (l_Rpacket.gethResult() == 0L)
        {
            safeUpdateSoftwareVersion(l_Rpacket.getServerBuildNumber());
            return m_eidUser;
        }
        return null;
    }

	//TCM_QueueTaskW***********************************************
	public long QueueTask( int taskid, int triggerid, TCVariables p_vars )
								throws TCUnexpectedException, TCBufferTooSmallException, InterruptedException,
										InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException,
										NoSuchAlgorithmException, IllegalStateException, IllegalBlockSizeException, BadPaddingException,
										IOException, TCNullParameterException, TCInvalidPacketException
	{
		// Turns the numeric ids into entry IDs: the task under the task entry type and task GUID
		// type, the trigger under the trigger entry type and the agent config GUID type.
		TCIWENTRYID l_teid=new TCIWENTRYID(TCENTRYTYPE.ET_TASK, TCGUIDENTRYTYPE.ETGUID_TASK,taskid);
		TCIWENTRYID l_triggereid=new TCIWENTRYID(TCENTRYTYPE.ET_TRIGGERENTRY, TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_CONFIG,triggerid);
		TCQueueTaskPacket l_packet=new TCQueueTaskPacket(l_teid,l_triggereid, p_vars);
		TCQueueTaskReplyPacket l_Rpacket=new TCQueueTaskReplyPacket();

		setLastSPacket(l_packet);
		m_socket.sendPacket(l_packet,true);
		m_socket.receivePacket(l_Rpacket,true);
		setLastRPacket(l_Rpacket);

		// Stored and returned, so m_hResult and the return value agree after this call.
		m_hResult=l_Rpacket.gethResult();
		return m_hResult;
	}

	//TCM_DeleteEntryw*************************************************
	public long DeleteEntry(TCSTORETYPE eStoreType, TCIWENTRYID eidEntry)
					throws TCUnexpectedException, TCBufferTooSmallException, TCInvalidParameterException,
							InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException,
							NoSuchAlgorithmException, IllegalStateException, IllegalBlockSizeException,
							BadPaddingException, IOException, TCNullParameterException, TCInvalidPacketException,
							TCEntryDataException
	{
		// Only the result code comes back; the caller's entry ID object is not changed.
		TCDeleteEntryPacket l_packet=new TCDeleteEntryPacket(eStoreType, eidEntry);
		TCDeleteEntryReplyPacket l_Rpacket=new TCDeleteEntryReplyPacket();

		setLastSPacket(l_packet);
		m_socket.sendPacket(l_packet,true);
		m_socket.receivePacket(l_Rpacket,true);
		setLastRPacket(l_Rpacket);

		return l_Rpacket.gethResult();
	}

	//TCM_CreateEntryw*************************************************
	public long CreateEntry(TCSTORETYPE eStoreType, TCENTRYTYPE eEntryType, TCGUID tcGuid, TCIWENTRYID eidEntry)
					throws TCUnexpectedException, TCBufferTooSmallException, TCInvalidParameterException,
							InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException,
							NoSuchAlgorithmException, IllegalStateException, IllegalBlockSizeException,
							BadPaddingException,IOException,TCNullParameterException,TCInvalidPacketException,
							TCEntryDataException
	{
		// The request names store, entry type and GUID; the server picks the new entry's ID.
		TCCreateEntryPacket l_Packet=new TCCreateEntryPacket(eStoreType, eEntryType, tcGuid);
		TCCreateEntryReplyPacket l_Rpacket=new TCCreateEntryReplyPacket();


		setLastSPacket(l_Packet);
		m_socket.sendPacket(l_Packet,true);
		m_socket.receivePacket(l_Rpacket,true);
		setLastRPacket(l_Rpacket);

		TCIWENTRYID lreid=l_Rpacket.getEntryID();
		// The new ID's bytes are copied into the caller's eidEntry, which must therefore be a
		// non-null instance.
		eidEntry.attach(lreid.getBytes());

		return  l_Rpacket.gethResult();
	}

	//TCM_SaveEntryw*************************************************
	public long SaveEntry(TCSTORETYPE eStoreType, TCIWENTRYID EntryEid, TCIWENTRYID ParentEntryEid, int iEncryptFlag, TCData TcData )
					throws InterruptedException, TCUnexpectedException, TCBufferTooSmallException, TCInvalidParameterException,
							InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException,
							NoSuchAlgorithmException, IllegalStateException, IllegalBlockSizeException,
							BadPaddingException, IOException, TCNullParameterException, TCInvalidPacketException
	{

		// Sends the entry and parent IDs, the encrypt flag and the data; only the result code
		// comes back.
		TCSaveEntryPacket l_packet		=new TCSaveEntryPacket(eStoreType,EntryEid, ParentEntryEid, iEncryptFlag, TcData);
		TCSaveEntryReplyPacket l_Rpacket=new TCSaveEntryReplyPacket();
		setLastSPacket(l_packet);
		m_socket.sendPacket(l_packet,true);
		m_socket.receivePacket(l_Rpacket,true);
		setLastRPacket(l_Rpacket);

		return l_Rpacket.gethResult();

	}

	//TCM_OpenEntryw****************************************************
	public long OpenEntry(TCSTORETYPE eStoreType, TCIWENTRYID eEntryId, TCSTOREENTRY tcStoreEntry)
								throws InvalidKeyException, NoSuchPaddingException,
										InvalidAlgorithmParameterException, NoSuchAlgorithmException,
										IllegalStateException, IllegalBlockSizeException, BadPaddingException,
										TCUnexpectedException, TCBufferTooSmallException, TCNullParameterException,
										IOException, TCInvalidPacketException, TCEntryDataException
	{
		TCOpenEntryPacket		l_packet=new TCOpenEntryPacket(eStoreType, eEntryId);
		TCOpenEntryReplyPacket	l_RPacket=new TCOpenEntryReplyPacket();

		setLastSPacket(l_packet);
		m_socket.sendPacket(l_packet,true);
		m_socket.receivePacket(l_RPacket,true);
		setLastRPacket(l_RPacket);

		// Fills the caller's entry with the caller's own entry ID plus the parent ID and data from
		// the reply; this happens before the result code is checked, so on failure it holds
		// whatever the reply carried.
		tcStoreEntry.attach(eEntryId,l_RPacket.getParentEntryID(),l_RPacket.getData());

		return l_RPacket.gethResult();
	}

	//TCM_OpenMultipleEntriesByGUID*******************************************
	public TCSTOREENTRY[] OpenMultipleEntriesByGUID(TCSTORETYPE eStoreType, TCGUID tcGuid)
									throws TCInvalidParameterException, TCUnexpectedException, TCBufferTooSmallException,
											InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException,
											NoSuchAlgorithmException, IllegalStateException, IllegalBlockSizeException,
											BadPaddingException,IOException, TCNullParameterException, TCInvalidPacketException
	{
			TCOpenMultipleEntriesByGUIDPacket       l_packet=new TCOpenMultipleEntriesByGUIDPacket(eStoreType, tcGuid);
			TCOpenMultipleEntriesByGUIDReplyPacket  l_Rpacket=new TCOpenMultipleEntriesByGUIDReplyPacket();

			setLastSPacket(l_packet);
			m_socket.sendPacket(l_packet,true);
			// The last received packet is recorded only after the items are copied out.
			m_socket.receivePacket(l_Rpacket,true);

			int iSize = l_Rpacket.getCount();
			// A count of zero or less leaves this null rather than an empty array, and the loop
			// below then runs zero times.
			TCSTOREENTRY[] storeEntry= null;
			if ( iSize > 0 )
				storeEntry = new TCSTOREENTRY[iSize];
			else 
				{
				long hRes = l_Rpacket.gethResult();
				// These diagnostics print whenever no entries come back, whether or not debug mode
				// is on, showing the result code and the reply header in hex.
				TCSynchronizedOutput.display( " OpenMultipleEntriesByGUID ===================================== hResult = " + hRes );
				TCSynchronizedOutput.display( " OpenMultipleEntriesByGUID = " + TCdebug.hexString(l_Rpacket.getHeader(),true) );
				TCSynchronizedOutput.display( " OpenMultipleEntriesByGUID ===================================== hResult = " + hRes );
				}

			for(int ii=0;ii<iSize;ii++)
				{
				  // Items are read by index from 0 to count minus 1, matching the array size set
				  // above.
				  storeEntry[ii]=l_Rpacket.getItem(ii);
				}


			setLastRPacket(l_Rpacket);
			// The code is kept here because the method returns the array; callers check for null
			// and then read m_hResult.
			m_hResult=l_Rpacket.gethResult();
		return storeEntry;
	}

	//TCM_FindFirstByParentCTXw****************************************************
	public long  FindFirstByParentCTX(TCSTORETYPE eStoreType,
										    TCIWENTRYID parId,
									   		TCENTRYTYPE eEntryType, 
									   		TCGUID tcGuid, 
									   		TCSTOREENTRY tcStoreEntry)
							throws TCUnexpectedException, TCBufferTooSmallException, TCInvalidParameterException,
									InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException,
									NoSuchAlgorithmException, IllegalStateException, IllegalBlockSizeException,
									BadPaddingException,IOException, TCNullParameterException, TCInvalidPacketException, TCEntryDataException
	{
		// Starts a search for entries of the given type and GUID under parId; the method returns a
		// context handle instead of a result code.
		TCFindFirstByParentCTXPacket		l_packet=new TCFindFirstByParentCTXPacket(eStoreType,
													 parId, 
													 eEntryType, 
													 tcGuid);
		TCFindFirstByParentCTXReplyPacket	l_Rpacket=new TCFindFirstByParentCTXReplyPacket();

		setLastSPacket(l_packet);
		m_socket.sendPacket(l_packet,true);
		m_socket.receivePacket(l_Rpacket,true);
		setLastRPacket(l_Rpacket);
		TCIWENTRYID entryId = l_Rpacket.getEntryID();
		// The first match is attached with the caller's parId as its parent, since the reply
		// supplies only the entry ID and data.
		tcStoreEntry.attach(entryId,parId,l_Rpacket.getData());

		m_hResult=l_Rpacket.gethResult();
		// This handle is the one that FindNextCTX and CloseCTXHandle take to continue and end the
		// search.
		return l_Rpacket.getContextHandle();
	}

	//TCM_FindNextCTXw****************************************************
	public long FindNextCTX(TCSTORETYPE eStoreType, TCIWENTRYID eidParent,TCSTOREENTRY ppStoreEntry, long hContextHandle)
										throws TCUnexpectedException, TCBufferTooSmallException, TCInvalidParameterException,
												InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException,
												NoSuchAlgorithmException, IllegalStateException, IllegalBlockSizeException,
												BadPaddingException,IOException, TCNullParameterException, TCInvalidPacketException, TCEntryDataException
	{
		// Only the store type and context handle are sent; the parent ID is not part of the
		// request.
		TCFindNextCTXPacket			l_packet=new TCFindNextCTXPacket(eStoreType,hContextHandle);
		TCFindNextCTXReplyPacket	l_Rpacket=new TCFindNextCTXReplyPacket();

		setLastSPacket(l_packet);
		m_socket.sendPacket(l_packet,true);
		m_socket.receivePacket(l_Rpacket,true);
		setLastRPacket(l_Rpacket);

		TCIWENTRYID l_eid=l_Rpacket.getEntryID();
		// The parent comes from the caller's eidParent, not from the reply, so pass the same
		// parent as was given to FindFirstByParentCTX.
		ppStoreEntry.attach(l_eid,eidParent,l_Rpacket.getData());

		m_hResult=l_Rpacket.gethResult();

		// Stored and returned, so both agree after each step of the search.
		return m_hResult;
	}

	//TCM_CloseCTXw****************************************************
	public long CloseCTXHandle(TCSTORETYPE eStoreType, long hContextHandle)
									throws TCUnexpectedException, TCBufferTooSmallException, TCInvalidParameterException,
											InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException,
											NoSuchAlgorithmException, IllegalStateException, IllegalBlockSizeException,
											BadPaddingException,IOException, TCNullParameterException, TCInvalidPacketException
	{
		// Ends the search started by FindFirstByParentCTX; only the result code comes back.
		TCCloseCTXPacket 			l_packet=new TCCloseCTXPacket(eStoreType,hContextHandle);
		TCCloseCTXReplyPacket 		l_Rpacket=new TCCloseCTXReplyPacket();

		setLastSPacket(l_packet);
		m_socket.sendPacket(l_packet,true);
		m_socket.receivePacket(l_Rpacket,true);
		setLastRPacket(l_Rpacket);

		return l_Rpacket.gethResult();

	}



	//***************************************************************************
	// Basic Constructor to initialize values and connect with the server
 	//***************************************************************************
	TCClientConnectorServices(TCAgentOraConfig config, boolean logons) throws Exception
	{
		// Main server first: success returns at once, while failure is rethrown when
		// m_ResilienceOn is 0 and otherwise falls through to the master stage.
		try
		{
			//			try to connect to main server...
			//-----------------------------------------------------
			m_socket=new TCSocket(config.m_tcServer,config.m_tcPort);
			if (TCOraAgent.m_debug) {
				TCSynchronizedOutput.display( "TCClientConnectorServices: Connected to main server "
						+config.m_tcServer+":"+config.m_tcPort);
			}
			// Printed whether or not debug mode is on; at this point it still shows the initial
			// S_OK.
			TCSynchronizedOutput.display( "TCClientConnectorServices "+m_hResult);
			if (logons) {
				// A rejected logon does not throw, so the constructor completes with the nonzero
				// code in m_hResult; exceptions thrown by the logon exchange reach the generic
				// catch below.
				m_hResult = LogonNamed(config.m_agentName, config.m_agentPass);
				TCSynchronizedOutput.display( "TCClientConnectorServices after LogonNamed"+m_hResult);
			}
			return;
		}catch (UnknownHostException e){
			if (TCOraAgent.m_debug) {
				TCSynchronizedOutput.display( "TCClientConnectorServices: " +
						"Cannot connect to main server "+config.m_tcServer+":"+config.m_tcPort);
			}
			if (config.m_ResilienceOn == 0)
				throw e;
		}catch (IOException e) {
			if (TCOraAgent.m_debug) {
				TCSynchronizedOutput.display( "TCClientConnectorServices: " +
						"Cannot connect to main server "+config.m_tcServer+":"+config.m_tcPort);
			}
			if (config.m_ResilienceOn == 0)
				throw e;
		}catch (Exception e){
			if (TCOraAgent.m_debug) {
				TCSynchronizedOutput.display( "TCClientConnectorServices: " +
						"Cannot login to main server "+config.m_tcServer+":"+config.m_tcPort);
			}
			if (config.m_ResilienceOn == 0)
				throw e;
		}
		// Reached only when the main server attempt failed and m_ResilienceOn is not 0.
		if (TCOraAgent.m_debug) {
			TCSynchronizedOutput.display( "TCClientConnectorServices: Resilience mode ON");
		}
		//try connect to master server...
		if ( config.m_MasterSvr == null )
			throw new UnknownHostException();
		// The master is tried on the same port as the main server; its connection failures fall
		// through to the slave stage without being rethrown, and a null master name has already
		// ended construction with UnknownHostException.
		try
		{
			m_socket=new TCSocket(config.m_MasterSvr,config.m_tcPort);
			if (TCOraAgent.m_debug) {
				TCSynchronizedOutput.display("TCClientConnectorServices: " +
						"Connected to main server "+config.m_MasterSvr+":"+config.m_tcPort);
			}
			if (logons) {
				m_hResult = LogonNamed(config.m_agentName, config.m_agentPass);
			}
			return;
		}catch (UnknownHostException e){
			if (TCOraAgent.m_debug) {
				TCSynchronizedOutput.display( "TCClientConnectorServices: Cannot connect to master server "
					+config.m_tcServer+":"+config.m_tcPort);
			}
		}catch (IOException e){
			if (TCOraAgent.m_debug) {
				TCSynchronizedOutput.display( "TCClientConnectorServices: Cannot connect to master server "
					+config.m_tcServer+":"+config.m_tcPort);
			}
		}catch (Exception e){
			if (TCOraAgent.m_debug) {
				TCSynchronizedOutput.display( "TCClientConnectorServices: Cannot login to main server "
					+config.m_tcServer+":"+config.m_tcPort);
			}
			if (config.m_ResilienceOn == 0)
				throw e;
		}
		//Some other error... connect to slave...
		if ( config.m_SlaveSvr == null )
			throw new UnknownHostException();
		// The slave is the last stage: a null slave name, a connection failure or a logon
		// exception is rethrown to the caller, so construction fails.
		try
		{
			m_socket=new TCSocket(config.m_SlaveSvr,config.m_tcPort);
			if (TCOraAgent.m_debug) {
				TCSynchronizedOutput.display( "TCClientConnectorServices: Connected to slave server "
					+config.m_SlaveSvr+":"+config.m_tcPort);
			}
			if (logons) {
				m_hResult = LogonNamed(config.m_agentName, config.m_agentPass);
			}
			return;
		}catch (UnknownHostException e){
			if (TCOraAgent.m_debug) {
				TCSynchronizedOutput.display( "TCClientConnectorServices: Cannot connect to slave server "
					+config.m_tcServer+":"+config.m_tcPort);
			}
			//if it happens for the slave... throw an exception
			throw e;
		}catch (IOException e){
			if (TCOraAgent.m_debug) {
				TCSynchronizedOutput.display( "TCClientConnectorServices: Cannot connect to slave server "
					+config.m_tcServer+":"+config.m_tcPort);
			}
			//if it happens for the slave... throw an exception
			throw e;
		}catch (Exception e){
			if (TCOraAgent.m_debug) {
				TCSynchronizedOutput.display( "TCClientConnectorServices: Cannot login to slave server "
					+config.m_tcServer+":"+config.m_tcPort);
			}
			//if it happens for the slave... throw an exception
			throw e;
		}
	}//End of constructor

	/**
	 * Closing twice is harmless because of the null check; an IOException from Close is ignored
	 * and leaves the field set, since the assignment to null is skipped.
	 */
	public void close()
	{
		if ( m_socket != null )
		{	try
			{
				m_socket.Close();
				m_socket = null;
			} catch (IOException e) {
			}
		}
	}
}
