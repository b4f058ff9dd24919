/*
 * Holds one calculator value, either a complex scalar kept as real and imaginary parts, a matrix
 * or a vector, and also parses a token list into such a value by recursive descent. compile builds
 * a parser instance whose tokens, position and context fields hold the parse state. additive calls
 * term, which calls polar, product, unary and finally primary, so each level binds tighter than
 * its caller. primary loops back into additive for bracketed expressions and function arguments.
 * The static helpers combine values by shape, and their unpositioned errors get the start of the
 * operand being parsed as their position.
 */
package app.calc;

import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import calc.format.RealFormat;
import app.calc.ops.Token;
import app.calc.ops.Parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A value counts as a scalar when matrix and vector are both null, and then real and imag are both
 * set, with imag zero for a plain real; each of the four factory methods fills exactly one shape.
 */
public final class CalcValue {
  public final BigDecimal real;
  public final BigDecimal imag;
  public final BigDecimal[][] matrix;
  public final BigDecimal[] vector;
  /**
   * Parser state, set only on the instance built by compile; value instances leave tokens,
   * position and context unset.
   */
  public List tokens;
  /**
   * Index of the next unread token; every parse method shares it and advances it as it consumes
   * tokens, so the methods must run in the order the grammar calls them.
   */
  public int position;
  /**
   * Its engine supplies the settings, memory, stored matrices and vectors, random source and last
   * result that primary, polar and the postfix functions read.
   */
  public ParseContext context;

  public CalcValue(
      BigDecimal real, BigDecimal imag, BigDecimal[][] matrix, BigDecimal[] vector) {
    this.real = real;
    this.imag = imag;
    this.matrix = matrix;
    this.vector = vector;
  }

  /**
   * Parses the whole token list into one value stored in result.value; outputForm is set only
   * when a kind-33 token ends the list.
   */
  public static CompileResult compile(ArrayList tokens, ParseContext context) throws CalcException {
    // Also keeps tokens.get(end - 1) below from reading past an empty list.
    if (tokens.isEmpty()) throw CalcException.syntaxError(0);
    CompileResult result = new CompileResult();
    int end = tokens.size();
    Token last = (Token) tokens.get(end - 1);
    // A trailing suffix token selects the output mode and is not parsed.
    if (last.kind == 33) {
      // FIRST_MODE_SUFFIX gives 1, and any other kind-33 token gives 2.
      result.outputForm = last == Token.toRect ? 1 : 2;
      end--;
    }
    List body = tokens.subList(0, end);
    // All four value fields are null because this instance is used only as a cursor over the
    // tokens.
    CalcValue parser = new CalcValue(null, null, null, null);
    parser.tokens = body;
    parser.context = context;
    result.value = parser.additive();
    // A token that additive could not consume, such as an extra closing token, is reported at its
    // own index.
    if (parser.position < body.size()) {
      throw CalcException.syntaxError(parser.position);
    }
    return result;
  }

  /**
   * True for complex scalars too, since only the absence of a matrix and a vector is checked.
   */
  public final boolean isScalar() {
    return matrix == null && vector == null;
  }

  /**
   * True for any scalar whose imaginary part is zero, whatever the sign or size of its real part;
   * callers use it to spot plain reals.
   */
  public final boolean isRealScalar() {
    return isScalar() && imag.signum() == 0;
  }

  /**
   * A matrix or vector gives error(), and a scalar with a nonzero imaginary part gives mathError.
   */
  public final BigDecimal realValue() throws CalcException {
    if (!isScalar()) throw error();
    if (imag.signum() != 0) throw CalcException.mathError();
    return real;
  }

  /**
   * Renders a scalar as text; for real 3 and imaginary -1 the result is the formatted 3, a U+2212
   * minus, then "i".
   */
  public final String format(CalcSettings settings, boolean angle) throws CalcException {
    BigDecimal r = real;
    BigDecimal i = imag;
    // Polar form is used only when the value is complex or negative; a non-negative real falls
    // through to plain formatting even with angle set.
    if (angle && (i.signum() != 0 || r.signum() < 0)) {
      return RealFormat.formatNumber(abs().real, settings)
          + "\u2220"
          + RealFormat.formatNumber(argument(settings.angleUnit), settings);
    }
    if (i.signum() == 0) return RealFormat.formatNumber(r, settings);
    String imaginary = RealFormat.formatNumber(i.abs(), settings);
    // A unit coefficient is dropped, so 1i shows as "i" and -1i as a minus sign followed by "i".
    if (imaginary.equals("1")) imaginary = "";
    if (r.signum() == 0) {
      return (i.signum() < 0 ? "\u2212" : "") + imaginary + "i";
    }
    return RealFormat.formatNumber(r, settings)
        + (i.signum() < 0 ? "\u2212" : "+")
        + imaginary
        + "i";
  }

