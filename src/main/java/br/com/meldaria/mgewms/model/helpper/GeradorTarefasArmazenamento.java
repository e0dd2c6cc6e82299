/*
 * Plans put-away or transfer moves for goods at a receipt's dock address. A storage rule from the
 * product, its group or the default yields named algorithms. The strategy methods (picking,
 * completing stocked addresses, empty addresses) walk candidate addresses, cap quantities by
 * weight, volume, maximum stock and pallet layers, and turn accepted amounts into task items.
 * Quantities are kept in the product's standard unit (CODVOL) and converted to dock and
 * destination units. Each strategy stores its algorithm in a field that the placement code reads
 * for the strategy name. The first item creates the task header; later items reuse it, and planned
 * moves also accumulate in memory.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * One instance serves one receipt: the task number, cached statements and planned-move list it
 * builds up are reused by every later call on the same object.
 */
public class GeradorTarefasArmazenamento {

	/**
	 * Facade for entity finders and creation, taken at construction and used for rules, products,
	 * stock lookups and task records.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbc;
	/**
	 * Task header number; null until iniciaCabecalhoTarefa creates the header, after which every
	 * item is attached to this same task.
	 */
	private BigDecimal nuTarefa;
	/**
	 * Receipt record whose CODENDDOCA is the origin address of every move and whose NURECEBIMENTO
	 * links the task; replaced by a freshly loaded copy when the header is created for a receipt
	 * awaiting storage.
	 */
	private DynamicVO recVO;

	/**
	 * Lazily built statements, each created on first use with reused prepared statements and
	 * rebound before every execution, so a parameter added to one of these queries must be bound
	 * on every path that runs it.
	 */
	private NativeSql sqlArmazenaPicking;
	private NativeSql sqlBuscarPaletsPendentes;
	private NativeSql sqlBuscarDescricaoEnderecoes;
	private NativeSql sqlVerificaProdPaletizado;
	private NativeSql sqlArmazenaEstVazio;
	private NativeSql sqlArmazenaCompletaEndereco;
	private NativeSql sqlSomaEstoqueDoca;
	private NativeSql sqlPickingMenorUnid;
	private NativeSql sqlBuscarEnderecoExclusivo;
	private NativeSql sqlTemUnidadeEndereco;
	private NativeSql sqlUnidadeEnderecoProd;
	private NativeSql sqlUpdateTabTemporaria;
	private NativeSql sqlEstoqueAtualEndereco;
	private NativeSql sqlTemDataValidadeMenor;

	private BigDecimal codEmp;
	/**
	 * Receipt status given at construction; it decides both the header's task code and how the
	 * header is linked back to the receipt.
	 */
	private BigDecimal situacaoRecebimento;
	private boolean empresaPossuiEndWms;
	private WmsHelper wmsHelper;
	private RecebimentoHelper recebimentoHelper;

	/**
	 * Planned moves appended by registrarTarefa; the class never clears it and the getter hands
	 * out the same collection.
	 */
	private Collection<TarefaArmazenagem> tarefasArmazenagem;

	/**
	 * Algorithm of the strategy currently running; set on entry by armazenaEnderecosVazios,
	 * armazenaCompletaEnderecos and armazenaPicking and read by armazenarEndVazio,
	 * armazenaPaleteIdentificado and armazenarQuantidade for its parameters and name.
	 */
	private Algoritmo algoritmo;
	private boolean paramIgnorarCapacidadeEndereco;
	private boolean suavetexWms;
	private BigDecimal paramCodEndGarantia;
	private boolean permiteEstoqueFragmentado;
	private boolean enderecaProdutosPermissaoVazia;
	/**
	 * Global switch read in criarRegraArmazenagem: when set, a rule without active algorithms is
	 * rejected even if the rule itself allows manual addressing.
	 */
	boolean paramUsaEnderecamentoManual;

	/**
	 * Status 3 maps to task code TAREFA_ARMAZENAGEM (2); every other status uses
	 * TAREFA_TRANSFERENCIA (5).
	 */
	private static int AGUARDANDO_ARMAZENAGEM = 3;
	private static int TAREFA_ARMAZENAGEM = 2;
	private static int TAREFA_TRANSFERENCIA = 5;

	/**
	 * Reads the global parameters once, so changes to them reach only instances created
	 * afterwards; the garantia address is resolved for the company passed here.
	 */
	public GeradorTarefasArmazenamento(JdbcWrapper jdbc, DynamicVO recVO, BigDecimal codEmp, boolean empresaPossuiEndWms, BigDecimal situacaoTarefa,
			boolean permiteEstoqueFragmentado) throws Exception {
		this.jdbc = jdbc;
		this.recVO = recVO;
		this.codEmp = codEmp;
		this.situacaoRecebimento = situacaoTarefa;
		this.empresaPossuiEndWms = empresaPossuiEndWms;
		this.permiteEstoqueFragmentado = permiteEstoqueFragmentado;

		this.paramIgnorarCapacidadeEndereco = MGECoreParameter.getParameterAsBoolean("ignorar.capacidade.endereco");
		this.paramCodEndGarantia = WmsHelper.getWmsEnderecoGarantia(codEmp, dwfEntityFacade);
		this.suavetexWms = MGECoreParameter.getParameterAsBoolean("wms.suavetex");
		this.enderecaProdutosPermissaoVazia = MGECoreParameter.getParameterAsBoolean("wms.endereca.prod.permissao.vazia");
		this.paramUsaEnderecamentoManual = MGECoreParameter.getParameterAsBoolean("wms.enderecamento.manual.armazenagem");

		tarefasArmazenagem = new ArrayList<TarefaArmazenagem>();
	}

	/**
	 * Changes the company used for later query bindings, stock lookups and task items; moves
	 * already planned keep the company they were created with.
	 */
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public Collection<TarefaArmazenagem> getTarefasArmazenagem() {
		return tarefasArmazenagem;
	}

	public BigDecimal getNutarefa() {
		return nuTarefa;
	}

	/**
	 * Created lazily for the user logged in at the first call; insereItemTarefa and
	 * insereItemTarefaPerda fill the same field directly.
	 */
	public WmsHelper getWmsHelper() throws Exception {
		if (wmsHelper == null) {
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			wmsHelper = new WmsHelper(codUsuLogado);
		}
		return wmsHelper;
	}

	/**
	 * Created on first use with this instance's facade and connection; the strategies use it to
	 * check whether a product may be linked to an address.
	 */
	private RecebimentoHelper getRecebimentoHelper() throws Exception {
		if (recebimentoHelper == null) {
			recebimentoHelper = new RecebimentoHelper(dwfEntityFacade, jdbc);
		}
		return recebimentoHelper;
	}

	/**
	 * Builds a fingerprint of the dock's stock: one 'product:quantity;' pair per product and
	 * control group, the quantity being stock minus pending exits in standard units, then hashed
	 * with MD5 and hex encoded. Example: groups (10, 5) and (11, 2) give the text '10:5;11:2;'
	 * before hashing.
	 */
	public String getEstadoHashDoca(BigDecimal codEnd) throws Exception {
		if (sqlSomaEstoqueDoca == null) {
			sqlSomaEstoqueDoca = new NativeSql(jdbc);
			sqlSomaEstoqueDoca.setReuseStatements(true);
			sqlSomaEstoqueDoca.appendSql(" SELECT ");
			sqlSomaEstoqueDoca.appendSql("   SUM(EST.ESTOQUEVOLPAD - EST.SAIDPENDVOLPAD) AS QTDVOLPAD, ");
			sqlSomaEstoqueDoca.appendSql("   EST.CODPROD ");
			sqlSomaEstoqueDoca.appendSql(" FROM ");
			sqlSomaEstoqueDoca.appendSql("   TGWEST EST ");
			sqlSomaEstoqueDoca.appendSql(" WHERE ");
			sqlSomaEstoqueDoca.appendSql(" \t EST.CODEND = :CODEND ");
			sqlSomaEstoqueDoca.appendSql(" \t GROUP BY EST.CODPROD,EST.CONTROLE ");
		}
		sqlSomaEstoqueDoca.setNamedParameter("CODEND", codEnd);
		ResultSet rs = sqlSomaEstoqueDoca.executeQuery();
		StringBuffer strEstadoDoca = new StringBuffer();
		while (rs.next()) {
			strEstadoDoca.append(rs.getBigDecimal("CODPROD")).append(":").append(rs.getBigDecimal("QTDVOLPAD")).append(";");
		}
		rs.close();
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		return StringUtils.toHexString(new String(md5.digest(strEstadoDoca.toString().getBytes())).getBytes());
	}

