package fm.icelink;

import fm.SingleAction;

/**
 * Adapter for the secure renegotiation flag. Any exception from the handler is dropped.
 */
class DTLSClient$7 extends SingleAction<fm.icelink.TLSSecureRenegotiationReceivedArgs> {

    
    DTLSClient$7(fm.icelink.DTLSClient t) {
        target = t;
    }
    
    private final fm.icelink.DTLSClient target;

    @Override
    public void invoke(fm.icelink.TLSSecureRenegotiationReceivedArgs p) {
        // The client ignores a false flag, so this call changes no client state.
        try {
            target.onSecureRenegotiationReceived(p);
        }
        catch (java.lang.Exception e) {
        }
    }

}
