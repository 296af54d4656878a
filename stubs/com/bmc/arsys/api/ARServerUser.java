// Stand-in for the AR System Java API class of this name. It plays no network part: a server's state is
// the properties file NAME.properties in the folder that the system property arserver.dir names
// (default stubs/servers). See README.md for its keys.
package com.bmc.arsys.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class ARServerUser
{
    private final String user;
    private final String password;
    private final String server;
    private final int port;
    private Properties state=null;
    private int rpcQueue=0;

    /**
     * The locale argument is ignored in this stub, unlike the AR System API, where it sets the
     * locale of the session.
     */
    public ARServerUser(String user, String password, String locale, String server, int port)
    {
        this.user=user;
        this.password=password;
        this.server=server;
        this.port=port;
    }

    public void login() throws ARException
    {
        Properties loaded=new Properties();
        File file=new File(System.getProperty("arserver.dir", "stubs/servers"), server+".properties");
        try(InputStream in=new FileInputStream(file))
        {
            loaded.load(in);
        }
        catch(IOException e)
        {
            throw new ARException(90, "Cannot establish a network connection to the AR System server; "+server);
        }
        String tcpPort=loaded.getProperty("tcpPort");
        if(port!=0&&tcpPort!=null&&!tcpPort.trim().equals(String.valueOf(port)))
            throw new ARException(90, "Cannot establish a network connection to the AR System server; "+server+":"+port);
        String known=loaded.getProperty("user."+user);
        if(known==null||!known.equals(password==null?"":password))
            throw new ARException(623, "Authentication failed; "+user);
        state=loaded;
    }

    public void logout()
    {
        state=null;
        rpcQueue=0;
    }

    private Properties state() throws ARException
    {
        if(state==null)
            login();
        return state;
    }

    public ServerInfoMap getServerStatistics(int[] ids) throws ARException
    {
        ServerInfoMap map=new ServerInfoMap();
        for(int id: ids)
        {
            String value=state().getProperty("statistic."+id+"."+rpcQueue, state().getProperty("statistic."+id));
            if(value==null||value.trim().equals(""))
                throw new ARException(2, "Statistic not available (stand-in); "+id);
            map.put(id, Value.parse(value));
        }
        return map;
    }

    public ServerInfoMap getServerInfo(int[] ids) throws ARException
    {
        ServerInfoMap map=new ServerInfoMap();
        for(int id: ids)
        {
            String value=state().getProperty("info."+id);
            map.put(id, value==null?new Value():Value.parse(value));
        }
        return map;
    }

    // Queues 390600 to 390619 belong to the server itself and cannot be used privately.
    public void usePrivateRpcQueue(int queue) throws ARException
    {
        state();
        if(queue<390620||queue>390699)
            throw new ARException(8201, "The RPC queue number is not a valid private queue; "+queue);
        rpcQueue=queue;
    }

    public QualifierInfo parseQualification(String form, String text) throws ARException
    {
        // This stub treats a form with no entries as missing and gives ERROR (303), unlike the AR
        // System API, where a qualification on an existing but empty form still parses.
        if(entries(form).isEmpty())
            throw new ARException(303, "Form does not exist on server; "+form);
        return new QualifierInfo(text);
    }

    /**
     * This stub ignores nMatches and useLocale, whereas the AR System API fills nMatches, when
     * given, with the total number of matching entries.
     */
    public List<Entry> getListEntryObjects(String form, QualifierInfo qualifier, int firstRetrieve, int maxRetrieve,
            List<SortInfo> sortList, int[] fieldIds, boolean useLocale, Object nMatches) throws ARException
    {
        List<Map<Integer, Value>> found=new ArrayList<Map<Integer, Value>>();
        for(Map<Integer, Value> fields: entries(form).values())
            if(qualifier.matches(fields))
                found.add(fields);
        Comparator<Map<Integer, Value>> order=(a, b) -> 0;
        for(SortInfo sort: sortList)
        {
            Comparator<Map<Integer, Value>> byField=(a, b) -> compare(a.get(sort.fieldId), b.get(sort.fieldId));
            order=order.thenComparing(sort.sortOrder==2?byField.reversed():byField);
        }
        found.sort(order);
        List<Entry> result=new ArrayList<Entry>();
        for(int n=firstRetrieve; n<found.size()&&(maxRetrieve<=0||result.size()<maxRetrieve); n++)
        {
            Entry entry=new Entry();
            for(int fieldId: fieldIds)
                entry.put(fieldId, found.get(n).getOrDefault(fieldId, new Value()));
            result.add(entry);
        }
        return result;
    }

    // INTEGER values sort by number, others as text, and a missing value first.
    private static int compare(Value a, Value b)
    {
        if(a!=null&&b!=null&&a.getDataType()==DataType.INTEGER&&b.getDataType()==DataType.INTEGER)
            return Integer.compare(a.getIntValue(), b.getIntValue());
        String x=a==null?null:a.toString();
        String y=b==null?null:b.toString();
        return x==null?(y==null?0:-1):(y==null?1:x.compareTo(y));
    }

    // Keys form.FORM.ENTRYID.FIELDID, gathered by entry; field 1 is the entry id.
    private Map<String, Map<Integer, Value>> entries(String form) throws ARException
    {
        Map<String, Map<Integer, Value>> entries=new LinkedHashMap<String, Map<Integer, Value>>();
        String prefix="form."+form+".";
        for(String key: state().stringPropertyNames())
        {
            int dot=key.lastIndexOf('.');
            if(!key.startsWith(prefix)||dot<=prefix.length())
                continue;
            String entryId=key.substring(prefix.length(), dot);
            Map<Integer, Value> fields=entries.computeIfAbsent(entryId, id -> new LinkedHashMap<Integer, Value>());
            fields.put(1, new Value(entryId));
            fields.put(Integer.valueOf(key.substring(dot+1)), Value.parse(state().getProperty(key)));
        }
        return entries;
    }

    public List<String> getListEscalation() throws ARException
    {
        TreeSet<String> names=new TreeSet<String>();
        for(String key: state().stringPropertyNames())
            if(key.startsWith("escalation.")&&key.lastIndexOf('.')>"escalation.".length())
                names.add(key.substring("escalation.".length(), key.lastIndexOf('.')));
        return new ArrayList<String>(names);
    }

    public List<Escalation> getListEscalationObjects(List<String> names, long changedSince, EscalationCriteria criteria)
            throws ARException
    {
        List<Escalation> result=new ArrayList<Escalation>();
        for(String name: names)
        {
            ObjectPropertyMap properties=new ObjectPropertyMap();
            String prefix="escalation."+name+".";
            for(String key: state().stringPropertyNames())
                if(criteria.retrieveAll&&key.startsWith(prefix)&&key.substring(prefix.length()).matches("\\d+"))
                    properties.put(Integer.valueOf(key.substring(prefix.length())), Value.parse(state().getProperty(key)));
            result.add(new Escalation(Boolean.parseBoolean(state().getProperty(prefix+"enable")), properties));
        }
        return result;
    }
}
