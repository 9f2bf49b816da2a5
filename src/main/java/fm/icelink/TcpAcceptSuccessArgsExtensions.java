package fm.icelink;

import fm.TcpAcceptSuccessArgs;

/**
 * The virtual socket an accept on a VirtualTcpSocket gives, carried on the accept's args.
 */
class TcpAcceptSuccessArgsExtensions
{
    static final String _virtualAcceptSocketKey = "fm.icelink.virtualAcceptSocket";

    /**
     * Null when the accept was on a real socket.
     */
    public static VirtualTcpSocket getVirtualAcceptSocket(TcpAcceptSuccessArgs args)
    {
        return (VirtualTcpSocket)args.getDynamicValue(_virtualAcceptSocketKey);
    }
}
