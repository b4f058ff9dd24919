/*
 * Turns exact values into short display strings, returning null when the text would exceed about
 * ten characters so the caller can fall back to another format. format is the entry point. It
 * rejects null or empty sums, sends sums containing π to formatPiMultiple, sends rational sums to
 * formatFraction, and sends other sums to formatSurd only in pretty mode. Every helper measures
 * length with digitCount and writes negatives with '−' rather than the ASCII hyphen.
 */
package calc.format;

import algebra.Rational;
import algebra.SurdSum;
import app.calc.math.CalcException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Текстовый формат для Rational и SurdSum: дроби, кратные π и суммы квадратных корней.
 * Запись ограничена примерно 10 символами, иначе возвращается null.
 */
public abstract class RationalFormat {

	public static final BigInteger HUNDRED = BigInteger.valueOf(100),
			THOUSAND = BigInteger.valueOf(1000);

	/**
	 * Counts decimal digits without the sign, so zero counts as 1 and −120 counts as 3.
	 */
	public static int digitCount(BigInteger value) {
		return value.abs().toString().length();
	}

	/**
	 * Whole numbers give null so they are shown elsewhere. pretty selects "/" and a space,
	 * otherwise "⌟" marks each separator.
	 */
	public static String formatFraction(Rational r, boolean pretty, boolean mixed) {
		if(r.denominator.equals(BigInteger.ONE))
			return null;

		BigInteger num = r.numerator.abs(), den = r.denominator;
		String sign = r.numerator.signum() < 0 ? "−" : "";

		// The mixed form is tried only for improper fractions. For 7/2 the quotient is 3 and the
		// remainder 1, giving 1+1+1+2=5 characters, so the result is "3 1/2".
		if(mixed && (num.compareTo(den) > 0)) {
			BigInteger[] vals = num.divideAndRemainder(den);
			if(digitCount(vals[0]) + digitCount(vals[1]) + digitCount(den) + 2 <= 10)
				return sign + vals[0] + (pretty ? (" " + vals[1] + "/") : ("⌟" + vals[1] + "⌟")) + den;
		} else if(digitCount(num) + digitCount(den) + 1 <= 10)
			return sign + num + (pretty ? "/" : "⌟") + den;
		// Also reached when a mixed form is too long, because the plain fraction is not tried in
		// that case.
		return null;
	}

	public static String formatPiMultiple(SurdSum s) throws CalcException {
		// Only magnitudes below 1e6 are formatted, with the constantTerm rational used as the
		// coefficient of π. The +2 counts π and the slash. For example, −3/4 gives "−3π/4" and 1
		// gives "π".
		if(s.toDecimal().abs().compareTo(new BigDecimal("1e6")) < 0) {
			Rational cf = s.constantTerm();
			BigInteger num = cf.numerator, den = cf.denominator;
			num = num.abs();
			if(digitCount(num) + digitCount(den) + 2 <= 10) {
				return (cf.numerator.signum() < 0 ? "−" : "") +
					(num.equals(BigInteger.ONE) ? "" : num.toString()) +
					"π" + (den.equals(BigInteger.ONE) ? "" : "/" + den);
			}
		}
		return null;
	}

	public static String formatSurd(SurdSum s) {
		// The entries are copied once so both passes see the terms in the same order.
		List<Map.Entry<BigInteger, Rational>> list = new ArrayList<>(s.terms.entrySet());
		// общий знаменатель (НОК знаменателей)
		BigInteger den = BigInteger.ONE;
		for(Map.Entry<BigInteger, Rational> entry : list) {
			BigInteger d = entry.getValue().denominator;
			// Running least common multiple: with den 6 and d 4, 6/gcd(6,4)=3, and 3×4=12.
			den = den.divide(den.gcd(d)).multiply(d);
		}
		if(den.compareTo(HUNDRED) >= 0)
			return null;

		StringBuilder sb = new StringBuilder();
		for(Map.Entry<BigInteger, Rational> entry : list) {
			// Each coefficient is rescaled to the common denominator, so 1/2 over den 6 becomes 3.
			final BigInteger num = entry.getValue().numerator.multiply(
				den.divide(entry.getValue().denominator)), surd = entry.getKey();
			if(num.abs().compareTo(HUNDRED) >= 0)
				return null; //коэффициент слишком длинный
			// Key 1 marks the rational part, which is printed without a √.
			final boolean nrt = surd.equals(BigInteger.ONE);
			if(!nrt && surd.compareTo(THOUSAND) >= 0)
				return null; //подкоренное число слишком длинное

			// A leading positive term gets no '+'.
			if(num.signum() < 0)
				sb.append('−');
			else if(sb.length() > 0)
				sb.append('+');

			BigInteger n = num.abs();
			if(nrt)
				sb.append(n);
			else
				sb.append(n.equals(BigInteger.ONE) ? "" : n.toString()).append('√').append(surd);
		}
		if(den.equals(BigInteger.ONE))
			return sb.toString();
		// Parentheses appear only for several terms. For example, 1/2 and √2/3 give den 6 and the
		// text "(3+2√2)/6".
		return (list.size() > 1 ? "(" + sb + ")" : sb.toString()) + "/" + den;
	}

	public static String format(SurdSum s, boolean pretty, boolean mixed) {
		if((s == null) || s.terms.isEmpty())
			return null;
		try {
			if(s.hasPi)
				return pretty ? formatPiMultiple(s) : null;
			else
				if(s.isRational())
					return formatFraction(s.constantTerm(), pretty, mixed);
		}
		catch(CalcException e) {
			// Any CalcException from decimal conversion or term extraction yields null instead of
			// propagating.
			return null;
		}
		// Irrational sums without π are only rendered in pretty mode.
		if(!pretty)
			return null;
		return formatSurd(s);
	}
}