	/**
	 * Creates the task header once: later calls return at the first check. The header opens with
	 * status 'A', the task code chosen from the receipt status, the user from the service context
	 * and the current time, and its generated NUTAREFA is kept for all items.
	 */
	private void iniciaCabecalhoTarefa() throws Exception {

		if (nuTarefa != null)
			return;

		BigDecimal codTarefa;
		if (situacaoRecebimento.intValue() == AGUARDANDO_ARMAZENAGEM) {
			codTarefa = BigDecimal.valueOf(TAREFA_ARMAZENAGEM);
		} else {
			codTarefa = BigDecimal.valueOf(TAREFA_TRANSFERENCIA);
		}

		Timestamp now = new Timestamp(System.currentTimeMillis());

		TarefaVO tarefaVO = (TarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa", TarefaVO.class);
		tarefaVO.setSITUACAO("A");
		tarefaVO.setCODTAREFA(codTarefa);
		tarefaVO.setCODUSU(((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
		tarefaVO.setDTTAREFA(now);
		tarefaVO.setDTALTER(now);
		PersistentLocalEntity tar = dwfEntityFacade.createEntity("Tarefa", tarefaVO);

		nuTarefa = ((DynamicVO) tar.getValueObject()).asBigDecimal("NUTAREFA");

		// For a receipt awaiting storage the receipt entity is reloaded by NURECEBIMENTO and its
		// NUTAREFA set to the new task; recVO then refers to that reloaded record.
		if (situacaoRecebimento.intValue() == AGUARDANDO_ARMAZENAGEM) {
			PersistentLocalEntity rec = dwfEntityFacade.findEntityByPrimaryKey("Recebimento", recVO.asBigDecimal("NURECEBIMENTO"));
			recVO = (DynamicVO) rec.getValueObject();
			recVO.setProperty("NUTAREFA", nuTarefa);
			rec.setValueObject((EntityVO) recVO);
		} else {
			// Any other status records the task as an open WMS transfer for the current user and
			// this receipt.
			WmsHelper wmsHelper = this.wmsHelper;
			WmsHelper.insereTransferenciaWmsEmAberto(nuTarefa, AuthenticationInfo.getCurrent().getUserID(), false, dwfEntityFacade,
					recVO.asBigDecimal("NURECEBIMENTO"));
		}
	}

	/**
	 * Resolves the rule in three steps: the product's own rule, then its group's rule, then the
	 * first active default rule; with no default an IllegalStateException stops the run. The
	 * chosen record is parsed by criarRegraArmazenagem.
	 */
	public RegraArmazenagem buscarRegraArmazenagemProduto(BigDecimal codProd) throws Exception {
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
		DynamicVO regraArmazenagemVO = produtoVO.asDymamicVO("RegraArmazenagem");
		if (regraArmazenagemVO == null) {
			DynamicVO grupoProdutoVO = produtoVO.asDymamicVO("GrupoProduto");
			regraArmazenagemVO = grupoProdutoVO.asDymamicVO("RegraArmazenagem");
			if (regraArmazenagemVO == null) {
				Collection<DynamicVO> padrao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegraArmazenagem",
						"this.PADRAO = 'S' AND this.ATIVO = 'S'"));
				if (padrao.isEmpty()) {
					throw new IllegalStateException("Não existe regra de armazenagem configurada como padrão.");
				}
				regraArmazenagemVO = padrao.iterator().next();
			}
		}
		return criarRegraArmazenagem(regraArmazenagemVO);
	}

	/**
	 * Parses the rule's CONFIG text as XML: under the root's 'algs' child each element is an
	 * algorithm named by its 'nome' attribute, and each of its children is a parameter named by
	 * 'nome' with its trimmed text as value. Only algorithms whose 'ativo' parameter is exactly
	 * 'S' are kept, in document order. A null record returns null; a missing or empty CONFIG, or
	 * no 'algs' children, throws IllegalStateException.
	 */
	public RegraArmazenagem criarRegraArmazenagem(DynamicVO regraArmazenagemVO) throws Exception {
		if (regraArmazenagemVO != null) {
			if (regraArmazenagemVO.getProperty("CONFIG") != null && regraArmazenagemVO.asClob("CONFIG").length > 0) {
				List<Algoritmo> listAlgoritmo = new ArrayList<Algoritmo>();
				Document doc = XMLUtils.buildDocumentFromString(new String((char[]) regraArmazenagemVO.getProperty("CONFIG")));
				org.jdom.Element configuracaoElem = doc.detachRootElement();
				org.jdom.Element algoritimosElem = configuracaoElem.getChild("algs");
				if (algoritimosElem != null && algoritimosElem.getChildren().size() > 0) {
					Iterator<Element> ite = algoritimosElem.getChildren().iterator();
					while (ite.hasNext()) {
						org.jdom.Element algoritimoElem = ite.next();
						Map<String, String> paramsMap = new HashMap<String, String>();
						String nome = XMLUtils.getAttributeAsString(algoritimoElem, "nome");
						List<org.jdom.Element> paramsList = algoritimoElem.getChildren();
						if (paramsList != null && paramsList.size() > 0) {
							Iterator<org.jdom.Element> iteParam = paramsList.iterator();
							while (iteParam.hasNext()) {
								org.jdom.Element param = iteParam.next();
								paramsMap.put(XMLUtils.getAttributeAsString(param, "nome"), param.getTextTrim());
							}
						}
						if ("S".equals(paramsMap.get("ativo"))) {
							listAlgoritmo.add(new Algoritmo(nome, paramsMap));
						}
					}
					// An empty active list is accepted only while manual addressing stays
					// possible: the global switch off and USAENDMANUAL not 'N'. Example: switch
					// off, USAENDMANUAL 'S' and no active algorithm give a rule with no algorithms
					// and the manual flag true, while 'N' throws. A null USAENDMANUAL is also
					// accepted, with the manual flag false.
					if (listAlgoritmo.size() == 0 && (this.paramUsaEnderecamentoManual || "N".equals(regraArmazenagemVO.asString("USAENDMANUAL")))) {
						throw new IllegalStateException(
								"Configuração de armazenagem inválida. Não existem configurações ativas : " + regraArmazenagemVO.asInt("CODRFA") + " - "
										+ regraArmazenagemVO.asString("DESCRICAO"));
					} else {
						return new RegraArmazenagem(regraArmazenagemVO.asBigDecimal("CODRFA"), listAlgoritmo, regraArmazenagemVO.asString("DESCRICAO"),
								"S".equals(regraArmazenagemVO.asString("USAENDMANUAL")));
					}
				} else {
					throw new IllegalStateException(
							"Configuração de armazenagem inválida. Não existem algorítmos configurados: " + regraArmazenagemVO.asInt("CODRFA") + " - "
									+ regraArmazenagemVO.asString("DESCRICAO"));
				}
			} else {
				throw new IllegalStateException("Não existe configuração de armazenagem : " + regraArmazenagemVO.asInt("CODRFA") + " - "
						+ regraArmazenagemVO.asString("DESCRICAO"));
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the first active default rule found (PADRAO and ATIVA 'S'), parsed by
	 * criarRegraArmazenagem; with none it throws IllegalStateException.
	 */
	public RegraArmazenagem buscarRegraArmazenagemPadrao() throws Exception {
		Collection<DynamicVO> regrasArmazenagem = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("RegraArmazenagem", "this.PADRAO = 'S' AND this.ATIVA = 'S'"));
		if (!regrasArmazenagem.isEmpty()) {
			DynamicVO regraArmazenagemVO = regrasArmazenagem.iterator().next();
			return criarRegraArmazenagem(regraArmazenagemVO);
		}
		throw new IllegalStateException("Não existe regra de armazenagem configurada");
	}

	/**
	 * Named algorithm from a rule's XML with its raw text parameters; the strategies read their
	 * options through the typed getters below.
	 */
	public static class Algoritmo {
		private String nome;
		private Map<String, String> parametros;

		public Algoritmo() {
		}

		public Algoritmo(String nome, Map<String, String> parametros) {
			this.nome = nome;
			this.parametros = parametros;
		}

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}

		public Map<String, String> getParametros() {
			return parametros;
		}

		public void setParametros(Map<String, String> parametros) {
			this.parametros = parametros;
		}

		/**
		 * Absent or null parameters read as 0.0; any other text goes to Double.parseDouble, so
		 * non-numeric text throws NumberFormatException.
		 */
		public double getParamAsDouble(String name) {
			if (parametros.containsKey(name) && parametros.get(name) != null) {
				return Double.parseDouble(parametros.get(name));
			} else {
				return 0.0;
			}
		}

		public String getParamAsString(String name) {
			if (parametros.containsKey(name)) {
				return parametros.get(name);
			} else {
				return null;
			}
		}

		/**
		 * A present key is true only for exactly 'S' (null, 'N' or 's' are false); the default
		 * applies only when the key is absent.
		 */
		public boolean getParamAsBoolean(String name, boolean def) {
			if (parametros.containsKey(name)) {
				return parametros.get(name) != null && parametros.get(name).equals("S");
			} else {
				return def;
			}
		}

	}

	/**
	 * Planned move kept in memory: origin is the dock, quantities are held in the origin unit, the
	 * destination unit and the standard unit, and estrategia carries the algorithm name.
	 */
	public static class TarefaArmazenagem {
		private BigDecimal codEndOrig;
		private BigDecimal codEndDest;
		private double qtdUNOrig;
		private double qtdUNDest;
		private double qtdUNPad;
		private String codVolOrig;
		private String codVolDest;

		private String estrategia;
		private String controle;

		private DynamicVO prodVO;
		private String descrEndOrig;
		private String descrEndDest;
		private BigDecimal codEmp;
		private BigDecimal codLocal;
		private BigDecimal idPalete;
		private boolean ehAvaria;
		private boolean ehPerda;
		private Timestamp dtValDoca;
		private boolean permiteQualquerProduto;

		public TarefaArmazenagem() {

		}

		/**
		 * Same as the full constructor with ehPerda false.
		 */
		public TarefaArmazenagem(BigDecimal codEndOrig, BigDecimal codEndDest, double qtdUNOrig, double qtdUNDest, double qtdUNPad, String codVolOrig,
				String codVolDest, DynamicVO prodVO, BigDecimal codEmp, BigDecimal idPalete, BigDecimal codLocal, String controle, String descrEndOrig,
				String descrEndDest, String estrategia, Timestamp dtValDoca, boolean ehAvaria) {
			this(codEndOrig, codEndDest, qtdUNOrig, qtdUNDest, qtdUNPad, codVolOrig, codVolDest, prodVO, codEmp, idPalete, codLocal, controle, descrEndOrig,
					descrEndDest, estrategia, dtValDoca, ehAvaria, false);
		}

		/**
		 * permiteQualquerProduto is not among the arguments; registrarTarefa sets it right after
		 * construction.
		 */
		public TarefaArmazenagem(BigDecimal codEndOrig, BigDecimal codEndDest, double qtdUNOrig, double qtdUNDest, double qtdUNPad, String codVolOrig,
				String codVolDest, DynamicVO prodVO, BigDecimal codEmp, BigDecimal idPalete, BigDecimal codLocal, String controle, String descrEndOrig,
				String descrEndDest, String estrategia, Timestamp dtValDoca, boolean ehAvaria, boolean ehPerda) {
			this.codEndOrig = codEndOrig;
			this.codEndDest = codEndDest;
			this.qtdUNOrig = qtdUNOrig;
			this.qtdUNDest = qtdUNDest;
			this.qtdUNPad = qtdUNPad;
			this.codVolOrig = codVolOrig;
			this.codVolDest = codVolDest;
			this.prodVO = prodVO;
			this.codEmp = codEmp;
			this.idPalete = idPalete;
			this.controle = controle;
			this.descrEndDest = descrEndDest;
			this.descrEndOrig = descrEndOrig;
			this.estrategia = estrategia;
			this.ehAvaria = ehAvaria;
			this.dtValDoca = dtValDoca;
			this.ehPerda = ehPerda;
		}

		public BigDecimal getCodEndOrig() {
			return codEndOrig;
		}

		public void setCodEndOrig(BigDecimal codEndOrigem) {
			this.codEndOrig = codEndOrigem;
		}

		public BigDecimal getCodEndDest() {
			return codEndDest;
		}

		public void setCodEndDest(BigDecimal codEndDestino) {
			this.codEndDest = codEndDestino;
		}

		public double getQtdUNOrig() {
			return qtdUNOrig;
		}

		public void setQtdUNOrig(double qtdUNOrig) {
			this.qtdUNOrig = qtdUNOrig;
		}

		public double getQtdUNDest() {
			return qtdUNDest;
		}

		public void setQtdUNDest(double qtdUNDest) {
			this.qtdUNDest = qtdUNDest;
		}

		public String getCodVolOrig() {
			return codVolOrig;
		}

		public Timestamp getDtValDoca() {
			return dtValDoca;
		}

		public void setCodVolOrig(String codVolOrig) {
			this.codVolOrig = codVolOrig;
		}

		public String getCodVolDest() {
			return codVolDest;
		}

		public void setCodVolDest(String codVolDest) {
			this.codVolDest = codVolDest;
		}

		public DynamicVO getProdVO() {
			return prodVO;
		}

		public void setProdVO(DynamicVO prodVO) {
			this.prodVO = prodVO;
		}

		public double getQtdUNPad() {
			return qtdUNPad;
		}

		public void setQtdUNPad(double qtdUNPad) {
			this.qtdUNPad = qtdUNPad;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getIdPalete() {
			return idPalete;
		}

		public void setIdPalete(BigDecimal idPalet) {
			this.idPalete = idPalet;
		}

		public String getControle() {
			return controle;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public String getDescrEndOrig() {
			return descrEndOrig;
		}

		public void setDescrEndOrig(String descrEndOrig) {
			this.descrEndOrig = descrEndOrig;
		}

		public String getDescrEndDest() {
			return descrEndDest;
		}

		public void setDescrEndDest(String descrEndDest) {
			this.descrEndDest = descrEndDest;
		}

		public String getEstrategia() {
			return estrategia;
		}

		public void setEstrategia(String estrategia) {
			this.estrategia = estrategia;
		}

		public boolean ehAvaria() {
			return ehAvaria;
		}

		public void setEhAvaria(boolean ehAvaria) {
			this.ehAvaria = ehAvaria;
		}

		public boolean ehPerda() {
			return ehPerda;
		}

		public void setEhPerda(boolean ehPerda) {
			this.ehPerda = ehPerda;
		}

		public boolean permiteQualquerProduto() {
			return permiteQualquerProduto;
		}

		public void setPermiteQualquerProduto(boolean permiteQualquerProduto) {
			this.permiteQualquerProduto = permiteQualquerProduto;
		}
	}

	/**
	 * Input for armazenarQuantidade: qtdDispUNPad is the room at the destination in standard
	 * units, qtdJaArmazenadoUNPad the running total before this address, and gravar false makes
	 * the call compute without creating anything.
	 */
	public static class ConfigArmazenagemParameter {
		public BigDecimal codEndDest;
		public String codvolOrig;
		public String codVolDestino;
		public double qtdTotalArmazenarUNPad;
		public double qtdJaArmazenadoUNPad;
		public double qtdDispUNPad;
		public DynamicVO prodVO;
		public String controle;
		public BigDecimal codLocal;
		public boolean gravar;
		public Timestamp dtValDoca;

		public ConfigArmazenagemParameter(BigDecimal codEndDest, String codvolOrig, String codVolDestino, double qtdTotalArmazenarUNPad,
				double qtdJaArmazenadoUNPad, double qtdDispUNPad, DynamicVO prodVO, String controle, BigDecimal codLocal, Timestamp dtValDoca, boolean gravar) {
			this.codEndDest = codEndDest;
			this.codvolOrig = codvolOrig;
			this.codVolDestino = codVolDestino;
			this.qtdTotalArmazenarUNPad = qtdTotalArmazenarUNPad;
			this.qtdJaArmazenadoUNPad = qtdJaArmazenadoUNPad;
			this.qtdDispUNPad = qtdDispUNPad;
			this.prodVO = prodVO;
			this.controle = controle;
			this.codLocal = codLocal;
			this.gravar = gravar;
			this.dtValDoca = dtValDoca;
		}
	}

	/**
	 * Parsed rule: its code, the active algorithms in configuration order and whether manual
	 * addressing is allowed.
	 */
	public static class RegraArmazenagem {
		private BigDecimal codRegra;
		private List<Algoritmo> algoritmos;
		private String descricao;
		private boolean usaEnderecamentoManual;

		public RegraArmazenagem() {
		}

		public RegraArmazenagem(BigDecimal codRegra, List<Algoritmo> algoritmos, String descricao) {
			this(codRegra, algoritmos, descricao, false);
		}

		public RegraArmazenagem(BigDecimal codRegra, List<Algoritmo> algoritmos, String descricao, boolean usaEnderecamentoManual) {
			this.codRegra = codRegra;
			this.algoritmos = algoritmos;
			this.descricao = descricao;
			this.usaEnderecamentoManual = usaEnderecamentoManual;
		}

		public BigDecimal getCodRegra() {
			return codRegra;
		}

		public void setCodRegra(BigDecimal codRegra) {
			this.codRegra = codRegra;
		}

		public List<Algoritmo> getAlgoritmos() {
			return algoritmos;
		}

		public void setAlgoritmos(List<Algoritmo> algoritmos) {
			this.algoritmos = algoritmos;
		}

		public String getDescricao() {
			return descricao;
		}

		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}

		public void setEnderecamentoManual(boolean usaEnderecamentoManual) {
			this.usaEnderecamentoManual = usaEnderecamentoManual;
		}

		public boolean isEnderecamentoManual() {
			return usaEnderecamentoManual;
		}
	}

	/**
	 * Normalizes the control key: null, or whatever the helper treats as empty, becomes a single
	 * space and other values are trimmed, e.g. ' A1 ' gives 'A1'. The single space is the same
	 * value buscaLastroCamada uses for its fallback lookup.
	 */
	public String getControle(String controle) {
		return (controle = com.meldaria.util.StringUtils.getEmptyAsNull(controle) == null ? " " : controle.trim());
	}

	/**
	 * Empty-address strategy: binds the algorithm's options to the empty-address query, then walks
	 * its rows, skipping addresses that fail product links, vertical movement checks or unit
	 * rules, picks a destination unit and places as much as each address holds. Returns the
	 * quantity still to place in standard units, so 0 means everything found a destination.
	 */
	public double armazenaEnderecosVazios(Algoritmo algoritmo, double qtdTotalArmazenarVolPad, String controle, BigDecimal codLocal, DynamicVO prodVO,
			String codVolDoca) throws Exception {
		this.algoritmo = algoritmo;
		// Control and local are normalized before any binding so every query and task item in this
		// run sees the same values; a null local becomes zero.
		controle = getControle(controle);
		codLocal = BigDecimalUtil.getValueOrZero(codLocal);
		BigDecimal codProd = prodVO.asBigDecimal("CODPROD");
		BigDecimal codGrupoProd = prodVO.asBigDecimal("CODGRUPOPROD");

		if (sqlArmazenaEstVazio == null) {
			sqlArmazenaEstVazio = new NativeSql(jdbc);
			sqlArmazenaEstVazio.setReuseStatements(true);
			sqlArmazenaEstVazio.loadSql(LoaderSql.class, "queArmazenaEstVazio.sql");
			if (empresaPossuiEndWms) {
				sqlArmazenaEstVazio.removeSQLComment("$EMP_END$");
			}
			// Under dialect code 1 the table name in the loaded text gets a '#' prefix, matching
			// the name atualizaTabelaTemporaria inserts into; the change is made once, when the
			// statement is first built.
			if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
				StringUtils.replaceString("TGWENDVAZ", "#TGWENDVAZ", sqlArmazenaEstVazio.getSqlBuf(), true);
			}
		}

		// Multi-product handling is off by default; the product-link check and the temporary table
		// insertions below run only when multi-product addresses are allowed and not disregarded.
		boolean desconsiderarEndMultiProduto = algoritmo.getParamAsBoolean("desconsiderar.enderecos.multi.produto", false);
		boolean permiteMultiProdutoEndVazio = algoritmo.getParamAsBoolean("permitir.multi.produtos.endereco", false);
		sqlArmazenaEstVazio.setNamedParameter("DESCONSIDERA_MULT_PROD", desconsiderarEndMultiProduto ? "S" : "N");

		boolean priorizaPulmoesVinculadosProdutos = algoritmo.getParamAsBoolean("priorizar.pulmoes.vinculados.a.produtos", false);
		sqlArmazenaEstVazio.setNamedParameter("PRIORIZA_VINCULO", priorizaPulmoesVinculadosProdutos ? "S" : "N");

		sqlArmazenaEstVazio.setNamedParameter("CODPROD", codProd);
		if ("L".equals(prodVO.asString("TIPCONTEST"))) {
			sqlArmazenaEstVazio.setNamedParameter("CONTROLE", "[TODOS]");
		} else {
			sqlArmazenaEstVazio.setNamedParameter("CONTROLE", controle);
		}

		sqlArmazenaEstVazio.setNamedParameter("CODLOCAL", codLocal);
		sqlArmazenaEstVazio.setNamedParameter("CODGRUPOPROD", codGrupoProd);

		// Only 'maior.disponibilidade' (PESO) and 'proximidade.picking' (PROX) are accepted; any
		// other value, including a missing one, throws before the candidate query runs.
		String estrategiaOrdenacaoEnder = algoritmo.getParamAsString("ordenacao.selecionados");
		// Defaults when absent: honour pallet layers, require whole pallets, and do not stop the
		// unit list at the standard unit.
		boolean respeitarLastroCamada = algoritmo.getParamAsBoolean("usar.lastroxcamada", true);
		boolean armazenaPaleteCompleto = algoritmo.getParamAsBoolean("armazena.palete.completo", true);
		boolean proibirUnMenorPadrao = algoritmo.getParamAsBoolean("proibir.codvol.menor.padrao", false);
		// True when the dock holds identified pallets for this product, control and dock unit;
		// placement then moves whole pallets and the unit choice below is skipped.
		boolean utilizaPaletIdentificado = temPaletesIdentificados(prodVO, controle, codVolDoca);
		String estrategiaUnidades = algoritmo.getParamAsString("utilizar.unidade");

		if ("maior.disponibilidade".equals(estrategiaOrdenacaoEnder)) {
			sqlArmazenaEstVazio.setNamedParameter("TIPORDEM", "PESO");
		} else if ("proximidade.picking".equals(estrategiaOrdenacaoEnder)) {
			sqlArmazenaEstVazio.setNamedParameter("TIPORDEM", "PROX");
		} else {
			throw new IllegalArgumentException("Tipo de ordenação desconhecido para endereços vazios: " + estrategiaOrdenacaoEnder);
		}

		if (sqlPickingMenorUnid == null) {
			sqlPickingMenorUnid = new NativeSql(jdbc);
			sqlPickingMenorUnid.setReuseStatements(true);
			sqlPickingMenorUnid.loadSql(LoaderSql.class, "quePickingMenorUnid.sql");
			if (empresaPossuiEndWms) {
				sqlPickingMenorUnid.removeSQLComment("$EMP_END$");
			}
		}

		if (enderecaProdutosPermissaoVazia) {
			sqlArmazenaEstVazio.removeSQLComment("WMSENDERPERMVAZ");
		}

		// Weight per unit is the larger of gross and net weight. A zero weight or volume is bound
		// as 1 so the query gets a nonzero value, while the local zero later tells
		// armazenarEndVazio not to use that dimension as a limit.
		double pesoPorUnidade = Math.max(prodVO.asDouble("PESOBRUTO"), prodVO.asDouble("PESOLIQ"));
		double cubagemPorUnidade = prodVO.asDouble("M3");

		sqlArmazenaEstVazio.setNamedParameter("PESOMAXPROD", pesoPorUnidade == 0 ? 1 : pesoPorUnidade);
		sqlArmazenaEstVazio.setNamedParameter("M3MAXPROD", cubagemPorUnidade == 0 ? 1 : cubagemPorUnidade);
		sqlPickingMenorUnid.setNamedParameter("CODPROD", codProd);
		sqlPickingMenorUnid.setNamedParameter("CONTROLE", controle);
		sqlPickingMenorUnid.setNamedParameter("CODLOCAL", codLocal);

		if (empresaPossuiEndWms) {
			sqlPickingMenorUnid.setNamedParameter("CODEMP", codEmp);
			sqlArmazenaEstVazio.setNamedParameter("CODEMP", codEmp);
		}

		// The first row's ORDEM becomes ORDEMPICKING for the candidate query; with no picking row
		// 0 is bound.
		ResultSet rset = sqlPickingMenorUnid.executeQuery();
		if (rset.next()) {
			sqlArmazenaEstVazio.setNamedParameter("ORDEMPICKING", rset.getBigDecimal("ORDEM"));
		} else {
			sqlArmazenaEstVazio.setNamedParameter("ORDEMPICKING", BigDecimal.ZERO);
		}
		rset.close();

		if (sqlBuscarEnderecoExclusivo == null) {
			sqlBuscarEnderecoExclusivo = new NativeSql(jdbc);
			sqlBuscarEnderecoExclusivo.setReuseStatements(true);
			sqlBuscarEnderecoExclusivo.loadSql(LoaderSql.class, "queBuscarEnderecoExclusivo.sql");
			if (empresaPossuiEndWms) {
				sqlBuscarEnderecoExclusivo.removeSQLComment("$EMP_END$");
			}
		}
		sqlBuscarEnderecoExclusivo.setNamedParameter("CODPROD", codProd);
		sqlBuscarEnderecoExclusivo.setNamedParameter("CONTROLE", controle);
		if (empresaPossuiEndWms) {
			sqlBuscarEnderecoExclusivo.setNamedParameter("CODEMP", codEmp);
		}
		// Any row means the product has an exclusive address, bound as 'S', otherwise 'N'.
		rset = sqlBuscarEnderecoExclusivo.executeQuery();
		if (rset.next()) {
			sqlArmazenaEstVazio.setNamedParameter("TEM_ENDERECO_EXCLUSIVO", "S");
		} else {
			sqlArmazenaEstVazio.setNamedParameter("TEM_ENDERECO_EXCLUSIVO", "N");
		}
		rset.close();

		rset = sqlArmazenaEstVazio.executeQuery();
		// Alternative units are looked up once per call; with proibir.codvol.menor.padrao set the
		// list stops at the standard unit.
		List<String> unidadesProd = buscaUnidadesAlternativas(prodVO, controle, proibirUnMenorPadrao);
		double qtdJaArmazenadoVolPad = 0;
		String unidadePadrao = prodVO.asString("CODVOL");

		ArmazenarEndVazioParameter armazenarEndVazioParameter = new ArmazenarEndVazioParameter();
		armazenarEndVazioParameter.qtdTotalArmazenarVolPad = qtdTotalArmazenarVolPad;
		armazenarEndVazioParameter.controle = controle;
		armazenarEndVazioParameter.codLocal = codLocal;
		armazenarEndVazioParameter.prodVO = prodVO;
		armazenarEndVazioParameter.codVolDoca = codVolDoca;
		armazenarEndVazioParameter.respeitarLastroCamada = respeitarLastroCamada;
		armazenarEndVazioParameter.armazenaPaleteCompleto = armazenaPaleteCompleto;
		armazenarEndVazioParameter.pesoPorUnidade = pesoPorUnidade;
		armazenarEndVazioParameter.cubagemPorUnidade = cubagemPorUnidade;
		armazenarEndVazioParameter.rset = rset;
		armazenarEndVazioParameter.qtdJaArmazenadoVolPad = qtdJaArmazenadoVolPad;
		armazenarEndVazioParameter.utilizaPaletIdentificado = utilizaPaletIdentificado;

		// In this do-while, 'continue' jumps to the loop condition, which also advances rset, so a
		// skipped address moves on to the next row; the loop ends once nothing remains to place or
		// the rows run out.
		if (rset.next()) {
			do {
				BigDecimal codEnd = rset.getBigDecimal("CODEND");

				// Caso a empresa utilize produtos vinculados aos endereços, verifica se o produto está vinculado ao endereço
				if (!desconsiderarEndMultiProduto && permiteMultiProdutoEndVazio
						&& !getRecebimentoHelper().permiteProdutoVinculado(prodVO, codEnd)) {
					continue;
				}

				// Skips destinations for which the helper rejects a vertical movement from the
				// dock.
				if (!getWmsHelper().validaDisponibilidadeEnderecosMovimentacaoVertical(recVO.asBigDecimal("CODENDDOCA"), codEnd, codProd, codEmp, jdbc)) {
					continue;
				}
				// An active unit restriction on the address replaces the product's units with
				// those allowed there for this product and control.
				boolean temRestricaoUnidadeEnder = existeRestricaoUnidadeEndereco(codEnd);
				armazenarEndVazioParameter.codEnd = codEnd;
				armazenarEndVazioParameter.temRestricaoUnidadeEnder = temRestricaoUnidadeEnder;

				List<String> unidadesRestritasEndereco = Collections.emptyList();
				if (temRestricaoUnidadeEnder) {
					unidadesRestritasEndereco = buscaUnidadesEnderecoProduto(codEnd, codProd, controle);
				}

				// The product-address record, if any, can fix the unit and the maximum stock; see
				// getUnidadesValidas and armazenarEndVazio.
				DynamicVO expVO = getProdutoEnderecoVO(codEnd, codProd, controle);
				double faltaArmazenarVolPad = qtdTotalArmazenarVolPad - qtdJaArmazenadoVolPad;
				List<String> unidadesValidas = getUnidadesValidas(controle, prodVO, unidadesProd, unidadePadrao, temRestricaoUnidadeEnder,
						unidadesRestritasEndereco, expVO, faltaArmazenarVolPad);

				armazenarEndVazioParameter.unidadesRestritasEndereco = unidadesRestritasEndereco;
				armazenarEndVazioParameter.expVO = expVO;

				// No usable unit means this address is skipped.
				if (unidadesValidas.isEmpty()) {
					continue;
				}
				// The first valid unit is the default destination unit. With identified pallets it
				// is passed on but the pallet path moves in the dock unit. Otherwise 'menor.unid'
				// takes the last unit of the list, 'armazena.unidade.padrao' the standard unit,
				// and 'melhor.aproveitamento.end' simulates each unit.
				String codVolDest = unidadesValidas.get(0);

				double maiorQtdArmazenada = 0.0;
				if (!utilizaPaletIdentificado) {
					if ("menor.unid".equals(estrategiaUnidades)) {
						codVolDest = unidadesValidas.get(unidadesValidas.size() - 1);
					} else if ("melhor.aproveitamento.end".equals(estrategiaUnidades)) {
						for (String unidade : unidadesValidas) {
							armazenarEndVazioParameter.codVolDest = unidade;
							armazenarEndVazioParameter.gravar = false;
							// Simulation with gravar false: the returned running total minus the
							// total before this address gives the gain for that unit. Strictly
							// greater wins, so on a tie the earlier unit stays; if no unit gains
							// anything the first valid unit remains.
							double qtdArmazenada = armazenarEndVazio(armazenarEndVazioParameter) - armazenarEndVazioParameter.qtdJaArmazenadoVolPad;

							if (qtdArmazenada > maiorQtdArmazenada) {
								maiorQtdArmazenada = qtdArmazenada;
								codVolDest = unidade;
							}
						}
						double qtdFaltaArmazenar = qtdTotalArmazenarVolPad - qtdJaArmazenadoVolPad;

						// Como ele não analisa a capacidade dos enderecos ele verifica somente o saldo da unidade. Verificar se com a unidade padrao cabe todo o saldo
						if (!temRestricaoUnidadeEnder && maiorQtdArmazenada < qtdFaltaArmazenar && !codVolDest.equals(unidadePadrao)) {
							armazenarEndVazioParameter.codVolDest = unidadePadrao;
							armazenarEndVazioParameter.gravar = false;
							double qtdArmazenadaUnPad = armazenarEndVazio(armazenarEndVazioParameter) - armazenarEndVazioParameter.qtdJaArmazenadoVolPad;
							if (qtdArmazenadaUnPad == qtdFaltaArmazenar) {
								codVolDest = unidadePadrao;
							}
						}
					} else if ("armazena.unidade.padrao".equals(estrategiaUnidades)) {
						codVolDest = unidadePadrao;
					}
				}

				armazenarEndVazioParameter.codVolDest = codVolDest;
				armazenarEndVazioParameter.gravar = true;
				// Real placement; the result is the new running total, copied back into the
				// parameter so the next address and its simulations start from it.
				qtdJaArmazenadoVolPad = armazenarEndVazio(armazenarEndVazioParameter);

				armazenarEndVazioParameter.qtdJaArmazenadoVolPad = qtdJaArmazenadoVolPad;

				// Records the address and product in the temporary table after each address
				// handled on this path, whether or not anything was placed there.
				if (!desconsiderarEndMultiProduto && permiteMultiProdutoEndVazio) {
					atualizaTabelaTemporaria(codEnd, codProd);
				}
			} while (qtdTotalArmazenarVolPad - qtdJaArmazenadoVolPad > 0 && rset.next());
		}

		rset.close();
		// Remaining quantity in standard units; equal to the input when no address took anything.
		return qtdTotalArmazenarVolPad - qtdJaArmazenadoVolPad;
	}

	/**
	 * Chooses candidate units: a product-address record with ESTMAX above 0 allows only its unit;
	 * otherwise an active address restriction supplies the list, and failing that the product's
	 * alternative units. A unit is kept only if the remainder converted from the standard unit
	 * gives at least one whole unit, e.g. a converted 0.4 truncates to 0 and is dropped. Without a
	 * restriction an empty result falls back to the standard unit; with one it may stay empty and
	 * the caller skips the address.
	 */
	private List<String> getUnidadesValidas(String controle, DynamicVO prodVO, List<String> unidadesProd, String unidadePadrao, boolean temRestricaoUnidadeEnder,
			List<String> unidadesRestritasEndereco, DynamicVO expVO, double faltaArmazenarVolPad) throws Exception {
		List<String> unidadesValidas = new ArrayList<String>();

		List<String> listaUnidades = null;
		if (expVO != null && (expVO.asDouble("ESTMAX") > 0)) {
			listaUnidades = Arrays.asList(new String[] { expVO.asString("CODVOL") });
		} else if (temRestricaoUnidadeEnder) {
			listaUnidades = unidadesRestritasEndereco;
		} else {
			listaUnidades = unidadesProd;
		}

		Iterator<String> ite = listaUnidades.iterator();
		while (ite.hasNext()) {
			String codVol = ite.next();
			int qtdTarefaUNDest = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(faltaArmazenarVolPad), controle, unidadePadrao,
					codVol).intValue();
			if (qtdTarefaUNDest > 0) {
				unidadesValidas.add(codVol);
			}

		}

		if (!temRestricaoUnidadeEnder && unidadesValidas.isEmpty()) {
			unidadesValidas.add(unidadePadrao);
		}

		return unidadesValidas;

	}

	/**
	 * Inserts the address and product into the temporary table, choosing the '#'-prefixed name
	 * under dialect code 1 so it matches the name substituted in the empty-address query.
	 */
	private void atualizaTabelaTemporaria(BigDecimal codEnd, BigDecimal codProd) throws Exception {
		if (sqlUpdateTabTemporaria == null) {
			sqlUpdateTabTemporaria = new NativeSql(jdbc);
			sqlUpdateTabTemporaria.setReuseStatements(true);
			if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
				sqlUpdateTabTemporaria.appendSql(" INSERT INTO #TGWENDVAZ VALUES(:CODEND, :CODPROD) ");
			} else {
				sqlUpdateTabTemporaria.appendSql(" INSERT INTO TGWENDVAZ VALUES(:CODEND, :CODPROD) ");
			}
		}
		sqlUpdateTabTemporaria.setNamedParameter("CODEND", codEnd);
		sqlUpdateTabTemporaria.setNamedParameter("CODPROD", codProd);
		sqlUpdateTabTemporaria.executeUpdate();
	}

	/**
	 * Mutable state shared by armazenaEnderecosVazios and armazenarEndVazio: one instance is
	 * reused for every address and every simulation, with rset positioned on the current candidate
	 * row, whose PESOMAX, M3MAX and MULTIPROD columns are read.
	 */
	public static class ArmazenarEndVazioParameter {
		public double qtdTotalArmazenarVolPad;
		public String controle;
		public BigDecimal codLocal;
		public DynamicVO prodVO;
		public String codVolDoca;
		public boolean respeitarLastroCamada;
		public boolean armazenaPaleteCompleto;
		public double pesoPorUnidade;
		public double cubagemPorUnidade;
		public ResultSet rset;
		public double qtdJaArmazenadoVolPad;
		public BigDecimal codEnd;
		public boolean temRestricaoUnidadeEnder;
		public Collection<String> unidadesRestritasEndereco;
		public DynamicVO expVO;
		public String codVolDest;
		public boolean gravar;
		public boolean utilizaPaletIdentificado;
	}

	/**
	 * Works out how much the current empty-address row can take, in standard units, and places it
	 * through armazenaPaleteIdentificado or armazenarQuantidade. Returns the new running total;
	 * when the address takes nothing it returns the total it was given.
	 */
	private double armazenarEndVazio(ArmazenarEndVazioParameter armazenarEndParameter) throws Exception, SQLException {
		double qtdJaArmazenadoVolPad = armazenarEndParameter.qtdJaArmazenadoVolPad;

		int lastroXCamadaUNDest = buscaLastroCamada(armazenarEndParameter.prodVO, armazenarEndParameter.codVolDest, armazenarEndParameter.controle);
		// Address capacity is ignored only when the global parameter is set, layers are honoured
		// and the unit has a positive pallet size; the pallet size then bounds the amount instead.
		boolean ignorarLimiteEndereco = (paramIgnorarCapacidadeEndereco && armazenarEndParameter.respeitarLastroCamada && (lastroXCamadaUNDest > 0));

		// Truncated to whole standard units, e.g. 12.7 left gives 12; both limits start from this
		// value so a dimension without data does not restrict.
		int faltaArmazenarVolPad = (int) (armazenarEndParameter.qtdTotalArmazenarVolPad - qtdJaArmazenadoVolPad);
		// É necessário verificar a capacidade total do endereço
		double pesoMaxEnder = 0.0;
		double m3MaxEnder = 0.0;
		if (!ignorarLimiteEndereco) {
			pesoMaxEnder = armazenarEndParameter.rset.getDouble("PESOMAX");
			m3MaxEnder = armazenarEndParameter.rset.getDouble("M3MAX");
		}

		int limitePeso = faltaArmazenarVolPad;
		int limiteCubagem = faltaArmazenarVolPad;

		// Current load of the address: stock plus pending entries, weighted by each product's net
		// weight and volume.
		if (sqlEstoqueAtualEndereco == null) {
			sqlEstoqueAtualEndereco = new NativeSql(jdbc);
			sqlEstoqueAtualEndereco.setReuseStatements(true);
			sqlEstoqueAtualEndereco.appendSql(" SELECT ");
			sqlEstoqueAtualEndereco.appendSql(" \tSUM((EST.ESTOQUEVOLPAD + EST.ENTRPENDVOLPAD) * PRO.PESOLIQ) AS PESO_ATUAL, ");
			sqlEstoqueAtualEndereco.appendSql(" \tSUM((EST.ESTOQUEVOLPAD + EST.ENTRPENDVOLPAD) * PRO.M3) AS M3_ATUAL ");
			sqlEstoqueAtualEndereco.appendSql(" FROM TGWEST EST ");
			sqlEstoqueAtualEndereco.appendSql(" \tINNER JOIN TGFPRO PRO ON(PRO.CODPROD = EST.CODPROD) ");
			sqlEstoqueAtualEndereco.appendSql(" WHERE ");
			sqlEstoqueAtualEndereco.appendSql(" \tEST.CODEND = :CODEND ");
		}
		sqlEstoqueAtualEndereco.setNamedParameter("CODEND", armazenarEndParameter.codEnd);

		ResultSet rs = sqlEstoqueAtualEndereco.executeQuery();

		// Multi-product branch: only for rows flagged MULTIPROD 'S' while the algorithm permits
		// several products per address; other rows use the single-product formula.
		if ("S".equals(armazenarEndParameter.rset.getString("MULTIPROD")) 
				&& algoritmo.getParamAsBoolean("permitir.multi.produtos.endereco", false)) {

			if (rs.next() && rs.getBigDecimal("PESO_ATUAL") != null) {

				// Sem peso e cubagem do produto ou sem capacidade do endereço não há como calcular o limite
				if (!(armazenarEndParameter.pesoPorUnidade != 0 || armazenarEndParameter.cubagemPorUnidade != 0) || (m3MaxEnder == 0 && pesoMaxEnder == 0)) {
					rs.close();
					return qtdJaArmazenadoVolPad;
				}

				// Both limits restart at 0, so with load present a dimension without data keeps
				// its limit at 0 and the check below rejects the address. Example: 1000 kg
				// capacity, 400 kg present and 20 kg per unit give 30; 10 m3, 4 present and 0.5
				// per unit give 12; the limit is 12.
				limiteCubagem = 0;
				limitePeso = 0;

				// Capacidade restante descontando o estoque atual e as entradas pendentes do endereço
				if (armazenarEndParameter.pesoPorUnidade > 0 && pesoMaxEnder > 0) {
					limitePeso = (int) ((pesoMaxEnder - (rs.getDouble("PESO_ATUAL"))) / armazenarEndParameter.pesoPorUnidade);
				}
				if (armazenarEndParameter.cubagemPorUnidade > 0 && m3MaxEnder > 0) {
					limiteCubagem = (int) ((m3MaxEnder - (rs.getDouble("M3_ATUAL"))) / armazenarEndParameter.cubagemPorUnidade);
				}

				// Se o valor da capacidade do endereço já foi ultrapassado não passa pela estratégia de armazenagem
				if (Math.min(limitePeso, limiteCubagem) <= 0) {
					rs.close();
					return qtdJaArmazenadoVolPad;
				}
			} else {
				// Multi-product address without current load: full capacity divided by the
				// per-unit weight and volume.
				if (armazenarEndParameter.pesoPorUnidade > 0 && pesoMaxEnder > 0) {
					limitePeso = (int) (pesoMaxEnder / armazenarEndParameter.pesoPorUnidade);
				}
				if (armazenarEndParameter.cubagemPorUnidade > 0 && m3MaxEnder > 0) {
					limiteCubagem = (int) (m3MaxEnder / armazenarEndParameter.cubagemPorUnidade);
				}
			}
		} else {
			// Cálculo para endereço com produto único
			if (armazenarEndParameter.pesoPorUnidade > 0 && pesoMaxEnder > 0) {
				limitePeso = (int) (pesoMaxEnder / armazenarEndParameter.pesoPorUnidade);
			}
			if (armazenarEndParameter.cubagemPorUnidade > 0 && m3MaxEnder > 0) {
				limiteCubagem = (int) (m3MaxEnder / armazenarEndParameter.cubagemPorUnidade);
			}
		}

		rs.close();

		// The tighter of the two, e.g. 36 by weight and 50 by volume gives 36.
		int limiteArmazenagemEnder = Math.min(limitePeso, limiteCubagem);

		// A maximum stock on the product-address record, converted from its unit to the standard
		// unit when they differ, caps the limit further unless capacity is being ignored.
		if (!ignorarLimiteEndereco) {
			if (armazenarEndParameter.expVO != null && armazenarEndParameter.expVO.asInt("ESTMAX") > 0) {
				int maxEst = armazenarEndParameter.expVO.asInt("ESTMAX");
				if (!armazenarEndParameter.expVO.asString("CODVOL").equals(armazenarEndParameter.prodVO.asString("CODVOL"))) {
					maxEst = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(armazenarEndParameter.prodVO, BigDecimal.valueOf(maxEst),
							armazenarEndParameter.controle, armazenarEndParameter.expVO.asString("CODVOL"), armazenarEndParameter.prodVO.asString("CODVOL"))
							.intValue();
				}
				limiteArmazenagemEnder = Math.min(maxEst, limiteArmazenagemEnder);
			}
		}
		// Pallet path: skipped if the address restricts units and excludes the dock unit. The
		// gravar flag is not consulted here, so a fitting pallet is written;
		// armazenaEnderecosVazios runs no simulations when pallets are identified.
		if (armazenarEndParameter.utilizaPaletIdentificado) {
			if (armazenarEndParameter.temRestricaoUnidadeEnder && !armazenarEndParameter.unidadesRestritasEndereco.contains(armazenarEndParameter.codVolDoca)) {
				return qtdJaArmazenadoVolPad;
			}
			qtdJaArmazenadoVolPad += armazenaPaleteIdentificado(armazenarEndParameter.controle, armazenarEndParameter.codLocal, armazenarEndParameter.prodVO,
					armazenarEndParameter.codVolDoca, armazenarEndParameter.codEnd, limiteArmazenagemEnder);
		} else {
			// Ajusta o limite de acordo com o lastro x camadas
			if (armazenarEndParameter.respeitarLastroCamada && lastroXCamadaUNDest > 0) {
				// With whole pallets required, a remainder below one pallet places nothing, e.g.
				// 80 left against a 100-unit pallet.
				if (armazenarEndParameter.armazenaPaleteCompleto && faltaArmazenarVolPad < lastroXCamadaUNDest) {
					return qtdJaArmazenadoVolPad;
				}
				// The limit is then reduced to at most one pallet; see aplicaLimitesLastroXCamada.
				limiteArmazenagemEnder = aplicaLimitesLastroXCamada(armazenarEndParameter.armazenaPaleteCompleto, limiteArmazenagemEnder, lastroXCamadaUNDest);
			}
			// No validity date is passed on this path.
			qtdJaArmazenadoVolPad = armazenarQuantidade(new ConfigArmazenagemParameter(armazenarEndParameter.codEnd, armazenarEndParameter.codVolDoca,
					armazenarEndParameter.codVolDest, armazenarEndParameter.qtdTotalArmazenarVolPad, qtdJaArmazenadoVolPad, limiteArmazenagemEnder,
					armazenarEndParameter.prodVO, armazenarEndParameter.controle, armazenarEndParameter.codLocal, null, armazenarEndParameter.gravar));
		}

		return qtdJaArmazenadoVolPad;
	}

	/**
	 * Caps the limit at one pallet; callers pass a positive pallet size. Whole-pallet mode uses
	 * integer division, so the result is 0 or a full pallet: limit 250 with pallet 100 gives 2,
	 * capped to 1, so 100, and limit 80 gives 0. Otherwise the fraction is kept: 80 stays 80 and
	 * 250 becomes 100.
	 */
	private int aplicaLimitesLastroXCamada(boolean armazenaPaleteCompleto, int limiteArmazenagemEnder, int lastroCamada) {
		double qtdPalete = 0.0;
		if (armazenaPaleteCompleto) {
			qtdPalete = limiteArmazenagemEnder / lastroCamada;
		} else {
			qtdPalete = (double) limiteArmazenagemEnder / lastroCamada;
		}

		if (qtdPalete > 1.0) {
			qtdPalete = 1.0;
		}
		limiteArmazenagemEnder = (int) (qtdPalete * lastroCamada);
		return limiteArmazenagemEnder;
	}

	/**
	 * First product-address record for the address, product and control, or null when there is
	 * none.
	 */
	public DynamicVO getProdutoEnderecoVO(BigDecimal codEnd, BigDecimal codProd, String controle) throws Exception {
		Collection<DynamicVO> expsVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoEndereco",
				"this.CODEND = ? AND this.CODPROD = ? AND this.CONTROLE = ?", new Object[] { codEnd, codProd, controle }));
		return (expsVO.isEmpty() ? null : expsVO.iterator().next());
	}

	/**
	 * Completing strategy: tops up addresses from the completing query that hold this product; an
	 * address without its stock is used only when any product is allowed. Each address is checked
	 * for product links, vertical movement, validity date, unit, maximum stock and pallet room
	 * before armazenarQuantidade places the amount. Returns what is still left in standard units.
	 */
	public double armazenaCompletaEnderecos(Algoritmo algoritmo, double qtdTotalArmazenarUNPad, String controle, BigDecimal codLocal, DynamicVO prodVO,
			String codVolDoca, Timestamp dtValDoca) throws Exception {
		this.algoritmo = algoritmo;
		controle = getControle(controle);
		// Produtos com paletes identificados na doca não são tratados por esta estratégia
		if (temPaletesIdentificados(prodVO, controle, codVolDoca)) {
			return qtdTotalArmazenarUNPad;
		}

		codLocal = BigDecimalUtil.getValueOrZero(codLocal);
		BigDecimal codProd = prodVO.asBigDecimal("CODPROD");
		BigDecimal codGrupoProd = prodVO.asBigDecimal("CODGRUPOPROD");

		if (sqlArmazenaCompletaEndereco == null) {
			sqlArmazenaCompletaEndereco = new NativeSql(jdbc);
			sqlArmazenaCompletaEndereco.setReuseStatements(true);
			sqlArmazenaCompletaEndereco.loadSql(LoaderSql.class, "queArmazenaCompletaEndereco.sql");
			if (empresaPossuiEndWms) {
				sqlArmazenaCompletaEndereco.removeSQLComment("$EMP_END$");
			}
		}

		boolean desconsiderarEndMultiProduto = algoritmo.getParamAsBoolean("desconsiderar.enderecos.multi.produto", false);
		// 'qualquer.produto' counts only while multi-product addresses are not disregarded.
		boolean permiteQualquerProduto = !desconsiderarEndMultiProduto && "qualquer.produto".equals(algoritmo.getParamAsString("tipo.ocupacao"));

		sqlArmazenaCompletaEndereco.setNamedParameter("DESCONSIDERA_MULT_PROD", desconsiderarEndMultiProduto ? "S" : "N");
		sqlArmazenaCompletaEndereco.setNamedParameter("PERMITE_QUALQUER_PRODUTO", permiteQualquerProduto ? "S" : "N");

		boolean priorizaPulmoesVinculadosProdutos = algoritmo.getParamAsBoolean("priorizar.pulmoes.vinculados.a.produtos", false);
		sqlArmazenaCompletaEndereco.setNamedParameter("PRIORIZA_VINCULO", priorizaPulmoesVinculadosProdutos ? "S" : "N");

		sqlArmazenaCompletaEndereco.setNamedParameter("CODPROD", codProd);
		if ("L".equals(prodVO.asString("TIPCONTEST"))) {
			sqlArmazenaCompletaEndereco.setNamedParameter("CONTROLE", "[TODOS]");
		} else {
			sqlArmazenaCompletaEndereco.setNamedParameter("CONTROLE", controle);
		}

		sqlArmazenaCompletaEndereco.setNamedParameter("CODGRUPOPROD", codGrupoProd);

		String paramOrdenacao = algoritmo.getParamAsString("ordenacao.selecionados");
		boolean respeitarLastroCamada = algoritmo.getParamAsBoolean("usar.lastroxcamada", true);

		// The accepted orderings bind CAPACIDADE or PROX; any other value throws before the query
		// runs.
		if ("maior.disponibilidade".equals(paramOrdenacao)) {
			sqlArmazenaCompletaEndereco.setNamedParameter("TIPORDEM", "CAPACIDADE");
		} else if ("proximidade.picking".equals(paramOrdenacao)) {
			sqlArmazenaCompletaEndereco.setNamedParameter("TIPORDEM", "PROX");
		} else {
			throw new IllegalArgumentException("Tipo de ordenação desconhecido para endereços vazios: " + paramOrdenacao);
		}

		// Zero weight or volume is bound as 1 for the query but kept as 0 locally, which leaves
		// that dimension unlimited below.
		double pesoPorUnidade = Math.max(prodVO.asDouble("PESOBRUTO"), prodVO.asDouble("PESOLIQ"));
		double cubagemPorUnidade = prodVO.asDouble("M3");
		ResultSet rset;

		if (sqlPickingMenorUnid == null) {
			sqlPickingMenorUnid = new NativeSql(jdbc);
			sqlPickingMenorUnid.setReuseStatements(true);
			sqlPickingMenorUnid.loadSql(LoaderSql.class, "quePickingMenorUnid.sql");
			if (empresaPossuiEndWms) {
				sqlPickingMenorUnid.removeSQLComment("$EMP_END$");
			}
		}

		sqlArmazenaCompletaEndereco.setNamedParameter("PESOMAXPROD", pesoPorUnidade == 0 ? 1 : pesoPorUnidade);
		sqlArmazenaCompletaEndereco.setNamedParameter("M3MAXPROD", cubagemPorUnidade == 0 ? 1 : cubagemPorUnidade);

		if (empresaPossuiEndWms) {
			sqlArmazenaCompletaEndereco.setNamedParameter("CODEMP", codEmp);
			sqlPickingMenorUnid.setNamedParameter("CODEMP", codEmp);
		}

		sqlPickingMenorUnid.setNamedParameter("CODPROD", codProd);
		sqlPickingMenorUnid.setNamedParameter("CONTROLE", controle);
		sqlPickingMenorUnid.setNamedParameter("CODLOCAL", codLocal);

		rset = sqlPickingMenorUnid.executeQuery();
		if (rset.next()) {
			sqlArmazenaCompletaEndereco.setNamedParameter("ORDEMPICKING", rset.getBigDecimal("ORDEM"));
		} else {
			sqlArmazenaCompletaEndereco.setNamedParameter("ORDEMPICKING", BigDecimal.ZERO);
		}
		rset.close();

		if (sqlBuscarEnderecoExclusivo == null) {
			sqlBuscarEnderecoExclusivo = new NativeSql(jdbc);
			sqlBuscarEnderecoExclusivo.setReuseStatements(true);
			sqlBuscarEnderecoExclusivo.loadSql(LoaderSql.class, "queBuscarEnderecoExclusivo.sql");
			if (empresaPossuiEndWms) {
				sqlBuscarEnderecoExclusivo.removeSQLComment("$EMP_END$");
			}
		}
		sqlBuscarEnderecoExclusivo.setNamedParameter("CODPROD", codProd);
		sqlBuscarEnderecoExclusivo.setNamedParameter("CONTROLE", controle);
		if (empresaPossuiEndWms) {
			sqlBuscarEnderecoExclusivo.setNamedParameter("CODEMP", codEmp);
		}
		rset = sqlBuscarEnderecoExclusivo.executeQuery();
		if (rset.next()) {
			sqlArmazenaCompletaEndereco.setNamedParameter("TEM_ENDERECO_EXCLUSIVO", "S");
		} else {
			sqlArmazenaCompletaEndereco.setNamedParameter("TEM_ENDERECO_EXCLUSIVO", "N");
		}

		rset.close();
		rset = sqlArmazenaCompletaEndereco.executeQuery();
		double qtdJaArmazenadoVolPad = 0.0;

		if (rset.next()) {
			// Units are needed only when addresses without this product's stock may take it; the
			// list stops at the standard unit.
			List<String> unidadesProd = permiteQualquerProduto ? buscaUnidadesAlternativas(prodVO, controle, true) : Collections.EMPTY_LIST;

			// Soma do estoque e das entradas pendentes do endereço analisado
			int estoqueFuturo = 0;
			// 'continue' in this do-while re-evaluates the condition and advances rset, so a
			// rejected address leads to the next row; estoqueFuturo is reset for each address.
			do {
				estoqueFuturo = 0;
				if (permiteQualquerProduto && !getRecebimentoHelper().permiteProdutoVinculado(prodVO, rset.getBigDecimal("CODEND"))) {
					continue;
				}

				// Truncated to whole standard units before the limits are set.
				int faltaArmazenarVolPad = (int) (qtdTotalArmazenarUNPad - qtdJaArmazenadoVolPad);

				BigDecimal codEnd = rset.getBigDecimal("CODEND");
				Timestamp dtValAtual = rset.getTimestamp("DTVAL");

				int limitePeso = faltaArmazenarVolPad;
				int limiteCubagem = faltaArmazenarVolPad;

				double pesoMaxEnder = 0.0;
				double m3MaxEnder = 0.0;

				// Valida a disponibilidade do endereço e a data de validade
				if (!getWmsHelper().validaDisponibilidadeEnderecosMovimentacaoVertical(recVO.asBigDecimal("CODENDDOCA"), codEnd, codProd, codEmp, jdbc)) {
					continue;
				} else if (!WmsHelper.validarDtVal(dtValAtual, dtValDoca, prodVO, codEnd, false, dwfEntityFacade)) {
					continue;
				}
				DynamicVO expVO = getProdutoEnderecoVO(codEnd, codProd, controle);

				// Stock of the product at this address for the company; for lot-controlled
				// products ('L') every control counts.
				Collection colEstVO = buscarEstoqueEndereco(codEnd, codProd, controle, codEmp, prodVO.asString("TIPCONTEST"));
				String codVolDest = "";

				// No stock of this product: allowed only in any-product mode, where the first
				// valid unit for the address becomes the destination unit.
				if (colEstVO.isEmpty()) {
					if (!permiteQualquerProduto) {
						continue;
					} else {
						boolean temRestricaoUnidadeEnder = existeRestricaoUnidadeEndereco(codEnd);
						List<String> unidadesRestritasEndereco = Collections.emptyList();
						if (temRestricaoUnidadeEnder) {
							unidadesRestritasEndereco = buscaUnidadesEnderecoProduto(codEnd, codProd, controle);
						}
						List<String> unidadesValidas = getUnidadesValidas(controle, prodVO, unidadesProd, prodVO.asString("CODVOL"), temRestricaoUnidadeEnder,
								unidadesRestritasEndereco, expVO, faltaArmazenarVolPad);

						if (unidadesValidas.isEmpty()) {
							continue;
						}
						codVolDest = unidadesValidas.get(0);
					}
				} else {
					Iterator it = colEstVO.iterator();
					// Occupied address: estoqueFuturo sums stock plus pending entries over all
					// rows, as integers, and the destination unit is the unit of the last row
					// read.
					while (it.hasNext()) {
						DynamicVO tgwestVO = (DynamicVO) it.next();
						estoqueFuturo += tgwestVO.asInt("ESTOQUEVOLPAD") + tgwestVO.asInt("ENTRPENDVOLPAD");
						codVolDest = tgwestVO.asString("CODVOL");
					}
				}
				int lastroXCamadaUNDest = buscaLastroCamada(prodVO, codVolDest, controle);
				// Capacity is read from the row unless ignored for a unit with a positive pallet
				// size; with zero capacity or zero per-unit measures the matching limit stays at
				// the remainder.
				boolean ignorarLimiteEndereco = (paramIgnorarCapacidadeEndereco && respeitarLastroCamada && (lastroXCamadaUNDest > 0));
				if (!ignorarLimiteEndereco) {
					pesoMaxEnder = rset.getDouble("CAPACIDADE_PESO");
					m3MaxEnder = rset.getDouble("CAPACIDADE_M3");
				}
				if (pesoPorUnidade > 0 && pesoMaxEnder > 0) {
					limitePeso = (int) (pesoMaxEnder / pesoPorUnidade);
				}
				if (cubagemPorUnidade > 0 && m3MaxEnder > 0) {
					limiteCubagem = (int) (m3MaxEnder / cubagemPorUnidade);
				}

				int limiteArmazenagemEnder = Math.min(limitePeso, limiteCubagem);
				// A maximum stock defined for a unit other than the one stored rejects the
				// address; otherwise it caps the limit after conversion to the standard unit.
				if (!ignorarLimiteEndereco && expVO != null && expVO.asInt("ESTMAX") > 0) {
					String codVolExp = expVO.asString("CODVOL");
					if (!codVolExp.equals(codVolDest)) {
						continue;
					} else {
						int maxEst = expVO.asInt("ESTMAX");
						if (!expVO.asString("CODVOL").equals(prodVO.asString("CODVOL"))) {
							maxEst = UnidadeProdutoUtils
									.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(maxEst), controle, expVO.asString("CODVOL"), prodVO.asString("CODVOL"))
									.intValue();
						}
						limiteArmazenagemEnder = Math.min(maxEst, limiteArmazenagemEnder);
					}

				}
				// Respeita o lastro x camadas do produto na unidade de destino
				if (respeitarLastroCamada) {
					int lastroCamada = buscaLastroCamada(prodVO, codVolDest, controle);

					// The pallet size bounds the address total: with a 100-unit pallet and 70
					// present or incoming, at most 30 more go in; at 100 or above the address is
					// skipped.
					if (lastroCamada > 0) {
						// Endereço já completo pelo lastro x camadas: passa para o próximo endereço
						if (estoqueFuturo >= lastroCamada) {
							continue;
						} else {
							limiteArmazenagemEnder = Math.min(lastroCamada - estoqueFuturo, limiteArmazenagemEnder);
						}
					}
				}
				// Passes the any-product flag through to the planned move; picking limits are not
				// extrapolated here.
				qtdJaArmazenadoVolPad = armazenarQuantidade(new ConfigArmazenagemParameter(codEnd, codVolDoca, codVolDest, qtdTotalArmazenarUNPad,
						qtdJaArmazenadoVolPad, limiteArmazenagemEnder, prodVO, controle, codLocal, dtValDoca, true), false, permiteQualquerProduto);
			} while ((qtdTotalArmazenarUNPad - qtdJaArmazenadoVolPad) > 0 && rset.next());

		}
		rset.close();
		return qtdTotalArmazenarUNPad - qtdJaArmazenadoVolPad;
	}

	/**
	 * Lot-controlled products ('L') ignore control and return every lot at the address for the
	 * company; other products match the exact control.
	 */
	public Collection<DynamicVO> buscarEstoqueEndereco(BigDecimal codEnd, BigDecimal codProd, String controle, BigDecimal codEmp, String tipContEst)
			throws Exception {
		FinderWrapper tgwestFinder;
		if ("L".equals(tipContEst)) {
			tgwestFinder = new FinderWrapper("EstoqueEndereco", "this.CODEND = ? and this.CODPROD = ? and this.CODEMP = ?",
					new Object[] { codEnd, codProd, codEmp });
		} else {
			tgwestFinder = new FinderWrapper("EstoqueEndereco", "this.CODEND = ? and this.CODPROD = ? and this.CONTROLE = ? and this.CODEMP = ?",
					new Object[] { codEnd, codProd, controle, codEmp });
		}
		return dwfEntityFacade.findByDynamicFinderAsVO(tgwestFinder);
	}

	/**
	 * Same lookup narrowed to one unit.
	 */
	public Collection<DynamicVO> buscarEstoqueEnderecoPorUnidade(BigDecimal codEnd, BigDecimal codProd, String controle, BigDecimal codEmp, String codVol,
			String tipContEst) throws Exception {
		FinderWrapper tgwestFinder;
		if ("L".equals(tipContEst)) {
			tgwestFinder = new FinderWrapper("EstoqueEndereco", "this.CODEND = ? and this.CODPROD = ? and this.CODEMP = ? and this.CODVOL = ?",
					new Object[] { codEnd, codProd, codEmp, codVol });
		} else {
			tgwestFinder = new FinderWrapper("EstoqueEndereco", "this.CODEND = ? and this.CODPROD = ? and this.CONTROLE = ? and this.CODEMP = ? and this.CODVOL = ?",
					new Object[] { codEnd, codProd, controle, codEmp, codVol });
		}
		return dwfEntityFacade.findByDynamicFinderAsVO(tgwestFinder);
	}

	/**
	 * Returns the first algorithm with exactly this name, or null.
	 */
	public Algoritmo getAlgoritmoByName(String name, RegraArmazenagem regraArmazenagem) {
		Iterator<Algoritmo> iteA = regraArmazenagem.getAlgoritmos().iterator();
		while (iteA.hasNext()) {
			Algoritmo algoritmo = iteA.next();
			if (algoritmo.getNome().equals(name)) {
				return algoritmo;
			}
		}
		return null;
	}

	/**
	 * Moves one identified pallet: among pallets at the dock for this product, unit and control
	 * that no task item (TGWITT) already takes from the dock, largest first, the first whose QTD
	 * does not exceed the limit is chosen. Example: limit 50 with pallets of 80, 40 and 30 picks
	 * the 40. Item and planned move carry the pallet quantity in the dock unit on both sides; the
	 * return is that quantity in standard units, or 0 when no pallet fits.
	 */
	private double armazenaPaleteIdentificado(String controle, BigDecimal codLocal, DynamicVO prodVO, String codVolDoca, BigDecimal codEnd,
			int limiteArmazenagemEnder) throws Exception {

		if (sqlBuscarPaletsPendentes == null) {
			sqlBuscarPaletsPendentes = new NativeSql(jdbc);
			sqlBuscarPaletsPendentes.setReuseStatements(true);
			sqlBuscarPaletsPendentes.appendSql(" SELECT");
			sqlBuscarPaletsPendentes.appendSql(" \tE.IDPALETE, ");
			sqlBuscarPaletsPendentes.appendSql(" \tE.QTD ");
			sqlBuscarPaletsPendentes.appendSql(" FROM");
			sqlBuscarPaletsPendentes.appendSql(" \tTGWEPL E");
			sqlBuscarPaletsPendentes.appendSql(" WHERE ");
			sqlBuscarPaletsPendentes.appendSql(" \t  E.CODEND = :CODEND ");
			sqlBuscarPaletsPendentes.appendSql(" AND ");
			sqlBuscarPaletsPendentes.appendSql(" \t  E.CODVOL = :CODVOL ");
			sqlBuscarPaletsPendentes.appendSql(" AND ");
			sqlBuscarPaletsPendentes.appendSql(" \t  E.CONTROLE = :CONTROLE ");
			sqlBuscarPaletsPendentes.appendSql(" AND ");
			sqlBuscarPaletsPendentes.appendSql("  \t  E.CODPROD = :CODPROD ");
			sqlBuscarPaletsPendentes.appendSql(" AND NOT EXISTS ");
			sqlBuscarPaletsPendentes.appendSql("     ( SELECT 1 FROM TGWITT I WHERE E.CODEND = I.CODENDORIGEM AND E.CODPROD = I.CODPROD AND E.CONTROLE = I.CONTROLE AND I.IDPALETE = E.IDPALETE )");
			sqlBuscarPaletsPendentes.appendSql(" ORDER BY E.QTD DESC ");
		}

		sqlBuscarPaletsPendentes.setNamedParameter("CODEND", recVO.asBigDecimal("CODENDDOCA"));
		sqlBuscarPaletsPendentes.setNamedParameter("CODVOL", codVolDoca);
		sqlBuscarPaletsPendentes.setNamedParameter("CONTROLE", controle);
		sqlBuscarPaletsPendentes.setNamedParameter("CODPROD", prodVO.asBigDecimal("CODPROD"));

		ResultSet rsetPalet = sqlBuscarPaletsPendentes.executeQuery();

		BigDecimal idPalete = null;

		double qtdPalet = 0.0;
		double qtdPaletUnPadrao = 0.0;
		if (rsetPalet.next()) {
			do {
				if (limiteArmazenagemEnder >= rsetPalet.getDouble("QTD")) {
					idPalete = rsetPalet.getBigDecimal("IDPALETE");
					qtdPalet = rsetPalet.getDouble("QTD");
					break;
				}
			} while (rsetPalet.next());
		}
		rsetPalet.close();

		if (idPalete != null) {
			boolean ehUnidadePadrao = prodVO.asString("CODVOL").equals(codVolDoca);
			if (!ehUnidadePadrao) {
				qtdPaletUnPadrao = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(qtdPalet), controle, codVolDoca,
						prodVO.asString("CODVOL")).doubleValue();
			} else {
				qtdPaletUnPadrao = qtdPalet;
			}
			insereItemTarefa(codEnd, prodVO, qtdPalet, qtdPalet, codVolDoca, controle, codLocal, codVolDoca, idPalete);
			registrarTarefa(codEnd, prodVO, qtdPalet, qtdPalet, codVolDoca, codVolDoca, controle, idPalete, codLocal, false, algoritmo.getNome(), null);
		}

		return qtdPaletUnPadrao;

	}

	/**
	 * True if the dock has any pallet record for this product, control and unit.
	 */
	private boolean temPaletesIdentificados(DynamicVO prodVO, String controle, String codVolDoca) throws Exception {
		if (sqlVerificaProdPaletizado == null) {
			sqlVerificaProdPaletizado = new NativeSql(jdbc);
			sqlVerificaProdPaletizado.setReuseStatements(true);
			sqlVerificaProdPaletizado.appendSql(" SELECT 1 FROM TGWEPL ");
			sqlVerificaProdPaletizado.appendSql(" WHERE CODEND = :CODEND ");
			sqlVerificaProdPaletizado.appendSql(" AND CONTROLE = :CONTROLE ");
			sqlVerificaProdPaletizado.appendSql(" AND CODPROD = :CODPROD ");
			sqlVerificaProdPaletizado.appendSql(" AND CODVOL = :CODVOL ");
		}
		sqlVerificaProdPaletizado.setNamedParameter("CODEND", recVO.asBigDecimal("CODENDDOCA"));
		sqlVerificaProdPaletizado.setNamedParameter("CODVOL", codVolDoca);
		sqlVerificaProdPaletizado.setNamedParameter("CONTROLE", controle);
		sqlVerificaProdPaletizado.setNamedParameter("CODPROD", prodVO.asBigDecimal("CODPROD"));
		ResultSet rset = sqlVerificaProdPaletizado.executeQuery();
		boolean result = rset.next();
		rset.close();
		return result;

	}

	/**
	 * Pallet size as lastro times camadas, from the product for the standard unit. For another
	 * unit the alternative-unit record is looked up with the trimmed control, then with control '
	 * ', and absence of both throws. If that record has positive lastro and camadas, lastro is
	 * multiplied ('M') or divided (otherwise) by QUANTIDADE, truncated, then multiplied by
	 * camadas: 'M', lastro 10, quantity 2, camadas 5 gives 100; dividing by 4 gives 2.5, truncated
	 * to 2, so 10. Otherwise the product's own figure is returned.
	 */
	public int buscaLastroCamada(DynamicVO prodVO, String codVol, String controle) throws Exception {
		int result = (prodVO.asInt("LASTRO") * prodVO.asInt("CAMADAS"));
		if (!codVol.equals(prodVO.asString("CODVOL"))) {
			DynamicVO voaVO = null;
			try {
				voaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo",
						new Object[] { prodVO.asBigDecimal("CODPROD"), codVol, ComercialUtils.trimControleEstoque(controle) });
			} catch (ObjectNotFoundException e) {
				try {
					voaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[] { prodVO.asBigDecimal("CODPROD"), codVol, " " });
				} catch (ObjectNotFoundException e1) {
					StringBuilder errorMsg = new StringBuilder("Unidade Alternativa não encontrada.\n");
					errorMsg.append("Produto: ").append(prodVO.asBigDecimal("CODPROD"));
					errorMsg.append("\nVolume: ").append(codVol);
					errorMsg.append("\nControle: ").append(controle).append(" ou sem controle.");

					throw new IllegalStateException(errorMsg.toString());
				}
			}
			if (voaVO.asInt("LASTRO") > 0 && voaVO.asInt("CAMADAS") > 0) {

				int quantidadeInteiraLastro = 0;
				if ("M".equals(voaVO.asString("DIVIDEMULTIPLICA"))) {
					quantidadeInteiraLastro = (int) (voaVO.asInt("LASTRO") * voaVO.asDouble("QUANTIDADE"));
				} else {
					quantidadeInteiraLastro = (int) (voaVO.asInt("LASTRO") / voaVO.asDouble("QUANTIDADE"));
				}
				result = quantidadeInteiraLastro * voaVO.asInt("CAMADAS");
			}
		}
		return result;
	}

	/**
	 * Lists the product's units other than the standard one, in the helper's order; a null list
	 * gives an empty result. With proibirUnMenorPadrao the scan stops at the standard unit, so for
	 * units A, P (standard), B the result is [A]; without it, [A, B].
	 */
	private List<String> buscaUnidadesAlternativas(DynamicVO prodVO, String controle, boolean proibirUnMenorPadrao) throws Exception {
		List<String> unidades = WmsHelper.buscaUnidadesVolume(prodVO, false, false);
		List<String> unidadesAlternativas = new ArrayList<String>();

		if (unidades == null)
			return unidadesAlternativas;

		Iterator<String> iterator = unidades.iterator();
		String codVol;
		while (iterator.hasNext()) {
			codVol = iterator.next();
			if (!codVol.equals(prodVO.asString("CODVOL"))) {
				unidadesAlternativas.add(codVol);
			}
			if (proibirUnMenorPadrao && codVol.equals(prodVO.asString("CODVOL"))) {
				break;
			}
		}
		return unidadesAlternativas;
	}

	/**
	 * Picking without an alternative unit to round availability to.
	 */
	public double armazenaPicking(Algoritmo algoritmo, double qtdTotalArmazenarUNPad, String controle, BigDecimal codLocal, DynamicVO prodVO, String codVolDoca,
			Timestamp dtValDoca, boolean extrapolarLimitesPicking) throws Exception {
		return armazenaPicking(algoritmo, qtdTotalArmazenarUNPad, controle, codLocal, prodVO, codVolDoca, dtValDoca, extrapolarLimitesPicking, null);
	}

	/**
	 * Picking strategy: fills picking addresses from the picking query up to their available
	 * quantity. A dock validity date on or before today, stock with an earlier date elsewhere, or
	 * identified pallets at the dock return the full quantity unplaced. With
	 * extrapolarLimitesPicking the availability and occupancy checks are skipped and the first
	 * accepted address takes the whole remainder; if the query returns no row, 0 is returned in
	 * that mode.
	 */
	public double armazenaPicking(Algoritmo algoritmo, double qtdTotalArmazenarUNPad, String controle, BigDecimal codLocal, DynamicVO prodVO, String codVolDoca,
			Timestamp dtValDoca, boolean extrapolarLimitesPicking, WmsHelper.UnidadeAlternativaInfo unAlternativaInfo) throws Exception {

		this.algoritmo = algoritmo;
		if (dtValDoca != null) { // Validar endereçamento de itens com data de validade
			if (dtValDoca.getTime() <= (TimeUtils.getToday())) { // Se data de validade vencida, não envia para picking
				return qtdTotalArmazenarUNPad;
			} else if (this.temDataValidadeMenorOutroEndereco(prodVO, dtValDoca, jdbc)) { // valida se há produto com validade menor em outros endereços
				return qtdTotalArmazenarUNPad;
			}
		}

		// Produtos com paletes identificados na doca não são armazenados no picking
		if (temPaletesIdentificados(prodVO, getControle(controle), codVolDoca)) {
			return qtdTotalArmazenarUNPad;
		}

		if (sqlArmazenaPicking == null) {
			sqlArmazenaPicking = new NativeSql(jdbc);
			sqlArmazenaPicking.setReuseStatements(true);
			sqlArmazenaPicking.loadSql(LoaderSql.class, "queArmazenaPicking.sql");
			if (empresaPossuiEndWms) {
				sqlArmazenaPicking.removeSQLComment("$EMP_END$");
			}
		}

		controle = getControle(controle);
		codLocal = BigDecimalUtil.getValueOrZero(codLocal);
		sqlArmazenaPicking.setNamedParameter("CODPROD", prodVO.asBigDecimal("CODPROD"));
		if ("L".equals(prodVO.asString("TIPCONTEST"))) {
			sqlArmazenaPicking.setNamedParameter("CONTROLE", "[TODOS]");
		} else {
			sqlArmazenaPicking.setNamedParameter("CONTROLE", controle);
		}
		sqlArmazenaPicking.setNamedParameter("CODLOCAL", codLocal);
		// The new-product address parameter is read on every call, not at construction.
		sqlArmazenaPicking.setNamedParameter("CODENDPRODNOVO", MGECoreParameter.getParameterAsInt("wms.endereco.produto.novo"));
		if (empresaPossuiEndWms) {
			sqlArmazenaPicking.setNamedParameter("CODEMP", codEmp);
		}

		ResultSet rset = sqlArmazenaPicking.executeQuery();

		double qtdJaArmazenadoUNPad = 0;

		// Absent gives 0, which disables the occupancy check. Example: 90 stocked of a 100 maximum
		// is 90%, above a limit of 80, so the address is skipped.
		double percMaxOcupacao = algoritmo.getParamAsDouble("perc.max.ocupacao");
		if (rset.next()) {
			do {
				double qtdDispUNPad = rset.getDouble("QTDDISPVOLPAD");

				// When an alternative unit other than the standard one is given, availability is
				// rounded down to whole units of it.
				if (unAlternativaInfo != null && qtdDispUNPad > 0 && !unAlternativaInfo.getCodVol().equals(prodVO.asString("CODVOL"))) {
					qtdDispUNPad = converteQuantidadeUnidadeFechada(unAlternativaInfo, qtdDispUNPad);
				}

				// Sem extrapolar os limites, ignora pickings sem disponibilidade
				if (!extrapolarLimitesPicking) {
					if (qtdDispUNPad <= 0) {
						continue;
					}
				}

				double estoqueUNPad = rset.getDouble("ESTOQUEVOLPAD");
				double estoqueMaxUNPad = rset.getDouble("ESTMAXVOLPAD");

				if (!extrapolarLimitesPicking && percMaxOcupacao > 0 && ((estoqueUNPad / estoqueMaxUNPad) * 100) > percMaxOcupacao) {
					continue;
				}

				// Verifica se há endereços disponíveis para seguir com a arrumação.
				if (!getWmsHelper().validaDisponibilidadeEnderecosMovimentacaoVertical(recVO.asBigDecimal("CODENDDOCA"), rset.getBigDecimal("CODEND"),
						prodVO.asBigDecimal("CODPROD"), codEmp, jdbc)) {
					continue;
				}

				// The destination unit is the picking address's own unit.
				qtdJaArmazenadoUNPad = armazenarQuantidade(new ConfigArmazenagemParameter(rset.getBigDecimal("CODEND"), codVolDoca, rset.getString("CODVOL"),
						qtdTotalArmazenarUNPad, qtdJaArmazenadoUNPad, qtdDispUNPad, prodVO, controle, codLocal, null, true), extrapolarLimitesPicking);
			} while ((qtdTotalArmazenarUNPad - qtdJaArmazenadoUNPad) > 0 && rset.next());
		} else {
			if (extrapolarLimitesPicking) {
				qtdTotalArmazenarUNPad = 0;
			}
		}

		rset.close();
		return (qtdTotalArmazenarUNPad - qtdJaArmazenadoUNPad);
	}

	/**
	 * True when the loaded query returns any row for the product, the garantia address and the
	 * dock validity date; the jdbc argument is used only when the statement is first built.
	 */
	private boolean temDataValidadeMenorOutroEndereco(DynamicVO prodVO, Timestamp dtValDoca, JdbcWrapper jdbc) throws Exception {
		if (sqlTemDataValidadeMenor == null) {
			sqlTemDataValidadeMenor = new NativeSql(jdbc);
			sqlTemDataValidadeMenor.setReuseStatements(true);
			sqlTemDataValidadeMenor.loadSql(LoaderSql.class, "queTemProdutoOutrosEnderecosNaoPicking.sql");
		}
		NativeSql sql = sqlTemDataValidadeMenor;
		sql.setNamedParameter("CODPROD", prodVO.asBigDecimal("CODPROD"));
		sql.setNamedParameter("CODENDGARANTIA", this.paramCodEndGarantia);
		sql.setNamedParameter("DTVALDOCA", dtValDoca);
		ResultSet rset = sql.executeQuery();
		boolean temProdutoOutrosEnderecosNaoPicking = false;
		if (rset.next()) {
			temProdutoOutrosEnderecosNaoPicking = true;
		}
		rset.close();
		return temProdutoOutrosEnderecosNaoPicking;
	}

	/**
	 * Defaults: no extrapolation and no any-product flag.
	 */
	private double armazenarQuantidade(ConfigArmazenagemParameter configArmazenagem) throws Exception {
		return armazenarQuantidade(configArmazenagem, false);
	}

	private double armazenarQuantidade(ConfigArmazenagemParameter configArmazenagem, boolean extrapolarLimitesPicking) throws Exception {
		return armazenarQuantidade(configArmazenagem, extrapolarLimitesPicking, false);
	}

	/**
	 * Places at one destination: takes the whole remainder when extrapolating or when it fits the
	 * availability, otherwise the availability. Fractional destination amounts are truncated and
	 * the standard amount recomputed, except that with suavetex and fragmented stock allowed
	 * fractions stay. A fractional origin amount without fragmented stock cancels the move.
	 * Products with ARMAZELOTE other than 'N' are placed only when one address takes the entire
	 * remainder. Returns the updated running total.
	 */
	private double armazenarQuantidade(ConfigArmazenagemParameter configArmazenagem, boolean extrapolarLimitesPicking, boolean permiteQualquerProduto)
			throws Exception {
		double qtdJaArmazenadoUNPad = configArmazenagem.qtdJaArmazenadoUNPad;
		// The subtraction is done in BigDecimal with the helper's math context rather than in
		// double.
		double faltaArmazenarUNPad = (BigDecimalUtil.valueOf(configArmazenagem.qtdTotalArmazenarUNPad)
				.subtract(BigDecimalUtil.valueOf((qtdJaArmazenadoUNPad)), BigDecimalUtil.MATH_CTX)).doubleValue();
		double qtdTarefaUNOrig = 0.0;
		double qtdTarefaUNPad = 0.0;
		boolean origemEhPadrao = configArmazenagem.prodVO.asString("CODVOL").equals(configArmazenagem.codvolOrig);
		boolean destinoEhPadrao = configArmazenagem.prodVO.asString("CODVOL").equals(configArmazenagem.codVolDestino);

		if (extrapolarLimitesPicking || configArmazenagem.qtdDispUNPad >= faltaArmazenarUNPad) {
			qtdTarefaUNPad = faltaArmazenarUNPad;
		} else {
			qtdTarefaUNPad = configArmazenagem.qtdDispUNPad;
		}

		double qtdTarefaUNDest = 0.0;
		// Example: 30 left and 20 available; if 20 converts to 3.33 of the destination unit it
		// becomes 3, and the standard amount is recomputed from those 3, giving 18 when that unit
		// holds 6.
		if (!destinoEhPadrao) {
			qtdTarefaUNDest = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(configArmazenagem.prodVO, BigDecimal.valueOf(qtdTarefaUNPad),
					configArmazenagem.controle, configArmazenagem.prodVO.asString("CODVOL"), configArmazenagem.codVolDestino).doubleValue();
			if (suavetexWms) {
				if (permiteEstoqueFragmentado || (qtdTarefaUNDest == (int) qtdTarefaUNDest)) {
				} else {
					qtdTarefaUNDest = (int) qtdTarefaUNDest;
					qtdTarefaUNPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(configArmazenagem.prodVO, BigDecimal.valueOf(qtdTarefaUNDest),
							configArmazenagem.controle, configArmazenagem.codVolDestino, configArmazenagem.prodVO.asString("CODVOL")).doubleValue();
				}
			} else {
				if (qtdTarefaUNDest == (int) qtdTarefaUNDest) {
				} else {
					qtdTarefaUNDest = (int) qtdTarefaUNDest;
					qtdTarefaUNPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(configArmazenagem.prodVO, BigDecimal.valueOf(qtdTarefaUNDest),
							configArmazenagem.controle, configArmazenagem.codVolDestino, configArmazenagem.prodVO.asString("CODVOL")).doubleValue();
				}
			}
		} else {
			qtdTarefaUNDest = qtdTarefaUNPad;
		}

		if (!origemEhPadrao) {
			qtdTarefaUNOrig = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(configArmazenagem.prodVO, BigDecimal.valueOf(qtdTarefaUNPad),
					configArmazenagem.controle, configArmazenagem.prodVO.asString("CODVOL"), configArmazenagem.codvolOrig).doubleValue();
			// The origin amount must be whole unless fragmented stock is allowed; otherwise the
			// destination amount is zeroed and nothing is recorded.
			if (permiteEstoqueFragmentado || (qtdTarefaUNOrig == (int) qtdTarefaUNOrig)) {
			} else {
				qtdTarefaUNDest = 0;
			}
		} else {
			qtdTarefaUNOrig = qtdTarefaUNPad;
		}

		// With 18 of 30 in the example, an ARMAZELOTE 'N' product records the 18, while any other
		// value records nothing here.
		if (qtdTarefaUNDest > 0 && ("N".equals(configArmazenagem.prodVO.asString("ARMAZELOTE")) || qtdTarefaUNPad >= faltaArmazenarUNPad)) {
			// Simulations with gravar false still add to the returned total, which is how callers
			// measure a unit's gain.
			if (configArmazenagem.gravar) {
				insereItemTarefa(configArmazenagem.codEndDest, configArmazenagem.prodVO, qtdTarefaUNDest, qtdTarefaUNOrig, configArmazenagem.codVolDestino,
						configArmazenagem.controle, configArmazenagem.codLocal, configArmazenagem.codvolOrig, null);
				registrarTarefa(configArmazenagem.codEndDest, configArmazenagem.prodVO, qtdTarefaUNDest, qtdTarefaUNOrig, configArmazenagem.codVolDestino,
						configArmazenagem.codvolOrig, configArmazenagem.controle, null, configArmazenagem.codLocal, false, algoritmo.getNome(),
						configArmazenagem.dtValDoca, false, permiteQualquerProduto);
			}

			qtdJaArmazenadoUNPad = BigDecimalUtil.valueOf(qtdJaArmazenadoUNPad)
					.add(BigDecimalUtil.valueOf(qtdTarefaUNPad), BigDecimalUtil.MATH_CTX).doubleValue();
		}

		return qtdJaArmazenadoUNPad;
	}

	/**
	 * Overload with ehPerda false.
	 */
	public void registrarTarefa(BigDecimal codEndDestino, DynamicVO prodVO, double qtdDest, double qtdOrig, String codVolDestino, String codVolOrig,
			String controle, BigDecimal idPalet, BigDecimal codLocal, boolean ehAvaria, String nomeAlgoritmo, Timestamp dtValDoca) throws Exception {
		registrarTarefa(codEndDestino, prodVO, qtdDest, qtdOrig, codVolDestino, codVolOrig, controle, idPalet, codLocal, ehAvaria, nomeAlgoritmo, dtValDoca,
				false);
	}

	/**
	 * Overload with permiteQualquerProduto false.
	 */
	public void registrarTarefa(BigDecimal codEndDestino, DynamicVO prodVO, double qtdDest, double qtdOrig, String codVolDestino, String codVolOrig,
			String controle, BigDecimal idPalet, BigDecimal codLocal, boolean ehAvaria, String nomeAlgoritmo, Timestamp dtValDoca, boolean ehPerda)
			throws Exception {
		registrarTarefa(codEndDestino, prodVO, qtdDest, qtdOrig, codVolDestino, codVolOrig, controle, idPalet, codLocal, ehAvaria, nomeAlgoritmo, dtValDoca, ehPerda,
				false);
	}

	/**
	 * Appends a planned move from the dock to the destination with both address descriptions and
	 * the origin quantity also in standard units; only the in-memory list changes, the persisted
	 * item comes from insereItemTarefa.
	 */
	public void registrarTarefa(BigDecimal codEndDestino, DynamicVO prodVO, double qtdDest, double qtdOrig, String codVolDestino, String codVolOrig,
			String controle, BigDecimal idPalet, BigDecimal codLocal, boolean ehAvaria, String nomeAlgoritmo, Timestamp dtValDoca, boolean ehPerda,
			boolean permiteQualquerProduto) throws Exception {
		double qtdOrigUNPad = qtdOrig;
		String descrEndOrig = buscarDescricaoEndereco(recVO.asBigDecimal("CODENDDOCA"));
		String descrEndDest = buscarDescricaoEndereco(codEndDestino);
		if (!prodVO.asString("CODVOL").equals(codVolOrig)) {
			qtdOrigUNPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(qtdOrig), controle, codVolOrig,
					prodVO.asString("CODVOL")).doubleValue();
		}
		TarefaArmazenagem tarefaArmazenagem = new TarefaArmazenagem(recVO.asBigDecimal("CODENDDOCA"), codEndDestino, qtdOrig, qtdDest, qtdOrigUNPad, codVolOrig,
				codVolDestino, prodVO, codEmp, idPalet, codLocal, controle, descrEndOrig, descrEndDest, nomeAlgoritmo, dtValDoca, ehAvaria, ehPerda);
		tarefaArmazenagem.setPermiteQualquerProduto(permiteQualquerProduto);
		tarefasArmazenagem.add(tarefaArmazenagem);
	}

	/**
	 * Description of the address, or null when it does not exist.
	 */
	private String buscarDescricaoEndereco(BigDecimal codEnd) throws Exception {
		if (sqlBuscarDescricaoEnderecoes == null) {
			sqlBuscarDescricaoEnderecoes = new NativeSql(jdbc);
			sqlBuscarDescricaoEnderecoes.setReuseStatements(true);
			sqlBuscarDescricaoEnderecoes.appendSql(" SELECT DESCREND ");
			sqlBuscarDescricaoEnderecoes.appendSql("\tFROM TGWEND ");
			sqlBuscarDescricaoEnderecoes.appendSql(" WHERE ");
			sqlBuscarDescricaoEnderecoes.appendSql(" \tCODEND = :CODEND");
		}
		sqlBuscarDescricaoEnderecoes.setNamedParameter("CODEND", codEnd);
		ResultSet rset = sqlBuscarDescricaoEnderecoes.executeQuery();
		String descrEnd = null;
		if (rset.next()) {
			descrEnd = rset.getString("DESCREND");
		}
		rset.close();
		return descrEnd;
	}

	/**
	 * Records a finished item (status 'F') with execution start and end set to now and the current
	 * user as executor; unlike insereItemTarefa it leaves pending stock unchanged and does not
	 * round quantities. The header is created first if needed.
	 */
	public void insereItemTarefaPerda(BigDecimal codEndDestino, DynamicVO prodVO, double qtdTarefaDest, double qtdTarefaOrig, String codVolDestino,
			String controle, BigDecimal codLocal, String codVolOrig, BigDecimal idPalete) throws Exception {
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		if (wmsHelper == null) {
			wmsHelper = new WmsHelper(codUsuLogado);
		}
		this.iniciaCabecalhoTarefa();

		ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
		itemTarVO.setNUTAREFA(nuTarefa);
		itemTarVO.setCODENDORIGEM(recVO.asBigDecimal("CODENDDOCA"));
		itemTarVO.setCODENDDESTINO(codEndDestino);
		itemTarVO.setCODPROD(prodVO.asBigDecimal("CODPROD"));
		itemTarVO.setQTDORIG(BigDecimal.valueOf(qtdTarefaOrig));
		itemTarVO.setCODVOLORIG(codVolOrig);
		itemTarVO.setQTDDEST(BigDecimal.valueOf(qtdTarefaDest));
		itemTarVO.setCODVOLDEST(codVolDestino);
		itemTarVO.setSITUACAO("F");
		itemTarVO.setCODEMP(codEmp);
		itemTarVO.setCODLOCAL(codLocal);
		itemTarVO.setCONTROLE(controle);
		if (idPalete != null) {
			itemTarVO.setIDPALETE(idPalete);
		}

		itemTarVO.setCODUSUEXEC(codUsuLogado);
		Timestamp now = TimeUtils.getNow();
		itemTarVO.setDHINICIALEXEC(now);
		itemTarVO.setDHFINALEXEC(now);

		dwfEntityFacade.createEntity("ItemTarefa", itemTarVO);

	}

	/**
	 * Creates an open item (status 'A') under the task header and books its effect on stock: a
	 * pending exit at the dock in the origin unit and in standard units, then a pending entry at
	 * the destination in the destination unit with the same standard amount, then a vertical
	 * movement for the item.
	 */
	public void insereItemTarefa(BigDecimal codEndDestino, DynamicVO prodVO, double qtdTarefaDest, double qtdTarefaOrig, String codVolDestino, String controle,
			BigDecimal codLocal, String codVolOrig, BigDecimal idPalete) throws Exception {
		if (wmsHelper == null) {
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			wmsHelper = new WmsHelper(codUsuLogado);
		}
		this.iniciaCabecalhoTarefa();

		BigDecimal codProd = prodVO.asBigDecimal("CODPROD");

		// Quantities are rounded half up to 4 decimals, e.g. 1.23456 becomes 1.2346; the same
		// rounded origin value feeds the item and both stock updates.
		BigDecimal quantidadeTarefaOrig = BigDecimal.valueOf(qtdTarefaOrig).setScale(4, RoundingMode.HALF_UP);
		BigDecimal quantidadeTarefaDest = BigDecimal.valueOf(qtdTarefaDest).setScale(4, RoundingMode.HALF_UP);

		WmsHelper.AtualizadorEstoque atualizadorEstoque = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();

		ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
		itemTarVO.setNUTAREFA(nuTarefa);
		itemTarVO.setCODENDORIGEM(recVO.asBigDecimal("CODENDDOCA"));
		itemTarVO.setCODENDDESTINO(codEndDestino);
		itemTarVO.setCODPROD(codProd);
		itemTarVO.setQTDORIG(quantidadeTarefaOrig);
		itemTarVO.setCODVOLORIG(codVolOrig);
		itemTarVO.setQTDDEST(quantidadeTarefaDest);
		itemTarVO.setCODVOLDEST(codVolDestino);
		itemTarVO.setSITUACAO("A");
		itemTarVO.setCODEMP(codEmp);
		itemTarVO.setCODLOCAL(codLocal);
		itemTarVO.setCONTROLE(controle);

		atualizadorEstoque.reset();
		atualizadorEstoque.setPK(codEmp, codLocal, controle, recVO.asBigDecimal("CODENDDOCA"), prodVO.asBigDecimal("CODPROD"), codVolOrig);
		atualizadorEstoque.setSaiPend(quantidadeTarefaOrig);

		BigDecimal qtdTarefaUNPad = quantidadeTarefaOrig;
		if (!prodVO.asString("CODVOL").equals(codVolOrig)) {
			qtdTarefaUNPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, quantidadeTarefaOrig, controle, codVolOrig,
					prodVO.asString("CODVOL"));
		}
		atualizadorEstoque.setSaiPendVolPad(qtdTarefaUNPad);

		if (idPalete != null) {
			itemTarVO.setIDPALETE(idPalete);
		}
		dwfEntityFacade.createEntity("ItemTarefa", itemTarVO);

		atualizadorEstoque.adicionarEstoque();

		atualizadorEstoque.reset();
		atualizadorEstoque.setCodEnd(codEndDestino);
		atualizadorEstoque.setCodVol(codVolDestino);
		atualizadorEstoque.setEntPend(quantidadeTarefaDest);
		atualizadorEstoque.setEntPendVolPad(qtdTarefaUNPad);
		atualizadorEstoque.adicionarEstoque();

		// Drops cached address stock so later EstoqueEndereco lookups in this run, such as
		// buscarEstoqueEndereco, reload the changed counts.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");

		wmsHelper.insereMovimentacaoVertical(itemTarVO);
	}

	/**
	 * True when the address has an active unit restriction whose start is today or earlier and
	 * whose end is empty or not yet past.
	 */
	private boolean existeRestricaoUnidadeEndereco(BigDecimal codEnd) throws Exception {
		if (sqlTemUnidadeEndereco == null) {
			sqlTemUnidadeEndereco = new NativeSql(jdbc);
			sqlTemUnidadeEndereco.setReuseStatements(true);
			sqlTemUnidadeEndereco.appendSql(
					"SELECT 1 FROM TGWEXU WHERE CODEND = :CODEND AND ATIVO = 'S' AND DTINICIO <= dbDate() AND (DTFIM IS NULL OR DTFIM >= dbDate())");
		}
		sqlTemUnidadeEndereco.setNamedParameter("CODEND", codEnd);
		ResultSet rset = sqlTemUnidadeEndereco.executeQuery();
		boolean result = rset.next();
		rset.close();
		return result;
	}

	/**
	 * Rounds availability down to a whole number of the alternative unit. "D": 7 x 0.5 = 3.5 gives
	 * 3, divided by 0.5 = 6. Otherwise, with 12: 30 / 12 = 2.5 gives 2, times 12 = 24.
	 */
	private double converteQuantidadeUnidadeFechada(WmsHelper.UnidadeAlternativaInfo unAltInfo, double qtdDispUNPad) {
		double novaQtdDispUNPad = 0.0;
		// A quantity of zero makes divide throw ArithmeticException.
		if ("D".equals(unAltInfo.getDivideMultiplica())) {
			novaQtdDispUNPad = BigDecimal.valueOf(qtdDispUNPad).multiply(unAltInfo.getQtd()).setScale(0, BigDecimal.ROUND_FLOOR)
					.divide(unAltInfo.getQtd(), BigDecimalUtil.MATH_CTX).doubleValue();
		} else {
			novaQtdDispUNPad = BigDecimal.valueOf(qtdDispUNPad).divide(unAltInfo.getQtd(), BigDecimalUtil.MATH_CTX).setScale(0, BigDecimal.ROUND_FLOOR)
					.multiply(unAltInfo.getQtd()).doubleValue();
		}
		return novaQtdDispUNPad;
	}

	/**
	 * Units allowed at the address for this product and control as of today, in the order the
	 * query returns them.
	 */
	private List<String> buscaUnidadesEnderecoProduto(BigDecimal codEnd, BigDecimal codProd, String controle) throws Exception {
		if (sqlUnidadeEnderecoProd == null) {
			sqlUnidadeEnderecoProd = new NativeSql(jdbc);
			sqlUnidadeEnderecoProd.setReuseStatements(true);
			sqlUnidadeEnderecoProd.loadSql(LoaderSql.class, "queUnidadesEnderProdutos.sql");
		}
		Timestamp hoje = new Timestamp(TimeUtils.getToday());

		sqlUnidadeEnderecoProd.setNamedParameter("CODEND", codEnd);
		sqlUnidadeEnderecoProd.setNamedParameter("CODPROD", codProd);
		sqlUnidadeEnderecoProd.setNamedParameter("CONTROLE", controle);
		sqlUnidadeEnderecoProd.setNamedParameter("HOJE", hoje);
		ResultSet rset = sqlUnidadeEnderecoProd.executeQuery();
		List<String> result = new ArrayList<String>();
		while (rset.next()) {
			result.add(rset.getString("CODVOL"));
		}
		rset.close();
		return result;
	}
}
