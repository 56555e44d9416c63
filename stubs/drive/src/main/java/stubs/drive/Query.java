/*
 * Stand-in for Google Drive v3, written for this program: the files.list query language (the q
 * parameter) in the forms the program sends: name/mimeType = != contains, fullText contains,
 * trashed = true/false, 'ID' in parents ('root' is the user's root), 'me' (or an email) in owners,
 * joined with not and and.
 */
package stubs.drive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Query {
	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^'\\\\]|\\\\.)*'|!=|=|[A-Za-z_][\\w.]*)");

	private final List<String> tokens = new ArrayList<>();
	private final DriveStub drive;
	private final String user;
	private int pos;

	private Query(String q, DriveStub drive, String user) {
		this.drive = drive;
		this.user = user;
		Matcher m = TOKEN.matcher(q);
		int at = 0;
		while (at < q.length() && !q.substring(at).isBlank()) {
			if (!m.find(at) || m.start() != at)
				throw invalid();
			tokens.add(m.group(1));
			at = m.end();
		}
	}

	/** The files matching q for the user, or a 400 error for a query the stand-in doesn't know. */
	static Predicate<DriveStub.F> parse(String q, DriveStub drive, String user) {
		Query query = new Query(q, drive, user);
		Predicate<DriveStub.F> p = query.and();
		if (query.pos != query.tokens.size())
			throw invalid();
		return p;
	}

	private Predicate<DriveStub.F> and() {
		Predicate<DriveStub.F> p = unary();
		while (accept("and"))
			p = p.and(unary());
		return p;
	}

	private Predicate<DriveStub.F> unary() {
		if (accept("not"))
			return unary().negate();
		String left = next();
		if (left.startsWith("'")) {
			if (!accept("in"))
				throw invalid();
			String field = next(), value = string(left);
			if (field.equals("parents")) {
				String parent = value.equals("root") ? drive.rootId(user) : value;
				return f -> f.parents.contains(parent);
			}
			String owner = value.equals("me") ? user : value.toLowerCase(Locale.ROOT);
			if (field.equals("owners"))
				return f -> f.owner.equals(owner);
			throw invalid();
		}
		String op = next(), value = next();
		switch (left) {
		case "name":
			return text(f -> f.name, op, string(value));
		case "mimeType":
			return text(f -> f.mimeType, op, string(value));
		case "fullText":
			return text(f -> f.name + "\n" + Objects.toString(f.description, "") + "\n"
					+ (f.content == null ? "" : new String(f.content, StandardCharsets.UTF_8)), op.equals("contains") ? op : "", string(value));
		case "trashed":
			if (!value.equals("true") && !value.equals("false") || !op.equals("=") && !op.equals("!="))
				throw invalid();
			boolean wanted = value.equals("true") == op.equals("=");
			return f -> f.trashed == wanted;
		default:
			throw invalid();
		}
	}

	private static Predicate<DriveStub.F> text(Function<DriveStub.F, String> get, String op, String value) {
		switch (op) {
		case "=":
			return f -> value.equals(get.apply(f));
		case "!=":
			return f -> !value.equals(get.apply(f));
		case "contains":
			String lower = value.toLowerCase(Locale.ROOT);
			// contains here matches any case-insensitive substring, unlike Drive, where name
			// contains matches only a prefix of the name, so a query such as name contains 'World'
			// finds HelloWorld in this stub but not in Drive.
			return f -> get.apply(f) != null && get.apply(f).toLowerCase(Locale.ROOT).contains(lower);
		default:
			throw invalid();
		}
	}

	private boolean accept(String word) {
		if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
			pos++;
			return true;
		}
		return false;
	}

	private String next() {
		if (pos >= tokens.size())
			throw invalid();
		return tokens.get(pos++);
	}

	private static String string(String token) {
		if (!token.startsWith("'"))
			throw invalid();
		return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
	}

	private static DriveStub.DriveException invalid() {
		return new DriveStub.DriveException(400, "invalid", "Invalid Value");
	}
}
