// Stand-in for the host ERP platform: includes or alters note headers (TGFCAB) and items (TGFITE), confirms notes, checks the partner.
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class CACHelper {

    /**
     * Saves the header VO of cabState: a note not yet in TGFCAB is inserted with STATUSNOTA 'A' (its
     * NUNOTA, when null, generated and set on the VO), an existing one is updated. A null DHTIPOPER
     * takes the operation type's current version. Returns the rule bus for the note's next steps.
     */
    public BarramentoRegra incluirAlterarCabecalho(ServiceContext ctx, PrePersistEntityState cabState) throws Exception {
        DynamicVO cabVO = cabState.getNewVO();
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        if (cabVO.asTimestamp("DHTIPOPER") == null && cabVO.asBigDecimal("CODTIPOPER") != null) {
            cabVO.setProperty("DHTIPOPER", ComercialUtils.getTipoOperacao(cabVO.asBigDecimal("CODTIPOPER")).asTimestamp("DHALTER"));
        }
        cabVO.setProperty("DTALTER", agora);
        PersistentLocalEntity cab = existente("CabecalhoNota", "this.NUNOTA = ?", cabVO.asBigDecimal("NUNOTA"));
        if (cab != null) {
            cab.setValueObject((EntityVO) cabVO);
        } else {
            cabVO.setProperty("STATUSNOTA", "A");
            if (cabVO.asTimestamp("DTNEG") == null) {
                cabVO.setProperty("DTNEG", agora);
            }
            cab = EntityFacadeFactory.getDWFFacade().createEntity("CabecalhoNota", (EntityVO) cabVO);
            cabVO.setProperty("NUNOTA", ((DynamicVO) cab.getValueObject()).asBigDecimal("NUNOTA"));
        }
        return BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
    }

    /** Saves each item VO of itens (PrePersistEntityState) on note nuNota; recalcular recomputes VLRTOT first. */
    public void incluirAlterarItem(BigDecimal nuNota, AuthenticationInfo auth, Object itens, boolean recalcular) throws Exception {
        for (Object item : (Collection<?>) itens) {
            gravarItem(nuNota, ((PrePersistEntityState) item).getNewVO(), recalcular);
        }
    }

    /** As above, for the states in itens (may be null) and then for the item VOs itensVO. */
    public void incluirAlterarItem(BigDecimal nuNota, ServiceContext ctx, Object itens, boolean recalcular,
            ArrayList<DynamicVO> itensVO) throws Exception {
        if (itens != null) {
            incluirAlterarItem(nuNota, AuthenticationInfo.getCurrent(), itens, recalcular);
        }
        for (DynamicVO itemVO : itensVO) {
            gravarItem(nuNota, itemVO, recalcular);
        }
    }

    public void confirmarNota(BigDecimal nuNota, BarramentoRegra regras, boolean automatica) throws Exception {
        ConfirmacaoNotaHelper.confirmarNota(nuNota, regras);
    }

    /** The note's partner must be registered (TGFPAR). */
    public void validaParceiroSefazSuframa(DynamicVO cabVO) throws Exception {
        if (existente("Parceiro", "this.CODPARC = ?", cabVO.asBigDecimal("CODPARC")) == null) {
            throw new Exception("Parceiro " + cabVO.asBigDecimal("CODPARC") + " da nota " + cabVO.asBigDecimal("NUNOTA")
                    + " não está cadastrado.");
        }
    }

    /**
     * An item already on the note (NUNOTA, SEQUENCIA) is updated. Any other is inserted, with
     * SEQUENCIA generated when null and set on the VO, the header's CODEMP and the product's CODVOL
     * when absent, CONTROLE as stored, local 0 when absent, STATUSNOTA 'A' and no stock effect yet.
     */
    private void gravarItem(BigDecimal nuNota, DynamicVO itemVO, boolean recalcular) throws Exception {
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        itemVO.setProperty("NUNOTA", nuNota);
        itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
        if (recalcular) {
            new CentralItemNota().recalcularValores("QTDNEG", null, itemVO, nuNota);
        }
        PersistentLocalEntity item = existente("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA = ?", nuNota, itemVO.asBigDecimal("SEQUENCIA"));
        if (item != null) {
            item.setValueObject((EntityVO) itemVO);
            return;
        }
        if (itemVO.asBigDecimal("CODEMP") == null) {
            itemVO.setProperty("CODEMP", ((DynamicVO) dwf.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota)).asBigDecimal("CODEMP"));
        }
        if (itemVO.asString("CODVOL") == null) {
            itemVO.setProperty("CODVOL", ((DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimal("CODPROD"))).asString("CODVOL"));
        }
        if (itemVO.asBigDecimal("CODLOCALORIG") == null) {
            itemVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
        }
        itemVO.setProperty("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));
        itemVO.setProperty("STATUSNOTA", "A");
        itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
        itemVO.setProperty("RESERVA", "N");
        item = dwf.createEntity("ItemNota", (EntityVO) itemVO);
        itemVO.setProperty("SEQUENCIA", ((DynamicVO) item.getValueObject()).asBigDecimal("SEQUENCIA"));
    }

    /** The row matching where, or null (also when a key value is null). */
    private static PersistentLocalEntity existente(String entidade, String where, Object... chave) throws Exception {
        for (Object valor : chave) {
            if (valor == null) {
                return null;
            }
        }
        Collection<?> encontrados = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper(entidade, where, chave));
        return encontrados.isEmpty() ? null : (PersistentLocalEntity) encontrados.iterator().next();
    }
}
