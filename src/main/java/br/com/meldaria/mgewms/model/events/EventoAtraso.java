/*
 * Checks a note's partner for overdue receivables and, when there are any, either warns at once or
 * sends the overdue event (8 on TGFCAB) through Evento's release-request flow. validarAtraso loads
 * the partner and can switch to its head-office partner. It then gets the oldest due date and the
 * total debt from getAtrasoParceiro and chooses between a warning, a pending-release error and a
 * comparison of the overdue figure with the released limit. The constructor reads the tolerance,
 * grace and settlement-date settings once from core parameters.
 */
package br.com.meldaria.mgewms.model.events;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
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

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class EventoAtraso extends Evento {

    private BigDecimal diasCarencia;
    /**
     * Days after a release during which any overdue figure is accepted without a comparison with
     * the released amount; zero or less turns this window off.
     */
    private BigDecimal diasToleranciaAtraso;

    private Timestamp dataBase; 
    private boolean atrasoPorMatriz;
    private boolean consideraBaixaFutura;
    private boolean usaToleranciaInadimplencia;

    private static final int EVENTO = 8;

    /**
     * Uses the current time as the base date.
     */
    public EventoAtraso(BigDecimal chave) throws Exception {
        this(chave, new Timestamp(System.currentTimeMillis()));
    }

    public EventoAtraso(BigDecimal chave, Timestamp dataBase) throws Exception {
        super(chave, "TGFCAB", new BigDecimal(EVENTO));

        this.dataBase = dataBase;
        diasToleranciaAtraso = (BigDecimal) MGECoreParameter.getParameter("com.dias.tolerancia.atraso.credito");
        diasCarencia = (BigDecimal) MGECoreParameter.getParameter("com.dias.carencia.atraso");
        atrasoPorMatriz = (Boolean) MGECoreParameter.getParameter("com.atraso.por.matriz");
        consideraBaixaFutura = (Boolean) MGECoreParameter.getParameter("com.considera.baixa.futura");
        usaToleranciaInadimplencia = (Boolean) MGECoreParameter.getParameter("com.usa.tolerancia.inadimplencia");
    }


    //Verifica atraso em titulos da empresa, por parceiro
    public Map getAtrasoParceiro(ParceiroVO parcVO) throws Exception{ 
    	
		JdbcWrapper jdbc = null;
		Map result = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			//Pega os titulos em atraso, validando DTVENC < (dataBase - DIAS)
			StringBuffer buf = new StringBuffer("SELECT MIN(DTVENC) AS DTVENC, SUM(VLRDESDOB * RECDESP) AS DEBITO ");
			buf.append("FROM TGFFIN ");
			buf.append("WHERE CODPARC = ? ");
			buf.append("AND DTVENC < ? ");
			buf.append("AND RECDESP = 1 ");
			buf.append("AND PROVISAO = 'N' ");
			buf.append("AND (DHBAIXA IS NULL OR DHBAIXA >= ?) ");
			
			long dataVencto = 0;

			// The cutoff is the base date minus either the partner's own tolerance or the global
			// grace days, cleared to midnight. With a base on the 10th and 3 days, titles due
			// before the 7th count.
			if (usaToleranciaInadimplencia)
				dataVencto = TimeUtils.add(dataBase.getTime(), (-1) * parcVO.getTOLERINADIMP().intValue(), Calendar.DATE);
			else
				dataVencto = TimeUtils.add(dataBase.getTime(), (-1) * diasCarencia.intValue(), Calendar.DATE);

			PreparedStatement psAtraso = jdbc.getPreparedStatement(buf.toString());
			psAtraso.setBigDecimal(1, parcVO.getCODPARC());
			psAtraso.setTimestamp(2, new Timestamp(TimeUtils.clearTime(dataVencto)));

			long dataBaixaFutura = 0;

			// Titles settled on or after this date still count as open. That is midnight tomorrow
			// when future settlements are considered, and otherwise fifty years ahead, so in
			// practice only titles with no DHBAIXA count.
			if (consideraBaixaFutura)
				dataBaixaFutura = TimeUtils.add(dataBase.getTime(),  1, Calendar.DATE);
			else
				dataBaixaFutura = TimeUtils.add(dataBase.getTime(), 50, Calendar.YEAR);

			psAtraso.setTimestamp(3, new Timestamp(TimeUtils.clearTime(dataBaixaFutura)));
			ResultSet rs = psAtraso.executeQuery();
	
			// An aggregate with no GROUP BY yields one row, so when there are no overdue titles
			// both values come back null. Callers therefore test DEBITO for null rather than
			// testing the map.
			if (rs.next()) {
				result = new HashMap();
				result.put("DTVENC", rs.getTimestamp("DTVENC"));
				result.put("DEBITO", rs.getBigDecimal("DEBITO"));
			} 
			
			return result;
			
		} finally {
			if (jdbc!=null)
				jdbc.closeSession();
		}
		
    }

    
    public void validarAtraso(CabecalhoNotaVO notaVO) throws EventoLimiteException, Exception {

        boolean liberado = true;

		if (notaVO.getCODPARC().intValue() == 0)
			throw new IllegalStateException("Não existe atraso para o parceiro zero.");
		
		ParceiroVO parcVO = carregarParceiroVO(notaVO.getCODPARC());
		
		if (atrasoPorMatriz && parcVO.getCODPARCMATRIZ().intValue() != 0)
			parcVO = carregarParceiroVO(parcVO.getCODPARCMATRIZ());
		
		
		Map atraso = getAtrasoParceiro(parcVO);

		// Only a positive debt leads to any check; otherwise the method returns without error.
		if (atraso.get("DEBITO") != null && ((BigDecimal) atraso.get("DEBITO")).doubleValue() > 0) {

			TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);
			           
			// Operation types set to A, and consumer or cash sales as EventosHelpper decides, get
			// a warning instead of the release flow.
			if ("A".equals(topVO.getVALIDAATRASO()) || EventosHelpper.consumidorOuAvista(notaVO, parcVO)) {

		        SimpleDateFormat fmtData = new SimpleDateFormat("dd/MM/yyyy");
		        DecimalFormat fmtVlr = new DecimalFormat("###,###,###.##");

		        throw new EventoWarningException("Cliente em atraso desde o dia " + fmtData.format(atraso.get("DTVENC")) + ".\nTotal atrasado: " + fmtVlr.format(atraso.get("DEBITO")));
	    
				
			} else {
	
	            // The overdue figure goes in vlrAtual, with limit and total 0. Any stored
	            // percentage is therefore 0, and the later comparison uses whatever limit
	            // validarLiberacaoAtraso sets.
	            ParamLimite params = new ParamLimite(
	            		TimeUtils.getDifference(dataBase, (Timestamp) atraso.get("DTVENC")),
	                    0, 0, null);
			
	            if (!temSolicitacao())
	                inserirSolicitacao(params);
	
	            // The note is refused until the request row carries a release timestamp.
	            if ( !temLiberacao() )
	                throw new EventoLimiteException("Aguardando liberação de limites.");
	
	            liberado = validarLiberacaoAtraso(params);
	            // If 30 is released and the figure is 45, released is true and the error is "above
	            // the permitted". If nothing is released, the limit stays 0 and any positive
	            // figure gives the overdue message.
	            if (params.getVlrAtual() > params.getVlrLimite()) {

	            	if (liberado) {
	                    throw new EventoLimiteException("Atraso acima do permitido na liberação.");
	                } else {

		                SimpleDateFormat fmtData = new SimpleDateFormat("dd/MM/yyyy");
		                DecimalFormat fmtVlr = new DecimalFormat("###,###,###.##");
	
		                throw new EventoLimiteException("Cliente em atraso desde o dia " + fmtData.format(atraso.get("DTVENC")) + ".\nTotal atrasado: " + fmtVlr.format(atraso.get("DEBITO")));
	                }
	            }
            }
        }
    }
    
	/**
	 * A missing partner, whether it shows up as a FinderException or a null result, becomes an
	 * IllegalArgumentException.
	 */
	private ParceiroVO carregarParceiroVO(BigDecimal codParc) throws Exception {
		PersistentLocalEntity entityParceiro = null;
		try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            entityParceiro = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParc);
		} catch (FinderException e){ }

		if (entityParceiro == null)
			throw new IllegalArgumentException("Parceiro " + codParc + "  não encontrado.");

		return  (ParceiroVO) ((DynamicVO) entityParceiro.getValueObject()).wrapInterface(ParceiroVO.class);
	}
	
    
    private boolean validarLiberacaoAtraso(ParamLimite params) throws EventoLimiteException, Exception{
        boolean liberado = false;

        if (solicitacaoReprovada())
            throw new EventoLimiteException("Solicitação de liberação reprovada.");

        // Within diasToleranciaAtraso days after DHLIB, measured against the current time rather
        // than dataBase, the limit is set equal to the figure so the caller's comparison passes.
        if (diasToleranciaAtraso.intValue() > 0 && temLiberacao()) {
            long dtTolerancia = TimeUtils.add(liberacaoVO.getDHLIB().getTime(), diasToleranciaAtraso.intValue(), Calendar.DATE);
            Timestamp dtHoje = new Timestamp(System.currentTimeMillis());

            if (new Timestamp(dtTolerancia).compareTo(dtHoje) > 0) {
                liberado = true;
                params.setVlrLimite(params.getVlrAtual());
                return liberado;
            }
        }

        // With limit and total both 0, the parent takes the positive branch. A released amount
        // above 0 becomes the limit and the result is true; otherwise the limit stays 0 and the
        // result is false.
        liberado = super.validarLiberacao(params);

        return liberado;
    }

}
