/*
 * Builds an Expr tree from a list of Token objects by recursive descent, with one Parser holding
 * the token list and a cursor, mPosition, that every parse method reads and advances. Precedence
 * runs from parseExpression through parseSequence, parseSum, parseTerm, parseProduct, parsePostfix
 * and parseUnaryPrefix down to parseAtom, and each level loops over its own token kinds, folding
 * the left result into a CallNode or OpNode. Most nodes record the token index where they begin,
 * so errors and later evaluation can point back into the input. Static helpers map tokens to
 * DecimalUnaryOp objects, evaluate one-argument functions directly, and compute exact SurdSum forms for
 * angle units and roots.
 */
package app.calc.ops;

import algebra.Rational;
import algebra.SurdSum;
import app.calc.CalcEngine;
import app.calc.TokenCodes;
import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Recursive-descent parser that turns a {@link Token} list into an {@link Expr} tree. */
public final class Parser {
  /**
   * The list is stored as given, not copied; mPosition is the index of the next unread token, and
   * reaching mTokens.size() means the input is used up.
   */
  public final List mTokens;
  public int mPosition;

  public static final BigDecimal ANGLE_TOLERANCE = new BigDecimal("1E-5");
  public static final BigDecimal SMALL_TOLERANCE = new BigDecimal("1E-10");
  public static final BigDecimal TINY_TOLERANCE = new BigDecimal("1E-14");
  /**
   * Shared instances passed as the trailing argument of several CallNode constructions, so those
   * nodes reuse one object instead of allocating a new one.
   */
  public static final UnaryOp PLUS_OP = new UnaryOp(0);
  public static final UnaryOp NO_OP = new UnaryOp(11);

  /**
   * Parsing starts at position 0 of the given list, so a sublist parser counts its positions from
   * the start of that sublist.
   */
  public Parser(List tokens) {
    mTokens = tokens;
  }

  /** Computes the arccotangent of {@code value} in the current angle unit. */
  public static BigDecimal acot(BigDecimal value, CalcEngine engine)
      throws CalcException {
    // Zero has no reciprocal, so the result is taken directly as 90 degrees converted into the
    // current angle unit.
    if (value.signum() == 0) {
      return BigDecimalMath.convertAngle(new BigDecimal("90"), 0, engine.settings.angleUnit);
    } else {
      // The arccotangent is computed as the arctangent of 1/value; for value 1 this is atan(1),
      // i.e. 45 degrees, before conversion by fromRadians into the current unit.
      BigDecimal reciprocal = BigDecimalMath.divide(BigDecimal.ONE, value);
      int drgIndex = engine.settings.angleUnit;
      BigDecimal result = BigDecimalMath.fromRadians(BigDecimalMath.atan(reciprocal), drgIndex);
      // For negative input atan(1/value) is negative, so 180 degrees in the current unit are
      // added; value -1 gives -45 + 180 = 135 degrees.
      if (value.signum() < 0) {
        return BigDecimalMath.add(
            result,
            BigDecimalMath.convertAngle(new BigDecimal("180"), 0, engine.settings.angleUnit));
      }
      return result;
    }
  }

  /** Returns an exact form of {@code value} if it is an integer, otherwise null. */
  public static SurdSum toExactNumber(BigDecimal value) {
    // Non-integer values yield null, so callers keep only the decimal result.
    if (BigDecimalMath.isInteger(value)) {
      return SurdSum.ofRational(Rational.fromDecimal(value));
    } else {
      return null;
    }
  }

  /** Applies a postfix operator or a one-argument function to {@code arg}. */
  public static BigDecimal evaluateFunction(Token function, BigDecimal arg, CalcEngine engine)
      throws CalcException {
    // Kind 17 tokens go through the postfix mapping in operatorFor and kind 21 through
    // functionFor; any other kind fails with a negative position, which parseNumber treats as not
    // yet set.
    if (function.kind == 17) {
      return operatorFor(function).apply(arg, engine);
    } else if (function.kind == 21) {
      return functionFor(function).apply(arg, engine);
    } else {
      throw CalcException.syntaxError(-1);
    }
  }

