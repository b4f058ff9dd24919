/*
 * Defines a fixed catalogue of calculator tokens as static final instances, each with display
 * text, an integer kind and flags, plus BigDecimal data for physical constants and unit
 * conversions. Tokens built through register are also stored in the shared, mutable tokensByText
 * map under their text. Tokens built through create or a constructor stay out of it, so only some
 * tokens can be found by text. Static fields and static blocks run in textual order, so the map
 * exists before the first register call, and a later registration of the same text replaces the
 * earlier one. getSlotCount and isFunction partly decide by object identity, so callers must hold
 * the catalogue instances themselves.
 */
package app.calc.ops;

import app.calc.TokenCodes;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * A calculator input token: its display text, kind and optional numeric data.
 */
public final class Token {

    // ── Registry — maps display-text → Token ──────────────────────────────
    public static final HashMap<String, Token> tokensByText
                                                 = new HashMap<>();

    // ── Factory helpers ───────────────────────────────────────────────────

    /** Creates a token and registers it under its display text. */
    public static Token register(String text, int code) {
        // Builds the token with flags 1 and no numeric data, exactly as create does.
        Token t = new Token(text, code, 1);
        // HashMap.put replaces any token already stored under the same text, so the last
        // registration of a text wins and the order of the static initializers decides what a
        // lookup returns.
        tokensByText.put(text, t);
        return t;
    }
    /** Creates a token without registering it. */
    public static Token create(String text, int code) {
        // The token is never put in tokensByText, so a lookup by its text either misses or finds a
        // different registered token with that text.
        return new Token(text, code, 1);
    }

    /** Physical constant token: the value is kept in scale, the name in description. */
    public static Token physicalConstant(String symbol, String value, String name) {
        // Kind 22, the same kind pi and euler use. BigDecimal(String) keeps the digits as written:
        // "1.672621898E-27" becomes unscaled 1672621898 with scale 36. Malformed text throws
        // NumberFormatException, which during static initialization makes the class fail to load.
        // Offset and divisor stay null, and the constant is not registered.
        return new Token(symbol, 22, 1,
                new BigDecimal(value), null, null, name);
    }

    /** Unit conversion token carrying a scale, an offset and a divisor. */
    public static Token unitConversion(String name,
                                         String scale, String offset,
                                         String divisor) {
        // Kind 31; the name serves as both text and description. All three strings go through
        // BigDecimal(String) and can fail class loading the same way, and the token is not
        // registered.
        return new Token(name, 31, 1,
                new BigDecimal(scale),
                new BigDecimal(offset),
                new BigDecimal(divisor),
                name);
    }

    /** Returns a 2-element array: [a▶b scaled by linearScale, b▶a divided by linearScale]. */
    public static Token[] unitPair(String a, String b, String linearScale) {
        // For unitPair("in", "cm", "2.54") the result is "in▶cm" (scale 2.54, offset 0, divisor 1)
        // followed by "cm▶in" (scale 1, offset 0, divisor 2.54). The forward token always comes
        // first, which the even/odd fill loop below relies on.
        return new Token[]{
            unitConversion(a + "▶" + b, linearScale, "0", "1"),
            unitConversion(b + "▶" + a, "1",        "0", linearScale)
        };
    }

    // ── Fields ────────────────────────────────────────────────────────────
    /** Display string, also the registry key. */
    public final  String text;
    /**
     * Raw code passed in by the factories; isFunction maps it through TokenCodes.table before
     * switching.
     */
    public final  int kind;
    /**
     * 1 for every token in this class except pipe and braceClose, which are given 0.
     */
    public final   int flags;

    // numeric data for constants and unit conversions
    public final  BigDecimal scale;
    /**
     * Non-null only for unitConversion tokens. physicalConstant sets only scale, and every other
     * token leaves scale, offset and divisor null.
     */
    public   final BigDecimal offset;
    public   final BigDecimal divisor;
    /**
     * Holds the constant's name or the conversion's name; null for all other tokens.
     */
    public final String description;

    // ── Basic ctor ────────────────────────────────────────────────────────
    public Token(String text, int kind, int flags) {
        // Leaves all numeric data and the description null.
        this(text, kind, flags, null, null, null, null);
    }

