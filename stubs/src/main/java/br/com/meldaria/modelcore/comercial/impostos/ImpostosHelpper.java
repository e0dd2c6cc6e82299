// Stand-in for the host ERP platform: note totals, plain sums with no tax engine (item VLRTOT = QTDNEG x VLRUNIT, note VLRNOTA = items' VLRTOT less PERCDESC).
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class ImpostosHelpper {
    private BigDecimal nuNota;
    private BigDecimal vlrNota;
    private final Map<BigDecimal, BigDecimal> vlrTotItens = new HashMap<>();

    /** Computes the totals of note nuNota's items and of the note; salvarNota writes them. */
    public void totalizarNota(BigDecimal nuNota) throws Exception {
        this.nuNota = nuNota;
        vlrNota = BigDecimal.ZERO;
        vlrTotItens.clear();
        for (Object o : EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
                new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }))) {
            DynamicVO itemVO = (DynamicVO) o;
            BigDecimal vlrTot = itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("VLRUNIT"))
                    .setScale(2, RoundingMode.HALF_UP);
            BigDecimal desconto = vlrTot.multiply(itemVO.asBigDecimalOrZero("PERCDESC"))
                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            vlrTotItens.put(itemVO.asBigDecimal("SEQUENCIA"), vlrTot);
            vlrNota = vlrNota.add(vlrTot).subtract(desconto);
        }
    }

    /** Writes the totals computed by the last totalizarNota: VLRTOT on each item, VLRNOTA on the header. */
    public void salvarNota() throws Exception {
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        for (Map.Entry<BigDecimal, BigDecimal> item : vlrTotItens.entrySet()) {
            gravar(dwf.findEntityByPrimaryKey("ItemNota", new Object[] { nuNota, item.getKey() }), "VLRTOT", item.getValue());
        }
        gravar(dwf.findEntityByPrimaryKey("CabecalhoNota", nuNota), "VLRNOTA", vlrNota);
    }

    private static void gravar(PersistentLocalEntity entity, String campo, BigDecimal valor) throws Exception {
        DynamicVO vo = (DynamicVO) entity.getValueObject();
        vo.setProperty(campo, valor);
        entity.setValueObject((EntityVO) vo);
    }
}