  /** Parses a complete token list. */
  public static Expr parse(List tokens) throws CalcException {
    // Empty input fails at position 0 before any Parser is built.
    if (tokens.isEmpty()) {
      throw CalcException.syntaxError(0);
    }
    return new Parser(tokens).parseExpression();
  }

  /**
   * Splits the tokens at each kind-15 separator and parses every segment with its own Parser. The
   * loop runs to tokens.size() inclusive so the final segment is flushed too. An empty segment,
   * from a leading, trailing or doubled separator or an empty list, throws at that index. Each
   * result is wrapped with its start offset because the sub-parser counts from zero; for tokens
   * [a, sep, b] the segments start at 0 and 2.
   */
  public static ArrayList splitArguments(ArrayList tokens) throws CalcException {
    ArrayList result = new ArrayList();
    int start = 0;
    for (int position = 0; position <= tokens.size(); position++) {
      if (position == tokens.size() || ((Token) tokens.get(position)).kind == 15) {
        if (position == start) {
          throw CalcException.syntaxError(position);
        }
        List subList = tokens.subList(start, position);
        Expr argExpr = new Parser(subList).parseExpression();
        result.add(new PositionShiftExpr(argExpr, start));
        start = position + 1;
      }
    }
    return result;
  }

  /**
   * Joins the text of every token in order, with no separators.
   */
  public static String tokensToString(ArrayList tokens) {
    StringBuilder builder = new StringBuilder();
    for (Object o : tokens) {
      Token tok = (Token) o;
      builder.append(tok.text);
    }
    return builder.toString().replace("−", "−");
  }

  /**
   * Returns an exact rational root candidate for {@code value} if raising it to the integer
   * {@code exponent} gives {@code base} exactly.
   *
   * @return the exact result, or null if not representable
   */
  public static SurdSum exactRoot(BigDecimal value, SurdSum base, SurdSum exponent) {
    // Only rational base and exponent with an integer exponent are tried; anything else returns
    // null.
    if (base.isRational()
        && exponent.isRational()
        && exponent.constantTerm().denominator.equals(BigInteger.ONE)) {
      // The decimal value is turned into a nearby rational with Rational.approximate, and the
      // candidate is accepted only if raising it to the exponent gives the base exactly: value
      // 0.5, base 1/8, exponent 3 gives 1/2, and (1/2)^3 = 1/8 matches, so 1/2 is returned.
      SurdSum rootBase =
          SurdSum.ofRational(Rational.approximate(value, 1000L, SurdSum.epsilon));
      if (rootBase != null) {
        SurdSum powered =
            SurdSum.powInt(rootBase, exponent.constantTerm().numerator.intValue());
        if (powered != null
            && powered.isRational()
            && powered.constantTerm().equals(base.constantTerm())) {
          return rootBase;
        }
      }
    }
    return null;
  }