    // ── Full ctor ─────────────────────────────────────────────────────────
    public Token(String text, int kind, int flags,
                 BigDecimal scale, BigDecimal offset, BigDecimal divisor,
                 String description) {
        // Assigns each field once with no argument checks, so null text or numbers are stored as
        // given.
        this.text        = text;
        this.kind     = kind;
        this.flags       = flags;
        this.scale       = scale;
        this.offset      = offset;
        this.divisor     = divisor;
        this.description = description;
    }

    // ── Slot count — number of operand slots this token expects ───────────
    /** Number of operand slots. */
    public int getSlotCount() {
        // Compares by reference, not by content. braceOpen and braceOpenAlt are field-for-field
        // identical yet get 2 and 3 slots, and a freshly built Token("{", 28, 1) falls through to
        // 1.
        if (this == braceOpen || this == xRootBrace || this == logBrace || this == derivativeBrace || this == limitBrace) return 2;
        // Three-slot templates; each has a paren-style counterpart elsewhere (integral, sumFn,
        // prodFn) that reports one slot.
        if (this == braceOpenAlt || this == integralBrace || this == sumBrace || this == prodBrace)          return 3;
        // Every other token, including paren functions such as sin( and the unmatched brace
        // templates, reports one slot.
        return 1;
    }

    /**
     * True for the token kinds listed below; of the brace kind, only "^{" is excluded.
     */
    public boolean isFunction() {
        // The switch works on the index returned by TokenCodes.codeIndex, not on the raw
        // kind stored in the token.
        int code = TokenCodes.codeIndex(kind);
        return switch (code) {
            // For these indices the result does not depend on which token it is.
            case 11, 20, 21, 22, 23, 24, 25, 33, 35 -> true;
            // Only here does identity matter: any token whose index is 27 counts as a function
            // unless it is the powerBrace instance.
            case 27 -> this != powerBrace;
            default -> false;
        };
    }

    // ── Convenience ───────────────────────────────────────────────────────
    @Override public String toString() { return text; }

    // ── Literals — digits ─────────────────────────────────────────────────
    public static final Token[] digits   = new Token[10];

    // ── Infix operators ───────────────────────────────────────────────────
    public static final Token divide  = Token.register("\u00f7", 7);

    /**
     * Codes need not be assigned in order: permutation and combination take 9 and 10, while mod
     * takes 8 further down.
     */
    public static final Token permutation = Token.register("P", 9);
    public static final Token combination = Token.register("C", 10);
    /**
     * The ASCII hyphen (code 11) and the Unicode minus sign registered later (code 5) are separate
     * keys, so both texts resolve.
     */
    public static final Token minus  = Token.register("-", 11);
    public static final Token openParen  = Token.register("(", 12);
    public static final Token closeParen = Token.register(")", 13);
    public static final Token comma      = Token.register(",", 14);
    public  static final Token colon     = Token.register(":", 15);
    public static final Token equals     = Token.register("=", 16);

    /**
     * These three share kind 17 with square, cube, reciprocal, factorial and percent.
     */
    public   static final Token degreeSign = Token.register("\u00b0", 17);
    public static final Token superR      = Token.register("\u02b3", 17);
    public static final Token superG      = Token.register("\u1d4d", 17);

    // ── Power function ────────────────────────────────────────────────────
    public static final Token powerOpen      = Token.register("^(",  18);

    /**
     * Same text as degreeSign but kind 27. Because it is built directly, it never replaces
     * degreeSign in tokensByText.
     */
    public  static final Token degreeMark = new Token("\u00b0",  27, 1);

