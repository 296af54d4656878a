// Stand-in for the AR System Java API class of this name: the data types that a stand-in Value holds.
package com.bmc.arsys.api;

public enum DataType
{
    NULL, INTEGER, CHAR
}
