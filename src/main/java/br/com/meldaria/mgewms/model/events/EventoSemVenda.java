/*
 * Checks whether the partner on the note identified by the key has gone longer without a sale than
 * the configured day limit. validarParceiroSemVenda loads the note and skips partners accepted by
 * EventosHelpper.consumidorOuAvista and the listed movement types. It then asks
 * getDiasSemVendaParceiro for the days since the partner's latest sale or order other than this
 * note. A negative limit turns an excess into a warning, while a positive one runs the inherited
 * request and liberation flow.
 */
package br.com.meldaria.mgewms.model.events;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.exceptions.EventoLimiteException;
import br.com.meldaria.mgewms.model.exceptions.EventoWarningException;
import br.com.meldaria.mgewms.model.helpper.EventosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class EventoSemVenda extends Evento {
    private static final int EVENTO = 9;

    /**
     * Read once per instance. Zero disables the check, the absolute value is the day limit, and
     * the sign picks warning (negative) or blocking (positive).
     */
    private BigDecimal qtdDiasSemVenda = (BigDecimal) MGECoreParameter.getParameter("com.quantidade.dias.sem.venda");

    public EventoSemVenda(BigDecimal chave) throws Exception {
        super(chave, "TGFCAB", new BigDecimal(EVENTO));
    }

    /**
     * Returns the days between the partner's latest DTNEG on other P or V notes and now, or zero
     * when there is none; the session opened here is closed in the finally block.
     */
    private BigDecimal getDiasSemVendaParceiro(BigDecimal codParc) throws Exception {

        JdbcWrapper jdbcWrapper = null;
        try {

            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            StringBuffer buf = new StringBuffer("");

            int tipoBanco = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro").getDatabaseType();
            // Type 0 uses Oracle date subtraction, which can yield fractions such as 10.5 days;
            // the caller's intValue truncates that to 10. Other types use SQL Server DATEDIFF.
            if (tipoBanco == 0){
                buf.append("SELECT SysDate - Max(DTNEG) as DiasSemVenda ");
            }
                else{
                       buf.append("SELECT DATEDIFF(day,Max(DTNEG),GETDATE()) as DiasSemVenda ");
                    }

            buf.append("FROM TGFCAB CAB ");
            buf.append("WHERE CAB.CODPARC = ? ");
            buf.append("AND CAB.TIPMOV IN ('P', 'V') ");
            // Excluding the current note keeps its own date from resetting the count.
            buf.append("AND CAB.NUNOTA <> ? ");


            PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
            ps.setBigDecimal(1, codParc);
            ps.setBigDecimal(2, getChave());

            ResultSet rs = ps.executeQuery();

            // The aggregate yields a row even with no matches, and getValueOrZero turns its null
            // maximum into zero.
            if (rs.next()) {
                return BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DiasSemVenda"));
            } else {
                return BigDecimalUtil.ZERO_VALUE;
            }
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

    public void validarParceiroSemVenda() throws Exception {
        CabecalhoNotaVO notaVO = EventosHelpper.carregarNotaVO(getChave());
        ParceiroVO parcVO = (ParceiroVO) notaVO.getParceiro().wrapInterface(ParceiroVO.class);

        // Cleared only when the limit flow is entered, so a request is kept while that flow is
        // pending.
        boolean podeApagar = true;

        if (!EventosHelpper.consumidorOuAvista(notaVO, parcVO)) {

            TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);
            // A movement type found in this dash-joined list skips the check.
            if (("O-C-E-Z-T-J-Q-L".indexOf(topVO.getTIPMOV()) == -1) &&
                    (qtdDiasSemVenda.intValue() != 0)) {

                BigDecimal diasSemVenda = getDiasSemVendaParceiro(parcVO.getCODPARC());
                // With limit 30, 45 days enters the branch and 30 days does not, because the test
                // is strict. With limit -30, the same 45 days only warns.
                if (diasSemVenda.intValue() > Math.abs(qtdDiasSemVenda.intValue())) {
                    if (qtdDiasSemVenda.intValue() < 0) {
                        throw new EventoWarningException("Parceiro a " + diasSemVenda.intValue() + " sem negociar.");
                    } else {

                        podeApagar = false;

                        ParamLimite params = new ParamLimite(diasSemVenda.intValue(), qtdDiasSemVenda.intValue(),0.0,null);

                        // The request is inserted once, and later validations reuse it.
                        if (!temSolicitacao()) {
                            inserirSolicitacao(params);
                        }

                        if (!temLiberacao()) {
                            throw new EventoLimiteException("Aguardando liberação de limites.");
                        } else {

                            // params is compared after this call, so the test below sees the
                            // values it holds afterward.
                            boolean liberado = validarLiberacao(params);

                            if (params.getVlrAtual() > params.getVlrLimite()) {
                                if (liberado) {
                                    throw new EventoLimiteException("Dias sem venda acima do permitido na liberação.");
                                } else {
                                    throw new EventoLimiteException("Parceiro a " + diasSemVenda.intValue() + " sem negociar.");
                                }
                            }
                        }
                    }
                }
            }
        }

        // Deletes the request when the check was skipped or passed. A note that entered the limit
        // flow and passed its liberation keeps its request.
        if (podeApagar)
            apagarSolicitacao();
    }

}
