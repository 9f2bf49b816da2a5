/*
 * Forwards alert-received events from the base peer to DTLSClient.onAlertReceived, catching and
 * dropping any exception so it does not reach the caller.
 */
package fm.icelink;

import fm.SingleAction;

class DTLSClientAlertReceivedAdapter extends SingleAction<TLSAlertReceivedArgs> {

    
    DTLSClientAlertReceivedAdapter(DTLSClient t) {
        target = t;
    }
    
    private final DTLSClient target;

    @Override
    public void invoke(TLSAlertReceivedArgs p) {
        try {
            target.onAlertReceived(p);
        }
        catch (Exception e) {
        }
    }

}
