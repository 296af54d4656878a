// Stand-in for the AR System Java API class of this name: one comparison, A=B or A!=B, whose sides are
// whole numbers, "quoted text" or 'FIELDID' references to an entry's fields.
package com.bmc.arsys.api;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QualifierInfo
{
    private static final String OPERAND="(-?\\d+|\"[^\"]*\"|'\\d+')";
    private static final Pattern COMPARISON=Pattern.compile("\\s*"+OPERAND+"\\s*(!=|=)\\s*"+OPERAND+"\\s*");
    private final String left;
    private final String right;
    private final boolean equal;

    QualifierInfo(String text) throws ARException
    {
        Matcher m=COMPARISON.matcher(text==null?"":text);
        if(!m.matches())
            throw new ARException(1, "Qualification syntax error (stand-in): "+text);
        left=m.group(1);
        equal=m.group(2).equals("=");
        right=m.group(3);
    }

    boolean matches(Map<Integer, Value> fields)
    {
        return equal==Objects.equals(operand(left, fields).toString(), operand(right, fields).toString());
    }

    private static Value operand(String text, Map<Integer, Value> fields)
    {
        if(text.startsWith("'"))
            return fields.getOrDefault(Integer.valueOf(text.substring(1, text.length()-1)), new Value());
        if(text.startsWith("\""))
            return new Value(text.substring(1, text.length()-1));
        return Value.parse(text);
    }
}
