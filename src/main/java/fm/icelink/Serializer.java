/*
 * Turns stream formats, arrays of them, offer/answers and candidates into JSON and back through
 * fm.Serializer. On write, each field's already-encoded JSON value goes into a name-to-value map:
 * strings are quoted with serializeString, and numbers and booleans are written raw. On read,
 * deserializeObject takes a factory for the target and calls back once per field name with its raw
 * value. Offer/answers and candidates gather their values in a two-slot array and are built
 * through their constructors only after every field has been read.
 */
package fm.icelink;

import fm.DoubleAction;
import fm.EmptyFunction;
import fm.TripleAction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * JSON for the package's signalling and format types, field by field on fm.Serializer.
 */
class Serializer
{
    public static String serializeStreamFormat(StreamFormat format)
    {
        return fm.Serializer.serializeObject(format, new DoubleAction<StreamFormat, HashMap<String, String>>()
        {
            public void invoke(StreamFormat f, HashMap<String, String> fields)
            {
                fields.put("payloadType", Integer.toString(f.getPayloadType()));
                fields.put("encodingName", fm.Serializer.serializeString(f.getEncodingName()));
                fields.put("clockRate", Integer.toString(f.getClockRate()));
                fields.put("encodingParameters", fm.Serializer.serializeString(f.getEncodingParameters()));
            }
        });
    }

    public static StreamFormat deserializeStreamFormat(String json)
    {
        return fm.Serializer.deserializeObject(json, new EmptyFunction<StreamFormat>()
        {
            public StreamFormat invoke()
            {
                // Fields absent from the JSON keep these defaults: payload type -1 (a value
                // Stream's constructor later replaces with a free dynamic type), clock rate 0 and
                // null parameters.
                return new StreamFormat(-1, "", 0, null);
            }
        }, new TripleAction<StreamFormat, String, String>()
        {
            public void invoke(StreamFormat f, String name, String value)
            {
                // Unknown names fall through and are ignored. A number field holding something
                // like null makes parseInt throw NumberFormatException.
                switch (name)
                {
                    // The raw value is trimmed so that whitespace around the number does not make
                    // parseInt fail.
                    case "payloadType": f.setPayloadType(Integer.parseInt(value.trim())); break;
                    case "encodingName": f.setEncodingName(fm.Serializer.deserializeString(value)); break;
                    case "clockRate": f.setClockRate(Integer.parseInt(value.trim())); break;
                    case "encodingParameters": f.setEncodingParameters(fm.Serializer.deserializeString(value)); break;
                }
            }
        });
    }

    public static String serializeStreamFormatArray(StreamFormat[] formats)
    {
        ArrayList<String> items = new ArrayList<String>();
        for (StreamFormat format : formats)
        {
            items.add(serializeStreamFormat(format));
        }
        // For example, two formats give "[{...},{...}]" and an empty array gives "[]". A null
        // array throws in the loop above.
        return "[" + String.join(",", items) + "]";
    }

    public static StreamFormat[] deserializeStreamFormatArray(String json)
    {
        // Splits the JSON array into raw item strings and parses each one as a format, keeping
        // their order.
        String[] items = fm.Serializer.deserializeRawArray(json);
        StreamFormat[] formats = new StreamFormat[items.length];
        for (int i = 0; i < items.length; i++)
        {
            formats[i] = deserializeStreamFormat(items[i]);
        }
        return formats;
    }

    public static String serializeOfferAnswer(OfferAnswer offerAnswer)
    {
        return fm.Serializer.serializeObject(offerAnswer, new DoubleAction<OfferAnswer, HashMap<String, String>>()
        {
            public void invoke(OfferAnswer o, HashMap<String, String> fields)
            {
                fields.put("sdpMessage", fm.Serializer.serializeString(o.getSdpMessage()));
                // Boolean.toString writes an unquoted true or false, which the reader matches as
                // text.
                fields.put("isOffer", Boolean.toString(o.getIsOffer()));
            }
        });
    }

    public static OfferAnswer deserializeOfferAnswer(String json)
    {
        // The array is final so the anonymous callbacks can capture it. The factory hands back
        // this same array, so the callbacks fill it in place.
        final String[] fields = new String[2];
        fm.Serializer.deserializeObject(json, new EmptyFunction<String[]>()
        {
            public String[] invoke()
            {
                return fields;
            }
        }, new TripleAction<String[], String, String>()
        {
            public void invoke(String[] f, String name, String value)
            {
                if (name.equals("sdpMessage"))
                {
                    f[0] = fm.Serializer.deserializeString(value);
                }
                else if (name.equals("isOffer"))
                {
                    f[1] = value.trim();
                }
            }
        });
        // isOffer is true only when the trimmed raw value is exactly "true"; an absent field
        // leaves null, which gives false. An absent sdpMessage gives a null SDP.
        return new OfferAnswer(fields[0], "true".equals(fields[1]));
    }

    public static String serializeCandidate(Candidate candidate)
    {
        return fm.Serializer.serializeObject(candidate, new DoubleAction<Candidate, HashMap<String, String>>()
        {
            public void invoke(Candidate c, HashMap<String, String> fields)
            {
                fields.put("sdpMediaIndex", Integer.toString(c.getSdpMediaIndex()));
                fields.put("sdpCandidateAttribute", fm.Serializer.serializeString(c.getSdpCandidateAttribute()));
            }
        });
    }

    public static Candidate deserializeCandidate(String json)
    {
        final String[] fields = new String[2];
        fm.Serializer.deserializeObject(json, new EmptyFunction<String[]>()
        {
            public String[] invoke()
            {
                return fields;
            }
        }, new TripleAction<String[], String, String>()
        {
            public void invoke(String[] f, String name, String value)
            {
                if (name.equals("sdpMediaIndex"))
                {
                    f[0] = value.trim();
                }
                else if (name.equals("sdpCandidateAttribute"))
                {
                    f[1] = fm.Serializer.deserializeString(value);
                }
            }
        });
        // If sdpMediaIndex is absent, fields[0] stays null and parseInt throws
        // NumberFormatException.
        return new Candidate(Integer.parseInt(fields[0]), fields[1]);
    }
}
