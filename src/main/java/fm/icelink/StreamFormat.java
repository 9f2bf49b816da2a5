package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.IntegerExtensions;
import fm.Log;

/** 
 * Media encoding format.
 */
public class StreamFormat extends Dynamic
{
    /**
     * Creates a new stream format from the specified JSON string.
     * @param json {@link String} to deserialize the stream format from.
     * @return Stream format deserialized from the specified JSON string.
     */
    public static StreamFormat fromJson(String json)
    {
        // Parsing is delegated entirely to Serializer.
        return Serializer.deserializeStreamFormat(json);
    }

    /**
     * Deserializes an array of stream formats from the specified JSON string.
     * @param json {@link String} to deserialize the stream formats from.
     * @return Stream formats deserialized from the specified JSON string.
     */
    public static StreamFormat[] fromJsonMultiple(String json)
    {
        return Serializer.deserializeStreamFormatArray(json);
    }

    private String _encodingName;
    /**
     * The encoding name.
     * @return The encoding name.
     */
    public String getEncodingName()
    {
        return _encodingName;
    }

    private int _clockRate;
    /**
     * The clock rate.
     * @return The clock rate.
     */
    public int getClockRate()
    {
        return _clockRate;
    }

    private String _encodingParameters;
    /**
     * The encoding parameters.
     * @return The encoding parameters.
     */
    public String getEncodingParameters()
    {
        return _encodingParameters;
    }

    private int _payloadType;
    /**
     * The payload type.
     * @return The payload type.
     */
    public int getPayloadType()
    {
        return _payloadType;
    }
    
    /**
     * Determines if this stream format is equivalent to the specified one. 
     * @param streamFormat Stream format to compare.
     * @return True if the stream formats are equivalent, false otherwise.
     */
    public boolean isEquivalent(StreamFormat streamFormat)
    {
        // Payload type is not compared, so formats that differ only in payload type count as
        // equivalent. A null argument is never equivalent.
        boolean equivalent = false;
        if (streamFormat != null)
        {
            String otherEncodingName = streamFormat.getEncodingName();
            String otherEncodingParameters = streamFormat.getEncodingParameters();
            // A null name or parameter string on the other side matches only a null here.
            // Otherwise it uses case-sensitive equals.
            equivalent =
                (
                    otherEncodingName == null
                    ? otherEncodingName == this.getEncodingName()
                    : otherEncodingName.equals(this.getEncodingName())
                ) &&
                streamFormat.getClockRate() == this.getClockRate() &&
                (
                    otherEncodingParameters == null
                    ? otherEncodingParameters == this.getEncodingParameters()
                    : otherEncodingParameters.equals(this.getEncodingParameters())
                );
        }
        return equivalent;
    }

    /**
     * Returns the negotiated instance rather than this one, so the caller gets its payload type.
     * Returns null, with a warning, when the array is null or nothing matches. A null element
     * would throw.
     */
    StreamFormat getMatchingNegotiatedFormat(StreamFormat[] negotiatedFormats)
    {
        if (negotiatedFormats != null)
        {
            for (StreamFormat negotiatedFormat : negotiatedFormats)
            {
                if (negotiatedFormat.isEquivalent(this))
                {
                    return negotiatedFormat;
                }
            }
            // Reached only after every element was compared without a match.
            Log.warnFormat("Could not find a matching negotiated stream format ({0} stream formats compared).", new String[] { IntegerExtensions.toString(ArrayExtensions.getLength(negotiatedFormats)) });
        }
        else
        {
            Log.warn("Could not find any negotiated stream formats for comparison.");
        }
        return null;
    }

    /**
     * These package-private setters bypass the constructor's checks.
     */
    void setClockRate(int value)
    {
        _clockRate = value;
    }
    void setEncodingName(String value)
    {
        _encodingName = value;
    }
    void setEncodingParameters(String value)
    {
        _encodingParameters = value;
    }
    void setPayloadType(int value)
    {
        _payloadType = value;
    }

    /**
     * Creates a new stream format instance.
     * @param payloadType Payload type.
     * @param encodingName Encoding name.
     * @param clockRate Clock rate.
     * @param encodingParameters Encoding parameters.
     */
    public StreamFormat(int payloadType, String encodingName, int clockRate, String encodingParameters)
    {
        try
        {
            // Negative payload types pass these checks. The overloads without a payload type rely
            // on this, passing -1.
            if (payloadType > 127)
            {
                throw new Exception("Payload types greater than 127 are not allowed.");
            }
            if (payloadType >= 72 && payloadType <= 76)
            {
                throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
            }
            // Encoding parameters may be null; only the name is required.
            if (encodingName == null)
            {
                throw new Exception("Encoding name cannot be null.");
            }
            if (clockRate < 0)
            {
                throw new Exception("Clock rate cannot be negative.");
            }
            this.setPayloadType(payloadType);
            this.setEncodingName(encodingName);
            this.setClockRate(clockRate);
            this.setEncodingParameters(encodingParameters);
        }
        catch (Throwable t)
        {
            // Rethrows the checked Exception unchanged, so the constructor need not declare it.
            throw rethrow(t);
        }
    }

    /**
     * Creates a new stream format instance.
     * @param encodingName Encoding name.
     * @param clockRate Clock rate.
     */
    public StreamFormat(String encodingName, int clockRate)
    {
        this(-1, encodingName, clockRate);
    }

    /**
     * Leaves the name and parameters null and the numbers 0, without validation. The setters fill
     * it in.
     */
    StreamFormat()
    {
    }

    /**
     * Creates a new stream format instance.
     * @param encodingName Encoding name.
     */
    public StreamFormat(String encodingName)
    {
        // A clock rate of 0 passes the non-negative check.
        this(encodingName, 0);
    }

    /**
     * Creates a new stream format instance.
     * @param encodingName Encoding name.
     * @param clockRate Clock rate.
     * @param encodingParameters Encoding parameters.
     */
    public StreamFormat(String encodingName, int clockRate, String encodingParameters)
    {
        this(-1, encodingName, clockRate, encodingParameters);
    }

    /**
     * Creates a new stream format instance.
     * @param payloadType Payload type.
     * @param encodingName Encoding name.
     * @param clockRate Clock rate.
     */
    public StreamFormat(int payloadType, String encodingName, int clockRate)
    {
        this(payloadType, encodingName, clockRate, null);
    }

    /**
     * Creates a new stream format instance.
     * @param payloadType Payload type.
     * @param encodingName Encoding name.
     */
    public StreamFormat(int payloadType, String encodingName)
    {
        this(payloadType, encodingName, 0);
    }

    /**
     * Serializes the current stream format.
     * @return String containing the serialized stream format.
     */
    public String toJson()
    {
        return StreamFormat.toJson(this);
    }

    /**
     * Serializes the specified stream format.
     * @param streamFormat StreamFormat to serialize.
     * @return String containing the serialized stream format.
     */
    public static String toJson(StreamFormat streamFormat)
    {
        return Serializer.serializeStreamFormat(streamFormat);
    }

    /**
     * Serializes the stream formats in the specified array.
     * @param streamFormats StreamFormat array to serialize.
     * @return String containing the serialized stream formats.
     */
    public static String toJsonMultiple(StreamFormat[] streamFormats)
    {
        return Serializer.serializeStreamFormatArray(streamFormats);
    }

    // Rethrows any throwable unchanged, without requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast lets a checked throwable escape undeclared. The RuntimeException
        // return type exists only so callers can write "throw rethrow(t)".
        throw (T) thrown;
    }
}