  /**
   * For a scalar it returns the modulus, so 3+4i gives sqrt(9+16) = 5; for a vector it returns the
   * Euclidean length; for a matrix it returns a new matrix.
   */
  public final CalcValue abs() throws CalcException {
    if (isScalar()) {
      return ofReal(
          BigDecimalMath.sqrt(
              BigDecimalMath.add(
                  BigDecimalMath.square(real), BigDecimalMath.square(imag))));
    }
    if (vector != null) {
      BigDecimal sum = BigDecimal.ZERO;
      for (BigDecimal value : vector) {
        sum = sum.add(value.multiply(value));
      }
      // Squares are summed exactly and normalized only once before the root, so (1,2,2) gives
      // sqrt(9) = 3.
      return ofReal(BigDecimalMath.sqrt(BigDecimalMath.normalize(sum)));
    }
    // A matrix is not reduced to a norm; each entry is replaced by its own absolute value.
    BigDecimal[][] result = new BigDecimal[matrix.length][matrix[0].length];
    for (int row = 0; row < result.length; row++) {
      for (int column = 0; column < result[0].length; column++) {
        result[row][column] = matrix[row][column].abs();
      }
    }
    return ofMatrix(result);
  }

  /**
   * Returns the angle of a scalar in the range from minus to plus a half turn, in the given angle
   * unit.
   */
  public final BigDecimal argument(int angleUnit) throws CalcException {
    if (!isScalar()) throw error();
    // Zero has no defined angle, and this case also avoids the division by a zero real part below.
    if (real.signum() == 0 && imag.signum() == 0) return BigDecimal.ZERO;
    // The real part is zero here, so atan(imag/real) cannot be used; a quarter turn of 90 is
    // converted instead, signed by the imaginary part.
    if (real.signum() == 0) {
      return BigDecimalMath.convertAngle(
          new BigDecimal(imag.signum() > 0 ? "90" : "-90"), 0, angleUnit);
    }
    BigDecimal angle =
        BigDecimalMath.fromRadians(BigDecimalMath.atan(BigDecimalMath.divide(imag, real)), angleUnit);
    // atan only covers the right half-plane, so a negative real part needs a half-turn shift; in
    // degree terms -1-i gives 45 - 180 = -135, and -1+0i gives 0 + 180 = 180.
    if (real.signum() < 0) {
      BigDecimal half = BigDecimalMath.convertAngle(new BigDecimal("180"), 0, angleUnit);
      if (imag.signum() < 0) return BigDecimalMath.subtract(angle, half);
      return BigDecimalMath.add(angle, half);
    }
    return angle;
  }

  /**
   * The row arrays themselves are added, so the list shares them with source.
   */
  public static ArrayList toList(BigDecimal[][] source) {
    ArrayList rows = new ArrayList();
    for (BigDecimal[] row : source) rows.add(row);
    return rows;
  }

  /**
   * Left-associative addition and subtraction of terms, so a-b-c is (a-b)-c.
   */
  public final CalcValue additive() throws CalcException {
    CalcValue result = term();
    while (matches(4) || matches(5)) {
      boolean subtract = ((Token) tokens.get(position++)).kind == 5;
      // Errors from the right operand that carry no position yet are pinned to that operand's
      // first token.
      int start = position;
      try {
        result = addOrSubtract(result, term(), subtract);
      } catch (CalcException exception) {
        if (exception.position < 0) exception.position = start;
        throw exception;
      }
    }
    return result;
  }

  /**
   * Left-associative products: kind 6 multiplies, kind 7 divides and kind 35 takes a dot product.
   */
  public final CalcValue term() throws CalcException {
    CalcValue result = polar();
    while (matches(6) || matches(7) || matches(35)) {
      int operation = ((Token) tokens.get(position++)).kind;
      CalcValue right = polar();
      if (operation == 6) result = multiply(result, right);
      else if (operation == 7) result = divide(result, right);
      else if (result.vector != null
          && right.vector != null
          && result.vector.length == right.vector.length) {
        // Kind 35 needs two vectors of equal length; (1,2,3) and (4,5,6) give 4+10+18 = 32 as a
        // real.
        BigDecimal sum = BigDecimal.ZERO;
        for (int index = 0; index < result.vector.length; index++) {
          sum = sum.add(result.vector[index].multiply(right.vector[index]));
        }
        result = ofReal(BigDecimalMath.normalize(sum));
      } else {
        // Kind 35 with any other pair of shapes ends the parse with error().
        throw error();
      }
    }
    return result;
  }

