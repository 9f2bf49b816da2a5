// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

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
        T obj = creator.invoke();
        int[] pos = { skipSpace(json, 0) };
        expect(json, pos, '{');
        if (json.charAt(skipSpace(json, pos[0])) == '}')
        {
            pos[0] = skipSpace(json, pos[0]) + 1;
        }
        else
        {
            char next;
            do
            {
                pos[0] = skipSpace(json, pos[0]);
                int start = pos[0];
                skipValue(json, pos);
                String name = deserializeString(json.substring(start, pos[0]));
                expect(json, pos, ':');
                start = skipSpace(json, pos[0]);
                pos[0] = start;
                skipValue(json, pos);
                reader.invoke(obj, name, json.substring(start, pos[0]));
                pos[0] = skipSpace(json, pos[0]);
                next = charAt(json, pos[0]++);
            }
            while (next == ',');
            if (next != '}')
            {
                throw new IllegalArgumentException("Expected '}' in JSON object.");
            }
        }
        if (skipSpace(json, pos[0]) != json.length())
        {
            throw new IllegalArgumentException("Unexpected text after JSON object.");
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
            char close = c == '{' ? '}' : ']';
            pos[0] = skipSpace(json, i + 1);
            if (charAt(json, pos[0]) == close)
            {
                pos[0]++;
                return;
            }
            while (true)
            {
                pos[0] = skipSpace(json, pos[0]);
                skipValue(json, pos);
                if (c == '{')
                {
                    expect(json, pos, ':');
                    pos[0] = skipSpace(json, pos[0]);
                    skipValue(json, pos);
                }
                pos[0] = skipSpace(json, pos[0]);
                char next = charAt(json, pos[0]++);
                if (next == close)
                {
                    return;
                }
                if (next != ',')
                {
                    throw new IllegalArgumentException("Expected ',' or '" + close + "' in JSON.");
                }
            }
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
