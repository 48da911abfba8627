/*
 * Stand-in for the kernel that loads these converters: it does the kernel's part of a call and
 * nothing more. Each argument is one call in the kernel's syntax, such as getNames["book.xlsx"]
 * or read["book.xlsx", "Data", False]; it is sent to the public static method of that name in
 * ExcelDump or MDBDump whose parameters the arguments fit, converted as the kernel's link would
 * convert them, and the result is printed on a line of its own in the same syntax.
 */

import System.Convert.ExcelDump;
import System.Convert.ExcelWriter;
import System.Convert.MDBDump;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.wolfram.jlink.Expr;
import com.wolfram.jlink.ExprFormatException;
import com.wolfram.jlink.LoopbackLink;
import com.wolfram.jlink.MathLinkException;
import com.wolfram.jlink.MathLinkFactory;
import com.wolfram.jlink.StdLink;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class Kernel {

    private final String text;
    private int pos;

    private Kernel(String text) {
        this.text = text;
    }

    public static void main(String[] args) throws Exception {
        for (final String call : args) {
            final Expr expr = new Kernel(call).parseAll();
            final List<Closeable> opened = new ArrayList<>();
            try {
                System.out.println(toExpr(evaluate(expr, opened)));
            } catch (Exception e) {
                StdLink.getLink().message("Java::excptn", e.toString());
                System.out.println(new Expr(Expr.SYMBOL, "$Failed"));
            } finally {
                for (final Closeable c : opened) {
                    c.close();
                }
            }
        }
    }

    /**
     * Arguments are used as written and never evaluated first, unlike the kernel, which evaluates
     * each argument before J/Link converts it for Java.
     */
    private static Object evaluate(Expr call, List<Closeable> opened) throws Exception {
        final String name = call.head().toString();
        boolean named = false;
        for (final Class<?> c : new Class<?>[] {ExcelDump.class, MDBDump.class}) {
            for (final Method m : c.getMethods()) {
                if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                named = true;
                final Class<?>[] types = m.getParameterTypes();
                if (types.length != call.length()) {
                    continue;
                }
                final Object[] values = new Object[types.length];
                int i = 0;
                while (i < types.length
                        && (values[i] = convert(call.part(i + 1), types[i], opened)) != null) {
                    i++;
                }
                if (i == types.length) {
                    try {
                        return m.invoke(null, values);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
        }
        System.err.println(named ? name + ": no overload fits " + call : "no such method: " + name);
        System.exit(1);
        return null;
    }

    /** The Java value of e for a parameter of type t, or null when e does not fit it. */
    private static Object convert(Expr e, Class<?> t, List<Closeable> opened) throws Exception {
        try {
            if (t == Expr.class) {
                return e;
            } else if (t == String.class) {
                return e.stringQ() ? e.asString() : null;
            } else if (t == int.class) {
                return e.integerQ() ? e.asInt() : null;
            } else if (t == boolean.class) {
                return e.equals(Expr.SYM_TRUE) ? Boolean.TRUE
                        : e.equals(Expr.SYM_FALSE) ? Boolean.FALSE : null;
            } else if (t == OutputStream.class) {
                // A string here names a file that is opened for the stream, whereas through J/Link
                // the kernel cannot turn a string into an OutputStream and would have to pass a
                // reference to a Java object.
                if (!e.stringQ()) {
                    return null;
                }
                final OutputStream out = new FileOutputStream(e.asString());
                opened.add(out);
                return out;
            } else if (t == ExcelWriter.ExcelFormat.class) {
                for (final ExcelWriter.ExcelFormat f : ExcelWriter.ExcelFormat.values()) {
                    if (e.equals(new Expr(Expr.SYMBOL, f.name()))) {
                        return f;
                    }
                }
                return null;
            } else if (t == Table.class) {
                if (!e.listQ() || e.length() != 2 || !e.part(1).stringQ() || !e.part(2).stringQ()) {
                    return null;
                }
                final Database db = DatabaseBuilder.open(new File(e.part(1).asString()));
                opened.add(db);
                return db.getTable(e.part(2).asString());
            } else if (t.isArray() && e.listQ()) {
                final Object array = Array.newInstance(t.getComponentType(), e.length());
                for (int i = 0; i < e.length(); i++) {
                    final Object v = convert(e.part(i + 1), t.getComponentType(), opened);
                    if (v == null) {
                        return null;
                    }
                    Array.set(array, i, v);
                }
                return array;
            }
        } catch (ExprFormatException ex) {
            return null;
        }
        return null;
    }

    /** Rows of values go through the loopback link; a value it cannot carry prints as text. */
    private static Expr toExpr(Object result) throws Exception {
        if (result instanceof Object[]) {
            final Expr[] parts = new Expr[((Object[]) result).length];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = toExpr(((Object[]) result)[i]);
            }
            return new Expr(Expr.SYM_LIST, parts);
        }
        final LoopbackLink lb = MathLinkFactory.createLoopbackLink();
        try {
            lb.put(result);
            return lb.getExpr();
        } catch (MathLinkException e) {
            // A value with no expression form comes back here as its toString text, whereas J/Link
            // would give the kernel a reference to the Java object instead.
            return new Expr(String.valueOf(result));
        } finally {
            lb.close();
        }
    }

    private Expr parseAll() {
        final Expr e = parse();
        skipSpace();
        if (pos < text.length()) {
            throw new IllegalArgumentException("unexpected '" + text.charAt(pos) + "' in " + text);
        }
        return e;
    }

    /**
     * Reads only lists, strings, numbers, symbols and bracketed calls, without the kernel's
     * operators such as + or ->, its comments or its other input forms.
     */
    private Expr parse() {
        skipSpace();
        if (pos >= text.length()) {
            throw new IllegalArgumentException("incomplete call: " + text);
        }
        final char c = text.charAt(pos);
        Expr e;
        if (c == '{') {
            pos++;
            e = new Expr(Expr.SYM_LIST, parseArgs('}'));
        } else if (c == '"') {
            final StringBuilder b = new StringBuilder();
            for (pos++; text.charAt(pos) != '"'; pos++) {
                if (text.startsWith("\\.", pos) || text.startsWith("\\:", pos)) {
                    final int end = pos + (text.charAt(pos + 1) == '.' ? 4 : 6);
                    b.append((char) Integer.parseInt(text.substring(pos + 2, end), 16));
                    pos = end - 1;
                    continue;
                }
                if (text.charAt(pos) == '\\') {
                    pos++;
                }
                b.append(text.charAt(pos));
            }
            pos++;
            e = new Expr(b.toString());
        } else if (c == '-' || c == '.' || Character.isDigit(c)) {
            final int start = pos++;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos))
                    || ".eE-+*^".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            final String number = text.substring(start, pos).replace("*^", "E");
            // A whole number must fit in a long here, or parseLong throws, while the kernel reads
            // integers of any size.
            e = number.matches("-?\\d+") ? new Expr(Long.parseLong(number))
                    : new Expr(Double.parseDouble(number));
        } else {
            final int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos))
                    || text.charAt(pos) == '$' || text.charAt(pos) == '`')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("unexpected '" + c + "' in " + text);
            }
            e = new Expr(Expr.SYMBOL, text.substring(start, pos));
        }
        skipSpace();
        while (pos < text.length() && text.charAt(pos) == '[') {
            pos++;
            e = new Expr(e, parseArgs(']'));
            skipSpace();
        }
        return e;
    }

    private Expr[] parseArgs(char close) {
        final List<Expr> args = new ArrayList<>();
        skipSpace();
        if (text.charAt(pos) == close) {
            pos++;
            return new Expr[0];
        }
        while (true) {
            args.add(parse());
            skipSpace();
            final char c = text.charAt(pos++);
            if (c == close) {
                return args.toArray(new Expr[0]);
            }
            if (c != ',') {
                throw new IllegalArgumentException("expected ',' or '" + close + "' in " + text);
            }
        }
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