    // ── Brace templates ───────────────────────────────────────────────────
    public static final Token braceOpen      = new Token("{",  28, 1);
    /**
     * Indistinguishable from braceOpen except by reference; neither is registered, and
     * getSlotCount gives this one 3 slots.
     */
    public static final Token braceOpenAlt   = new Token("{",  28, 1);
    public static final Token sqrtBrace       = new Token("\u221a{", 28, 1);
    public static final Token xRootBrace      = new Token("\u02e3\u221a{", 28, 1);
    /**
     * The one brace template that isFunction excludes.
     */
    public static final Token powerBrace      = new Token("^{", 28, 1);
    public static final Token pow10Brace      = new Token("10^{", 28, 1);
    public static final Token expEBrace       = new Token("e^{", 28, 1);
    public static final Token logBrace        = new Token("log{", 28, 1);
    public static final Token integralBrace   = new Token("\u222b{", 28, 1);
    public static final Token derivativeBrace = new Token("d/dx{", 28, 1);
    public static final Token sumBrace        = new Token("\u03a3{", 28, 1);
    public static final Token prodBrace       = new Token("\u03a0{", 28, 1);
    public static final Token limitBrace      = new Token("lim{", 28, 1);
    /**
     * pipe and braceClose are the only tokens built with flags 0; neither is registered.
     */
    public static final Token pipe           = new Token("|",  29, 0);
    public static final Token braceClose = new Token("}", 30, 0);

    // ── Physical constants ────────────────────────────────────────────────
    public static final Token[] physicalConstants = {
            physicalConstant("m\u209a", "1.672621898E-27", "proton mass"), physicalConstant("m\u2099", "1.674927471E-27", "neutron mass"),
            physicalConstant("m\u2091", "9.10938356E-31", "electron mass"), physicalConstant("m\u03bc", "1.883531594E-28", "muon mass"),
            physicalConstant("a\u2080", "0.52917721067E-10", "Bohr radius"), physicalConstant("h", "6.626070040E-34", "Planck constant"),
            physicalConstant("\u03bcN", "5.050783699E-27", "nuclear magneton"), physicalConstant("\u03bcB", "927.4009994E-26", "Bohr magneton"),
            physicalConstant("\u0127", "1.054571800E-34", "Planck constant, rationalized"),
            physicalConstant("\u03b1", "7.2973525664E-3", "fine-structure constant"),
            physicalConstant("r\u2091", "2.8179403227E-15", "classical electron radius"),
            physicalConstant("\u03bbc", "2.4263102367E-12", "Compton wavelength"),
            physicalConstant("\u03b3p", "2.675221900E8", "proton gyromagnetic ratio"),
            physicalConstant("\u03bbcp", "1.32140985396E-15", "proton Compton wavelength"),
            physicalConstant("\u03bbcn", "1.31959090481E-15", "neutron Compton wavelength"),
            physicalConstant("R\u221e", "10973731.568508", "Rydberg constant"), physicalConstant("u", "1.660539040E-27", "atomic mass unit"),
            physicalConstant("\u03bcp", "1.4106067873E-26", "proton magnetic moment"),
            physicalConstant("\u03bce", "-928.4764620E-26", "electron magnetic moment"),
            physicalConstant("\u03bcn", "-0.96623650E-26", "neutron magnetic moment"),
            physicalConstant("\u03bc\u03bc", "-4.49044826E-26", "muon magnetic moment"), physicalConstant("F", "96485.33289", "Faraday constant"),
            physicalConstant("e", "1.6021766208E-19", "elementary charge"), physicalConstant("N\u1d00", "6.022140857E23", "Avogadro constant"),
            physicalConstant("k", "1.38064852E-23", "Boltzmann constant"),
            physicalConstant("Vm", "22.710947E-3", "molar volume of ideal gas (273.15K, 100kPa)"),
            physicalConstant("R", "8.3144598", "molar gas constant"), physicalConstant("C\u2080", "299792458", "speed of light in vacuum"),
            physicalConstant("C\u2081", "3.741771790E-16", "first radiation constant"),
            physicalConstant("C\u2082", "1.43877736E-2", "second radiation constant"),
            physicalConstant("\u03c3", "5.670367E-8", "Stefan-Boltzmann constant"),
            physicalConstant("\u03b5\u2080", "8.854187817E-12", "electric constant"),
            physicalConstant("\u03bc\u2080", "12.566370614E-7", "magnetic constant"),
            physicalConstant("\u03a6\u2080", "2.067833831E-15", "magnetic flux quantum"),
            physicalConstant("g", "9.80665", "standard acceleration of gravity"),
            physicalConstant("G\u2080", "7.7480917310E-5", "conductance quantum"),
            physicalConstant("Z\u2080", "376.730313461", "characteristic impedance of vacuum"),
            physicalConstant("t", "273.15", "Celsius temperature"), physicalConstant("G", "6.67408E-11", "Newtonian constant of gravitation"),
            physicalConstant("atm", "101325", "standard atmosphere")};

