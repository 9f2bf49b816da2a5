/*
 * Describes one stream: its type, protocol, formats and SCTP settings, each with a default until
 * set. Handlers for the three link events are chained through Delegate.combine. Package code fires
 * them through the raise methods, which run handlers on the caller's thread. The constructor gives
 * each format that lacks a payload type an unused dynamic one, changing the caller's format
 * objects in place.
 */
package fm.icelink;

import fm.Delegate;
import fm.Dynamic;
import fm.Log;
import fm.SingleAction;

import java.util.HashSet;

/**
 * A media or data stream a conference offers to each peer it links to, with the events a link
 * raises for it: init when the link is made, up when it connects, down when it ends.
 */
public class Stream extends Dynamic
{
    private final StreamType _type;
    private final StreamProtocol _protocol;
    private final StreamFormat[] _formats;
    private int _maxQueuedPackets = -1;
    private int _jitterBufferDelay;
    private int _sctpChannelCount = 65536;
    private long _sctpMaxMessageSize = 65536;
    private int _sctpPort = 5000;
    private String _sctpProtocol = "webrtc-datachannel";
    private SingleAction<StreamLinkInitArgs> _onLinkInit;
    private SingleAction<StreamLinkUpArgs> _onLinkUp;
    private SingleAction<StreamLinkDownArgs> _onLinkDown;

    /**
     * Formats without a payload type (-1) get free dynamic ones from 96 on.
     */
    public Stream(StreamType type, StreamProtocol protocol, StreamFormat[] formats)
    {
        _type = type;
        _protocol = protocol;
        // The array is stored by reference and also returned by getFormats, so changes to it or
        // its formats reach this stream.
        _formats = formats;
        // Every payload type already present is collected first so that assigned types never
        // collide with explicit ones. A -1 in the set does no harm because the search starts at
        // 96.
        HashSet<Integer> used = new HashSet<Integer>();
        for (StreamFormat format : formats)
        {
            used.add(format.getPayloadType());
        }
        // Example: types 96, -1, -1. The set is {96, -1}. For the first -1, 96 is taken, so it
        // gets 97 and next becomes 98. The second -1 gets 98.
        int next = 96;
        for (StreamFormat format : formats)
        {
            if (format.getPayloadType() < 0)
            {
                while (used.contains(next))
                {
                    next++;
                }
                // The post-increment moves past the value just given. That value is never added to
                // the set, so this is what keeps the next unset format from reusing it.
                format.setPayloadType(next++);
            }
        }
    }

    public StreamType getType()
    {
        return _type;
    }

    public StreamProtocol getProtocol()
    {
        return _protocol;
    }

    public StreamFormat[] getFormats()
    {
        return _formats;
    }

    public int getMaxQueuedPackets()
    {
        return _maxQueuedPackets;
    }

    public void setMaxQueuedPackets(int value)
    {
        _maxQueuedPackets = value;
    }

    public int getJitterBufferDelay()
    {
        return _jitterBufferDelay;
    }

    public void setJitterBufferDelay(int value)
    {
        _jitterBufferDelay = value;
    }

    public int getSctpChannelCount()
    {
        return _sctpChannelCount;
    }

    public void setSctpChannelCount(int value)
    {
        _sctpChannelCount = value;
    }

    public long getSctpMaxMessageSize()
    {
        return _sctpMaxMessageSize;
    }

    public void setSctpMaxMessageSize(long value)
    {
        _sctpMaxMessageSize = value;
    }

    public int getSctpPort()
    {
        return _sctpPort;
    }

    public void setSctpPort(int value)
    {
        _sctpPort = value;
    }

    public String getSctpProtocol()
    {
        return _sctpProtocol;
    }

    public void setSctpProtocol(String value)
    {
        _sctpProtocol = value;
    }

    public void addOnLinkInit(SingleAction<StreamLinkInitArgs> value)
    {
        // Chains the new handler onto the stored one; the link-up and link-down adders work the
        // same way.
        _onLinkInit = Delegate.combine(_onLinkInit, value);
    }

    public void addOnLinkUp(SingleAction<StreamLinkUpArgs> value)
    {
        _onLinkUp = Delegate.combine(_onLinkUp, value);
    }

    public void addOnLinkDown(SingleAction<StreamLinkDownArgs> value)
    {
        _onLinkDown = Delegate.combine(_onLinkDown, value);
    }

    /**
     * Package-private, so only code in this package fires the events.
     */
    void raiseLinkInit(StreamLinkInitArgs args)
    {
        raise(_onLinkInit, args);
    }

    void raiseLinkUp(StreamLinkUpArgs args)
    {
        raise(_onLinkUp, args);
    }

    void raiseLinkDown(StreamLinkDownArgs args)
    {
        raise(_onLinkDown, args);
    }

    /**
     * A handler's exception is logged, so the link goes on.
     */
    static <T> void raise(SingleAction<T> handler, T args)
    {
        // Only Exception is caught, so an Error from a handler still propagates. With no handler
        // added, the null check makes this a no-op.
        try
        {
            if (handler != null)
            {
                handler.invoke(args);
            }
        }
        catch (Exception ex)
        {
            Log.error("A link event handler threw.", ex);
        }
    }
}
