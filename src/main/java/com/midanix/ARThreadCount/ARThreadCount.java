/*
 * Connects to an AR System server through the AR System Java API and appends a status report to a
 * log file. The report covers that server, or each server named in a group ranking form, and gives
 * its start time, current time and uptime. It lists each RPC queue's configured min/max threads
 * with the current thread count, plus notes on configured loopback ports. main settles its
 * settings in two passes over the arguments, logs in once to build the server list, then opens a
 * new connection for each server. Every line goes through output, which writes to whatever
 * outputFile names at that moment; processSeconds formats the uptime.
 */
package com.midanix.ARThreadCount;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Escalation;
import com.bmc.arsys.api.EscalationCriteria;
import com.bmc.arsys.api.ObjectPropertyMap;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.ServerInfoMap;
import com.bmc.arsys.api.SortInfo;
import com.bmc.arsys.api.Value;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class ARThreadCount
{
    /**
     * Shared by main and output; the config "outputFile" property and then -o replace it, so
     * messages written before -o is applied (such as a config-file error) go to the earlier name.
     */
    static String outputFile = "ARThreadCountOutput.log";
    /**
     * When true, output also prints each non-blank message, trimmed, to standard out; nothing in
     * the shown code sets it.
     */
    static boolean debug = false;
    /**
     * Settings take precedence as defaults, then the config file, then command-line flags. The run
     * exits with status 1 on a missing flag value, a missing server or user, a failed login, a
     * failed port-list read or an unparsable port number.
     */
    public static void main(String[] args)
    {
        String intro="Northwind Utilities - http://utilities.example";
        String app="ARThreadCount";
        String version="1.1.7";
        String server="";
        String user="";
        String pass="";
        String tcpPortS="";
        String configFile="ARThreadCount.properties";
        String serverGroupS="";
        // Used only in group mode; an empty config value keeps this default, but an empty -grf
        // value turns group mode off.
        String groupRankForm="AR System Server Group Operation Ranking";
        // Stays 0 when no port is given or it cannot be parsed; the error message for that case
        // says the port mapper is used.
        int tcpPort=0;
        boolean serverGroup=false;
        List <String>serverList = null;

        Properties config = new Properties();
        int i = 0;
        // This first pass only looks for -c, so the config file is loaded before the other flags
        // are applied. It skips each flag with its value, so -c is found wherever it stands among
        // the options.
        while (i < args.length && args[i].startsWith("-"))
        {
            String arg = args[i++];
            if ((arg.equals("-c")) && (i < args.length))
            {
                configFile = args[i++];
            }
            else if (i < args.length)
                i++;
        }
        // A missing or unreadable config file is not fatal: the catch logs it and every setting
        // keeps its default. Each property is applied only when present and non-empty, so a blank
        // entry keeps the default rather than clearing it.
        try(FileInputStream configStream=new FileInputStream(configFile))
        {
            config.load(configStream);
            if(config.getProperty("server")!=null&&!config.getProperty("server").equals(""))
            {
                server=config.getProperty("server").trim();
            }
            if(config.getProperty("user")!=null&&!config.getProperty("user").equals(""))
            {
                user=config.getProperty("user").trim();
            }
            if(config.getProperty("pass")!=null&&!config.getProperty("pass").equals(""))
            {
                pass=config.getProperty("pass").trim();
            }
            if(config.getProperty("tcpPort")!=null&&!config.getProperty("tcpPort").equals(""))
            {
                tcpPortS=config.getProperty("tcpPort").trim();
            }
            if(config.getProperty("outputFile")!=null&&!config.getProperty("outputFile").equals(""))
            {
                outputFile=config.getProperty("outputFile").trim();
            }
            if(config.getProperty("serverGroup")!=null&&!config.getProperty("serverGroup").equals(""))
            {
                serverGroupS=config.getProperty("serverGroup").trim();
            }
            if(config.getProperty("groupRankForm")!=null&&!config.getProperty("groupRankForm").equals(""))
            {
                groupRankForm=config.getProperty("groupRankForm").trim();
            }
        }
        catch(IOException e)
        {
            output("Error opening config file, running purely on command line parameters.\r\n");
        }
        // Second pass: flags here override config values, and -c is only stepped over because the
        // first pass already used it. An unrecognised flag is consumed on its own, so a following
        // word without a dash ends the loop and any later flags are ignored.
        i=0;
        while (i < args.length && args[i].startsWith("-"))
        {
            String arg = args[i++];
            if(arg.equals("-x"))
            {
                if (i < args.length)
                    server = args[i++];
                else
                {
                    giveSyntax();
                    System.exit(1);
                }
            }
            else if (arg.equals("-u"))
            {
                if (i < args.length)
                    user = args[i++];
                else
                {
                    giveSyntax();
                    System.exit(1);
                }
            }
            else if (arg.equals("-p"))
            {
                if (i < args.length)
                    pass = args[i++];
                else
                {
                    giveSyntax();
                    System.exit(1);
                }
            }
            else if (arg.equals("-t"))
            {
                if (i < args.length)
                    tcpPortS = args[i++];
                else
                {
                    giveSyntax();
                    System.exit(1);
                }
            }
            else if (arg.equals("-o"))
            {
                if (i < args.length)
                    outputFile = args[i++];
                else
                {
                    giveSyntax();
                    System.exit(1);
                }
            }
            else if (arg.equals("-sg"))
            {
                if (i < args.length)
                    serverGroupS = args[i++];
                else
                {
                    giveSyntax();
                    System.exit(1);
                }
            }
            else if (arg.equals("-grf"))
            {
                if (i < args.length)
                    groupRankForm = args[i++];
                else
                {
                    giveSyntax();
                    System.exit(1);
                }
            }
            else if (arg.equals("-c"))
            {
                if (i < args.length)
                    i++;
                else
                {
                    giveSyntax();
                    System.exit(1);
                }
            }
        }
        // Server and user are the only required settings; the password may stay empty.
        if(server.equalsIgnoreCase("")||user.equalsIgnoreCase(""))
        {
            giveSyntax();
            System.exit(1);
        }
        try
        {
            // For example "2020" gives port 2020, while "abc" is caught and tcpPort stays 0.
            if(!tcpPortS.equalsIgnoreCase(""))
                tcpPort=Integer.parseInt(tcpPortS.trim());
        }
        catch(Exception e)
        {
            output("Error processing TCP Port, using Port Mapper\r\n");
        }
        //Prep list of servers to check, if not in server group will just be 1
        serverList=new ArrayList<String>();
        // Group mode needs a yes-style value (Yes, Y, True or T, any case) and a non-empty form
        // name; "-sg 1" leaves it off.
        if((serverGroupS.equalsIgnoreCase("Yes")||serverGroupS.equalsIgnoreCase("Y")||serverGroupS.equalsIgnoreCase("True")||serverGroupS.equalsIgnoreCase("T"))&&!groupRankForm.equalsIgnoreCase(""))
        {
            serverGroup=true;
        }
        output(intro+"\r\n");
        output(app+" "+version+"\r\n");
        DateFormat dateFormat = new SimpleDateFormat("EEE MMMM d yyyy h:mm:ss a");
        Date date = new Date();
        output(dateFormat.format(date)+"\r\n");
        // This first connection, to the named server, is used only to read the ranking form and is
        // logged out before the per-server loop.
        ARServerUser conn=new ARServerUser(user,pass,null,server,tcpPort);
        try
        {
            conn.login();
        }
        catch(ARException e)
        {
            output("Error Logging into "+server+": "+e.getMessage()+"\r\n");
            System.exit(1);
        }
        if(serverGroup)
        {
            // "1=1" selects every row; rows are sorted on field 732, and only that field is
            // fetched. Each distinct value becomes a server name, so a server appearing in several
            // rows is checked once. If the form has no rows, the list stays empty and no server is
            // reported.
            String qualS="1=1";
            SortInfo si=new SortInfo(732, 1);
            List <SortInfo> sil = new ArrayList<SortInfo>();
            sil.add(si);
            int fields[]={732};
            try
            {
                QualifierInfo qual=conn.parseQualification(groupRankForm, qualS);
                List<Entry> entryList=conn.getListEntryObjects(groupRankForm, qual, 0, 0, sil, fields, false, null);
                for(Entry entry: entryList)
                {
                    String curServer=entry.get(732).toString();
                    if(!serverList.contains(curServer))
                        serverList.add(curServer);
                }
            }
            catch(ARException e)
            {
                // On a form error the run falls back to the single server given on the command
                // line or in the config.
                output("Error processing Group Ranking Form: "+e.getMessage()+"\r\nContinuing processing as single server\r\n");
                serverList.add(server);
            }
        }
        else
            serverList.add(server);
        conn.logout();
        for(String serverName: serverList)
        {
            // Each server gets its own connection with the same user, password and TCP port.
            conn=new ARServerUser(user,pass,null,serverName,tcpPort);
            // Statistic 1 and server-info 116 are read as seconds and multiplied by 1000 for Date;
            // uptime is their difference back in seconds. For example, start 1000 and current 4600
            // give 3600, printed as "0 Day(s) 1 Hour(s) 0 Min(s) 0 second(s)".
            int startTimeArray[]={1};
            int serverTimeArray[]={116};
            ServerInfoMap serverStartMap=null;
            ServerInfoMap serverTimeMap=null;
            long serverUpTime=0;
            Date serverStartTime=null;
            Date serverTime=null;
            try
            {
                serverStartMap=conn.getServerStatistics(startTimeArray);
                serverTimeMap=conn.getServerInfo(serverTimeArray);
                long serverStartTimeInt=serverStartMap.get(1).getIntValue();
                long serverTimeInt=serverTimeMap.get(116).getIntValue();
                serverStartTimeInt=serverStartTimeInt*1000;
                serverTimeInt=serverTimeInt*1000;
                serverStartTime=new Date(serverStartTimeInt);
                serverTime=new Date(serverTimeInt);
                serverUpTime=(serverTime.getTime()-serverStartTime.getTime())/1000;
            }
            catch(ARException e)
            {
                //Times and uptime are left empty if they cannot be retrieved
            }
            // If the time reads failed, both times print as "null" and uptime as 0 seconds.
            output(serverName+"\r\n");
            output("\tReported Start Time : "+serverStartTime+"\r\n");
            output("\tReported Current Time : "+serverTime+"\r\n");
            output("\tUptime: "+processSeconds(serverUpTime)+"\r\n");
            // Server-info 87 supplies the RPC port list. A failure here ends the whole run,
            // including servers not yet reached.
            int ports[]={87};
            ServerInfoMap portsMap=null;
            try
            {
                portsMap=conn.getServerInfo(ports);
            }
            catch (ARException e)
            {
                output("Error getting list of RPC Ports from server\r\n"+e.getMessage()+"\r\n");
                System.exit(1);
            }
            String portsList=portsMap.get(87).toString();
            // The list is parsed as entries separated by ";", each "port:min max"; for example
            // "390603:1 3;390620:2 6" yields port 390620 with min 2 and max 6.
            String portTokens[]=portsList.split(";");
            String portType="";
            List <String> serverPortList=new ArrayList<String>();	//List of all ports with queues (to check on DBC)
            for(String portDetails: portTokens)
            {
                String portDetailTokens[]=portDetails.split(":");
                String portNumber=portDetailTokens[0];
                int portNumberI=Integer.parseInt(portNumber);
                // Kept as strings so the configuration check after this loop can compare them with
                // form values.
                if(!serverPortList.contains(portNumber))
                    serverPortList.add(portNumber);
                // Order matters: 390621 is named "Product Catalog Data Loader" before the
                // private-range test, which also covers it. Ports matching no branch, such as
                // 390604 or 390670 to 390679, fall to "Extension Private", and suffixes are added
                // only for 390695 to 390699.
                if(portNumberI==390600)
                    portType="Admin";
                else if(portNumberI==390601)
                    portType="Alert";
                else if(portNumberI==390602)
                    portType="Full Text Indexing";
                else if(portNumberI==390603)
                    portType="Escalation";
                else if(portNumberI==390619)
                    portType="Flashboards";
                else if(portNumberI==390620)
                    portType="Fast";
                else if(portNumberI==390621)
                    portType="Product Catalog Data Loader";
                else if(portNumberI==390635)
                    portType="List";
                else if((portNumberI>=390621&&portNumberI<=390634)||
                        (portNumberI>=390636&&portNumberI<=390669)||
                        (portNumberI>=390680&&portNumberI<=390694))
                {
                    portType="Private";
                    if(portNumberI==390626)
                        portType+=" - CAI Plugin Registry";
                    else if(portNumberI==390680)
                        portType+=" - Approval Server";
                    else if(portNumberI==390681)
                    	portType+=" - RPC normalization queue";
                    else if(portNumberI==390685)
                        portType+=" - Identity Request Management";
                }
                else
                {
                    portType="Extension Private";
                    if(portNumberI==390695)
                        portType+=" - External Authentication";
                    else if(portNumberI==390696)
                        portType+=" - CMDB";
                    else if(portNumberI==390697)
                        portType+=" - CMDB Admin";
                    else if(portNumberI==390698)
                        portType+=" - Reconciliation";
                    else if(portNumberI==390699)
                        portType+=" - CMDB Normalization Queue";
                }
                // Min and max come from the text after the colon, split on a single space.
                String portDetailMinMax=portDetailTokens[1];
                String portDetailMinMaxTokens[]=portDetailMinMax.split(" ");
                String portDetailMin=portDetailMinMaxTokens[0];
                String portDetailMax=portDetailMinMaxTokens[1];
                //Process Escalation Ports Max
                if(portNumberI==390603)
                {
                    output("\tRPC Port "+portNumber+" ("+portType+"): Min/Max = "+portDetailMin+"/"+portDetailMax);
                    List<String> escNames=null;
                    try
                    {
                        escNames=conn.getListEscalation();
                        EscalationCriteria ec = new EscalationCriteria();
                        ec.setRetrieveAll(true);
                        List<Escalation> escalationList=conn.getListEscalationObjects(escNames, 0, ec);
                        // Starts at 1, so with no enabled escalation carrying an integer property
                        // 60024 the expected max is 1. If enabled escalations use pools 2 and 4
                        // and the port max is 3, the note suggests 4; the note also appears when
                        // the max is higher than needed.
                        int maxPool=1;
                        for(Escalation esc: escalationList)
                        {
                            if(esc.isEnable())
                            {
                                ObjectPropertyMap opm=esc.getProperties();
                                //Escalation pool property
                                Value poolValue=opm.get(60024);
                                if(poolValue!=null)
                                {
                                    if(poolValue.getDataType()==DataType.INTEGER)
                                    {
                                        int escPool=poolValue.getIntValue();
                                        if(escPool>maxPool)
                                            maxPool=escPool;
                                    }
                                }
                            }
                        }
                        // The note is appended to the port's line, and the line ending below is
                        // written even when the escalations cannot be read.
                        if(maxPool!=Integer.parseInt(portDetailMax))
                            output(" (Max should be set to "+maxPool+" to coincide with highest Escalation pool in use in workflow)");
                    }
                    catch(ARException e)
                    {
                        //Escalation pool check is skipped if escalations cannot be read
                    }	
                    output("\r\n");		
                }
                else
                {
                    try
                    {
                        // Points the connection at this port's queue so the statistic below reads
                        // that queue's thread count; nothing switches it back before the
                        // configuration query after the loop.
                        conn.usePrivateRpcQueue(portNumberI);		
                        //Current RPC thread count statistic
                        int prop[]={63};  
                        ServerInfoMap sim=null;
                        try
                        {
                            sim=conn.getServerStatistics(prop);
                        }
                            catch(ARException e)
                            {
                                output("Error getting current thread count for RPC Port "+portNumber+" - "+e.getMessage()+"\r\n");
                                // Rethrown so the outer catch still prints the port's min/max
                                // line.
                                throw e;
                            }
                        int threads=sim.get(prop[0]).getIntValue();
                        // A non-numeric max throws NumberFormatException here, which the catch
                        // below turns into an exit.
                        if(threads>Integer.parseInt(portDetailMax))
                            output("\tError on port "+portNumber+": Remedy server reporting > max possible on port, please contact BMC to see if Patch is available"+"\r\n");
                        output("\tRPC Port "+portNumber+" ("+portType+"): Min/Max = "+portDetailMin+"/"+portDetailMax+" Current: "+threads+"\r\n");
                    }
                    catch(NumberFormatException e)
                    {
                        output("\tError converting "+portNumber+" returned from server to a number\r\n"+e.getMessage()+"\r\n");
                        System.exit(1);
                    }
                    catch(ARException e)
                    {
                        // The min/max line is always printed; the exception text is added unless
                        // it contains "ERROR (8201)".
                        output("\tRPC Port "+portNumber+" ("+portType+"): Min/Max = "+portDetailMin+"/"+portDetailMax+"\r\n");
                        //ERROR (8201) is not reported to the user
                        if(!e.getMessage().contains("ERROR (8201)"))
                            output("\tException on port "+portNumber+": "+e.getMessage()+"\r\n");
                    }
                }
            }
            //DBC Checking: report configured plugin loopback and RE ports that have no RPC queue on this server
            String formName="Configuration ARDBC";
            // All rows of "Configuration ARDBC" are read, sorted on field 1, taking field
            // 536870913 as the setting name and 536870914 as its value. For the two loopback
            // settings, the value must equal a listed port exactly as a string, so "390680"
            // matches and " 390680" does not.
            String qualS="1=1";
            SortInfo si=new SortInfo(1, 1);
            List <SortInfo> sil = new ArrayList<SortInfo>();
            sil.add(si);
            int fields[]={536870913,536870914};
            try
            {
                QualifierInfo qual=conn.parseQualification(formName, qualS);
                List<Entry> entryList=conn.getListEntryObjects(formName, qual, 0, 0, sil, fields, false, null);
                for(Entry entry: entryList)
                {
                    String name=entry.get(536870913).toString();
                    String value=entry.get(536870914).toString();
                    if(name!=null&&value!=null)
                        if(name.equalsIgnoreCase("Plugin-Loopback-RPC-Socket")||name.equalsIgnoreCase("RE-RPC-Socket"))
                        {
                            if(!serverPortList.contains(value))
                                output("\tNOTE: Server Config specifies "+name+": "+value+" however that RPC Port is not defined on this server\r\n");
                        }
                }
            }
            catch(ARException e)
            {
                //DBC check is skipped if the configuration form cannot be read
            }
            // Logged out before the next server's connection is created.
            conn.logout();
        }
    }
    /**
     * Prints to standard out, not to the output file; every caller exits with status 1 right
     * after.
     */
    static void giveSyntax()
    {
        System.out.println("ARThreadCount -x <server> -u <user> [-c <configFile> -p <password> -t <TCPPort> -o <outputFile> -sg <Y> -grf \"<Group Ranking Form\"]");
        System.out.println("Required");
        System.out.println("-x:\tThis is the server to connect to");
        System.out.println("-u:\tUser used to connect to the servers");
        System.out.println("Optional");
        System.out.println("-c:\tConfig file to use, if undefined it looks at ARThreadCount.properties file");
        System.out.println("-p:\tPassword of the user being used to connect");
        System.out.println("-t:\tTCPPort to connect to server, uses port mapper if undefined");
        System.out.println("-o:\tFile that you want the output to go to.  If undefined, it goes to ARThreadCountOutput.log");
        System.out.println("-sg:\tIf the server you specified is in a Server Group, specify 'Y' and the program will loop through all members of group and provide stats");
        System.out.println("-grf:\tThis parameter defaults to \"AR System Server Group Operation Ranking\" if not specified, but is available in case other languages are involved");
    }
    /**
     * Reopens the file in append mode on each call, so the log grows across runs. A write failure
     * is reported on standard error, the message is lost and processing continues.
     */
    static void output(String s)
    {
        //Echo output on screen if debug is on
        if(debug)
        {
            String d=s.trim();
            if(!d.equals(""))
                System.out.println(d);
        }
        File f=new File(outputFile);
        FileWriter fstream=null;
        try
        {
            fstream=new FileWriter(f, true);
            BufferedWriter out=new BufferedWriter(fstream);
            out.write(s);
            out.flush();
            out.close();
        }
        catch (IOException e)
        {
            System.err.println("Error writing to "+outputFile+":\r\n"+e.getMessage());
        }
    }
    /**
     * Splits seconds into days, hours, minutes and seconds by successive division and subtraction,
     * always printing all four units, zeros included. For example 90061 gives 1 day (86400),
     * leaving 3661, which gives 1 hour, leaving 61, which gives 1 minute and 1 second: "1 Day(s) 1
     * Hour(s) 1 Min(s) 1 second(s)".
     */
    static String processSeconds(long upTime)
    {
        String s="";
        long days=upTime/86400;
        s+=days+" Day(s)";
        upTime=upTime-days*86400;
        long hours=upTime/3600;
        s+=" "+hours+" Hour(s)";
        upTime=upTime-hours*3600;
        long mins=upTime/60;
        s+=" "+mins+" Min(s)";
        upTime=upTime-mins*60;
        s+=" "+upTime+" second(s)";
        while(s.contains("  "))
            s=s.replace("  ", "");
        s=s.trim();
        return s;
    }
}
