/*
 * Carries a received payload together with the TURN allocation and the remote transport address it
 * arrived with. The constructor rejects null for any of the three and raises the Exception
 * undeclared through rethrow. After that, only getters remain, so the values stay fixed.
 */
package fm.icelink;

class TURNDataReceivedArgs
{
    private byte[] _data;
    public byte[] getData()
    {
    	return this._data;
    }
    private TURNAllocation _allocation;
    public TURNAllocation getAllocation()
    {
    	return this._allocation;
    }
    private TransportAddress _remoteAddress;
    public TransportAddress getRemoteAddress()
    {
    	return this._remoteAddress;
    }
    
    private void setData(byte[] value) {
    	_data = value;
    }
    private void setAllocation(TURNAllocation value) {
    	_allocation = value;
    }
    private void setRemoteAddress(TransportAddress value) {
    	_remoteAddress = value;
    }

    /**
     * Checks allocation, then remoteAddress, then data, and throws on the first null. An empty
     * data array is accepted, and the array is stored by reference.
     */
    public TURNDataReceivedArgs(TURNAllocation allocation, TransportAddress remoteAddress, byte[] data)
    {
        try
        {
            if (allocation == null)
            {
                throw new Exception("allocation cannot be null.");
            }

            if (remoteAddress == null)
            {
                throw new Exception("remoteAddress cannot be null.");
            }

            if (data == null)
            {
                throw new Exception("data cannot be null.");
            }

            this.setAllocation(allocation);
            this.setRemoteAddress(remoteAddress);
            this.setData(data);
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
