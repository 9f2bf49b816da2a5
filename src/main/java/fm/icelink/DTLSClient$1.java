package fm.icelink;

import fm.SingleAction;

/**
 * Adapter that forwards alert-raised events to the client. Any exception from the handler is
 * dropped.
 */
class DTLSClient$1 extends SingleAction<fm.icelink.TLSAlertRaisedArgs> {

    
    DTLSClient$1(fm.icelink.DTLSClient t) {
        target = t;
    }
    
    private final fm.icelink.DTLSClient target;

    @Override
    public void invoke(fm.icelink.TLSAlertRaisedArgs p) {
        // The catch swallows every exception, so a logging failure never reaches the code raising
        // the alert.
        try {
            target.onAlertRaised(p);
        }
        catch (java.lang.Exception e) {
        }
    }

}
