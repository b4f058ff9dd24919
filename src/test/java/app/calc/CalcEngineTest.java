package app.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import algebra.Rational;
import algebra.SurdSum;
import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import app.calc.ops.Token;
import calc.format.RationalFormat;
import calc.format.RealFormat;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import org.junit.Test;

public class CalcEngineTest {
    private final CalcEngine engine = new CalcEngine();

    private ResultInfo press(int... codes) {
        ResultInfo r = null;
        for (int code : codes) r = engine.onKey(code);
        return r;
    }

    @Test
    public void storesAndReadsVariables() {
        press(37, 1, 25, 2, 19);                                         // 5 STO A
        assertEquals("10", press(35, 2, 19, 44, 2, 19, 50).summary);      // A+A=
        assertEquals("20", press(35, 49, 39, 42, 50).summary);            // Ans×2=
        assertEquals("10", press(35, 2, 49, 50).summary);                 // PreAns=
    }

    @Test
    public void convertsToPolar() {
        assertEquals("r=1.414213562,θ=45", press(1, 44, 41, 1, 28, 41, 28, 50).summary); // Pol(1,1)=
    }

    @Test
    public void recalledEntryEvaluatesAfterASolve() {
        press(41, 44, 42, 50, 35, 42, 44, 42, 50);                       // 1+2=, AC, 2+2=
        press(35, 2, 28, 45, 42, 1, 9);                                  // AC, X−2, SHIFT SOLVE
        assertEquals("X=2", press(50).summary);                          // X? kept
        assertNull(press(5).subtitle);                                   // ▲ recalls 1+2
        assertEquals("3", press(50).summary);
    }

    @Test
    public void multipliesComplexNumbersInCmplxMode() {
        press(7, 42);                                                    // MODE, CMPLX
        assertEquals("2", press(27, 41, 44, 26, 28, 39, 27, 41, 45, 26, 28, 50).summary); // (1+i)×(1−i)=
    }

    @Test
    public void integratesAndAveragesLists() {
        engine.pressToken(Token.integral);
        assertEquals("2", press(2, 28, 1, 28, 46, 1, 28, 42, 28, 50).summary);  // ∫(X,0,2)=
        engine.onKey(35);
        engine.pressToken(Token.listFunctions[0]);
        assertEquals("3", press(41, 1, 28, 42, 1, 28, 38, 28, 50).summary);    // Mean(1,2,6)=
    }

    @Test
    public void formatsFixedAndFractions() {
        CalcSettings fix = new CalcSettings();
        fix.displayFormat = 2;
        fix.displayDigits = 2;
        assertEquals("0.67", RealFormat.formatNumber(new BigDecimal("0.666666"), fix));
        SurdSum sevenThirds = SurdSum.ofRational(Rational.ofReduced(BigInteger.valueOf(7), BigInteger.valueOf(3)));
        assertEquals("2 1/3", RationalFormat.format(sevenThirds, true, true));
        assertEquals("7⌟3", RationalFormat.format(sevenThirds, false, false));
    }

    @Test
    public void overflowingPowersAndSurdsFailCleanly() throws CalcException {
        assertThrows(CalcException.class, () -> BigDecimalMath.pow(new BigDecimal("0.1"), new BigDecimal(-200)));
        assertEquals(BigDecimal.ZERO, BigDecimalMath.pow(BigDecimal.TEN, new BigDecimal(-120)));
        SurdSum wide = SurdSum.add(SurdSum.ofRational(Rational.ofReduced(BigInteger.TWO.pow(200), BigInteger.ONE)),
                SurdSum.surd(Rational.ONE, BigInteger.TWO));                      // 2²⁰⁰+√2
        assertNull(SurdSum.reciprocal(wide));
        assertNull(SurdSum.reciprocal(SurdSum.surd(Rational.ofReduced(BigInteger.TWO.pow(200), BigInteger.ONE),
                BigInteger.TWO.pow(127).subtract(BigInteger.ONE))));            // 1/(2²⁰⁰√(2¹²⁷−1))
    }

    @Test
    public void jsonRoundTripsAndRejectsTrailingData() {
        LinkedHashMap<String, Object> vars = new LinkedHashMap<>();
        vars.put("k", List.of("a\"b", "c"));
        vars.put("n", "1");
        assertEquals(vars, JsonCodec.fromJson(JsonCodec.toJson(vars)));
        assertThrows(IllegalArgumentException.class, () -> JsonCodec.fromJson("{} x"));
    }
}
