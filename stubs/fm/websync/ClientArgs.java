// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

import java.util.Date;

/** The base of the args that a client hands to callbacks. */
public class ClientArgs extends Extensible
{
    private Client client;
    private Date timestamp;

    public Client getClient()
    {
        return client;
    }

    public void setClient(Client value)
    {
        client = value;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Date value)
    {
        timestamp = value;
    }
}
