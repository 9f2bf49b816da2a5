/*
 * Describes a connection accepted on a TURN TCP allocation, carried either as a real TcpSocket or
 * as a VirtualTcpSocket. TURNTcpAllocation.acceptSuccess builds it from whichever sockets the
 * accept produced.
 */
package fm.icelink;

import fm.TcpSocket;

class TURNSocketAcceptedArgs
{
    private TcpSocket _socket;
    public TcpSocket getSocket()
    {
    	return this._socket;
    }
    
    private VirtualTcpSocket _virtualSocket;
    public VirtualTcpSocket getVirtualSocket()
    {
    	return this._virtualSocket;
    }

    private TURNAllocation _allocation;
    public TURNAllocation getAllocation()
    {
    	return this._allocation;
    }
    
    private void setSocket(TcpSocket value) {
    	_socket = value;
    }
    
    private void setVirtualSocket(VirtualTcpSocket value) {
    	_virtualSocket = value;
    }
    
    private void setAllocation(TURNAllocation value) {
    	_allocation = value;
    }
    
    public TURNSocketAcceptedArgs(TURNAllocation allocation, TcpSocket socket, VirtualTcpSocket virtualSocket)
    {
        try
        {
            if (allocation == null)
            {
                throw new Exception("allocation cannot be null.");
            }

            // The check fails only when both sockets are null, so either may be null on its own
            // and both may be set. Consumers must test which one is present.
            if (socket == null && virtualSocket == null)
            {
                throw new Exception("socket cannot be null.");
            }
            
            this.setAllocation(allocation);
            this.setSocket(socket);
            this.setVirtualSocket(virtualSocket);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without wrapping it or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
