package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Collection of media stream protocols.
 */
public enum StreamProtocol
{
    /**
     * Represents RTP.
     */
    Rtp(1),
    /**
     * Represents SCTP.
     */
    Sctp(2);

    /**
     * Gets the stream protocol represented by the specified assigned value.
     * @param assignedValue Assigned value to lookup.
     * @return The stream protocol represented by the specified assigned value.
     */
	public static StreamProtocol getByAssignedValue(int assignedValue)
	{
        // Returns null for a value with no constant, such as 0 or 3.
        return lookup.get(assignedValue);
    }
    
    /**
     * Gets the value assigned to the stream protocol.
     * @return The value assigned to the stream protocol.
     */
    public int getAssignedValue()
    {
        return this.value;
    }

    /**
     * Assigned values must stay unique, or a later constant replaces an earlier one here. The
     * static block runs after all constants exist.
     */
    private static final Map<Integer, StreamProtocol> lookup = new HashMap<Integer, StreamProtocol>();
    static
    {
        for(StreamProtocol s : EnumSet.allOf(StreamProtocol.class))
        {
             lookup.put(s.getAssignedValue(), s);
        }
    }

    private final int value;
	private StreamProtocol(int value)
	{
		this.value = value;
	}    
}