  /**
   * Matches by identity against both Token.listFunctions and Token.distributions; a token equal by
   * value but a different instance does not match.
   */
  public static boolean isPrefixOperator(Token token) {
    for (Token prefix : Token.listFunctions) {
      if (prefix == token) {
        return true;
      }
    }
    for (Token suffix : Token.distributions) {
      if (suffix == token) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tokens are compared by identity; any token not listed falls through to the last branch, so
   * unlike functionFor this never throws.
   */
  public static DecimalUnaryOp operatorFor(Token token) {
    if (token == Token.square) {
      return new UnaryOp(22);
    } else if (token == Token.cube) {
      return new ArithOp(3);
    } else if (token == Token.reciprocal) {
      return new ArithOp(12);
    } else if (token == Token.factorial) {
      return new ArithOp(23);
    } else if (token == Token.percent) {
      return new OperatorSet(2);
    } else if (token == Token.degreeSign) {
      return new OperatorSet(13);
    } else if (token == Token.superR) {
      return new OperatorSet(20);
    } else {
      return new OperatorSet(21);
    }
  }

  /**
   * Tokens are compared by identity; an unlisted token throws a syntax error with a negative
   * position, which parseAtom relies on to reject unknown one-argument functions.
   */
  public static DecimalUnaryOp functionFor(Token token) throws CalcException {
    if (token == Token.sin) {
      return new UnaryOp(1);
    } else if (token == Token.cos) {
      return new UnaryOp(13);
    } else if (token == Token.tan) {
      return new UnaryOp(18);
    } else if (token == Token.asin) {
      return new UnaryOp(19);
    } else if (token == Token.acos) {
      return new UnaryOp(20);
    } else if (token == Token.atan) {
      return new UnaryOp(21);
    } else if (token == Token.sinh) {
      return new UnaryOp(23);
    } else if (token == Token.cosh) {
      return new UnaryOp(24);
    } else if (token == Token.tanh) {
      return new UnaryOp(25);
    } else if (token == Token.asinh) {
      return new UnaryOp(26);
    } else if (token == Token.acosh) {
      return new UnaryOp(2);
    } else if (token == Token.atanh) {
      return new UnaryOp(3);
    } else if (token == Token.log) {
      return new UnaryOp(4);
    } else if (token == Token.ln) {
      return new UnaryOp(5);
    } else if (token == Token.pow10) {
      return new UnaryOp(6);
    } else if (token == Token.expE) {
      return new UnaryOp(7);
    } else if (token == Token.sqrt) {
      return new UnaryOp(8);
    } else if (token == Token.cbrt) {
      return new UnaryOp(9);
    } else if (token == Token.abs) {
      return new UnaryOp(10);
    } else if (token == Token.rnd) {
      return new UnaryOp(12);
    } else if (token == Token.ceil) {
      return new UnaryOp(14);
    } else if (token == Token.floor) {
      return new UnaryOp(15);
    } else if (token == Token.cot) {
      return new UnaryOp(16);
    } else if (token == Token.acot) {
      return new UnaryOp(17);
    } else {
      throw CalcException.syntaxError(-1);
    }
  }

  /**
   * Converts between degree (0), radian (1), and gradian (2) units.
   *
   * @return the converted value, or null if {@code value} has no exact form in the target unit
   */
  public static SurdSum convertAngleUnit(SurdSum value, int from, int to) {
    // Identical units return the same object without any conversion.
    if (from == to) {
      return value;
    } else if (from == 1) {
      // A radian value has an exact form only when it contains pi; its rational coefficient is
      // scaled, so a coefficient of 1/2 gives 90 degrees or 100 gradians.
      if (value.hasPi) {
        Rational factor = Rational.fromLong(to == 0 ? 180L : 200L); // radian to degree or grad
        return SurdSum.ofRational(value.constantTerm().multiply(factor));
      } else {
        // Radian values without pi have no exact degree or gradian form.
        return null;
      }
    } else if (value.isRational()) {
      // Degrees or gradians become a multiple of pi by dividing by 180 or 200; 90 degrees gives
      // 1/2 times pi.
      if (to == 1) {
        return SurdSum.piTimes(
            value.constantTerm().divide(Rational.fromLong(from == 0 ? 180L : 200L)));
      } else {
        // Between degrees and gradians the factor is 10/9 from degrees and 9/10 from gradians, so
        // 90 degrees becomes 100 gradians and back.
        Rational constant = value.constantTerm();
        return SurdSum.ofRational(
            constant.multiply(
                Rational.ofReduced(
                    from == 0 ? BigInteger.valueOf(10L) : BigInteger.valueOf(9L),
                    from == 0 ? BigInteger.valueOf(9L) : BigInteger.valueOf(10L))));
      }
    } else {
      // Non-rational values that are not radians get no exact conversion.
      return null;
    }
  }

  /**
   * Reads kind-1 digit and kind-2 dot tokens into a decimal string, then an optional kind-3
   * exponent part, and returns a number node holding the normalized decimal and, when possible, an
   * exact rational.
   */
  public final StatFunctionExpr parseNumber() throws CalcException {
    int nodeIndex = mPosition;
    StringBuilder mantissa = new StringBuilder();
    boolean hasDot = false;
    boolean hasDigits = false;
    while (true) {
      if (isNext(1)) {
        Token digit = (Token) mTokens.get(mPosition++);
        mantissa.append(digit.text);
        hasDigits = true;
      } else if (isNext(2)) {
        mPosition++;
        if (hasDot) {
          // A second dot is reported at the index of that dot, one before the advanced cursor.
          throw CalcException.syntaxError(mPosition - 1);
        }
        mantissa.append('.');
        hasDot = true;
      } else {
        break;
      }
    }
    // A dot with no digits becomes ".0" so BigDecimal can parse it.
    if (!hasDigits && mantissa.length() > 0) {
      mantissa.append('0');
    }
    // An empty mantissa becomes "1", so an exponent marker with no leading digits means a power of
    // ten: marker then digits 2 gives "1E2", which is 100.
    if (mantissa.length() == 0) {
      mantissa.append('1');
    }
    if (isNext(3)) {
      mPosition++;
      boolean negative = false;
      // Either kind 11 or kind 5 right after the marker counts as a minus sign for the exponent,
      // so these tokens are consumed here rather than by the operator loops.
      if (isNext(11) || isNext(5)) {
        mPosition++;
        negative = true;
      }
      StringBuilder subdigits = new StringBuilder();
      while (isNext(1)) {
        Token digit = (Token) mTokens.get(mPosition++);
        subdigits.append(digit.text);
      }
      // An exponent marker must be followed by at least one digit; the error points at the token
      // after the marker and sign.
      if (subdigits.length() == 0) {
        throw CalcException.syntaxError(mPosition);
      }
      mantissa.append('E');
      mantissa.append(negative ? "-" : "");
      mantissa.append(subdigits);
    }
    BigDecimal exponent;
    try {
      exponent = BigDecimalMath.normalize(new BigDecimal(mantissa.toString()));
    } catch (CalcException e) {
      // Errors without a position are tagged with the index where the number began.
      if (e.position < 0) {
        e.position = nodeIndex;
      }
      throw e;
    }
    // The exact rational is built only when no dot was read; "12E3" gets the exact value 12000,
    // while "1.5" keeps only its decimal.
    SurdSum shadow =
        hasDot
            ? null
            : SurdSum.ofRational(Rational.fromDecimal(new BigDecimal(mantissa.toString())));
    return new StatFunctionExpr(nodeIndex, exponent, shadow, 0);
  }

  /**
   * Wraps the operand in one OpNode for each trailing kind-31 or kind-37 token, nesting left to
   * right so the first suffix sits innermost.
   */
  public final Expr parsePostfix() throws CalcException {
    Expr expr = parseUnaryPrefix();
    while (isNext(31) || isNext(37)) {
      int nodeIndex = mPosition;
      mPosition++;
      Token token = (Token) mTokens.get(nodeIndex);
      if (token.kind == 37) {
        expr = new OpNode(nodeIndex, new UnaryOp(0, token), expr, null);
      } else {
        expr = new OpNode(nodeIndex, new UnaryOp(1, token), expr, null);
      }
    }
    return expr;
  }

  public final Expr parseUnaryPrefix() throws CalcException {
    // A kind-11 token recurses into itself, so repeated signs nest one OpNode per token.
    if (isNext(11)) {
      int nodeIndex = mPosition++;
      Expr operand = parseUnaryPrefix();
      return new OpNode(nodeIndex, new ArithOp(10), operand, new ArithOp(11));
    }
    Expr expr = parseAtom();
    // Kind-20 chains combine up to three atoms: "a op b" makes one CallNode, while "a op b op c"
    // first joins b and c into rightNode and then joins a with it, so grouping is from the right.
    // A fourth segment throws.
    if (isNext(20)) {
      int nodeIndex = mPosition;
      mPosition++;
      Expr left = parseAtom();
      if (!isNext(20)) {
        return new CallNode(nodeIndex, new ArithOp(14), expr, left, Parser.PLUS_OP);
      } else {
        int rightIndex = mPosition++;
        Expr right = parseAtom();
        CallNode rightNode =
            new CallNode(rightIndex, new ArithOp(13), left, right, Parser.PLUS_OP);
        CallNode node =
            new CallNode(nodeIndex, new ArithOp(24), expr, rightNode, new ArithOp(25));
        if (isNext(20)) {
          throw CalcException.syntaxError(mPosition);
        }
        return node;
      }
    } else {
      return expr;
    }
  }

  /**
   * Lowest binary level: kinds 4 and 5 fold left to right over parseSum operands, each kind
   * building a CallNode with its own pair of operations.
   */
  public final Expr parseSequence() throws CalcException {
    Expr expr = parseSum();
    while (isNext(4) || isNext(5)) {
      int nodeIndex = mPosition;
      boolean phase = ((Token) mTokens.get(mPosition++)).kind == 4;
      Expr argLeft = parseSum();
      if (!phase) {
        expr = new CallNode(nodeIndex, new UnaryOp(29), expr, argLeft, new ArithOp(0));
      } else {
        expr = new CallNode(nodeIndex, new UnaryOp(27), expr, argLeft, new UnaryOp(28));
      }
    }
    return expr;
  }

  /**
   * Kinds 9 and 10 fold left over parseProduct operands, so "a op b op c" becomes ((a op b) op c).
   */
  public final Expr parseTerm() throws CalcException {
    Expr expr = parseProduct();
    while (isNext(9) || isNext(10)) {
      int nodeIndex = mPosition;
      boolean inverse = ((Token) mTokens.get(mPosition++)).kind == 9;
      Expr right = parseProduct();
      expr =
          inverse
              ? new CallNode(nodeIndex, new ArithOp(5), expr, right, new ArithOp(7))
              : new CallNode(nodeIndex, new ArithOp(6), expr, right, new ArithOp(8));
    }
    return expr;
  }

  /**
   * Parses one primary item chosen by TokenCodes.codeIndex of its kind, then loops to attach any
   * trailing postfix forms.
   */
  public final Expr parseAtom() throws CalcException {
    Token token = peek();
    if (token == null) {
      // Running out of tokens where an operand is needed fails at mPosition, which then equals the
      // list size.
      throw CalcException.syntaxError(mPosition);
    }
    int kind = token.kind;
    int nodeIndex = mPosition;
    int code = TokenCodes.codeIndex(kind);
    Expr expr;
    switch (code) {
      case 0:
      case 1:
      case 2:
        expr = parseNumber();
        break;
      case 10:
        expr = parseUnaryPrefix();
        break;
      case 11:
        mPosition++;
        // A parenthesized group; consumeClosing lets the closer be left off at the end of input.
        expr = parseSequence();
        consumeClosing();
        break;
      case 20:
        {
          mPosition++;
          Token function = (Token) mTokens.get(nodeIndex);
          // These tokens are accepted only as the first token, in parseExpression, so reaching
          // them here is a syntax error.
          if (function == Token.pol || function == Token.rec) {
            // only allowed at the start of a whole expression
            throw CalcException.syntaxError(nodeIndex);
          }
          if (function == Token.integral
              || function == Token.derivative
              || function == Token.sumFn
              || function == Token.prodFn
              || function == Token.limit
              || isPrefixOperator(function)) {
            // Arguments are separated by kind-14 tokens and each is a full sequence.
            ArrayList args = new ArrayList();
            args.add(parseSequence());
            while (isNext(14)) {
              mPosition++;
              args.add(parseSequence());
            }
            consumeClosing();
            if (isPrefixOperator(function)) {
              expr = new StatFunctionExpr(nodeIndex, args, function, 1);
            } else {
              // Arity limits work out as integral 3 to 4, derivative 2 to 3, sum and product
              // exactly 3, and limit exactly 2; the first argument becomes the body and the rest
              // are passed as a subList view.
              int min = function != Token.derivative && function != Token.limit ? 3 : 2;
              int max =
                  function == Token.integral ? 4 : (function == Token.derivative ? 3 : min);
              if (args.size() < min || args.size() > max) {
                throw CalcException.syntaxError(mPosition);
              }
              Expr first = (Expr) args.get(0);
              expr = new CallNode(nodeIndex, args.subList(1, args.size()), function, first);
            }
          } else {
            // One-argument functions, except that log may take a second argument after kind 14 and
            // the three two-argument tokens require one through expect.
            Expr left = parseSequence();
            Expr right = null;
            if (function == Token.log && isNext(14)) {
              mPosition++;
              right = parseSequence();
            } else if (function == Token.randInt
                || function == Token.gcd
                || function == Token.lcm) {
              expect(14);
              right = parseSequence();
            }
            consumeClosing();
            if (right != null) {
              // log and randInt nodes get no inverse operation; the two invertible forms
              // get one.
              if (function == Token.log) {
                expr = new CallNode(nodeIndex, new OperatorSet(10), left, right, null);
              } else if (function == Token.randInt) {
                expr = new CallNode(nodeIndex, new OperatorSet(11), left, right, null);
              } else if (function == Token.gcd) {
                expr =
                    new CallNode(
                        nodeIndex, new OperatorSet(12), left, right, new OperatorSet(14));
              } else {
                expr =
                    new CallNode(
                        nodeIndex, new OperatorSet(15), left, right, new OperatorSet(16));
              }
            } else {
              // functionFor throws here for any token it does not list, which is how unknown
              // one-argument functions are rejected before an inverse is chosen.
              DecimalUnaryOp op = functionFor(function);
              IntervalUnaryOp inverse = null;
              if (function == Token.sqrt) {
                inverse = new OperatorSet(17);
              } else if (function == Token.cbrt) {
                inverse = new OperatorSet(18);
              } else if (function == Token.abs) {
                inverse = new OperatorSet(19);
              } else if (function == Token.ceil
                  || function == Token.floor
                  || function == Token.pow10
                  || function == Token.log) {
                // If building the inverse fails, inverse stays null and the node is still created.
                try {
                  inverse = new BitmapHolder(2, functionFor(function));
                } catch (CalcException e) {
                  // leave the node without an inverse
                }
              } else if (function == Token.sin
                  || function == Token.cos
                  || function == Token.tan
                  || function == Token.cot) {
                inverse = new UnaryOp(2, function);
              } else if (function == Token.asin
                  || function == Token.acos
                  || function == Token.atan
                  || function == Token.acot) {
                inverse = new UnaryOp(3, function);
              }
              expr = new OpNode(nodeIndex, op, left, inverse);
            }
          }
          break;
        }
      case 21:
        mPosition++;
        // Only pi gets an exact form, one times pi; euler and other constants carry just a
        // decimal, the latter from token.scale.
        if (token == Token.pi) {
          expr =
              new StatFunctionExpr(
                  nodeIndex, BigDecimalMath.piShort, SurdSum.piTimes(Rational.ONE), 0);
        } else {
          expr =
              new StatFunctionExpr(
                  nodeIndex, token == Token.euler ? BigDecimalMath.eShort : token.scale, null, 0);
        }
        break;
      case 22:
        {
          mPosition++;
          // The variable is named by the first character of the token text.
          char name = token.text.charAt(0);
          expr = new CharVariableExpr(nodeIndex, name);
          break;
        }
      case 23:
      case 24:
        mPosition++;
        expr = new BooleanConstantExpr(nodeIndex, kind == 25);
        break;
      case 25:
        mPosition++;
        expr = new RandomExpr(nodeIndex);
        break;
      case 27:
        {
          // Brace templates: the first slot is parsed, further slots follow kind-29 separators,
          // and kind 30 ends the template.
          mPosition++;
          Token function = (Token) mTokens.get(nodeIndex);
          Expr arg = parseSequence();
          if (function != Token.integralBrace
              && function != Token.derivativeBrace
              && function != Token.sumBrace
              && function != Token.prodBrace
              && function != Token.limitBrace) {
            if (function == Token.braceOpen
                || function == Token.xRootBrace
                || function == Token.logBrace
                || function == Token.braceOpenAlt) {
              expect(29);
              Expr left = parseSequence();
              // braceOpenAlt has three slots; the second and third are joined first and the result
              // is then joined with the first.
              if (function == Token.braceOpenAlt) {
                expect(29);
                Expr right = parseSequence();
                expect(30);
                CallNode rightNode =
                    new CallNode(nodeIndex, new ArithOp(28), left, right, Parser.PLUS_OP);
                expr =
                    new CallNode(nodeIndex, new ArithOp(24), arg, rightNode, new ArithOp(25));
              } else {
                expect(30);
                if (function == Token.braceOpen) {
                  expr = new CallNode(nodeIndex, new ArithOp(29), arg, left, Parser.PLUS_OP);
                } else if (function == Token.xRootBrace) {
                  expr =
                      new CallNode(
                          nodeIndex, new OperatorSet(8), arg, left, new OperatorSet(9));
                } else {
                  expr =
                      new CallNode(
                          nodeIndex, new OperatorSet(0), arg, left, new OperatorSet(1));
                }
              }
            } else {
              // Single-slot templates; any brace token not handled above is rejected at its own
              // index.
              expect(30);
              if (function == Token.sqrtBrace) {
                expr = new OpNode(nodeIndex, new OperatorSet(3), arg, new OperatorSet(4));
              } else if (function == Token.pow10Brace) {
                expr = new OpNode(nodeIndex, new OperatorSet(5), arg, new OperatorSet(6));
              } else if (function == Token.expEBrace) {
                expr = new OpNode(nodeIndex, new OperatorSet(7), arg, null);
              } else {
                throw CalcException.syntaxError(nodeIndex);
              }
            }
          } else {
            ArrayList args = new ArrayList();
            // Reads getSlotCount() - 1 extra slots after the first, then maps the brace token to
            // the same token case 20 uses so both syntaxes build the same CallNode shape; the slot
            // count fixes the arity, so no min or max check is made.
            int i = 1;
            while (i < function.getSlotCount()) {
              expect(29);
              args.add(parseSequence());
              i++;
            }
            expect(30);
            Token tok =
                function == Token.integralBrace
                    ? Token.integral
                    : (function == Token.derivativeBrace
                        ? Token.derivative
                        : (function == Token.sumBrace
                            ? Token.sumFn
                            : (function == Token.prodBrace ? Token.prodFn : Token.limit)));
            expr = new CallNode(nodeIndex, args, tok, arg);
          }
          break;
        }
      case 35:
        mPosition++;
        expr = new NamedConstantExpr(nodeIndex, token);
        break;
      default:
        throw CalcException.syntaxError(mPosition);
    }
    // Trailing forms after the atom are applied repeatedly, so several postfix operators nest in
    // order of appearance.
    while (true) {
      Token opToken = peek();
      if (opToken == null) {
        return expr;
      }
      int opKind = opToken.kind;
      int opIndex = mPosition;
      // Kind-17 postfix operators get their operation from operatorFor plus a per-token ArithOp
      // tag as the node's second operation.
      if (opKind == 17) {
        mPosition = opIndex + 1;
        DecimalUnaryOp op = operatorFor(opToken);
        ArithOp opNodeTag =
            opToken == Token.square
                ? new ArithOp(15)
                : (opToken == Token.cube
                    ? new ArithOp(16)
                    : (opToken == Token.reciprocal
                        ? new ArithOp(17)
                        : (opToken == Token.factorial
                            ? new ArithOp(18)
                            : (opToken == Token.percent
                                ? new ArithOp(19)
                                : (opToken == Token.degreeSign
                                    ? new ArithOp(20)
                                    : (opToken == Token.superR
                                        ? new ArithOp(21)
                                        : new ArithOp(22)))))));
        expr = new OpNode(opIndex, op, expr, opNodeTag);
      } else if (opKind == 18 || opKind == 19) {
        mPosition = opIndex + 1;
        Expr low = parseSequence();
        consumeClosing();
        if (opKind == 18) {
          expr = new CallNode(opIndex, new ArithOp(26), expr, low, new ArithOp(27));
        } else {
          expr = new CallNode(opIndex, new OperatorSet(8), expr, low, new OperatorSet(9));
        }
      } else if (opToken == Token.powerBrace) {
        // Builds the same node as kind 18 but requires a kind-30 terminator.
        mPosition = opIndex + 1;
        Expr low = parseSequence();
        expect(30);
        expr = new CallNode(opIndex, new ArithOp(26), expr, low, new ArithOp(27));
      } else if (opKind == 27) {
        mPosition = opIndex + 1;
        // sexagesimal parts: the following numbers are divided by 60, then by 3600
        BigDecimal[] divisors = {new BigDecimal("60"), new BigDecimal("3600")};
        int k = 0;
        // Up to two number-and-marker pairs follow; for 1 M 30 M 15 M the extra parts are 30 over
        // 60, 0.5, and 15 over 3600, about 0.00417. A number without its trailing marker fails in
        // expect.
        while (k < 2 && (isNext(1) || isNext(2))) {
          StatFunctionExpr timeStr = parseNumber();
          expect(27);
          BigDecimal divisor = divisors[k];
          Rational exactDivisor = Rational.fromDecimal(divisor);
          BitmapHolder numFn = new BitmapHolder(0, divisor);
          BitmapHolder denFn = new BitmapHolder(1, exactDivisor);
          OpNode divided = new OpNode(opIndex, numFn, timeStr, denFn);
          CallNode argExpr =
              new CallNode(opIndex, new ArithOp(24), expr, divided, new ArithOp(25));
          expr = argExpr;
          k++;
        }
      } else {
        // Any other token ends the atom and is left for the enclosing level.
        break;
      }
    }
    return expr;
  }

  /**
   * Kinds 6, 7 and 8 fold left over parseTerm operands; kind 8 nodes get null as their last
   * operation.
   */
  public final Expr parseSum() throws CalcException {
    Expr expr = parseTerm();
    while (isNext(6) || isNext(7) || isNext(8)) {
      int nodeIndex = mPosition;
      int kind = ((Token) mTokens.get(mPosition++)).kind;
      Expr right = parseTerm();
      if (kind == 6) {
        expr = new CallNode(nodeIndex, new ArithOp(1), expr, right, Parser.NO_OP);
      } else if (kind == 7) {
        expr = new CallNode(nodeIndex, new ArithOp(2), expr, right, Parser.PLUS_OP);
      } else {
        expr = new CallNode(nodeIndex, new ArithOp(4), expr, right, null);
      }
    }
    return expr;
  }

  public final Expr parseProduct() throws CalcException {
    Expr expr = parsePostfix();
    // Juxtaposition: while the next token reports isFunction, another postfix operand is parsed
    // and joined with no operator token consumed, so nodeIndex is the first token of the right
    // operand.
    while (peek() != null && peek().isFunction()) {
      int nodeIndex = mPosition;
      Expr functionExpr = parsePostfix();
      expr = new CallNode(nodeIndex, new ArithOp(9), expr, functionExpr, Parser.NO_OP);
    }
    return expr;
  }

  public final Expr parseExpression() throws CalcException {
    Expr command;
    // Assignment needs a kind-23 first token, a kind-16 second token and at least one more, so "x
    // =" alone falls to the general branch.
    if (mTokens.size() > 2
        && ((Token) mTokens.get(0)).kind == 23
        && ((Token) mTokens.get(1)).kind == 16) {
      mPosition = 2;
      char variableName = ((Token) mTokens.get(0)).text.charAt(0);
      Expr body = parseSequence();
      command = new VariableAssignExpr(variableName, body);
    } else if (peek() != Token.pol && peek() != Token.rec) {
      command = parseSequence();
    } else {
      // The two solve tokens are accepted only here, as the first token, followed by a sequence, a
      // kind-14 separator, a second sequence and an optional closer.
      int nodeIndex = mPosition;
      mPosition++;
      Token operation = (Token) mTokens.get(nodeIndex);
      Expr name = parseSequence();
      expect(14);
      Expr body = parseSequence();
      consumeClosing();
      command = new PolarConversionExpr(nodeIndex, operation, name, body);
    }
    // Any token left unread, such as an extra closer, is reported at the first unread index.
    if (mPosition < mTokens.size()) {
      throw CalcException.syntaxError(mPosition);
    }
    return command;
  }

  public final Token peek() {
    // Returns null past the end, which every caller uses as the end-of-input test.
    return mPosition < mTokens.size() ? (Token) mTokens.get(mPosition) : null;
  }

  public final void expect(int kind) throws CalcException {
    if (isNext(kind)) {
      mPosition++;
    } else {
      // The error points at the unexpected token, or at the list size when input ran out.
      throw CalcException.syntaxError(mPosition);
    }
  }

  public final void consumeClosing() throws CalcException {
    // A missing closer is tolerated at end of input or just before a kind-29 or kind-30 brace
    // separator, so an unclosed group inside a template slot still parses; any other token throws.
    if (isNext(13)) {
      mPosition++;
      return;
    } else if (mPosition >= mTokens.size() || isNext(29) || isNext(30)) {
      return;
    } else {
      throw CalcException.syntaxError(mPosition);
    }
  }

  public final boolean isNext(int kind) {
    // False past the end of input, so callers can test kinds without a separate bounds check.
    Token token = peek();
    return token != null && token.kind == kind;
  }
}
