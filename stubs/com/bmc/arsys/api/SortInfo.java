// Stand-in for the AR System Java API class of this name: a field to sort entries on, 1 ascending, 2 descending.
package com.bmc.arsys.api;

public class SortInfo
{
    final int fieldId;
    final int sortOrder;

    public SortInfo(int fieldId, int sortOrder)
    {
        this.fieldId=fieldId;
        this.sortOrder=sortOrder;
    }
}
