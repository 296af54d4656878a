// Stand-in for the AR System Java API class of this name: server information or statistics by id.
package com.bmc.arsys.api;

import java.util.HashMap;

public class ServerInfoMap extends HashMap<Integer, Value>
{
}
