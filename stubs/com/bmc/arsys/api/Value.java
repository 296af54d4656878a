// Stand-in for the AR System Java API class of this name: an INTEGER, CHAR or empty value.
package com.bmc.arsys.api;

public class Value
{
    private final DataType dataType;
    private final Object value;

    public Value()
    {
        this(DataType.NULL, null);
    }

    public Value(int value)
    {
        this(DataType.INTEGER, value);
    }

    public Value(String value)
    {
        this(DataType.CHAR, value);
    }

    private Value(DataType dataType, Object value)
    {
        this.dataType=dataType;
        this.value=value;
    }

    // A whole number in a state file is an INTEGER Value, other text a CHAR Value.
    static Value parse(String text)
    {
        try
        {
            return new Value(Integer.parseInt(text.trim()));
        }
        catch(NumberFormatException e)
        {
            return new Value(text);
        }
    }

    public DataType getDataType()
    {
        return dataType;
    }

    public int getIntValue()
    {
        return dataType==DataType.INTEGER?(Integer)value:0;
    }

    // A value with no data gives null.
    public String toString()
    {
        return value==null?null:value.toString();
    }
}
