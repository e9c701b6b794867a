package com.dorvano.myfuellog2.util;

/**
 * Arithmetic for the calculator.
 */
public class MathUtilities {

    /**
     * Evaluates an expression of decimal numbers (dot as separator, e.g. "12.5", ".5", "5." or
     * "1.0E7" as Double.toString writes them), + - * /, unary signs and brackets, with the usual
     * precedence: "2+3*(4-1)/2" gives 6.5. An empty expression gives 0. A malformed one (a
     * dangling operator, an open bracket, any other character) throws a RuntimeException.
     * Division by zero follows double arithmetic (Infinity or NaN).
     */
    public static double eval(final String str) {
        if (str == null || str.trim().isEmpty()) {
            return 0;
        }
        return new Object() {
            int pos = -1;
            int ch;

            void nextChar() {
                ch = (++pos < str.length()) ? str.charAt(pos) : -1;
            }

            boolean eat(int charToEat) {
                while (ch == ' ') nextChar();
                if (ch == charToEat) {
                    nextChar();
                    return true;
                }
                return false;
            }

            double parse() {
                nextChar();
                double x = parseExpression();
                if (pos < str.length()) throw new RuntimeException("Unexpected: " + (char) ch);
                return x;
            }

            // expression = term | expression `+` term | expression `-` term
            double parseExpression() {
                double x = parseTerm();
                for (;;) {
                    if (eat('+')) x += parseTerm();
                    else if (eat('-')) x -= parseTerm();
                    else return x;
                }
            }

            // term = factor | term `*` factor | term `/` factor
            double parseTerm() {
                double x = parseFactor();
                for (;;) {
                    if (eat('*')) x *= parseFactor();
                    else if (eat('/')) x /= parseFactor();
                    else return x;
                }
            }

            // factor = `+` factor | `-` factor | `(` expression `)` | number
            double parseFactor() {
                if (eat('+')) return parseFactor();
                if (eat('-')) return -parseFactor();

                double x;
                int startPos = this.pos;
                if (eat('(')) {
                    x = parseExpression();
                    if (!eat(')')) throw new RuntimeException("Missing ')'");
                } else if ((ch >= '0' && ch <= '9') || ch == '.') {
                    while ((ch >= '0' && ch <= '9') || ch == '.') nextChar();
                    // exponent as Double.toString writes it, e.g. 1.0E7 or 1.0E-4
                    if (ch == 'E' || ch == 'e') {
                        nextChar();
                        if (ch == '-' || ch == '+') nextChar();
                        while (ch >= '0' && ch <= '9') nextChar();
                    }
                    x = Double.parseDouble(str.substring(startPos, this.pos));
                } else {
                    throw new RuntimeException("Unexpected: " + (ch == -1 ? "end" : String.valueOf((char) ch)));
                }
                return x;
            }
        }.parse();
    }
}
