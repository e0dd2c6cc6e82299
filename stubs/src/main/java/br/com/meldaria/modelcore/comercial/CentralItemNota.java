// Stand-in for the host ERP platform: recomputes a note item's values after one of its fields changed.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CentralItemNota {

    /**
     * Sets campo to valor when valor is given, then VLRTOT = QTDNEG x VLRUNIT (2 decimals) on the
     * item VO. Nothing is saved: the caller writes the VO.
     */
    public void recalcularValores(String campo, String valor, DynamicVO itemVO, BigDecimal nuNota) throws Exception {
        if (valor != null) {
            itemVO.setProperty(campo, new BigDecimal(valor));
        }
        itemVO.setProperty("VLRTOT", itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("VLRUNIT"))
                .setScale(2, RoundingMode.HALF_UP));
    }
}
