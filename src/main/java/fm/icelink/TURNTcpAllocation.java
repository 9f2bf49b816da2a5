/*
 * A TURN allocation over TCP that listens on either a TcpSocket or a VirtualTcpSocket, using the
 * real socket whenever one is set, and hands each accepted connection to an onAccept callback.
 * startAccepting starts a loop: each completed accept calls acceptComplete, which starts the next
 * accept while the allocation is neither closed nor expired. One TcpAcceptArgs, carrying the three
 * callback wrappers built in the constructor, is created on the first accept and reused for every
 * later round.
 */
package fm.icelink;

import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptFailureArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpConnectArgs;
import fm.TcpSocket;

class TURNTcpAllocation extends TURNAllocation
{
    /**
     * Guarded by _acceptingLock and set only once by startAccepting, so the accept loop is started
     * at most once.
     */
    private boolean _accepting = false;
    private Object _acceptingLock = new Object();
    /**
     * Created lazily in accept() and reused, so every round registers the same three callbacks.
     */
    private TcpAcceptArgs _acceptArgs = null;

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
    

    /**
     * Receives every accepted connection, wrapped in a TURNSocketAcceptedArgs.
     */
    private SingleAction<TURNSocketAcceptedArgs> _onAccept;
    
    private void setSocket(TcpSocket value) {
    	_socket = value;
    }
    
    private void setVirtualSocket(VirtualTcpSocket value) {
    	_virtualSocket = value;
    }

	/**
	 * These wrap acceptSuccess, acceptFailure and acceptComplete. They are created in the
	 * constructor, so they exist before accept() first copies them into _acceptArgs.
	 */
	private SingleAction<TcpAcceptSuccessArgs> _acceptSuccessEvent;
	private SingleAction<TcpAcceptFailureArgs> _acceptFailureEvent;
	private SingleAction<TcpAcceptCompleteArgs> _acceptCompleteEvent;
	
    /**
     * If starting the asynchronous accept throws, the error is logged when debug is on and the
     * listening socket is closed rather than retried.
     */
    private void accept()
    {
        try
        {
			if (_acceptArgs == null) {

				TcpAcceptArgs acceptArgs = new TcpAcceptArgs(null);
				acceptArgs.setOnSuccess(_acceptSuccessEvent);
				acceptArgs.setOnFailure(_acceptFailureEvent);
				acceptArgs.setOnComplete(_acceptCompleteEvent);

				_acceptArgs = acceptArgs;
			}
			
            // The real socket wins whenever it is set, and the virtual one is used only when it is
            // null. getLocalIPAddress, getLocalPort and close follow the same rule.
            if (this.getSocket() != null)
                getSocket().acceptAsync(_acceptArgs);
            else
				getVirtualSocket().acceptAsync(_acceptArgs);
        }
        catch (Exception ex)
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debug(StringExtensions.format("Could not accept on allocation socket. {0}", ex.getMessage()));
            }
            if (this.getSocket() != null)
                this.getSocket().close();
            else
                this.getVirtualSocket().close();
        }			
    }

    /**
     * Reads both the real and the virtual accepted socket, either of which may be null. If both
     * are null, the args constructor throws and the catch ends the call without invoking
     * _onAccept.
     */
    final void acceptSuccess(TcpAcceptSuccessArgs args)
    {
        try
        {
            TcpSocket socket = args.getAcceptSocket();
			VirtualTcpSocket virtualSocket = TcpAcceptSuccessArgsExtensions.getVirtualAcceptSocket(args);
			_onAccept.invoke(new TURNSocketAcceptedArgs(this, socket, virtualSocket));
        }
        catch (Exception ex) {
        }
    }

    final void acceptFailure(TcpAcceptFailureArgs args)
    {

    }

    /**
     * Starting the next accept from here is what keeps accepting going, with one new accept per
     * completion. The loop stops once the allocation is closed or expired.
     */
    final void acceptComplete(TcpAcceptCompleteArgs args)
    {
        if (!this.getIsClosed() && !super.getIsExpired())
        {
            this.doAccept();
        }
    }

    /**
     * Checks that at least one socket and onAccept are given, and forwards onExpired and the other
     * allocation values to the base class.
     */
    public TURNTcpAllocation(byte[] id, TcpSocket socket, VirtualTcpSocket virtualSocket, TransportAddress serverAddress, String username, String password, int lifetime, SingleAction<TURNSocketAcceptedArgs> onAccept, SingleAction<TURNAllocation> onExpired)
    {
        super(id, null, serverAddress, username, password, lifetime, onExpired);

        try
        {
			if (socket == null && virtualSocket == null) {
				throw new Exception("socket cannot be null");
			}

            if (onAccept == null)
            {
                throw new Exception("onAccept cannot be null");
            }    
            
            this.setSocket(socket);
            this.setVirtualSocket(virtualSocket);
            
            _onAccept = onAccept;

            _acceptSuccessEvent = new SingleAction<TcpAcceptSuccessArgs>() {
			    public void invoke(final TcpAcceptSuccessArgs args) {
					try {
						acceptSuccess(args);
					}
					catch (Exception ex) {
					}
				}
            };
            _acceptFailureEvent = new SingleAction<TcpAcceptFailureArgs>() {
                public void invoke(final TcpAcceptFailureArgs args) {
                    try {
						acceptFailure(args);
                    }
                    catch (Exception ex) {
                    }
                }
            };        
            _acceptCompleteEvent = new SingleAction<TcpAcceptCompleteArgs>() {
                public void invoke(final TcpAcceptCompleteArgs args) {
                    try {
                        acceptComplete(args);
                    }
                    catch (Exception ex) {
                    }
                }
            };        
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Goes through the TcpSocket only, never the virtual socket.
     */
    public void connect(TcpConnectArgs args)
    {
        getSocket().connectAsync(args);
    }
    
    /**
     * Shared closed-check for both startAccepting and acceptComplete, so neither path starts an
     * accept on a closed allocation.
     */
    private void doAccept()
    {
        if (!this.getIsClosed())
        {
            this.accept();
        }        
    }

	@Override
	public String getLocalIPAddress() { return this.getSocket() != null ? this.getSocket().getLocalIPAddress() : this.getVirtualSocket().getLocalIPAddress(); }

    @Override
    public int getLocalPort() { return this.getSocket() != null ? this.getSocket().getLocalPort() : this.getVirtualSocket().getLocalPort(); }
    
    /**
     * Unlike the methods around it, this checks both sockets and reports closed if either present
     * socket is closed.
     */
    public boolean getIsClosed() { return (this.getSocket() != null && this.getSocket().getIsClosed()) || (this.getVirtualSocket() != null && this.getVirtualSocket().getIsClosed()); }
    
    /**
     * Closes only the socket chosen by the real-first rule and discards any exception from
     * closing.
     */
    @Override
    public void close()
    {
        try
        {
            if (this.getSocket() != null)
                this.getSocket().close();
            else
                this.getVirtualSocket().close();
        }
        catch (Exception ex){
        }
    }
    
    /**
     * The lock covers only the test-and-set of the flag, so among concurrent callers just the
     * first proceeds, and doAccept runs outside the lock. The flag is never reset, so a second
     * call has no effect even after the socket closes.
     */
    public void startAccepting()
    {
        synchronized (_acceptingLock)
        {
            if (_accepting)
            {
                return;
            }
            _accepting = true;
        }
        
        this.doAccept();
    }

    // Rethrows any throwable without wrapping it or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
