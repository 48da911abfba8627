/*
 * Stand-in for the host's Java link (com.wolfram.jlink): a link whose far end is itself. A value
 * put on it comes back as the Expr the kernel would get: arrays as lists, numbers, strings,
 * booleans, null as Null.
 */
package com.wolfram.jlink;

import java.lang.reflect.Array;

public class LoopbackLink {

    /**
     * Holds one expression, which the next put replaces, whereas J/Link's loopback link, an
     * interface there, keeps everything put on it in order.
     */
    private Expr expr;

    public void put(Object obj) throws MathLinkException {
        expr = toExpr(obj);
    }

    public Expr getExpr() throws MathLinkException {
        if (expr == null) {
            throw new MathLinkException("nothing on the link");
        }
        final Expr e = expr;
        expr = null;
        return e;
    }

    public void close() {
        expr = null;
    }

    private static Expr toExpr(Object obj) throws MathLinkException {
        if (obj == null) {
            return Expr.SYM_NULL;
        }
        if (obj instanceof Expr) {
            return (Expr) obj;
        }
        if (obj instanceof String) {
            return new Expr((String) obj);
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj) ? Expr.SYM_TRUE : Expr.SYM_FALSE;
        }
        if (obj instanceof Double || obj instanceof Float || obj instanceof java.math.BigDecimal) {
            return new Expr(((Number) obj).doubleValue());
        }
        if (obj instanceof Number) {
            return new Expr(((Number) obj).longValue());
        }
        if (obj.getClass().isArray()) {
            final Expr[] parts = new Expr[Array.getLength(obj)];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = toExpr(Array.get(obj, i));
            }
            return new Expr(Expr.SYM_LIST, parts);
        }
        throw new MathLinkException("no Expr form for " + obj.getClass().getName());
    }
}