    // ── Unit conversions, stored pairwise ─────────────────────────────────
    public static final Token[] unitConversions = new Token[40];
    static {
        // Each row must hold exactly two tokens, forward then reverse. The km/h, temperature and
        // energy rows are written out by hand: km/h▶m/s uses scale 1000 and divisor 3600 and the
        // reverse swaps them, while the temperature pair adds opposite offsets, -32 and 32,
        // alongside swapped 1.8 factors.
        Token[][] unitPairs = {unitPair("in", "cm", "2.54"), unitPair("ft", "m", "0.3048"), unitPair("yd", "m", "0.9144"), unitPair("mile", "km", "1.609344"),
                unitPair("n mile", "m", "1852"), unitPair("acre", "m\u00b2", "4046.856422"), unitPair("gal(US)", "\u2113", "3.785411784"),
                unitPair("gal(UK)", "\u2113", "4.54609"), unitPair("pc", "km", "3.085677581E13"),
                {unitConversion("km/h\u25b6m/s", "1000", "0", "3600"), unitConversion("m/s\u25b6km/h", "3600", "0", "1000")},
                unitPair("oz", "g", "28.349523125"), unitPair("lb", "kg", "0.45359237"), unitPair("atm", "Pa", "101325"),
                unitPair("mmHg", "Pa", "133.322387415"), unitPair("hp", "kW", "0.74569987158227"), unitPair("kgf/cm\u00b2", "Pa", "98066.5"),
                unitPair("kgf\u2022m", "J", "9.80665"), unitPair("lbf/in\u00b2", "kPa", "6.894757293168"),
                {unitConversion("\u00b0F\u25b6\u00b0C", "1", "-32", "1.8"), unitConversion("\u00b0C\u25b6\u00b0F", "1.8", "32", "1")},
                {unitConversion("J\u25b6cal", "1", "0", "4.1855"), unitConversion("cal\u25b6J", "4.1855", "0", "1")}};
        // The bound 20 matches the row count and fills all 40 slots. For example, row i=9 (km/h)
        // lands in slots 18 and 19. More rows would be silently dropped, and fewer would throw
        // ArrayIndexOutOfBoundsException during class initialization.
        for (int i = 0; i < 20; i++) {
            unitConversions[i * 2] = unitPairs[i][0];
            unitConversions[i * 2 + 1] = unitPairs[i][1];
        }
    }

    static {
        // register digits 0-9
        for (int i = 0; i < 10; i++)
            digits[i] = register(String.valueOf(i), 1);
    }
    public static final Token[] variables = new Token[9];
    static {
        // Position in "ABCDEFXYM" decides the index: A is 0 and M is 8, filling all nine slots.
        int idx = 0;
        for (char c : "ABCDEFXYM".toCharArray()) {
            // Kind 23. This block runs after combination registered "C", so from here on
            // tokensByText maps "C" to the variable token. The hex letters A–F are created
            // unregistered, so they never displace these variables.
            variables[idx] = register(String.valueOf(c), 23);
            idx++;
        }
    }
    /**
     * pi and euler share kind 22 with the physical constants but carry no scale. euler's text "e"
     * matches the elementary-charge symbol, which is unregistered, so the key is not contested.
     */
    public static final Token pi    = register("\u03c0", 22);
    public static final Token euler    = register("e", 22);

    /**
     * Each of these three has a kind code no other token in the class uses.
     */
    public static final Token ans   = register("Ans", 24);
    public static final Token preAns = register("PreAns", 25);
    public static final Token ranHash = register("Ran#", 26);

    /**
     * These registrations take the low codes 2 to 6; digits use 1.
     */
    public static final Token dot   = register(".", 2);
    public static final Token exponentE = register("\u1d07", 3);
    public static final Token plus  = register("+", 4);
    public static final Token unicodeMinus = register("\u2212", 5);
    public static final Token times = register("\u00d7", 6);

