// Stand-in for the AR System Java API class of this name: a form entry's values by field id.
package com.bmc.arsys.api;

import java.util.HashMap;

public class Entry extends HashMap<Integer, Value>
{
}
