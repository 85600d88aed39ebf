/*
 * Converts a boxed Integer, Long or Double to the requested wrapper type, with null mapped to
 * zero, and also offers half-up decimal rounding and a test for integer text. Each conversion
 * checks the runtime type in the order Integer, Long, Double, then narrows or widens with that
 * wrapper's own xxxValue method.
 */
package com.bradarex.khan.agent.util;

import java.math.BigDecimal;

@SuppressWarnings({"UnusedDeclaration"})
public class NumberUtils {
    @SuppressWarnings({"UnnecessaryBoxing"})
	public static Integer toInteger(Object number) {
        Integer result = Integer.valueOf(0);

        // Null yields 0 rather than null, so callers cannot tell a missing value from a real zero.
        if(number == null) {
            return result;
        }

        if(number instanceof Integer) {
            result = (Integer) number;
        } else if(number instanceof Long) {
            Long longnumber = (Long) number;

            // Only the low 32 bits are kept: 4294967297L becomes 1.
            result = longnumber.intValue();
        } else if(number instanceof Double) {
            Double doublenumber = (Double) number;

            // The value is truncated toward zero and saturates at the int range: 2.9 gives 2, -2.9
            // gives -2, NaN gives 0 and 1e10 gives Integer.MAX_VALUE.
            result = doublenumber.intValue();
        } else {
            Double doublenumber = (Double) number;

            result = doublenumber.intValue();
        }

        return result;
    }

    @SuppressWarnings({"UnnecessaryBoxing"})
	public static Long toLong(Object number) {
        Long result = Long.valueOf(0);

        if(number == null) {
            return result;
        }

        if(number instanceof Integer) {
            Integer intnumber = (Integer) number;

            result = intnumber.longValue();
        } else if(number instanceof Long) {
            result = (Long) number;
        } else if(number instanceof Double) {
            Double doublenumber = (Double) number;

            result = doublenumber.longValue();
        } else {
            Double doublenumber = (Double) number;

            result = doublenumber.longValue();
        }

        return result;
    }

    @SuppressWarnings({"UnnecessaryBoxing"})
	public static Double toDouble(Object number) {
        Double result = Double.valueOf(0);

        if(number == null) {
            return result;
        }

        if(number instanceof Integer) {
            Integer intnumber = (Integer) number;

            result = intnumber.doubleValue();
        } else if(number instanceof Long) {
            Long longnumber = (Long) number;

            result = longnumber.doubleValue();
        } else if(number instanceof Double) {
            result = (Double) number;
        } else {
            Double doublenumber = (Double) number;

            result = doublenumber.doubleValue();
        }

        return result;
    }

    /**
     * Half-up to the given number of decimals, e.g. round(2.345, 2) is 2.35.
     */
    public static double round(double value, int scale) {
        // Going through Double.toString avoids the double's exact binary value. The double 2.345
        // is stored just below 2.345, but its string is "2.345", so half-up rounding gives 2.35.
        return new BigDecimal(Double.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * True for exactly the text Integer.parseInt accepts.
     */
    public static boolean isNumeric(String text) {
        try {
            // No trimming is done, so " 5" gives false. Null also gives false, because parseInt
            // throws NumberFormatException for it.
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
