// Stand-in for the AR System Java API class of this name: an escalation read from a stand-in server.
package com.bmc.arsys.api;

public class Escalation
{
    private final boolean enable;
    private final ObjectPropertyMap properties;

    Escalation(boolean enable, ObjectPropertyMap properties)
    {
        this.enable=enable;
        this.properties=properties;
    }

    public boolean isEnable()
    {
        return enable;
    }

    public ObjectPropertyMap getProperties()
    {
        return properties;
    }
}
