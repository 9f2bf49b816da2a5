package fm.icelink;

import fm.SingleAction;

/**
 * Adapter that forwards received alerts to the client. Any exception from the handler is dropped.
 */
class DTLSClient$2 extends SingleAction<fm.icelink.TLSAlertReceivedArgs> {

    
    DTLSClient$2(fm.icelink.DTLSClient t) {
        target = t;
    }
    
    private final fm.icelink.DTLSClient target;

    @Override
    public void invoke(fm.icelink.TLSAlertReceivedArgs p) {
        // The catch swallows every exception, so logging never disturbs the code that received the
        // alert.
        try {
            target.onAlertReceived(p);
        }
        catch (java.lang.Exception e) {
        }
    }

}
