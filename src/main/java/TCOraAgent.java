/*
 * Starts the agent process: it reads the config file, then either runs a one-shot command chosen
 * by the first argument (a login test, unregistering this host or registering it with the server)
 * and returns, or sets debug and custom-package flags and goes on to run. In run mode it retries
 * the resilience lookup every four seconds until that lookup succeeds. It then writes the updated
 * config back and starts event logging, a shutdown hook, the event configuration thread and, when
 * queuing is enabled, a queue thread. Finally it blocks in a socket listener that gives each
 * accepted connection its own request handler thread. The static config object is shared by all of
 * these and is filled in step by step before any thread starts.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

public class TCOraAgent
{

    /**
     * Started in main once the event log is ready; main then waits briefly and checks its
     * m_hResult to detect a startup failure.
     */
    private static TCECPThread m_eventConfigThread;
    private static TCQueueThread m_queueThread;
    /**
     * Registered as a JVM shutdown hook; it is given the queue thread later, and only when queuing
     * is enabled.
     */
    private static TCShutdownHookThread m_hookThread;
    private static TCEventLogServices m_eventLogServices;
    
    /**
     * Loaded from oraconfig.cfg at startup, updated by GetResilinceInfo or by -install, and
     * written back; the same instance is passed to every thread and request handler.
     */
    private static TCAgentOraConfig m_agentConfig;

    public static final String AGENT_VER = "TaskCentre Oracle Agent version v4.8 (build 4121) has started.\r\n";
    /**
     * Set by -debug or -package; turns on extra console output.
     */
    public static boolean m_debug = false;    
    /**
     * Stays true only when -package named a file that could be read; m_strfilePackage then holds
     * that file's whole text, with each line ending in a newline.
     */
    public static boolean m_custPackage = false;
    public static String  m_strfilePackage;

    /**
     * Reads the whole file as text and appends '\n' after every line, so an empty file gives an
     * empty string. Returns null if the file cannot be opened or a read throws, and main treats
     * that as no custom package.
     */
    private static String loadQueryFromFile(String fileName)
    {
    	File file;
    	FileReader fr;
    	BufferedReader br;
    	
    	try
    	{
    		file = new File(fileName);
    		fr = new FileReader(file);
    		br = new BufferedReader(fr);

    	}
    	catch (FileNotFoundException e)
    	{
    		return null;
    	}
    	
    	StringBuffer sb = new StringBuffer();
    	String line;
    	
    	try
    	{
	    	while ((line = br.readLine()) != null)
	    		sb.append(line).append('\n');
	    	
	    	fr.close();
	    	br.close();
    	}
    	catch (IOException e1)
    	{
    		e1.printStackTrace();
    		return null;
    	}
    	
    	return sb.toString(); 
    }
    
	/**
	 * Connects to the server and copies the master server, the slave server and the resilience
	 * flag into the shared config. It returns a fixed error code when the connection fails,
	 * E_UNEXPECTED when the query throws, and S_OK otherwise. main loops on this until it gets
	 * S_OK, so an unreachable server keeps the agent retrying.
	 */
	private static long GetResilinceInfo()
	{
		TCClientConnectorServices tcCS = null;
		
		try
		{
			// Uses the server settings already loaded from the config file.
			tcCS = new TCClientConnectorServices(m_agentConfig, false);
		}
		catch (Exception e)
		{
			if (m_debug) TCSynchronizedOutput.display("Cant connect to the Server : " 
					+ e.getLocalizedMessage());
			
			return 134225939L;
		}
		RESILIENCEINFO ri = null;

		try 
		{
			ri = tcCS.GetResilienceInfo();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return TCERRORCODES.E_UNEXPECTED;
		}

		if (m_debug)
		{
			TCSynchronizedOutput.display("Master = " + ri.strMasterSvr);
			TCSynchronizedOutput.display("Slave = " + ri.strSlaveSvr);
			TCSynchronizedOutput.display("Turned on? " + ri.Flags);
		}

		// Only a non-null reply overwrites the config fields; otherwise the earlier values stay
		// and S_OK is still returned.
		if (ri != null)
		{
			m_agentConfig.m_MasterSvr = ri.strMasterSvr;
			m_agentConfig.m_SlaveSvr = ri.strSlaveSvr;
			m_agentConfig.m_ResilienceOn = ri.Flags;
		}

		return TCERRORCODES.S_OK;
	}
	
    /**
     * Arguments: -logintest server user password, -uninstall, -install [instance], -debug, or
     * -package file. Any other argument, or none, starts the agent normally.
     */
    public static void main(String args[])
    {
    	long hResult = TCERRORCODES.S_OK;

        // Fixes the JVM default locale to English, so locale-dependent formatting does not vary
        // with the host settings.
        Locale.setDefault(Locale.ENGLISH);

        TCSynchronizedOutput.display(AGENT_VER);

        TCAgentOraConfigServices ldServ = new TCAgentOraConfigServices();
        // The file name is relative, so it is resolved against the working directory.
        ldServ.init("oraconfig.cfg");

        m_agentConfig = new TCAgentOraConfig();

        try
        {
           	hResult = ldServ.read(m_agentConfig);
        }
        catch (Exception e)
        {
        	// A thrown read is turned into a fixed error code, so the check below exits in the
        	// same way as for a returned failure.
        	hResult = 134225935L;
            TCSynchronizedOutput.display("TCOraAgent::oraCS.read() failed." + e.getMessage());
        }

        if (hResult != TCERRORCODES.S_OK)
        {
        	TCSynchronizedOutput.display("TCOraAgent::oraCS.read() failed hResult = " + hResult);
            // Exits with status 0 even on this failure path.
            System.exit(0);
        }

	    InetAddress localAddr = null;
        try
        {
        	// The host name of this address identifies the agent when it registers and
        	// unregisters.
        	localAddr = InetAddress.getLocalHost();
        } 
        catch(UnknownHostException ex)
        {
           	ex.printStackTrace();
        	return;
        }        

        if (args.length > 0)
        {
	        // -logintest tries a named logon against the given server, using a temporary config
	        // with a fixed port. It prints the outcome and returns without starting the agent, and
	        // it expects args[1] to args[3] to be present.
	        if (args[0].compareTo("-logintest") == 0)
	        {
	        	TCAgentOraConfig oraCfg = new TCAgentOraConfig();
	        	TCClientConnectorServices tcCS  = null;
		    	oraCfg.m_tcServer = args[1];
		    	// The given server is used both as the plain server and as the master.
		    	oraCfg.m_MasterSvr = args[1];
		    	oraCfg.m_tcPort = 4222;

	        	try
	        	{
	        		tcCS  = new TCClientConnectorServices(oraCfg, false); 
		
		        	// A null result means the logon failed, and the connector's m_hResult is
		        	// printed as the reason.
		        	if (tcCS.LogonNamedEx(args[2], args[3]) == null)
		        		TCSynchronizedOutput.display("Can not log in to the server = " + tcCS.m_hResult);
		        	else
		        		TCSynchronizedOutput.display("LogIn successfull");
	        	}
	        	catch (Exception e) 
	        	{
	        		e.printStackTrace();
	        	}
	        	
	        	return;
	        }

	        // -uninstall deletes every global agent config entry whose component chunk equals this
	        // host's name, and stops at the first delete that fails.
	        if (args[0].compareTo("-uninstall") == 0)
	        {
	        	TCClientConnectorServices tcCS  = null;
	        
	        	try
	        	{
	        		tcCS  = new TCClientConnectorServices(m_agentConfig, false); 
	        	}
	        	catch (Exception e) 
	        	{
	        		e.printStackTrace();
	        		return;
	        	}
	        	
	        	if (hResult != TCERRORCODES.S_OK)
	            {
	            	TCSynchronizedOutput.display("Agent Unregistration failure hResult = " + hResult);
	                return;
	            }
	        	
	        	try
	        	{
		        	TCSTOREENTRY esd[];
		        	// Fetches every entry of the global agent GUID from the config store; a null
		        	// result means there are none, which still ends in the success message.
		        	esd = tcCS.OpenMultipleEntriesByGUID(TCSTORETYPE.STYP_CONFIG, TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL);
		
		        	if (esd != null) 
		        	{
		        		for (int i = 0; i < esd.length; i++)
		        		{
		        			TCData data = esd[i].getData();
		        			String componentName = null;
		        			
		        			try
		        			{		        				
		        				componentName = data.getTextChunk(TChunks.ORATRIGCT_COMP);
		        			}
		        			catch (Exception e)
		        			{
		        				// Entries whose component chunk cannot be read are skipped rather
		        				// than ending the uninstall.
		        				continue;
		        			}
		        
		        			if (componentName == null)
		        				continue;
		        			
		        			// Exact, case-sensitive match against the host name that -install
		        			// stored in ORATRIGCT_COMP.
		        			if (componentName.compareTo(localAddr.getHostName()) == 0)
		        			{
		        				hResult = tcCS.DeleteEntry(TCSTORETYPE.STYP_CONFIG, esd[i].getEntryID());
		        				if (hResult != TCERRORCODES.S_OK)
		        				{
		        	            	TCSynchronizedOutput.display("Agent Unregistration failure hResult = " + hResult);
		        					return;
		        				}
		        			}
		        		}
		        	}
	        	}
	        	catch (Exception e)
	        	{
	        		e.printStackTrace();
	        		return;
	        	}
	        	
	        	TCSynchronizedOutput.display("Agent unregistered successfully.");
	        	
	        	return;
        	
	        }
	        
	        // -install registers this host as an agent and creates a config entry holding the
	        // host, instance, agent entry ID and polling interval. It then saves the returned
	        // agent credentials and ID into the config file. The instance defaults to INSTANCE01
	        // when no second argument is given.
	        if (args[0].compareTo("-install") == 0)
	        {
	        	TCData data = new TCData();
	        	
	            TCIWENTRYID parentActiveAgentFoldereid = new TCIWENTRYID();
	            TCIWENTRYID parentGroupGuidFoldereid = new TCIWENTRYID();
	            TCIWENTRYID activeAgentEid = new TCIWENTRYID();
	            TCIWENTRYID configEid = new TCIWENTRYID();
	        	
	            String instanceName = null;
	        
	            
	            if (args.length > 1)
	            	instanceName = args[1];
	            else
	            	instanceName = "INSTANCE01";
	            
        		TCClientConnectorServices tcCS  = null;
	        	
	    		try
	    		{
	        		tcCS  = new TCClientConnectorServices(m_agentConfig, false);
	    			// On success activeAgentEid receives the new agent's entry ID, and the reply
	    			// becomes the connector's m_lastReceivedPacket.
	    			hResult = tcCS.RegisterAgent(TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_CONFIG, localAddr.getHostName(), instanceName, activeAgentEid);
	    		}
	    		catch (Exception e) 
	    		{
	    			e.printStackTrace();
	    			return;
	    		}
	            if (hResult != TCERRORCODES.S_OK)
	            {
	            	TCSynchronizedOutput.display("Agent Registration failure hResult = " + hResult);
	                return;
	            }
	             
	            // Taken here, before the store calls below, because the cast assumes the register
	            // reply is still the last packet received.
	            TCRegisterAgentReplyPacket rp = (TCRegisterAgentReplyPacket)tcCS.m_lastReceivedPacket;
	            
	            TCSTOREENTRY entry = new TCSTOREENTRY();
	            long ctxid = 0;

        		try
        		{
	            	// Looks up the global agent root folder to use as the parent. entry receives
	            	// that folder, and only the context handle is closed, so entry stays usable
	            	// for SaveEntry below.
	            	ctxid = tcCS.FindFirstByParentCTX(TCSTORETYPE.STYP_CONFIG, parentActiveAgentFoldereid, TCENTRYTYPE.ET_APDROOT, TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL, entry);
	        		
	            	tcCS.CloseCTXHandle(TCSTORETYPE.STYP_CONFIG, ctxid);
	        		
	                // Creates an empty action-provider data entry, and configEid receives its ID.
	                hResult = tcCS.CreateEntry(TCSTORETYPE.STYP_CONFIG, TCENTRYTYPE.ET_ACTIONPROVDATA, TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL, configEid);
        		}
        		catch (Exception e) 
        		{
        			e.printStackTrace();
        			return;
        		}
        		
            	// Also checks the connector's own status, which can report a failure from the
            	// lookup or the handle close, since neither returns a status here.
            	if (tcCS.m_hResult != TCERRORCODES.S_OK)
            	{
	            	TCSynchronizedOutput.display("Agent Registration failure hResult = " + hResult);
	                return;
            	}
            	
	            if (hResult != TCERRORCODES.S_OK)
	            {
	            	TCSynchronizedOutput.display("Agent Registration failure hResult = " + hResult);
	                return;
	            }
	            
	            // These chunks are what -uninstall reads back; COMP must be the host name for its
	            // match to find this entry.
	            data.AddChunk(TChunks.ORATRIGCT_COMP, localAddr.getHostName());
	            data.AddChunk(TChunks.ORATRIGCT_INST, instanceName);
	            data.AddChunk(TChunks.ORATRIGCT_AEID, activeAgentEid.getBytes());
	            data.AddChunk(TChunks.ORATRIGCT_POLI, m_agentConfig.m_pollingInterval);

        		try
        		{
        			// Saves the chunks into the new entry under the root entry found above.
        			hResult = tcCS.SaveEntry(TCSTORETYPE.STYP_CONFIG, configEid, entry.getEntryID(), 0, data);
        		}
        		catch (Exception e) 
        		{
        			e.printStackTrace();
        			return;
        		}
	            if (hResult != TCERRORCODES.S_OK)
	            {
	            	TCSynchronizedOutput.display("Agent Registration failure hResult = " + hResult);
	                return;
	            }
	            
	            // Stores the registration results so that the write below persists them to the
	            // config file.
	            m_agentConfig.m_eidAgent = activeAgentEid;
	            m_agentConfig.m_agentPass = rp.getPasswordStr();
	            m_agentConfig.m_agentName = rp.getUsernameStr();
	            
	            try
	            {
	            	hResult = ldServ.write(m_agentConfig);
	            }
        		catch (Exception e) 
        		{
        			e.printStackTrace();
        			return;
        		}
	            if (hResult != TCERRORCODES.S_OK)
	            {
	            	TCSynchronizedOutput.display("TCOraAgent::oraCS.write() failed hResult = " + hResult);
	                System.exit(0);
	            }
	            
	            TCSynchronizedOutput.display("Agent Registration successfull.");
	        	
	        	return;
	        }
	        
	        // -debug and -package do not return; they set flags and fall through to normal
	        // startup.
	        if (args[0].compareTo("-debug") == 0)
	        {
	        	m_debug = true;
	        }
	        else
	        if (args[0].compareTo("-package") == 0)
	        {
	        	m_debug = true;

	    		m_custPackage = true;
	    		
	    		// -package expects a file path in args[1].
	    		m_strfilePackage = loadQueryFromFile(args[1]);
	    		if (m_strfilePackage == null)
	    		{
		    		m_custPackage  = false;
		    		TCSynchronizedOutput.display("Custom package not used sorry");		    			
	    		}
	    		else
	    			TCSynchronizedOutput.display("Custom package used!!!");
	        		
	        }

        }
        
        
		// Blocks startup until the server answers, retrying every 4 s; an interrupt only cuts one
		// wait short.
		while ((hResult = GetResilinceInfo()) != TCERRORCODES.S_OK)
		{
			TCSynchronizedOutput.display("TCOraAgent::GetResilinceInfo failed hResult = " + hResult);

			try
			{
				Thread.sleep (4000L);
			} 
			catch (InterruptedException e) 
			{
			}
		}
        
        try
        {
        	// Persists the resilience values just fetched; only an exception stops startup here.
        	hResult = ldServ.write(m_agentConfig);
        }
        catch (Exception e)
        {
        	TCSynchronizedOutput.display("TCOraAgent::oraCS.write failed : " + e.getLocalizedMessage());
        	return;
        }

        m_eventLogServices = new TCEventLogServices();
        hResult = m_eventLogServices.init(m_agentConfig);
        if (hResult != TCERRORCODES.S_OK)
        {
        	TCSynchronizedOutput.display("TCOraAgent::m_eventLogServices.init() failed hResult = " + hResult);
        	System.exit(0);
        }

        /* Log a start message. */
        m_eventLogServices.createLogEntry(getAgentName(), TCEVENTLOGTYPE.LT_INFORMATION, AGENT_VER, TCERRORCODES.S_OK, true);
        
        /* Add shutdown handler. */
        m_hookThread = new TCShutdownHookThread();
        // Only the event log is known at this point; the queue thread is added later through
        // setQueueThread when queuing is on.
        m_hookThread.init(null, null, null, m_eventLogServices);
        Runtime.getRuntime().addShutdownHook(m_hookThread);

        m_eventConfigThread = new TCECPThread();
        hResult = m_eventConfigThread.init(m_agentConfig, m_eventLogServices);
        if (hResult != TCERRORCODES.S_OK)
        {
        	TCSynchronizedOutput.display("TCOraAgent::m_eventConfigThread.init() failed hResult = " + hResult);
            m_eventLogServices.createLogEntry(getAgentName(), TCEVENTLOGTYPE.LT_ERROR, "TCOraAgent::m_eventConfigThread.init() failed", hResult, true);
            System.exit(0); 
        }
        m_eventConfigThread.start();
        try
        {
            // The 20 ms pause gives the thread time to run its startup so that m_hResult reflects
            // it; a failure reported after this pause is not seen here.
            Thread.sleep(20);
        }
        catch (InterruptedException e)
        {
        
        }
        if (m_eventConfigThread.m_hResult != TCERRORCODES.S_OK)
        {
        	TCSynchronizedOutput.display("TCOraAgent::m_eventConfigThread.start() failed hResult = " + m_eventConfigThread.m_hResult);
            m_eventLogServices.createLogEntry(getAgentName(), TCEVENTLOGTYPE.LT_ERROR, "TCOraAgent::m_eventConfigThread.start() failed", m_eventConfigThread.m_hResult, true);
            System.exit(0);
        }

        if (m_debug)
        	TCSynchronizedOutput.display("Debug mode on");
                
        TCSynchronizedOutput.display("Event Configuration Thread Processor has started.");

        // Queuing is enabled only by the exact config value 1.
        if (m_agentConfig.m_useQueuing == 1)
        {
            m_queueThread = new TCQueueThread();
            m_hookThread.setQueueThread(m_queueThread);
            hResult = m_queueThread.init(m_agentConfig, m_eventLogServices);
            if (hResult != TCERRORCODES.S_OK)
            {
            	TCSynchronizedOutput.display("TCOraAgent::m_queueThread.init() failed hResult = " + hResult);
                m_eventLogServices.createLogEntry(getAgentName(), TCEVENTLOGTYPE.LT_ERROR, "TCOraAgent::m_queueThread.init() failed", hResult, true);
                System.exit(0); 
            }
            m_queueThread.start();
            // Checked straight after start, without the pause used for the event thread.
            if (m_queueThread.m_hResult != TCERRORCODES.S_OK)
            {
            	TCSynchronizedOutput.display("TCOraAgent::m_queueThread.start() failed hResult = " + m_queueThread.m_hResult);
                m_eventLogServices.createLogEntry(getAgentName(), TCEVENTLOGTYPE.LT_ERROR, "TCOraAgent::m_queueThread.start() failed", m_queueThread.m_hResult, true);
                System.exit(0);
            }
                    
            TCSynchronizedOutput.display("Queue Thread Processor has started.");
        }

        // Does not return while the listener runs, so reaching the check below means the server
        // socket could not be opened.
        hResult = runListener(m_agentConfig.m_agentPort);
        if (hResult != TCERRORCODES.S_OK)
        {
        	TCSynchronizedOutput.display("TCOraAgent::RunListener() failed hResult = " + hResult);
            m_eventLogServices.createLogEntry(getAgentName(), TCEVENTLOGTYPE.LT_ERROR, "TCOraAgent::RunListener() failed", hResult, true);
            System.exit(0);
        }
    }

    /**
     * Opens a server socket on the given port and accepts connections in a loop, starting one
     * TCReqHandler thread per client. Accept failures and handler init failures are reported and
     * the loop goes on. listening is never cleared, so this returns only when socket creation
     * fails, and then with a fixed error code.
     */
    private static long runListener(int port)
    {
        boolean listening = true;
    	long hResult = TCERRORCODES.S_OK;
    	ServerSocket serverSocket = null;

        try
        {
        	serverSocket = new ServerSocket(port);
        }
        catch (IOException e)
        {
            m_eventLogServices.createLogEntry(getAgentName(), TCEVENTLOGTYPE.LT_ERROR, "Error creating server socket." + e.getMessage(), 134225925L, true);
            return 134225925L;
        }

        TCSynchronizedOutput.display("TCOraAgent: start listening...");

        while (listening)
        {
        	Socket clientSocket = null;
            
            try
            {
            	clientSocket = serverSocket.accept();
            }
            catch (IOException e)
            {
           	    TCSynchronizedOutput.display("TCOraAgent: Client request can not be accepted." + e.getMessage());
                
                continue;
            }
            
            // Each handler gets its own client socket and the shared config, and it is started
            // only if its init with the event log succeeds.
            TCReqHandler reqHandl = new TCReqHandler(clientSocket, m_agentConfig);
            hResult = reqHandl.init(m_eventLogServices);
            
            if (hResult != TCERRORCODES.S_OK)
            {
                m_eventLogServices.createLogEntry(TCOraAgent.getAgentName(), TCEVENTLOGTYPE.LT_ERROR, "Request handler cannot be created.", hResult, true);
                TCSynchronizedOutput.display("TCOraAgent: Request handler can not be created hResult = " + hResult);

                continue;
            }

            reqHandl.start();
        }
        
        return hResult;
    }
    
    /**
     * Fixed name used as the source of every event log entry.
     */
    public static String getAgentName()
    {
        return "Oracle Agent";
    }
    
    
}
