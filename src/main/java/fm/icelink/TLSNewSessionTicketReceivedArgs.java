/*
 * Carries a received new session ticket to event handlers, filled in through the setter after
 * construction.
 */
package fm.icelink;

class TLSNewSessionTicketReceivedArgs {

    /** Gets the new session ticket. */
    public TLSNewSessionTicket getNewSessionTicket() {
        return _newSessionTicket;
    }
    private TLSNewSessionTicket _newSessionTicket;
    public void setNewSessionTicket(TLSNewSessionTicket value) {
        _newSessionTicket = value;
    }

    public TLSNewSessionTicketReceivedArgs() {
    }
}