  // Builds a complex number from a magnitude and an angle.
  public final CalcValue polar() throws CalcException {
    // The magnitude becomes the real part times the cosine and the imaginary part times the sine,
    // and the settings angle unit is passed to the trigonometric helpers.
    CalcValue result = product();
    if (matches(32)) {
      position++;
      CalcValue angleValue = product();
      // Both sides must be real scalars, so a complex or aggregate magnitude or angle stops here.
      BigDecimal magnitude = result.realValue();
      BigDecimal angle = angleValue.realValue();
      int unit = context.engine.settings.angleUnit;
      result =
          ofComplex(
              BigDecimalMath.multiply(magnitude, BigDecimalMath.cos(angle, unit)),
              BigDecimalMath.normalize(
                  magnitude.multiply(
                      BigDecimalMath.normalize(
                          BigDecimalMath.sinTurns(BigDecimalMath.toTurns(angle, unit))))));
    }
    return result;
  }

  /**
   * Handles prefix negation and the kind-20 fraction separator; everything else is delegated to
   * primary.
   */
  public final CalcValue unary() throws CalcException {
    // Negation recurses, so a chain of negation tokens cancels in pairs, and each shape is negated
    // element by element.
    if (matches(11)) {
      position++;
      CalcValue value = unary();
      if (value.vector != null) {
        BigDecimal[] result = new BigDecimal[value.vector.length];
        for (int index = 0; index < result.length; index++) {
          result[index] = value.vector[index].negate();
        }
        return ofVector(result);
      }
      if (value.matrix != null) {
        BigDecimal[][] result = new BigDecimal[value.matrix.length][value.matrix[0].length];
        for (int row = 0; row < result.length; row++) {
          for (int column = 0; column < result[0].length; column++) {
            result[row][column] = value.matrix[row][column].negate();
          }
        }
        return ofMatrix(result);
      }
      return ofComplex(value.real.negate(), value.imag.negate());
    }
    CalcValue result = primary();
    // One separator gives a/b; a second gives the mixed number a + b/c, so 2, 1 and 4 give 2.25.
    if (matches(20)) {
      position++;
      CalcValue numerator = primary();
      if (matches(20)) {
        position++;
        CalcValue denominatorLeft = primary();
        CalcValue fraction = divide(numerator, denominatorLeft);
        // A negative whole part, such as a bracketed -2, subtracts the fraction, giving -2 - 1/4 =
        // -2.25 rather than -1.75.
        if (result.isRealScalar() && result.real.signum() < 0) {
          return addOrSubtract(result, fraction, true);
        }
        return addOrSubtract(result, fraction, false);
      }
      result = divide(result, numerator);
    }
    return result;
  }

