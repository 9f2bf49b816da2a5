package fm.icelink;

import fm.SingleAction;

/**
 * Adapter for the session id. Any exception from the handler is dropped.
 */
class DTLSClient$4 extends SingleAction<fm.icelink.TLSSessionIdReceivedArgs> {

    
    DTLSClient$4(fm.icelink.DTLSClient t) {
        target = t;
    }
    
    private final fm.icelink.DTLSClient target;

    @Override
    public void invoke(fm.icelink.TLSSessionIdReceivedArgs p) {
        // The catch swallows every exception, so the notifier is never interrupted by this
        // handler.
        try {
            target.onSessionIdReceived(p);
        }
        catch (java.lang.Exception e) {
        }
    }

}
