package app.gogo.session.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JsonParserTest {

	/** Writes each callback as one line, reading values the way the engine's handlers do. */
	static class Recorder extends NoOpJsonHandler {
		final List<String> events = new ArrayList<>();
		final List<String> errors = new ArrayList<>();

		public boolean onValue(int level, JsonScanner scanner) {
			switch (scanner.tokenType) {
				case 1: events.add(level + " bool " + scanner.booleanValue); break;
				case 2: events.add(level + " long " + scanner.getLong()); break;
				case 3: events.add(level + " double " + scanner.getDouble()); break;
				case 4: events.add(level + " string " + scanner.readStringCopy(false)); break;
				default: events.add(level + " null");
			}
			return true;
		}
		public boolean onKey(int level, String key) { events.add(level + " key " + key); return true; }
		public boolean startObject(int level) { events.add(level + " {"); return true; }
		public boolean endObject(int level) { events.add(level + " }"); return true; }
		public boolean startArray(int level) { events.add(level + " ["); return true; }
		public boolean endArray(int level) { events.add(level + " ]"); return true; }
		public boolean endMember(int level) { events.add(level + " end"); return true; }
		public boolean acceptKey(String message) { errors.add(message); return true; }
	}

	private static Recorder parse(String json, boolean expected) {
		JsonParser parser = new JsonParser();
		Recorder recorder = new Recorder();
		parser.pushContext(recorder);
		assertEquals(json, expected, parser.parse(json));
		return recorder;
	}

	@Test
	public void parsesNestedDocumentWithNumbersAndEscapes() {
		Recorder r = parse("{ \"text\": \"a\\nb \\\"q\\\" \\\\ \\u00e9\\u20AC\",\n"
				+ "  \"n\": 42, \"neg\": -7, \"real\": -1.25e3,\n"
				+ "  \"list\": [1, {\"ok\": true}, [], null, false],\n"
				+ "  \"empty\": {} }", true);
		assertEquals(String.join("|",
				"1 {", "1 key text", "1 string a\nb \"q\" \\ \u00e9\u20ac", "1 end",
				"1 key n", "1 long 42", "1 end",
				"1 key neg", "1 long -7", "1 end",
				"1 key real", "1 double -1250.0", "1 end",
				"1 key list", "2 [", "2 long 1", "3 {", "3 key ok", "3 bool true", "3 end", "3 }",
				"3 [", "3 ]", "2 null", "2 bool false", "2 ]", "1 end",
				"1 key empty", "2 {", "2 }", "1 end", "1 }"), String.join("|", r.events));
		assertTrue(r.errors.isEmpty());

		// A document that is one number ends with that number's last char.
		assertEquals(List.of("0 double 0.5"), parse("5e-1", true).events);
	}

	@Test
	public void malformedInputFailsWithMessage() {
		assertEquals(List.of("Missing ':' after object member name"), parse("{\"a\" 1}", false).errors);
		assertEquals(List.of("Missing ',' or ']' in array declaration"), parse("[1 2]", false).errors);
		assertEquals(List.of("Missing ',' or '}' in object declaration"), parse("{\"a\":1 \"b\":2}", false).errors);
		Recorder r = parse("{\"a\": tru}", false);
		assertEquals("Syntax error: value, object or array expected.", r.errors.get(0));
		// The open member and object are still closed for the handler.
		assertEquals(List.of("1 {", "1 key a", "1 end", "1 }"), r.events);
		assertEquals("Syntax error: value, object or array expected.", parse("[\"open", false).errors.get(0));
		assertFalse(new JsonParser().parse(""));
	}
}
