// Stand-in helper shared by the system providers here (contacts, media): rows held as maps, read
// with the selections the callers write (=, IN, LIKE, IS [NOT] NULL, AND, OR, brackets) and bound
// arguments, sorted and handed out as cursors. No SQLite, which Robolectric's native runtime lacks on Arm.
package systemproviders;

import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Rows {
    private Rows() {
    }

    static MatrixCursor cursor(String[] projection, String[] allColumns, List<Map<String, Object>> rows) {
        String[] columns = projection != null ? projection : allColumns;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Sorts by the order's first column, as text; nulls first. */
    static List<Map<String, Object>> sort(List<Map<String, Object>> rows, String sortOrder) {
        if (sortOrder != null) {
            String column = sortOrder.trim().split("\\s+")[0];
            // Only the order's first word is read, so a direction such as DESC or a second key is
            // ignored, unlike SQL's ORDER BY, and numbers compare as strings: durations 800 and
            // 4000 order as "4000" before "800", where SQL puts 800 first.
            rows.sort(Comparator.comparing(row -> row.get(column) == null ? "" : String.valueOf(row.get(column))));
        }
        return rows;
    }

    static String and(String clause, String selection) {
        return selection == null ? clause : clause + " AND (" + selection + ")";
    }

    static String[] plus(String first, String[] args) {
        List<String> all = new ArrayList<>();
        all.add(first);
        if (args != null) {
            all.addAll(Arrays.asList(args));
        }
        return all.toArray(new String[0]);
    }

    static List<Map<String, Object>> select(List<Map<String, Object>> rows, String selection, String[] args) {
        List<Map<String, Object>> picked = new ArrayList<>(rows);
        if (selection != null) {
            picked.removeIf(new Selection(selection, args).parse().negate());
        }
        return picked;
    }

    /** Reads a selection into a row test, binding each ? to the next argument as it goes. */
    private static final class Selection {
        private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|,|=|\\?|'[^']*'|[A-Za-z_0-9.]+)");
        private final List<String> tokens = new ArrayList<>();
        private final Iterator<String> args;
        private int at;

        Selection(String selection, String[] args) {
            Matcher matcher = TOKEN.matcher(selection);
            int position = 0;
            while (!selection.substring(position).trim().isEmpty()) {
                // A character outside the token pattern, such as <, > or !, stops the read here,
                // so comparisons that SQL accepts throw instead.
                if (!matcher.region(position, selection.length()).lookingAt()) {
                    throw new IllegalArgumentException("can't read " + selection);
                }
                tokens.add(matcher.group(1));
                position = matcher.end();
            }
            this.args = Arrays.asList(args == null ? new String[0] : args).iterator();
        }

        Predicate<Map<String, Object>> parse() {
            Predicate<Map<String, Object>> test = or();
            if (at != tokens.size()) {
                throw new IllegalArgumentException("can't read " + tokens);
            }
            return test;
        }

        private String next() {
            return tokens.get(at++);
        }

        private boolean take(String keyword) {
            if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(keyword)) {
                at++;
                return true;
            }
            return false;
        }

        private Predicate<Map<String, Object>> or() {
            Predicate<Map<String, Object>> test = and();
            while (take("OR")) {
                test = test.or(and());
            }
            return test;
        }

        private Predicate<Map<String, Object>> and() {
            Predicate<Map<String, Object>> test = term();
            while (take("AND")) {
                test = test.and(term());
            }
            return test;
        }

        private String value() {
            String token = next();
            return token.equals("?") ? args.next() : token.startsWith("'") ? token.substring(1, token.length() - 1) : token;
        }

        private Predicate<Map<String, Object>> term() {
            if (take("(")) {
                Predicate<Map<String, Object>> test = or();
                next();
                return test;
            }
            String column = next();
            if (take("=")) {
                String value = value();
                return row -> value.equals(text(row, column));
            } else if (take("IN")) {
                next();
                List<String> values = new ArrayList<>();
                do {
                    values.add(value());
                } while (take(","));
                next();
                return row -> values.contains(text(row, column));
            } else if (take("LIKE")) {
                // Only % becomes a wildcard, so _ matches a literal underscore rather than any
                // single character as in SQL, and an ESCAPE clause is not understood.
                String pattern = "(?is)" + Pattern.quote(value()).replace("%", "\\E.*\\Q");
                return row -> text(row, column) != null && text(row, column).matches(pattern);
            } else if (take("IS")) {
                boolean not = take("NOT");
                next();
                return row -> (row.get(column) == null) != not;
            }
            throw new IllegalArgumentException("can't read " + tokens + " at " + at);
        }

        private static String text(Map<String, Object> row, String column) {
            Object value = row.get(column);
            return value == null ? null : String.valueOf(value);
        }
    }
}
