package fm.icelink;

import fm.SingleAction;

/**
 * Adapter for the server version. It drops the fatal alert thrown on a too-old version.
 */
class DTLSClient$3 extends SingleAction<fm.icelink.TLSServerVersionReceivedArgs> {

    
    DTLSClient$3(fm.icelink.DTLSClient t) {
        target = t;
    }
    
    private final fm.icelink.DTLSClient target;

    @Override
    public void invoke(fm.icelink.TLSServerVersionReceivedArgs p) {
        // The TLSFatalAlert thrown here is swallowed, and only the client's rejection flag
        // preserves the failure.
        try {
            target.onServerVersionReceived(p);
        }
        catch (java.lang.Exception e) {
        }
    }

}
