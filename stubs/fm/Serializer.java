// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON objects read and written field by field: a reader gets each field's name with the exact
 * JSON text of its value, a writer fills a map of names to JSON texts.
 */
public class Serializer
{
    public static <T> T deserializeObject(String json, EmptyFunction<T> creator, TripleAction<T, String, String> reader)
    {
        if (json == null || json.trim().length() == 0 || json.trim().equals("null"))
        {
            return null;
        }
        ArrayList<String> members = rawItems(json, '{', '}');
        T obj = creator.invoke();
        for (int i = 0; i < members.size(); i += 2)
        {
            reader.invoke(obj, deserializeString(members.get(i)), members.get(i + 1));
        }
        return obj;
    }

    public static <T> T deserializeObjectFast(String json, EmptyFunction<T> creator, TripleAction<T, String, String> reader)
    {
        return deserializeObject(json, creator, reader);
    }

    public static <T> String serializeObject(T obj, DoubleAction<T, HashMap<String, String>> writer)
    {
        if (obj == null)
        {
            return "null";
        }
        HashMap<String, String> fields = new HashMap<String, String>();
        writer.invoke(obj, fields);
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet())
        {
            sb.append(sb.length() > 1 ? "," : "").append(serializeString(field.getKey())).append(':').append(field.getValue());
        }
        return sb.append('}').toString();
    }

    public static <T> String serializeObjectFast(T obj, DoubleAction<T, HashMap<String, String>> writer)
    {
        return serializeObject(obj, writer);
    }

    /** The exact JSON text of each element of an array; null for null. */
    public static String[] deserializeRawArray(String json)
    {
        if (json == null || json.trim().equals("null"))
        {
            return null;
        }
        return rawItems(json, '[', ']').toArray(new String[0]);
    }

    public static String serializeString(String s)
    {
        if (s == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c < 0x20 ? String.format("\\u%04x", (int)c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }

    public static String deserializeString(String json)
    {
        String s = json == null ? "null" : json.trim();
        if (s.equals("null"))
        {
            return null;
        }
        if (s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"')
        {
            throw new IllegalArgumentException("Not a JSON string: " + s);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++)
        {
            char c = s.charAt(i);
            if (c == '\\')
            {
                c = s.charAt(++i);
                switch (c)
                {
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u': c = (char)Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static char charAt(String json, int i)
    {
        if (i >= json.length())
        {
            throw new IllegalArgumentException("Unexpected end of JSON.");
        }
        return json.charAt(i);
    }

    private static int skipSpace(String json, int i)
    {
        while (i < json.length() && Character.isWhitespace(json.charAt(i)))
        {
            i++;
        }
        return i;
    }

    private static void expect(String json, int[] pos, char c)
    {
        pos[0] = skipSpace(json, pos[0]);
        if (charAt(json, pos[0]) != c)
        {
            throw new IllegalArgumentException("Expected '" + c + "' at " + pos[0] + " in JSON.");
        }
        pos[0]++;
    }

    /** The raw texts of a whole array's elements, or of a whole object's names and values in turn. */
    private static ArrayList<String> rawItems(String json, char open, char close)
    {
        int[] pos = { 0 };
        ArrayList<String> items = rawItems(json, pos, open, close);
        if (skipSpace(json, pos[0]) != json.length())
        {
            throw new IllegalArgumentException("Unexpected text after JSON.");
        }
        return items;
    }

    private static ArrayList<String> rawItems(String json, int[] pos, char open, char close)
    {
        ArrayList<String> items = new ArrayList<String>();
        expect(json, pos, open);
        pos[0] = skipSpace(json, pos[0]);
        boolean more = charAt(json, pos[0]) != close;
        if (!more)
        {
            pos[0]++;
        }
        while (more)
        {
            for (int part = open == '{' ? 2 : 1; part > 0; part--)
            {
                int start = skipSpace(json, pos[0]);
                pos[0] = start;
                skipValue(json, pos);
                items.add(json.substring(start, pos[0]));
                if (part == 2)
                {
                    expect(json, pos, ':');
                }
            }
            pos[0] = skipSpace(json, pos[0]);
            char next = charAt(json, pos[0]++);
            more = next == ',';
            if (!more && next != close)
            {
                throw new IllegalArgumentException("Expected ',' or '" + close + "' in JSON.");
            }
        }
        return items;
    }

    /** Moves past one JSON value: a string, an object, an array or a literal. */
    private static void skipValue(String json, int[] pos)
    {
        int i = pos[0];
        char c = charAt(json, i);
        if (c == '"')
        {
            for (i++; charAt(json, i) != '"'; i++)
            {
                if (json.charAt(i) == '\\')
                {
                    i++;
                }
            }
            pos[0] = i + 1;
        }
        else if (c == '{' || c == '[')
        {
            rawItems(json, pos, c, c == '{' ? '}' : ']');
        }
        else
        {
            while (i < json.length() && "{}[],:\" \t\r\n".indexOf(json.charAt(i)) < 0)
            {
                i++;
            }
            if (i == pos[0])
            {
                throw new IllegalArgumentException("Expected a JSON value at " + i + ".");
            }
            pos[0] = i;
        }
    }
}
