/*
 * Runs three service operations on a company's occurrence stock addresses: the divergence, damage,
 * loss and surplus addresses configured in EmpresaFinanceiro. retornarEstoque checks a destination
 * and moves stock from a divergence or damage address to it. transfereParaPerda moves the listed
 * damage quantities to the loss address. gerarNotasAjusteOcorrencia reads surplus and loss stock,
 * turns it into purchase and sale adjustment notes, records per-item stock history and updates the
 * occurrence stock. Each public method opens a JapeSession and a JDBC session and registers both
 * in WmsHelper.CacheCenter before calling WmsHelper; its finally block undoes all of this, and any
 * exception marks the container transaction rollback-only.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.mgewms.model.helpper.RecebimentoHelper;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * The only instance state is the container-supplied session context; all request data comes from
 * the ServiceContext body and results are written back into its body element.
 */
public class ConsultaEstoqueOcorrenciaSPBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext; throwsMGEExceptionRollingBack needs it to be
	 * non-null to mark the transaction.
	 */
	private SessionContext context;
	/**
	 * Compared with the TIPOEND column of the occurrence stock query; a row with any other type
	 * aborts note generation.
	 */
	private final static String SOBRA = "SOBRA";
	private final static String PERDA = "PERDA";

	public ConsultaEstoqueOcorrenciaSPBean() {
	}

	/**
	 * Reads the origin key and the destination from attributes of the params element, validates
	 * the move in validarRetorno, then asks WmsHelper to transfer QTDDESTINO units from the origin
	 * address to CODENDDESTINO. No response body is written; success is signalled by returning
	 * without an exception.
	 */
	public void retornarEstoque(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "CODEMP");
			BigDecimal codEndOrigem = XMLUtils.getAttributeAsBigDecimal(params, "CODEND");
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(params, "CODLOCAL");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(params, "CODPROD");
			String controle = XMLUtils.getAttributeAsString(params, "CONTROLE", true);
			String codVolEst = XMLUtils.getAttributeAsString(params, "CODVOLEST");
			BigDecimal codEndDestino = XMLUtils.getAttributeAsBigDecimal(params, "CODENDDESTINO");
			BigDecimal qtdEndDestino = XMLUtils.getAttributeAsBigDecimal(params, "QTDDESTINO");
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					new Object[] { codEmp });
			// Validation runs before anything is written, so a rejected destination leaves stock
			// untouched.
			validarRetorno(codProd, codEndDestino, codEndOrigem, empresaVO, dwfEntityFacade, jdbc);
			// Because validarRetorno only lets divergence or damage origins through, this flag is
			// false for a damage-address origin and true otherwise. For example, with CODENDAVARIA
			// 900 and origin 900, the transfer is made non-atomic.
			boolean atomica = codEndOrigem.longValue() != empresaVO.asLong("CODENDAVARIA");
			// The seventh key part is passed as zero here. The blank CONTROLE is normalised to a
			// single space so it matches the stored key.
			WmsHelper.EstoqueEnderecoPK estEnderecoPK = new WmsHelper.EstoqueEnderecoPK(codEmp, codLocal,
					getControle(controle), codEndOrigem, codProd, codVolEst, BigDecimal.ZERO);
			// WmsHelper obtains the facade and JDBC wrapper from CacheCenter, so both must be
			// registered before the transfer call; the finally block unregisters them again.
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
			WmsHelper.gerarTransferenciaEnderecosEspeciais(estEnderecoPK, qtdEndDestino, codEndDestino,
					AuthenticationInfo.getCurrent().getUserID(), atomica);
		} catch (Exception e) {
			// Marks the transaction rollback-only and rethrows the error as MGEModelException.
			throwsMGEExceptionRollingBack(e);
		} finally {
			WmsHelper.CacheCenter.unregistry();
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Enforces the rules for returning stock, throwing on the first rule broken. The origin must
	 * be the company's divergence or damage address. The destination must not be the divergence,
	 * loss or surplus address. Unless the destination is WMSCODENDGAR, its storage address must be
	 * analytic, active, not blocked and not exclusive to conference. The product's link settings
	 * must allow the destination, and the destination must not belong to any Doca.
	 */
	@SuppressWarnings("unchecked")
	private void validarRetorno(BigDecimal codProd, BigDecimal codEndDestino, BigDecimal codEndOrigem,
			DynamicVO empresaVO, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		// Both checks must fail to reject, so an origin equal to either configured address passes;
		// e.g. origin 500 with CODENDDIVERG 500 is accepted.
		if ((codEndOrigem.longValue() != empresaVO.asLong("CODENDDIVERG"))
				&& (codEndOrigem.longValue() != empresaVO.asLong("CODENDAVARIA"))) {
			throw new Exception("Apenas ocorrências de divergência ou avaria podem retornar ao estoque..");
		}
		if (empresaVO.asLong("CODENDDIVERG") == codEndDestino.longValue()) {
			throw new Exception("Não permitido transferência para endereço de Divergência.");
		}
		if (empresaVO.asLong("CODENDPERDA") == codEndDestino.longValue()) {
			throw new Exception("Não permitido transferência para endereço de Perda.");
		}
		if (empresaVO.asLong("CODENDSOBRA") == codEndDestino.longValue()) {
			throw new Exception("Não permitido transferência para endereço de Sobra.");
		}
		// Only the address-flag checks are skipped for the WMSCODENDGAR destination; the
		// product-link and dock checks below still apply to it.
		if (empresaVO.asLong("WMSCODENDGAR") != codEndDestino.longValue()) {
			DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem",
					new Object[] { codEndDestino });
			// Exact "N"/"S" comparisons mean a null or other flag value does not reject the
			// address.
			if ("N".equals(enderecoVO.asString("ANALITICO"))) {
				throw new Exception("Endereço não é analítico.");
			}
			if ("N".equals(enderecoVO.asString("ATIVO"))) {
				throw new Exception("Endereço não está ativo.");
			}
			if ("S".equals(enderecoVO.asString("BLOQUEADO"))) {
				throw new Exception("Endereço está bloqueado.");
			}
			if ("S".equals(enderecoVO.asString("EXCLCONF"))) {
				throw new Exception("Endereço exclusivo para conferência.");
			}
		}
		RecebimentoHelper recebimentoHelper = new RecebimentoHelper(dwfEntityFacade, jdbc);
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
		// RecebimentoHelper decides from the product record and destination whether this product
		// may be stored there.
		if (!(recebimentoHelper.permiteProdutoVinculado(produtoVO, codEndDestino))) {
			throw new Exception("As configurações de vinculo atuais do produto " + codProd + " não permitem que ele seja armazenado no endereço " + codEndDestino + ".");
		}
		// The finder returns every Doca whose CODEND equals the destination; any match means the
		// destination is a dock address.
		if (!dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("Doca", " this.CODEND = ? ", new Object[] { codEndDestino }))
				.isEmpty()) {
			throw new Exception("Endereço de Doca não pode receber armazenagem.");
		}
	}

	/**
	 * Treats each child of params as one item to move from the damage address to the company loss
	 * address. Before its transfer, each item must have a positive quantity, the company must have
	 * CODENDPERDA greater than zero, the origin must be CODENDAVARIA, and the quantity must not
	 * exceed ESTOQUE at that address. The first item that fails throws and stops the loop, and the
	 * transaction is marked rollback-only.
	 */
	public void transfereParaPerda(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// Registered before the params are read, so WmsHelper finds the facade and connection
			// on every item's transfer.
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// The company code is the lower-case codEmp attribute here, while item fields are read
			// as child element contents.
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");

			// Every child element is processed regardless of its tag name.
			for (Element avariaElem : (java.util.List<Element>) params.getChildren()) {
				BigDecimal codEndOrigem = XMLUtils.getContentChildAsBigDecimal(avariaElem, "CODEND");
				BigDecimal codLocal = XMLUtils.getContentChildAsBigDecimal(avariaElem, "CODLOCAL");
				BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(avariaElem, "CODPROD");
				String codVolEst = XMLUtils.getContentChildAsString(avariaElem, "CODVOL");
				// A missing QTDENVIOPERDA becomes zero, which lands in the "quantity not informed"
				// error branch below.
				BigDecimal qtdDestino = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(avariaElem, "QTDENVIOPERDA"));
				String controle = getControle(XMLUtils.getContentChildAsString(avariaElem, "CONTROLE"));
				BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal(avariaElem, "CODPARC");
				if(qtdDestino.doubleValue() > 0) {
					// The company is looked up again for every item, so each item checks the same
					// loss and damage settings.
					DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
					if (empVO.asLong("CODENDPERDA") > 0L) {
						if (codEndOrigem.longValue() == empVO.asLong("CODENDAVARIA")) {
							// The lookup key includes CODPARC from the request, whereas the
							// transfer key built below passes zero in that position.
							Object[] estoquePK = new Object[] { codEmp, codLocal, controle, codEndOrigem, codProd, codVolEst, codParc };
							DynamicVO estVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstoqueEndereco", estoquePK);
							// Equal quantities pass: with ESTOQUE 5, a request for 5 is
							// transferred and 5.5 is rejected. The comparison is made on double
							// values.
							if(qtdDestino.doubleValue() <= estVO.asDouble("ESTOQUE") ) {
								WmsHelper.EstoqueEnderecoPK estEnderecoPK = new WmsHelper.EstoqueEnderecoPK(codEmp, codLocal, controle, codEndOrigem, codProd, codVolEst, BigDecimal.ZERO);
								// The transfer is always requested with the atomic flag true and
								// goes to the company's CODENDPERDA address.
								WmsHelper.gerarTransferenciaEnderecosEspeciais(estEnderecoPK, qtdDestino, empVO.asBigDecimal("CODENDPERDA"), AuthenticationInfo.getCurrent().getUserID(), true);
							}else {
								throw new Exception("A quantidade informada para o produto " + codProd + " é maior que a quantidade em estoque. Verifique!");
							}
						} else {
							throw new Exception("Apenas endereços de avaria podem ser selecionados para transferência.");
						}
					} else {
						throw new Exception("Empresa " + codEmp + " não possui endereço de perda cadastrado. Verifique!");
					}
				}else {
					throw new Exception("Quantidade não informada para o produto " + codProd +". Favor informar a quantidade para envio!");
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			WmsHelper.CacheCenter.unregistry();
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds stock adjustment notes from surplus and loss addresses. Each params child is looked
	 * up with the occurrence stock query. SOBRA rows go to the entry list with their quantities as
	 * read, and PERDA rows go to the exit list with negated quantities. With gerarCompensacao, the
	 * signed quantities are also summed per product key so surplus and loss of the same product
	 * net out. The lists then become purchase and sale note items, the notes are generated, the
	 * occurrence stock is updated, and the generated notes or a message are written to the
	 * response.
	 */
	public void gerarNotasAjusteOcorrencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		Collection<Object[]> notasGeradas = null;
		CallableStatement cstm = null;
		NativeSql sqlEndEstoqueAjuste = null;
		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// Stored in the Jape session before any note is created, so code running inside this
			// session can see that notes come from occurrence adjustment.
			JapeSession.putProperty("CabecalhoNota.nota.ajuste.ocorrencia", Boolean.TRUE);
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					new Object[] { codEmp });
			// Zero when the company has no WMSLOCALAJEST. This is only rejected after the loop,
			// and only when the com.utiliza.local parameter is on.
			BigDecimal codLocalAjusteEstoque = empresaVO.asBigDecimalOrZero("WMSLOCALAJEST");
			boolean utilizaLocal = MGECoreParameter.getParameterAsBoolean("com.utiliza.local");
			boolean gerarCompensacao = XMLUtils.getAttributeAsBoolean(params, "gerarCompensacao");
			Collection<Map<String, Object>> itensAjusteEstoqueEntrada = new ArrayList<Map<String, Object>>();
			Collection<Map<String, Object>> itensAjusteEstoqueSaida = new ArrayList<Map<String, Object>>();
			Collection<DynamicVO> itensNotaAjusteCompra = new ArrayList<DynamicVO>();
			Collection<DynamicVO> itensNotaAjusteVenda = new ArrayList<DynamicVO>();
			Map<WmsHelper.ProdutoEstoqueAjuste, Map<String, BigDecimal>> mapCompensacao = new HashMap<WmsHelper.ProdutoEstoqueAjuste, Map<String, BigDecimal>>();
			// One statement serves every item: reuse is enabled, all rows are allowed, and the
			// named parameters are overwritten on each pass before the query runs.
			sqlEndEstoqueAjuste = new NativeSql(jdbc);
			sqlEndEstoqueAjuste.loadSql(LoaderSql.class, "queEstoqueEnderecoOcorrencia.sql");
			sqlEndEstoqueAjuste.setReuseStatements(true);
			sqlEndEstoqueAjuste.setMaxRows(-1);
			for (Element estoqueElem : (java.util.List<Element>) params.getChildren()) {
				BigDecimal codEnd = XMLUtils.getContentChildAsBigDecimal(estoqueElem, "CODEND");
				BigDecimal codLocal = XMLUtils.getContentChildAsBigDecimal(estoqueElem, "CODLOCAL");
				BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(estoqueElem, "CODPROD");
				String codVolEst = XMLUtils.getContentChildAsString(estoqueElem, "CODVOLEST");
				String controle = getControle(XMLUtils.getContentChildAsString(estoqueElem, "CONTROLE"));
				sqlEndEstoqueAjuste.setNamedParameter("CODEMP", codEmp);
				sqlEndEstoqueAjuste.setNamedParameter("CODEND", codEnd);
				sqlEndEstoqueAjuste.setNamedParameter("CODLOCAL", codLocal);
				sqlEndEstoqueAjuste.setNamedParameter("CODPROD", codProd);
				sqlEndEstoqueAjuste.setNamedParameter("CONTROLE", controle);
				sqlEndEstoqueAjuste.setNamedParameter("CODVOLEST", codVolEst);
				rs = sqlEndEstoqueAjuste.executeQuery();
				// Only the first row is used; an item with no row is skipped without error and
				// adds nothing to either list.
				if (rs.next()) {
					BigDecimal estoqueVolPad = BigDecimal.ZERO;
					BigDecimal estoque = BigDecimal.ZERO;
					String tipoEndereco = rs.getString("TIPOEND");
					WmsHelper.ProdutoEstoqueAjuste produtoAjuste = new WmsHelper.ProdutoEstoqueAjuste(codEmp, codLocal, codProd, codVolEst, controle);
					if (!(SOBRA.equals(tipoEndereco)) && !(PERDA.equals(tipoEndereco))) {
						throw new Exception("Apenas endereços de Sobra e/ou Perda devem ser selecionados para geração do ajuste.");
					}
					// Sign convention: surplus keeps the read values, loss is negated. For
					// example, a PERDA row with ESTOQUE 3 is stored as -3.
					if ((SOBRA.equals(tipoEndereco))) {
						estoqueVolPad = rs.getBigDecimal("ESTOQUE");
						estoque = rs.getBigDecimal("ESTOQUEVOLEST");
						itensAjusteEstoqueEntrada.add(buildInfoEstoque(codEnd, estoqueVolPad, estoque, produtoAjuste));
					} else if ((PERDA.equals(tipoEndereco))) {
						estoqueVolPad = rs.getBigDecimal("ESTOQUE").negate();
						estoque = rs.getBigDecimal("ESTOQUEVOLEST").negate();
						itensAjusteEstoqueSaida.add(buildInfoEstoque(codEnd, estoqueVolPad, estoque, produtoAjuste));
					}
					// The map key is built from company, local, product, volume and control but
					// not the address, so the same product at several addresses accumulates into
					// one entry. Example: SOBRA 10 at one address and PERDA 4 at another give net
					// ESTOQUE 6.
					if (gerarCompensacao) {
						Map<String, BigDecimal> mapInfoEstoque = mapCompensacao
								.get(produtoAjuste);
						if (mapInfoEstoque != null) {
							mapInfoEstoque.put("ESTOQUEVOLPAD",
									mapInfoEstoque.get("ESTOQUEVOLPAD").add(estoqueVolPad));
							mapInfoEstoque.put("ESTOQUE", mapInfoEstoque.get("ESTOQUE").add(estoque));
						} else {
							mapInfoEstoque = new HashMap<String, BigDecimal>();
							mapInfoEstoque.put("ESTOQUEVOLPAD", estoqueVolPad);
							mapInfoEstoque.put("ESTOQUE", estoque);
						}
						// Needed for the first occurrence; for later ones the same map is put back
						// under its key.
						mapCompensacao.put(produtoAjuste, mapInfoEstoque);
					}
				}
				// Closed on every pass because rs is reassigned by the next executeQuery.
				JdbcUtils.closeResultSet(rs);
			}
			// Checked after all items are read, so the Sobra/Perda type error takes precedence
			// over a missing local.
			if (utilizaLocal && (codLocalAjusteEstoque.intValue() == 0)) {
				throw new Exception(
						"O controle de estoque fiscal utiliza Local. \n" + "Para ajustar o estoque do WMS é necessário configurar o campo 'Local para ajuste de estoque' na aba WMS do cadastro de preferências da empresa.");
			}
			// When both lists are empty, no note is generated, no stock is updated and nothing is
			// added to the response.
			if (!itensAjusteEstoqueEntrada.isEmpty() || !itensAjusteEstoqueSaida.isEmpty()) {
				// An entry is looked up in the compensation map rebuilt from its own fields. With
				// compensation, an item is added only when the product's net ESTOQUE is positive:
				// net 6 gives one purchase item, and the matching loss entry adds nothing because
				// its net is not negative. Without compensation the map is empty, so each entry
				// adds its own item.
				for (Map<String, Object> mapEntrada : itensAjusteEstoqueEntrada) {
					Map<String, BigDecimal> infoCompensacao = mapCompensacao
							.get(WmsHelper.ProdutoEstoqueAjuste.montaPorInfoEndereco(mapEntrada));
					if (infoCompensacao != null) {
						if (infoCompensacao.get("ESTOQUE").doubleValue() > 0) {
							trataCompensacaoVendaCompra(dwfEntityFacade, itensNotaAjusteCompra, itensNotaAjusteVenda,
									mapEntrada, infoCompensacao);
						}
					} else {
						DynamicVO itemVO = buildItemNotaAjuste(dwfEntityFacade, mapEntrada,
								((BigDecimal) mapEntrada.get("ESTOQUEVOLPAD")).abs());
						itensNotaAjusteCompra.add(itemVO);
					}
				}
				// The mirror of the entry loop: a compensated exit adds an item only when the net
				// ESTOQUE is negative. An uncompensated loss row, stored negative, becomes a
				// positive sale quantity through abs; e.g. -4 gives QTDNEG 4.
				for (Map<String, Object> mapSaida : itensAjusteEstoqueSaida) {
					Map<String, BigDecimal> infoCompensacao = mapCompensacao
							.get(WmsHelper.ProdutoEstoqueAjuste.montaPorInfoEndereco(mapSaida));
					if (infoCompensacao != null) {
						if (infoCompensacao.get("ESTOQUE").doubleValue() < 0) {
							trataCompensacaoVendaCompra(dwfEntityFacade, itensNotaAjusteCompra, itensNotaAjusteVenda,
									mapSaida, infoCompensacao);
						}
					} else {
						DynamicVO itemVO = buildItemNotaAjuste(dwfEntityFacade, mapSaida,
								((BigDecimal) mapSaida.get("ESTOQUEVOLPAD")).abs());
						itensNotaAjusteVenda.add(itemVO);
					}
				}
				// Runs on the same connection as the notes, with a sixty-second timeout, before
				// any note is created. cstm becomes non-null only here, so the finally block
				// re-runs the same statement with "S" only if this call was prepared.
				cstm = jdbc.getConnection().prepareCall("{call Stp_Set_Valest_Bloqwms_Fat(?)}");
				cstm.setQueryTimeout(60);
				cstm.setString(1, "N");
				cstm.execute();
				notasGeradas = gerarNotas(dwfEntityFacade, empresaVO, itensNotaAjusteCompra, itensNotaAjusteVenda,
						codLocalAjusteEstoque);
				// Runs after both notes succeed, applying every entry and exit map, including
				// those whose items were netted out by compensation.
				atualizarEstoqueOcorrencias(itensAjusteEstoqueEntrada, itensAjusteEstoqueSaida);
				if (notasGeradas != null && !notasGeradas.isEmpty()) {
					Element notasDuplicadasElem = new Element("notas");
					// Each generated note becomes one nota element carrying its number and its
					// kind, Sobra or Perda.
					for (Object[] nota : notasGeradas) {
						Element duplicacaoElem = new Element("nota");
						XMLUtils.addAttributeElement(duplicacaoElem, "nuNota", nota[0]);
						XMLUtils.addAttributeElement(duplicacaoElem, "tipo", nota[1]);
						notasDuplicadasElem.addContent(duplicacaoElem);
					}
					ctx.getBodyElement().addContent(notasDuplicadasElem);
				} else {
					Element mensagemElem = new Element("mensagem");
					XMLUtils.addAttributeElement(mensagemElem, "text", "Nenhuma nota de Perda/Sobra gerada.");
					ctx.getBodyElement().addContent(mensagemElem);
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (cstm != null) {// Reativa a validação desativada antes da geração das notas.
				// Any failure while restoring is swallowed so the result set, statement, cache and
				// sessions below are still released.
				try {
					cstm.setString(1, "S");
					cstm.execute();
					cstm.close();
				} catch (Exception ignored) {
				}
			}
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sqlEndEstoqueAjuste);
			WmsHelper.CacheCenter.unregistry();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Chooses the note kind from the sign of the net ESTOQUE: positive adds a purchase item,
	 * negative adds a sale item, zero adds nothing. The quantity is the absolute net
	 * ESTOQUEVOLPAD, while the item keeps the single address map it was called with. Example: net
	 * ESTOQUE -2 with ESTOQUEVOLPAD -2 gives a sale item of 2.
	 */
	private void trataCompensacaoVendaCompra(EntityFacade dwfEntityFacade,
			Collection<DynamicVO> itensNotaAjusteCompra, Collection<DynamicVO> itensNotaAjusteVenda,
			Map<String, Object> mapEntradaSaida, Map<String, BigDecimal> infoCompensacao) throws Exception {
		if (infoCompensacao.get("ESTOQUE").doubleValue() > 0) {
			DynamicVO itemVO = buildItemNotaAjuste(dwfEntityFacade, mapEntradaSaida,
					(infoCompensacao.get("ESTOQUEVOLPAD")).abs());
			itensNotaAjusteCompra.add(itemVO);
		} else if (infoCompensacao.get("ESTOQUE").doubleValue() < 0) {
			DynamicVO itemVO = buildItemNotaAjuste(dwfEntityFacade, mapEntradaSaida,
					(infoCompensacao.get("ESTOQUEVOLPAD")).abs());
			itensNotaAjusteVenda.add(itemVO);
		}
	}

	/**
	 * Creates an unsaved ItemNota with default values and copies the product key fields from the
	 * address map. The whole map is then attached as the transient INFO_ESTOQUE property so that
	 * gerarNotas can pass it on to the history records. Transient properties must be enabled
	 * before that property is set.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private DynamicVO buildItemNotaAjuste(EntityFacade dwfEntityFacade, Map<String, Object> mapEntradaSaida,
			BigDecimal qtdNeg) throws Exception {
		DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
		itemVO.setProperty("CODPROD", mapEntradaSaida.get("CODPROD"));
		itemVO.setProperty("CODEMP", mapEntradaSaida.get("CODEMP"));
		itemVO.setProperty("CONTROLE", mapEntradaSaida.get("CONTROLE"));
		itemVO.setProperty("CODVOL", mapEntradaSaida.get("CODVOL"));
		itemVO.setProperty("QTDNEG", qtdNeg);
		itemVO.setAceptTransientProperties(true);
		itemVO.setProperty("INFO_ESTOQUE", mapEntradaSaida);
		return itemVO;
	}

	/**
	 * Creates at most one purchase note for surplus items and one sale note for loss items. Each
	 * note is built from the company's model note: NOTAENTSOBRAWMS for purchases and
	 * NOTASAIPERDAWMS for sales. The model's operation type must match the note kind and must move
	 * both fiscal and WMS stock in the right direction. The header is included first, then all
	 * items at once. The note is confirmed when NAOINCCONF is "N", and then history rows are
	 * written. The returned list is empty when both item lists are empty.
	 */
	private Collection<Object[]> gerarNotas(EntityFacade dwfEntityFacade, DynamicVO empresaVO,
			Collection<DynamicVO> itensNotaAjusteCompra, Collection<DynamicVO> itensNotaAjusteVenda,
			BigDecimal codLocalAjusteEstoque) throws Exception {
		Collection<Object[]> notasGeradas = new ArrayList<Object[]>();
		if (!itensNotaAjusteCompra.isEmpty() || !itensNotaAjusteVenda.isEmpty()) {
			BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml",
					AuthenticationInfo.getCurrent());
			if (!itensNotaAjusteCompra.isEmpty()) {
				BigDecimal nroModeloNotaEntrada = empresaVO.asBigDecimal("NOTAENTSOBRAWMS");
				if (nroModeloNotaEntrada == null) {
					throw new Exception("Campo NOTAENTSOBRAWMS nas preferências da empresa não está preenchido.");
				}
				BigDecimal nuNota;
				CabecalhoNotaVO cabVO = ((CabecalhoNotaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						nroModeloNotaEntrada, CabecalhoNotaVO.class));
				DynamicVO novaCabVO = WmsHelper.getNovoCabecalhoNota(cabVO);
				DynamicVO topCompraVO = (DynamicVO) cabVO.getTipoOperacao();
				if (topCompraVO == null) {
					throw new Exception("TOP informada no modelo de nota de ajuste de SOBRA não foi encontrada.");
				}
				// Accepts TIPMOV "C" or "O"; for example "V" gives -1 and is rejected.
				if ("C-O".indexOf(topCompraVO.asString("TIPMOV")) <= -1) {
					throw new Exception("TOP informada no modelo de nota de ajuste de SOBRA deve possuir o tipo de movimentação 'Compra' ou 'Pedido de Compra'.");
				}
				novaCabVO.setProperty("CODTIPOPER", topCompraVO.asBigDecimal("CODTIPOPER"));
				// Cleared so the new header does not keep the value copied from the model note.
				novaCabVO.setProperty("DHTIPOPER", null);
				novaCabVO.setProperty("TIPMOV", topCompraVO.asString("TIPMOV"));
				if (!("E".equals(topCompraVO.asString("ATUALEST")))) {
					throw new Exception("TOP informada no modelo de nota de ajuste de SOBRA deve dar entrada no estoque.");
				}
				if (!("E".equals(topCompraVO.asString("TIPATUALWMS")))) {
					throw new Exception("TOP informada no modelo de nota de ajuste de SOBRA deve dar entrada no estoque do WMS.");
				}
				CACHelper cacHelper = new CACHelper();
				cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(),
						PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", novaCabVO, null, null));
				Collection<PrePersistEntityState> itensNota = new ArrayList<PrePersistEntityState>();
				Map<BigDecimal, Map<String, Object>> mapInfoEstoque = new HashMap<BigDecimal, Map<String, Object>>();
				// Read only after the header is included, so it reflects the number that call left
				// on the header VO; zero if none was set.
				nuNota = (novaCabVO.asBigDecimalOrZero("NUNOTA"));
				for (DynamicVO itemVO : itensNotaAjusteCompra) {
					// Key, note number and sequence are cleared so each item is inserted as a new
					// line of this note rather than under any key it held.
					itemVO.setPrimaryKey(null);
					itemVO.setProperty("NUNOTA", null);
					itemVO.setProperty("SEQUENCIA", null);
					// Products that use local go to the adjustment local; all others get local
					// zero.
					if (produtoUtilizaLocal(dwfEntityFacade, itemVO.asBigDecimal("CODPROD"))) {
						itemVO.setProperty("CODLOCALORIG", codLocalAjusteEstoque);
					} else {
						itemVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
					}
					// Keyed by product code alone, so when two items share a product, the later
					// item's map is the one found for both in incluirHistoricoEstoqueNota.
					mapInfoEstoque.put(itemVO.asBigDecimal("CODPROD"),
							(Map<String, Object>) itemVO.getProperty("INFO_ESTOQUE"));
					itensNota.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
				}
				cacHelper.incluirAlterarItem(nuNota, AuthenticationInfo.getCurrent(), itensNota, true);
				if ("N".equals(topCompraVO.asString("NAOINCCONF"))) {
					ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras);
				}
				notasGeradas.add(new Object[] { nuNota, "Sobra" });
				// The items are read back from the new header, and the history address is the
				// company's surplus address rather than the row's own address.
				incluirHistoricoEstoqueNota(novaCabVO.asCollection("ItemNota"),
						empresaVO.asBigDecimal("CODENDSOBRA"), mapInfoEstoque, dwfEntityFacade);
			}
			if (!itensNotaAjusteVenda.isEmpty()) {
				BigDecimal nroModeloNotaSaida = empresaVO.asBigDecimal("NOTASAIPERDAWMS");
				if (nroModeloNotaSaida == null) {
					throw new Exception("Campo NOTASAIPERDAWMS nas preferências da empresa não está preenchido.");
				}
				BigDecimal nuNota;
				CabecalhoNotaVO cabVO = ((CabecalhoNotaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						nroModeloNotaSaida, CabecalhoNotaVO.class));
				DynamicVO novaCabVO = WmsHelper.getNovoCabecalhoNota(cabVO);
				DynamicVO topVendaVO = (DynamicVO) cabVO.getTipoOperacao();
				if (topVendaVO == null) {
					throw new Exception("TOP informada no modelo de nota de ajuste de PERDA não foi encontrada.");
				}
				// Accepts TIPMOV "V" or "P"; for example "C" gives -1 and is rejected.
				if ("V-P".indexOf(topVendaVO.asString("TIPMOV")) <= -1) {
					throw new Exception("TOP informada no modelo de nota de ajuste de PERDA deve possuir o tipo de movimentação 'Venda' ou 'Pedido de Venda'.");
				}
				novaCabVO.setProperty("CODTIPOPER", topVendaVO.asBigDecimal("CODTIPOPER"));
				novaCabVO.setProperty("DHTIPOPER", null);
				novaCabVO.setProperty("TIPMOV", topVendaVO.asString("TIPMOV"));
				if (!("B".equals(topVendaVO.asString("ATUALEST")))) {
					throw new Exception("TOP informada no modelo de nota de ajuste de PERDA deve dar baixa no estoque.");
				}
				if (!("B".equals(topVendaVO.asString("TIPATUALWMS")))) {
					throw new Exception("TOP informada no modelo de nota de ajuste de PERDA deve dar baixa no estoque do WMS.");
				}
				CACHelper cacHelper = new CACHelper();
				cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(),
						PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", novaCabVO, null, null));
				Collection<PrePersistEntityState> itensNota = new ArrayList<PrePersistEntityState>();
				Map<BigDecimal, Map<String, Object>> mapInfoEstoque = new HashMap<BigDecimal, Map<String, Object>>();
				nuNota = (novaCabVO.asBigDecimalOrZero("NUNOTA"));
				for (DynamicVO itemVO : itensNotaAjusteVenda) {
					itemVO.setPrimaryKey(null);
					itemVO.setProperty("NUNOTA", null);
					itemVO.setProperty("SEQUENCIA", null);
					if (produtoUtilizaLocal(dwfEntityFacade, itemVO.asBigDecimal("CODPROD"))) {
						itemVO.setProperty("CODLOCALORIG", codLocalAjusteEstoque);
					} else {
						itemVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
					}
					mapInfoEstoque.put(itemVO.asBigDecimal("CODPROD"),
							(Map<String, Object>) itemVO.getProperty("INFO_ESTOQUE"));
					itensNota.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
				}
				cacHelper.incluirAlterarItem(nuNota, AuthenticationInfo.getCurrent(), itensNota, true);
				if ("N".equals(topVendaVO.asString("NAOINCCONF"))) {
					ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras);
				}
				notasGeradas.add(new Object[] { nuNota, "Perda" });
				// Same history step as for purchases, but addressed to the company's loss address.
				incluirHistoricoEstoqueNota(novaCabVO.asCollection("ItemNota"),
						empresaVO.asBigDecimal("CODENDPERDA"), mapInfoEstoque, dwfEntityFacade);
			}
		}
		return notasGeradas;
	}

	/**
	 * Writes one EstoqueNotaProduto row per note item, using the address map found by product
	 * code. Signs are flipped: negative values become positive and positive ones negative, so
	 * surplus ESTOQUE 6 is recorded as -6 and loss -4 as 4; zero stays zero. An item with no map,
	 * or an empty one, aborts with an error naming the address.
	 */
	private void incluirHistoricoEstoqueNota(Collection<DynamicVO> itensNota, BigDecimal codEnd,
			Map<BigDecimal, Map<String, Object>> mapInfoEstoque, EntityFacade dwfEntityFacade) throws Exception {
		for (DynamicVO itemVO : itensNota) {
			Map<String, Object> infoEstoque = mapInfoEstoque.get(itemVO.asBigDecimal("CODPROD"));
			if (infoEstoque != null && infoEstoque.size() > 0) {
				DynamicVO estNotaProdutoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EstoqueNotaProduto");
				BigDecimal estoque = (BigDecimal) infoEstoque.get("ESTOQUE");
				BigDecimal estoqueVolPad = (BigDecimal) infoEstoque.get("ESTOQUEVOLPAD");
				estoque = (estoque.doubleValue() < 0 ? estoque.abs() : estoque.negate());
				estoqueVolPad = (estoqueVolPad.doubleValue() < 0 ? estoqueVolPad.abs() : estoqueVolPad.negate());
				estNotaProdutoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				estNotaProdutoVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
				estNotaProdutoVO.setProperty("CODEMP", itemVO.asBigDecimal("CODEMP"));
				// The local comes from the item's CODLOCALORIG set in gerarNotas, not from the
				// map's CODLOCAL.
				estNotaProdutoVO.setProperty("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
				estNotaProdutoVO.setProperty("CODPROD", itemVO.asBigDecimal("CODPROD"));
				estNotaProdutoVO.setProperty("CONTROLE", itemVO.asString("CONTROLE"));
				estNotaProdutoVO.setProperty("CODEND", codEnd);
				estNotaProdutoVO.setProperty("CODVOL", infoEstoque.get("CODVOL"));
				estNotaProdutoVO.setProperty("ESTOQUE", estoque);
				estNotaProdutoVO.setProperty("ESTOQUEVOLPAD", estoqueVolPad);
				estNotaProdutoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				estNotaProdutoVO.setProperty("DHALTER", itemVO.asTimestamp("DTALTER"));
				dwfEntityFacade.createEntity("EstoqueNotaProduto", (EntityVO) estNotaProdutoVO);
			} else {
				throw new Exception(
						"Não foram encontradas informações de estoque no endereço '" + codEnd + "' para geração da nota de ajuste. Verifique!");
			}
		}
	}

	/**
	 * True only for USALOCAL "S"; any other value, including null, counts as not using local.
	 */
	private boolean produtoUtilizaLocal(EntityFacade dwfEntityFacade, BigDecimal codProd) throws Exception {
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { codProd });
		return "S".equals(produtoVO.asString("USALOCAL"));
	}

	/**
	 * Entry and exit maps go through the same adicionarEstoque call; the sign stored in each map
	 * (positive for surplus, negated for loss) carries the direction.
	 */
	private void atualizarEstoqueOcorrencias(Collection<Map<String, Object>> itensAjusteEstoqueEntrada,
			Collection<Map<String, Object>> itensAjusteEstoqueSaida) throws Exception {
		if (!itensAjusteEstoqueEntrada.isEmpty() || !itensAjusteEstoqueSaida.isEmpty()) {
			for (Map<String, Object> itemEstoque : itensAjusteEstoqueEntrada) {
				WmsHelper.AtualizadorEstoque atualizador = getAtualizador(itemEstoque);
				atualizador.adicionarEstoque();
			}
			for (Map<String, Object> itemEstoque : itensAjusteEstoqueSaida) {
				WmsHelper.AtualizadorEstoque atualizador = getAtualizador(itemEstoque);
				atualizador.adicionarEstoque();
			}
		}
	}

	/**
	 * Reuses the single updater held by CacheCenter. The key is set first, then reset, then the
	 * quantities, so each returned updater carries only this map's values. It must be used before
	 * the next call replaces its state.
	 */
	private WmsHelper.AtualizadorEstoque getAtualizador(Map<String, Object> itemEstoque) throws Exception {
		BigDecimal codEmp = (BigDecimal) itemEstoque.get("CODEMP");
		BigDecimal codLocal = (BigDecimal) itemEstoque.get("CODLOCAL");
		BigDecimal codProd = (BigDecimal) itemEstoque.get("CODPROD");
		String controle = (String) itemEstoque.get("CONTROLE");
		BigDecimal codEnd = (BigDecimal) itemEstoque.get("CODEND");
		String codVol = (String) itemEstoque.get("CODVOL");
		WmsHelper.AtualizadorEstoque atualizador = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
		atualizador.setPK(codEmp, codLocal, controle, codEnd, codProd, codVol);
		atualizador.reset();
		atualizador.setEstoque((BigDecimal) itemEstoque.get("ESTOQUE"));
		atualizador.setEstVolPad((BigDecimal) itemEstoque.get("ESTOQUEVOLPAD"));
		return atualizador;
	}

	/**
	 * Packs one address's quantities and key into the map that the other methods share.
	 * getAtualizador, buildItemNotaAjuste, incluirHistoricoEstoqueNota and
	 * ProdutoEstoqueAjuste.montaPorInfoEndereco all read these exact key names.
	 */
	private Map<String, Object> buildInfoEstoque(BigDecimal codEnd, BigDecimal estoqueVolPad, BigDecimal estoque,
			WmsHelper.ProdutoEstoqueAjuste endAjuste) {
		Map<String, Object> mapInfoEstoque = new HashMap<String, Object>();
		mapInfoEstoque.put("ESTOQUEVOLPAD", estoqueVolPad);
		mapInfoEstoque.put("ESTOQUE", estoque);
		mapInfoEstoque.put("CODEMP", endAjuste.getCodEmp());
		mapInfoEstoque.put("CODLOCAL", endAjuste.getCodLocal());
		mapInfoEstoque.put("CODPROD", endAjuste.getCodProd());
		mapInfoEstoque.put("CONTROLE", endAjuste.getControle());
		mapInfoEstoque.put("CODVOL", endAjuste.getCodVol());
		mapInfoEstoque.put("CODEND", codEnd);
		return mapInfoEstoque;
	}

	/**
	 * Turns a value that StringUtils.getEmptyAsNull maps to null, such as null input, into a
	 * single space; any other value is trimmed, e.g. " L01 " becomes "L01".
	 */
	private String getControle(String controle) {
		return StringUtils.getEmptyAsNull(controle) == null ? " " : controle.trim();
	}

	/**
	 * No resources are held between calls, so the lifecycle callbacks have nothing to release.
	 */
	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Marks the container transaction first, so any work already done in the call is rolled back
	 * even though the error then leaves as MGEModelException.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