  /**
   * Reads one operand chosen by the token's code index, then applies any postfix operators in a
   * loop.
   */
  public final CalcValue primary() throws CalcException {
    // Local copies of the parser state, read by the cases below.
    List snapshot = tokens;
    ParseContext clientContext = context;
    Token token = peek();
    // Running out of tokens where an operand is expected is a syntax error at the end position.
    if (token == null) throw CalcException.syntaxError(position);
    String text = token.text;
    int start = position;
    CalcValue result;
    switch (TokenCodes.codeIndex(token.kind)) {
      case 0:
      case 1:
      case 2:
        {
          // Collects the digit tokens (kind 1) and decimal points (kind 2) into one literal string
          // for BigDecimal.
          int numberStart = position;
          boolean hasDigit = false;
          boolean hasDecimal = false;
          StringBuilder number = new StringBuilder();
          while (matches(1) || matches(2)) {
            Token item = (Token) snapshot.get(position++);
            if (item.kind == 2) {
              // A second decimal point is reported at that point's own index, which position - 1
              // gives after the increment.
              if (hasDecimal) throw CalcException.syntaxError(position - 1);
              number.append('.');
              hasDecimal = true;
            } else {
              number.append(item.text);
              hasDigit = true;
            }
          }
          // A lone point becomes ".0", and an empty mantissa becomes "1", so a literal that starts
          // with the exponent marker, as in E3, means 1E3.
          if (!hasDigit && number.length() > 0) number.append('0');
          if (number.length() == 0) number.append('1');
          if (matches(3)) {
            position++;
            boolean negative = false;
            // Either kind 11 or kind 5 makes the exponent negative; digits 1.5, marker, minus and
            // 3 build "1.5E-3".
            if (matches(11) || matches(5)) {
              position++;
              negative = true;
            }
            StringBuilder exponent = new StringBuilder();
            while (matches(1)) exponent.append(((Token) snapshot.get(position++)).text);
            // The exponent marker must be followed by at least one digit.
            if (exponent.length() == 0) throw CalcException.syntaxError(position);
            number.append('E').append(negative ? "-" : "").append(exponent);
          }
          try {
            result = ofReal(BigDecimalMath.normalize(new BigDecimal(number.toString())));
          } catch (CalcException exception) {
            // Normalization failures are reported at the first token of the literal.
            if (exception.position < 0) exception.position = numberStart;
            throw exception;
          }
          break;
        }
      case 10:
        // Code index 10 is handled entirely by unary.
        result = unary();
        break;
      case 11:
        // Skips the opening token; expectEnd accepts a missing closer at the end of the input or
        // before a separator.
        position++;
        result = additive();
        expectEnd();
        break;
      case 20:
        {
          // The function token's index is kept so that any failure while evaluating is reported
          // there.
          int functionStart = position++;
          Token functionToken = (Token) snapshot.get(functionStart);
          CalcValue argument = additive();
          CalcValue range = null;
          // Only LOG accepts a second argument after a kind-14 separator; when present it takes
          // precedence over every other branch.
          if (functionToken == Token.log && matches(14)) {
            position++;
            range = additive();
          }
          expectEnd();
          try {
            if (range != null) {
              result = ofReal(BigDecimalMath.logBase(argument.realValue(), range.realValue()));
            } else if (functionToken == Token.abs) result = argument.abs();
            else if (functionToken == Token.sqrt) result = sqrt(argument);
            else if (functionToken == Token.argument) {
              result =
                  ofReal(argument.argument(clientContext.engine.settings.angleUnit));
            } else if (functionToken == Token.conjugate) {
              // Conjugation is defined only for scalars and flips the sign of the imaginary part.
              if (!argument.isScalar()) throw error();
              result = ofComplex(argument.real, argument.imag.negate());
            } else if (functionToken == Token.det) {
              if (argument.matrix == null) throw error();
              result = ofReal(determinant(argument.matrix));
            } else if (functionToken == Token.trn) {
              result = transpose(argument);
            } else {
              // Every other prefix function takes a real scalar, so complex or aggregate arguments
              // fail in realValue.
              result =
                  ofReal(
                      Parser.evaluateFunction(
                          functionToken,
                          argument.realValue(),
                          clientContext.engine));
            }
          } catch (CalcException exception) {
            if (exception.position < 0) exception.position = functionStart;
            throw exception;
          }
          break;
        }
      case 21:
        position++;
        // The imaginary unit gives 0+1i; other constants without their own branch take their value
        // from the token's scale field.
        if (token == Token.imaginaryUnit) result = ofComplex(BigDecimal.ZERO, BigDecimal.ONE);
        else if (token == Token.euler) result = ofReal(BigDecimalMath.eShort);
        else result = ofReal(token == Token.pi ? BigDecimalMath.piShort : token.scale);
        break;
      case 22:
        {
          position++;
          CalcEngine memoryEngine = clientContext.engine;
          // Memory slots are keyed by the first character of the token text.
          result = ofReal(memoryEngine.memory.getValue(text.charAt(0)));
          break;
        }
      case 23:
        {
          position++;
          CalcEngine engine = clientContext.engine;
          // The last result is reused only when it is a scalar; otherwise the memory's lastValue is
          // read.
          if (engine.lastResult != null && engine.lastResult.isScalar()) {
            result = engine.lastResult;
          } else {
            result = ofReal(engine.memory.lastValue);
          }
          break;
        }
      case 24:
        position++;
        result = ofReal(clientContext.engine.memory.previousValue);
        break;
      case 25:
        position++;
        // nextInt(1000) gives 0 to 999 with scale 3, so 427 becomes 0.427 and the result always
        // lies in 0.000 to 0.999.
        result = ofReal(BigDecimal.valueOf(clientContext.engine.random.nextInt(1000), 3));
        break;
      case 27:
        {
          // Template tokens carry a slot count; each slot after the first follows a kind-29
          // separator, and the whole template ends with kind 30.
          Token functionType = (Token) snapshot.get(position++);
          CalcValue firstArgument = additive();
          CalcValue secondArgument = null;
          CalcValue thirdArgument = null;
          // Slot 1 fills secondArgument, and any later slot overwrites thirdArgument.
          for (int argument = 1; argument < functionType.getSlotCount(); argument++) {
            expect(29);
            if (argument == 1) secondArgument = additive();
            else thirdArgument = additive();
          }
          expect(30);
          if (functionType == Token.braceOpen) result = divide(firstArgument, secondArgument);
          else if (functionType == Token.braceOpenAlt) {
            CalcValue combined = divide(secondArgument, thirdArgument);
            // Same sign rule as the inline mixed fraction in unary: -2 with 1 and 3 gives -2 - 1/3
            // rather than -2 + 1/3.
            if (firstArgument.isRealScalar() && firstArgument.real.signum() < 0) {
              result = addOrSubtract(firstArgument, combined, true);
            } else {
              result = addOrSubtract(firstArgument, combined, false);
            }
          } else if (functionType == Token.sqrtBrace) result = sqrt(firstArgument);
          else if (functionType == Token.xRootBrace) {
            result =
                ofReal(
                    BigDecimalMath.root(firstArgument.realValue(), secondArgument.realValue()));
          } else if (functionType == Token.pow10Brace) {
            result = ofReal(BigDecimalMath.pow10(firstArgument.realValue()));
          } else if (functionType == Token.expEBrace) {
            result = ofReal(BigDecimalMath.exp(firstArgument.realValue()));
          } else if (functionType == Token.logBrace) {
            result =
                ofReal(
                    BigDecimalMath.logBase(firstArgument.realValue(), secondArgument.realValue()));
          } else {
            throw CalcException.syntaxError(position - 1);
          }
          break;
        }
      case 33:
        {
          position++;
          CalcEngine resultEngine = clientContext.engine;
          result = null;
          // Recalled matrices and vectors are copied row by row, so later changes to the result
          // cannot alter the engine's stored arrays.
          if (token == Token.matAns) {
            BigDecimal[][] resultMatrix = resultEngine.resultMatrix;
            if (resultMatrix != null) {
              BigDecimal[][] copy = new BigDecimal[resultMatrix.length][];
              for (int row = 0; row < resultMatrix.length; row++) {
                copy[row] = resultMatrix[row].clone();
              }
              result = ofMatrix(copy);
            }
          } else if (token == Token.vctAns) {
            BigDecimal[] resultVector = resultEngine.resultVector;
            if (resultVector != null) result = ofVector(resultVector.clone());
          } else {
            // A and B map to slots 0 and 1, and every other token maps to slot 2.
            int location =
                token == Token.matA || token == Token.vctA
                    ? 0
                    : token == Token.matB || token == Token.vctB ? 1 : 2;
            // The text prefix, not the token constant, decides between the matrix store and the
            // vector store.
            if (text.startsWith("Mat")) {
              BigDecimal[][] matrixValue = resultEngine.matrixStore[location];
              if (matrixValue != null) {
                BigDecimal[][] copy = new BigDecimal[matrixValue.length][];
                for (int row = 0; row < matrixValue.length; row++) {
                  copy[row] = matrixValue[row].clone();
                }
                result = ofMatrix(copy);
              }
            } else {
              BigDecimal[] vectorValue = resultEngine.vectorStore[location];
              if (vectorValue != null) result = ofVector(vectorValue.clone());
            }
          }
          // An empty slot raises the same code as error(), but at the recall token's own position.
          if (result == null) throw new CalcException(5, start);
          break;
        }
      default:
        throw CalcException.syntaxError(position);
    }
    // Postfix operators chain left to right, so x squared then inverted is (x^2)^-1; the loop
    // stops at the first token that is not postfix.
    while (true) {
      Token operation = peek();
      if (operation == null) return result;
      // Square, cube and inverse work on any shape that power and inverse accept; other kind-17
      // functions need a real scalar.
      if (operation.kind == 17) {
        position++;
        if (operation == Token.square) result = power(result, 2);
        else if (operation == Token.cube) result = power(result, 3);
        else if (operation == Token.reciprocal) result = inverse(result);
        else {
          result =
              ofReal(
                  Parser.evaluateFunction(
                      operation,
                      result.realValue(),
                      clientContext.engine));
        }
      } else if (operation.kind == 18 || operation == Token.powerBrace) {
        // The exponent is a full expression; the template form needs a kind-30 closer, while the
        // inline form uses the looser expectEnd.
        position++;
        CalcValue exponent = additive();
        if (operation == Token.powerBrace) expect(30);
        else expectEnd();
        BigDecimal exp = exponent.realValue();
        // A real base goes through pow with any real exponent; other bases need an integer
        // exponent of magnitude at most 1000, which also keeps intValue exact.
        if (result.isRealScalar()) result = ofReal(BigDecimalMath.pow(result.real, exp));
        else if (BigDecimalMath.isInteger(exp)
            && exp.abs().compareTo(BigDecimal.valueOf(1000)) <= 0) {
          // Repeated multiplication, so (1+i) squared gives (1+i)(1+i) = 2i.
          result = power(result, exp.intValue());
        } else throw CalcException.mathError();
      } else return result;
    }
  }

