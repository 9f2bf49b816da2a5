// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

import fm.EmptyFunction;
import fm.Guid;
import fm.Serializer;
import fm.TripleAction;

/** A client as other clients see it: {"clientId":"...","instanceId":"..."}. */
public class SubscribedClient
{
    private Guid clientId;
    private Guid instanceId;

    public SubscribedClient(Guid clientId)
    {
        this.clientId = clientId;
    }

    SubscribedClient(Guid clientId, Guid instanceId)
    {
        this.clientId = clientId;
        this.instanceId = instanceId;
    }

    public Guid getClientId()
    {
        return clientId;
    }

    /** The id of the client object, which stays when the client id changes. */
    public Guid getInstanceId()
    {
        return instanceId;
    }

    public static SubscribedClient fromJson(String json)
    {
        return Serializer.deserializeObject(json, new EmptyFunction<SubscribedClient>()
        {
            public SubscribedClient invoke()
            {
                return new SubscribedClient(null);
            }
        }, new TripleAction<SubscribedClient, String, String>()
        {
            public void invoke(SubscribedClient client, String name, String valueJson)
            {
                String id = Serializer.deserializeString(valueJson);
                if ("clientId".equals(name))
                {
                    client.clientId = id == null ? null : Guid.parse(id);
                }
                else if ("instanceId".equals(name))
                {
                    client.instanceId = id == null ? null : Guid.parse(id);
                }
            }
        });
    }

    public static SubscribedClient[] fromJsonMultiple(String json)
    {
        String[] items = Serializer.deserializeRawArray(json);
        if (items == null)
        {
            return null;
        }
        SubscribedClient[] clients = new SubscribedClient[items.length];
        for (int i = 0; i < items.length; i++)
        {
            clients[i] = fromJson(items[i]);
        }
        return clients;
    }

    public static String toJson(SubscribedClient client)
    {
        if (client == null)
        {
            return "null";
        }
        return "{\"clientId\":" + Serializer.serializeString(client.clientId == null ? null : client.clientId.toString()) + ",\"instanceId\":" + Serializer.serializeString(client.instanceId == null ? null : client.instanceId.toString()) + "}";
    }

    public static String toJsonMultiple(SubscribedClient[] clients)
    {
        if (clients == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (SubscribedClient client : clients)
        {
            sb.append(sb.length() > 1 ? "," : "").append(toJson(client));
        }
        return sb.append(']').toString();
    }
}
