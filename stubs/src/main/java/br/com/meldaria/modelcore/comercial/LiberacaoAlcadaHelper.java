// Stand-in for the host ERP platform: checks a note for approval requests (TSILIB) still waiting for release.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class LiberacaoAlcadaHelper {

    /** Raised while a note has an approval request not yet released. */
    public static class LiberacaoPendenteException extends Exception {
        public LiberacaoPendenteException(String mensagem) {
            super(mensagem);
        }
    }

    /** Throws LiberacaoPendenteException when note nuNota has a TGFCAB request in LiberacaoLimite without DHLIB. */
    public static void validarLiberacoesPendentes(BigDecimal nuNota) throws Exception {
        Collection<?> pendentes = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite",
                "this.NUCHAVE = ? AND this.TABELA = ? AND this.DHLIB IS NULL", new Object[] { nuNota, "TGFCAB" }));
        if (!pendentes.isEmpty()) {
            DynamicVO liberacaoVO = (DynamicVO) pendentes.iterator().next();
            throw new LiberacaoPendenteException("Nota " + nuNota + " aguarda liberação do evento "
                    + liberacaoVO.asBigDecimal("EVENTO") + ".");
        }
    }
}
