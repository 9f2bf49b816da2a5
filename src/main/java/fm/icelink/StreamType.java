package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Collection of media stream types.
 */
public enum StreamType
{
    /**
     * Represents audio.
     */
    Audio(1),
    /**
     * Represents video.
     */
    Video(2),
    /**
     * Represents text.
     */
    Text(3),
    /**
     * Represents a data channel.
     */
    Application(4),
    /**
     * Represents a message.
     */
    Message(5);

    /**
     * Gets the stream type represented by the specified assigned value.
     * @param assignedValue Assigned value to lookup.
     * @return The stream type represented by the specified assigned value.
     */
	public static StreamType getByAssignedValue(int assignedValue)
	{
        // Returns null for a value with no constant, such as 0 or 6.
        return lookup.get(assignedValue);
    }
    
    /**
     * Gets the value assigned to the stream type.
     * @return The value assigned to the stream type.
     */
    public int getAssignedValue()
    {
        return this.value;
    }

    /**
     * Assigned values must stay unique, or a later constant replaces an earlier one in this map.
     * The static block runs after every constant is constructed.
     */
    private static final Map<Integer, StreamType> lookup = new HashMap<Integer, StreamType>();
    static
    {
        for(StreamType s : EnumSet.allOf(StreamType.class))
        {
             lookup.put(s.getAssignedValue(), s);
        }
    }

    private final int value;
	private StreamType(int value)
	{
		this.value = value;
	}    
}
