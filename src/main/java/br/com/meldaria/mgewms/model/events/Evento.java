/*
 * Tracks one limit-release request for a single event. The request is a LiberacaoLimite row keyed
 * by chave, tabela, evento, sequencia and a zero fifth part. carregouLiberacaoVO loads the row
 * lazily into liberacaoVO, and temSolicitacao, temLiberacao, solicitacaoReprovada and
 * validarLiberacao all go through it, so they share one cached copy. inserirSolicitacao creates
 * the row or updates the cached copy, and validarLiberacao compares a ParamLimite with the
 * released amount and may ask for a new release. apagarSolicitacao deletes a row nobody has acted
 * on yet, and subclasses fix the table and event number.
 */
package br.com.meldaria.mgewms.model.events;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.exceptions.EventoLimiteException;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import javax.ejb.FinderException;

public class Evento {

	/**
	 * Cached row. Null means it is not loaded yet or no row was found, so each status check tries
	 * the lookup again until a row appears.
	 */
	protected LiberacaoLimiteVO liberacaoVO = null;
	private BigDecimal chave;
	private BigDecimal evento;
	private BigDecimal sequencia;
	private String tabela;
	/**
	 * When false, inserirSolicitacao returns at once without creating or updating anything.
	 */
	protected boolean insereSolicitacao = true;
	/**
	 * When false, solicitacaoReprovada reports false even for a rejected row, so validarLiberacao
	 * does not throw for it.
	 */
	private boolean validaReprovado = true;
	
	public Evento(BigDecimal chave, String tabela, BigDecimal evento) {
		this(chave, tabela, evento, BigDecimalUtil.ZERO_VALUE);
	}
	
	public Evento(BigDecimal chave, String tabela, BigDecimal evento, BigDecimal sequencia) {
		super();
		this.chave = chave;
		this.tabela = tabela;
		this.evento = evento;
		this.sequencia = sequencia;
	}
	
	public BigDecimal getChave() {
		return chave;
	}

	public BigDecimal getEvento() {
		return evento;
	}
	
	public void setInsereSolicitacao(boolean sn) {
		insereSolicitacao = sn;
	}

	public boolean insereSolicitacao() {
		return insereSolicitacao;
	}
	
	public BigDecimal getSequencia() {
		return sequencia;
	}

	public String getTabela() {
		return tabela;
	}
	
	public void setValidaReprovado(boolean sn) {
		validaReprovado = sn;
	}
	
	public boolean getValidaReprovado() {
		return validaReprovado;
	}
	
    public void apagarSolicitacao() throws Exception {
    	JdbcWrapper jdbc = null;
    	try {
    	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Only a row with no released value and no release note is removed, so a request that
            // someone has already answered survives this call.
            StringBuffer buf = new StringBuffer("DELETE FROM TSILIB WHERE NUCHAVE = ? AND ");
            buf.append("TABELA = ? AND EVENTO = ? AND SEQUENCIA = ? AND VLRLIBERADO = 0 AND OBSLIB IS NULL");

            PreparedStatement psLib = jdbc.getPreparedStatement( buf.toString() );

            psLib.setBigDecimal(1, chave);
            psLib.setString(2, tabela);
            psLib.setBigDecimal(3, evento);
            psLib.setBigDecimal(4, sequencia);

            // The cache is dropped only when a row was really deleted; if the conditions kept the
            // row, the cached copy still matches it.
            if (psLib.executeUpdate() > 0)
                liberacaoVO = null;

    	} finally {
            if (jdbc != null)
                jdbc.closeSession();
        }

    }
    
