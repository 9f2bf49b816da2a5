/*
 * Forwards alert-raised events from the base peer to DTLSClient.onAlertRaised; any exception
 * thrown there is caught and dropped here, not passed back to whoever raised the event.
 */
package fm.icelink;

import fm.SingleAction;

class DTLSClientAlertRaisedAdapter extends SingleAction<TLSAlertRaisedArgs> {

    
    DTLSClientAlertRaisedAdapter(DTLSClient t) {
        target = t;
    }
    
    private final DTLSClient target;

    @Override
    public void invoke(TLSAlertRaisedArgs p) {
        try {
            target.onAlertRaised(p);
        }
        catch (Exception e) {
        }
    }

}
