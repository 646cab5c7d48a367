// Stand-in for the host platform's expression language: SQL-like expressions over named values.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tokenizes SQL-like text and parses it by recursive descent, with precedence falling from or
 * through and, not, comparisons, + and -, * and /, to unary minus and primary terms, into a tree
 * of lambdas that eval runs against the caller's name lookup. Nulls follow three-valued logic:
 * comparisons, arithmetic and in give null on a null operand, and and/or stop early only on a
 * deciding false or true. Numbers of any class meet as BigDecimal in same and compare, so 1 and
 * 1.0 are equal; split and item cut up and name select-list entries.
 */
public final class Expr {
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "is", "null", "in", "case", "when",
            "then", "else", "end", "as", "true", "false");
    private static final Set<String> FUNCTIONS = Set.of("nulltozero", "cast", "now", "to_char", "to_date", "datedif");
    private static final Set<String> COMPARISONS = Set.of("=", "==", "!=", "<>", "<", ">", "<=", ">=");
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?([eE][+-]?\\d+)?");
    private static final String TIMESTAMP = "yyyy-MM-dd HH:mm:ss";

    private interface Node {
        Object eval(Function<String, Object> names);
    }

    private record Name(String name) implements Node {
        public Object eval(Function<String, Object> names) {
            return names.apply(name);
        }
    }

    // A select item: expression plus its column name (the alias, or the trimmed text).
    public static final class Item {
        public final String name;
        public final Expr expr;

        private Item(String name, Expr expr) {
            this.name = name;
            this.expr = expr;
        }
    }

    private final Node node;

    private Expr(Node node) {
        this.node = node;
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Node n = p.or();
        p.end();
        return new Expr(n);
    }

    // names gives the value of a (possibly dotted) name.
    public Object eval(Function<String, Object> names) {
        return node.eval(names);
    }

    // The field name when the expression is a bare name, else null.
    String bareName() {
        return node instanceof Name n ? n.name : null;
    }

    // Parses "expr [[AS] alias]".
    public static Item item(String text) {
        Parser p = new Parser(text);
        Node n = p.or();
        String alias = p.accept("as") || p.peek().kind == 'i' ? p.ident() : null;
        p.end();
        return new Item(alias != null ? alias : text.trim(), new Expr(n));
    }

    // Splits on commas outside parentheses and quotes; pieces trimmed, empty ones dropped.
    public static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                String s = text.substring(start, Math.min(i, text.length())).trim();
                if (!s.isEmpty()) {
                    out.add(s);
                }
                start = i + 1;
            }
        }
        return out;
    }

    // SQL equality; false when either side is null.
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return dec(a).compareTo(dec(b)) == 0;
        }
        if (a instanceof Date x && b instanceof Date y) {
            return x.getTime() == y.getTime();
        }
        return norm(a).equals(norm(b));
    }

    // Orders two non-null values: numbers by value, dates by time, strings lexicographically.
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return dec(a).compareTo(dec(b));
        }
        if (a instanceof Number && b instanceof String s) {
            return dec(a).compareTo(parseNumber(s));
        }
        if (a instanceof String s && b instanceof Number) {
            return parseNumber(s).compareTo(dec(b));
        }
        if (a instanceof Date x && b instanceof Date y) {
            return Long.compare(x.getTime(), y.getTime());
        }
        if (a instanceof Boolean x && b instanceof Boolean y) {
            return x.compareTo(y);
        }
        if ((a instanceof String || a instanceof Character) && (b instanceof String || b instanceof Character)) {
            return a.toString().compareTo(b.toString());
        }
        throw new IllegalArgumentException("Cannot compare " + a + " with " + b);
    }

    // Normal form for hashing: equal normal forms exactly when same() holds (nulls aside).
    static Object norm(Object v) {
        if (v instanceof Number) {
            return dec(v).stripTrailingZeros();
        }
        if (v instanceof Boolean b) {
            return b ? "1" : "0";
        }
        if (v instanceof Character c) {
            return c.toString();
        }
        if (v instanceof Date d) {
            return Instant.ofEpochMilli(d.getTime());
        }
        return v;
    }

    // Text form used by cast(... as STRING) and Row.getString.
    static String text(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal d) {
            return d.toPlainString();
        }
        if (v instanceof Date d) {
            return new SimpleDateFormat(TIMESTAMP).format(d);
        }
        return String.valueOf(v);
    }

    // + - * /: whole numbers stay Long except for division; division by zero gives null.
    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op != '/' && whole(a) && whole(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            try {
                return switch (op) {
                    case '+' -> Math.addExact(x, y);
                    case '-' -> Math.subtractExact(x, y);
                    default -> Math.multiplyExact(x, y);
                };
            } catch (ArithmeticException overflow) {
                // falls through to BigDecimal
            }
        }
        BigDecimal x = dec(a);
        BigDecimal y = dec(b);
        return switch (op) {
            case '+' -> x.add(y);
            case '-' -> x.subtract(y);
            case '*' -> x.multiply(y);
            default -> y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP);
        };
    }

    private static boolean whole(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static BigDecimal dec(Object v) {
        if (v instanceof BigDecimal d) {
            return d;
        }
        if (whole(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof BigInteger i) {
            return new BigDecimal(i);
        }
        if (v instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        throw new IllegalArgumentException("Not a number: " + v);
    }

    private static BigDecimal parseNumber(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot compare a number with '" + s + "'");
        }
    }

    private static Boolean bool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        throw new IllegalArgumentException("Not a boolean: " + v);
    }

    private static Boolean in(Object x, List<Node> list, Function<String, Object> names) {
        if (x == null) {
            return null;
        }
        boolean sawNull = false;
        for (Node e : list) {
            Object v = e.eval(names);
            Collection<?> values = v instanceof Collection<?> c ? c
                    : v instanceof Object[] arr ? Arrays.asList(arr) : Collections.singletonList(v);
            for (Object o : values) {
                if (o == null) {
                    sawNull = true;
                } else if (same(x, o)) {
                    return true;
                }
            }
        }
        return sawNull ? null : false;
    }

    private static Date parseDate(String s, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Cannot read '" + s + "' as " + pattern);
        }
    }

    private static Date timestamp(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String s) {
            return parseDate(s.trim(), s.trim().length() > 10 ? TIMESTAMP : "yyyy-MM-dd");
        }
        throw new IllegalArgumentException("Not a date: " + v);
    }

    private static LocalDate day(Object v) {
        return Instant.ofEpochMilli(timestamp(v).getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private record Tok(char kind, String text) {
    }

    // Recursive-descent parser; kinds: n number, s string, i name/keyword, o operator, $ end.
    private static final class Parser {
        private final String src;
        private final List<Tok> toks = new ArrayList<>();
        private int pos;

        Parser(String src) {
            this.src = src;
            int n = src.length();
            for (int i = 0; i < n; ) {
                char c = src.charAt(i);
                int j = i + 1;
                if (Character.isWhitespace(c)) {
                    i = j;
                    continue;
                }
                if (Character.isLetter(c) || c == '_') {
                    while (j < n && (Character.isLetterOrDigit(src.charAt(j)) || "_.".indexOf(src.charAt(j)) >= 0)) {
                        j++;
                    }
                    toks.add(new Tok('i', src.substring(i, j)));
                } else if (Character.isDigit(c)) {
                    Matcher m = NUMBER.matcher(src).region(i, n);
                    m.lookingAt();
                    j = m.end();
                    toks.add(new Tok('n', src.substring(i, j)));
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    for (; ; j++) {
                        if (j >= n) {
                            throw error("unterminated string");
                        }
                        if (src.charAt(j) != '\'') {
                            sb.append(src.charAt(j));
                        } else if (j + 1 < n && src.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j++;
                        } else {
                            break;
                        }
                    }
                    toks.add(new Tok('s', sb.toString()));
                    j++;
                } else {
                    if (j < n && COMPARISONS.contains(src.substring(i, j + 1))) {
                        j++;
                    } else if ("()+-*/=<>,".indexOf(c) < 0) {
                        throw error("unexpected '" + c + "'");
                    }
                    toks.add(new Tok('o', src.substring(i, j)));
                }
                i = j;
            }
            toks.add(new Tok('$', ""));
        }

        Tok peek() {
            return toks.get(pos);
        }

        boolean accept(String s) {
            Tok t = peek();
            if ((t.kind == 'i' || t.kind == 'o') && t.text.equalsIgnoreCase(s)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String s) {
            if (!accept(s)) {
                throw error("expected " + s);
            }
        }

        String ident() {
            if (peek().kind != 'i') {
                throw error("expected a name");
            }
            return toks.get(pos++).text;
        }

        void end() {
            if (peek().kind != '$') {
                throw error("unexpected " + peek().text);
            }
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " in expression: " + src);
        }

        Node or() {
            Node l = and();
            while (accept("or")) {
                Node a = l;
                Node b = and();
                l = n -> {
                    Boolean x = bool(a.eval(n));
                    if (Boolean.TRUE.equals(x)) {
                        return true;
                    }
                    Boolean y = bool(b.eval(n));
                    return Boolean.TRUE.equals(y) ? Boolean.TRUE : x == null || y == null ? null : Boolean.FALSE;
                };
            }
            return l;
        }

        Node and() {
            Node l = not();
            while (accept("and")) {
                Node a = l;
                Node b = not();
                l = n -> {
                    Boolean x = bool(a.eval(n));
                    if (Boolean.FALSE.equals(x)) {
                        return false;
                    }
                    Boolean y = bool(b.eval(n));
                    return Boolean.FALSE.equals(y) ? Boolean.FALSE : x == null || y == null ? null : Boolean.TRUE;
                };
            }
            return l;
        }

        Node not() {
            if (accept("not")) {
                Node a = not();
                return n -> {
                    Boolean x = bool(a.eval(n));
                    return x == null ? null : !x;
                };
            }
            return comparison();
        }

        Node comparison() {
            Node a = additive();
            if (accept("is")) {
                boolean negated = accept("not");
                expect("null");
                return n -> (a.eval(n) == null) != negated;
            }
            if (accept("in")) {
                expect("(");
                List<Node> list = new ArrayList<>();
                do {
                    list.add(or());
                } while (accept(","));
                expect(")");
                return n -> in(a.eval(n), list, n);
            }
            Tok t = peek();
            if (t.kind != 'o' || !COMPARISONS.contains(t.text)) {
                return a;
            }
            pos++;
            Node b = additive();
            return n -> {
                Object x = a.eval(n);
                Object y = b.eval(n);
                if (x == null || y == null) {
                    return null;
                }
                return switch (t.text) {
                    case "=", "==" -> same(x, y);
                    case "!=", "<>" -> !same(x, y);
                    case "<" -> compare(x, y) < 0;
                    case ">" -> compare(x, y) > 0;
                    case "<=" -> compare(x, y) <= 0;
                    default -> compare(x, y) >= 0;
                };
            };
        }

        Node additive() {
            Node l = multiplicative();
            while (true) {
                char op = accept("+") ? '+' : accept("-") ? '-' : 0;
                if (op == 0) {
                    return l;
                }
                Node a = l;
                Node b = multiplicative();
                l = n -> arith(op, a.eval(n), b.eval(n));
            }
        }

        Node multiplicative() {
            Node l = unary();
            while (true) {
                char op = accept("*") ? '*' : accept("/") ? '/' : 0;
                if (op == 0) {
                    return l;
                }
                Node a = l;
                Node b = unary();
                l = n -> arith(op, a.eval(n), b.eval(n));
            }
        }

        Node unary() {
            if (accept("-")) {
                Node a = unary();
                return n -> arith('-', 0L, a.eval(n));
            }
            accept("+");
            return primary();
        }

        Node primary() {
            Tok t = peek();
            String w = t.text.toLowerCase(Locale.ROOT);
            if (t.kind == '$') {
                throw error("unexpected end");
            }
            pos++;
            if (t.kind == 'n') {
                Object v = number(t.text);
                return n -> v;
            }
            if (t.kind == 's') {
                return n -> t.text;
            }
            if (t.text.equals("(")) {
                Node e = or();
                expect(")");
                return e;
            }
            if (w.equals("true") || w.equals("false") || w.equals("null")) {
                Boolean v = w.equals("null") ? null : Boolean.valueOf(w);
                return n -> v;
            }
            if (w.equals("case")) {
                return caseWhen();
            }
            if (t.kind == 'i' && !KEYWORDS.contains(w)) {
                return accept("(") ? call(w) : new Name(t.text);
            }
            throw error("unexpected " + t.text);
        }

        private Object number(String text) {
            if (text.matches("\\d+")) {
                try {
                    return Long.parseLong(text);
                } catch (NumberFormatException tooLong) {
                    return new BigDecimal(text);
                }
            }
            return new BigDecimal(text);
        }

        // Only the chosen branch is evaluated; no else gives null.
        Node caseWhen() {
            List<Node[]> arms = new ArrayList<>();
            while (accept("when")) {
                Node c = or();
                expect("then");
                arms.add(new Node[] {c, or()});
            }
            if (arms.isEmpty()) {
                throw error("expected when");
            }
            Node otherwise = accept("else") ? or() : n -> null;
            expect("end");
            return n -> {
                for (Node[] arm : arms) {
                    if (Boolean.TRUE.equals(bool(arm[0].eval(n)))) {
                        return arm[1].eval(n);
                    }
                }
                return otherwise.eval(n);
            };
        }

        Node call(String fn) {
            if (!FUNCTIONS.contains(fn)) {
                throw error("unknown function " + fn);
            }
            Node a = fn.equals("now") ? null : or();
            Node result = switch (fn) {
                case "nulltozero" -> n -> {
                    Object v = a.eval(n);
                    return v == null ? 0L : v;
                };
                case "now" -> n -> new Date();
                case "cast" -> {
                    expect("as");
                    String type = ident();
                    if (type.equalsIgnoreCase("string")) {
                        yield n -> text(a.eval(n));
                    }
                    if (type.equalsIgnoreCase("timestamp")) {
                        yield n -> timestamp(a.eval(n));
                    }
                    throw error("unknown cast type " + type);
                }
                case "to_char" -> {
                    expect(",");
                    Node p = or();
                    yield n -> {
                        Object v = a.eval(n);
                        return v instanceof Date d ? new SimpleDateFormat((String) p.eval(n)).format(d) : text(v);
                    };
                }
                case "to_date" -> {
                    expect(",");
                    Node p = or();
                    yield n -> {
                        Object v = a.eval(n);
                        String pattern = (String) p.eval(n);
                        String s = v instanceof Date d ? new SimpleDateFormat(pattern).format(d) : text(v);
                        return s == null ? null : parseDate(s, pattern);
                    };
                }
                default -> {
                    expect(",");
                    Node b = or();
                    expect(",");
                    if (!ident().equalsIgnoreCase("d")) {
                        throw error("only the DATEDIF unit D is supported");
                    }
                    yield n -> {
                        Object x = a.eval(n);
                        Object y = b.eval(n);
                        return x == null || y == null ? null : ChronoUnit.DAYS.between(day(x), day(y));
                    };
                }
            };
            expect(")");
            return result;
        }
    }
}
