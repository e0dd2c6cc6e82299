/*
 * Confirms the stock effect of a note (nota). It loads the note header and its operation type
 * (TOP), optionally stamps TGFSER rows, and then moves the note's pending TGFITE items to status
 * "A". Each item that has not yet been stamped gets an update factor, and items that reserve or
 * take stock out are checked against available stock. The constructor reads two flags once, and
 * atualizarEstoque later uses them to choose its steps. Every database step opens its own
 * JdbcWrapper session and closes it in a finally block. The static getAtualizacaoEstoque mapping
 * needs no instance.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.events.Evento;
import br.com.meldaria.mgewms.model.events.EventoValidacaoEstoque;
import br.com.meldaria.mgewms.model.exceptions.EstoqueException;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

import javax.ejb.FinderException;

public class EstoqueHelpper {
	/**
	 * True when at least one TGFPRO row has TIPCONTEST 'E'. It is set once in the constructor and
	 * decides whether atualizarEstoque calls atualizarServicos.
	 */
	private boolean temServico = false;
	/**
	 * Passed to validarEstoque only for outgoing items. It lets a shortfall with validation code
	 * "A" go through the authorization event instead of being accepted silently.
	 */
	private boolean aceitaComSenha = false;
	
	public EstoqueHelpper() throws Exception{
		this.temServico = getTemServico();
		// The cast unboxes the parameter value, so a missing (null) parameter makes construction
		// fail with NullPointerException.
		this.aceitaComSenha = (Boolean)MGECoreParameter.getParameter("com.aceita.liberacao.estoque.com.senha");
	}
	
	/**
	 * Result holder for getAtualizacaoEstoque: reserva is "S" or "N", and atualEstoque is the
	 * factor applied to stock, defaulting to zero.
	 */
	public static class TipoAtualizacaoEstoque{
		public String reserva = "N";
		public BigDecimal atualEstoque = BigDecimalUtil.ZERO_VALUE;		
	}
	
	/**
	 * Maps the TOP's ATUALEST code and the item's usage to a reserve flag and a factor. For
	 * example, ATUALEST "B" with usoProd "P" gives reserva "N" and -1. ATUALEST "R" with usoProd
	 * "M" gives reserva "S", which skips the first branch and yields 1. ATUALEST "E" with usoProd
	 * "M" gives the TOP's ATUALESTMP. Any other code keeps the zero default.
	 */
	public static TipoAtualizacaoEstoque getAtualizacaoEstoque(TipoOperacaoVO topVO, String usoProd){
		TipoAtualizacaoEstoque result = new TipoAtualizacaoEstoque();
		
		if ("R".equals(topVO.getATUALEST())){
			result.reserva = "S";
		} else {
			result.reserva = "N";
		}
		
		// The "M" usage branch applies only to non-reserving operations, so a reserving TOP always
		// yields 1 regardless of usage.
		if ("M".equals(usoProd) && result.reserva.equals("N")){
			result.atualEstoque = topVO.getATUALESTMP();
		} else if ("B".equals(topVO.getATUALEST())){
			result.atualEstoque = new BigDecimal(-1);
		} else if ("R".equals(topVO.getATUALEST())){
			result.atualEstoque = new BigDecimal(1);
		} else if ("N".equals(topVO.getATUALEST())){
			result.atualEstoque = BigDecimalUtil.ZERO_VALUE;
		} else if ("E".equals(topVO.getATUALEST())){
			result.atualEstoque = new BigDecimal(1);
		}
		return result;
	}
	
	/**
	 * Counts matching products with COUNT(1), which always returns exactly one row, so the result
	 * is true only when that count is above zero.
	 */
	private boolean getTemServico() throws Exception{
		boolean result = false;
		
		JdbcWrapper jdbcWrapper = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer("SELECT COUNT(1) AS QTD FROM TGFPRO WHERE TIPCONTEST = 'E'");
			
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = (rs.getBigDecimal("QTD").intValue() > 0);
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		
		return result;
	}
	
	/**
	 * FinderException is swallowed so that both a lookup failure and a null result end in the same
	 * IllegalArgumentException.
	 */
	private CabecalhoNotaVO carregarNotaVO(BigDecimal nuNota) throws Exception{
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
		} catch (FinderException e) {
		}

		if (entity == null) {
			throw new IllegalArgumentException("Nota não encontrada.");
		}
		
		return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
	}
	
	/**
	 * Stamps this note's TGFSER rows that still hold ATUALESTOQUE 0. Non-"M" items get -1 for "B"
	 * or +1 for "E", and "M" items get ATUALESTMP. It then re-sums every product/serie pair of the
	 * note's products across all notes whose TIPMOV is not "T". For example, a serie entered once
	 * (+1) and taken out twice (-1, -1) sums to -1, which raises the exception.
	 */
	private void atualizarServicos(CabecalhoNotaVO notaVO, TipoOperacaoVO topVO) throws Exception{
		BigDecimal atualEstoque = null;
		JdbcWrapper jdbcWrapper = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			// ATUALEST codes other than "B" and "E" leave atualEstoque null, so the non-"M" update
			// is skipped.
			if (topVO.getATUALEST().equals("B")){
				atualEstoque = new BigDecimal(-1);
			} else if (topVO.getATUALEST().equals("E")){
				atualEstoque = new BigDecimal(1);
			}
			
			if (atualEstoque != null){
				StringBuffer buf = new StringBuffer("UPDATE TGFSER SET ATUALESTOQUE = ? ");
				buf.append("WHERE NUNOTA = ? ");
				// Restricting the update to rows at 0 keeps rows already stamped unchanged when
				// the method runs again for the same note.
				buf.append("AND ATUALESTOQUE = 0 ");
				buf.append("AND CODPROD IN (SELECT CODPROD FROM TGFITE WHERE NUNOTA = ? AND USOPROD <> 'M')");
				
				PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());

				ps.setBigDecimal(1, atualEstoque);
				ps.setBigDecimal(2, notaVO.getNUNOTA());
				ps.setBigDecimal(3, notaVO.getNUNOTA());

				ps.executeUpdate();
			}
			
			if (topVO.getATUALESTMP().intValue() != 0){
				StringBuffer buf = new StringBuffer("UPDATE TGFSER SET ATUALESTOQUE = ? ");
				buf.append("WHERE NUNOTA = ? ");
				buf.append("AND ATUALESTOQUE = 0 ");
				buf.append("AND CODPROD IN (SELECT CODPROD FROM TGFITE WHERE NUNOTA = ? AND USOPROD = 'M')");
				
				PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());

				ps.setBigDecimal(1, topVO.getATUALESTMP());
				ps.setBigDecimal(2, notaVO.getNUNOTA());
				ps.setBigDecimal(3, notaVO.getNUNOTA());

				ps.executeUpdate();
			}
			
			StringBuffer buf = new StringBuffer("SELECT CODPROD, SERIE, SUM(SER.ATUALESTOQUE) AS ATUALESTOQUE ");
			buf.append("FROM TGFSER SER , TGFCAB CAB ");
			buf.append("WHERE SER.CODPROD IN (SELECT CODPROD FROM TGFSER WHERE NUNOTA = ?) ");
			buf.append("AND CAB.NUNOTA = SER.NUNOTA AND CAB.TIPMOV <> 'T' ");
			buf.append("GROUP BY SER.CODPROD, SER.SERIE ");
			// Only the sums 0 and 1 are accepted per product and serie; the first row found
			// outside that range is reported.
			buf.append("HAVING (SUM(ATUALESTOQUE) > 1) OR (SUM(ATUALESTOQUE) < 0)");
			
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			
			ps.setBigDecimal(1, notaVO.getNUNOTA());
			
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				throw new Exception("Produto : " + rs.getBigDecimal("CODPROD") + " com Série '" + rs.getString("SERIE") + "' inválida.\nAvise seu Gerente!");
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
	
	/**
	 * TipoOperacao is keyed by the code together with its change timestamp, so the version of the
	 * TOP recorded on the note is the one loaded.
	 */
	private TipoOperacaoVO carregarTopVO(BigDecimal codTipOper, Timestamp dhAlter) throws Exception{
		PersistentLocalEntity entityTop = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entityTop = dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao", new Object[]{codTipOper, dhAlter});
		} catch (FinderException e) {
		}

		if (entityTop == null) {
			throw new IllegalArgumentException("Top " + codTipOper + " não encontrada.");
		}
		
		return (TipoOperacaoVO) ((DynamicVO) entityTop.getValueObject()).wrapInterface(TipoOperacaoVO.class);
	}
	
	/**
	 * Carries one item's data from the atualizarEstoque loop into validarEstoque and
	 * getIdentificacao.
	 */
	private class ParamValidaEstoque{
		private BigDecimal nuNota;
		private BigDecimal sequencia;
		private BigDecimal codEmp;
		private BigDecimal codProd;
		private BigDecimal codLocal;
		private String controle;
		private BigDecimal qtdNeg;
		private boolean aceitaComSenha;
		
		public ParamValidaEstoque(BigDecimal nuNota, BigDecimal sequencia, BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle, BigDecimal qtdNeg, boolean aceitaComSenha) {
			super();
			this.nuNota = nuNota;
			this.sequencia = sequencia;
			this.codEmp = codEmp;
			this.codProd = codProd;
			this.codLocal = codLocal;
			this.controle = controle;
			this.qtdNeg = qtdNeg;
			this.aceitaComSenha = aceitaComSenha;
		}
		public boolean getAceitaComSenha() {
			return aceitaComSenha;
		}
		public void setAceitaComSenha(boolean aceitaComSenha) {
			this.aceitaComSenha = aceitaComSenha;
		}
		public BigDecimal getCodEmp() {
			return codEmp;
		}
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}
		public BigDecimal getCodLocal() {
			return codLocal;
		}
		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}
		public BigDecimal getCodProd() {
			return codProd;
		}
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}
		public String getControle() {
			return controle;
		}
		public void setControle(String controle) {
			this.controle = controle;
		}
		public BigDecimal getNuNota() {
			return nuNota;
		}
		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}
		public BigDecimal getQtdNeg() {
			return qtdNeg;
		}
		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}
		public BigDecimal getSequencia() {
			return sequencia;
		}
		public void setSequencia(BigDecimal sequencia) {
			this.sequencia = sequencia;
		}
	}
	
	/**
	 * Returns null when no product matches, and that null is then concatenated into the message
	 * text.
	 */
	private String getDescricaoProduto(BigDecimal codProd) throws Exception{
		String result = null;
		
		JdbcWrapper jdbcWrapper = null;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer("SELECT DESCRPROD FROM TGFPRO WHERE CODPROD = ?");
			
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			
			ps.setBigDecimal(1, codProd);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getString("DESCRPROD");
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the message identification. Empresa and Produto are always present, Local only when
	 * nonzero, and Controle only when it is neither empty nor a single space. For example,
	 * codLocal 0 and controle " " produce just two lines.
	 */
	private String getIdentificacao(ParamValidaEstoque params) throws Exception {
		StringBuffer result = new StringBuffer("Empresa: " + params.getCodEmp());

		result.append("\nProduto: " + params.getCodProd() + " - " + getDescricaoProduto(params.getCodProd()));

		if (params.getCodLocal().intValue() != 0) {
			result.append("\nLocal: " + params.getCodLocal());
		}

		if (!params.getControle().equals("") && !params.getControle().equals(" ")) {
			result.append("\nControle: " + params.getControle());
		}

		return result.toString();
	}
	
	/**
	 * Calls STP_VALIDA_ESTOQUE, which returns the stock quantity in out parameter 5 and a
	 * validation code in parameter 6. Code "I" always throws, and "N" skips every check.
	 * Otherwise, when stock is below |qtdNeg|, any code but "A" throws, and "A" raises the
	 * authorization event only when aceitaComSenha is true.
	 */
	private void validarEstoque(ParamValidaEstoque params) throws EstoqueException, Exception {
		double total = 0;
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Connection conn = jdbcWrapper.getConnection();

			CallableStatement cstmt = conn.prepareCall("{call STP_VALIDA_ESTOQUE(?,?,?,?,?,?)}");

			cstmt.setBigDecimal(1, params.getCodEmp());
			cstmt.setBigDecimal(2, params.getCodLocal());
			// An empty controle is sent as a single space; the identification message likewise
			// treats both forms as empty.
			if (params.getControle().equals("")) {
				cstmt.setString(3, " ");
			} else {
				cstmt.setString(3, params.getControle());
			}
			cstmt.setBigDecimal(4, params.getCodProd());

			cstmt.registerOutParameter(5, Types.DOUBLE);
			cstmt.registerOutParameter(6, Types.VARCHAR);

			cstmt.execute();

			// A null stock value from the procedure is treated as zero, so it counts as a
			// shortfall for any nonzero quantity.
			BigDecimal estoque = BigDecimalUtil.getValueOrZero(cstmt.getBigDecimal(5));
			String validacaoEstoque = cstmt.getString(6);

			if (validacaoEstoque.equals("I")) {
				throw new EstoqueException("Inativo ou inexistente na tabela de Estoque.\n" + getIdentificacao(params));
			} else if (validacaoEstoque.equals("N")) {
				// Nada a fazer independentemente do estoque
			} else if (estoque.doubleValue() < Math.abs(params.getQtdNeg().doubleValue())) {
				if (!validacaoEstoque.equals("A")) {
					throw new EstoqueException("Estoque insuficiente.\n" + getIdentificacao(params));
				} else {
					// Se validacaoEstoque = 'A', valida autorização
					if (params.getAceitaComSenha()) {
						EventoValidacaoEstoque evento = new EventoValidacaoEstoque(params.getNuNota(), params.getSequencia());
						
						// The event total is the shortfall when some stock exists. For example,
						// qtdNeg -10 with stock 4 gives 10 - 4 = 6. With stock 0 or less, qtdNeg
						// is used as it stands.
						if (estoque.doubleValue() > 0){
							total = Math.abs(params.getQtdNeg().doubleValue()) - estoque.doubleValue();  
						} else {
							total = params.getQtdNeg().doubleValue();
						}
						Evento.ParamLimite paramLimite = new Evento.ParamLimite(0, total, 0, null);
						evento.validar(paramLimite);
					}
				}
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
	
	/**
	 * Entry point. It loads the note and its TOP (either lookup failing throws before any update),
	 * stamps TGFSER rows when temServico is set, and then processes the items.
	 */
	public void atualizarEstoque(BigDecimal nuNota) throws Exception{
		BigDecimal atualEstoque = null;
		JdbcWrapper jdbcWrapper = null;
		CabecalhoNotaVO notaVO = carregarNotaVO(nuNota);
		TipoOperacaoVO topVO = carregarTopVO(notaVO.getCODTIPOPER(), notaVO.getDHTIPOPER());
		
		if (temServico){
			atualizarServicos(notaVO, topVO);
		}
		
		// Items are processed only when the note status is not "L" and the TOP's ADIARATUALEST is
		// "S"; otherwise only the TGFSER step may have run.
		if (!notaVO.getSTATUSNOTA().equals("L") && topVO.getADIARATUALEST().equals("S")){
			// Unlike getAtualizacaoEstoque, this factor ignores item usage. "B" gives -1, "E" and
			// "R" give +1, and every other code gives 0.
			if (topVO.getATUALEST().equals("B")){
				atualEstoque = new BigDecimal(-1);
			} else if (topVO.getATUALEST().equals("E") || topVO.getATUALEST().equals("R")){
				atualEstoque = new BigDecimal(1);
			} else {
				atualEstoque = BigDecimalUtil.ZERO_VALUE;
			}
			
			StringBuffer buf = new StringBuffer("SELECT NUNOTA, STATUSNOTA, ATUALESTOQUE, USOPROD, RESERVA, QTDNEG, CODPROD, CONTROLE, CODLOCALORIG, CODEMP, SEQUENCIA ");
			buf.append("FROM TGFITE ");
			buf.append("WHERE NUNOTA = ? ");
			buf.append("AND STATUSNOTA = 'P' ");
			// FOR UPDATE locks the pending items while they are rewritten, and SEQUENCIA > 0
			// excludes rows with sequence 0 or below.
			buf.append("AND SEQUENCIA > 0 FOR UPDATE");
			
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				
				// An updatable result set is required for the updateString, updateBigDecimal and
				// updateRow calls in the loop.
				PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				
				ps.setBigDecimal(1, nuNota);
				ResultSet rs = ps.executeQuery();
				while (rs.next()){
					// Itens com status "P" passam para "A"
					rs.updateString("STATUSNOTA", "A");
					// Only items still at ATUALESTOQUE 0 receive a factor and a stock check; the
					// rest only change status.
					if (rs.getBigDecimal("ATUALESTOQUE").intValue() == 0){
						// Non-reserving "M" items use ATUALESTMP, matching the usage rule in
						// getAtualizacaoEstoque.
						if (rs.getString("USOPROD").equals("M") && rs.getString("RESERVA").equals("N")){
							rs.updateBigDecimal("ATUALESTOQUE", topVO.getATUALESTMP());
						} else {
							rs.updateBigDecimal("ATUALESTOQUE", atualEstoque);
						}
						
						// Reserving items are validated with aceitaComSenha false, so a shortfall
						// with code "A" is accepted without raising the authorization event.
						if (rs.getString("RESERVA").equals("S")){
							ParamValidaEstoque params = new ParamValidaEstoque(rs.getBigDecimal("NUNOTA"), rs.getBigDecimal("SEQUENCIA"), rs.getBigDecimal("CODEMP"), rs.getBigDecimal("CODPROD"), rs.getBigDecimal("CODLOCALORIG"), rs.getString("CONTROLE"), rs.getBigDecimal("QTDNEG"), false);
							validarEstoque(params);
						} else if (rs.getBigDecimal("ATUALESTOQUE").intValue() == -1){
							ParamValidaEstoque params = new ParamValidaEstoque(rs.getBigDecimal("NUNOTA"), rs.getBigDecimal("SEQUENCIA"), rs.getBigDecimal("CODEMP"), rs.getBigDecimal("CODPROD"), rs.getBigDecimal("CODLOCALORIG"), rs.getString("CONTROLE"), rs.getBigDecimal("QTDNEG"), aceitaComSenha);
							validarEstoque(params);
						}
					}
					// Depois dos updates realizados, "Gravar" as novas info na tabela.
					rs.updateRow();
				}
			} finally {
				if (jdbcWrapper != null) {
					jdbcWrapper.closeSession();
				}
			}
		}
	}
}
