/*
 * Installs or removes a service agent from the command line, choosing the action from the first
 * argument after loading a shared configuration file into a static config object. Installation
 * prompts on the console for the server, credentials, destination and instance name. It then
 * copies the package files, registers the agent with the server and saves the resulting identity
 * into the configuration before running the package script. Removal runs the package's uninstall
 * or stop script, drops the database triggers listed in a triggers file, deletes the installed
 * files and removes the boot-time links. The static config, log handler and script name are shared
 * by both actions, so main must set them first, and an install that fails after copying has begun
 * calls the removal path to roll back.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * All state is static; main prepares it, and Install and Uninstall both read and change it.
 */
public class TCInstallerMain {
    /**
     * Configuration file name, relative to the working directory. Main reads it, Install rewrites
     * it and then copies it into the agent's bin folder.
     */
    static final String m_strCfgFile = "oraconfig.cfg";
    /**
     * Shared configuration. It is filled by the read in main, changed in place by Install (server,
     * folder, credentials) and read by Uninstall for the agent folder and connection settings.
     */
    static TCAgentOraConfig m_agentConfig = new TCAgentOraConfig();
    static TCLogHandler m_LogHandler = new TCLogHandler();
    /**
     * Script file name taken from the third argument. Uninstall derives both the "Un"-prefixed
     * script and the plain script run with "stop" from it.
     */
    static String m_ScriptName;
    static String m_OSpckg; //operating system package