  /**
   * Consumes exactly one token of the given kind, or reports a syntax error at the current
   * position.
   */
  public final void expect(int kind) throws CalcException {
    if (!matches(kind)) throw CalcException.syntaxError(position);
    position++;
  }

  public final void expectEnd() throws CalcException {
    // A closing token (kind 13) is consumed; the end of the input or a kind 29, 30 or 14 token is
    // accepted without being consumed, so the enclosing template or LOG can still read it.
    if (matches(13)) {
      position++;
    } else if (position < tokens.size()
        && !matches(29)
        && !matches(30)
        && !matches(14)) {
      throw CalcException.syntaxError(position);
    }
  }

  public final boolean matches(int kind) {
    Token token = peek();
    return token != null && token.kind == kind;
  }

  /**
   * Returns null past the end instead of throwing, which lets matches and the loops stop cleanly.
   */
  public final Token peek() {
    return position < tokens.size() ? (Token) tokens.get(position) : null;
  }

  /**
   * Implicit multiplication: a following token that is a function or the imaginary unit multiplies
   * the operand so far, so 2 followed by i gives 2i.
   */
  public final CalcValue product() throws CalcException {
    CalcValue result = unary();
    while (peek() != null && (peek().isFunction() || peek() == Token.imaginaryUnit)) {
      result = multiply(result, unary());
    }
    return result;
  }

