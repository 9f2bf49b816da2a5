/*
 * Static helpers that turn the reliable data types into JSON and back through fm.Serializer's
 * object helpers. Serializing fills a map from field name to an already-encoded JSON value.
 * Deserializing passes a factory for an empty instance and a callback that receives each field's
 * name and raw value. Arrays of channels are built by hand on top of the single-object helpers.
 */
package fm.icelink.webrtc;

import fm.DoubleAction;
import fm.EmptyFunction;
import fm.TripleAction;

import java.util.HashMap;

/**
 * JSON for the reliable data types, field by field on fm.Serializer: a channel is {"label":...},
 * received data {"channel":{...},"data":...}.
 */
class Serializer
{
    public static String serializeReliableDataChannel(ReliableDataChannel channel)
    {
        // Each value put in the map is itself JSON text made by serializeString.
        return fm.Serializer.serializeObject(channel, new DoubleAction<ReliableDataChannel, HashMap<String, String>>()
        {
            public void invoke(ReliableDataChannel c, HashMap<String, String> fields)
            {
                fields.put("label", fm.Serializer.serializeString(c.getLabel()));
            }
        });
    }

    public static ReliableDataChannel deserializeReliableDataChannel(String json)
    {
        return fm.Serializer.deserializeObject(json, new EmptyFunction<ReliableDataChannel>()
        {
            public ReliableDataChannel invoke()
            {
                // The channel is constructed with a null argument; only its label is restored from
                // the JSON.
                return new ReliableDataChannel(null);
            }
        }, new TripleAction<ReliableDataChannel, String, String>()
        {
            public void invoke(ReliableDataChannel c, String name, String value)
            {
                // Field names other than "label" are ignored.
                if (name.equals("label"))
                {
                    c.setLabel(fm.Serializer.deserializeString(value));
                }
            }
        });
    }

    public static String serializeReliableDataChannelArray(ReliableDataChannel[] channels)
    {
        StringBuilder json = new StringBuilder("[");
        for (ReliableDataChannel channel : channels)
        {
            // The comma test uses the builder's length: after "[" it is 1, so only the first item
            // gets no comma. Two channels give [{...},{...}], and an empty array gives [].
            json.append(json.length() > 1 ? "," : "").append(serializeReliableDataChannel(channel));
        }
        return json.append(']').toString();
    }

    public static ReliableDataChannel[] deserializeReliableDataChannelArray(String json)
    {
        // Each raw item is the JSON text of one channel object, which is parsed again below.
        String[] items = fm.Serializer.deserializeRawArray(json);
        ReliableDataChannel[] channels = new ReliableDataChannel[items.length];
        for (int i = 0; i < items.length; i++)
        {
            channels[i] = deserializeReliableDataChannel(items[i]);
        }
        return channels;
    }

    public static String serializeReliableDataReceiveArgs(ReliableDataReceiveArgs args)
    {
        return fm.Serializer.serializeObject(args, new DoubleAction<ReliableDataReceiveArgs, HashMap<String, String>>()
        {
            public void invoke(ReliableDataReceiveArgs a, HashMap<String, String> fields)
            {
                // The channel is nested as a full object, not as a string.
                fields.put("channel", serializeReliableDataChannel(a.getChannel()));
                fields.put("data", fm.Serializer.serializeString(a.getData()));
            }
        });
    }

    public static ReliableDataReceiveArgs deserializeReliableDataReceiveArgs(String json)
    {
        return fm.Serializer.deserializeObject(json, new EmptyFunction<ReliableDataReceiveArgs>()
        {
            public ReliableDataReceiveArgs invoke()
            {
                return new ReliableDataReceiveArgs();
            }
        }, new TripleAction<ReliableDataReceiveArgs, String, String>()
        {
            public void invoke(ReliableDataReceiveArgs a, String name, String value)
            {
                if (name.equals("channel"))
                {
                    // The nested object is parsed with the same channel deserializer; unknown
                    // fields are ignored.
                    a.setChannel(deserializeReliableDataChannel(value));
                }
                else if (name.equals("data"))
                {
                    a.setData(fm.Serializer.deserializeString(value));
                }
            }
        });
    }
}
