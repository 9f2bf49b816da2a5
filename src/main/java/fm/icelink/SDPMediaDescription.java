/*
 * Groups an SDP media line with optional connection data and attributes kept in the order they
 * were added. toString writes them as SDP text: the media line, then the connection line if set,
 * then each attribute, each ending in CRLF.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * A media section: the media line, its connection data and its attributes.
 */
public class SDPMediaDescription
{
    private final SDPMedia _media;
    private SDPConnectionData _connectionData;
    private final ArrayList<SDPAttribute> _mediaAttributes = new ArrayList<SDPAttribute>();

    public SDPMediaDescription(SDPMedia media)
    {
        _media = media;
    }

    public SDPMedia getMedia()
    {
        return _media;
    }

    public SDPConnectionData getConnectionData()
    {
        return _connectionData;
    }

    public void setConnectionData(SDPConnectionData value)
    {
        _connectionData = value;
    }

    public SDPAttribute[] getMediaAttributes()
    {
        // Returns a fresh array, so changing it does not touch the list. Use addMediaAttribute to
        // add entries.
        return _mediaAttributes.toArray(new SDPAttribute[0]);
    }

    public void addMediaAttribute(SDPAttribute attribute)
    {
        _mediaAttributes.add(attribute);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(_media.toString()).append("\r\n");
        // The connection line is left out when no connection data is set.
        if (_connectionData != null)
        {
            sb.append(_connectionData).append("\r\n");
        }
        for (SDPAttribute attribute : _mediaAttributes)
        {
            sb.append(attribute).append("\r\n");
        }
        return sb.toString();
    }
}
