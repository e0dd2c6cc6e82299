/*
 * Builds volume labels for shipping from database rows and groups them by printer, label model and
 * checking user. It then either renders every group into one merged PDF for preview, or sends each
 * group to its printer and records the print time. buscaDadosEtiquetas produces the grouped map
 * that both public entry points consume. getConteudoEtiquetas fills the Jasper report for one
 * group, and mergePdf joins the preview outputs. The printing path takes a transaction lock first
 * and stamps DHIMPRESSAO only for groups whose print call returned true. The modoJob flag decides
 * whether rows lacking a model or printer are skipped or abort the run.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportException;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class ImpressaoEtiquetaHelper {
	
	public static final String PATH_TEMPLATE = "br/com/meldaria/mgewms/model/templates/";
	public static final String MODELO_ETIQUETA_JRXML = "modeloEtiquetaVolume.jrxml";
	public static final String CHAVE_NOME_IMPRESSORA_ETIQVOL = "IMPRESSORAETIQVOL";
	/**
	 * Prefix of the print job key; getPrintInfo appends a dot and a generated id to it.
	 */
	private static final String CHAVE_IMPRESSAO = "key.etiq.vol";
	
	/**
	 * Leaves dwfEntityFacade and jdbc null; it is reached only through getNewInstance.
	 */
	private ImpressaoEtiquetaHelper() {
		
	}
	
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbc;
	/**
	 * Defaults to false, so unless setModoJob(true) is called, a row without a label model or
	 * printer raises an exception.
	 */
	private boolean modoJob;
	
	public ImpressaoEtiquetaHelper(EntityFacade dwfEntityFacade, JdbcWrapper jdbc) {
		super();
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;
	}
	
	/**
	 * Renders each group with ehPrevisualizacao set to true, so the bytes come from report.fill,
	 * and concatenates them as PDF pages in map iteration order.
	 */
	public SessionFile gerarPrevisualizacaoEtiquetas(Collection<BigDecimal> idEtiquetas) throws Exception {
		Map<ModeloImpressoraInfo, Collection<Map<String, Object>>> mapDadosEtiquetas = buscaDadosEtiquetas(idEtiquetas);

		List<InputStream> listInputStream = new ArrayList<>();
		for (Map.Entry<ModeloImpressoraInfo, Collection<Map<String, Object>>> entry : mapDadosEtiquetas.entrySet()) {
			ModeloImpressoraInfo modeloImpInfo = entry.getKey();
			
			byte[] conteudoExportado = getConteudoEtiquetas(modeloImpInfo, entry.getValue(), true);
			
			listInputStream.add(new ByteArrayInputStream(conteudoExportado));
		}
		
		byte[] conteudoExportado = mergePdf(listInputStream);
		return SessionFile.createSessionFile ("etiqueta_volume.pdf", "application/pdf", conteudoExportado);
	}
	
	/**
	 * Takes the lock before reading the label data, so concurrent print runs wait on the same
	 * resource name. Returns the number of labels whose group printed successfully, not the number
	 * of groups.
	 */
	public int imprimirEtiquetas(Collection<BigDecimal> idEtiquetas) throws Exception {
		lockResource();
		
		Map<ModeloImpressoraInfo, Collection<Map<String, Object>>> mapDadosEtiquetas = buscaDadosEtiquetas(idEtiquetas);
		
		int quantidadeEtiquetas = 0;
		for (Map.Entry<ModeloImpressoraInfo, Collection<Map<String, Object>>> entry : mapDadosEtiquetas.entrySet()) {
			
			ModeloImpressoraInfo modeloImpressaoInfo = entry.getKey();
			Collection<Map<String, Object>> infoColunas = entry.getValue();
			byte[] conteudoExportado = getConteudoEtiquetas(modeloImpressaoInfo, infoColunas, false);
			BigDecimal codUsuario;
			String nomeUsuario;
			// The user is taken from the first label of the group. Groups are keyed by CODUSUCONF,
			// so every row in a group carries the same checking user.
			if (infoColunas != null && !infoColunas.isEmpty()) {
				// A null CODUSUCONF becomes zero here, while the current session user is used only
				// when the group has no rows.
				codUsuario = BigDecimalUtil.getValueOrZero((BigDecimal) (infoColunas.iterator().next().get("CODUSUCONF")));
				nomeUsuario = StringUtils.getNullAsEmpty(infoColunas.iterator().next().get("CONFERENTE"));
			} else {
				codUsuario = AuthenticationInfo.getCurrent().getUserID();
				nomeUsuario = AuthenticationInfo.getCurrent().getName();
			}
			boolean imprimiu = imprimir(getPrintInfo(modeloImpressaoInfo, conteudoExportado, codUsuario, nomeUsuario));
			
			// A failed print leaves DHIMPRESSAO untouched for that group, so its labels still look
			// unprinted while other groups are counted.
			if (imprimiu) {
				quantidadeEtiquetas += atualizarDataImpressao(infoColunas);
			}
		}
		
		return quantidadeEtiquetas;
	}
	
	/**
	 * Both paths pass the JDBC connection as REPORT_CONNECTION for queries inside the report.
	 * Preview returns the output of fill, which mergePdf reads as PDF. Printing builds a
	 * JasperPrint and converts it to bytes through PrintConversionService.
	 */
	protected byte[] getConteudoEtiquetas(ModeloImpressoraInfo modeloImpressaoInfo, Collection<Map<String, Object>> infoColunas, boolean ehPrevisualizacao) throws ReportException {
		JRMapCollectionDataSource jrDs = new JRMapCollectionDataSource(infoColunas);
		Report report = ReportManager.getInstance().getReport(modeloImpressaoInfo.modeloEtiqueta, dwfEntityFacade);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("REPORT_CONNECTION", jdbc.getConnection());
		
		byte[] retorno;
		if (ehPrevisualizacao) {
			retorno = report.fill(params, jdbc.getConnection(), jrDs);
		} else {
			retorno = PrintConversionService.getInstance().convert(report.buildJasperPrint(params, jrDs), byte[].class);
		}
		return retorno;
	}

	/**
	 * Always returns true; a lock failure surfaces as a PersistenceException instead.
	 */
	protected boolean lockResource() throws PersistenceException {
		TXLock.getSingleton().lockResource("impressao.etiquetas.volume.wms");
		return true;
	}
	
	protected boolean imprimir(PrintInfo printInfo) {
		return PrintManager.getInstance().print(printInfo);
	}
	
	protected PrintInfo getPrintInfo(ModeloImpressoraInfo modeloImpressaoInfo, byte[] conteudoExportado, BigDecimal codUsuario, String nomeUsuario) {
		// One copy, Jasper content, DocType.OUTRO, and a key such as "key.etiq.vol." followed by a
		// fresh UIDGenerator id, so each group's job gets its own key.
		return new PrintInfo(conteudoExportado,
                DocTaste.JASPER, DocType.OUTRO, modeloImpressaoInfo.nomeImpressora,
                "Impressão etiqueta de volume ", 1,
                codUsuario, nomeUsuario, null, CHAVE_IMPRESSAO + "." + UIDGenerator.getNextID());
	}
	
	/**
	 * Loads each RegistroEtiquetaVolume by IDREV, which was stored as a String in the label map
	 * and is converted back to BigDecimal, then writes the current time to DHIMPRESSAO through the
	 * entity. The return is the collection size, e.g. 3 labels gives 3.
	 */
	protected int atualizarDataImpressao(Collection<Map<String, Object>> colunas) throws Exception {
        for (Map<String, Object> mapEtiqueta : colunas) {
            PersistentLocalEntity persistentEntity = this.dwfEntityFacade.findEntityByPrimaryKey("RegistroEtiquetaVolume", BigDecimalUtil.valueOf((String) mapEtiqueta.get("IDREV")));
            DynamicVO etiquetaVO = (DynamicVO) persistentEntity.getValueObject();
            etiquetaVO.setProperty("DHIMPRESSAO", TimeUtils.getNow());
            persistentEntity.setValueObject((EntityVO) etiquetaVO);
        }
        return colunas.size();
    }
	
	protected Map<ModeloImpressoraInfo, Collection<Map<String, Object>>> buscaDadosEtiquetas(Collection<BigDecimal> idEtiquetas) throws Exception {
		NativeSql queBuscaDadosEtiquetasDeVolume = new NativeSql(jdbc);
		queBuscaDadosEtiquetasDeVolume.loadSql(LoaderSql.class, "ImpressaoEtiquetaHelper_buscaDadosEtiquetasDeVolume.sql");
		StringUtils.replaceString("/*IN_REV.IDREV*/", SQLUtils.buildINClauseByValues("REV.IDREV", idEtiquetas), queBuscaDadosEtiquetasDeVolume.getSqlBuf(), true);
		Map<ModeloImpressoraInfo, Collection<Map<String, Object>>> mapDadosEtiquetas = new HashMap<>();
		
		ResultSet rs = null;
		try {
			rs = queBuscaDadosEtiquetasDeVolume.executeQuery();
			
			while (rs.next()) {
				BigDecimal modeloEtiquetaVolume = rs.getBigDecimal("MODETQVOL");
				String impressoraEtiqueta = rs.getString("IMPRESSORAETQVOL");
				
				// In job mode the row is silently dropped. Otherwise the whole call aborts with
				// the company code, and no label is printed, because data is collected before any
				// printing.
				if (modeloEtiquetaVolume == null) {
					if (modoJob) {
						continue;
					} else {
						throw new Exception("Modelo de etiqueta de volume não encontrato para a empresa " + rs.getInt("CODEMP"));
					}
				}
				
				// An empty printer name counts as missing, the same as null.
				if (StringUtils.getEmptyAsNull(impressoraEtiqueta) == null) {
					if (modoJob) {
						continue;
					} else {
						throw new Exception("Impressora para impressão de etiquetas não configurada para a empresa " + rs.getInt("CODEMP"));
					}
				}
				
				Map<String, Object> etiqueta = new HashMap<>();
				etiqueta.put("EMPRESA", rs.getString("RAZAOSOCIAL"));
				etiqueta.put("CODEMP", rs.getBigDecimal("CODEMP"));
				etiqueta.put("ORDEMCARGA", rs.getBigDecimal("ORDEMCARGA"));
				etiqueta.put("NUMPEDIDO", rs.getBigDecimal("NUMNOTA"));
				etiqueta.put("PARCEIRO", rs.getString("NOMEPARC"));
				etiqueta.put("CODPARC", rs.getBigDecimal("CODPARC"));
				etiqueta.put("IDREV", rs.getString("IDREV"));
				etiqueta.put("AREASEP", rs.getString("NOMEAREASEP"));
				etiqueta.put("VOLUME", rs.getBigDecimal("SEQETIQUETA"));
				etiqueta.put("CONFERENTE", rs.getString("NOMEUSU"));
				etiqueta.put("DOCA", rs.getString("DESCRICAO"));
				etiqueta.put("TRANSPORTADORA", rs.getString("TRANSPORTADORA"));
				etiqueta.put("CODUSUCONF", rs.getBigDecimal("CODUSUCONF"));
				
				// Lays the address out on three lines, e.g. "Rua A, 10", then "Centro", then
				// "Recife-PE".
				StringBuffer endereco = new StringBuffer(rs.getString("NOMEEND")).append(", ").append(rs.getString("NUMEND"))
						.append("\n").append(rs.getString("NOMEBAI")).append("\n").append(rs.getString("NOMECID")).append("-").append(rs.getString("UF"));
				
				etiqueta.put("ENDERECOPARCEIRO", endereco.toString());
				
				// Rows with equal printer, model and checking user land in the same list and are
				// printed as one job.
				ModeloImpressoraInfo modeloImpressoraInfo = new ModeloImpressoraInfo(impressoraEtiqueta, modeloEtiquetaVolume, rs.getBigDecimal("CODUSUCONF"));
				if (mapDadosEtiquetas.containsKey(modeloImpressoraInfo)) {
					mapDadosEtiquetas.get(modeloImpressoraInfo).add(etiqueta);
				} else {
					Collection<Map<String, Object>> etiquetas = new ArrayList<>();
					etiquetas.add(etiqueta);
					mapDadosEtiquetas.put(modeloImpressoraInfo, etiquetas);
				}
			}
		} finally {
			// Runs even when a row throws, so the result set and the query resources are released
			// in both the normal and the error path.
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queBuscaDadosEtiquetasDeVolume);
		}
		
		return mapDadosEtiquetas;
	}
	
	/**
	 * Copies every page of every input, in list order, onto a new page of a single output
	 * document. Each page is placed at the origin on a page of the Document's default size.
	 */
	private byte[] mergePdf (List<InputStream> list) throws DocumentException, IOException {
		ByteArrayOutputStream bytesArr = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter pdfWriter = PdfWriter.getInstance(document, bytesArr);
		document.open();
		PdfContentByte pdfContentByte = pdfWriter.getDirectContent();
		
		for (InputStream inputStream : list) {
			PdfReader pdfReader = new PdfReader(inputStream);
			// PdfReader page numbers start at 1, hence the loop bounds.
			for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
				document.newPage();
				
				PdfImportedPage page = pdfWriter.getImportedPage(pdfReader, i);
				pdfContentByte.addTemplate(page, 0, 0);
			}
		}
		// Closing the document flushes the PDF into bytesArr; reading the bytes before this point
		// would give an incomplete file.
		document.close();
		
		return bytesArr.toByteArray();
	}

	public void setModoJob(boolean modoJob) {
		this.modoJob = modoJob;
	}
	
	/**
	 * Key of the grouping map. equals and hashCode cover the three fields and the enclosing
	 * helper, so the HashMap merges rows only when all of these match.
	 */
	protected class ModeloImpressoraInfo {
		private BigDecimal modeloEtiqueta;
		private BigDecimal codUsuario;
		private String nomeImpressora;
		
		public ModeloImpressoraInfo(String nomeImpressora, BigDecimal modeloEtiqueta, BigDecimal codUsuario) {
			this.nomeImpressora = nomeImpressora;
			this.modeloEtiqueta = modeloEtiqueta;
			this.codUsuario = codUsuario;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Including the outer instance means keys created by different helper instances are
			// never equal.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((codUsuario == null) ? 0 : codUsuario.hashCode());
			result = prime * result + ((modeloEtiqueta == null) ? 0 : modeloEtiqueta.hashCode());
			result = prime * result + ((nomeImpressora == null) ? 0 : nomeImpressora.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ModeloImpressoraInfo other = (ModeloImpressoraInfo) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (codUsuario == null) {
				if (other.codUsuario != null)
					return false;
			} else if (!codUsuario.equals(other.codUsuario))
				return false;
			if (modeloEtiqueta == null) {
				if (other.modeloEtiqueta != null)
					return false;
			} else if (!modeloEtiqueta.equals(other.modeloEtiqueta))
				return false;
			if (nomeImpressora == null) {
				if (other.nomeImpressora != null)
					return false;
			} else if (!nomeImpressora.equals(other.nomeImpressora))
				return false;
			return true;
		}

		private ImpressaoEtiquetaHelper getOuterType() {
			return ImpressaoEtiquetaHelper.this;
		}
	}

    /**
     * Returns an instance whose facade and JDBC wrapper are both null.
     */
    protected static ImpressaoEtiquetaHelper getNewInstance() {
        return new ImpressaoEtiquetaHelper();
    }
}
