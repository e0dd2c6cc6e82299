// Stand-in for the host ERP platform: confirms a note (STATUSNOTA 'L' on header and items, item stock sign from the operation type).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class ConfirmacaoNotaHelper {

    /**
     * A confirmed note is left as it is. A note without items stays unconfirmed, with a message on
     * the bus. Otherwise every item gets STATUSNOTA 'L', ATUALESTOQUE from the operation type's
     * ATUALEST (B -1, E or R +1, other 0) and RESERVA 'S' for R, and the header gets 'L'.
     */
    public static void confirmarNota(BigDecimal nuNota, BarramentoRegra regras) throws Exception {
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        PersistentLocalEntity cab = dwf.findEntityByPrimaryKey("CabecalhoNota", nuNota);
        DynamicVO cabVO = (DynamicVO) cab.getValueObject();
        if ("L".equals(cabVO.asString("STATUSNOTA"))) {
            return;
        }
        Collection<?> itens = dwf.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
        if (itens.isEmpty()) {
            regras.addMensagem("Nota " + nuNota + " sem itens não pode ser confirmada.");
            return;
        }
        DynamicVO topVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TipoOperacao",
                new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") });
        String atualEst = topVO.asString("ATUALEST");
        int sinal = "B".equals(atualEst) ? -1 : ("E".equals(atualEst) || "R".equals(atualEst)) ? 1 : 0;
        for (Object o : itens) {
            PersistentLocalEntity item = (PersistentLocalEntity) o;
            DynamicVO itemVO = (DynamicVO) item.getValueObject();
            itemVO.setProperty("STATUSNOTA", "L");
            itemVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(sinal));
            itemVO.setProperty("RESERVA", "R".equals(atualEst) ? "S" : "N");
            item.setValueObject((EntityVO) itemVO);
        }
        cabVO.setProperty("STATUSNOTA", "L");
        cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
        cab.setValueObject((EntityVO) cabVO);
    }
}
