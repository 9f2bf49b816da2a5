package fm.icelink;

import fm.SingleAction;

/**
 * Adapter that records the selected cipher suite on the client. Any exception is dropped.
 */
class DTLSClient$5 extends SingleAction<fm.icelink.TLSCipherSuiteReceivedArgs> {

    
    DTLSClient$5(fm.icelink.DTLSClient t) {
        target = t;
    }
    
    private final fm.icelink.DTLSClient target;

    @Override
    public void invoke(fm.icelink.TLSCipherSuiteReceivedArgs p) {
        // If this call fails, the suite stays 0 and getCipher and getKeyExchange later raise alert
        // 80.
        try {
            target.onCipherSuiteReceived(p);
        }
        catch (java.lang.Exception e) {
        }
    }

}