    public static void main(String[] args) {

        // The version check compares strings lexically; for example "1.5.0" sorts before "1.6", so
        // the program waits for one key press and stops.
        String jversion = System.getProperty("java.version");
        System.out.println("Detected java version: " + jversion);
        if(jversion.compareTo("1.6") < 0)
        {
            System.out.println("Oracle agent requires at least Java 1.6");
                try
                {
                   // Waits for a key press so the message stays visible before the program
                   // returns.
                   System.in.read();
                   return;
                } catch (Throwable t)
                {
                return;
                }
        }

        // Logging starts before the config read so that a read failure can be recorded.
        m_LogHandler.Init("Install.log");
        TCAgentOraConfigServices cfgSrv = new TCAgentOraConfigServices();
        cfgSrv.init(m_strCfgFile);
        long res;
        try
        {
          // A nonzero result ends the program. An exception is only logged, and execution
          // continues with whatever the config object already holds.
          res = cfgSrv.read(m_agentConfig);
          if(res != 0)
          {
              m_LogHandler.CreateLogEntry("Main", 0,"Unable to read configuration file");
              return;
          }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            try {
                m_LogHandler.CreateLogEntry(e, 0);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // At least three arguments are needed, and the second and third each lose their first
        // character, the leading dash. For example, "-install -linux -agent.sh" gives action
        // "-INSTALL", package "linux" and script "agent.sh". Any action other than the two below
        // does nothing.
        if (args.length > 2)
        {
           String action = args[0].toUpperCase();
           m_OSpckg = args[1].substring(1);  //skip -sign
           m_ScriptName = args[2].substring(1); //skip -sign

           if(action.compareTo("-INSTALL") == 0)
           {
              Install(m_OSpckg, m_ScriptName);
           }
           else if(action.compareTo("-UNINSTALL") == 0)
           {  try {
                 Uninstall();
               }
               catch(Exception ex)
               {
                   ex.printStackTrace();
                    try {
                        m_LogHandler.CreateLogEntry(ex, 0);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
               }
           }
        }
        else
        {
           // Fewer than three arguments prints the usage line and waits for a key press.
           System.out.println("Usage: TCOraInstaller -[INSTALL/UNINSTALL] -[OSPCKG] -[SCRIPT]");
            try {
                System.in.read();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

        /**
         * Removes the agent installed in the folder stored in the shared config. It stops the
         * agent with the package script, drops the recorded triggers, deletes the files and
         * removes boot links. m_ScriptName must already be set by main.
         */
        static void Uninstall() throws IOException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, TCUnexpectedException, TCBufferTooSmallException, TCNullParameterException, TCInvalidPacketException, InterruptedException
        {
            String tit = "/******************************************************************\n" +
                         "************ TaskCentre Oracle Agent Uninstaller ******************\n" +
                         "/******************************************************************\n";

            // Console input buffer; Byte2String reads at most its first 298 bytes.
            byte[] strInput = new byte[300];
            String  strResponse;
            String  strAnswer;

            SYSTASKPARAMS   systparams = null;

            try
            {
                // Asks the server for OEM info only to rebrand the banner. Any failure, including
                // an unreachable server, leaves the default title.
                TCClientConnectorServices c2 = new TCClientConnectorServices(m_agentConfig, false);
                systparams = c2.DoSysTask(TCDOSYSTASKCODE.SYSTASK_GETOEMINFO, new SYSTASKPARAMS());
            }
            catch (Exception ex) {}

            if(systparams != null)
            {
                // The text in Param6 replaces the default product name in the banner.
                tit = tit.replaceAll("TaskCentre Oracle Agent", SYSTASKPARAMS.byteArray2String(systparams.Param6));
            }

            TCSynchronizedOutput.display(tit);

            /*
             * Read configuration file
             */
            m_LogHandler.CreateLogEntry(				             TCInstallerMain.class.toString(), 2, 
                    "Reading configuration file..."
            );
           TCSynchronizedOutput.display("Reading configuration file...");


            // The file service is pointed at the agent folder; its Remove call later deletes what
            // it tracks there.
            TCInstallFilesServices filesrv = new TCInstallFilesServices();
            filesrv.Init(
                    m_agentConfig.m_agentFolder,
                    "TCOracleAgent.jar"
            );

            long hres = 0;

            m_LogHandler.CreateLogEntry(						         TCInstallerMain.class.toString(), 2,
                    "Uninstalling..."
            );
           TCSynchronizedOutput.display("Uninstalling...");

            File dirAgent = new File(m_agentConfig.m_agentFolder);

            // An "Un"-prefixed script is run on its own; otherwise the plain script is run with
            // "stop". For example, script name agent.sh tries bin/Unagent.sh, then "bin/agent.sh
            // stop". If neither exists, only a log entry is written and removal continues.
            String[] script = {};
            File scrTest = new File(dirAgent + "/bin/Un" + m_ScriptName);
            if(scrTest.isFile())
            {
                script = new String[] {dirAgent + "/bin/Un" + m_ScriptName};
            }
            else
            {
                scrTest = new File(dirAgent + "/bin/" + m_ScriptName);
                if (scrTest.isFile())
                   script = new String[] {dirAgent + "/bin/" + m_ScriptName, "stop"};
            }
            if (script.length > 0)
            {
                Process p1 = Runtime.getRuntime().exec(script);
                // Waiting lets the script finish before triggers are dropped and files are
                // removed.
                p1.waitFor();
            }
            else
            {
                m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(),2,
                        "Unable to locate uninstall script");
                TCSynchronizedOutput.display("Unable to locate uninstall script");
            }


            try
            {
                m_LogHandler.CreateLogEntry(				             TCInstallerMain.class.toString(),2,
                                                             "Removing installed triggers..." );
                System.out.println( "Removing installed triggers..." );
                // The triggers list is copied from the agent's bin folder into the working
                // directory as oratriggers.dat, and that local copy is deleted once the triggers
                // are dropped. A FileNotFoundException from this step or the read is reported as
                // no triggers.
                filesrv.CopyFile(m_agentConfig.m_agentFolder + "/bin/" + "oratriggers.dat","oratriggers.dat");
                TCOraTriggersFileServices trigSrv = new TCOraTriggersFileServices();

                hres = trigSrv.getTriggers();
                // A nonzero enumeration result is turned into an exception, so the generic handler
                // logs it and no triggers are dropped.
                if (hres != 0)
                   throw new Exception("Unable to enumerate triggers");

                DropTriggers(trigSrv.m_vecTriggers);

                File fd = new File("oratriggers.dat");
                fd.delete();
            }
            catch(FileNotFoundException ex)
            {
                m_LogHandler.CreateLogEntry(				             TCInstallerMain.class.toString(),2,
                                                                         "No triggers located" );
                System.out.println( "No triggers located" );
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                m_LogHandler.CreateLogEntry(				                 ex, 2 );
            }

            /*
            * Remove all installed files
            */
           m_LogHandler.CreateLogEntry(						         TCInstallerMain.class.toString(), 2,
                   "Removing files..."
           );
           System.out.println( "Removing files" );
          // Remove returns text naming whatever it could not delete; a length of 0 or 1 counts as
          // success.
          strResponse = filesrv.Remove();

       if(strResponse.length() > 1)
       {
           System.out.println("Failed to remove following files and folders: " + strResponse);
           m_LogHandler.CreateLogEntry(
                                       "TCInstallerMain.Uninstall",
                                       0,
                                       "Failed to remove following files and folders: " + strResponse
                   );

           System.out.println("Would you like to retry?");
           // Each pass reads an answer and then retries removal. The loop ends as soon as removal
           // succeeds or the answer is not exactly "Y" after upper-casing. For example, "y" keeps
           // retrying, while "n" still performs one more Remove before stopping.
           do
           {
            System.in.read(strInput);
            strAnswer = Byte2String(strInput).toUpperCase();

            strResponse = filesrv.Remove();
            if(strResponse.length() < 2)
               break;
            System.out.println("Failed to remove following files and folders: " + strResponse);
            m_LogHandler.CreateLogEntry(
                                        "TCInstallerMain.Uninstall",
                                        0,
                                        "Failed to remove following files and folders: " + strResponse
                    );

           }while(strAnswer.compareTo("Y") == 0);

       }
       try
       {
        // Removes the init script and the start links for runlevels 2, 3 and 5. File.delete
        // returns false rather than throwing when a file is absent, so missing links are passed
        // over.
        File fd = new File ("/etc/rc.d/init.d/TCOraAgent");
        fd.delete();
        fd = new File ("/etc/rc.d/rc2.d/S99TCOraAgent");
        fd.delete();
        fd = new File ("/etc/rc.d/rc3.d/S99TCOraAgent");
        fd.delete();
        fd = new File ("/etc/rc.d/rc5.d/S99TCOraAgent");
        fd.delete();
       }
       catch (Exception ex){}
        try {
            TCSynchronizedOutput.display( "Agent removed from system" );
            m_LogHandler.CreateLogEntry(
                                        "Uninstall",
                                        2,
                                        "Agent removed from system" );
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


        /**
         * Drops each listed trigger over its own database connection, built from the host, port,
         * SID, user, password and role stored with that trigger. Every element must be a
         * TCORAFILETRIGGERS.
         */
        private static void DropTriggers(Vector triggers)
        {        
            long hres = 0;
            try
            {
               for(int i=0; i < triggers.size(); i++)
               {
                   TCORAFILETRIGGERS trg = (TCORAFILETRIGGERS)triggers.get(i);
                   TCJDBCServices jdbc = new TCJDBCServices();
                   // A failed connection throws, and because the catch sits outside the loop, all
                   // remaining triggers are skipped.
                   hres = jdbc.init(trg.HOST, trg.PORT, trg.SID, trg.USER, trg.PASS, trg.CONNECTAS );
                   
                   if(hres != 0)
                      throw new Exception("jdbc init failed with " + hres);

                  TCSynchronizedOutput.display("Removing trigger '" + trg.USER + "." + trg.TRIGGER + "'" );
                   // The trigger name is qualified with its owner; for example, user SCOTT and
                   // trigger T1 give "SCOTT.T1". A failed drop is only logged, and the commit
                   // still runs.
                   hres = jdbc.dropTrigger(trg.USER + "." + trg.TRIGGER);
                   if(hres != 0)
                   {
                      m_LogHandler.CreateLogEntry(
                                                  "DropTriggers",
                                                  0,
                                                  "Droptrigger failed with hResult " + hres
                              );
                   }
                   
                   // This fixed name is dropped on every iteration, and its result is overwritten
                   // by the commit result before any check.
                   hres = jdbc.dropTrigger("TCAGENTAPI450");
                   hres = jdbc.commit();
                   if(hres != 0)
                   {
                      m_LogHandler.CreateLogEntry(
                                                  "DropTriggers",
                                                  0,
                                                  "Commit failed with hResult " + hres
                              );
                   }
               }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                try {
                    m_LogHandler.CreateLogEntry(				                 ex, 0 );
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
    }

        /**
         * Builds a copy of s without any occurrence of c by appending the other chars one at a
         * time. For example, "{A-B}" with '-' gives "{AB}", and an empty s gives "".
         */
        public static String removeChar(String s, char c) {
           String r = "";
           for (int i = 0; i < s.length(); i ++) {
              if (s.charAt(i) != c) r += s.charAt(i);
           }
           return r;
        }
    /**
     * Reports whether the server's global config entries already hold a lookup key for this host.
     * The key is the config GUID plus "+" plus the local host name, with braces and dashes
     * removed. It is compared with each entry's LKP1 chunk after dashes are removed from that
     * chunk.
     */
    static boolean isAgentRegistered(TCClientConnectorServices sck) throws TCInvalidParameterException, TCNullParameterException, TCUnexpectedException, TCBufferTooSmallException, UnknownHostException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, IOException, TCInvalidPacketException
	{
        boolean bres = false;

        String el;
        InetAddress ipa = InetAddress.getLocalHost();
        TCSTOREENTRY eids[];

        //
        // locate global guid config
        //
        eids = sck.OpenMultipleEntriesByGUID(TCSTORETYPE.STYP_CONFIG, TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL);
        el   = TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_CONFIG + "+" + ipa.getHostName();
        el   = removeChar(el,'{');
        el   = removeChar(el,'}');
        el   = removeChar(el,'-');

        for(int i=0; i < eids.length; i++)
        {
            String tmp;
            TCData tlv = eids[i].getData();
            try
            {
                // Entries without a readable LKP1 chunk are skipped rather than failing the check.
                tmp = removeChar(tlv.getTextChunk("LKP1"),'-');
            }catch(Exception ex){continue;}
            
            // The match is exact and case-sensitive; the first match stops the search.
            if(el.compareTo(tmp) == 0)
            {
            bres = true;
                break;
            }
        }

        return bres;
	}
    /**
     * Runs the interactive install: prompts, logon, file copy, agent and action provider
     * registration, config save, package script and init script. Any exception ends the process
     * with exit code 50, after a rollback through Uninstall if copying had begun.
     */
    static void Install(String OSpckg, String ScriptName)
    {
        String defInst = "ORAAGENT";
        String tit = "************************************************************\n"     +
                     "************ TaskCentre Oracle Agent Installer *************\n"      +
                     "************************************************************";

        String oemName = "";
        TCAgentOraConfigServices cfgSrv = new TCAgentOraConfigServices();
        cfgSrv.init(m_strCfgFile);
        long res;
        // Guards the rollback so Uninstall only runs once the folder path already carries this
        // run's TCOracleAgent suffix.
        boolean bCopying = false; //set once files go to this run's destination
        try
        {
            byte[] strInput = new byte[300];
            SYSTASKPARAMS systparams = null;

            /*
             * Copy files to agent directory
             */
            m_LogHandler.CreateLogEntry(				             TCInstallerMain.class.toString(), 2,
                    "Installer started..."
            );



          System.out.println("\nPlease enter TaskCentre server address: (default: localhost)");
          System.in.read(strInput);
          // An empty line yields "" from Byte2String and falls back to localhost.
          m_agentConfig.m_tcServer = Byte2String(strInput);
          if(m_agentConfig.m_tcServer.compareTo("") == 0)
             m_agentConfig.m_tcServer = "localhost";

           System.out.println("Please enter TaskCentre server port (default: 4222):");
           System.in.read(strInput);
           String strTmp = Byte2String(strInput);
            try{
                // Any text that does not parse as an integer, including an empty line, falls back
                // to port 4222.
                m_agentConfig.m_tcPort = Integer.parseInt(strTmp);
            }
            catch(Exception nfe){m_agentConfig.m_tcPort = 4222;}

            // The connector is built after the server and port have been set in the config it
            // receives.
            TCClientConnectorServices c2 = new TCClientConnectorServices(m_agentConfig, false);
            try
            {
                systparams = c2.DoSysTask(TCDOSYSTASKCODE.SYSTASK_GETOEMINFO, new SYSTASKPARAMS());
            }
            catch (Exception ex) {}

            if(systparams != null)
            {
                oemName = SYSTASKPARAMS.byteArray2String(systparams.Param6);
                tit = tit.replaceAll("TaskCentre Oracle Agent", oemName);
            }

            TCSynchronizedOutput.display(tit);

            //
            // test logon
            //

            System.out.println("\nPlease enter administrator account name: (default: Administrator)");
            System.in.read(strInput);
            strTmp = Byte2String(strInput);

            if(strTmp.compareTo("") == 0)
               strTmp = "Administrator";

           System.out.println("\nPlease enter administrator account password:");
           System.in.read(strInput);
           String strPass = Byte2String(strInput);

           ETASKHANDLE hSession;
           // A null session handle means logon failed; the connector's last hResult goes into the
           // exception message.
           hSession = c2.LogonNamedEx(strTmp, strPass);
           if (hSession == null)
           {
               throw new Exception("Logon failed(" + c2.m_hResult + ")");
           }

            System.out.println("Please enter destination directory:");
            System.in.read(strInput);
           m_agentConfig.m_agentFolder = Byte2String(strInput);

            File dirAgent = new File(m_agentConfig.m_agentFolder);

            TCInstallFilesServices filesrv = new TCInstallFilesServices();
            m_LogHandler.CreateLogEntry(						         TCInstallerMain.class.toString(), 2,
                    "Copying files to:" + m_agentConfig.m_agentFolder
            );

            filesrv.Init(
                    m_agentConfig.m_agentFolder,
                    OSpckg, oemName
            );

            // Only an answer starting with Y, in any case, creates the folder. Any other answer
            // returns without registering anything.
            if(!filesrv.AgentDirExists())
            {
               System.out.println("Specified directory doesn't exist. Do you want to create it (Y/N)?");
               System.in.read(strInput);
               if(!Byte2String(strInput).toUpperCase().startsWith("Y"))
                  return;

                m_LogHandler.CreateLogEntry(						         TCInstallerMain.class.toString(), 2,
                        "Creating " + m_agentConfig.m_agentFolder
                );
                dirAgent.mkdirs();
            }

            // Files go into a TCOracleAgent subfolder of the chosen directory, and the paths that
            // follow are built on this suffixed value.
            m_agentConfig.m_agentFolder += "/TCOracleAgent";
            
            // Set before Copy so that a partly finished copy is still rolled back.
            bCopying = true;
            filesrv.Copy();

            /*
             * Copy development files
             */
            filesrv.CopyFile(
                   "classes.jar",
                   m_agentConfig.m_agentFolder + "/bin/classes.jar"
            );
            
            filesrv.CopyFile("classes12.zip", m_agentConfig.m_agentFolder + "/bin/classes12.zip");

            // Marks the wrapper and agent script executable. Failures, such as a system without
            // chmod, are ignored.
            try
            {
            //chmod on linux
            Process p = Runtime.getRuntime().exec(new String[] {"chmod", "+x", m_agentConfig.m_agentFolder + "/bin/wrapper"});
            p.waitFor();
            p = Runtime.getRuntime().exec(new String[] {"chmod", "+x", m_agentConfig.m_agentFolder + "/bin/TCOraAgent"});
            }catch (Exception ex){}


            // Rebuilt from the absolute directory, so the saved config and init script hold a full
            // path even if a relative one was entered. For example, entering "agent" while working
            // in /opt gives /opt/agent/TCOracleAgent.
            m_agentConfig.m_agentFolder = dirAgent.getAbsolutePath() + "/TCOracleAgent";
            //c:/Agent/TCOracleAgent
            /*
             * Register agent message
             */
			
            System.out.println("\nPlease enter Oracle agent instance name: (default: ORAAGENT)");
            System.in.read(strInput);
            String strInst = Byte2String(strInput);
            if(strInst.compareTo("") == 0)
               strInst = defInst;

            TCData tlv = new TCData();
            TCRegisterAgentReplyPacket replyPacket;
            TCIWENTRYID aeid = new TCIWENTRYID(); //search keys
            TCIWENTRYID actionProv = new TCIWENTRYID(); //search keys
            TCIWENTRYID actionEntry = new TCIWENTRYID();
            InetAddress ipa = InetAddress.getLocalHost();


            // Registration fills aeid with the agent's entry id. The cast below assumes the last
            // packet the connector received is the registration reply, which carries the generated
            // credentials.
            long hres = c2.RegisterAgent(TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_CONFIG,
                                        ipa.getHostName(), strInst, aeid);
            if(hres != 0)
               throw new Exception("Agent Registration failure hResult = " + hres);

            replyPacket = (TCRegisterAgentReplyPacket)c2.m_lastReceivedPacket;


            /*
             * Create action provider
             */

           /*
            * Locate action provider guid entry
            */

           TCSTOREENTRY catGLOBALENTRY = new TCSTOREENTRY();
           // Finds the global provider root entry, whose id becomes the parent in SaveEntry below.
           // The context handle is closed straight away because only the found entry is needed.
           long hCtx = c2.FindFirstByParentCTX(TCSTORETYPE.STYP_CONFIG,
                                              actionProv,
                                              TCENTRYTYPE.ET_APDROOT,
                                              TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL, catGLOBALENTRY);

           if(c2.m_hResult != 0)
           {
                 throw new Exception("Agent Registration failure hResult = " + c2.m_hResult);
           }

           c2.CloseCTXHandle(TCSTORETYPE.STYP_CONFIG, hCtx);


            // Creates an empty action provider data entry; its id comes back in actionEntry and is
            // filled by SaveEntry.
            hres = c2.CreateEntry(TCSTORETYPE.STYP_CONFIG,
                                      TCENTRYTYPE.ET_ACTIONPROVDATA,
                                      TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL,
                                      actionEntry);

            if(hres != 0)
                 throw new Exception("Agent Registration failure hResult = " + hres);



            //
            // fill form data
            //
            tlv.AddChunk(TChunks.ORATRIGCT_COMP, ipa.getHostName());
            // Together these chunks form the entry's data: host name, instance name, the agent
            // entry id bytes and the polling interval from the config.
            tlv.AddChunk(TChunks.ORATRIGCT_INST, strInst);
            tlv.AddChunk(TChunks.ORATRIGCT_AEID, aeid.getBytes());
            tlv.AddChunk(TChunks.ORATRIGCT_POLI, m_agentConfig.m_pollingInterval);

            // Saves the chunks into actionEntry, parented under the global entry found above.
            hres = c2.SaveEntry(TCSTORETYPE.STYP_CONFIG,
                                    actionEntry,
                                    catGLOBALENTRY.getEntryID(),
                                    0,
                                    tlv );

            if(hres != 0)
                 throw new Exception("Agent Registration failure hResult = " + hres);




            // The id and credentials from registration go into the config before it is written.
            m_agentConfig.m_eidAgent = aeid;
            m_agentConfig.m_agentPass = replyPacket.getPasswordStr();
            m_agentConfig.m_agentName = replyPacket.getUsernameStr();
            // A slave server already set in the config is kept. Otherwise both master and slave
            // point at the entered server.
            if (m_agentConfig.m_SlaveSvr == null)
             m_agentConfig.m_SlaveSvr = m_agentConfig.m_tcServer;

            m_agentConfig.m_MasterSvr = m_agentConfig.m_tcServer;


            res = cfgSrv.write(m_agentConfig);
            if(res != 0)
               throw new Exception("Failed to save agent configuration: hResult = " + res);


            m_LogHandler.CreateLogEntry(						         TCInstallerMain.class.toString(), 2,
                    "Running installation script"
            );
            // Only Windows packages get wrapper.conf pointed at a detected Java. The newly written
            // config is then copied into the agent's bin folder.
            if(OSpckg.indexOf("Windows") != -1){updateWrapperConf(m_agentConfig.m_agentFolder);}
            filesrv.CopyFile(m_strCfgFile,m_agentConfig.m_agentFolder + "/bin/" + m_strCfgFile);
            String strScript = m_agentConfig.m_agentFolder + "/bin/" + ScriptName;
           System.out.println("Running " + strScript);
            // The script is first run with no argument. A nonzero exit triggers a second run with
            // "start", and the exit value of the last run is what gets logged.
            Process p1 = Runtime.getRuntime().exec(new String[] {strScript});
            p1.waitFor();


            if (p1.exitValue() != 0)
            {
             p1 = Runtime.getRuntime().exec(new String[] {strScript, "start"});

             p1.waitFor();
              m_LogHandler.CreateLogEntry(
                                        "Install",
                                        2,
                                        "Install script(cmd) returned " + p1.exitValue() );
              TCSynchronizedOutput.display( "Install script returned " + p1.exitValue() );
            }
            else
            {
             m_LogHandler.CreateLogEntry(
                                         "Install",
                                         2,
                                         "Install script returned " + p1.exitValue()
                     );
             TCSynchronizedOutput.display( "Install script returned " + p1.exitValue() );
            }

            // Installs /etc/init.d/TCOraAgent. The bin copy is read in full, its relative wrapper
            // paths are replaced with absolute ones under the agent folder, and the result
            // overwrites the copied file. Any failure here, such as no write access to
            // /etc/init.d, is ignored, and the install still reports success.
            try{
            int curr = 0;
            int offset = 0;
            char [] cBuffer = new char[50000];
            String fileContent = "";
            String stTmp = "/etc/init.d/TCOraAgent";

            strScript = m_agentConfig.m_agentFolder + "/bin/TCOraAgent";
            filesrv.CopyFile(strScript, stTmp);

                BufferedReader dataIn;
                dataIn = new BufferedReader(new FileReader(strScript));

                do
                {
                  // Reads up to 50000 chars per call and appends them until read returns -1 at end
                  // of file.
                  curr = dataIn.read( cBuffer, 0, cBuffer.length );
                  if (curr > 0)
                  {
                    String tmp = String.copyValueOf( cBuffer, 0, curr );
                    fileContent += tmp;
                  }
                  offset += curr;
                }while (curr >= 0);

		// For agent folder /opt/agent/TCOracleAgent this gives
		// WRAPPER_CMD="/opt/agent/TCOracleAgent/bin/wrapper".
		String newWRAPPER_CMD = "WRAPPER_CMD=" + "\"" + m_agentConfig.m_agentFolder + "/bin/wrapper" + "\"";
		String newWRAPPER_CONF = "WRAPPER_CONF=" + "\"" + m_agentConfig.m_agentFolder + "/conf/wrapper.conf" + "\""; 
		fileContent = fileContent.replaceAll("WRAPPER_CMD=\"./wrapper\"", newWRAPPER_CMD);
		fileContent = fileContent.replaceAll("WRAPPER_CONF=\"../conf/wrapper.conf\"", newWRAPPER_CONF);	

                dataIn.close();
                
		BufferedWriter dataOut = new BufferedWriter(new FileWriter(stTmp));
                dataOut.write(fileContent);
                dataOut.flush();
        }catch (Exception ex){}
            TCSynchronizedOutput.display( "Agent registration successfull." );
        }
        catch(Exception e)
        {
            e.printStackTrace();
            try {
                m_LogHandler.CreateLogEntry(				                 e, 0 );
                // The rollback uses the suffixed agent folder and the script name set by main.
                if (bCopying)
                    Uninstall();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Exits with status 50, so the finished message below is never reached after a
            // failure.
            System.exit(50);
        }

        try {
            TCSynchronizedOutput.display( "Installation finished" );
            m_LogHandler.CreateLogEntry(
                                        "Install",
                                        2,
                                        "Installation finished" );
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

/**
 * Finds the Java launcher from the Windows registry. It reads CurrentVersion under the Wow6432Node
 * key, then the plain key if that is null, and then JavaHome under that version. It returns
 * JavaHome plus \bin\java, or "java" when no home is found or any lookup throws.
 */
public static final String readJRE() {
		String jre = "java";
		try {
			String key = "SOFTWARE\\Wow6432Node\\JavaSoft\\Java Runtime Environment\\";
			String subkey = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, key, "CurrentVersion");
			if(subkey == null) {
				key = "SOFTWARE\\JavaSoft\\Java Runtime Environment\\";
				subkey = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, key, "CurrentVersion");
			}
			String jhome = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, key + subkey, "JavaHome");
			if(jhome != null) {
				jre = jhome + "\\bin\\java";
			}
		} catch (Exception e) {
		}
		return jre;
	}

/**
 * Rewrites conf\wrapper.conf under the given folder so its first java command uses the launcher
 * from readJRE, rejoining lines with CRLF. It returns 0 on every path, including read or write
 * failure.
 */
public static final int updateWrapperConf(String PATH_TO_WRAPPER_CONF) {
		File file;
		BufferedReader br;
		String line;
		String buf = "";
		String to_replace = "wrapper.java.command=java";
		String to_replace_on = "";
		System.out.println(PATH_TO_WRAPPER_CONF);
		try {
			file = new File(PATH_TO_WRAPPER_CONF + "\\conf\\wrapper.conf");
			br = new BufferedReader(new FileReader(file));
			while((line = br.readLine()) != null) {
				buf += line + "\r\n";
			}
			br.close();
			to_replace_on = readJRE();
			// Backslashes are doubled because replaceFirst treats them as escapes in the
			// replacement; this way C:\jre\bin\java is written with its separators intact.
			to_replace_on = to_replace_on.replaceAll("\\\\", "\\\\\\\\");
			// Only the first match is changed. The pattern is a regex, so each dot in it matches
			// any character.
			buf = buf.replaceFirst(to_replace, "wrapper.java.command=" + to_replace_on);
			FileWriter fW;
			try {
				fW = new FileWriter(PATH_TO_WRAPPER_CONF + "\\conf\\wrapper.conf");
				fW.write(buf);
				fW.close();
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

    /**
     * Turns console input bytes into text by casting each byte to a char, stopping at the first CR
     * or LF; the last two bytes are never read. For example, bytes "abc\r\n" give "abc", and an
     * immediate Enter gives "".
     */
    public static final String Byte2String(byte[] pdata)
    {
       StringBuffer buff = new StringBuffer();
       for(int i=0; i< pdata.length - 2; i++)
       {
        if( (char)pdata[i] == '\r' || (char)pdata[i] == '\n')
          break;
        buff.append((char)pdata[i]);
       }

       return buff.toString();
    }

}
