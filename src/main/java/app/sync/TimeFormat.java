package app.sync;

import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonTreeBuilder;
import app.location.api.RuleFilter;

import java.util.Enumeration;

/**
 * Writes JsonValue trees as JSON text and reads JSON text into them.
 */
public class TimeFormat
{
    /**
     * The JSON text of the value; null gives "null".
     */
    public static String serialize(RuleFilter value)
    {
        StringBuilder out = new StringBuilder(256);
        write((JsonValue) value, out);
        return out.toString();
    }

    /**
     * The tree of the text, or null when the text is empty or no JSON.
     */
    public static RuleFilter parse(String text)
    {
        JsonParser parser = new JsonParser();
        JsonTreeBuilder builder = new JsonTreeBuilder(parser, 1);
        parser.pushContext(builder);
        boolean parsed = parser.parse(text);
        parser.reset();
        return parsed ? builder.root : null;
    }

    private static void write(JsonValue value, StringBuilder out)
    {
        if (value == null) {
            out.append("null");
            return;
        }
        switch (value.type) {
        case 1:
            out.append('[');
            for (int i = 0; i < value.elements.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                write((JsonValue) value.elements.elementAt(i), out);
            }
            out.append(']');
            break;
        case 2:
            out.append('{');
            boolean first = true;
            for (Enumeration<String> keys = value.members.keys(); keys.hasMoreElements(); ) {
                String key = keys.nextElement();
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeString(key, out);
                out.append(':');
                write((JsonValue) value.members.get(key), out);
            }
            out.append('}');
            break;
        case 4:
            double number = value.number;
            // JSON has no NaN or infinity.
            out.append(Double.isNaN(number) || Double.isInfinite(number) ? "null" : Double.toString(number));
            break;
        case 8:
            out.append(value.integer);
            break;
        case 16:
            out.append(value.flag);
            break;
        case 32:
            if (value.text == null) {
                out.append("null");
            } else {
                writeString(value.text, out);
            }
            break;
        default:
            out.append("null");
        }
    }

    private static void writeString(String text, StringBuilder out)
    {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"': out.append("\\\""); break;
            case '\\': out.append("\\\\"); break;
            case '\n': out.append("\\n"); break;
            case '\r': out.append("\\r"); break;
            case '\t': out.append("\\t"); break;
            case '\b': out.append("\\b"); break;
            case '\f': out.append("\\f"); break;
            default:
                if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
        }
        out.append('"');
    }
}
