// Stand-in for the host ERP platform: arithmetic on hierarchical codes.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;

public class MGEUtils {
    /**
     * The first code after the subtree of code: its last non-zero level plus one, e.g. mask {1, 2, 3}
     * and 101000 give 102000.
     */
    public static BigDecimal getProximoNivel(int[] mask, BigDecimal code) {
        int below = 0;
        for (int level = mask.length - 1; level >= 0; level--) {
            BigDecimal unit = BigDecimal.TEN.pow(below);
            if (code.divideToIntegralValue(unit).remainder(BigDecimal.TEN.pow(mask[level])).signum() != 0) {
                return code.add(unit);
            }
            below += mask[level];
        }
        return code.add(BigDecimal.TEN.pow(below));
    }
}
