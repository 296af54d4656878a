// Stand-in for the AR System Java API class of this name: the error a stand-in server call gives.
package com.bmc.arsys.api;

public class ARException extends Exception
{
    public ARException(int number, String text)
    {
        super("ERROR ("+number+"): "+text);
    }
}
