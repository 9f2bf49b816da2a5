/*
 * Calls onServerVersionReceived for each server version event; the protocol_version alert it may
 * throw is caught and dropped here, which is why the client also keeps a rejection flag.
 */
package fm.icelink;

import fm.SingleAction;

class DTLSClientServerVersionReceivedAdapter extends SingleAction<TLSServerVersionReceivedArgs> {

    
    DTLSClientServerVersionReceivedAdapter(DTLSClient t) {
        target = t;
    }
    
    private final DTLSClient target;

    @Override
    public void invoke(TLSServerVersionReceivedArgs p) {
        try {
            target.onServerVersionReceived(p);
        }
        catch (Exception e) {
        }
    }

}
