// Stand-in for the host ERP platform: invoices notes into a new note (e.g. the return of what a receipt did not confer).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class CentralFaturamento {
    private DynamicVO cabOrigemVO;
    private ConfiguracaoFaturamento cfg;
    private final Collection<String> mensagens = new ArrayList<>();

    /** How the invoiced note is made. */
    public static class ConfiguracaoFaturamento {
        private boolean confirmarNota;
        private String tipMovDest;
        private String serie;
        private Timestamp dtFaturamento;
        private Timestamp dtEntSai;
        private BigDecimal codTipOper;
        private BigDecimal vendedor;

        public void setFaturarDestinatario(boolean faturarDestinatario) {
        }

        public void setFaturarTransbordo(boolean faturarTransbordo) {
        }

        public void setConfirmarNota(boolean confirmarNota) {
            this.confirmarNota = confirmarNota;
        }

        public void setUsaTopDestino(boolean usaTopDestino) {
        }

        public void setTipMov(String tipMov) {
        }

        public void setTipMovDest(String tipMovDest) {
            this.tipMovDest = tipMovDest;
        }

        public void setSerie(String serie) {
            this.serie = serie;
        }

        public void setDtFaturamento(Timestamp dtFaturamento) {
            this.dtFaturamento = dtFaturamento;
        }

        public void setDtEntSai(Timestamp dtEntSai) {
            this.dtEntSai = dtEntSai;
        }

        public void setCodTipOper(BigDecimal codTipOper) {
            this.codTipOper = codTipOper;
        }

        public void setVendedor(BigDecimal vendedor) {
            this.vendedor = vendedor;
        }
    }

    /** Opens the origin note whose header the invoiced note copies. */
    public void abreCabecalhoNotaOrigem(BigDecimal nuNota, boolean bloquear) throws Exception {
        cabOrigemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
    }

    public void setConfiguracaoFaturamento(ConfiguracaoFaturamento cfg) {
        this.cfg = cfg;
    }

    public boolean hasMensagens() {
        return !mensagens.isEmpty();
    }

    public Collection<String> getMensagens() {
        return mensagens;
    }

    /**
     * Invoices what is still pending on the items of notas (QTDNEG - QTDCONFERIDA) into one new note:
     * header copied from the opened origin note with the configured operation type, TIPMOV, series,
     * dates and seller; each new item keeps its origin SEQUENCIA and the origin item's QTDENTREGUE
     * grows by the invoiced quantity. Confirms the new note when configured. Returns its NUNOTA, or
     * nothing (with a message) when nothing is pending.
     */
    public Collection<BigDecimal> fatura2(Collection<BigDecimal> notas, BigDecimal nuNotaOrigem, JdbcWrapper jdbc) throws Exception {
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        Collection<BigDecimal> faturadas = new ArrayList<>();
        Collection<PrePersistEntityState> itensNovos = new ArrayList<>();
        Collection<PersistentLocalEntity> itensOrigem = new ArrayList<>();
        for (BigDecimal nuNota : notas) {
            itensOrigem.addAll(dwf.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota })));
        }
        for (PersistentLocalEntity itemOrigem : itensOrigem) {
            DynamicVO origemVO = (DynamicVO) itemOrigem.getValueObject();
            BigDecimal pendente = origemVO.asBigDecimalOrZero("QTDNEG").subtract(origemVO.asBigDecimalOrZero("QTDCONFERIDA"));
            if (pendente.signum() > 0) {
                DynamicVO itemVO = origemVO.buildClone();
                itemVO.clearReferences();
                itemVO.setProperty("QTDNEG", pendente);
                for (String zerar : new String[] { "QTDCONFERIDA", "QTDENTREGUE", "QTDWMS" }) {
                    itemVO.setProperty(zerar, BigDecimal.ZERO);
                }
                itensNovos.add(PrePersistEntityState.build(dwf, "ItemNota", itemVO, null, null));
                origemVO.setProperty("QTDENTREGUE", origemVO.asBigDecimalOrZero("QTDENTREGUE").add(pendente));
                itemOrigem.setValueObject((EntityVO) origemVO);
            }
        }
        if (itensNovos.isEmpty()) {
            mensagens.add("Nota " + nuNotaOrigem + ": não há quantidade pendente para faturar.");
            return faturadas;
        }
        DynamicVO cabVO = cabOrigemVO.buildClone();
        cabVO.setPrimaryKey(null);
        cabVO.clearReferences();
        cabVO.setProperty("NUNOTA", null);
        cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
        cabVO.setProperty("CHAVENFE", null);
        cabVO.setProperty("STATUSNFE", null);
        cabVO.setProperty("CODTIPOPER", cfg.codTipOper);
        cabVO.setProperty("DHTIPOPER", null);
        cabVO.setProperty("TIPMOV", cfg.tipMovDest);
        cabVO.setProperty("SERIENOTA", cfg.serie);
        cabVO.setProperty("DTNEG", cfg.dtFaturamento);
        cabVO.setProperty("DTENTSAI", cfg.dtEntSai);
        cabVO.setProperty("CODVEND", cfg.vendedor);
        CACHelper cacHelper = new CACHelper();
        BarramentoRegra regras = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(),
                PrePersistEntityState.build(dwf, "CabecalhoNota", cabVO, null, null));
        BigDecimal nuNotaFaturada = cabVO.asBigDecimal("NUNOTA");
        cacHelper.incluirAlterarItem(nuNotaFaturada, AuthenticationInfo.getCurrent(), itensNovos, true);
        if (cfg.confirmarNota) {
            ConfirmacaoNotaHelper.confirmarNota(nuNotaFaturada, regras);
            mensagens.addAll(regras.getMensagens());
        }
        faturadas.add(nuNotaFaturada);
        return faturadas;
    }
}
