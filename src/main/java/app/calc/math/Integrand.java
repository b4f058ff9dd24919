package app.calc.math;

import java.math.BigDecimal;

/** Función a evaluar en un punto x. */
public interface Integrand { BigDecimal evaluate(BigDecimal x) throws CalcException; }