  /**
   * Each factory sets one shape; ofReal fixes the imaginary part at zero so that scalar arithmetic
   * can read imag without a null check.
   */
  public static CalcValue ofVector(BigDecimal[] value) {
    return new CalcValue(null, null, null, value);
  }

  public static CalcValue ofMatrix(BigDecimal[][] value) {
    return new CalcValue(null, null, value, null);
  }

  public static CalcValue ofReal(BigDecimal value) {
    return new CalcValue(value, BigDecimal.ZERO, null, null);
  }

  public static CalcValue ofComplex(BigDecimal real, BigDecimal imag) {
    return new CalcValue(real, imag, null, null);
  }

  /**
   * Multiplies by shape: scalars as complex numbers, matrix by matrix, two 3-vectors as a cross
   * product, or a real scalar by an aggregate.
   */
  public static CalcValue multiply(CalcValue left, CalcValue right) throws CalcException {
    // (a+bi)(c+di) = (ac-bd) + (ad+bc)i, so (1+2i)(3+4i) gives -5+10i.
    if (left.isScalar() && right.isScalar()) {
      return ofComplex(
          BigDecimalMath.subtract(
              BigDecimalMath.multiply(left.real, right.real),
              BigDecimalMath.multiply(left.imag, right.imag)),
          BigDecimalMath.add(
              BigDecimalMath.multiply(left.real, right.imag),
              BigDecimalMath.multiply(left.imag, right.real)));
    }
    if (!left.isScalar() && !right.isScalar()) {
      if (left.matrix != null && right.matrix != null) {
        int rows = left.matrix.length;
        int shared = left.matrix[0].length;
        int columns = right.matrix[0].length;
        // The left column count must equal the right row count, so a 2x3 times a 3x2 matrix gives
        // a 2x2 result.
        if (shared != right.matrix.length) throw error();
        BigDecimal[][] result = new BigDecimal[rows][columns];
        for (int row = 0; row < rows; row++) {
          for (int column = 0; column < columns; column++) {
            BigDecimal sum = BigDecimal.ZERO;
            for (int index = 0; index < shared; index++) {
              sum = sum.add(left.matrix[row][index].multiply(right.matrix[index][column]));
            }
            result[row][column] = BigDecimalMath.normalize(sum);
          }
        }
        return ofMatrix(result);
      }
      if (left.vector != null && right.vector != null) {
        // Cross product, for example (1,0,0) x (0,1,0) = (0,0,1).
        if (left.vector.length == 3 && right.vector.length == 3) {
          BigDecimal[] vector = new BigDecimal[3];
          vector[0] =
              BigDecimalMath.normalize(
                  left.vector[1]
                      .multiply(right.vector[2])
                      .subtract(left.vector[2].multiply(right.vector[1])));
          vector[1] =
              BigDecimalMath.normalize(
                  left.vector[2]
                      .multiply(right.vector[0])
                      .subtract(left.vector[0].multiply(right.vector[2])));
          vector[2] =
              BigDecimalMath.normalize(
                  left.vector[0]
                      .multiply(right.vector[1])
                      .subtract(left.vector[1].multiply(right.vector[0])));
          return ofVector(vector);
        }
      }
      // A matrix with a vector, or vectors that are not both length 3, are rejected.
      throw error();
    }
    CalcValue scalar = left.isScalar() ? left : right;
    CalcValue aggregate = left.isScalar() ? right : left;
    // Scaling an aggregate needs a real factor; a complex scalar fails here with mathError.
    BigDecimal factor = scalar.realValue();
    if (aggregate.matrix != null) {
      BigDecimal[][] result = new BigDecimal[aggregate.matrix.length][aggregate.matrix[0].length];
      for (int row = 0; row < result.length; row++) {
        for (int column = 0; column < result[0].length; column++) {
          result[row][column] = BigDecimalMath.multiply(factor, aggregate.matrix[row][column]);
        }
      }
      return ofMatrix(result);
    }
    BigDecimal[] result = new BigDecimal[aggregate.vector.length];
    for (int index = 0; index < result.length; index++) {
      result[index] = BigDecimalMath.multiply(factor, aggregate.vector[index]);
    }
    return ofVector(result);
  }

