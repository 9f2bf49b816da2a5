/*
 * Holds a session description as plain fields plus lists of session attributes and media
 * descriptions, and converts between that model and SDP text. parse walks the lines once, filling
 * a fresh message, and sends c= and a= lines to the session until the first m= line, then to the
 * latest media description. toString writes the parts back in the fixed order the format uses. The
 * fields start with defaults, so a message built in code writes a complete description without any
 * parsing.
 */
package fm.icelink;

import fm.LockedRandomizer;

import java.util.ArrayList;

/**
 * A session description (RFC 8866): version, origin, session name, connection data, timing,
 * session attributes, then the media descriptions.
 */
public class SDPMessage
{
    /**
     * Default origin with a random session id; adding 1L makes the sum a long, so it cannot
     * overflow even when the random value is Integer.MAX_VALUE.
     */
    private String _origin = "- " + (LockedRandomizer.next(Integer.MAX_VALUE) + 1L) + " 1 IN IP4 0.0.0.0";
    private String _sessionName = "-";
    private String _timing = "0 0";
    private SDPConnectionData _connectionData;
    private final ArrayList<SDPAttribute> _sessionAttributes = new ArrayList<SDPAttribute>();
    private final ArrayList<SDPMediaDescription> _mediaDescriptions = new ArrayList<SDPMediaDescription>();

    /**
     * Gets the origin after "o=": username, session id, version and address.
     */
    public String getOrigin()
    {
        return _origin;
    }

    public String getSessionName()
    {
        return _sessionName;
    }

    public SDPConnectionData getConnectionData()
    {
        return _connectionData;
    }

    public void setConnectionData(SDPConnectionData value)
    {
        _connectionData = value;
    }

    public SDPAttribute[] getSessionAttributes()
    {
        // Returns a new array on each call, so changing the array does not change the message; add
        // through addSessionAttribute instead.
        return _sessionAttributes.toArray(new SDPAttribute[0]);
    }

    public void addSessionAttribute(SDPAttribute attribute)
    {
        _sessionAttributes.add(attribute);
    }

    public SDPMediaDescription[] getMediaDescriptions()
    {
        return _mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }

    public void addMediaDescription(SDPMediaDescription mediaDescription)
    {
        _mediaDescriptions.add(mediaDescription);
    }

    /**
     * Reads a session description; a line that is not "x=value" or a version other than 0 is
     * refused. Lines this class does not keep (bandwidth, information, ...) are passed over.
     */
    public static SDPMessage parse(String text)
    {
        SDPMessage message = new SDPMessage();
        SDPMediaDescription media = null;
        // Accepts CRLF or bare LF endings. String.split drops trailing empty strings, so a final
        // newline leaves no empty line, while empty text gives one empty string.
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            // Only reached for empty text: the lone empty line is passed over and a message with
            // the default fields is returned.
            if (line.length() == 0 && i == lines.length - 1)
            {
                break;
            }
            // Each line needs a lowercase type letter and '='; the first line must be v= and no
            // later line may be, so "s=x" as the first line or a second "v=0" is refused.
            if (line.length() < 2 || line.charAt(1) != '=' || line.charAt(0) < 'a' || line.charAt(0) > 'z' || (i == 0) != (line.charAt(0) == 'v'))
            {
                throw new IllegalArgumentException("Not an SDP line: " + line);
            }
            String value = line.substring(2);
            switch (line.charAt(0))
            {
                case 'v':
                    if (!value.equals("0"))
                    {
                        throw new IllegalArgumentException("Unknown SDP version " + value + ".");
                    }
                    break;
                // o, s and t replace the defaults; when one is repeated, the last line wins.
                case 'o': message._origin = value; break;
                case 's': message._sessionName = value; break;
                case 't': message._timing = value; break;
                // Every later c= and a= line belongs to this media description until the next m=
                // line.
                case 'm':
                    media = new SDPMediaDescription(SDPMedia.parse(value));
                    message.addMediaDescription(media);
                    break;
                case 'c':
                    if (media == null)
                    {
                        message.setConnectionData(SDPConnectionData.parse(value));
                    }
                    else
                    {
                        media.setConnectionData(SDPConnectionData.parse(value));
                    }
                    break;
                case 'a':
                    if (media == null)
                    {
                        message.addSessionAttribute(SDPAttribute.parse(value));
                    }
                    else
                    {
                        media.addMediaAttribute(SDPAttribute.parse(value));
                    }
                    break;
            }
        }
        return message;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("v=0\r\n");
        sb.append("o=").append(_origin).append("\r\n");
        sb.append("s=").append(_sessionName).append("\r\n");
        if (_connectionData != null)
        {
            // Appended as its own text gives it, with no "c=" added here, and written before t= as
            // the format orders it.
            sb.append(_connectionData).append("\r\n");
        }
        sb.append("t=").append(_timing).append("\r\n");
        for (SDPAttribute attribute : _sessionAttributes)
        {
            sb.append(attribute).append("\r\n");
        }
        for (SDPMediaDescription media : _mediaDescriptions)
        {
            sb.append(media);
        }
        return sb.toString();
    }
}
