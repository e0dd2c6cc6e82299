/*
 * Picks the number for a new note header in TGFCAB and, when numbering is automatic, advances the
 * counter kept in the TGFNUM control table. getInformacaoNumeracao locks the matching control row
 * through getControleNumeracao. It derives a starting number from ULTCOD and the ULTNOTATALAO
 * limit. It then builds one of four lookups over existing notes (by partner, single, company or
 * series), each starting from getQueryMaxNumNota's SELECT, to detect a clash or skip numbers in
 * use. The chosen number is written back to ULTCOD on the still-open locked row and returned with
 * the model and printer read from that row.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class NumeracaoNotaHelpper {

	/**
	 * Retorna um objeto InformacaoNumeracao contendo o número que será utilizado
	 */
	public static InformacaoNumeracao getInformacaoNumeracao(ParamNota paramNota, BigDecimal codUsu) throws Exception {
		// Throws MGEModelException for a manual base without a number, IllegalArgumentException
		// when a given number already exists, and IllegalStateException when no control row
		// matches or the range runs out.
		InformacaoNumeracao info = new InformacaoNumeracao();
		BigDecimal numero = BigDecimalUtil.ZERO_VALUE;
		BigDecimal ultNotaTalao = BigDecimalUtil.ZERO_VALUE;

		// Verifica a base de numeração do tipo de operação
		if ("S".equals(paramNota.base)) {
			// Manual base 'S' needs an explicit nonzero number, which is returned as is without
			// touching TGFNUM or checking for duplicates.
			if( paramNota.numNota == null || paramNota.numNota.intValue() == 0) {
				throw new MGEModelException("Base de Numeração da TOP "+paramNota.codTop+" marcada para Manual e o número não foi informado.");
			}
			info.ultimoNumero = paramNota.numNota;
			return info;
		}

		JdbcWrapper jdbcWrapper = null;
		JdbcWrapper jdbcWrapperNota = null;

		EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
		try {
			jdbcWrapper = coreEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			// A second wrapper runs the lookup over notes, while the first keeps the updatable
			// control result set open until updateRow at the end.
			jdbcWrapperNota = coreEntityFacade.getJdbcWrapper();
			
			// The control row is read FOR UPDATE, so another caller selecting the same row FOR
			// UPDATE blocks while the lock is held.
			PreparedStatement pstm = getControleNumeracao(paramNota, codUsu, jdbcWrapper);

			ResultSet resultSetControlNumera = pstm.executeQuery();
			if (resultSetControlNumera.next()) {
				// Null or zero numNota means the number is suggested from the counter.
				if (paramNota.numNota == null || paramNota.numNota.intValue() == 0) {
					ultNotaTalao = resultSetControlNumera.getBigDecimal("ULTNOTATALAO");
					// A sugestão de número, irá varrer o plano de numeração até EoF.
					if (ultNotaTalao.intValue() == 0 || (ultNotaTalao.intValue() < 0 && "N".equals(paramNota.validaData))) {
						// A zero limit, or a negative one without date validation, means no limit,
						// so the search may run up to 999999999.
						ultNotaTalao = new BigDecimal(999999999);
					}

					// With date validation and a positive limit the start is 1, because the MAX
					// lookup below returns the highest number already used on datNeg. Otherwise
					// the start follows ULTCOD, e.g. ULTCOD 120 gives 121.
					if( ultNotaTalao.intValue() > 0 && "S".equals(paramNota.validaData) ) {
						numero = new BigDecimal(1);
					} else {
						numero = resultSetControlNumera.getBigDecimal("ULTCOD").add( new BigDecimal(1) );
					}

				} else {
					// A caller-supplied number is both the start of the lookup and its own limit.
					numero = paramNota.numNota;
					ultNotaTalao = paramNota.numNota;
				}

				//Monta a Query
				StringBuffer maiorNota = NumeracaoNotaHelpper.getQueryMaxNumNota((paramNota.numNota != null && paramNota.numNota.intValue() != 0) ? "N" : paramNota.validaData);
				// A given number forces the DISTINCT form so the duplicate check can read the
				// first row. Otherwise validaData 'S' selects MAX and any other value DISTINCT.
				// params gathers bind values in the order the builders append placeholders.
				Collection params = new ArrayList();

				// if para sugestão
				if (ultNotaTalao.intValue() < 0) {
					// A negative limit wraps around: with ULTNOTATALAO -500 and ULTCOD 500, numero
					// 501 exceeds 500 and restarts at 1. Such limits also skip the free-number
					// search below.
					if (numero.intValue() > ultNotaTalao.abs().intValue())
						numero = new BigDecimal(1);
				}
				// Bases O, C and E number per partner. Otherwise tipoNumeracao 'U' gives a single
				// sequence, 'F' one per company, and any other value one per series.
				if ("O-C-E".indexOf(paramNota.base) > -1) {
					numeroParceiro(paramNota, numero, maiorNota, params);
				} else if ("U".equals(paramNota.tipoNumeracao)) {
					numeracaoUnica(paramNota, numero, maiorNota, params);
				} else if ("F".equals(paramNota.tipoNumeracao)) {
					numeracaoEmpresa(paramNota, numero, maiorNota, params);
				} else {
					numeracaoSerie(paramNota, numero, maiorNota, params);
				}

				//Executa o comando
				jdbcWrapperNota.openSession();
				
				PreparedStatement ps = jdbcWrapperNota.getPreparedStatement(maiorNota.toString());
				// JDBC parameter indexes start at 1. NullParameter entries bind a typed null
				// instead of going through setObject.
				int cont = 1;
				for (Iterator ite = params.iterator(); ite.hasNext(); cont++) {
					Object parValue = ite.next();
					if (parValue instanceof NullParameter)
						((NullParameter) parValue).setOnPreprare(ps, cont);
					else
						ps.setObject(cont, parValue);
				}
				
				ResultSet rs = ps.executeQuery();
				if (paramNota.numNota != null && paramNota.numNota.intValue() != 0) {
					// A given number always uses DISTINCT, so the first row is the lowest number
					// at or above numNota. Equality means the number is taken.
					if (rs.next() && rs.getBigDecimal(1) != null && paramNota.numNota.intValue() == rs.getBigDecimal(1).intValue()) {
						throw new IllegalArgumentException("Já existe uma nota com esta numeração!");
					}

					// A given number is returned without updating ULTCOD, so the counter moves
					// only on the automatic path.
					info.ultimoNumero = paramNota.numNota;
				} else {
					// The search and limit check run only for non-negative limits. A negative
					// limit relies on the wrap-around above.
					if (ultNotaTalao.intValue() >= 0) {
						if ("S".equals(paramNota.validaData) == false) {
							// Rows are distinct numbers at or above numero in ascending order.
							// Each row either equals the candidate (taken, so try the next) or is
							// larger (gap found). E.g. numero 5 with rows 5, 6, 8 stops at 7. With
							// rows 5 and 6 only, the loop ends and 7 is used.
							int intNumero = numero.intValue();
							while (rs.next()) {
								// Checked before each row, so passing the limit inside a run of
								// taken numbers fails at once.
								if (intNumero > ultNotaTalao.intValue())
									throw new IllegalStateException("Números disponíveis para numeração automática acabaram! Avise o seu gerente!");
								if (rs.getBigDecimal("NUMNOTA").intValue() > intNumero)
									break;
								intNumero++;
							}

							numero = new BigDecimal(intNumero);
						} else if (rs.next() && rs.getBigDecimal("NUMNOTA") != null) {
							// MAX over the notes on datNeg numbered 1 or more; the next number
							// follows it. A null MAX leaves numero at 1.
							numero = rs.getBigDecimal("NUMNOTA").add(new BigDecimal(1));
						}
						// E.g. limit 1000 with a computed 1001 fails here.
						if (numero.intValue() > ultNotaTalao.intValue())
							throw new IllegalStateException("Números disponíveis para numeração automática acabaram! Avise o seu gerente!");
					}

					// Model and printer are filled only on this path. The manual and given-number
					// paths leave them null.
					info.modeloNota = resultSetControlNumera.getBigDecimal("MODNOTAFIS");
					info.nomeImpressora = resultSetControlNumera.getString("IMPNOTA");

					// Writes the chosen number into the locked row through the updatable result
					// set, so the next suggestion starts after it.
					resultSetControlNumera.updateBigDecimal("ULTCOD", numero);
					resultSetControlNumera.updateRow();
					info.ultimoNumero = numero;
				}
			} else
				throw new IllegalStateException("Numeração não configurada.\nTop: " + paramNota.codTop+ "\nEmpresa: " + paramNota.codEmp + "\nSérie: " + paramNota.serie+"\nVerifique no Cadastro de Tipo de Operação/Impressão/Controle de Numeração.");

		} finally {
			// Both wrappers are closed whether the method returns or throws.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			if (jdbcWrapperNota != null) {
				jdbcWrapperNota.closeSession();
			}
		}
		return info;
	}

	/**
	 * Paramentros de entrada para validar a existência de numero de nota já lançada ou não.
	 *
	 */
	public static class ParamNota implements Serializable {

		/**
		 * Base codes: 'S' manual, 'I' keyed per user, 'T' per operation type, O, C and E per
		 * partner, others mapped by getchaveNumeracao. The outer class reads these private fields
		 * directly.
		 */
		private String base;
		private BigDecimal codEmp;
		private BigDecimal codModNF;
		private BigDecimal codParc;
		private Timestamp datNeg;
		/**
		 * Null or zero asks for a suggested number. Any other value is checked for duplicates.
		 */
		private BigDecimal numNota;
		private String serie;
		/**
		 * 'U' single, 'F' per company. Only 'S' makes getControleNumeracao use the series, and any
		 * value other than 'U' or 'F' falls to the series lookup.
		 */
		private String tipoNumeracao;
		private BigDecimal codTop;
		/**
		 * 'N' disables the DTNEG filter in the lookups and any other value enables it. 'S' also
		 * selects the MAX form.
		 */
		private String validaData;

		/**
		 * The number comes first and the series last, unlike the field order.
		 */
		public ParamNota(BigDecimal numeroNota, BigDecimal codEmp, BigDecimal codModNF, BigDecimal codParc,Timestamp datNeg, String base, String tipoNumeracao, BigDecimal top, String validaData, String serie) {
			this.numNota = numeroNota;
			this.codEmp = codEmp;
			this.codModNF = codModNF;
			this.codParc = codParc;
			this.datNeg = datNeg;
			this.base = base;
			this.tipoNumeracao = tipoNumeracao;
			this.codTop = top;
			this.validaData = validaData;
			this.serie = serie;
		}

		public void setBase(String base) {
			this.base = base;
		}

		public String getBase() {
			return this.base;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getCodEmp() {
			return this.codEmp;
		}

		public void setCodModNF(BigDecimal codModNF) {
			this.codModNF = codModNF;
		}

		public BigDecimal getCodModNF() {
			return this.codModNF;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public BigDecimal getCodParc() {
			return this.codParc;
		}

		public void setCodTop(BigDecimal top) {
			this.codTop = top;
		}

		public BigDecimal getCodTop() {
			return this.codTop;
		}

		public void setDatNeg(Timestamp datNeg) {
			this.datNeg = datNeg;
		}

		public Timestamp getDatNeg() {
			return this.datNeg;
		}

		public void setNumNota(BigDecimal numeroNota) {
			this.numNota = numeroNota;
		}

		public BigDecimal getNumNota() {
			return this.numNota;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}

		public String getSerie() {
			return this.serie;
		}

		public void setTipoNumeracao(String tipoNumeracao) {
			this.tipoNumeracao = tipoNumeracao;
		}

		public String getTipoNumeracao() {
			return this.tipoNumeracao;
		}

		public void setValidaData(String validaData) {
			this.validaData = validaData;
		}

		public String getValidaData() {
			return this.validaData;
		}

	}

	/**
	 * Armazena o resultado com o próximo número da nota.
	 *
	 */
	public static class InformacaoNumeracao {

		/**
		 * Set on every normal return.
		 */
		public BigDecimal ultimoNumero;
		public BigDecimal modeloNota;
		public String nomeImpressora;
	}

	/**
	 * Prepares the locking query for the TGFNUM control row on the caller's wrapper but does not
	 * run it, so the caller's session holds the lock.
	 */
	private static PreparedStatement getControleNumeracao(ParamNota paramNota, BigDecimal codUsu, JdbcWrapper jdbcWrapper) throws Exception {

		String arquivo = null;
		BigDecimal codEmp = null;
		String serie = null;
		
		EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

		// ARQUIVO is 'TOP-' plus the operation code for base 'T', the user's lowest TSIUFI file
		// for base 'I', or a fixed key otherwise.
		if ("T".equals(paramNota.base))
			arquivo = "TOP-" + paramNota.codTop;
		else if ("I".equals(paramNota.base)) {
			// Uses its own short session. A null MIN leaves arquivo null, so no control row
			// matches and the caller reports missing configuration.
			JdbcWrapper jdbclocal = coreEntityFacade.getJdbcWrapper();
			try {
				jdbclocal.openSession();
				StringBuffer buf = new StringBuffer("SELECT MIN(ARQUIVO) FROM TSIUFI WHERE CODUSU = ? AND CODTIPOPER = ?");
				PreparedStatement ps = jdbclocal.getPreparedStatement(buf.toString());
				ps.setBigDecimal(1, codUsu);
				ps.setBigDecimal(2, paramNota.codTop);
				ResultSet rs = ps.executeQuery();
				if (rs.next())
					arquivo = rs.getString(1);
			} finally {
				jdbclocal.closeSession();
			}
		} else
			arquivo = getchaveNumeracao(paramNota.base);

		// Single numbering keeps one counter under company 1, whatever codEmp is.
		if ("U".equals(paramNota.tipoNumeracao))
			codEmp = new BigDecimal(1);
		else
			codEmp = paramNota.codEmp;

		// Rows not split by series use a single space as their SERIE key, e.g. series '2' under
		// tipoNumeracao 'F' still looks up ' '.
		if ("S".equals(paramNota.tipoNumeracao) && paramNota.serie != null && paramNota.serie.length() > 0)
			serie = paramNota.serie;
		else
			serie = " ";

		StringBuffer query = new StringBuffer("SELECT ARQUIVO, CODEMP, SERIE, ULTCOD, ULTNOTATALAO, MODNOTAFIS, IMPNOTA  FROM TGFNUM ");
		query.append("WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ? ORDER BY CODEMP FOR UPDATE");
		// 1003 and 1008 are ResultSet.TYPE_FORWARD_ONLY and CONCUR_UPDATABLE, which let the caller
		// update ULTCOD in place.
		PreparedStatement pstm = jdbcWrapper.getPreparedStatement(query.toString(), 1003, 1008);
		pstm.setString(1, arquivo);
		pstm.setBigDecimal(2, codEmp);
		pstm.setString(3, serie);
		return pstm;
	}

	/**
	 * Only the SELECT clause. One of the four builders appends FROM and WHERE.
	 */
	private static StringBuffer getQueryMaxNumNota(String validaData) {
		StringBuffer buf = null;
		if ("S".equals(validaData))
			buf = new StringBuffer("SELECT MAX(CAB.NUMNOTA) AS NUMNOTA ");
		else
			buf = new StringBuffer("SELECT DISTINCT CAB.NUMNOTA ");
		return buf;
	}

	/**
	 * Maps a base code to its fixed ARQUIVO key. Unknown codes throw IllegalArgumentException.
	 */
	private static String getchaveNumeracao(String baseNumeracao) {
		String result = null;
		if ("P".equals(baseNumeracao))
			result = "PEDVEN";
		else if ("V".equals(baseNumeracao))
			result = "VENDA";
		else if ("T".equals(baseNumeracao))
			result = "TOP";
		else if ("Q".equals(baseNumeracao))
			result = "REQUIS";
		else if ("D".equals(baseNumeracao))
			result = "DEVVEN";
		else if ("L".equals(baseNumeracao))
			result = "LOTEPRODUC";
		else if ("O".equals(baseNumeracao))
			result = "PEDCOM";
		else if ("C".equals(baseNumeracao))
			result = "COMPRA";
		else if ("E".equals(baseNumeracao))
			result = "DEVCOM";
		else if ("S".equals(baseNumeracao))
			result = "SEMNUM";
		else if ("I".equals(baseNumeracao))
			result = "IMP-";
		else
			throw new IllegalArgumentException(new StringBuilder().append("Base de numeração: ").append(baseNumeracao).append(" não prevista na aplicação.").append("Corrija este parâmetro no Cadastro de Tipo de Operação.").toString());
		return result;
	}

	/**
	 * Placeholders and params must stay in the same order: start number, company, date switch and
	 * date, operation filter pair, base.
	 */
	private static void numeracaoEmpresa(ParamNota paramNota, BigDecimal numero, StringBuffer maiorNota, Collection params) {
		maiorNota.append("FROM TGFCAB CAB, TGFTOP TPO WHERE CAB.NUMNOTA >= ? ");
		maiorNota.append("AND CAB.CODEMP = ? AND ((? = 'N') OR (DTNEG = ?)) ");
		// Binding zero to both makes the first test true and turns off the operation filter. Base
		// 'T' binds codTop twice, so only that operation's notes count.
		maiorNota.append("AND (? = 0 OR CAB.CODTIPOPER = ?) ");
		// Joining DHTIPOPER to DHALTER ties each note to the operation-type version it was saved
		// with, whose BASENUMERACAO must match.
		maiorNota.append("AND CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER ");
		maiorNota.append("AND TPO.BASENUMERACAO = ? ORDER BY CAB.NUMNOTA");
		params.add(numero);
		params.add(paramNota.codEmp);
		params.add(paramNota.validaData);
		params.add(paramNota.datNeg);

		if ("T".equals(paramNota.base)) {
			params.add(paramNota.codTop);
			params.add(paramNota.codTop);
		} else {
			params.add(BigDecimalUtil.ZERO_VALUE);
			params.add(BigDecimalUtil.ZERO_VALUE);
		}

		params.add(paramNota.base);
	}

	private static void numeracaoSerie(ParamNota paramNota, BigDecimal numero, StringBuffer maiorNota, Collection params) {
		maiorNota.append("FROM TGFCAB CAB, TGFTOP TPO WHERE CAB.NUMNOTA >= ? ");
		maiorNota.append("AND CAB.SERIENOTA = ? AND ((? = 'N') OR (CAB.DTNEG = ?)) ");
		maiorNota.append("AND CAB.CODEMP = ? AND (? = 0 OR CAB.CODTIPOPER = ? ) ");
		maiorNota.append("AND CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER ");
		maiorNota.append("AND TPO.BASENUMERACAO = ? ORDER BY CAB.NUMNOTA ");
		params.add(numero);

		// A null series is bound as a typed null through NullParameter, so the placeholder count
		// stays fixed.
		if (paramNota.serie == null)
			params.add(new NullParameter("String"));
		else
			params.add(paramNota.serie);

		params.add(paramNota.validaData);
		params.add(paramNota.datNeg);
		params.add(paramNota.codEmp);

		if ("T".equals(paramNota.base)) {
			params.add(paramNota.codTop);
			params.add(paramNota.codTop);
		} else {
			params.add(BigDecimalUtil.ZERO_VALUE);
			params.add(BigDecimalUtil.ZERO_VALUE);
		}

		params.add(paramNota.base);
	}

	private static void numeracaoUnica(ParamNota paramNota, BigDecimal numero, StringBuffer maiorNota, Collection params) {
		// There is no company or series filter, so all notes with the same base share one
		// sequence.
		maiorNota.append("FROM TGFCAB CAB , TGFTOP TPO WHERE CAB.NUMNOTA >= ? ");
		maiorNota.append("AND ((? = 'N') OR (DTNEG = ?)) AND (? = 0 OR CAB.CODTIPOPER = ?) ");
		maiorNota.append("AND CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER ");
		maiorNota.append("AND TPO.BASENUMERACAO = ? ORDER BY CAB.NUMNOTA");

		params.add(numero);
		params.add(paramNota.validaData);
		params.add(paramNota.datNeg);

		if ("T".equals(paramNota.base)) {
			params.add(paramNota.codTop);
			params.add(paramNota.codTop);
		} else {
			params.add(BigDecimalUtil.ZERO_VALUE);
			params.add(BigDecimalUtil.ZERO_VALUE);
		}

		params.add(paramNota.base);
	}

	private static void numeroParceiro(ParamNota paramNota, BigDecimal numero, StringBuffer maiorNota, Collection params) {
		// No TGFTOP join, so notes of any base count. The partner filter on CODPARC takes its
		// place.
		maiorNota.append("FROM TGFCAB CAB WHERE NUMNOTA >= ?");

		params.add(numero);

		// A null series becomes IS NULL with no placeholder, so no value is added and params stay
		// aligned.
		if (paramNota.serie == null)
			maiorNota.append(" AND SERIENOTA is NULL ");
		else {
			maiorNota.append(" AND SERIENOTA = ? ");
			params.add(paramNota.serie);
		}
		maiorNota.append("AND ((? = 'N') OR (DTNEG = ?)) AND (? = 0 OR CAB.CODTIPOPER = ?) ");
		maiorNota.append("AND CAB.CODPARC = ? ORDER BY CAB.NUMNOTA");

		params.add(paramNota.validaData);
		params.add(paramNota.datNeg);

		if ("T".equals(paramNota.base)) {
			params.add(paramNota.codTop);
			params.add(paramNota.codTop);
		} else {
			params.add(BigDecimalUtil.ZERO_VALUE);
			params.add(BigDecimalUtil.ZERO_VALUE);
		}

		params.add(paramNota.codParc);
	}

}
