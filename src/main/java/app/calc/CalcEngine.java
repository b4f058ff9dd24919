/*
 * Runs a keypad-driven calculator as a state machine: onKey takes one key code and returns the
 * ResultInfo that buildDisplay assembles from the current state. onKey routes each key by
 * priority: help screen, shift/alpha toggles, open menu, equation editor (mode 5), table view,
 * table range prompts, pending variable prompts, error state, armed store/recall, and finally
 * handleKey for ordinary input. Input is a list of tokens edited at a cursor by handleToken and
 * handleFunction. evaluate turns that list into a result by a different path per mode, pushes it
 * into memory as Ans, and records it in the history. inputMode is 1 while editing, 2 after
 * showResult or a successful evaluation, and 3 after showError. Every field is public and mutable,
 * so key handlers share state through these fields and nothing else.
 */
package app.calc;

import algebra.Rational;
import algebra.SurdSum;
import app.drawing.StorageUtil;
import calc.format.RationalFormat;
import calc.format.RealFormat;
import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import app.calc.math.CalcUtil;
import app.calc.math.NumericalOps;
import app.calc.ops.Expr;
import app.calc.ops.Parser;
import app.calc.ops.PolarConversionExpr;
import app.calc.ops.PositionShiftExpr;
import app.calc.ops.Token;
import app.expr.FunctionCall;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * State lives in public mutable fields that the key handlers write and buildDisplay reads. The
 * engine itself keeps no lock and no queue of keys, so each call sees whatever the previous call
 * left behind.
 */
public final class CalcEngine {

    public static final String[] tableLabels;
    static {
        // Prompts for tableInputStage 1 to 3, indexed by stage minus one, in the same order as the
        // start, end and step slots of tableBounds.
        tableLabels = new String[]{"Start?", "End?", "Step?"};
    }

    /**
     * Exact form of each equation-editor coefficient, parallel to matrixValues; a cell stays null
     * unless exactIfEqual found an exact form agreeing with the typed decimal.
     */
    public SurdSum[][] fractions;
    /**
     * Row and column of the selected coefficient cell; buildDisplay hands them to the view as
     * startRow and endRow.
     */
    public int matrixRow;
    public int matrixCol;
    /**
     * Set when a coefficient fails to evaluate or the solver throws; while non-null the editor
     * shows only the error text, and keys 35, 50, 3 and 4 clear it.
     */
    public CalcException matrixError;
    /**
     * One String[3] per root: label, exact text (null when no agreeing exact form exists) and
     * decimal text. Null while coefficients are being edited.
     */
    public ArrayList solutionRows;
    public String solutionMessage;
    public int solutionIndex;
    /**
     * When true and the row has exact text, buildDisplay shows the exact column and flags it; key
     * 29 toggles it while solutions are shown.
     */
    public boolean solutionDecimal;
    /**
     * The reset stage chosen in the clear menu: 1 resets settings only, 2 clears memory only, 3
     * does both (see the menu 12 branch of onKey).
     */
    public int resetChoice;
    /**
     * Index into pendingSymbols of the variable currently being prompted for.
     */
    public int pendingIndex;
    /**
     * Set after a variable-prompt evaluation succeeds, so a later plain evaluate key starts the
     * prompts again instead of re-evaluating.
     */
    public boolean repeatPrompts;
    /**
     * Set after a solve succeeds, so a later plain evaluate key starts another solve with the same
     * expression.
     */
    public boolean repeatSolve;
    public char variableName;
    /**
     * "L−R=" text built after a solve; buildDisplay shows it as the subtitle only while a result
     * is displayed.
     */
    public String diffLabel;
    public CalcValue lastResult;
    public BigDecimal[][] resultMatrix;
    public BigDecimal[] resultVector;
    /**
     * Last integer result of the bitwise evaluation in mode 4; setRadix reformats it and the next
     * parse receives it as parser.lastValue.
     */
    public long baseNValue;
    public int selectedMatrix;
    /**
     * When true, choosing a matrix or vector always goes to the size menu, even if one is already
     * stored.
     */
    public boolean resizeFlag;
    /**
     * Insertion point in tokens, from 0 to tokens.size(); buildDisplay converts it to a character
     * offset.
     */
    public int cursor;
    /**
     * When true, handleToken replaces the token at the cursor instead of inserting before it,
     * except on template tokens of kinds 28, 29 and 30.
     */
    public boolean insertMode;
    public boolean shiftPressed;
    /**
     * 0 when no range is being asked for; 1 to 3 while prompting for start, end and step of the
     * function table.
     */
    public int tableInputStage;
    public boolean alphaPressed;
    /**
     * Armed flags make onKey hand the next key to handleStore, which reads it as a variable letter
     * and clears both flags.
     */
    public boolean storeArmed;
    public boolean recallArmed;
    /**
     * When non-null, onKey sends keys to the table editor and buildDisplay draws the table instead
     * of the input line.
     */
    public Table tableView;
    /**
     * While true, onKey ignores every key except 8, which closes the help and resets the input.
     */
    public boolean helpShown;
    /**
     * Request string for the host, such as "COPY" or "HISTORY"; onKey clears it at the start of
     * every key, so it lasts for one display.
     */
    public String requestedAction;
    public SurdSum exactResult;
    /**
     * Passed to RationalFormat as the mixed-fraction switch; S⇔D with shift flips it for rational
     * exact results.
     */
    public boolean fractionFlag;
    /**
     * 0 means no menu; any other value makes onKey treat the next key as a menu choice and
     * buildDisplay list that menu's lines.
     */
    public int menuId;
    /**
     * Copy of forceFraction from the last evaluate; in math output the S⇔D key skips a stored
     * exact form that is irrational and has no pi term when this is set.
     */
    public boolean preferFraction;
    /**
     * 0 when idle, 1 while prompting for variables before an evaluate, 2 while prompting before a
     * solve.
     */
    public int pendingOperation;
    public BigDecimal resultValue;
    /**
     * Engineering exponent of the shown result, null until an ENG key is pressed; refreshResult
     * and each new result reset it, so the next press starts from the natural exponent.
     */
    public Integer engExponent;
    /**
     * When non-null, buildDisplay shows this text in place of the input line and skips the math
     * layout; recall uses it to show "A=".
     */
    public String mathPreview;
    /**
     * Statements split at colons, evaluated one per evaluate call; exprIndex is the next to run
     * and hasMoreResults tells the display to show "Disp".
     */
    public ArrayList parsedExprs;
    public int exprIndex;
    public boolean hasMoreResults;
    public CalcException errorValue;
    /**
     * Selects the equation-editor shape: kind 1 is 2×3, 2 is 3×4, 3 is 1×3 and 4 is 1×4, from
     * matrixRows and matrixCols.
     */
    public int matrixKind;
    public BigDecimal[][] matrixValues;
    public final CalcSettings settings;
    public final VariableStore memory;
    public int inputMode;
    public final ArrayList tokens;
    /**
     * 1 plain decimal, 2 exact form, 3 degree-minute-second, 4 factored; refreshResult falls back
     * to 1 whenever the chosen form cannot be produced.
     */
    public int valueMode;
    public String resultText;
    public String prefixText;
    public int mode;
    /**
     * Tokens typed for the selected coefficient cell; committed by key 50, discarded by navigation
     * keys.
     */
    public final ArrayList matrixEntry;
    /**
     * Digits typed so far in the two-digit picker of menus 16 and 17; openMenu clears it.
     */
    public String numberBuffer;
    /**
     * Holds at most 30 FunctionCall items (result text, tokens), the oldest dropped first by saveHistory; historyIndex
     * is -1 when the user is not browsing.
     */
    public final ArrayList history;
    public int historyIndex;
    /**
     * pendingSymbols lists the variables still to prompt for; pendingTokens holds what is typed
     * for the current one.
     */
    public final ArrayList pendingSymbols;
    public final ArrayList pendingTokens;
    public final CurveFitter statData;
    /**
     * Three slots for matrices A, B and C, each null until a size is chosen; vectorStore is the
     * same for vectors.
     */
    public final BigDecimal[][][] matrixStore;
    public final BigDecimal[][] vectorStore;
    public int radix;
    /**
     * Tokens offered by the statistics pick list, shown by buildDisplay for menu 24 as numbered
     * lines.
     */
    public Token[] tableChoices;
    public final ParseContext evalContext;
    /**
     * Start, end and step for the function table, kept between runs; an empty entry at a prompt
     * keeps the previous value.
     */
    public final BigDecimal[] tableBounds;
    /**
     * Tokens typed for the bound currently being prompted for.
     */
    public final ArrayList tableBoundTokens;
    public final Random random;

    /**
     * The default settings here must match the setup reset in onKey's menu 12 branch, which writes
     * the same eight values.
     */
    public CalcEngine() {
        Random generator = new Random();
        CalcSettings defaults = new CalcSettings();
        defaults.ioMode = 1;
        defaults.angleUnit = 0;
        defaults.displayFormat = 1;
        defaults.displayDigits = 1;
        defaults.mixedFraction = false;
        defaults.polarComplex = false;
        defaults.statFrequency = false;
        defaults.commaSeparator = false;
        settings = defaults;
        memory = new VariableStore();
        inputMode = 1;
        tokens = new ArrayList<>();
        valueMode = 1;
        resultText = "";
        prefixText = "";
        mode = 1;
        matrixEntry = new ArrayList<>();
        numberBuffer = "";
        history = new ArrayList<>();
        // -1 marks "not browsing"; cursor moves in history treat it as one past the newest entry.
        historyIndex = -1;
        pendingSymbols = new ArrayList<>();
        pendingTokens = new ArrayList<>();
        statData = new CurveFitter();
        // Matrix and vector slots start null, so the first pick of each goes to the size menu.
        matrixStore = new BigDecimal[3][][];
        vectorStore = new BigDecimal[3][];
        radix = 10;
        tableChoices = new Token[0];
        evalContext = new ParseContext(this);
        // Default table range is start 1, end 5, step 1, which gives five rows x = 1 to 5.
        BigDecimal decimalFive = BigDecimal.valueOf(5L);
        BigDecimal[] defaultBounds = new BigDecimal[3];
        BigDecimal decimalOne = defaultBounds[0] = BigDecimal.ONE;
        defaultBounds[1] = decimalFive;
        defaultBounds[2] = decimalOne;
        tableBounds = defaultBounds;
        tableBoundTokens = new ArrayList<>();
        random = generator;
    }

    // Token a key enters in linear input, or null if the key enters nothing.
    public static Token keyToToken(int keyCode, boolean shift, boolean alpha) {
        // Alpha is checked before shift, so with both set the alpha meaning wins.
        if (alpha) {
            char letter = TokenCodes.tokenToLetter(keyCode);
            if (letter != '\0') {
                // A letter key selects a variable by its position in "ABCDEFXYM": A gives index 0
                // and M gives index 8.
                return Token.variables["ABCDEFXYM".indexOf(letter)];
            }
            // Alpha codes not listed here fall through to the final return null.
            int code = TokenCodes.codeIndex(keyCode);
            if (code == 8) {
                return Token.equals;
            }
            if (code == 9) {
                return Token.colon;
            }
            if (code == 11) {
                return Token.prodFn;
            }
            if (code == 12) {
                return Token.mod;
            }
            if (code == 38) {
                return Token.gcd;
            }
            if (code == 39) {
                return Token.lcm;
            }
            if (code == 43) {
                return Token.ceil;
            }
            if (code == 44) {
                return Token.floor;
            }
            if (code == 46) {
                return Token.randInt;
            }
            if (code == 47) {
                return Token.euler;
            }
        } else if (shift) {
            int code = TokenCodes.codeIndex(keyCode);
            if (code == 26) {
                return Token.percent;
            }
            if (code == 27) {
                return Token.comma;
            }
            if (code == 38) {
                return Token.permutation;
            }
            if (code == 39) {
                return Token.combination;
            }
            if (code == 43) {
                return Token.pol;
            }
            if (code == 44) {
                return Token.rec;
            }
            if (code == 46) {
                return Token.ranHash;
            }
            if (code == 47) {
                return Token.pi;
            }
            // Shifted codes missing from this switch enter nothing and return null.
            switch (code) {
                case 9:
                    return Token.derivative;
                case 10:
                    return Token.factorial;
                case 11:
                    return Token.sumFn;
                case 12:
                    return Token.cornerMark;
                case 13:
                    return Token.cbrt;
                case 14:
                    return Token.cube;
                case 15:
                    return Token.xRoot;
                case 16:
                    return Token.pow10;
                case 17:
                    return Token.expE;
                case 21:
                    return Token.asin;
                case 22:
                    return Token.acos;
                case 23:
                    return Token.atan;
                default:
                    break;
            }
        } else {
            int code = TokenCodes.codeIndex(keyCode);
            if (code == 26) {
                return Token.openParen;
            }
            if (code == 27) {
                return Token.closeParen;
            }
            if (code == 38) {
                return Token.times;
            }
            if (code == 39) {
                return Token.divide;
            }
            if (code == 43) {
                return Token.plus;
            }
            if (code == 44) {
                return Token.unicodeMinus;
            }
            if (code == 46) {
                return Token.dot;
            }
            if (code == 47) {
                return Token.exponentE;
            }
            // Plain codes missing from this switch enter nothing and return null.
            switch (code) {
                case 9:
                    return Token.integral;
                case 10:
                    return Token.reciprocal;
                case 11:
                    return Token.log;
                case 12:
                    return Token.cornerMark;
                case 13:
                    return Token.sqrt;
                case 14:
                    return Token.square;
                case 15:
                    return Token.powerOpen;
                case 16:
                    return Token.log;
                case 17:
                    return Token.ln;
                case 18:
                    return Token.minus;
                case 21:
                    return Token.sin;
                case 22:
                    return Token.cos;
                case 23:
                    return Token.tan;
                default:
                    break;
            }
        }
        // Callers treat null as "ignore the key".
        return null;
    }