    /**
     * The key includes the surrounding spaces, so a lookup of "mod" without them misses. The
     * logical operators follow the same spacing but are not registered.
     */
    public static final Token mod     = register(" mod ", 8);
    /**
     * Postfix tokens sharing kind 17 with the degree and superscript marks above.
     */
    public static final Token square     = register("\u00b2", 17);
    public static final Token cube       = register("\u00b3", 17);
    public static final Token reciprocal = register("\u207b\u00b9", 17);
    public static final Token factorial  = register("!", 17);
    public static final Token percent    = register("%", 17);


    /**
     * Paren form of the x-th root with kind 19; its brace form xRootBrace is unregistered and
     * reports two slots.
     */
    public static final Token xRoot = register("\u02e3\u221a(", 19);

    public static final Token cornerMark = register("\u231f", 20);

    /**
     * Function texts include the opening parenthesis, so the registry key is "sin(" rather than
     * "sin". All of these use kind 21.
     */
    public static final Token sin   = register("sin(", 21);
    public static final Token cos   = register("cos(", 21);
    public static final Token tan   = register("tan(", 21);
    public static final Token asin  = register("sin\u207b\u00b9(", 21);
    public static final Token acos  = register("cos\u207b\u00b9(", 21);
    public static final Token atan  = register("tan\u207b\u00b9(", 21);
    public static final Token sinh  = register("sinh(", 21);
    public static final Token cosh  = register("cosh(", 21);
    public static final Token tanh  = register("tanh(", 21);
    public static final Token asinh = register("sinh\u207b\u00b9(", 21);
    public static final Token acosh = register("cosh\u207b\u00b9(", 21);
    public static final Token atanh = register("tanh\u207b\u00b9(", 21);
    public static final Token log   = register("log(", 21);
    public static final Token ln    = register("ln(", 21);
    public static final Token pow10 = register("10^(", 21);
    public static final Token expE  = register("e^(", 21);
    public static final Token sqrt  = register("\u221a(", 21);
    public static final Token cbrt  = register("\u221b(", 21);
    public static final Token abs   = register("Abs(", 21);
    public static final Token rnd   = register("Rnd(", 21);
    public static final Token randInt = register("RanInt#(", 21);
    public static final Token gcd = register("GCD(", 21);
    public static final Token lcm = register("LCM(", 21);
    public static final Token ceil  = register("Ceil(", 21);
    public static final Token floor = register("Floor(", 21);
    public static final Token cot  = register("Cot(", 21);
    public static final Token acot = register("Cot\u207b\u00b9(", 21);
    /**
     * These paren forms are registered with kind 21 and one slot, while their brace counterparts
     * above are unregistered and report two or three slots.
     */
    public static final Token integral = register("\u222b(", 21);     // ∫(
    public static final Token derivative= register("d/dx(", 21);      // d/dx(
    public static final Token sumFn    = register("\u03a3(", 21);     // Σ(
    public static final Token prodFn   = register("\u03a0(", 21);     // Π(
    public static final Token limit    = register("lim(", 21);            // lim(
    public static final Token pol   = register("Pol(", 21);
    public static final Token rec   = register("Rec(", 21);

    // ── Distribution functions ────────────────────────────────────────────
    public static final Token[] distributions = {
            register("NormPD(", 21), register("NormCD(", 21), register("BinomPD(", 21),
            register("BinomCD(", 21), register("PoissonPD(", 21), register("PoissonCD(", 21)};
    // ── List statistics functions ─────────────────────────────────────────
    public static final Token[] listFunctions = {
            register("Mean(", 21), register("\u03c3x(", 21), register("sx(", 21), register("\u03a3x(", 21),
            register("\u03a3x\u00b2(", 21), register("Median(", 21), register("Min(", 21), register("Max(", 21)};

    /**
     * angle is created with kind 32 and stays unregistered, while arg( and Conjg( are registered
     * functions.
     */
    public static final Token angle     = create("∠", 32);
    public static final Token argument  = register("arg(", 21);
    public static final Token conjugate = register("Conjg(", 21);

    /**
     * Kind 22 like pi, but not registered, so "i" cannot be found by text.
     */
    public static final Token imaginaryUnit = create("i", 22);
    /**
     * Both conversion arrows use kind 33, which isFunction accepts through its mapped index.
     */
    public static final Token toPolar  = create("▶r∠θ", 33);
    public static final Token toRect   = create("▶a+bi", 33);

