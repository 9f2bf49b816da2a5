package fm.icelink;

import fm.SingleAction;

/**
 * Adapter that records the selected compression method on the client. Any exception is dropped.
 */
class DTLSClient$6 extends SingleAction<fm.icelink.TLSCompressionMethodReceivedArgs> {

    
    DTLSClient$6(fm.icelink.DTLSClient t) {
        target = t;
    }
    
    private final fm.icelink.DTLSClient target;

    @Override
    public void invoke(fm.icelink.TLSCompressionMethodReceivedArgs p) {
        // If this call fails, the method stays 0, which getCompression accepts as null
        // compression.
        try {
            target.onCompressionMethodReceived(p);
        }
        catch (java.lang.Exception e) {
        }
    }

}