    // Variables used in the expression; a variable followed by "=" at the start of a statement is
    // an assignment target and is skipped when nothing is excluded.
    public static ArrayList collectVariables(ArrayList list, char excluded) {
        ArrayList result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Token token = (Token) list.get(i);
            // Only kind 23 tokens count as variables; their first character is the letter.
            if (token.kind == 23) {
                // Example: tokens A = B + 1 with nothing excluded give [B], because the A at index
                // 0 is followed by a kind 16 token. With excluded set to 'X' no token is treated
                // as an assignment target.
                boolean assigned = excluded == '\0' && i + 1 < list.size() && ((Token) list.get(i + 1)).kind == 16
                        && (i == 0 || ((Token) list.get(i - 1)).kind == 15);
                char letter = token.text.charAt(0);
                // Order is first appearance and each letter appears once; contains boxes the char,
                // so it matches the stored Characters.
                if (!assigned && letter != excluded && !result.contains(letter)) {
                    result.add(Character.valueOf(letter));
                }
            }
        }
        return result;
    }

    // Keeps the exact form only when it agrees with the decimal value.
    public static SurdSum exactIfEqual(SurdSum exact, BigDecimal value) {
        // A missing exact form passes through as null.
        if (exact == null) {
            return null;
        }
        try {
            BigDecimal exactValue = exact.toDecimal();
            // The tolerance scales with the value but never drops below 1e-12: for value 2000 it
            // is 2e-9, for 0.5 it is 1e-12.
            BigDecimal tolerance = new BigDecimal("1E-12").multiply(value.abs().max(BigDecimal.ONE));
            if (exactValue.subtract(value).abs().compareTo(tolerance) <= 0) {
                return exact;
            }
        } catch (CalcException ignored) {
        }
        return null;
    }

    /**
     * Total of the tokens' flags values, the unit in which input length is capped at 99.
     */
    public static int sumLength(ArrayList list) {
        int size = list.size();
        int total = 0;
        for (int i = 0; i < size; i++) {
            total += ((Token) list.get(i)).flags;
        }
        return total;
    }

    /**
     * Changes the base for later input and output; only a result already shown in input mode 2 is
     * rewritten in the new base.
     */
    public final void setRadix(int base) {
        radix = base;
        if (inputMode == 2 && resultValue != null) {
            String text = ExpressionParser.toRadixString(baseNValue, base);
            // A null from toRadixString means the value cannot be written in that base; the error
            // is shown but radix keeps the new base.
            if (text == null) {
                showError(CalcException.mathError());
                return;
            }
            resultText = text;
        }
    }

    /**
     * Switching modes closes any table or range prompt and clears the input.
     */
    public final void setMode(int newMode) {
        mode = newMode;
        tableView = null;
        tableInputStage = 0;
        resetInput();
        // Entering mode 4 always starts in base 10.
        if (newMode == 4) {
            radix = 10;
        }
    }

    public final void storeMemory(char name, BigDecimal value, SurdSum exact) {
        memory.setVariable(name, value, exact);
    }

    /**
     * Dropping parsedExprs makes the next evaluate reparse the input from its first statement.
     */
    public final void showError(CalcException error) {
        errorValue = error;
        inputMode = 3;
        parsedExprs = null;
        hasMoreResults = false;
    }

    /**
     * Shows a value produced outside evaluate (store, recall, M+) the same way evaluate shows its
     * own results.
     */
    public final void showResult(BigDecimal number, SurdSum exact, String prefix, String override) {
        inputMode = 2;
        resultValue = number;
        exactResult = exact;
        preferFraction = false;
        CalcSettings cfg = settings;
        fractionFlag = cfg.mixedFraction;
        // The exact form is chosen only when one exists, ioMode is 1 and RationalFormat can write
        // it; otherwise the decimal is shown.
        valueMode = exact == null || cfg.ioMode != 1 || formatFraction(exact) == null ? 1 : 2;
        refreshResult();
        // The prefix is set after refreshResult, so it is appended to the input line, as in "→A",
        // rather than to the result text.
        prefixText = prefix;
        mathPreview = override;
        engExponent = null;
        hasMoreResults = false;
        parsedExprs = null;
        historyIndex = -1;
        // The cursor goes to the end so editing after the result continues at the end of the line.
        cursor = tokens.size();
    }

    /**
     * Starts prompting for every variable in the input; on empty input or in the error state
     * nothing happens.
     */
    public final void beginVariablesEntry() {
        ArrayList current = tokens;
        if (!current.isEmpty() && inputMode != 3) {
            ArrayList symbols = pendingSymbols;
            symbols.clear();
            symbols.addAll(collectVariables(current, '\0'));
            // With no variables there is nothing to ask, so the input is evaluated at once and
            // repeatPrompts records whether that succeeded.
            if (symbols.isEmpty()) {
                evaluate(false);
                repeatPrompts = inputMode == 2;
                return;
            }
            pendingOperation = 1;
            pendingIndex = 0;
            pendingTokens.clear();
            repeatSolve = false;
            repeatPrompts = false;
        }
    }

    /**
     * Opens the equation editor with a zeroed grid whose size depends on kind; for kind 2 that is
     * 3 rows of 4 coefficients.
     */
    public final void createMatrix(int kind) {
        mode = 5;
        matrixKind = kind;
        matrixValues = new BigDecimal[matrixRows()][matrixCols()];
        fractions = new SurdSum[matrixRows()][matrixCols()];
        // Unedited cells count as zero while their fractions stay null, so solving uses the
        // decimal zero for them.
        for (BigDecimal[] row : matrixValues) {
            Arrays.fill(row, BigDecimal.ZERO);
        }
        matrixCol = 0;
        matrixRow = 0;
        matrixEntry.clear();
        matrixError = null;
        solutionRows = null;
        solutionMessage = null;
    }

    // Solving for the variable named after a trailing ", X", or for X.
    public final void beginSolveEntry() {
        ArrayList current = tokens;
        if (!current.isEmpty() && inputMode != 3) {
            variableName = 'X';
            int size = current.size();
            // A trailing kind 14 token followed by a kind 23 token names the target, so "Y²−4,Y"
            // solves for Y.
            if (size >= 2 && ((Token) current.get(size - 2)).kind == 14) {
                int last = size - 1;
                if (((Token) current.get(last)).kind == 23) {
                    variableName = ((Token) current.get(last)).text.charAt(0);
                }
            }
            ArrayList expression = tokensWithoutSuffix();
            boolean found = false;
            for (int i = 0; i < expression.size(); i++) {
                Token token = (Token) expression.get(i);
                if (token.kind == 23 && token.text.charAt(0) == variableName) {
                    found = true;
                }
            }
            // Solving for a variable absent from the expression fails with error code 6 and no
            // position.
            if (!found) {
                showError(new CalcException(6, -1));
                return;
            }
            ArrayList symbols = pendingSymbols;
            symbols.clear();
            // Other variables are prompted first and the target last; the target's value after its
            // prompt becomes the starting guess for solveRoot in handleListKey.
            symbols.addAll(collectVariables(expression, variableName));
            symbols.add(Character.valueOf(variableName));
            pendingOperation = 2;
            pendingIndex = 0;
            pendingTokens.clear();
            repeatSolve = false;
            repeatPrompts = false;
        }
    }

    /**
     * Builds a fresh view of the state without changing it. Precedence: open menu, equation
     * editor, table, range prompt, variable prompt, then the input line with its result or error.
     */
    public final ResultInfo buildDisplay() {
        ResultInfo display = new ResultInfo();
        String summaryText = "";
        display.title = "";
        display.pageIndex = -1;
        display.summary = "";
        ArrayList segments = new ArrayList<>();
        display.indicators = segments;
        display.collapsed = helpShown;
        display.label = requestedAction;
        if (shiftPressed) {
            segments.add("S");
        }
        if (alphaPressed) {
            segments.add("A");
        }
        // The memory indicator shows whenever variable M is non-zero.
        if (memory.getValue('M').signum() != 0) {
            segments.add("M");
        }
        if (storeArmed) {
            segments.add("STO");
        }
        if (recallArmed) {
            segments.add("RCL");
        }
        CalcSettings cfg = settings;
        int angleUnit = cfg.angleUnit;
        segments.add(angleUnit == 0 ? "D" : angleUnit == 1 ? "R" : "G");
        String modeLabel;
        switch (TokenCodes.codeIndex(mode)) {
            case 1:
                modeLabel = "CMPLX";
                break;
            case 2:
                modeLabel = "STAT";
                break;
            case 3:
                if (radix == 16) {
                    modeLabel = "Hex";
                } else if (radix == 2) {
                    modeLabel = "Bin";
                } else if (radix == 8) {
                    modeLabel = "Oct";
                } else {
                    modeLabel = "Dec";
                }
                break;
            case 4:
                modeLabel = "EQN";
                break;
            case 5:
                modeLabel = "MAT";
                break;
            case 6:
                modeLabel = "TABLE";
                break;
            case 7:
                modeLabel = "VCT";
                break;
            default:
                modeLabel = null;
                break;
        }
        if (modeLabel != null) {
            segments.add(modeLabel);
        }
        if (cfg.displayFormat == 2) {
            segments.add("FIX");
        }
        if (cfg.displayFormat == 3) {
            segments.add("SCI");
        }
        if (cfg.isMathIo()) {
            segments.add("Math");
        }
        if (mode == 1 && !history.isEmpty()) {
            // When not browsing, the start is one past the newest entry, so the up arrow shows
            // whenever history is non-empty; with 3 entries and historyIndex 2 only the up arrow
            // shows.
            int start = historyIndex >= 0 ? historyIndex : history.size();
            if (start > 0) {
                segments.add("\u25b2");
            }
            if (historyIndex >= 0 && historyIndex < history.size() - 1) {
                segments.add("\u25bc");
            }
        }
        if (hasMoreResults) {
            segments.add("Disp");
        }

        int menu = menuId;
        // With a menu open only the status segments and the menu lines are filled in.
        if (menu != 0) {
            List lines = null;
            if (menu == 12) {
                int resetStage = resetChoice;
                lines = Arrays.asList(resetStage == 1 ? "Reset Setup?" : resetStage == 2 ? "Clear Memory?" : "Reset All?",
                        "[=] : Yes", "[AC] : Cancel");
            } else if (menu == 13) {
                int resetStage = resetChoice;
                lines = Arrays.asList(resetStage == 1 ? "Reset Setup" : resetStage == 2 ? "Clear Memory" : "Reset All",
                        "Press [AC] Key");
            } else if (menu == 16 || menu == 17) {
                // Shows the digits typed so far, so after "0" the prompt reads "01~40? 0".
                lines = Arrays.asList(menu != 16 ? "CONV" : "CONST", "01~40? " + numberBuffer);
            } else if (menu == 23) {
                lines = statData.isExtended()
                        ? Arrays.asList("1:Type", "2:Data", "3:Sum", "4:Var", "5:Reg", "6:MinMax")
                        : Arrays.asList("1:Type", "2:Data", "3:Sum", "4:Var", "5:MinMax");
            } else if (menu == 24) {
                ArrayList items = new ArrayList<>();
                for (int i = 0; i < tableChoices.length; i++) {
                    items.add((i + 1) + ":" + tableChoices[i].text);
                }
                lines = items;
            } else if (menu == 30) {
                lines = Arrays.asList("Vct" + "ABC".charAt(selectedMatrix) + "(m) m?", "1:3", "2:2");
            } else {
                switch (TokenCodes.codeIndex(menu)) {
                    case 0:
                        lines = Arrays.asList("1:COMP", "2:CMPLX", "3:STAT", "4:BASE-N", "5:EQN", "6:MATRIX",
                                "7:TABLE", "8:VECTOR");
                        break;
                    case 1:
                        lines = Arrays.asList("1:MthIO", "2:LineIO", "3:Deg", "4:Rad", "5:Gra", "6:Fix", "7:Sci",
                                "8:Norm", "\u25bc");
                        break;
                    case 2:
                        lines = Arrays.asList("\u25b2", "1:ab/c", "2:d/c", "3:CMPLX", "4:STAT", "5:Disp",
                                "6:\u25c0CONT\u25b6");
                        break;
                    case 3:
                        lines = Arrays.asList("1:MathO", "2:LineO");
                        break;
                    case 4:
                        lines = Arrays.asList("Fix 0~9?");
                        break;
                    case 5:
                        lines = Arrays.asList("Sci 0~9?");
                        break;
                    case 6:
                        lines = Arrays.asList("Norm 1~2?");
                        break;
                    case 7:
                        lines = Arrays.asList("1:a+bi", "2:r\u2220\u03b8");
                        break;
                    case 8:
                        lines = Arrays.asList("Frequency?", "1:ON", "2:OFF");
                        break;
                    case 9:
                        lines = Arrays.asList("1:Dot", "2:Comma");
                        break;
                    case 10:
                        lines = Arrays.asList("Clear?", "1:Setup", "2:Memory", "3:All");
                        break;
                    case 13:
                        lines = Arrays.asList("1:\u00b0", "2:r", "3:g");
                        break;
                    case 14:
                        lines = Arrays.asList("1:sinh", "2:cosh", "3:tanh", "4:sinh\u207b\u00b9", "5:cosh\u207b\u00b9",
                                "6:tanh\u207b\u00b9", "7:Cot", "8:Cot\u207b\u00b9");
                        break;
                    case 15:
                        lines = Arrays.asList("CONST", "01~40?");
                        break;
                    case 16:
                        lines = Arrays.asList("CONV", "01~40?");
                        break;
                    case 17:
                        lines = Arrays.asList("1:anX+bnY=cn", "2:anX+bnY+cnZ=dn", "3:aX\u00b2+bX+c=0",
                                "4:aX\u00b3+bX\u00b2+cX+d=0");
                        break;
                    case 18:
                        lines = Arrays.asList("1:arg", "2:Conjg", "3:\u25b6r\u2220\u03b8", "4:\u25b6a+bi");
                        break;
                    case 19:
                        lines = Arrays.asList("1:and", "2:or", "3:xnor", "4:xor", "5:Not", "6:Neg", "\u25bc");
                        break;
                    case 20:
                        lines = Arrays.asList("\u25b2", "1:d", "2:h", "3:b", "4:o");
                        break;
                    case 21:
                        lines = Arrays.asList("1:1-VAR", "2:A+BX", "3:_+CX\u00b2", "4:ln X", "5:e^X",
                                "6:A\u00b7B^X", "7:A\u00b7X^B", "8:1/X");
                        break;
                    case 24:
                        lines = Arrays.asList("1:Dim", "2:Data", "3:MatA", "4:MatB", "5:MatC", "6:MatAns", "7:det",
                                "8:Trn");
                        break;
                    case 25:
                        lines = Arrays.asList("Matrix?", "1:MatA", "2:MatB", "3:MatC");
                        break;
                    case 26:
                        lines = Arrays.asList("1:3\u00d73", "2:3\u00d72", "3:3\u00d71", "4:2\u00d73", "5:2\u00d72",
                                "6:2\u00d71", "7:1\u00d73", "8:1\u00d72");
                        break;
                    case 27:
                        lines = Arrays.asList("1:Dim", "2:Data", "3:VctA", "4:VctB", "5:VctC", "6:VctAns", "7:Dot");
                        break;
                    case 28:
                        lines = Arrays.asList("Vector?", "1:VctA", "2:VctB", "3:VctC");
                        break;
                    case 29:
                        lines = Arrays.asList("VctA(m) m?", "1:3", "2:2");
                        break;
                    default:
                        break;
                }
            }
            display.lines = lines;
            return display;
        }

        // The editor shows, in priority order, an error, a solver message, the coefficient grid,
        // or one solution at a time.
        if (mode == 5) {
            if (matrixError != null) {
                display.detail = CalcUtil.errorMessage(matrixError.code);
                return display;
            }
            if (solutionMessage != null) {
                display.summary = solutionMessage;
                return display;
            }
            if (solutionRows == null) {
                display.entries = new ArrayList<>();
                for (int i = 0; i < matrixCols(); i++) {
                    display.entries.add(String.valueOf("abcd".charAt(i)));
                }
                display.blocks = new ArrayList<>();
                for (int row = 0; row < matrixRows(); row++) {
                    ArrayList cells = new ArrayList<>();
                    for (int col = 0; col < matrixCols(); col++) {
                        cells.add(formatMatrixCell(row, col));
                    }
                    display.blocks.add(cells);
                }
                display.startRow = matrixRow;
                display.endRow = matrixCol;
                if (!matrixEntry.isEmpty()) {
                    // While a cell is being typed its text becomes the title, and pageIndex at its
                    // length puts the cursor at the end.
                    display.pageIndex = (display.title = Parser.tokensToString(matrixEntry)).length();
                    return display;
                }
                display.summary = formatMatrixCell(matrixRow, matrixCol);
                return display;
            }
            String[] row = (String[]) solutionRows.get(solutionIndex);
            // The exact text is used only when asked for and available, and flagged tells the view
            // which form it got.
            boolean showExact = solutionDecimal && row[1] != null;
            display.title = row[0] + "=";
            display.summary = showExact ? row[1] : row[2];
            display.flagged = showExact;
            if (solutionIndex > 0) {
                segments.add("\u25b2");
            }
            if (solutionIndex < solutionRows.size() - 1) {
                segments.add("\u25bc");
            }
            return display;
        }

        Table table = tableView;
        if (table != null) {
            CalcException tableError = table.error;
            ArrayList edit = table.items;
            String caption = table.text;
            if (tableError != null) {
                display.detail = CalcUtil.errorMessage(tableError.code);
                return display;
            }
            // columnCount is used as the number of rows, and at most three rows are shown at once.
            int total = table.columnCount();
            int visibleCount = Math.min(3, total);
            // Keeps the selected row second in the window when possible: with 10 rows, row 5 shows
            // rows 4–6, row 0 shows 0–2, row 9 shows 7–9.
            int firstRow = Math.max(0, Math.min(table.row - 1, total - visibleCount));
            if (table.row < firstRow) {
                firstRow = table.row;
            }
            display.entries = Arrays.asList(table.labels);
            display.blocks = new ArrayList<>();
            display.items = table.multiRow ? new ArrayList<>() : null;
            for (int row = firstRow; row < firstRow + visibleCount; row++) {
                ArrayList block = new ArrayList<>();
                for (int index = 0; index < table.indexes.length; index++) {
                    block.add(tableCell(table, row, index));
                }
                display.blocks.add(block);
                List numbers = display.items;
                if (numbers != null) {
                    numbers.add(String.valueOf(row + 1));
                }
            }
            // startRow is the selected row's position inside the three-row window, not its
            // absolute index.
            display.startRow = table.row - firstRow;
            display.endRow = table.column;
            display.footer = !caption.isEmpty() ? caption : null;
            if (!edit.isEmpty()) {
                display.pageIndex = (display.title = Parser.tokensToString(edit)).length();
                return display;
            }
            display.summary = tableCell(table, table.row, table.column);
            return display;
        }

        if (tableInputStage > 0) {
            display.description = tableLabels[tableInputStage - 1];
            ArrayList entry = tableBoundTokens;
            display.pageIndex = (display.title = Parser.tokensToString(entry)).length();
            if (entry.isEmpty()) {
                // Until something is typed the prompt shows the bound currently stored for this
                // stage.
                summaryText = RealFormat.formatNumber(tableBounds[tableInputStage - 1], cfg);
            }
            display.summary = summaryText;
            return display;
        }

        if (pendingOperation != 0) {
            char symbol = (Character) pendingSymbols.get(pendingIndex);
            display.description = symbol + "?";
            ArrayList entry = pendingTokens;
            display.pageIndex = (display.title = Parser.tokensToString(entry)).length();
            // Until something is typed the prompt shows the variable's stored value, which
            // pressing key 50 keeps.
            display.summary = entry.isEmpty() ? RealFormat.formatNumber(memory.getValue(symbol), cfg) : summaryText;
            return display;
        }

        if (diffLabel != null && inputMode == 2) {
            display.subtitle = diffLabel;
        }
        StringBuilder builder = new StringBuilder();
        int position = -1;
        ArrayList current = tokens;
        // position becomes the character offset where the cursor falls in the concatenated token
        // text.
        for (int i = 0; i < current.size(); i++) {
            if (i == cursor) {
                position = builder.length();
            }
            builder.append(((Token) current.get(i)).text);
        }
        // A cursor at or past the last token maps to the end of the text.
        if (cursor >= current.size()) {
            position = builder.length();
        }
        // prefixText is appended to the input, so a store shows as "A+B→C".
        display.title = mathPreview == null ? builder + prefixText : mathPreview;
        tokenLength();
        if (inputMode == 1) {
            display.pageIndex = position;
        }
        if (inputMode == 3) {
            display.detail = CalcUtil.errorMessage(errorValue.code);
        }
        if (inputMode == 2) {
            display.summary = resultText;
            display.flagged = valueMode != 1;
        }
        if (cfg.isMathIo() && mathPreview == null) {
            // Math layout gets the cursor only while editing; -1 hides it on results and errors.
            display.source = StorageUtil.parseTokens(current, inputMode == 1 ? cursor : -1, new int[]{0});
        }
        return display;
    }

    /**
     * Handles keys while the start, end and step of the function table are asked for; keys 35 and
     * 8 leave the prompt.
     */
    public final void handleTableKey(int keyCode, boolean shift, boolean alpha) {
        ArrayList program = tableBoundTokens;
        if (keyCode != 35 && keyCode != 8) {
            // Key 34 removes the last typed token of the bound.
            if (keyCode == 34) {
                if (!program.isEmpty()) {
                    program.remove(program.size() - 1);
                }
                return;
            }

            if (keyCode == 50) {
                BigDecimal[] bounds = tableBounds;
                if (!program.isEmpty()) {
                    try {
                        // An empty entry keeps the current bound; a bound that fails to evaluate
                        // cancels the whole prompt and shows the error.
                        bounds[tableInputStage - 1] = Parser.parse(program).evaluate(this);
                    } catch (CalcException exception) {
                        tableInputStage = 0;
                        showError(exception);
                        return;
                    }
                }

                program.clear();
                // After the third bound the table is computed from the main input, which
                // evaluate's mode 7 branch already checked to parse.
                if (++tableInputStage > 3) {
                    tableInputStage = 0;
                    VariableStore store = memory;
                    try {
                        BigDecimal start = bounds[0];
                        BigDecimal end = bounds[1];
                        BigDecimal step = bounds[2];
                        // A zero step, or a step pointing away from end, is a math error: start 5,
                        // end 1, step 1 gives (−4 sign)·1 < 0.
                        if (step.signum() == 0 || end.compareTo(start) * step.signum() < 0) {
                            throw CalcException.mathError();
                        }
                        // lastIndex is floor((end − start)/step): start 1, end 5, step 0.5 gives
                        // 8, so 9 rows.
                        BigDecimal lastIndex = end.subtract(start).divide(step, MathContext.DECIMAL64)
                                .setScale(0, RoundingMode.FLOOR);
                        // More than 30 rows (lastIndex above 29) fails with error code 8.
                        if (lastIndex.compareTo(BigDecimal.valueOf(29L)) > 0) {
                            throw new CalcException(8, -1);
                        }
                        Expr function = Parser.parse(tokens);
                        ArrayList data = new ArrayList<>();
                        for (int index = 0; index <= lastIndex.intValue(); index++) {
                            // Each x is computed from its index instead of by adding step
                            // repeatedly.
                            BigDecimal x = BigDecimalMath.add(start,
                                    BigDecimalMath.normalize(step.multiply(BigDecimal.valueOf(index))));
                            // X is saved and restored in finally, so computing the table never
                            // changes the user's X, even when F(X) fails.
                            BigDecimal savedValue = store.getValue('X');
                            SurdSum savedExact = store.getSurd('X');
                            store.setVariable('X', x, null);
                            BigDecimal y;
                            try {
                                y = function.evaluate(this);
                            } catch (CalcException exception) {
                                // A failing row keeps its x with a null y, which tableCell shows
                                // as "ERROR".
                                y = null;
                            } finally {
                                store.setVariable('X', savedValue, savedExact);
                            }
                            data.add(new BigDecimal[]{x, y});
                        }
                        tableView = new Table("", new String[]{"X", "F(X)"}, data, new int[]{0, 1}, false, false, true);
                    } catch (CalcException exception) {
                        showError(exception);
                    }
                }
                return;
            }

            int digit = TokenCodes.digitValue(keyCode);
            Token token = null;
            // Digits count only without modifiers; a shifted or alpha digit enters nothing here.
            if (digit >= 0 && !shift && !alpha) {
                token = Token.digits[digit];
            } else if (digit < 0) {
                token = keyToToken(keyCode, shift, alpha);
            }
            // Kinds 16 and 15, which collectVariables treats as assignment and statement
            // separator, cannot be typed into a single value.
            if (token != null && token.kind != 16 && token.kind != 15) {
                program.add(token);
            }
            return;
        }
        tableInputStage = 0;
        program.clear();
    }

    // Positions of the separators and the closing token of the template opened at index.
    public final ArrayList findSeparators(int index) {
        // Depth counts nested template openers (kind 28) so their separators are skipped. Example:
        // tokens [open, a, sep, b, close] with index 0 give [2, 4]; if no closing token is found
        // only the separators are returned.
        ArrayList result = new ArrayList<>();
        int depth = 0;
        for (int i = index + 1; i < tokens.size(); i++) {
            int kind = ((Token) tokens.get(i)).kind;
            if (kind == 28) {
                depth++;
            } else if (kind == 30) {
                if (depth == 0) {
                    result.add(Integer.valueOf(i));
                    return result;
                }
                depth--;
            } else if (kind == 29 && depth == 0) {
                result.add(Integer.valueOf(i));
            }
        }
        return result;
    }

    /**
     * Returns to editing without touching tokens, cursor or the stored result values.
     */
    public final void clearEntry() {
        repeatSolve = false;
        repeatPrompts = false;
        diffLabel = null;
        inputMode = 1;
        prefixText = "";
        mathPreview = null;
        engExponent = null;
        hasMoreResults = false;
        parsedExprs = null;
        historyIndex = -1;
    }

    public final void handleStore(int keyCode) {
        // Both armed flags clear before the key is read, so any key ends the armed state and a
        // non-letter key just cancels.
        boolean storing = storeArmed;
        recallArmed = false;
        storeArmed = false;
        char name = TokenCodes.tokenToLetter(keyCode);
        if (name == '\0') {
            return;
        }
        if (storing) {
            // After a result or with empty input the line is replaced by Ans, so the stored value
            // can be re-evaluated from history.
            boolean replaceInput = inputMode == 2 || tokens.isEmpty();
            try {
                SurdSum exact = inputMode == 2 ? exactResult : null;
                BigDecimal val = currentNumber();
                // Typed input without a result is re-evaluated for an exact form, kept only if it
                // agrees with the decimal.
                if (exact == null && inputMode != 2 && !tokens.isEmpty()) {
                    exact = exactIfEqual(Parser.parse(tokens).exactOrNull(this), val);
                }
                memory.setVariable(name, val, exact);
                // Storing also makes the value the new Ans.
                memory.pushResult(exact, val);
                if (replaceInput) {
                    tokens.clear();
                    tokens.add(Token.ans);
                }
                showResult(val, exact, "\u2192" + name, null);
                saveHistory();
            } catch (CalcException exception) {
                showError(exception);
            }
            return;
        }
        // Recall shows the variable's value with "A=" in place of the input line and leaves tokens
        // unchanged.
        showResult(memory.getValue(name), memory.getSurd(name), "", name + "=");
    }

    public final void saveHistory() {
        ArrayList entries = history;
        // A copy of the tokens is stored, so later editing does not alter history entries.
        entries.add(new FunctionCall(resultText, new ArrayList<>(tokens)));
        while (entries.size() > 30) {
            entries.remove(0);
        }
    }

    /**
     * Same sum as sumLength(tokens); handleToken and handleFunction refuse input that would push
     * it above 99.
     */
    public final int tokenLength() {
        int size = tokens.size();
        int total = 0;
        for (int i = 0; i < size; i++) {
            total += ((Token) tokens.get(i)).flags;
        }
        return total;
    }

    /**
     * Full clear of input, result, error, table view and range prompt; settings and memory stay.
     */
    public final void resetInput() {
        tokens.clear();
        cursor = 0;
        inputMode = 1;
        errorValue = null;
        tableView = null;
        tableInputStage = 0;
        clearEntry();
        resultText = "";
        resultValue = null;
        exactResult = null;
        valueMode = 1;
    }

    /**
     * Priority: the displayed result, else the typed input evaluated now, else Ans. In the error
     * state with tokens present it re-evaluates the input and may throw again.
     */
    public final BigDecimal currentNumber() throws CalcException {
        if (inputMode == 2 && resultValue != null) {
            return resultValue;
        }
        if (inputMode != 2 && !tokens.isEmpty()) {
            return Parser.parse(tokens).evaluate(this);
        }
        return memory.lastValue;
    }

    // Index of the template token enclosing the given position, or -1.
    public final int findOpenBracket(int index) {
        // Closing tokens (kind 30) seen while scanning left raise depth so finished inner
        // templates are skipped; separators do not matter here. Example: tokens [open, a, sep,
        // open, b, close, c] from index 7 return 0.
        int depth = 0;
        for (int i = index - 1; i >= 0; i--) {
            int kind = ((Token) tokens.get(i)).kind;
            if (kind == 30) {
                depth++;
            } else if (kind == 28) {
                if (depth == 0) {
                    return i;
                }
                depth--;
            }
        }
        return -1;
    }

    /**
     * The exact form is preferred in math I/O whenever RationalFormat can write it; otherwise the
     * decimal is formatted with the current settings.
     */
    public final String formatMatrixCell(int row, int col) {
        SurdSum exact = fractions[row][col];
        String exactText = null;
        if (exact != null && settings.isMathIo()) {
            exactText = RationalFormat.format(exact, true, false);
        }
        if (exactText != null) {
            return exactText;
        }
        return RealFormat.formatNumber(matrixValues[row][col], settings);
    }

    public final int matrixCols() {
        return matrixKind != 1 && matrixKind != 3 ? 4 : 3;
    }

    public final int matrixRows() {
        return matrixKind == 1 ? 2 : (matrixKind == 2 ? 3 : 1);
    }

    // Input without a trailing ", X" that names the variable to solve for.
    public final ArrayList tokensWithoutSuffix() {
        // Always returns a new list, so callers may change it without touching tokens.
        int size = tokens.size();
        if (size >= 2) {
            int commaIndex = size - 2;
            if (((Token) tokens.get(commaIndex)).kind == 14 && ((Token) tokens.get(size - 1)).kind == 23) {
                return new ArrayList<>(tokens.subList(0, commaIndex));
            }
        }
        return new ArrayList<>(tokens);
    }

    /**
     * Returns null when RationalFormat cannot write the value; callers use that as "no exact
     * display".
     */
    public final String formatFraction(SurdSum exact) {
        return RationalFormat.format(exact, settings.ioMode == 1, fractionFlag);
    }

    public final void evaluate(boolean forceFraction) {
        // Evaluating with an empty input line is a no-op; after a result the shown tokens are
        // evaluated again.
        if (inputMode == 1 && tokens.isEmpty()) {
            return;
        }
        CalcSettings cfg = settings;
        // Modes 2, 6 and 8 compile to a CalcValue, which may be a scalar, a matrix or a vector.
        if (mode == 2 || mode == 6 || mode == 8) {
            try {
                CompileResult compiled = CalcValue.compile(tokens, evalContext);
                CalcValue result = (CalcValue) compiled.value;
                inputMode = 2;
                prefixText = "";
                mathPreview = null;
                engExponent = null;
                hasMoreResults = false;
                parsedExprs = null;
                historyIndex = -1;
                valueMode = 1;
                exactResult = null;
                if (result.isScalar()) {
                    lastResult = result;
                    memory.pushResult(null, resultValue = result.real);
                    int kind = compiled.outputForm;
                    // The compile result's output form decides literal form: 2 always, 0 only in mode
                    // 2 when polar complex output is set.
                    boolean forceLiteral = kind == 2 || (kind == 0 && cfg.polarComplex && mode == 2);
                    resultText = result.format(cfg, forceLiteral);
                    saveHistory();
                    return;
                }
                // Matrix and vector results open a table view named MatAns or VctAns and are not
                // written to history or pushed as Ans.
                BigDecimal[][] matrix = result.matrix;
                if (matrix != null) {
                    resultMatrix = matrix;
                    resultText = "";
                    tableView = Table.ofMatrix("MatAns", matrix);
                    return;
                }
                BigDecimal[] vector = resultVector = result.vector;
                resultText = "";
                tableView = Table.ofMatrix("VctAns", new BigDecimal[][]{vector});
            } catch (CalcException exception) {
                showError(exception);
            }
            return;
        }

        // Mode 4 evaluates integers with bitwise operators in the current radix.
        if (mode == 4) {
            try {
                int currentRadix = radix;
                long previous = baseNValue;
                if (tokens.isEmpty()) {
                    throw CalcException.syntaxError(0);
                }
                ExpressionParser parser = new ExpressionParser(tokens, currentRadix);
                // The previous result is handed to the parser for use in the new expression.
                parser.lastValue = previous;
                long result = parser.parseBitwise();
                // Tokens left after the parse stop is a syntax error placed at the first unread
                // token.
                if (parser.pos < tokens.size()) {
                    throw CalcException.syntaxError(parser.pos);
                }
                String text = ExpressionParser.toRadixString(result, radix);
                // A result that toRadixString cannot write in the current base is a math error and
                // leaves baseNValue unchanged.
                if (text == null) {
                    throw CalcException.mathError();
                }
                baseNValue = result;
                memory.pushResult(null, BigDecimal.valueOf(result));
                inputMode = 2;
                resultValue = BigDecimal.valueOf(result);
                exactResult = null;
                valueMode = 1;
                resultText = text;
                prefixText = "";
                mathPreview = null;
                engExponent = null;
                hasMoreResults = false;
                parsedExprs = null;
                historyIndex = -1;
                saveHistory();
            } catch (CalcException exception) {
                showError(exception);
            }
            return;
        }

        // Mode 7 only checks that the input parses, then starts the range prompts; handleTableKey
        // computes the values.
        if (mode == 7) {
            try {
                Parser.parse(tokens);
            } catch (CalcException exception) {
                showError(exception);
                return;
            }
            tableInputStage = 1;
            tableBoundTokens.clear();
            return;
        }

        try {
            // Statements are split once and run one per call. "1+1:2×3" shows 2 with Disp on the
            // first press and 6 on the second, and only then saves history.
            if (parsedExprs == null || exprIndex >= parsedExprs.size()) {
                parsedExprs = Parser.splitArguments(tokens);
                exprIndex = 0;
            }
            Expr result = (Expr) parsedExprs.get(exprIndex);
            BigDecimal value = result.evaluate(this);
            // A position-shift wrapper is looked through so a Pol or Rec conversion inside it is
            // still recognised.
            Expr exact = result instanceof PositionShiftExpr ? ((PositionShiftExpr) result).inner : result;
            preferFraction = forceFraction;
            fractionFlag = cfg.mixedFraction;
            // Pol and Rec show both outputs in the text, but only the magnitude becomes the
            // numeric result and Ans.
            if (exact instanceof PolarConversionExpr) {
                PolarConversionExpr conversionExpr = (PolarConversionExpr) exact;
                boolean polar = conversionExpr.operator == Token.pol;
                String separator = cfg.commaSeparator ? ";" : ",";
                resultText = (polar ? "r=" : "X=") + RealFormat.formatNumber(conversionExpr.magnitude, cfg) + separator
                        + (polar ? "\u03b8=" : "Y=") + RealFormat.formatNumber(conversionExpr.angle, cfg);
                resultValue = conversionExpr.magnitude;
                exactResult = null;
                valueMode = 1;
            } else {
                resultValue = value;
                // The exact form is kept only when it agrees with the decimal within
                // exactIfEqual's tolerance.
                exactResult = exactIfEqual(result.exactOrNull(this), value);
                valueMode = resultKind(forceFraction);
                refreshResult();
            }
            memory.pushResult(exactResult, resultValue);
            hasMoreResults = ++exprIndex < parsedExprs.size();
            inputMode = 2;
            prefixText = "";
            mathPreview = null;
            engExponent = null;
            historyIndex = -1;
            if (!hasMoreResults) {
                saveHistory();
            }
        } catch (CalcException exception) {
            // a real-mode math error from a square root may still have a complex answer
            if (exception.code == 1
                    && !tokens.contains(Token.colon)
                    && (tokens.contains(Token.sqrt) || tokens.contains(Token.sqrtBrace))) {
                try {
                    CalcValue result = (CalcValue) CalcValue.compile(tokens, evalContext).value;
                    // The complex answer replaces the error only when the compiled result has a
                    // non-zero imaginary part; otherwise the original error is shown.
                    if (result.isScalar() && result.imag.signum() != 0) {
                        inputMode = 2;
                        prefixText = "";
                        mathPreview = null;
                        engExponent = null;
                        hasMoreResults = false;
                        parsedExprs = null;
                        historyIndex = -1;
                        valueMode = 1;
                        exactResult = null;
                        // resultValue stays null, so keys that convert the shown result ignore
                        // this complex answer.
                        resultValue = null;
                        resultText = result.format(cfg, false);
                        saveHistory();
                        return;
                    }
                } catch (CalcException ignored) {
                }
            }
            showError(exception);
        }
    }

    public final String tableCell(Table table, int row, int col) {
        // Rows past the data, such as the blank row for appending, show as empty.
        if (row >= table.values.size()) {
            return "";
        }
        BigDecimal value = ((BigDecimal[]) table.values.get(row))[table.indexes[col]];
        if (value == null) {
            return "ERROR";
        }
        return RealFormat.formatNumber(value, settings);
    }

    // 3: degree-minute-second form, 2: exact form, 1: decimal.
    public final int resultKind(boolean forceFraction) {
        for (int i = 0; i < tokens.size(); i++) {
            // A kind 27 token selects degree-minute-second output, unless a kind 21 token is also
            // present or formatDegrees cannot write the value.
            if (((Token) tokens.get(i)).kind == 27) {
                boolean found = false;
                for (int j = 0; j < tokens.size(); j++) {
                    if (((Token) tokens.get(j)).kind == 21) {
                        found = true;
                        break;
                    }
                }
                if (!found && RealFormat.formatDegrees(resultValue, settings) != null) {
                    return 3;
                }
                break;
            }
        }

        // forceFraction asks for the decimal here; an exact form is only considered without it.
        if (!forceFraction && exactResult != null) {
            // in line output a rational result stays exact only when a fraction was typed
            boolean showExact = settings.ioMode == 1;
            if (!showExact && exactResult.isRational()) {
                for (int i = 0; i < tokens.size(); i++) {
                    Token token = (Token) tokens.get(i);
                    if (token == Token.cornerMark || token == Token.braceOpen || token == Token.braceOpenAlt) {
                        showExact = true;
                        break;
                    }
                }
            }
            if (!showExact) {
                return 1;
            }
            // An exact form RationalFormat cannot write falls back to decimal.
            if (formatFraction(exactResult) != null) {
                return 2;
            }
        }
        return 1;
    }

    public final void handleToken(Token token) {
        if (inputMode == 2) {
            // A token typed after a result starts a new line instead of editing the old one.
            tokens.clear();
            int normalized = TokenCodes.codeIndex(token.kind);
            // an operator typed after a result continues from Ans
            if (normalized == 3 || normalized == 4 || normalized == 5 || normalized == 6 || normalized == 7
                    || normalized == 8 || normalized == 9 || normalized == 16 || normalized == 17 || normalized == 18
                    || normalized == 19) {
                tokens.add(Token.ans);
            }
            cursor = tokens.size();
            clearEntry();
        }

        int kind;
        // Inserts unless overwrite is on and the cursor sits on a normal token; template tokens
        // (kinds 28, 29, 30) are never overwritten.
        if (!insertMode || cursor >= tokens.size() || (kind = ((Token) tokens.get(cursor)).kind) == 28 || kind == 29
                || kind == 30) {
            // The limit is 99 flags units: with 98 used, a token with flags 2 is refused.
            if (tokenLength() + token.flags > 99) {
                return;
            }
            tokens.add(cursor, token);
        } else {
            if (tokenLength() - ((Token) tokens.get(cursor)).flags + token.flags > 99) {
                return;
            }
            tokens.set(cursor, token);
        }
        cursor++;
        // Any edit discards the split statements so the next evaluate reparses.
        parsedExprs = null;
    }

    public final void handleFunction(Token name) {
        ArrayList prefix = new ArrayList<>();
        if (inputMode == 2) {
            tokens.clear();
            cursor = 0;
            clearEntry();
            // After a result, a fraction or power template takes Ans as its first part.
            if (name == Token.braceOpen || name == Token.powerBrace) {
                prefix.add(Token.ans);
            }
        }

        ArrayList program = new ArrayList<>();
        program.add(name);
        // A template is its opener, one separator per slot after the first, and a closing token;
        // two slots give [name, pipe, close].
        for (int i = 1; i < name.getSlotCount(); i++) {
            program.add(Token.pipe);
        }
        program.add(Token.braceClose);

        int group = cursor;
        ArrayList groupExpr = new ArrayList<>(prefix);
        // a fraction typed right after a number takes that number as its numerator
        if (name == Token.braceOpen && prefix.isEmpty()) {
            scan:
            for (; group > 0; group--) {
                // Scans left over tokens of codes 0, 1 and 21 to 24; the first other token ends
                // the numerator.
                int code = TokenCodes.codeIndex(((Token) tokens.get(group - 1)).kind);
                if (code != 0 && code != 1) {
                    switch (code) {
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                            break;
                        default:
                            break scan;
                    }
                }
            }
            groupExpr.addAll(tokens.subList(group, cursor));
        }

        // The whole insertion is refused if it would take the line past 99 flags units.
        if (tokenLength() + sumLength(program) + sumLength(prefix) > 99) {
            return;
        }

        // For a power, the Ans prefix goes before the template and the cursor lands in the first
        // slot, after the opener.
        if (name == Token.powerBrace) {
            tokens.addAll(cursor, prefix);
            cursor += prefix.size();
            tokens.addAll(cursor, program);
            cursor++;
        } else if (!groupExpr.isEmpty()) {
            // The numerator tokens are moved inside a new fraction. Tokens [1, 2] with cursor 2
            // become [open, 1, 2, pipe, close] with cursor 4, at the start of the denominator.
            for (int i = group; i < cursor; i++) {
                tokens.remove(group);
            }
            ArrayList subMathBlock = new ArrayList<>();
            subMathBlock.add(name);
            subMathBlock.addAll(groupExpr);
            subMathBlock.add(Token.pipe);
            subMathBlock.add(Token.braceClose);
            tokens.addAll(group, subMathBlock);
            cursor = groupExpr.size() + group + 2;
        } else {
            // With nothing to take as numerator, the empty template is inserted and the cursor
            // placed in its first slot.
            tokens.addAll(cursor, program);
            cursor++;
        }
        parsedExprs = null;
    }

    /**
     * Inserts a token chosen outside the keypad; while a prompt or menu is open nothing is
     * inserted and only the display is returned.
     */
    public final ResultInfo pressToken(Token token) {
        if (pendingOperation == 0 && menuId == 0) {
            // An error on screen is cleared before the token is typed.
            if (inputMode == 3) {
                resetInput();
            }
            if (token.kind == 28) {
                handleFunction(token);
            } else {
                handleToken(token);
            }
            return buildDisplay();
        }
        return buildDisplay();
    }

    /**
     * Mode-specific keys are handled first (via the mode's code index), then the shared keypad
     * meanings, then templates in math I/O, then keyToToken.
     */
    public final void handleKey(int keyCode, boolean shift, boolean alpha) {
        int digit = TokenCodes.digitValue(keyCode);
        int phase = TokenCodes.codeIndex(mode);
        if (phase == 1) {
            if (keyCode == 26 && !shift && !alpha) {
                handleToken(Token.imaginaryUnit);
                return;
            }
            if (keyCode == 19 && shift) {
                handleToken(Token.angle);
                return;
            }
            if (digit == 2 && shift) {
                openMenu(19);
                return;
            }
            if (keyCode == 29 && !alpha) {
                return;
            }
        } else if (phase == 2) {
            if (digit == 1 && shift) {
                openMenu(23);
                return;
            }
        } else if (phase == 3) {
            // In phase 3 without modifiers, keys 15 to 18 change base, keys 19 to 24 type letters
            // A to F, and all other non-digit keys outside the allowed list are ignored.
            if (!shift && !alpha) {
                if (keyCode == 15) {
                    setRadix(10);
                    return;
                }
                if (keyCode == 16) {
                    setRadix(16);
                    return;
                }
                if (keyCode == 17) {
                    setRadix(2);
                    return;
                }
                if (keyCode == 18) {
                    setRadix(8);
                    return;
                }
                if (keyCode == 19 || keyCode == 20 || keyCode == 21 || keyCode == 22 || keyCode == 23 || keyCode == 24) {
                    int index = keyCode == 19 ? 0 : keyCode == 20 ? 1 : keyCode == 21 ? 2 : keyCode == 22 ? 3
                            : keyCode == 23 ? 4 : 5;
                    handleToken(Token.letters[index]);
                    return;
                }
                if (digit < 0 && keyCode != 44 && keyCode != 45 && keyCode != 39 && keyCode != 40 && keyCode != 27
                        && keyCode != 28 && keyCode != 34 && keyCode != 35 && keyCode != 8 && keyCode != 50
                        && keyCode != 3 && keyCode != 4 && keyCode != 5 && keyCode != 6 && keyCode != 7
                        && keyCode != 49) {
                    return;
                }
            } else {
                // In phase 3 with a modifier only the listed shortcuts work; every other modified
                // key except unshifted 49 is dropped.
                if (digit == 3 && shift) {
                    openMenu(20);
                    return;
                }
                if (keyCode == 35 && shift) {
                    helpShown = true;
                    return;
                }
                if (keyCode == 7) {
                    openMenu(shift ? 2 : 1);
                    return;
                }
                if (keyCode != 49 || shift) {
                    return;
                }
            }
        } else if (phase == 5) {
            if (digit == 4 && shift) {
                openMenu(25);
                return;
            }
            if (keyCode == 29 && !alpha) {
                return;
            }
        } else if (phase == 7) {
            if (digit == 5 && shift) {
                openMenu(28);
                return;
            }
            if (keyCode == 29 && !alpha) {
                return;
            }
        }

        digit = TokenCodes.digitValue(keyCode);
        CalcSettings cfg = settings;
        // Shifted digits open menus or request host actions; alpha digits 0, 6 and 3 request copy,
        // paste and distribute; alpha 9 types the lim template in math I/O, otherwise lim(.
        if (digit >= 0) {
            if (shift) {
                switch (digit) {
                    case 0:
                        handleToken(Token.rnd);
                        return;
                    case 1:
                        requestedAction = "STAT";
                        return;
                    case 6:
                        requestedAction = "HELP";
                        return;
                    case 7:
                        openMenu(16);
                        return;
                    case 8:
                        openMenu(17);
                        return;
                    case 9:
                        openMenu(11);
                        return;
                    default:
                        return;
                }
            }
            if (!alpha) {
                handleToken(Token.digits[digit]);
                return;
            }
            if (digit == 0) {
                requestedAction = "COPY";
                return;
            }
            if (digit == 6) {
                requestedAction = "PASTE";
                return;
            }
            if (digit == 3) {
                requestedAction = "DISTR";
                return;
            }
            if (digit == 9) {
                if (cfg.isMathIo()) {
                    handleFunction(Token.limitBrace);
                    return;
                }
                handleToken(Token.limit);
            }
            return;
        }

        int buttonCode = TokenCodes.codeIndex(keyCode);
        // Without modifiers this key types the degree-minute-second mark while editing and toggles
        // that view on a result; with shift it toggles the factored view.
        if (buttonCode == 19) {
            if (alpha) {
                char letter = TokenCodes.tokenToLetter(keyCode);
                handleToken(Token.variables["ABCDEFXYM".indexOf(letter)]);
                return;
            }
            if (shift) {
                if (inputMode == 2 && resultValue != null) {
                    if (valueMode == 4) {
                        valueMode = 1;
                        refreshResult();
                    } else {
                        try {
                            // factorize is tried first so a value that cannot be factored shows
                            // its error instead of silently keeping the decimal.
                            RealFormat.factorize(resultValue);
                            valueMode = 4;
                            refreshResult();
                        } catch (CalcException exception) {
                            showError(exception);
                        }
                    }
                }
                return;
            }
            if (inputMode != 2) {
                handleToken(Token.degreeMark);
                return;
            }
            if (resultValue != null) {
                valueMode = valueMode == 3 ? 1 : 3;
                refreshResult();
            }
            return;
        }

        if (buttonCode == 20) {
            if (alpha) {
                handleToken(Token.variables[2]);
                return;
            }
            if (shift) {
                handleToken(Token.abs);
                return;
            }
            openMenu(15);
            return;
        }

        // Shift arms store, plain arms recall, alpha zeroes A to F, X and Y; M is left unchanged.
        if (buttonCode == 24) {
            if (!alpha) {
                if (shift) {
                    storeArmed = true;
                    return;
                }
                recallArmed = true;
                return;
            }
            char[] vars = "ABCDEFXY".toCharArray();
            for (char var : vars) {
                memory.setVariable(var, BigDecimal.ZERO, null);
            }
            return;
        }

        if (buttonCode == 25) {
            if (!alpha && inputMode == 2 && resultValue != null) {
                valueMode = 1;
                // First press picks a multiple-of-3 exponent from the decimal magnitude: 12345 has
                // magnitude 4 and gives "12.345×10^3", 0.00012 has magnitude −4 and gives
                // "120×10^-6". Shift starts one step higher, and later presses move by 3.
                if (engExponent == null) {
                    BigDecimal rounded = resultValue.round(RealFormat.MATH_CONTEXT);
                    int magnitude = rounded.signum() == 0 ? 0 : rounded.precision() - rounded.scale() - 1;
                    int exponent = (magnitude >= 0 ? magnitude / 3 : -((-magnitude + 2) / 3)) * 3;
                    engExponent = shift ? exponent + 3 : exponent;
                } else {
                    engExponent = engExponent.intValue() + (!shift ? -3 : 3);
                }
                int exponent = engExponent;
                MathContext context = RealFormat.MATH_CONTEXT;
                resultText = RealFormat.localize(RealFormat.stripZeros(resultValue.round(context).movePointLeft(exponent)
                        .round(context)).toPlainString() + "\u00d710^" + exponent, cfg);
            }
            return;
        }

        if (buttonCode == 28) {
            if (alpha) {
                char letter = TokenCodes.tokenToLetter(keyCode);
                handleToken(Token.variables["ABCDEFXYM".indexOf(letter)]);
                return;
            }
            // While editing, the key evaluates first; with shift nothing more happens after that
            // evaluation.
            if (inputMode == 1) {
                if (tokens.isEmpty()) {
                    return;
                }
                evaluate(false);
                if (inputMode != 2 || shift) {
                    return;
                }
            } else if (inputMode != 2 || resultValue == null) {
                return;
            }
            if (shift) {
                // Shift on an exact rational result flips between mixed and improper fraction.
                if (valueMode == 2 && exactResult != null && exactResult.isRational()) {
                    fractionFlag = !fractionFlag;
                    refreshResult();
                }
                return;
            }
            // An exact result switches back to decimal.
            if (valueMode == 2) {
                valueMode = 1;
                refreshResult();
                return;
            }
            boolean mathOutput = cfg.ioMode == 1;
            SurdSum exact = null;
            SurdSum current = exactResult;
            // The stored exact form is reused when it is rational, or in math output unless
            // preferFraction is set and it has no pi term.
            if (current == null || current.isRational() || mathOutput && (!preferFraction || current.hasPi)) {
                exact = current;
            }
            if (exact == null || formatFraction(exact) == null) {
                // Otherwise a fraction with denominator at most 99999 is tried, then, in math
                // output only, SurdSum.fromDecimal.
                exact = SurdSum.ofRational(Rational.approximate(resultValue, 99999L, SurdSum.epsilon));
                if ((exact == null || formatFraction(exact) == null) && mathOutput) {
                    exact = SurdSum.fromDecimal(resultValue);
                }
            }
            if (exact != null && formatFraction(exact) != null) {
                exactResult = exact;
                valueMode = 2;
                refreshResult();
                return;
            }
            // If nothing can be written exactly the result stays in decimal.
            if (valueMode != 1) {
                valueMode = 1;
                refreshResult();
            }
            return;
        }

        if (buttonCode == 29) {
            // Alpha types variable 8, which is M in keyToToken's letter order.
            if (alpha) {
                handleToken(Token.variables[8]);
                return;
            }
            // Like store, M+ and M− replace the input with Ans after a result or on an empty line.
            boolean replaceInput = inputMode == 2 || tokens.isEmpty();
            try {
                BigDecimal val = currentNumber();
                BigDecimal varValue = memory.getValue('M');
                // Shift subtracts from M, otherwise the value is added; the value also becomes
                // Ans.
                memory.setVariable('M', shift ? BigDecimalMath.subtract(varValue, val) : BigDecimalMath.add(varValue, val),
                        null);
                memory.pushResult(null, val);
                if (replaceInput) {
                    tokens.clear();
                    tokens.add(Token.ans);
                }
                showResult(val, null, shift ? "M\u2212" : "M+", null);
                saveHistory();
            } catch (CalcException exception) {
                showError(exception);
            }
            return;
        }

        if (buttonCode == 33) {
            if (shift) {
                insertMode = !insertMode;
                return;
            }
            // On a result, delete only returns to editing with the cursor at the end.
            if (inputMode == 2) {
                cursor = tokens.size();
                clearEntry();
                return;
            }
            // With overwrite on, the token under the cursor is deleted; otherwise the one before
            // it.
            int index = insertMode && cursor < tokens.size() ? cursor : cursor - 1;
            if (index < 0) {
                return;
            }
            int kind = ((Token) tokens.get(index)).kind;
            if (kind != 28 && kind != 29 && kind != 30) {
                tokens.remove(index);
                if (index < cursor) {
                    cursor--;
                }
            } else {
                // deleting any part of a template removes the template but keeps its contents
                if (kind != 28) {
                    index = findOpenBracket(index);
                }
                if (index >= 0) {
                    ArrayList offsets = findSeparators(index);
                    // Separators are removed from the last to the first so earlier indices stay
                    // valid, and the cursor moves back for each removal before it.
                    for (int i = offsets.size() - 1; i >= 0; i--) {
                        int offset = (Integer) offsets.get(i);
                        tokens.remove(offset);
                        if (cursor > offset) {
                            cursor--;
                        }
                    }
                    tokens.remove(index);
                    if (cursor > index) {
                        cursor--;
                    }
                }
            }
            parsedExprs = null;
            return;
        }

        if (buttonCode == 34) {
            if (shift) {
                helpShown = true;
                return;
            }
            resetInput();
            return;
        }

        if (buttonCode == 48) {
            if (alpha) {
                handleToken(Token.preAns);
                return;
            }
            if (shift) {
                openMenu(14);
                return;
            }
            handleToken(Token.ans);
            return;
        }

        if (buttonCode == 49) {
            if (alpha) {
                requestedAction = "HISTORY";
                return;
            }
            // After a solve or a prompt-based evaluation, the plain evaluate key repeats that
            // operation instead of re-running the line.
            if (!shift && inputMode == 2 && !hasMoreResults && repeatSolve) {
                beginSolveEntry();
                return;
            }
            if (!shift && inputMode == 2 && !hasMoreResults && repeatPrompts) {
                beginVariablesEntry();
                return;
            }
            // The shift variant forces the decimal form, but only in math I/O.
            evaluate(shift && cfg.isMathIo());
            return;
        }

        switch (buttonCode) {
            case 2:
            case 3: {
                boolean left = keyCode == 3;
                // On a result, left puts the cursor at the end and right at the start, unless a
                // recall preview is shown.
                if (inputMode == 2) {
                    if (mathPreview != null) {
                        return;
                    }
                    cursor = left ? tokens.size() : 0;
                    clearEntry();
                    return;
                }
                if (tokens.isEmpty()) {
                    return;
                }
                // Cursor movement wraps: left from 0 goes to the end, right from the end goes to
                // 0.
                if (left) {
                    cursor = cursor > 0 ? cursor - 1 : tokens.size();
                    return;
                }
                cursor = cursor < tokens.size() ? cursor + 1 : 0;
                return;
            }
            case 4:
            case 5: {
                boolean up = keyCode == 5;
                // inside a fraction, up and down move between numerator and denominator
                if (inputMode == 1 && cfg.isMathIo()) {
                    int insideStart;
                    // Walks outward through enclosing templates until it reaches a fraction opener
                    // or runs out.
                    for (insideStart = findOpenBracket(cursor);
                         insideStart >= 0
                                 && tokens.get(insideStart) != Token.braceOpen
                                 && tokens.get(insideStart) != Token.braceOpenAlt;
                         insideStart = findOpenBracket(insideStart)) {
                    }
                    if (insideStart >= 0) {
                        ArrayList separators = findSeparators(insideStart);
                        int count = separators.size();
                        // At least a divider and a closing token are needed; with three separators
                        // the first belongs to a whole-number part, so the numerator starts after
                        // it.
                        if (count >= 2) {
                            if (count == 3) {
                                insideStart = (Integer) separators.get(0);
                            }
                            int numerStart = insideStart + 1;
                            int numerEnd = (Integer) separators.get(count - 2);
                            int denomStart = numerEnd + 1;
                            int denomEnd = (Integer) separators.get(count - 1);
                            if (!up && cursor >= numerStart && cursor <= numerEnd) {
                                // Moving down keeps the offset within the slot but clamps it to
                                // the other slot's length: in [open, 1, pipe, 2, close] the cursor
                                // at 2 goes to 4.
                                cursor = Math.min(cursor - numerStart, denomEnd - denomStart) + denomStart;
                                return;
                            }
                            if (up && cursor >= denomStart && cursor <= denomEnd) {
                                cursor = Math.min(cursor - denomStart, numerEnd - numerStart) + numerStart;
                            }
                            // Inside a fraction the key never browses history, even when the
                            // cursor did not move.
                            return;
                        }
                    }
                }
                // History is browsed only after a result or on an empty line.
                if (!history.isEmpty() && (inputMode != 1 || tokens.isEmpty())) {
                    int current = historyIndex;
                    if (current < 0) {
                        // After a result the newest entry counts as the one shown, so up goes to
                        // the one before it; on an empty line up shows the newest.
                        current = inputMode == 2 ? history.size() - 1 : history.size();
                    }
                    int nextIndex = current + (up ? -1 : 1);
                    if (nextIndex >= 0 && nextIndex < history.size()) {
                        historyIndex = nextIndex;
                        FunctionCall entry = (FunctionCall) history.get(nextIndex);
                        tokens.clear();
                        tokens.addAll(entry.args);
                        cursor = tokens.size();
                        inputMode = 2;
                        resultText = entry.name;
                        // Recalled entries show only their stored text; with resultValue null the
                        // conversion keys ignore them.
                        resultValue = null;
                        prefixText = "";
                        mathPreview = null;
                        parsedExprs = null;
                        engExponent = null;
                        hasMoreResults = false;
                        // A recalled entry is evaluated afresh: no L−R line, no repeated solve.
                        repeatSolve = false;
                        repeatPrompts = false;
                        diffLabel = null;
                    }
                }
                return;
            }
            case 6:
                openMenu(shift ? 2 : 1);
                return;
            case 7:
                resetInput();
                return;
            case 8:
                if (alpha) {
                    handleToken(Token.equals);
                    return;
                }
                if (shift) {
                    beginSolveEntry();
                    return;
                }
                beginVariablesEntry();
                return;
            default:
                break;
        }

        if (cfg.isMathIo() && alpha && keyCode == 12) {
            handleFunction(Token.prodBrace);
            return;
        }
        // In math I/O these keys open two-dimensional templates instead of typing flat tokens.
        if (cfg.isMathIo() && !alpha) {
            Token template = null;
            switch (TokenCodes.codeIndex(keyCode)) {
                case 9:
                    template = shift ? Token.derivativeBrace : Token.integralBrace;
                    break;
                case 11:
                    template = shift ? Token.sumBrace : Token.logBrace;
                    break;
                case 12:
                    template = shift ? Token.braceOpenAlt : Token.braceOpen;
                    break;
                case 13:
                    if (!shift) {
                        template = Token.sqrtBrace;
                    }
                    break;
                case 15:
                    template = shift ? Token.xRootBrace : Token.powerBrace;
                    break;
                case 16:
                    if (shift) {
                        template = Token.pow10Brace;
                    }
                    break;
                case 17:
                    if (shift) {
                        template = Token.expEBrace;
                    }
                    break;
                default:
                    break;
            }
            if (template != null) {
                handleFunction(template);
                return;
            }
        }

        // Remaining keys type whatever keyToToken gives them, or nothing.
        Token token = keyToToken(keyCode, shift, alpha);
        if (token != null) {
            handleToken(token);
        }
    }

    /**
     * Opens the table editor on the selected stored matrix or vector; the slot must already hold
     * data.
     */
    public final void openMatrixEditor(boolean vector) {
        menuId = 0;
        resetInput();
        if (vector) {
            BigDecimal[] data = vectorStore[selectedMatrix];
            String name = "Vct" + "ABC".charAt(selectedMatrix);
            String[] headers = new String[data.length];
            for (int i = 0; i < headers.length; i++) {
                headers[i] = String.valueOf(i + 1);
            }
            // A vector is edited as a one-row table with columns numbered from 1.
            ArrayList rows = CalcValue.toList(new BigDecimal[][]{data});
            int[] columns = new int[data.length];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = i;
            }
            tableView = new Table(name, headers, rows, columns, true, false, false);
            return;
        }
        BigDecimal[][] data = matrixStore[selectedMatrix];
        String name = "Mat" + "ABC".charAt(selectedMatrix);
        String[] headers = new String[data[0].length];
        for (int i = 0; i < headers.length; i++) {
            headers[i] = String.valueOf(i + 1);
        }
        ArrayList rows = CalcValue.toList(data);
        int[] columns = new int[data[0].length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = i;
        }
        // Row numbers are shown only when the matrix has more than one row.
        boolean numberedRows = data.length > 1;
        tableView = new Table(name, headers, rows, columns, true, false, numberedRows);
    }

    public final void openMenu(int id) {
        menuId = id;
        // Clearing the buffer makes every menu's digit entry start fresh.
        numberBuffer = "";
    }

    public final void openStatEditor() {
        menuId = 0;
        resetInput();
        CurveFitter data = statData;
        String[] headers;
        int[] indexes;
        boolean frequency = settings.statFrequency;
        // Rows hold x, y and frequency at indexes 0, 1 and 2, so the columns shown pick from those
        // by index.
        if (data.isExtended()) {
            headers = frequency ? new String[]{"X", "Y", "FREQ"} : new String[]{"X", "Y"};
            indexes = frequency ? new int[]{0, 1, 2} : new int[]{0, 1};
        } else {
            headers = frequency ? new String[]{"X", "FREQ"} : new String[]{"X"};
            indexes = frequency ? new int[]{0, 2} : new int[]{0};
        }
        tableView = new Table("", headers, data.points, indexes, true, true, true);
    }

    public final ResultInfo onKey(int keyCode) {
        // Cleared on every key, so a host request lasts for one display only.
        requestedAction = null;
        if (helpShown) {
            if (keyCode == 8) {
                helpShown = false;
                resetInput();
            }
            return buildDisplay();
        }
        // Keys 1 and 2 toggle shift and alpha, and turning one on turns the other off.
        if (keyCode == 1) {
            shiftPressed = !shiftPressed;
            alphaPressed = false;
            return buildDisplay();
        }
        if (keyCode == 2) {
            alphaPressed = !alphaPressed;
            shiftPressed = false;
            return buildDisplay();
        }
        boolean shift = shiftPressed;
        boolean alpha = alphaPressed;
        // Modifiers apply to one key only and are cleared before routing.
        alphaPressed = false;
        shiftPressed = false;
        int menu = menuId;
        CalcSettings cfg = settings;
        if (menu != 0) {
            if (keyCode == 35 || keyCode == 8) {
                menuId = 0;
            } else if (menu == 13) {
                menuId = 0;
            } else if (menu == 16 || menu == 17) {
                int digit = TokenCodes.digitValue(keyCode);
                // Two digits choose an entry: "07" types entry 7 (index 6). A number outside 1 to
                // 40 just closes the menu.
                if (digit >= 0 && (numberBuffer = numberBuffer + digit).length() >= 2) {
                    int number = Integer.parseInt(numberBuffer);
                    menuId = 0;
                    numberBuffer = "";
                    if (number >= 1 && number <= 40) {
                        handleToken(menu == 16 ? Token.physicalConstants[number - 1] : Token.unitConversions[number - 1]);
                    }
                }
            } else if (menu == 12) {
                if (keyCode == 50) {
                    // Stage 1 resets settings, 2 clears memory, 3 does both; then the notice menu
                    // 13 is shown.
                    int phase = resetChoice;
                    if (phase != 2) {
                        cfg.ioMode = 1;
                        cfg.angleUnit = 0;
                        cfg.displayFormat = 1;
                        cfg.displayDigits = 1;
                        cfg.mixedFraction = false;
                        cfg.polarComplex = false;
                        cfg.statFrequency = false;
                        cfg.commaSeparator = false;
                        mode = 1;
                    }
                    if (phase != 1) {
                        memory.clear();
                    }
                    resetInput();
                    menuId = 13;
                }
            } else if (menu == 2 && keyCode == 6) {
                menuId = 3;
            } else if (menu == 3 && keyCode == 5) {
                menuId = 2;
            } else {
                int choice = TokenCodes.digitValue(keyCode);
                if (choice >= 0) {
                    // The menu closes before the choice is applied, so selectMenuItem can reopen
                    // it or open another.
                    menuId = 0;
                    selectMenuItem(menu, choice);
                }
            }
            return buildDisplay();
        }

        if (mode == 5) {
            if (keyCode == 7) {
                openMenu(shift ? 2 : 1);
            } else if (keyCode == 35 && shift) {
                helpShown = true;
            } else if (matrixError != null) {
                if (keyCode == 35 || keyCode == 50 || keyCode == 3 || keyCode == 4) {
                    matrixError = null;
                }
            } else if (solutionMessage != null) {
                if (keyCode == 35 || keyCode == 50) {
                    solutionMessage = null;
                }
            } else if (solutionRows != null) {
                // Key 50 steps to the next solution and, after the last, returns to the
                // coefficient grid.
                if (keyCode == 6 && solutionIndex < solutionRows.size() - 1) {
                    solutionIndex++;
                } else if (keyCode == 5 && solutionIndex > 0) {
                    solutionIndex--;
                } else if (keyCode == 50) {
                    if (solutionIndex < solutionRows.size() - 1) {
                        solutionIndex++;
                    } else {
                        solutionRows = null;
                    }
                } else if (keyCode == 35) {
                    solutionRows = null;
                } else if (keyCode == 29 && !alpha) {
                    solutionDecimal = !solutionDecimal;
                }
            } else if (keyCode == 50 && !shift && !alpha) {
                // Committing a cell stores its decimal and any agreeing exact form, then moves
                // right and down row by row, staying on the last cell.
                if (!matrixEntry.isEmpty()) {
                    try {
                        Expr expr = Parser.parse(matrixEntry);
                        BigDecimal val = expr.evaluate(this);
                        matrixValues[matrixRow][matrixCol] = val;
                        fractions[matrixRow][matrixCol] = exactIfEqual(expr.exactOrNull(this), val);
                    } catch (CalcException exc) {
                        matrixError = exc;
                    }
                    matrixEntry.clear();
                    if (matrixError == null) {
                        if (matrixCol < matrixCols() - 1) {
                            matrixCol++;
                        } else if (matrixRow < matrixRows() - 1) {
                            matrixRow++;
                            matrixCol = 0;
                        }
                    }
                } else {
                    // Key 50 with nothing typed solves the system from the current grid.
                    int rowCount = matrixRows();
                    int colCount = matrixCols();
                    Rational[][] concrete = new Rational[rowCount][colCount];
                    boolean fixedRows = true;
                    for (int i = 0; i < rowCount; i++) {
                        for (int j = 0; j < colCount; j++) {
                            SurdSum exact = fractions[i][j];
                            Rational val;
                            // Each coefficient becomes an exact rational when possible; if any
                            // cell fails, the linear solver gets no exact matrix.
                            if (exact != null && exact.isRational()) {
                                val = exact.constantTerm();
                            } else {
                                val = null;
                                try {
                                    val = Rational.fromDecimal(matrixValues[i][j]);
                                } catch (ArithmeticException ignored) {
                                }
                            }
                            concrete[i][j] = val;
                            if (concrete[i][j] == null) {
                                fixedRows = false;
                            }
                        }
                    }

                    try {
                        BigDecimal[] coefficients = matrixValues[0];
                        LicenseStorage exact;
                        // Kinds 1 and 2 are linear systems; kind 3 solves a quadratic and any
                        // other a cubic, both from row 0.
                        if (matrixKind <= 2) {
                            exact = EquationSolver.solveLinearSystem(matrixValues, fixedRows ? concrete : null);
                        } else if (matrixKind == 3) {
                            Rational[] exactRow = concrete[0];
                            exact = EquationSolver.solveQuadratic(coefficients[0], coefficients[1], coefficients[2],
                                    exactRow[0], exactRow[1], exactRow[2], false);
                        } else {
                            Rational[] exactRow = concrete[0];
                            exact = EquationSolver.solveCubic(coefficients[0], coefficients[1], coefficients[2],
                                    coefficients[3], exactRow[0], exactRow[1], exactRow[2], exactRow[3]);
                        }

                        String message = (String) exact.store;
                        // A message from the solver replaces the solution list.
                        if (message != null) {
                            solutionMessage = message;
                        } else {
                            ArrayList rows = new ArrayList<>();
                            int count = ((ArrayList) exact.holder).size();
                            for (int c = 0; c < count; c++) {
                                ValuePair pair = (ValuePair) ((ArrayList) exact.holder).get(c);
                                String label;
                                // Linear systems label roots X, Y, Z; polynomials use X for one
                                // root and X1, X2… for several.
                                if (matrixKind != 1 && matrixKind != 2) {
                                    label = "X";
                                    if (count != 1) {
                                        label = "X" + (c + 1);
                                    }
                                } else {
                                    label = String.valueOf("XYZ".charAt(c));
                                }
                                rows.add(new String[]{label, formatSolution(pair, true), formatSolution(pair, false)});
                            }
                            solutionRows = rows;
                            solutionIndex = 0;
                            // Solutions start in exact form in math I/O.
                            solutionDecimal = cfg.ioMode == 1;
                        }
                    } catch (CalcException equation) {
                        matrixError = equation;
                    }
                }
            } else if (keyCode == 35) {
                // Key 35 clears the cell being typed, or else resets every coefficient to zero.
                if (!matrixEntry.isEmpty()) {
                    matrixEntry.clear();
                } else {
                    createMatrix(matrixKind);
                }
            } else if (keyCode == 34) {
                if (!matrixEntry.isEmpty()) {
                    matrixEntry.remove(matrixEntry.size() - 1);
                }
            } else if (keyCode == 3 || keyCode == 4 || keyCode == 5 || keyCode == 6) {
                matrixEntry.clear();
                if (keyCode == 3) {
                    matrixCol = Math.max(0, matrixCol - 1);
                } else if (keyCode == 4) {
                    matrixCol = Math.min(matrixCols() - 1, matrixCol + 1);
                } else if (keyCode == 5) {
                    matrixRow = Math.max(0, matrixRow - 1);
                } else {
                    matrixRow = Math.min(matrixRows() - 1, matrixRow + 1);
                }
            } else {
                int keyDigit = TokenCodes.digitValue(keyCode);
                Token entry = null;
                if (keyDigit >= 0 && !shift && !alpha) {
                    entry = Token.digits[keyDigit];
                } else if (keyDigit < 0) {
                    entry = keyToToken(keyCode, shift, alpha);
                }
                if (entry != null && entry.kind != 16 && entry.kind != 15
                        && sumLength(matrixEntry) + entry.flags <= 99) {
                    matrixEntry.add(entry);
                }
            }
            return buildDisplay();
        }

        Table currentTable = tableView;
        if (currentTable != null) {
            if (keyCode == 7) {
                openMenu(shift ? 2 : 1);
            } else if (keyCode == 35 && shift) {
                helpShown = true;
            } else if (mode == 3 && TokenCodes.digitValue(keyCode) == 1 && shift) {
                openMenu(23);
            } else if (mode == 6 && TokenCodes.digitValue(keyCode) == 4 && shift) {
                openMenu(25);
            } else if (mode == 8 && TokenCodes.digitValue(keyCode) == 5 && shift) {
                openMenu(28);
            } else {
                boolean appendRows = currentTable.hasTotal;
                int[] columnIds = currentTable.indexes;
                List rows = currentTable.values;
                ArrayList edit = currentTable.items;
                if (currentTable.error != null) {
                    // An error shown in the table is cleared by keys 35, 50, 3 and 4; other keys
                    // are ignored.
                    if (keyCode == 35 || keyCode == 50 || keyCode == 3 || keyCode == 4) {
                        currentTable.error = null;
                    }
                } else if (keyCode == 35 || keyCode == 8) {
                    // Key 35 or 8 clears the cell being typed, or else closes the table.
                    if (!edit.isEmpty()) {
                        edit.clear();
                    } else {
                        tableView = null;
                        resetInput();
                    }
                } else if (keyCode == 3 || keyCode == 4 || keyCode == 5 || keyCode == 6) {
                    edit.clear();
                    if (keyCode == 3) {
                        currentTable.column = Math.max(0, currentTable.column - 1);
                    } else if (keyCode == 4) {
                        currentTable.column = Math.min(columnIds.length - 1, currentTable.column + 1);
                    } else if (keyCode == 5) {
                        currentTable.row = Math.max(0, currentTable.row - 1);
                    } else {
                        // Moving down stops at the last row reported by columnCount.
                        currentTable.row = Math.min(currentTable.columnCount() - 1, currentTable.row + 1);
                    }
                } else if (currentTable.sorted) {
                    if (keyCode == 34) {
                        if (!edit.isEmpty()) {
                            edit.remove(edit.size() - 1);
                        } else if (appendRows && currentTable.row < rows.size()) {
                            rows.remove(currentTable.row);
                            currentTable.row = Math.min(currentTable.row, currentTable.columnCount() - 1);
                        }
                    } else if (keyCode == 50 && !shift && !alpha) {
                        if (!edit.isEmpty()) {
                            try {
                                BigDecimal result = Parser.parse(edit).evaluate(this);
                                // Editing past the last row appends a new one first.
                                if (currentTable.row >= rows.size()) {
                                    // new rows start with frequency 1
                                    BigDecimal[] blank = new BigDecimal[3];
                                    blank[1] = blank[0] = BigDecimal.ZERO;
                                    blank[2] = BigDecimal.ONE;
                                    rows.add(blank);
                                }
                                ((BigDecimal[]) rows.get(currentTable.row))[columnIds[currentTable.column]] = result;
                                edit.clear();
                                // Growing tables move down after each entry; fixed tables move
                                // right, then to the start of the next row.
                                if (appendRows) {
                                    currentTable.row = Math.min(currentTable.row + 1, currentTable.columnCount() - 1);
                                } else if (currentTable.column < columnIds.length - 1) {
                                    currentTable.column++;
                                } else if (currentTable.row < rows.size() - 1) {
                                    currentTable.row++;
                                    currentTable.column = 0;
                                }
                            } catch (CalcException exception) {
                                edit.clear();
                                currentTable.error = exception;
                            }
                        }
                    } else {
                        int keyDigit = TokenCodes.digitValue(keyCode);
                        Token entry = null;
                        if (keyDigit >= 0 && !shift && !alpha) {
                            entry = Token.digits[keyDigit];
                        } else if (keyDigit < 0) {
                            entry = keyToToken(keyCode, shift, alpha);
                        }
                        if (entry != null && entry.kind != 16 && entry.kind != 15
                                && sumLength(edit) + entry.flags <= 99) {
                            edit.add(entry);
                        }
                    }
                }
            }
            return buildDisplay();
        }

        // Range prompts and variable prompts take their keys before the ordinary input line.
        if (tableInputStage > 0) {
            handleTableKey(keyCode, shift, alpha);
            return buildDisplay();
        }
        if (pendingOperation != 0) {
            handleListKey(keyCode, shift, alpha);
            return buildDisplay();
        }
        if (!storeArmed && !recallArmed) {
            if (inputMode == 3) {
                if (keyCode != 35 && keyCode != 8) {
                    // In the error state, left or right returns to editing with the cursor at the
                    // error position; other keys except 35 and 8 are ignored.
                    if (keyCode == 3 || keyCode == 4) {
                        inputMode = 1;
                        int position = errorValue.position;
                        cursor = position < 0 ? tokens.size() : Math.min(position, tokens.size());
                        errorValue = null;
                    }
                } else {
                    resetInput();
                }
                return buildDisplay();
            }
            handleKey(keyCode, shift, alpha);
            return buildDisplay();
        }
        handleStore(keyCode);
        return buildDisplay();
    }

    // Applies a numbered choice in a menu; an invalid choice keeps the menu open.
    private void selectMenuItem(int menu, int choice) {
        CalcSettings cfg = settings;
        switch (TokenCodes.codeIndex(menu)) {
            case 0:
                switch (choice) {
                    case 1:
                        setMode(1);
                        break;
                    case 2:
                        setMode(2);
                        break;
                    case 3:
                        menuId = 22;
                        break;
                    case 4:
                        setMode(4);
                        break;
                    case 5:
                        menuId = 18;
                        break;
                    case 6:
                        setMode(6);
                        // With resizeFlag set, picking a matrix goes straight to the size menu.
                        resizeFlag = true;
                        menuId = 26;
                        break;
                    case 7:
                        setMode(7);
                        break;
                    case 8:
                        setMode(8);
                        resizeFlag = true;
                        menuId = 29;
                        break;
                    default:
                        // An unknown choice here opens menu 1 instead of keeping this menu.
                        menuId = 1;
                        break;
                }
                break;
            case 1:
                switch (choice) {
                    case 1:
                        menuId = 4;
                        break;
                    case 2:
                        cfg.ioMode = 3;
                        resetInput();
                        break;
                    case 3:
                        cfg.angleUnit = 0;
                        resetInput();
                        break;
                    case 4:
                        cfg.angleUnit = 1;
                        resetInput();
                        break;
                    case 5:
                        cfg.angleUnit = 2;
                        resetInput();
                        break;
                    case 6:
                        menuId = 5;
                        break;
                    case 7:
                        menuId = 6;
                        break;
                    case 8:
                        menuId = 7;
                        break;
                    default:
                        menuId = menu;
                        break;
                }
                break;
            case 2:
                switch (choice) {
                    case 1:
                        cfg.mixedFraction = true;
                        resetInput();
                        break;
                    case 2:
                        cfg.mixedFraction = false;
                        resetInput();
                        break;
                    case 3:
                        menuId = 8;
                        break;
                    case 4:
                        menuId = 9;
                        break;
                    case 5:
                        menuId = 10;
                        break;
                    default:
                        menuId = menu;
                        break;
                }
                break;
            case 3:
                if (choice == 1) {
                    cfg.ioMode = 1;
                    resetInput();
                } else if (choice == 2) {
                    cfg.ioMode = 2;
                    resetInput();
                } else {
                    menuId = menu;
                }
                break;
            case 4:
                // Fix and Sci take any digit 0 to 9 as the number of digits.
                cfg.displayFormat = 2;
                cfg.displayDigits = choice;
                resetInput();
                break;
            case 5:
                cfg.displayFormat = 3;
                cfg.displayDigits = choice;
                resetInput();
                break;
            case 6:
                // Norm accepts only 1 or 2.
                if (choice != 1 && choice != 2) {
                    menuId = menu;
                    break;
                }
                cfg.displayFormat = 1;
                cfg.displayDigits = choice;
                resetInput();
                break;
            case 7:
                if (choice != 1 && choice != 2) {
                    menuId = menu;
                    break;
                }
                cfg.polarComplex = choice == 2;
                resetInput();
                break;
            case 8:
                if (choice != 1 && choice != 2) {
                    menuId = menu;
                    break;
                }
                cfg.statFrequency = choice == 1;
                resetInput();
                break;
            case 9:
                if (choice != 1 && choice != 2) {
                    menuId = menu;
                    break;
                }
                cfg.commaSeparator = choice == 2;
                resetInput();
                break;
            case 10:
                // The clear choice is stored in resetChoice and confirmed through menu 12.
                if (choice >= 1 && choice <= 3) {
                    resetChoice = choice;
                    menuId = 12;
                    break;
                }
                menuId = menu;
                break;
            case 13:
                if (choice >= 1 && choice <= 3) {
                    handleToken(choice == 1 ? Token.degreeSign : choice == 2 ? Token.superR : Token.superG);
                    break;
                }
                menuId = menu;
                break;
            case 14: {
                Token[] hyperbolic = {Token.sinh, Token.cosh, Token.tanh, Token.asinh, Token.acosh, Token.atanh,
                        Token.cot, Token.acot};
                if (choice >= 1 && choice <= 8) {
                    handleToken(hyperbolic[choice - 1]);
                    break;
                }
                menuId = menu;
                break;
            }
            case 17:
                if (choice >= 1 && choice <= 4) {
                    createMatrix(choice);
                    break;
                }
                menuId = menu;
                break;
            case 18: {
                Token[] complexOps = {Token.argument, Token.conjugate, Token.toPolar, Token.toRect};
                if (choice >= 1 && choice <= 4) {
                    handleToken(complexOps[choice - 1]);
                    break;
                }
                menuId = menu;
                break;
            }
            case 19: {
                Token[] logic = {Token.and, Token.or, Token.xnor, Token.xor, Token.not, Token.neg};
                if (choice >= 1 && choice <= 6) {
                    handleToken(logic[choice - 1]);
                    break;
                }
                menuId = menu;
                break;
            }
            case 20: {
                Token[] base = {Token.letterD, Token.letterH, Token.letterB, Token.letterO};
                if (choice >= 1 && choice <= 4) {
                    handleToken(base[choice - 1]);
                    break;
                }
                menuId = menu;
                break;
            }
            case 21:
                if (choice >= 1 && choice <= 8) {
                    // Choosing a statistics type switches mode, which clears the input, then
                    // empties the data and opens the data editor.
                    setMode(3);
                    statData.mode = choice;
                    statData.points.clear();
                    openStatEditor();
                    break;
                }
                menuId = menu;
                break;
            case 22: {
                CurveFitter stats = statData;
                switch (choice) {
                    case 1:
                        menuId = 22;
                        break;
                    case 2:
                        openStatEditor();
                        break;
                    case 3:
                        // The pick lists depend on whether the data has a Y column.
                        tableChoices = stats.isExtended()
                                ? new Token[]{Token.sumX2, Token.sumX, Token.sumY2, Token.sumY, Token.sumXY, Token.sumX3,
                                Token.sumX2Y, Token.sumX4}
                                : new Token[]{Token.sumX2, Token.sumX};
                        menuId = 24;
                        break;
                    case 4:
                        tableChoices = stats.isExtended()
                                ? new Token[]{Token.sampleSize, Token.xMean, Token.xSigmaN, Token.xSigmaN1, Token.yMean,
                                Token.ySigmaN, Token.ySigmaN1}
                                : new Token[]{Token.sampleSize, Token.xMean, Token.xSigmaN, Token.xSigmaN1};
                        menuId = 24;
                        break;
                    case 5:
                        tableChoices = stats.isExtended()
                                ? stats.mode == 3
                                ? new Token[]{Token.statA, Token.statB, Token.statC, Token.xHat1, Token.xHat2, Token.yHat}
                                : new Token[]{Token.statA, Token.statB, Token.statR, Token.xHat, Token.yHat}
                                : stats.getVariants();
                        menuId = 24;
                        break;
                    case 6:
                        if (stats.isExtended()) {
                            tableChoices = stats.getVariants();
                            menuId = 24;
                        } else {
                            menuId = menu;
                        }
                        break;
                    default:
                        menuId = menu;
                        break;
                }
                break;
            }
            case 23:
                // A choice must fall within the list; the table is closed so the chosen token goes
                // into the main input.
                if (choice >= 1 && choice <= tableChoices.length) {
                    tableView = null;
                    handleToken(tableChoices[choice - 1]);
                    break;
                }
                menuId = menu;
                break;
            case 24:
                switch (choice) {
                    case 1:
                        resizeFlag = true;
                        menuId = 26;
                        break;
                    case 2:
                        resizeFlag = false;
                        menuId = 26;
                        break;
                    case 3:
                        handleToken(Token.matA);
                        break;
                    case 4:
                        handleToken(Token.matB);
                        break;
                    case 5:
                        handleToken(Token.matC);
                        break;
                    case 6:
                        handleToken(Token.matAns);
                        break;
                    case 7:
                        handleToken(Token.det);
                        break;
                    case 8:
                        handleToken(Token.trn);
                        break;
                    default:
                        menuId = menu;
                        break;
                }
                break;
            case 25:
                if (choice >= 1 && choice <= 3) {
                    int index = selectedMatrix = choice - 1;
                    // An existing matrix opens directly for editing unless a resize was asked for.
                    if (!resizeFlag && matrixStore[index] != null) {
                        openMatrixEditor(false);
                    } else {
                        menuId = 27;
                    }
                    break;
                }
                menuId = menu;
                break;
            case 26: {
                int[][] dims = {{3, 3}, {3, 2}, {3, 1}, {2, 3}, {2, 2}, {2, 1}, {1, 3}, {1, 2}};
                if (choice >= 1 && choice <= 8) {
                    BigDecimal[][] newMat = new BigDecimal[dims[choice - 1][0]][dims[choice - 1][1]];
                    for (BigDecimal[] row : newMat) {
                        Arrays.fill(row, BigDecimal.ZERO);
                    }
                    // Picking a size replaces the stored matrix with zeros, discarding its old
                    // values.
                    matrixStore[selectedMatrix] = newMat;
                    openMatrixEditor(false);
                    break;
                }
                menuId = menu;
                break;
            }
            case 27:
                switch (choice) {
                    case 1:
                        resizeFlag = true;
                        menuId = 29;
                        break;
                    case 2:
                        resizeFlag = false;
                        menuId = 29;
                        break;
                    case 3:
                        handleToken(Token.vctA);
                        break;
                    case 4:
                        handleToken(Token.vctB);
                        break;
                    case 5:
                        handleToken(Token.vctC);
                        break;
                    case 6:
                        handleToken(Token.vctAns);
                        break;
                    case 7:
                        handleToken(Token.bullet);
                        break;
                    default:
                        menuId = menu;
                        break;
                }
                break;
            case 28:
                if (choice >= 1 && choice <= 3) {
                    int index = selectedMatrix = choice - 1;
                    if (!resizeFlag && vectorStore[index] != null) {
                        openMatrixEditor(true);
                    } else {
                        menuId = 30;
                    }
                    break;
                }
                menuId = menu;
                break;
            case 29:
                if (choice >= 1 && choice <= 2) {
                    // Choice 1 creates a 3-element vector and choice 2 a 2-element one.
                    BigDecimal[] newVector = new BigDecimal[choice == 1 ? 3 : 2];
                    Arrays.fill(newVector, BigDecimal.ZERO);
                    vectorStore[selectedMatrix] = newVector;
                    openMatrixEditor(true);
                    break;
                }
                menuId = menu;
                break;
            default:
                break;
        }
    }

    /**
     * Handles keys while variables are being prompted for; keys 35 and 8 cancel and return to
     * editing.
     */
    public final void handleListKey(int keyCode, boolean shift, boolean alpha) {
        ArrayList program = pendingTokens;
        if (keyCode != 35 && keyCode != 8) {
            if (keyCode == 50) {
                ArrayList symbols = pendingSymbols;
                char symbol = (Character) symbols.get(pendingIndex);
                // An empty entry keeps the variable's stored value, which is the default shown in
                // the prompt.
                if (!program.isEmpty()) {
                    try {
                        Expr primitive = Parser.parse(program);
                        BigDecimal value = primitive.evaluate(this);
                        memory.setVariable(symbol, value, exactIfEqual(primitive.exactOrNull(this), value));
                    } catch (CalcException exception) {
                        // A failing entry ends the whole prompt sequence and shows the error.
                        pendingOperation = 0;
                        program.clear();
                        showError(exception);
                        return;
                    }
                }

                program.clear();
                // More variables to ask for: the next key press fills the next one.
                if (++pendingIndex < symbols.size()) {
                    return;
                }

                int operation = pendingOperation;
                pendingOperation = 0;
                if (operation == 1) {
                    // The split is reset so evaluate starts again from the first statement with
                    // the new values.
                    parsedExprs = null;
                    exprIndex = 0;
                    evaluate(false);
                    repeatPrompts = inputMode == 2;
                    return;
                }

                CalcSettings cfg = settings;
                ArrayList expression = tokensWithoutSuffix();
                // split at the top-level "=" into left and right sides
                int equalsIndex = -1;
                int depth = 0;
                for (int i = 0; i < expression.size(); i++) {
                    int kind = ((Token) expression.get(i)).kind;
                    // Kinds 12, 21, 18, 19 and 28 open a level and 13 and 30 close one, so an "="
                    // inside brackets or templates is not taken as the split.
                    if (kind == 12 || kind == 21 || kind == 18 || kind == 19 || kind == 28) {
                        depth++;
                    } else if (kind == 13 || kind == 30) {
                        depth--;
                    } else if (kind == 16 && depth <= 0) {
                        equalsIndex = i;
                        break;
                    }
                }

                try {
                    // Without "=" the left side is solved for zero.
                    Expr left = Parser.parse(equalsIndex < 0 ? expression : expression.subList(0, equalsIndex));
                    Expr right = equalsIndex < 0 ? null
                            : Parser.parse(expression.subList(equalsIndex + 1, expression.size()));
                    char variable = variableName;
                    // The search starts from the variable's current value, set by its prompt,
                    // which was the last one.
                    BigDecimal root = NumericalOps.solve(new ValueTerm(this, variable, left, right),
                            memory.getValue(variable));
                    memory.setVariable(variable, root, null);
                    // Both sides are re-evaluated with the variable set to the root, to report how
                    // well the equation holds.
                    BigDecimal leftValue = left.evaluate(this);
                    BigDecimal rightValue = right == null ? BigDecimal.ZERO : right.evaluate(this);
                    BigDecimal difference = BigDecimalMath.subtract(leftValue, rightValue);
                    BigDecimal scale = leftValue.abs().max(rightValue.abs()).max(BigDecimal.ONE);
                    // Differences below 1e-12 of the larger side (at least 1) show as 0: with
                    // sides near 100 the limit is 1e-10, so 5e-11 shows as 0.
                    BigDecimal shownDifference = difference.abs().compareTo(scale.multiply(new BigDecimal("1E-12"))) < 0
                            ? BigDecimal.ZERO : difference;
                    memory.setVariable(variable, root, null);
                    inputMode = 2;
                    resultValue = root;
                    exactResult = null;
                    preferFraction = false;
                    valueMode = 1;
                    resultText = variable + "=" + RealFormat.formatNumber(root, cfg);
                    diffLabel = "L\u2212R=" + RealFormat.formatNumber(shownDifference, cfg);
                    prefixText = "";
                    mathPreview = null;
                    engExponent = null;
                    hasMoreResults = false;
                    parsedExprs = null;
                    historyIndex = -1;
                    cursor = tokens.size();
                    // A later plain evaluate key solves again from the new root.
                    repeatSolve = true;
                } catch (CalcException exception) {
                    showError(exception);
                }
                return;
            }

            if (keyCode == 34) {
                if (!program.isEmpty()) {
                    program.remove(program.size() - 1);
                }
                return;
            }

            int digit = TokenCodes.digitValue(keyCode);
            Token token = null;
            if (digit >= 0 && !shift && !alpha) {
                token = Token.digits[digit];
            } else if (digit < 0) {
                token = keyToToken(keyCode, shift, alpha);
            }
            if (token != null && token.kind != 16 && token.kind != 15) {
                program.add(token);
            }
            return;
        }
        // Cancelling returns to editing the same line with the cursor at the end.
        pendingOperation = 0;
        program.clear();
        cursor = tokens.size();
        inputMode = 1;
        clearEntry();
    }

    /**
     * Rewrites resultText for the current valueMode; a form that cannot be written drops back to
     * decimal.
     */
    public final void refreshResult() {
        String text;
        switch (TokenCodes.codeIndex(valueMode)) {
            case 1:
                text = formatFraction(exactResult);
                break;
            case 2:
                text = RealFormat.formatDegrees(resultValue, settings);
                break;
            case 3:
                try {
                    text = RealFormat.factorize(resultValue);
                } catch (CalcException ignored) {
                    text = null;
                }
                break;
            default:
                text = null;
                break;
        }
        if (text == null) {
            valueMode = 1;
            text = RealFormat.formatNumber(resultValue, settings);
        }
        resultText = text;
        engExponent = null;
    }

    public final String formatSolution(ValuePair cachedSurd, boolean fraction) {
        String imPart = null;
        // Exact parts are used only when they agree with their decimals.
        SurdSum digits = fraction ? exactIfEqual(cachedSurd.value2, cachedSurd.value1) : null;
        SurdSum imaginary = null;
        if (fraction && cachedSurd.value3 != null) {
            imaginary = exactIfEqual(cachedSurd.value4, cachedSurd.value3);
        }

        // Decimal mode always formats; fraction mode needs an exact real or imaginary part,
        // otherwise it returns null and the row shows only decimals.
        if (!fraction || digits != null || imaginary != null) {
            BigDecimal number = cachedSurd.value1;
            BigDecimal imag = cachedSurd.value3;
            String value = digits == null ? null : RationalFormat.format(digits, true, false);
            if (value == null) {
                value = RealFormat.formatNumber(number, settings);
            }

            if (imag != null) {
                BigDecimal absI = imag.abs();
                if (imaginary != null && imag.signum() < 0) {
                    imaginary = SurdSum.negate(imaginary);
                }
                if (imaginary != null) {
                    imPart = RationalFormat.format(imaginary, true, false);
                }
                if (imPart == null) {
                    imPart = RealFormat.formatNumber(absI, settings);
                }
                // A fraction or root coefficient is bracketed so the i attaches to the whole term.
                if (imPart.contains("/") || imPart.contains("\u221a")) {
                    imPart = "(" + imPart + ")";
                }
                // A unit coefficient is dropped, so 3+1i prints as 3+i.
                if (imPart.equals("1")) {
                    imPart = "";
                }
                String sign = imag.signum() < 0 ? "\u2212" : "+";
                // With a zero real part only the imaginary term is shown, as in −2i.
                if (cachedSurd.value1.signum() == 0) {
                    return (imag.signum() < 0 ? "\u2212" : "") + imPart + "i";
                }
                return value + sign + imPart + "i";
            }

            // Without an imaginary part, fraction mode needs the real part to be writable exactly;
            // otherwise it returns null.
            if (!fraction || RationalFormat.format(digits, true, false) != null) {
                return value;
            }
        }
        return null;
    }
}