    // ── Matrix / Vector variables (MatA–MatC, VctA–VctC, MatAns, VctAns) ──
    public static final Token matA   = create("MatA", 34);
    /**
     * Matrix and vector variables share kind 34 and none is registered; only det( and Trn( below
     * enter the map.
     */
    public static final Token matB   = create("MatB", 34);
    public static final Token matC   = create("MatC", 34);
    public static final Token matAns = create("MatAns", 34);
    public static final Token vctA   = create("VctA", 34);
    public static final Token vctB   = create("VctB", 34);
    public static final Token vctC   = create("VctC", 34);
    public static final Token vctAns = create("VctAns", 34);
    // ── Matrix / vector functions ──
    public static final Token det = register("det(", 21);
    /**
     * Registered with kind 21 like the other paren functions.
     */
    public static final Token trn = register("Trn(", 21);

    // ── Statistics mode tokens ────────────────────────────────────────────
    public static final Token bullet      = create("•", 35);
    /**
     * Statistics results share kind 36 and stay unregistered. If statA, statB and statC were
     * registered, they would replace the variables A, B and C in the map.
     */
    public static final Token sampleSize  = create("n", 36);
    public static final Token xMean       = create("x\u0304", 36);
    public static final Token xSigmaN     = create("xσn", 36);
    public static final Token xSigmaN1    = create("xσn-1", 36);
    public static final Token yMean       = create("\u0233", 36);
    public static final Token ySigmaN     = create("yσn", 36);
    public static final Token ySigmaN1    = create("yσn-1", 36);
    public static final Token sumX        = create("Σx", 36);
    public static final Token sumX2       = create("Σx²", 36);
    public static final Token sumY        = create("Σy", 36);
    public static final Token sumY2       = create("Σy²", 36);
    public static final Token sumXY       = create("Σxy", 36);
    public static final Token sumX3       = create("Σx³", 36);
    public static final Token sumX2Y      = create("Σx²y", 36);
    public static final Token sumX4       = create("Σx⁴", 36);
    public static final Token minX        = create("minX", 36);
    public static final Token maxX        = create("maxX", 36);
    public static final Token minY        = create("minY", 36);
    public static final Token maxY        = create("maxY", 36);
    public static final Token statA = create("A", 36);  // regression coefficient A
    public static final Token statB = create("B", 36);  // regression coefficient B
    public static final Token statC = create("C", 36);  // regression coefficient C
    public static final Token statR = create("r", 36);  // correlation coefficient r
    // ── Estimated values ──────────────────────────────────────────────────
    public static final Token xHat        = create("x\u0302", 37);
    /**
     * Estimated-value tokens use kind 37 and are unregistered.
     */
    public static final Token xHat1       = create("x\u03021", 37);
    public static final Token xHat2       = create("x\u03022", 37);
    public static final Token yHat        = create("\u0177", 37);
    // ── Hex digit letters A–F ─────────────────────────────────────────────
    public  static final Token[] letters  = hexLetters();
    /**
     * Builds A through F from 'A' + i with kind 38, without registering them, so variable lookups
     * for A–F are unaffected.
     */
    private static Token[] hexLetters() {
        Token[] t = new Token[6];
        for (int i = 0; i < 6; i++)
            t[i] = create(String.valueOf((char)('A' + i)), 38);
        return t;}
    // ── Number base suffixes ──────────────────────────────────────────────
    public static final Token letterD = create("d", 39);
    /**
     * Base suffix letters share kind 39; none is registered.
     */
    public static final Token letterH = create("h", 39);
    public static final Token letterB = create("b", 39);
    public static final Token letterO = create("o", 39);

    // ── Logical operators ─────────────────────────────────────────────────
    public static final Token and = create(" and ", 40);
    /**
     * The logical infix operators stay unregistered with kind 40, whereas Not( and Neg( below are
     * registered kind-21 functions.
     */
    public static final Token or = create(" or ", 40);
    public static final Token xor = create(" xor ", 40);
    public static final Token xnor = create(" xnor ", 40);
    public static final Token not = register("Not(", 21);
    public static final Token neg = register("Neg(", 21);

}
