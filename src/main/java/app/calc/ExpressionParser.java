/*
 * Evaluates a token list as a signed 32-bit integer expression by recursive descent, with pos as a
 * cursor that every parse method shares and advances. parseBitwise is the lowest level and calls
 * parseSum, which calls parseProduct, which calls parseUnary. parseUnary recurses back into
 * parseBitwise for parenthesised and not/neg operands. Precedence therefore runs from or/xor/xnor
 * (loosest), through and, + and -, * and /, down to prefixes and literals. Arithmetic runs in long
 * and is range-checked after each step, while bitwise results are truncated to int. toRadixString
 * formats a result in the chosen radix.
 */
package app.calc;

import app.calc.math.CalcException;
import app.calc.ops.Token;

import java.util.ArrayList;
import java.util.List;

public final class ExpressionParser {
    /**
     * Radix used for a literal that has no radix letter in front of it.
     */
    public final int defaultRadix;
    /**
     * Value returned for the ans token; the parser only reads it, never sets it.
     */
    public long lastValue;
    public final List<Token> tokens;
    /**
     * Index of the next unread token; each parse method moves it past what it consumes.
     */
    public int pos;

    public ExpressionParser(ArrayList<Token> tokens, int defaultRadix) {
        this.tokens = tokens;
        this.defaultRadix = defaultRadix;
    }

