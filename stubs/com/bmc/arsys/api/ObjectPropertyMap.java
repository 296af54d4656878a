// Stand-in for the AR System Java API class of this name: an object's properties by property id.
package com.bmc.arsys.api;

import java.util.HashMap;

public class ObjectPropertyMap extends HashMap<Integer, Value>
{
}
