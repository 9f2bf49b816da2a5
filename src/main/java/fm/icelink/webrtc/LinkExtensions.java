package fm.icelink.webrtc;

import fm.icelink.Link;

/**
 * What the WebRTC streams keep on each link, by stream index: the render providers, and the
 * peer's media stream that all of a link's streams share.
 */
class LinkExtensions
{
    private static final String _prefix = "fm.icelink.webrtc.linkextensions.";

    static Object get(Link link, String name, int streamIndex)
    {
        return link.getDynamicValue(_prefix + name + streamIndex);
    }

    static void set(Link link, String name, int streamIndex, Object value)
    {
        link.setDynamicValue(_prefix + name + streamIndex, value);
    }

    public static void setLocalVideoRenderProvider(Link link, VideoRenderProvider provider, int streamIndex)
    {
        set(link, "localvideorender", streamIndex, provider);
    }

    public static VideoRenderProvider getLocalVideoRenderProvider(Link link, int streamIndex)
    {
        return (VideoRenderProvider)get(link, "localvideorender", streamIndex);
    }

    public static void unsetLocalVideoRenderProvider(Link link, int streamIndex)
    {
        set(link, "localvideorender", streamIndex, null);
    }

    public static void setRemoteVideoRenderProvider(Link link, RemoteVideoRenderProvider provider, int streamIndex)
    {
        set(link, "remotevideorender", streamIndex, provider);
    }

    public static RemoteVideoRenderProvider getRemoteVideoRenderProvider(Link link, int streamIndex)
    {
        return (RemoteVideoRenderProvider)get(link, "remotevideorender", streamIndex);
    }

    public static void unsetRemoteVideoRenderProvider(Link link, int streamIndex)
    {
        set(link, "remotevideorender", streamIndex, null);
    }

    /**
     * The peer's stream, made on first use.
     */
    public static MediaStream getInsertRemoteStream(Link link)
    {
        synchronized (link)
        {
            MediaStream stream = (MediaStream)get(link, "remotestream", 0);
            if (stream == null)
            {
                set(link, "remotestream", 0, stream = new MediaStream());
            }
            return stream;
        }
    }

    /**
     * The peer's stream, which is then no longer kept; null when there is none.
     */
    public static MediaStream getDeleteRemoteStream(Link link)
    {
        synchronized (link)
        {
            MediaStream stream = (MediaStream)get(link, "remotestream", 0);
            set(link, "remotestream", 0, null);
            return stream;
        }
    }
}