    /**
     * Throws a math error outside the signed 32-bit range, e.g. 2147483648 fails while -2147483648
     * passes.
     */
    public static void checkInt32(long value) throws CalcException {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw CalcException.mathError();
        }
    }

    // Binary output is only produced for values that fit in 16 bits.
    public static String toRadixString(long value, int radix) {
        switch (radix) {
            case 2:
                // Masking to 16 bits prints negatives in two's complement, so -1 prints as sixteen
                // ones.
                if (value >= -32768L && value <= 32767L) {
                    return Long.toBinaryString(value & 0xffffL);
                }
                return null;
            // Octal and hex print the low 32 bits as unsigned, so -1 becomes FFFFFFFF in hex.
            case 8:
                return Long.toOctalString(value & 0xffffffffL);
            case 16:
                return Long.toHexString(value & 0xffffffffL).toUpperCase();
            // Any other radix prints the signed decimal value.
            default:
                return String.valueOf(value);
        }
    }

    /**
     * Returns null past the end of the list, which callers treat as end of input.
     */
    public final Token peek() {
        if (this.pos < this.tokens.size()) {
            return this.tokens.get(this.pos);
        }
        return null;
    }

    public final boolean hasKind(int k) {
        Token x = peek();
        if (x == null || x.kind != k) return false;
        return true;
    }

    /**
     * Folds + and - left to right, so 5 - 3 - 1 is (5 - 3) - 1 = 1; kind 5 marks minus and kind 4
     * plus.
     */
    public final long parseSum() throws CalcException {
        long value = parseProduct();
        while (hasKind(4) || hasKind(5)) {
            int i = this.pos;
            this.pos = i + 1;
            boolean minus = this.tokens.get(i).kind == 5;
            long rhs = parseProduct();
            if (minus) {
                value -= rhs;
            } else {
                value += rhs;
            }
            // Checked after every step, so 2147483647 + 1 fails even if a later term would bring
            // the total back into range.
            checkInt32(value);
        }
        return value;
    }

    public final long parseProduct() throws CalcException {
        long result = parseUnary();
        while (true) {
            if (hasKind(6)) {
                this.pos++;
                result *= parseUnary();
                checkInt32(result);
            } else if (hasKind(7)) {
                this.pos++;
                long divisor = parseUnary();
                // A zero divisor raises a math error instead of letting long division throw
                // ArithmeticException.
                if (divisor == 0) {
                    throw CalcException.mathError();
                }
                // Long division truncates toward zero, so -7 / 2 gives -3; the check below rejects
                // -2147483648 / -1, whose result 2147483648 does not fit.
                result /= divisor;
                checkInt32(result);
            } else {
                return result;
            }
        }
    }

    /**
     * Takes and-chains before or, xor and xnor, so and binds tighter: 1 or 2 and 3 gives 1 | (2 &
     * 3) = 3. Operands are cut to int and the result widened back to long.
     */
    public final long parseBitwise() throws CalcException {
        long result = parseSum();
        while (peek() == Token.and) {
            this.pos++;
            result = (int) parseSum() & (int) result;
        }
        while (true) {
            Token op = peek();
            if (op == Token.or || op == Token.xor || op == Token.xnor) {
                this.pos++;
                // Re-reads the operator just consumed, which is the same token op already held.
                op = this.tokens.get(this.pos - 1);
                long rhs = parseSum();
                // Gathers any and-chain on the right operand before combining it with or, xor or
                // xnor.
                while (peek() == Token.and) {
                    this.pos++;
                    rhs = (int) parseSum() & (int) rhs;
                }
                if (op == Token.or) {
                    result = (int) rhs | (int) result;
                } else if (op == Token.xor) {
                    result = (int) rhs ^ (int) result;
                } else {
                    // xnor is the complement of xor, so 5 xnor 3 gives ~6 = -7.
                    result = ~((int) rhs ^ (int) result);
                }
            } else {
                return result;
            }
        }
    }

    /**
     * Parses one operand: a parenthesised expression, a not or neg prefix, the ans value, or a
     * literal with an optional radix letter. With no token left it is a syntax error at the
     * current position.
     */
    public final long parseUnary() throws CalcException {
        Token token = peek();
        if (token == null) {
            throw CalcException.syntaxError(this.pos);
        }
        if (token != Token.not && token != Token.neg) {
            if (token.kind == 12) {
                this.pos++;
                long value = parseBitwise();
                // A missing closing token is accepted only at end of input, so an unclosed opening
                // at the end still parses, while one followed by more tokens fails.
                if (hasKind(13)) {
                    this.pos++;
                    return value;
                }
                if (this.pos < this.tokens.size()) {
                    throw CalcException.syntaxError(this.pos);
                }
                return value;
            }
            if (token == Token.ans) {
                this.pos++;
                return this.lastValue;
            }
            // An optional radix letter in front of the digits overrides the default radix.
            Token prefix = peek();
            int radix;
            // kind 39 is a radix letter; any letter other than D, H or B selects octal.
            if (prefix.kind == 39) {
                if (prefix == Token.letterD) {
                    radix = 10;
                } else if (prefix == Token.letterH) {
                    radix = 16;
                } else if (prefix == Token.letterB) {
                    radix = 2;
                } else {
                    radix = 8;
                }
                this.pos++;
            } else {
                radix = this.defaultRadix;
            }
            int start = this.pos;
            long value = 0L;
            while (hasKind(1) || hasKind(38)) {
                Token digit = this.tokens.get(this.pos);
                int kind = digit.kind;
                // Digit tokens (kind 1) subtract '0' and letter tokens (kind 38) subtract 55, so
                // 'A' gives 10 and 'F' gives 15. A value not below the radix, like 8 in octal or A
                // in decimal, is a syntax error.
                int digitValue = digit.text.charAt(0);
                if (kind == 1) {
                    digitValue -= 48;
                } else {
                    digitValue -= 55;
                }
                if (digitValue >= radix) {
                    throw CalcException.syntaxError(this.pos);
                }
                // Checking after every digit keeps value small enough that value * 16 + 15 cannot
                // overflow a long.
                value = value * radix + digitValue;
                // Literals may use the full unsigned 32-bit range.
                if (value > 4294967295L) {
                    throw CalcException.mathError();
                }
                this.pos++;
            }
            int end = this.pos;
            // No digits after an optional radix letter means another kind of token stood where an
            // operand was expected.
            if (end == start) {
                throw CalcException.syntaxError(end);
            }
            // Decimal literals must fit signed 32 bits.
            if (radix == 10) {
                checkInt32(value);
                return value;
            }
            if (radix == 2) {
                if (value > 65535L) {
                    throw CalcException.mathError();
                }
                // Binary literals up to 65535 are read as signed 16-bit, so 1111111111111111 gives
                // -1.
                return (short) value;
            }
            // Hex and octal literals are reinterpreted as signed 32-bit, so FFFFFFFF gives -1.
            return (int) value;
        }
        // not and neg take a whole bitwise expression up to an optional closing token, with the
        // same end-of-input rule as parentheses.
        this.pos++;
        long value = parseBitwise();
        if (hasKind(13)) {
            this.pos++;
        } else if (this.pos < this.tokens.size()) {
            throw CalcException.syntaxError(this.pos);
        }
        if (token == Token.not) {
            // not is a 32-bit complement, e.g. not 0 gives -1.
            return ~(int) value;
        }
        long negated = -value;
        // Negating -2147483648 yields 2147483648, which fails this check.
        checkInt32(negated);
        return negated;
    }
}