	public void inserirSolicitacao(ParamLimite params) throws EventoLimiteException, Exception {
		double percLimite = 0;

		if (!insereSolicitacao)
			return;

		if (params.getVlrTotal()!=0) {
			// Limit as a share of the total: a limit of 500 on a total of 2000 gives 25. It stays
			// 0 when the total is 0, which avoids dividing by zero.
			percLimite = params.getVlrLimite() / params.getVlrTotal() * 100;
		}

        if (!temSolicitacao()) {
			
	        LiberacaoLimiteVO libVO = null;

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	        // The new object is not stored in liberacaoVO, which is still null here, so the next
	        // status check reads the created row from the store.
	        libVO = (LiberacaoLimiteVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite")).wrapInterface(LiberacaoLimiteVO.class);	            
			libVO.setNUCHAVE( getChave() );
			libVO.setTABELA( getTabela() );
			libVO.setEVENTO( getEvento() );
			libVO.setSEQUENCIA( getSequencia() );
			libVO.setCODUSUSOLICIT( BigDecimalUtil.ZERO_VALUE );
			libVO.setDHSOLICIT( new Timestamp(System.currentTimeMillis()) );
			
	        // On creation the values are rounded to two places; the update branches below store
	        // them unrounded.
	        libVO.setVLRATUAL( BigDecimalUtil.getRounded(new BigDecimal(params.getVlrAtual()), 2) );
	        libVO.setVLRLIMITE(BigDecimalUtil.getRounded(new BigDecimal(params.getVlrLimite()), 2));
	        libVO.setVLRTOTAL( BigDecimalUtil.getRounded(new BigDecimal(params.getVlrTotal()), 2) );

			libVO.setPERCLIMITE( new BigDecimal(percLimite) );
			libVO.setOBSERVACAO(params.getDescricao());
	        dwfEntityFacade.createEntity("LiberacaoLimite", libVO);
			
      } else {
      
			if ( temLiberacao() ) {
				if (liberacaoVO.getVLRATUAL().doubleValue() != params.getVlrAtual()) {
					// The previous value and percentage are captured only while both are still
					// zero, so the first figures are kept across later updates. For example,
					// VLRATUAL 300 of VLRTOTAL 1200 saves 300 and 25.
					if (liberacaoVO.getVLRANTERIOR().doubleValue()==0 && liberacaoVO.getPERCANTERIOR().doubleValue()==0) {
						if (liberacaoVO.getVLRTOTAL().doubleValue()==0)
							liberacaoVO.setPERCANTERIOR(BigDecimalUtil.ZERO_VALUE);
						else							
							liberacaoVO.setPERCANTERIOR(new BigDecimal(liberacaoVO.getVLRATUAL().doubleValue() / liberacaoVO.getVLRTOTAL().doubleValue() * 100));
						liberacaoVO.setVLRANTERIOR(liberacaoVO.getVLRATUAL());
					}
					liberacaoVO.setVLRATUAL(new BigDecimal(params.getVlrAtual()));
					liberacaoVO.setVLRTOTAL(new BigDecimal(params.getVlrTotal()));
				}
			} else {
		        // Not released yet: every figure is overwritten with the new parameters.
		        LiberacaoLimiteVO libVO = liberacaoVO;
		        libVO.setVLRATUAL( new BigDecimal(params.getVlrAtual()) );
		        libVO.setVLRLIMITE(new BigDecimal(params.getVlrLimite()));
		        libVO.setVLRTOTAL( new BigDecimal(params.getVlrTotal()) );

				libVO.setPERCLIMITE( new BigDecimal(percLimite) );
				libVO.setOBSERVACAO(params.getDescricao());				
			}
      }
	}

	public boolean solicitacaoReprovada() throws Exception {
		// Throws instead of returning false when no row exists, so a caller needs a loaded row
		// before asking.
		if ( carregouLiberacaoVO() ) {
			if (validaReprovado && "S".equals(liberacaoVO.getREPROVADO()))
				return true;
		} else
			throw new Exception("Não existe uma solicitação deste evento: " + evento);
		return false;
	}
	
	public boolean temLiberacao() throws Exception {
		boolean result = false;
		if (carregouLiberacaoVO()) {
			// Released means the row carries a release timestamp, DHLIB; a row without one is
			// still pending.
			result = liberacaoVO.getDHLIB() != null;
		}
		return result;	
	}
	
	public boolean temSolicitacao() throws Exception {
		return carregouLiberacaoVO();
	}
	
	/**
	 * Returns false without touching params when no row exists. Otherwise it may rewrite
	 * params.vlrLimite, and callers read the adjusted limit back from it.
	 */
	public boolean validarLiberacao(ParamLimite params) throws EventoLimiteException, Exception {
        boolean liberado = false;
        double vlrLiberado = 0;

        if ( carregouLiberacaoVO() ) {

			if (solicitacaoReprovada())
				throw new EventoLimiteException("Solicitação de Liberação reprovada.");

			vlrLiberado = liberacaoVO.getVLRLIBERADO().doubleValue();
			// A negative limit works as a floor: its magnitude is used and the comparisons flip.
			// For example, limit -100 with 80 released becomes 80 and released; a total of 50
			// below that then requests a new release and gives false.
			if (params.getVlrLimite() < 0) {
				params.setVlrLimite(Math.abs(params.getVlrLimite()));
				if ( vlrLiberado != 0  &&  vlrLiberado < params.getVlrLimite()) {
	    			params.setVlrLimite(vlrLiberado);
					liberado = true;				
				}
				
				if (params.getVlrTotal() < params.getVlrLimite()) {
					inserirSolicitacao(params);
	    			params.setVlrLimite(params.getVlrTotal());
					liberado = false;
				}				
			} else {
				// A larger released amount replaces a positive limit: limit 1000 with 1500
				// released becomes 1500. A total of 1200 then passes, while 2000 requests a
				// release, sets the limit to 2000 and gives false. If nothing released exceeds the
				// limit, the result stays false even when the total fits.
				if ( vlrLiberado > params.getVlrLimite() ) {
	    			params.setVlrLimite(vlrLiberado);
	        		liberado = true;
				}
				if (params.getVlrTotal() > params.getVlrLimite()) {
					inserirSolicitacao(params);
	    			params.setVlrLimite(params.getVlrTotal());
					liberado = false;
				}
			}

        }
        return liberado;
	}
	
	/**
	 * A FinderException means no row. The fifth key part is always zero. Once loaded, the object
	 * is reloaded only after apagarSolicitacao removes the row, so other later changes to the row
	 * are not seen by this instance.
	 */
	private boolean carregouLiberacaoVO() throws Exception {
		if (liberacaoVO == null) {
			PersistentLocalEntity entityLiberacao = null;
			try {
	            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	            entityLiberacao = dwfEntityFacade.findEntityByPrimaryKey("LiberacaoLimite", new Object[] { chave, tabela, evento, sequencia, BigDecimalUtil.ZERO_VALUE });
			} catch (FinderException e) { }
			if (entityLiberacao != null) {
				liberacaoVO = (LiberacaoLimiteVO) ((DynamicVO) entityLiberacao.getValueObject()).wrapInterface(LiberacaoLimiteVO.class);
			}
		}
		return liberacaoVO != null;	
	}
	
	/**
	 * Mutable holder passed into the checks. validarLiberacao overwrites vlrLimite, so after a
	 * check the object holds the adjusted limit rather than the one passed in.
	 */
	public static class ParamLimite implements Serializable {
		
	    private double vlrLimite;
	    private double vlrTotal; 
	    private double vlrAtual;
	    private String descricao;

		public ParamLimite(double vlrAtual, double vlrLimite, double vlrTotal, String descricao) {
			super();
			this.vlrAtual = vlrAtual;
			this.vlrLimite = vlrLimite;
			this.vlrTotal = vlrTotal;
			this.descricao = descricao;
		}
		
		public double getVlrLimite() {
			return vlrLimite;
		}
		
		public void setVlrLimite(double d) {
			vlrLimite = d;
		}
		
		public double getVlrTotal() {
			return vlrTotal;
		}
		
		public void setVlrTotal(double d) {
			vlrTotal = d;
		}
		
		public double getVlrAtual() {
			return vlrAtual;
		}
		
		public void setVlrAtual(double d) {
			vlrAtual = d;
		}

		public String getDescricao() {
			return descricao;
		}

		public void setDescricao(String string) {
			descricao = string;
		}

	}

}