  /**
   * The divisor must be a scalar; matrix and vector divisors are rejected before any arithmetic.
   */
  public static CalcValue divide(CalcValue left, CalcValue right) throws CalcException {
    if (!right.isScalar()) throw error();
    if (left.isScalar()) {
      // The numerator is multiplied by the conjugate over |right|^2, so (1+i)/(1-i) has
      // denominator 2, real part (1-1)/2 = 0 and imaginary part (1+1)/2 = 1, giving i.
      BigDecimal denominator =
          BigDecimalMath.add(
              BigDecimalMath.square(right.real), BigDecimalMath.square(right.imag));
      if (denominator.signum() == 0) throw CalcException.mathError();
      return ofComplex(
          BigDecimalMath.divide(
              BigDecimalMath.add(
                  BigDecimalMath.multiply(left.real, right.real),
                  BigDecimalMath.multiply(left.imag, right.imag)),
              denominator),
          BigDecimalMath.divide(
              BigDecimalMath.subtract(
                  BigDecimalMath.multiply(left.imag, right.real),
                  BigDecimalMath.multiply(left.real, right.imag)),
              denominator));
    }
    // An aggregate is divided by multiplying it by the reciprocal of a real, nonzero scalar.
    BigDecimal scalar = right.realValue();
    if (scalar.signum() == 0) throw CalcException.mathError();
    return multiply(
        ofReal(BigDecimalMath.divide(BigDecimal.ONE, scalar)), left);
  }

  /**
   * Works element by element on two scalars, two matrices of the same shape or two vectors of the
   * same length; any mixed pair gives error().
   */
  public static CalcValue addOrSubtract(CalcValue left, CalcValue right, boolean subtract)
      throws CalcException {
    if (left.isScalar() && right.isScalar()) {
      return ofComplex(
          subtract
              ? BigDecimalMath.subtract(left.real, right.real)
              : BigDecimalMath.add(left.real, right.real),
          subtract
              ? BigDecimalMath.subtract(left.imag, right.imag)
              : BigDecimalMath.add(left.imag, right.imag));
    }
    if (left.matrix != null && right.matrix != null) {
      if (left.matrix.length != right.matrix.length
          || left.matrix[0].length != right.matrix[0].length) {
        throw error();
      }
      BigDecimal[][] result = new BigDecimal[left.matrix.length][left.matrix[0].length];
      for (int row = 0; row < result.length; row++) {
        for (int column = 0; column < result[0].length; column++) {
          result[row][column] =
              subtract
                  ? BigDecimalMath.subtract(left.matrix[row][column], right.matrix[row][column])
                  : BigDecimalMath.add(left.matrix[row][column], right.matrix[row][column]);
        }
      }
      return ofMatrix(result);
    }
    if (left.vector != null && right.vector != null) {
      if (left.vector.length != right.vector.length) throw error();
      BigDecimal[] result = new BigDecimal[left.vector.length];
      for (int index = 0; index < result.length; index++) {
        result[index] =
            subtract
                ? BigDecimalMath.subtract(left.vector[index], right.vector[index])
                : BigDecimalMath.add(left.vector[index], right.vector[index]);
      }
      return ofVector(result);
    }
    throw error();
  }

  /**
   * Inverts a scalar as 1/value and a square matrix of size 1 to 3 through its determinant;
   * vectors are rejected.
   */
  public static CalcValue inverse(CalcValue value) throws CalcException {
    if (value.isScalar()) return divide(ofReal(BigDecimal.ONE), value);
    if (value.vector != null) throw error();
    int size = value.matrix.length;
    // Only square matrices are inverted, and a zero determinant is a math error.
    if (size != value.matrix[0].length) throw error();
    BigDecimal determinant = determinant(value.matrix);
    if (determinant.signum() == 0) throw CalcException.mathError();
    BigDecimal[][] result = new BigDecimal[size][size];
    if (size == 1) {
      result[0][0] = BigDecimalMath.divide(BigDecimal.ONE, value.matrix[0][0]);
    } else if (size == 2) {
      result[0][0] = BigDecimalMath.divide(value.matrix[1][1], determinant);
      result[0][1] = BigDecimalMath.divide(value.matrix[0][1].negate(), determinant);
      result[1][0] = BigDecimalMath.divide(value.matrix[1][0].negate(), determinant);
      result[1][1] = BigDecimalMath.divide(value.matrix[0][0], determinant);
    } else {
      // Adjugate of a 3x3 matrix divided by its determinant.
      for (int row = 0; row < 3; row++) {
        for (int column = 0; column < 3; column++) {
          // The cyclic indices pick the 2x2 minor of the transposed position, and the cyclic order
          // supplies each cofactor's sign without a separate sign term.
          int leftRow = (column + 1) % 3;
          int rightRow = (column + 2) % 3;
          int leftColumn = (row + 1) % 3;
          int rightColumn = (row + 2) % 3;
          BigDecimal minor =
              value
                  .matrix[leftRow][leftColumn]
                  .multiply(value.matrix[rightRow][rightColumn])
                  .subtract(
                      value
                          .matrix[leftRow][rightColumn]
                          .multiply(value.matrix[rightRow][leftColumn]));
          result[row][column] = BigDecimalMath.divide(minor, determinant);
        }
      }
    }
    return ofMatrix(result);
  }

