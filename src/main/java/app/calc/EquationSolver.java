/*
 * Finds roots of cubic and quadratic equations and solves small linear systems. Results go into
 * the holder list of a LicenseStorage as ValuePair entries; for a singular system a text verdict
 * goes into its store instead. Each solver computes a BigDecimal answer. When Rational
 * coefficients are supplied, it also builds a parallel SurdSum answer, which stays null when the
 * exact path cannot complete. solveCubic finds one real root numerically, divides it out and
 * passes the remaining quadratic to solveQuadratic. solveLinearSystem compares ranks before
 * applying Cramer's rule through the determinant helpers.
 */
package app.calc;

import algebra.Rational;
import algebra.SurdSum;
import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public abstract class EquationSolver {
    /**
     * Shared precision for the divisions and Newton steps here: 60 significant digits with
     * half-even rounding.
     */
    public static final MathContext mathContext = new MathContext(60, RoundingMode.HALF_EVEN);

    /**
     * A zero leading coefficient is rejected because the equation is then not cubic. An exact
     * rational root is tried only when all four Rational arguments are non-null. The result lists
     * distinct real roots in comparator order, followed by any complex pair from the deflated
     * quadratic.
     */
    public static LicenseStorage solveCubic(BigDecimal cubicA, BigDecimal cubicB, BigDecimal cubicC, BigDecimal cubicD, Rational exactA, Rational exactB, Rational exactC, Rational exactD) throws CalcException {
        if (cubicA.signum() == 0) {
            throw CalcException.mathError();
        }
        // Dividing by the leading coefficient gives the monic form x^3 + Bx^2 + Cx + D in doubles,
        // used only to seed the root search.
        double normB = cubicB.divide(cubicA, mathContext).doubleValue();
        double normC = cubicC.divide(cubicA, mathContext).doubleValue();
        double normD = cubicD.divide(cubicA, mathContext).doubleValue();
        // Every real root of a monic polynomial lies within 1 plus its largest absolute
        // coefficient, so [-high, high] brackets one. Example: x^3 - 6x^2 + 11x - 6 gives high =
        // 11 + 1 = 12.
        double high = Math.max(Math.abs(normB), Math.max(Math.abs(normC), Math.abs(normD))) + 1.0d;
        double low = -high;
        // Bisection on the monic cubic gives a starting real root
        for (int i = 0; i < 400; i++) {
            double mid = (low + high) / 2.0d;
            // Stops once the midpoint equals an end, meaning doubles cannot narrow the interval
            // further; 400 halvings is far more than that takes.
            if (mid == low || mid == high) {
                break;
            }
            // Horner evaluation of the monic cubic; a positive value puts the sign change to the
            // left, so the upper end moves and the cubic stays positive at high.
            if (((mid + normB) * mid + normC) * mid + normD > 0.0d) {
                high = mid;
            } else {
                low = mid;
            }
        }
        // The double converts exactly to BigDecimal, so Newton starts with only double accuracy.
        BigDecimal root = new BigDecimal((low + high) / 2.0d);
        BigDecimal three = BigDecimal.valueOf(3L);
        BigDecimal two = BigDecimal.valueOf(2L);
        // Newton refinement, stopped once a step no longer shrinks the residual
        for (int i = 0; i < 8; i++) {
            // value is a·x^3 + b·x^2 + c·x + d and slope its derivative 3a·x^2 + 2b·x + c, both by
            // Horner on the original coefficients.
            BigDecimal value = cubicA.multiply(root, mathContext).add(cubicB, mathContext).multiply(root, mathContext).add(cubicC, mathContext).multiply(root, mathContext).add(cubicD, mathContext);
            BigDecimal slope = three.multiply(cubicA).multiply(root, mathContext).add(two.multiply(cubicB), mathContext).multiply(root, mathContext).add(cubicC, mathContext);
            // A zero slope would make the step divide by zero, and a zero value means the root is
            // already exact.
            if (slope.signum() == 0 || value.signum() == 0) {
                break;
            }
            BigDecimal next = root.subtract(value.divide(slope, mathContext), mathContext);
            // A step is kept only if the new residual is strictly smaller, which ends the loop
            // once rounding noise dominates; at most eight steps run.
            if (cubicA.multiply(next, mathContext).add(cubicB, mathContext).multiply(next, mathContext).add(cubicC, mathContext).multiply(next, mathContext).add(cubicD, mathContext).abs().compareTo(value.abs()) >= 0) {
                break;
            }
            root = next;
        }
        Rational rationalRoot;
        if (exactA != null && exactB != null && exactC != null && exactD != null) {
            // The numeric root becomes a rational candidate, kept only if it comes back as a pure
            // rational SurdSum and then exactly satisfies the equation.
            SurdSum approximation = SurdSum.ofRational(Rational.approximate(BigDecimalMath.normalize(root), 100000L, SurdSum.epsilon));
            if (approximation == null || !approximation.isRational()) {
                rationalRoot = null;
            } else {
                rationalRoot = approximation.constantTerm();
                // Exact Horner evaluation. Example: x^3 - 6x^2 + 11x - 6 with candidate 2 gives
                // (1·2 - 6)·2 + 11 = 3, then 3·2 - 6 = 0, so 2 is accepted. A null intermediate
                // also rejects the candidate.
                Rational remainder = add(multiply(add(multiply(add(multiply(exactA, rationalRoot), exactB), rationalRoot), exactC), rationalRoot), exactD);
                if (remainder == null || remainder.numerator.signum() != 0) {
                    rationalRoot = null;
                }
            }
            // With d = 0, x = 0 is always a root, so it serves as the exact root when the numeric
            // one found no rational match.
            if (rationalRoot == null && cubicD.signum() == 0) {
                rationalRoot = Rational.ZERO;
            }
        } else {
            rationalRoot = null;
        }
        BigDecimal realRoot;
        SurdSum exactRoot;
        LicenseStorage quadratic;
        // Dividing out the found root leaves a quadratic for the other two roots
        if (rationalRoot != null) {
            // Synthetic division by (x - r): b' = b + a·r, c' = c + b'·r, with zero remainder
            // since r was verified. Example: root 2 of x^3 - 6x^2 + 11x - 6 gives b' = -4 and c' =
            // 3, so x^2 - 4x + 3 with roots 1 and 3.
            Rational deflatedB = add(exactB, multiply(exactA, rationalRoot));
            Rational deflatedC = add(exactC, multiply(deflatedB, rationalRoot));
            realRoot = BigDecimalMath.normalize(rationalRoot.toDecimal(mathContext));
            exactRoot = SurdSum.ofRational(rationalRoot);
            if (deflatedB == null || deflatedC == null) {
                // If an exact product came back null, the same deflation runs in BigDecimal using
                // the decimal form of the rational root, and the quadratic is solved numerically
                // with discriminant snapping.
                quadratic = solveQuadratic(cubicA, cubicB.add(cubicA.multiply(realRoot)), cubicC.add(cubicB.add(cubicA.multiply(realRoot)).multiply(realRoot)), null, null, null, true);
            } else {
                // Exact coefficients are passed on so the two quadratic roots also get SurdSum
                // forms.
                quadratic = solveQuadratic(exactA.toDecimal(mathContext), deflatedB.toDecimal(mathContext), deflatedC.toDecimal(mathContext), exactA, deflatedB, deflatedC, false);
            }
        } else {
            // Without a rational root, the Newton root itself is divided out; the rounding this
            // leaves in the discriminant is absorbed by snapToZero.
            BigDecimal deflatedB = cubicB.add(cubicA.multiply(root, mathContext), mathContext);
            BigDecimal deflatedC = cubicC.add(deflatedB.multiply(root, mathContext), mathContext);
            realRoot = BigDecimalMath.normalize(root);
            quadratic = solveQuadratic(cubicA, deflatedB, deflatedC, null, null, null, true);
            exactRoot = null;
        }
        ArrayList<ValuePair> realRoots = new ArrayList<>();
        List<ValuePair> complexRoots = new ArrayList<>();
        realRoots.add(new ValuePair(realRoot, exactRoot, null, null));
        ArrayList<ValuePair> quadraticRoots = (ArrayList) quadratic.holder;
        for (ValuePair pair : quadraticRoots) {
            List<ValuePair> target;
            // A non-null imaginary part marks a complex root; real quadratic roots join the cubic
            // root for sorting and deduplication.
            if (pair.value3 != null) {
                target = complexRoots;
            } else {
                target = realRoots;
            }
            target.add(pair);
        }
        LicenseStorage licenseStorage = new LicenseStorage();
        ArrayList<ValuePair> resultRoots = (ArrayList) licenseStorage.holder;
        // After sorting, a value equal by compareTo to one already kept is skipped, so 2 and 2.00
        // count once and a repeated root appears once when its copies are numerically equal.
        realRoots.sort(new ValuePairComparator());
        for (ValuePair candidate : realRoots) {
            boolean contains = false;
            for (ValuePair existing : resultRoots) {
                if (existing.value1.compareTo(candidate.value1) == 0) {
                    contains = true;
                }
            }
            if (!contains) {
                resultRoots.add(candidate);
            }
        }
        // Complex roots are appended after the reals without deduplication, keeping their
        // conjugate order.
        resultRoots.addAll(complexRoots);
        return licenseStorage;
    }

    /**
     * A zero leading coefficient is rejected. Exact coefficients are used only when all three are
     * non-null, and snapToZero turns on the tolerance test for a discriminant made noisy by
     * earlier rounding. Returns one entry for a repeated root, two real entries, or a conjugate
     * pair whose third and fourth ValuePair arguments hold the imaginary part.
     */
    public static LicenseStorage solveQuadratic(BigDecimal quadA, BigDecimal quadB, BigDecimal quadC, Rational exactA, Rational exactB, Rational exactC, boolean snapToZero) throws CalcException {
        if (quadA.signum() == 0) {
            throw CalcException.mathError();
        }
        LicenseStorage licenseStorage = new LicenseStorage();
        ArrayList<ValuePair> roots = (ArrayList) licenseStorage.holder;
        BigDecimal discriminant = quadB.multiply(quadB).subtract(BigDecimal.valueOf(4L).multiply(quadA).multiply(quadC));
        // A discriminant lost in rounding noise counts as zero
        if (snapToZero && discriminant.abs().compareTo(quadB.multiply(quadB).abs().add(BigDecimal.valueOf(4L).multiply(quadA).multiply(quadC).abs()).multiply(new BigDecimal("1E-24"))) <= 0) {
            discriminant = BigDecimal.ZERO;
        }
        boolean exact = exactA != null && exactB != null && exactC != null;
        // The exact b^2 - 4ac and 2a are built in Rationals; a null coefficient makes them null
        // through the helpers.
        Rational exactDiscriminant = exact ? subtract(multiply(exactB, exactB), multiply(multiply(Rational.fromLong(4L), exactA), exactC)) : null;
        Rational exactTwoA = exact ? multiply(Rational.fromLong(2L), exactA) : null;
        SurdSum negatedB = exact ? SurdSum.ofRational(exactB.negate()) : null;
        SurdSum denominator = exactTwoA == null ? null : SurdSum.ofRational(exactTwoA);
        BigDecimal two = BigDecimal.valueOf(2L);
        BigDecimal twoA = two.multiply(quadA);
        // A zero discriminant yields one entry, -b/2a, rather than two equal roots.
        if (discriminant.signum() == 0) {
            roots.add(new ValuePair(BigDecimalMath.divide(quadB.negate(), twoA), exact ? SurdSum.divide(negatedB, denominator) : null, null, null));
            return licenseStorage;
        }
        if (discriminant.signum() > 0) {
            if (discriminant.signum() < 0) {
                throw CalcException.mathError();
            }
            BigDecimal sqrtDiscriminant = BigDecimalMath.sqrtRaw(discriminant);
            // q = -(b + sign(b)·√D)/2 adds terms of the same sign, avoiding cancellation, and the
            // roots are then q/a and c/q. Example: x^2 - 3x + 2 has D = 1 and b < 0, so q = 2,
            // fromA = 2 and fromC = 1.
            BigDecimal q = quadB.add(quadB.signum() < 0 ? sqrtDiscriminant.negate() : sqrtDiscriminant).divide(two, mathContext).negate();
            BigDecimal fromA = BigDecimalMath.normalize(q.divide(quadA, mathContext));
            BigDecimal fromC = BigDecimalMath.normalize(quadC.divide(q, mathContext));
            // Choosing by the sign of b always puts (-b + √D)/2a first, matching the exact first
            // root built with +√D; in the example firstRoot = (3 + 1)/2 = 2.
            BigDecimal firstRoot = quadB.signum() < 0 ? fromA : fromC;
            BigDecimal secondRoot = quadB.signum() < 0 ? fromC : fromA;
            SurdSum sqrt = exactDiscriminant == null ? null : SurdSum.sqrt(SurdSum.ofRational(exactDiscriminant));
            roots.add(new ValuePair(firstRoot, sqrt == null ? null : SurdSum.divide(SurdSum.add(negatedB, sqrt), denominator), null, null));
            roots.add(new ValuePair(secondRoot, sqrt == null ? null : SurdSum.divide(SurdSum.add(negatedB, SurdSum.negate(sqrt)), denominator), null, null));
            return licenseStorage;
        }
        // A negative discriminant gives two roots that share the real part -b/2a and have
        // imaginary parts ±√(-D)/2a.
        BigDecimal realPart = BigDecimalMath.normalize(quadB.negate().divide(twoA, mathContext));
        BigDecimal negatedDiscriminant = discriminant.negate();
        if (negatedDiscriminant.signum() < 0) {
            throw CalcException.mathError();
        }
        BigDecimal imaginaryPart = BigDecimalMath.normalize(BigDecimalMath.sqrtRaw(negatedDiscriminant).divide(twoA, mathContext));
        SurdSum exactReal = exact ? SurdSum.divide(negatedB, denominator) : null;
        SurdSum exactImaginary = null;
        if (exactDiscriminant != null) {
            exactImaginary = SurdSum.divide(SurdSum.sqrt(SurdSum.ofRational(exactDiscriminant.negate())), denominator);
        }
        roots.add(new ValuePair(realPart, exactReal, imaginaryPart, exactImaginary));
        // The second entry is the conjugate, with the imaginary part negated in both the decimal
        // and exact forms.
        roots.add(new ValuePair(realPart, exactReal, imaginaryPart.negate(), SurdSum.negate(exactImaginary)));
        return licenseStorage;
    }

    /**
     * Each row holds the coefficients followed by its constant, so matrix[row][length] is the
     * right-hand side, and the number of unknowns is the row count. When the coefficient rank is
     * below that count, a verdict string is stored; otherwise one ValuePair per unknown is added.
     */
    public static LicenseStorage solveLinearSystem(BigDecimal[][] matrix, Rational[][] exactMatrix) throws CalcException {
        int length = matrix.length;
        LicenseStorage licenseStorage = new LicenseStorage();
        // Rank of the coefficient matrix
        int rank = Math.min(matrix.length, length);
        while (true) {
            if (rank < 1) {
                rank = 0;
                break;
            }
            // Sizes are tried from the largest down, and the rank is the first size with some
            // nonzero square minor.
            if (hasNonzeroMinor(matrix, matrix.length, length, rank, new int[rank], 0, 0, new int[rank])) {
                break;
            }
            rank--;
        }
        // Rank of the augmented matrix
        int columnCount = length + 1;
        int augmentedRank = Math.min(matrix.length, columnCount);
        while (true) {
            if (augmentedRank < 1) {
                augmentedRank = 0;
                break;
            }
            if (hasNonzeroMinor(matrix, matrix.length, columnCount, augmentedRank, new int[augmentedRank], 0, 0, new int[augmentedRank])) {
                break;
            }
            augmentedRank--;
        }
        // Equal ranks mean a consistent system with free variables; a larger augmented rank means
        // no solution. Example: rows (1, 1 | 2) and (2, 2 | 5) have coefficient rank 1 and
        // augmented rank 2, giving "No Solution".
        if (rank < length) {
            licenseStorage.store = rank == augmentedRank ? "Infinite Sol" : "No Solution";
            return licenseStorage;
        }
        // Full rank means the same exact BigDecimal products found a nonzero full minor, so this
        // divisor is nonzero.
        BigDecimal determinant = determinantReplacingColumn(matrix, length, -1);
        Rational exactDeterminant = exactMatrix == null ? null : surdDeterminantReplacingColumn(exactMatrix, length, -1);
        // Cramer's rule
        for (int i = 0; i < length; i++) {
            BigDecimal value = BigDecimalMath.divide(determinantReplacingColumn(matrix, length, i), determinant);
            Rational exactNumerator;
            SurdSum exactValue;
            // Cramer's rule: x_i = det(A with column i replaced by the constants) / det(A). The
            // exact value is built only when the exact determinant is nonzero and the exact
            // numerator could be formed.
            if (exactDeterminant != null && exactDeterminant.numerator.signum() != 0 && (exactNumerator = surdDeterminantReplacingColumn(exactMatrix, length, i)) != null) {
                exactValue = SurdSum.ofRational(exactNumerator.divide(exactDeterminant));
            } else {
                exactValue = null;
            }
            ((ArrayList) licenseStorage.holder).add(new ValuePair(value, exactValue, null, null));
        }
        return licenseStorage;
    }

    /**
     * Copies the size×size coefficient block, substituting the constants column matrix[row][size]
     * for the given column; -1 matches no column, which gives the plain determinant.
     */
    public static BigDecimal determinantReplacingColumn(BigDecimal[][] matrix, int size, int column) {
        BigDecimal[][] replaced = (BigDecimal[][]) Array.newInstance(BigDecimal.class, size, size);
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                replaced[row][col] = col == column ? matrix[row][size] : matrix[row][col];
            }
        }
        // Any size other than 2 is expanded as 3×3 by cofactors along the first row, using exact
        // BigDecimal products with no MathContext.
        return size == 2 ? replaced[0][0].multiply(replaced[1][1]).subtract(replaced[0][1].multiply(replaced[1][0])) : replaced[0][0].multiply(replaced[1][1].multiply(replaced[2][2]).subtract(replaced[1][2].multiply(replaced[2][1]))).subtract(replaced[0][1].multiply(replaced[1][0].multiply(replaced[2][2]).subtract(replaced[1][2].multiply(replaced[2][0])))).add(replaced[0][2].multiply(replaced[1][0].multiply(replaced[2][1]).subtract(replaced[1][1].multiply(replaced[2][0]))));
    }

    /**
     * Exact counterpart of determinantReplacingColumn; any null entry involved makes the result
     * null through the helpers.
     */
    public static Rational surdDeterminantReplacingColumn(Rational[][] exactMatrix, int size, int column) {
        Rational[][] replaced = (Rational[][]) Array.newInstance(Rational.class, size, size);
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                replaced[row][col] = col == column ? exactMatrix[row][size] : exactMatrix[row][col];
            }
        }
        return size == 2 ? subtract(multiply(replaced[0][0], replaced[1][1]), multiply(replaced[0][1], replaced[1][0])) : add(subtract(multiply(replaced[0][0], subtract(multiply(replaced[1][1], replaced[2][2]), multiply(replaced[1][2], replaced[2][1]))), multiply(replaced[0][1], subtract(multiply(replaced[1][0], replaced[2][2]), multiply(replaced[1][2], replaced[2][0])))), multiply(replaced[0][2], subtract(multiply(replaced[1][0], replaced[2][1]), multiply(replaced[1][1], replaced[2][0]))));
    }

    /**
     * Finds the determinant of the submatrix picked by rows and columns, by Laplace expansion
     * along the first selected row with alternating signs. Example: rows {0,1} and columns {0,2}
     * give m[0][0]·m[1][2] - m[0][2]·m[1][0].
     */
    public static BigDecimal subDeterminant(BigDecimal[][] matrix, int[] rows, int[] columns, int size) {
        if (size == 1) {
            return matrix[rows[0]][columns[0]];
        }
        BigDecimal determinant = BigDecimal.ZERO;
        for (int k = 0; k < size; k++) {
            int minorSize = size - 1;
            int[] minorRows = new int[minorSize];
            int[] minorColumns = new int[minorSize];
            for (int r = 1; r < size; r++) {
                minorRows[r - 1] = rows[r];
            }
            int next = 0;
            for (int c = 0; c < size; c++) {
                if (c != k) {
                    minorColumns[next] = columns[c];
                    next++;
                }
            }
            BigDecimal term = matrix[rows[0]][columns[k]].multiply(subDeterminant(matrix, minorRows, minorColumns, minorSize));
            if (k % 2 == 0) {
                determinant = determinant.add(term);
            } else {
                determinant = determinant.subtract(term);
            }
        }
        return determinant;
    }

    /**
     * Recursively fills rows with increasing row indices and, for each complete choice, searches
     * the column choices, returning at the first nonzero minor. rows and columns are scratch
     * arrays of length size that are overwritten during the search.
     */
    public static boolean hasNonzeroMinor(BigDecimal[][] matrix, int rowCount, int columnCount, int size, int[] rows, int depth, int start, int[] columns) {
        if (depth == size) {
            return hasNonzeroPermutation(matrix, columnCount, size, rows, columns, 0, 0);
        }
        while (start < rowCount) {
            rows[depth] = start;
            start++;
            if (hasNonzeroMinor(matrix, rowCount, columnCount, size, rows, depth + 1, start, columns)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills columns with increasing index combinations in the same way; the order of columns would
     * change only the sign, so combinations are enough.
     */
    public static boolean hasNonzeroPermutation(BigDecimal[][] matrix, int columnCount, int size, int[] rows, int[] columns, int depth, int start) {
        if (depth == size) {
            return subDeterminant(matrix, rows, columns, size).signum() != 0;
        }
        while (start < columnCount) {
            columns[depth] = start;
            start++;
            if (hasNonzeroPermutation(matrix, columnCount, size, rows, columns, depth + 1, start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * These helpers return null when either operand is null, so one missing exact value makes a
     * whole exact expression null instead of throwing.
     */
    public static Rational multiply(Rational left, Rational right) {
        return (left == null || right == null) ? null : left.multiply(right);
    }

    public static Rational add(Rational left, Rational right) {
        return (left == null || right == null) ? null : left.add(right);
    }

    public static Rational subtract(Rational left, Rational right) {
        return (left == null || right == null) ? null : left.add(right.negate());
    }
}
