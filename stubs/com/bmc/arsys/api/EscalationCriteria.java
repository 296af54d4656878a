// Stand-in for the AR System Java API class of this name: what an escalation query retrieves.
package com.bmc.arsys.api;

public class EscalationCriteria
{
    boolean retrieveAll=false;

    public void setRetrieveAll(boolean retrieveAll)
    {
        this.retrieveAll=retrieveAll;
    }
}
