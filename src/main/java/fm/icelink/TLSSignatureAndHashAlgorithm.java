/*
 * Holds a TLS hash and signature algorithm pair as two one-byte codes, read and written as two
 * consecutive bytes with the hash first. The constructor rejects signature code 0 and raises the
 * checked Exception undeclared through rethrow.
 */
package fm.icelink;

import fm.ByteInputStream;
import fm.ByteOutputStream;
import fm.NetworkBuffer;

class TLSSignatureAndHashAlgorithm
{
    private int _hash;
    public int getHash()
    {
    	return this._hash;
    }
    private int _signature;
    public int getSignature()
    {
    	return this._signature;
    }
    
    /**
     * Reads the bytes in the same order writeTo writes them, so a pair round-trips. The
     * constructor check also applies here, so a peer that sends signature 0 makes readFrom throw.
     */
    public static TLSSignatureAndHashAlgorithm readFrom(ByteInputStream input)
    {
        int hash = NetworkBuffer.readStream8(input);
        int signature = NetworkBuffer.readStream8(input);

        return new TLSSignatureAndHashAlgorithm(hash, signature);
    }

    private void setHash(int value) {
    	_hash = value;
    }
    private void setSignature(int value) {
    	_signature = value;
    }

    public TLSSignatureAndHashAlgorithm(int hash, int signature)
    {
        try
        {
            // 0 is the anonymous signature algorithm
            if (signature == 0)
            {
                throw new Exception("Signature must not be anonymous.");
            }

            this.setHash(hash);
            this.setSignature(signature);
        }
        catch (Throwable t)
        {
            // The checked Exception escapes the constructor undeclared, so a caller catching only
            // RuntimeException will not catch it.
            throw rethrow(t);
        }
    }

    public void writeTo(ByteOutputStream output)
    {
        NetworkBuffer.writeStream8(this.getHash(), output);
        NetworkBuffer.writeStream8(this.getSignature(), output);
    }

    // Rethrows any throwable without wrapping it or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
