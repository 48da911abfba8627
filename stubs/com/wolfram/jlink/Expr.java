/*
 * Stand-in for the host's Java link (com.wolfram.jlink), which belongs to the kernel that loads
 * these converters and cannot be had here. Only the members the converters call, written from
 * those callers: an immutable expression, an atom or a head with arguments.
 */
package com.wolfram.jlink;

import java.util.Arrays;

public final class Expr {

    private static final int INTEGER = 1;
    private static final int REAL = 2;
    public static final int STRING = 3;
    public static final int SYMBOL = 4;
    private static final int NORMAL = 0;

    public static final Expr SYM_LIST = new Expr(SYMBOL, "List");
    public static final Expr SYM_TRUE = new Expr(SYMBOL, "True");
    public static final Expr SYM_FALSE = new Expr(SYMBOL, "False");
    public static final Expr SYM_NULL = new Expr(SYMBOL, "Null");
    public static final Expr INT_ZERO = new Expr(0);
    public static final Expr INT_ONE = new Expr(1);

    private final int type;
    private final Object value;
    private final Expr head;
    private final Expr[] args;

    /** A string or a symbol, by its type code. */
    public Expr(int type, String text) {
        // Only strings and symbols are accepted here, while J/Link's Expr also builds an Integer
        // or a Real from its digits when given those type codes.
        if (type != STRING && type != SYMBOL) {
            throw new IllegalArgumentException("atom type " + type);
        }
        this.value = text;
        this.type = type;
        this.head = null;
        this.args = null;
    }

    public Expr(Expr head, Expr[] args) {
        this.type = NORMAL;
        this.value = null;
        this.head = head;
        this.args = args.clone();
    }

    public Expr(String s) {
        this(STRING, s);
    }

    public Expr(long n) {
        this.type = INTEGER;
        this.value = Long.valueOf(n);
        this.head = null;
        this.args = null;
    }

    public Expr(double d) {
        this.type = REAL;
        this.value = Double.valueOf(d);
        this.head = null;
        this.args = null;
    }

    public Expr head() {
        if (type == NORMAL) {
            return head;
        }
        final String[] names = {null, "Integer", "Real", "String", "Symbol"};
        return new Expr(SYMBOL, names[type]);
    }

    /** The i-th argument, counted from 1; part(0) is the head. */
    public Expr part(int i) {
        if (i == 0) {
            return head();
        }
        if (args == null || i < 1 || i > args.length) {
            throw new IllegalArgumentException("Part " + i + " of " + this + " does not exist");
        }
        return args[i - 1];
    }

    public int length() {
        return args == null ? 0 : args.length;
    }

    public boolean listQ() {
        return type == NORMAL && SYM_LIST.equals(head);
    }

    public boolean integerQ() {
        return type == INTEGER;
    }

    public boolean realQ() {
        return type == REAL;
    }

    public boolean rationalQ() {
        // Always false, since this stub has no rational expressions, whereas J/Link's Expr gives
        // true for a Rational.
        return false;
    }

    public boolean stringQ() {
        return type == STRING;
    }

    public String asString() throws ExprFormatException {
        if (type != STRING) {
            throw new ExprFormatException("not a string: " + this);
        }
        return (String) value;
    }

    public int asInt() throws ExprFormatException {
        if (type != INTEGER) {
            throw new ExprFormatException("not an integer: " + this);
        }
        return ((Long) value).intValue();
    }

    public double asDouble() throws ExprFormatException {
        if (type != INTEGER && type != REAL) {
            throw new ExprFormatException("not a number: " + this);
        }
        return ((Number) value).doubleValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Expr)) {
            return false;
        }
        final Expr e = (Expr) o;
        if (type != e.type) {
            return false;
        }
        if (type != NORMAL) {
            return value.equals(e.value);
        }
        return head.equals(e.head) && Arrays.equals(args, e.args);
    }

    @Override
    public int hashCode() {
        return type == NORMAL ? 31 * head.hashCode() + Arrays.hashCode(args) : value.hashCode();
    }

    /**
     * The kernel's input syntax: {1, 2.5, "text"}, Style["x", Bold]. In strings, \" and \\ are
     * escaped, other characters outside printable ASCII are written \.xx or \:xxxx (hex).
     */
    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        write(b);
        return b.toString();
    }

    private void write(StringBuilder b) {
        if (type == STRING) {
            b.append('"');
            for (final char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20 || (c >= 0x7F && c <= 0xFF)) {
                    b.append(String.format("\\.%02x", (int) c));
                } else if (c > 0xFF) {
                    b.append(String.format("\\:%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        } else if (type != NORMAL) {
            b.append(value);
        } else {
            final boolean list = listQ();
            if (list) {
                b.append('{');
            } else {
                head.write(b);
                b.append('[');
            }
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    b.append(", ");
                }
                args[i].write(b);
            }
            b.append(list ? '}' : ']');
        }
    }
}