  /**
   * Integer powers by repeated multiplication; vectors are rejected, and matrices must be square.
   */
  public static CalcValue power(CalcValue value, int exponent) throws CalcException {
    if (value.vector != null) throw error();
    if (value.matrix != null) {
      if (value.matrix.length != value.matrix[0].length) throw error();
      // A negative power of a matrix is the positive power of its inverse, so a singular matrix
      // fails with mathError.
      if (exponent < 0) return power(inverse(value), -exponent);
      BigDecimal[][] identity = new BigDecimal[value.matrix.length][value.matrix.length];
      for (int row = 0; row < identity.length; row++) {
        for (int column = 0; column < identity.length; column++) {
          identity[row][column] = row == column ? BigDecimal.ONE : BigDecimal.ZERO;
        }
      }
      // Starting from the identity makes exponent 0 return the identity matrix.
      CalcValue result = ofMatrix(identity);
      for (int index = 0; index < exponent; index++) {
        result = multiply(result, value);
      }
      return result;
    }
    // Scalars are limited to magnitudes of 1000 to bound the loop; a negative exponent divides 1
    // by the positive power.
    if (Math.abs(exponent) > 1000) throw CalcException.mathError();
    if (exponent < 0) {
      return divide(ofReal(BigDecimal.ONE), power(value, -exponent));
    }
    CalcValue result = ofReal(BigDecimal.ONE);
    for (int index = 0; index < exponent; index++) {
      result = multiply(result, value);
    }
    return result;
  }

  /**
   * Square root of a scalar; a non-negative real uses the real root, and anything else gets the
   * principal complex root.
   */
  public static CalcValue sqrt(CalcValue value) throws CalcException {
    if (!value.isScalar()) throw error();
    if (value.imag.signum() == 0 && value.real.signum() >= 0) {
      return ofReal(BigDecimalMath.sqrt(value.real));
    }
    BigDecimal two = BigDecimal.valueOf(2);
    // With |z| the modulus, the real part is sqrt((|z|+a)/2) and the imaginary part is
    // sqrt((|z|-a)/2); -4 gives 0 and 2, that is 2i, and 3+4i gives 2 and 1.
    BigDecimal magnitude =
        BigDecimalMath.sqrt(
            BigDecimalMath.add(
                BigDecimalMath.square(value.real), BigDecimalMath.square(value.imag)));
    // max(ZERO) clamps a slightly negative rounded sum so the root is never taken of a negative
    // number.
    BigDecimal real =
        BigDecimalMath.sqrt(
            BigDecimalMath.divide(
                BigDecimalMath.add(magnitude, value.real).max(BigDecimal.ZERO), two));
    BigDecimal imaginary =
        BigDecimalMath.sqrt(
            BigDecimalMath.divide(
                BigDecimalMath.normalize(magnitude.subtract(value.real)).max(BigDecimal.ZERO), two));
    // The imaginary part takes the sign of the input's imaginary part, and a zero imaginary part
    // counts as positive.
    if (value.imag.signum() < 0) imaginary = imaginary.negate();
    return ofComplex(real, imaginary);
  }

  /**
   * Handles 1x1, 2x2 and 3x3 matrices and rejects non-square ones; any matrix larger than 2 is
   * expanded as 3x3.
   */
  public static BigDecimal determinant(BigDecimal[][] value) throws CalcException {
    int size = value.length;
    if (size != value[0].length) throw error();
    // [[1,2],[3,4]] gives 4 - 6 = -2; the 3x3 case expands along the first row, and rounding
    // happens once at the end.
    return BigDecimalMath.normalize(
        size == 1
            ? value[0][0]
            : size == 2
                ? value[0][0].multiply(value[1][1]).subtract(value[0][1].multiply(value[1][0]))
                : value[0][0]
                    .multiply(value[1][1].multiply(value[2][2]).subtract(value[1][2].multiply(value[2][1])))
                    .subtract(
                        value[0][1]
                            .multiply(value[1][0].multiply(value[2][2]).subtract(value[1][2].multiply(value[2][0])))
                    )
                    .add(
                        value[0][2]
                            .multiply(value[1][0].multiply(value[2][1]).subtract(value[1][1].multiply(value[2][0])))
                    ));
  }

  /**
   * Swaps rows and columns, so a 2x3 matrix becomes 3x2; the entries are shared, not copied.
   */
  public static CalcValue transpose(CalcValue value) throws CalcException {
    BigDecimal[][] source = value.matrix;
    if (source == null) throw error();
    BigDecimal[][] result = new BigDecimal[source[0].length][source.length];
    for (int row = 0; row < source.length; row++) {
      for (int column = 0; column < source[0].length; column++) {
        result[column][row] = source[row][column];
      }
    }
    return ofMatrix(result);
  }

  /**
   * Code 5 with position -1; the parse methods replace a negative position with the start of the
   * operand they were reading.
   */
  public static CalcException error() {
    return new CalcException(5, -1);
  }
}
