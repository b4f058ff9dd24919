/*
 * Formats BigDecimal results as display text in several styles: prime factorization, plain or
 * scientific notation at ten significant digits, and degrees-minutes-seconds. formatNumber picks
 * the style from set.displayFormat and set.displayDigits and builds the string with formatScientific or
 * BigDecimal methods. It then passes the result to localize, which applies the typographic minus
 * and the decimal comma. stripZeros is the shared helper that drops trailing zeros without leaving
 * a negative scale, so toPlainString never prints an exponent.
 */
package calc.format;

import app.calc.CalcSettings;
import app.calc.TokenCodes;
import app.calc.math.CalcException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Используется 10 значащих десятичных цифр, не включая множителей и степени.
 */
public abstract class RealFormat {

	public static final MathContext MATH_CONTEXT = new MathContext(10, RoundingMode.HALF_UP);

	/**
	 * Ceiling shared by factorize and the fixed-decimals style.
	 */
	public static final BigDecimal UPPER_LIMIT = new BigDecimal("1e10");


	public static String factorize(BigDecimal value) throws CalcException {

		// Zero is handled separately before stripTrailingZeros. The input must end up a positive
		// integer below 1e10: 12.0 becomes 12 with scale 0 and passes, while 12.5 throws.
		value = (value.signum() == 0) ? new BigDecimal(BigInteger.ZERO, 0) : value.stripTrailingZeros();
		if((value.signum() <= 0) || (value.scale() > 0) || (value.compareTo(UPPER_LIMIT) >= 0))
			throw CalcException.mathError();
		long x = value.longValueExact();
		if(x == 1)
			return "1";
		StringBuilder sb = new StringBuilder();
		// Trial division by every i up to 1000. A composite i never divides, because its prime
		// factors were already removed. Exponents become superscripts, so 360 gives "2³×3²×5".
		for(long i = 2; i <= 1000; i++) {
			int count = 0;
			while(x % i == 0) {
				x /= i;
				count++;
			}
			if(count > 0) {
				if(sb.length() > 0)
					sb.append('×');
				sb.append(i);
				if(count > 1)
					for(char d : String.valueOf(count).toCharArray())
						sb.append("⁰¹²³⁴⁵⁶⁷⁸⁹".charAt(d - '0'));
			}
			if(x == 1)
				break;
		}
		// Whatever remains after trial division is appended as one final factor.
		if(x > 1) {
			if(sb.length() > 0)
				sb.append('×');
			sb.append((x <= 1000) || (x < 1002001) ? String.valueOf(x) : ("(" + x + ")"));
		}
		return sb.toString();
	}

	/**
	 * Округлить до 10 значащих цифр и удалить незначимые нули.
	 * Обычная запись при порядке от -9 (style 2) или от -2 до 9, иначе научная.
	 */
	public static String formatScientific(BigDecimal v, int style) {
		// Rounding comes first so the exponent reflects the rounded value. For 0.00123, precision
		// 3 and scale 5 give power −3. That is scientific in style 1 ("1.23×10^-3") but plain in
		// style 2 ("0.00123").
		v = v.round(MATH_CONTEXT);
		if(v.signum() == 0)
			return "0";
		int power = v.precision() - v.scale() - 1;
		boolean notRound = (style == 2) ? (power >= -9) : (power >= -2);

		if((power < 10) && notRound)
			return stripZeros(v).toPlainString();
		else {
			// Shifts the value so the mantissa lies in [1, 10).
			v = v.movePointLeft(power);
			return stripZeros(v).toPlainString() + "×10^" + power;
		}
	}

	public static final BigDecimal SIXTY = BigDecimal.valueOf(60);
	public static final BigDecimal LARGE_LIMIT = new BigDecimal("1e7");

	public static String formatDegrees(BigDecimal dec, CalcSettings set) {
		if(dec.abs().compareTo(LARGE_LIMIT) >= 0)
			return null;
		// Degrees, minutes and seconds are each taken by flooring. The seconds keep enough
		// decimals to bring the total digit count up to ten. For 12.5 that gives d=12, m=30 and
		// li=5, so seconds get 5 decimals.
		BigDecimal d = dec.abs().setScale(0, RoundingMode.FLOOR);
		BigDecimal m = dec.abs().subtract(d).multiply(SIXTY);
		BigDecimal s = m.subtract(m.setScale(0, RoundingMode.FLOOR)).multiply(SIXTY);
		m = m.setScale(0, RoundingMode.FLOOR);
		int li = d.toPlainString().length() + s.setScale(0, RoundingMode.FLOOR).toPlainString().length() + m.toPlainString().length();
		s = s.setScale(Math.max(0, 10 - li), RoundingMode.HALF_UP);
		// Rounding the seconds can reach 60, so the excess is carried into minutes and then into
		// degrees.
		if(s.compareTo(SIXTY) >= 0) {
			s = s.subtract(SIXTY);
			m = m.add(BigDecimal.ONE);
		}
		if(m.compareTo(SIXTY) >= 0) {
			m = m.subtract(SIXTY);
			d = d.add(BigDecimal.ONE);
		}
		String format = d.toPlainString() + "°" + m.toPlainString() + "′" + stripZeros(s).toPlainString() + "″";
		if(dec.signum() < 0)
			format = "−" + format;
		if(set.commaSeparator) {
			format = format.replace('.', ',');
		}
		return format;
	}

	public static String localize(String number, CalcSettings set) {
		// A leading ASCII minus becomes '−' before the optional comma swap.
		number = number.startsWith("-") ? ("−" + number.substring(1)) : number;
		number = number.replace("^-", "^−");
		if(set.commaSeparator)
			number = number.replace('.', ',');
		return number;
	}

	public static String formatNumber(BigDecimal d, CalcSettings set) {
		String format;
		switch(TokenCodes.codeIndex(set.displayFormat)) {
			case 1:
				// фиксированное число знаков после запятой
				BigDecimal rounded = d.setScale(set.displayDigits, RoundingMode.HALF_UP);
				if(rounded.abs().compareTo(UPPER_LIMIT) >= 0)
					format = formatScientific(d, 1);
				else {
					if(rounded.signum() == 0)
						rounded = rounded.abs();
					format = rounded.toPlainString();
				}
				break;
			case 2:
				// научная запись с заданным числом значащих цифр
				int p = (set.displayDigits == 0) ? 10 : set.displayDigits;
				MathContext context = new MathContext(p, RoundingMode.HALF_UP);
				d = d.round(context);

				int exp = (d.signum() == 0) ? 0 : (d.precision() - d.scale() - 1);
				d = d.movePointLeft(exp);
				format = d.setScale(p - 1, RoundingMode.HALF_UP).toPlainString() + "×10^" + exp;
				break;
			default:
				// In the general notation, digits 2 selects the wider plain range of style 2.
				format = formatScientific(d, (set.displayDigits == 2) ? 2 : 1);
				break;
		}
		return localize(format, set);
	}

	public static BigDecimal stripZeros(BigDecimal d) {
		if(d.signum() == 0)
			return BigDecimal.ZERO;
		d = (d.signum() == 0) ? new BigDecimal(BigInteger.ZERO, 0) : d.stripTrailingZeros();
		// A negative scale is reset to 0 so that 1.2E+3 prints as 1200.
		return (d.scale() < 0) ? d.setScale(0) : d;
	}
}
