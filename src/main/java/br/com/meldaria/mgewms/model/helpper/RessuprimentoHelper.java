/*
 * Plans and records the replenishment of picking addresses from reserve (pulmão) stock.
 * gerarItemTarefaRessuprimento checks that the picking stock still matches the value the caller
 * read. It then walks the reserve rows from getEstoquePulmao and builds one task-item map per row
 * until the needed quantity, in the product's standard unit, is covered. processarReabastecimento
 * drives the automatic, corrective and damage-recovery runs: it decides the quantity, turns the
 * maps into ItemTarefaVO objects and passes them to confirmarTarefasRessuprimento, which creates
 * one task header, validates each item, books pending exits and entries, and persists it. Prepared
 * statements are built on first use with the JdbcWrapper of that call and cached in instance
 * fields, and the ressuprimentoCorretivo flag, set beforehand, changes rounding, priority, task
 * type and validation.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Instances are stateful: the cached statements, the lazily created WmsHelper and the corrective
 * flag live in fields and are shared by every call made on the same object.
 */
public class RessuprimentoHelper {
  /**
   * Task type codes written to CODTAREFA by incluirCabecalhoTarefa, 15 when the corrective flag is
   * set and 4 otherwise.
   */
  public static final int TIPO_TAREFA_REABASTECIMENTO = 4;
  public static final int TIPO_TAREFA_REABASTECIMENTO_CORRETIVO = 15; // Tarefa de reabastecimento corretivo
  /**
   * Each NativeSql field is null until its method first runs, then keeps the statement built with
   * that first call's JdbcWrapper.
   */
  private NativeSql sqlValidaEstoque;
  private NativeSql sqlValidaTarefaReabastecimento;
  /**
   * Points at whichever of the two ordered variants below the last getEstoquePulmao call used; the
   * two fields after it cache one variant each.
   */
  private NativeSql sqlBuscaEstoquesDisponiveis;
  private NativeSql sqlBuscaEstoquesMaiorEstoque;
  private NativeSql sqlBuscaEstoquesMenorEstoque;
  private NativeSql buscaDescricaoEndereco;
  private NativeSql buscaDescricaoExecutante;
  private NativeSql buscaEstoqueAtualPicking;
  /**
   * Created by the first incluirItemTarefa with that call's user code and reused afterwards, so a
   * later codUsu does not replace it.
   */
  private WmsHelper helper;
  /**
   * False by default; setRessuprimentoCorretivo must run before processarReabastecimento or
   * confirmarTarefasRessuprimento for the corrective behaviour to apply.
   */
  private boolean ressuprimentoCorretivo;

  /**
   * Mutable carrier of one picking's replenishment request; fields ending in UNPad are in the
   * product's standard unit (CODVOL), while qtdRessuprir and qtdNecessRessuprimentoCorretivo are
   * in the picking unit codVolPk.
   */
  public static class RessuprimentoInfoParameter {
    public BigDecimal codProd;
    public String controle;
    public BigDecimal codEmp;
    public BigDecimal estoqueUNPad;
    public BigDecimal ordem;
    public BigDecimal estMaxUNPad;
    public BigDecimal codEnd;
    public String codVolPad;
    public String codVolPk;
    public BigDecimal codExecutante;
    public BigDecimal qtdRessuprir;
    public BigDecimal entradasPendUNPad;
    public boolean apenasEstoqueAtualPulmao;
    public boolean gerarMenosQuantidadeTarefas;
    public BigDecimal qtdNecessRessuprimentoCorretivo;

    /**
     * Parameter names differ from the fields: codVolReceptor goes to codVolPad, codVolPicking to
     * codVolPk, codUsu to codExecutante. qtdNecessRessuprimentoCorretivo stays null, which
     * gerarItemTarefaRessuprimento reads as zero.
     */
    public RessuprimentoInfoParameter(BigDecimal codProd, String controle, BigDecimal codEmp,
        BigDecimal estoqueVolPadReceptor, BigDecimal ordem, BigDecimal extMaxVolPadReceptor,
        BigDecimal codEndReceptor, String codVolReceptor, BigDecimal codUsu, BigDecimal qtdNecessAbastecer,
        BigDecimal entrPendVolPad, String codVolPicking, boolean apenasEstoqueAtual, boolean menorQuantidadeTarefas) {
      this.codProd = codProd;
      this.controle = controle;
      this.codEmp = codEmp;
      this.estoqueUNPad = estoqueVolPadReceptor;
      this.ordem = ordem;
      this.estMaxUNPad = extMaxVolPadReceptor;
      this.apenasEstoqueAtualPulmao = apenasEstoqueAtual;
      this.codEnd = codEndReceptor;
      this.codVolPad = codVolReceptor;
      this.codExecutante = codUsu;
      this.qtdRessuprir = qtdNecessAbastecer;
      this.gerarMenosQuantidadeTarefas = menorQuantidadeTarefas;
      this.entradasPendUNPad = entrPendVolPad;
      this.codVolPk = codVolPicking;
    }

    /**
     * Cria um RessuprimentoInfoParamenter para buscar necessidade de ressuprimento corretivo.
     */
    public static RessuprimentoInfoParameter buildRessuprimentoCorretivoInfoParameter(
        BigDecimal codProd, String controle, BigDecimal codEmp) {
      // Only the key fields are set; estoqueUNPad must be filled before
      // gerarItemTarefaRessuprimento whenever qtdRessuprir is positive, because that method reads
      // it unguarded.
      RessuprimentoInfoParameter info = new RessuprimentoInfoParameter();
      info.codProd = codProd;
      info.controle = controle;
      info.codEmp = codEmp;

      info.ordem = BigDecimal.ZERO; //Busca do menor para o maior
      // True makes getEstoquePulmao use the statement built with the $ESTOQUE_MAIOR$ marker.
      info.gerarMenosQuantidadeTarefas = true;

      return info;
    }

    /**
     * Used by both factories and by processarReabastecimento, which then fill fields one by one.
     */
    private RessuprimentoInfoParameter() {
    }

    /**
     * Constroi um objeto com as informações lidas dos atributos do Element.
     *
     * @param param o Element com os atributos.
     * @return Um objeto contendo informações do Element param.
     */
    public static RessuprimentoInfoParameter montaRessuprimentoInfo(Element param) {
      // Only estoqueUNPad and qtdRessuprir default to zero when the attribute is absent; the
      // others can stay null. qtdNecessRessuprimentoCorretivo is not read from the element, so it
      // stays null, which counts as zero later.
      RessuprimentoInfoParameter info = new RessuprimentoInfoParameter();
      info.codProd = XMLUtils.getAttributeAsBigDecimal(param, "codProd");
      info.codEmp = XMLUtils.getAttributeAsBigDecimal(param, "codEmp");
      info.codVolPad = XMLUtils.getAttributeAsString(param, "codVolPad");
      info.codVolPk = XMLUtils.getAttributeAsString(param, "codVolPk");
      info.codEnd = XMLUtils.getAttributeAsBigDecimal(param, "codEnd");
      info.codExecutante = XMLUtils.getAttributeAsBigDecimal(param, "codExecutante");
      info.estoqueUNPad = XMLUtils.getAttributeAsBigDecimalOrZero(param, "estoqueUNPad");
      info.estMaxUNPad = XMLUtils.getAttributeAsBigDecimal(param, "estMaxUNPad");
      info.qtdRessuprir = XMLUtils.getAttributeAsBigDecimalOrZero(param, "qtdRessuprir");
      // The raw controle attribute is normalised through WmsHelper.getControle before use in
      // queries.
      info.controle = WmsHelper.getControle(XMLUtils.getAttributeAsString(param, "controle"));
      info.ordem = XMLUtils.getAttributeAsBigDecimal(param, "ordem");
      info.entradasPendUNPad = XMLUtils.getAttributeAsBigDecimal(param, "entrPendUNPad");
      info.gerarMenosQuantidadeTarefas = XMLUtils.getAttributeAsBoolean(param, "gerarMenosQuantidadeTarefas");
      info.apenasEstoqueAtualPulmao = XMLUtils.getAttributeAsBoolean(param, "apenasEstoqueAtual");
      return info;
    }
  }

  /**
   * Returns maps keyed by ItemTarefa field names plus display keys such as Produto_DESCRPROD,
   * EnderecoOrigem_ENDERECO and Usuario_NOMEUSU; processarReabastecimento keeps only keys the VO
   * declares.
   */
  public Collection<Map<String, Object>> gerarItemTarefaRessuprimento(RessuprimentoInfoParameter ressuprimentoInfoPicking,
      JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {

    Collection<Map<String, Object>> itensTarefasReabastecimento = new ArrayList<>();
    // A null, zero or negative request returns the empty list before any database access.
    if (BigDecimalUtil.getValueOrZero(ressuprimentoInfoPicking.qtdRessuprir).doubleValue() <= 0) {
      return itensTarefasReabastecimento;
    }

    // Both sides are rounded to 10 decimals so floating noise does not trip the check;
    // getEstoqueAtualPicking returns 0 when no stock row matches, so a picking with no row passes
    // only when estoqueUNPad is 0.
    if (BigDecimalUtil.getRoundedDouble(ressuprimentoInfoPicking.estoqueUNPad.doubleValue(), 10)
        != BigDecimalUtil.getRoundedDouble(getEstoqueAtualPicking(ressuprimentoInfoPicking, jdbc), 10)) {
      throw new Exception("Estoque do picking foi modificado durante a visualização dos dados, aplique o filtro e tente gerar as tarefas novamente.");
    }

    DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", ressuprimentoInfoPicking.codProd);
    BigDecimal qtdSaldoReabastecerPickingUNPad;
    BigDecimal qtdSaldoNecessRessupCorretivoUNPad;

    // Both quantities are moved from the picking unit to the standard unit, so they can be
    // compared directly with the standard-unit availability of each reserve row.
    if (!produtoVO.asString("CODVOL").equals(ressuprimentoInfoPicking.codVolPk)) {
      qtdSaldoReabastecerPickingUNPad = converteQuantidadePorUnidadeVolume(produtoVO, ressuprimentoInfoPicking.qtdRessuprir,
          ressuprimentoInfoPicking.codVolPk, produtoVO.asString("CODVOL"));
      qtdSaldoNecessRessupCorretivoUNPad = converteQuantidadePorUnidadeVolume(produtoVO,
          BigDecimalUtil.getValueOrZero(ressuprimentoInfoPicking.qtdNecessRessuprimentoCorretivo),
          ressuprimentoInfoPicking.codVolPk, produtoVO.asString("CODVOL"));
    } else {
      qtdSaldoReabastecerPickingUNPad = ressuprimentoInfoPicking.qtdRessuprir;
      qtdSaldoNecessRessupCorretivoUNPad = BigDecimalUtil.getValueOrZero(ressuprimentoInfoPicking.qtdNecessRessuprimentoCorretivo);
    }

    // Quantity already taken in this call, in standard units, keyed by reserve address and unit,
    // so several rows sharing the same address and unit draw from one running total.
    Map<String, BigDecimal> qtdJaEmpenhadaPulmaoUnPad = new HashMap<>();
    String unPadrao = produtoVO.asString("CODVOL");
    MGECoreParameter.getParameterAsBoolean("wms.reabastecer.picking.und.multipla.produto");

    // The row order from getEstoquePulmao decides which reserves are drained first.
    Collection<Map<String, Object>> estoquesPulmoes = getEstoquePulmao(ressuprimentoInfoPicking, produtoVO, jdbc);
    for (Map<String, Object> mapEstoquePulmao : estoquesPulmoes) {
      BigDecimal qtdPulmaoUNPad = BigDecimal.ZERO;
      String codVolPulmao = (String) mapEstoquePulmao.get("CODVOL");
      BigDecimal codEndOrigPulmao = (BigDecimal) mapEstoquePulmao.get("CODEND");
      String controle = ComercialUtils.trimControleEstoque((String) mapEstoquePulmao.get("CONTROLE"));

      // Key such as "1050:CX"; a null address gives the text "null" in the key.
      String chaveEst = codEndOrigPulmao + ":" + codVolPulmao;
      if (!qtdJaEmpenhadaPulmaoUnPad.containsKey(chaveEst)) {
        qtdJaEmpenhadaPulmaoUnPad.put(chaveEst, BigDecimal.ZERO);
      }

      // FRAGMENTAEST 'N' marks a reserve that must be emptied in one move.
      boolean deveRetirarTotal = "N".equals(mapEstoquePulmao.get("FRAGMENTAEST"));
      // Available = row stock minus what earlier items of this call already took under the same
      // key, e.g. 40 - 30 = 10; rows at or below zero are skipped.
      BigDecimal qtdDisponivelPulmaoUNPad = BigDecimal.valueOf(((Double) mapEstoquePulmao.get("ESTOQUEVOLPAD")) - qtdJaEmpenhadaPulmaoUnPad.get(chaveEst).doubleValue());
      if (qtdDisponivelPulmaoUNPad.doubleValue() <= 0) {
        continue;
      }

      // A reserve that must be emptied is skipped when it holds more than the remaining need:
      // remaining 25 skips a reserve of 30 but takes one of 20 in full.
      if (deveRetirarTotal && qtdDisponivelPulmaoUNPad.doubleValue() > qtdSaldoReabastecerPickingUNPad.doubleValue()) {
        continue;
      }
      // Takes the smaller of available and remaining: available 30 and remaining 25 gives 25.
      if (qtdDisponivelPulmaoUNPad.doubleValue() <= qtdSaldoReabastecerPickingUNPad.doubleValue()) {
        qtdPulmaoUNPad = qtdDisponivelPulmaoUNPad;
      } else {
        qtdPulmaoUNPad = qtdSaldoReabastecerPickingUNPad;
      }
      BigDecimal qtdPulmaoUNEst = qtdPulmaoUNPad;
      // When the reserve's unit differs from the standard unit, the amount is converted to reserve
      // units and rounded to a whole number according to the corrective flag.
      if (!unPadrao.equals(codVolPulmao)) {
        qtdPulmaoUNEst = converteQuantidadePorUnidadeVolume(produtoVO, qtdPulmaoUNPad, unPadrao, codVolPulmao);
        if (this.ressuprimentoCorretivo) {
          // No ressuprimento corretivo arredonda para cima; no ressuprimento normal, para baixo.
          qtdPulmaoUNEst = qtdPulmaoUNEst.setScale(0, BigDecimal.ROUND_UP);
        } else {
          qtdPulmaoUNEst = qtdPulmaoUNEst.setScale(0, BigDecimal.ROUND_FLOOR);
        }
      }

      // Rounding down can leave nothing, e.g. 0.4 of a reserve unit becomes 0, and such a row
      // produces no item.
      if (qtdPulmaoUNEst.doubleValue() == 0) {
        continue;
      }

      // QTDDEST is converted from the whole pulmão units in QTDORIG.
      BigDecimal qtdUNPicking = converteQuantidadePorUnidadeVolume(produtoVO, qtdPulmaoUNEst, codVolPulmao, ressuprimentoInfoPicking.codVolPk);

      Map<String, Object> mapItemTarefa = new HashMap<>();

      mapItemTarefa.put("CODENDORIGEM", codEndOrigPulmao);
      mapItemTarefa.put("CODENDDESTINO", ressuprimentoInfoPicking.codEnd);
      mapItemTarefa.put("CODPROD", produtoVO.asBigDecimal("CODPROD"));
      mapItemTarefa.put("QTDORIG", qtdPulmaoUNEst);
      mapItemTarefa.put("CODVOLORIG", codVolPulmao);
      mapItemTarefa.put("QTDDEST", qtdUNPicking);
      mapItemTarefa.put("CODVOLDEST", ressuprimentoInfoPicking.codVolPk);
      mapItemTarefa.put("SITUACAO", "A");
      mapItemTarefa.put("CODEMP", ressuprimentoInfoPicking.codEmp);
      mapItemTarefa.put("CODLOCAL", mapEstoquePulmao.get("CODLOCAL"));
      mapItemTarefa.put("CONTROLE", controle);
      mapItemTarefa.put("DTVAL", mapEstoquePulmao.get("DTVAL"));
      mapItemTarefa.put("CODUSUEXEC", ressuprimentoInfoPicking.codExecutante);
      mapItemTarefa.put("Produto_MARCA", produtoVO.asString("MARCA"));
      mapItemTarefa.put("Produto_DESCRPROD", produtoVO.asString("DESCRPROD"));
      mapItemTarefa.put("M3", mapEstoquePulmao.get("M3"));
      mapItemTarefa.put("PESOLIQ", mapEstoquePulmao.get("PESOLIQ"));
      // Only corrective items get PRIORIDADE 1; the other runs leave the field unset.
      if (this.ressuprimentoCorretivo) {
        mapItemTarefa.put("PRIORIDADE", BigDecimal.ONE);
      }
      // One user lookup per item; an unknown user code yields an empty name.
      mapItemTarefa.put("Usuario_NOMEUSU", getNomeUsuario(ressuprimentoInfoPicking.codExecutante, jdbc));


      // endereço origem
      Map<BigDecimal, Map<String, String>> enderecos = getDescricaoEndereco(BigDecimalUtil.getValueOrZero(codEndOrigPulmao),
            BigDecimalUtil.getValueOrZero(ressuprimentoInfoPicking.codEnd), jdbc);
      // Description fields are added only when the address row exists.
      if (enderecos.containsKey(codEndOrigPulmao)) {
        Map<String, String> endOrigInfo = enderecos.get(codEndOrigPulmao);
        mapItemTarefa.put("EnderecoOrigem_DESCREND", endOrigInfo.get("DESCREND"));
        mapItemTarefa.put("EnderecoOrigem_ENDERECO", endOrigInfo.get("ENDERECO"));
        mapItemTarefa.put("EnderecoOrigem_ORDEM", endOrigInfo.get("ORDEM"));
      }

      // endereço destino
      if (enderecos.containsKey(ressuprimentoInfoPicking.codEnd)) {
        Map<String, String> endDestInfo = enderecos.get(ressuprimentoInfoPicking.codEnd);
        mapItemTarefa.put("EnderecoDestino_DESCREND", endDestInfo.get("DESCREND"));
        mapItemTarefa.put("EnderecoDestino_ENDERECO", endDestInfo.get("ENDERECO"));
        mapItemTarefa.put("EnderecoDestino_ORDEM", endDestInfo.get("ORDEM"));
      }

      itensTarefasReabastecimento.add(mapItemTarefa);

      // Both the reserve's running total and the two remaining needs drop by qtdPulmaoUNPad, the
      // standard-unit amount chosen before unit rounding.
      qtdJaEmpenhadaPulmaoUnPad.put(chaveEst, qtdJaEmpenhadaPulmaoUnPad.get(chaveEst).add(qtdPulmaoUNPad));

      qtdSaldoReabastecerPickingUNPad = qtdSaldoReabastecerPickingUNPad.subtract(qtdPulmaoUNPad);
      qtdSaldoNecessRessupCorretivoUNPad = qtdSaldoNecessRessupCorretivoUNPad.subtract(qtdPulmaoUNPad);
      // Verifica se as tarefas preenchem o estoque do pickign
      if (qtdSaldoReabastecerPickingUNPad.doubleValue() <= 0) {
        return itensTarefasReabastecimento;
      }
    }

    // No caso de ressuprimento automático, limpa a lista de tarefas se não preencher o abastecimento ou for menor do que o mínimo.
    if (this.ressuprimentoCorretivo
        && (qtdSaldoReabastecerPickingUNPad == null
            || (qtdSaldoReabastecerPickingUNPad.doubleValue() > 0
                && qtdSaldoNecessRessupCorretivoUNPad.doubleValue() > 0))) {
      itensTarefasReabastecimento.clear();
    }

    return itensTarefasReabastecimento;
  }

  /**
   * Wraps the DynamicVO as ProdutoVO so the WmsHelper conversion can run; protected so subclasses
   * can change how units convert.
   */
  protected BigDecimal converteQuantidadePorUnidadeVolume(DynamicVO produtoVO, BigDecimal quantidade, String codVolAtual,
      String codVolNovo) throws Exception {
    ProdutoVO produtoVOWrap = (ProdutoVO) produtoVO.wrapInterface(ProdutoVO.class);

    return WmsHelper.converteQuantidadePorUnidadeVolume(produtoVOWrap, quantidade, codVolAtual, codVolNovo);
  }

  /**
   * Busca os estoques de endereços disponíveis para reabastecer o picking.
   *
   * @param ressuprimentoInfoPicking Informações para gerar a tarefa como produto, empresa, controle, etc.
   * @param produtoVO Produto a ser reabastecido
   * @param jdbc Conexão com o banco de dados
   *
   * @return Collection de map de CAMPONOME -> VALOR
   *
   * @throws Exception SQL Exception
   */
  public Collection<Map<String, Object>> getEstoquePulmao(RessuprimentoInfoParameter ressuprimentoInfoPicking,
      DynamicVO produtoVO, JdbcWrapper jdbc) throws Exception {
    Collection<Map<String, Object>> estoquesPulmoes = new ArrayList<>();
    // Chooses the cached variant matching the flag and stores it in the shared field, so the code
    // below always works on the statement for this call's ordering.
    sqlBuscaEstoquesDisponiveis = ressuprimentoInfoPicking.gerarMenosQuantidadeTarefas
        ? sqlBuscaEstoquesMaiorEstoque : sqlBuscaEstoquesMenorEstoque;
    if (sqlBuscaEstoquesDisponiveis == null) {
      // Built once per variant with this call's JdbcWrapper; later calls reuse it whatever
      // JdbcWrapper they pass.
      sqlBuscaEstoquesDisponiveis = new NativeSql(jdbc);
      sqlBuscaEstoquesDisponiveis.setReuseStatements(true);
      sqlBuscaEstoquesDisponiveis.loadSql(LoaderSql.class, "queBuscaEstoquesDisponiveis.sql");

      // One statement is kept per value of gerarMenosQuantidadeTarefas, each built with its
      // own marker, so every call uses the ordering its flag asks for.
      if (ressuprimentoInfoPicking.gerarMenosQuantidadeTarefas) {
        sqlBuscaEstoquesDisponiveis.removeSQLComment("$ESTOQUE_MAIOR$");
        sqlBuscaEstoquesMaiorEstoque = sqlBuscaEstoquesDisponiveis;
      } else {
        sqlBuscaEstoquesDisponiveis.removeSQLComment("$ESTOQUE_MENOR$");
        sqlBuscaEstoquesMenorEstoque = sqlBuscaEstoquesDisponiveis;
      }
    }

    // The statement is reused, so every parameter is bound again on each call.
    sqlBuscaEstoquesDisponiveis.setNamedParameter("CODPROD", ressuprimentoInfoPicking.codProd);
    sqlBuscaEstoquesDisponiveis.setNamedParameter("CODEMP", ressuprimentoInfoPicking.codEmp);
    sqlBuscaEstoquesDisponiveis.setNamedParameter("ORDEMPICKING", ressuprimentoInfoPicking.ordem);
    // The query receives the pulmão-only-current-stock choice as the text "S" or "N".
    sqlBuscaEstoquesDisponiveis.setNamedParameter("PARAM_APENAS_EST_ATUAL", ressuprimentoInfoPicking.apenasEstoqueAtualPulmao ? "S" : "N");

    // Only products with TIPCONTEST 'L' filter reserves by the picking's controle; the rest always
    // pass a single space.
    if ("L".equals(produtoVO.asString("TIPCONTEST"))) {
      sqlBuscaEstoquesDisponiveis.setNamedParameter("CONTROLE", ressuprimentoInfoPicking.controle);
    } else {
      sqlBuscaEstoquesDisponiveis.setNamedParameter("CONTROLE", " ");
    }

    ResultSet rsEstoquePulmao = sqlBuscaEstoquesDisponiveis.executeQuery();
    while (rsEstoquePulmao.next()) {
      Map<String, Object> mapPulmao = new HashMap<>();
      mapPulmao.put("CODEND", rsEstoquePulmao.getBigDecimal("CODEND"));
      mapPulmao.put("CODVOL", rsEstoquePulmao.getString("CODVOL"));
      mapPulmao.put("FRAGMENTAEST", rsEstoquePulmao.getString("FRAGMENTAEST"));
      // The map key ESTOQUEVOLPAD holds the query's ESTOQUE column and ESTOQUE holds
      // ESTOQUEVOLEND; gerarItemTarefaRessuprimento reads ESTOQUEVOLPAD as standard-unit
      // availability. getDouble yields 0 for SQL NULL.
      mapPulmao.put("ESTOQUEVOLPAD", rsEstoquePulmao.getDouble("ESTOQUE"));
      mapPulmao.put("ESTOQUE", rsEstoquePulmao.getDouble("ESTOQUEVOLEND"));
      mapPulmao.put("CONTROLE", rsEstoquePulmao.getString("CONTROLE"));
      mapPulmao.put("DTVAL", rsEstoquePulmao.getString("DTVAL"));
      // A missing CODLOCAL is stored as zero rather than null.
      mapPulmao.put("CODLOCAL", BigDecimalUtil.getValueOrZero(rsEstoquePulmao.getBigDecimal("CODLOCAL")));
      mapPulmao.put("M3", rsEstoquePulmao.getBigDecimal("M3"));
      mapPulmao.put("PESOLIQ", rsEstoquePulmao.getBigDecimal("PESOLIQ"));

      estoquesPulmoes.add(mapPulmao);

    }
    JdbcUtils.closeResultSet(rsEstoquePulmao);

    return estoquesPulmoes;
  }


  /**
   * Returns ESTOQUEVOLPAD of the first matching row, or 0 when none matches.
   */
  protected double getEstoqueAtualPicking(RessuprimentoInfoParameter ressuprimentoInfoPicking, JdbcWrapper jdbc) throws Exception {
    double qtdAtualPicking = 0;
    if (buscaEstoqueAtualPicking == null) {
      buscaEstoqueAtualPicking = new NativeSql(jdbc);
      buscaEstoqueAtualPicking.setReuseStatements(true);
      buscaEstoqueAtualPicking.appendSql(" SELECT EST.ESTOQUEVOLPAD ");
      buscaEstoqueAtualPicking.appendSql("  FROM TGWEST EST, TGFPRO PRO ");
      buscaEstoqueAtualPicking.appendSql(" WHERE EST.CODPROD = PRO.CODPROD ");
      buscaEstoqueAtualPicking.appendSql("   AND EST.CODPROD = :CODPROD ");
      buscaEstoqueAtualPicking.appendSql("   AND EST.CODEND = :CODEND ");
      buscaEstoqueAtualPicking.appendSql("   AND EST.CODEMP = :CODEMP ");
      // Products with TIPCONTEST 'S' must match controle exactly; for others a null or
      // single-space controle matches any row, and then only the first row returned is read.
      buscaEstoqueAtualPicking.appendSql("   AND ( ");
      buscaEstoqueAtualPicking.appendSql("   \t\t (PRO.TIPCONTEST = 'S' AND EST.CONTROLE = :CONTROLE) ");
      buscaEstoqueAtualPicking.appendSql("   \t\t OR ");
      buscaEstoqueAtualPicking.appendSql("   \t\t(PRO.TIPCONTEST <> 'S' AND (:CONTROLE IS NULL OR :CONTROLE = ' ' OR EST.CONTROLE = :CONTROLE)) ");
      buscaEstoqueAtualPicking.appendSql("   ) ");
    }

    buscaEstoqueAtualPicking.setNamedParameter("CODPROD", ressuprimentoInfoPicking.codProd);
    buscaEstoqueAtualPicking.setNamedParameter("CODEND", ressuprimentoInfoPicking.codEnd);
    buscaEstoqueAtualPicking.setNamedParameter("CONTROLE", ressuprimentoInfoPicking.controle);
    buscaEstoqueAtualPicking.setNamedParameter("CODEMP", ressuprimentoInfoPicking.codEmp);
    ResultSet rs = buscaEstoqueAtualPicking.executeQuery();
    if (rs.next()) {
      qtdAtualPicking = rs.getDouble("ESTOQUEVOLPAD");
    }
    JdbcUtils.closeResultSet(rs);

    return qtdAtualPicking;
  }

  /**
   * @param itensTarefasReabastecimento Itens que serão usados para confirmar o ressuprimento
   * @param codUsu Código do usuário que gerou a tarefa
   * @param dwfEntityFacade entity
   * @param jdbc conexão
   *
   * @return true se foi possivel confirmar e criar as tarefas
   *
   * @throws Exception sql exc.
   */
  public boolean confirmarTarefasRessuprimento(Collection<ItemTarefaVO> itensTarefasReabastecimento, BigDecimal codUsu,
      EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
    return this.confirmarTarefasRessuprimento(itensTarefasReabastecimento, codUsu, dwfEntityFacade, jdbc, false);
  }

  /**
   * @param itensTarefasReabastecimento Itens que serão usados para confirmar o ressuprimento
   * @param codUsu Código do usuário que gerou a tarefa
   * @param dwfEntityFacade entity
   * @param jdbc conexão
   *
   * @return true se foi possivel confirmar e criar as tarefas
   *
   * @throws Exception sql exc.
   */
  public boolean confirmarTarefasRessuprimento(Collection<ItemTarefaVO> itensTarefasReabastecimento, BigDecimal codUsu,
      EntityFacade dwfEntityFacade, JdbcWrapper jdbc, boolean recuperacaoAvaria) throws Exception {
    // An empty list returns false before any header is created.
    if (itensTarefasReabastecimento.isEmpty()) {
      return false;
    }

    // The header is written before any item is checked, so an item that fails below throws after
    // the header and earlier items were already written.
    BigDecimal nuTarefa = incluirCabecalhoTarefa(codUsu, dwfEntityFacade);
    ProdutoVO produtoVO = null;
    WmsHelper.AtualizadorEstoque atualizador = getAtualizadorEstoque();

    for (ItemTarefaVO itemTarefaVO : itensTarefasReabastecimento) {
      // Corrective and damage-recovery runs can aim above the picking maximum, so only other runs
      // check that the destination stays within ESTMAX.
      if (!ressuprimentoCorretivo && !recuperacaoAvaria) {
        if (!verificaNecessidadeReabastecimento(jdbc, itemTarefaVO)) {
          throw new Exception("Não é necessário o ressuprimento no endereço " + itemTarefaVO.getCODENDDESTINO() + " para o produto " + itemTarefaVO.getCODPROD());
        }
      }

      // Re-checks the reserve against its current free stock, since stock may have moved after the
      // items were planned.
      if (!validaEstoqueDisponivelPulmao(itemTarefaVO, jdbc)) {
        throw new Exception("Não existe estoque suficiente para itt " + itemTarefaVO.toString());
      }

      // The product is reloaded only when CODPROD changes between consecutive items.
      if (produtoVO == null || produtoVO.getCODPROD().intValue() != itemTarefaVO.getCODPROD().intValue()) {
        produtoVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", itemTarefaVO.getCODPROD())).wrapInterface(ProdutoVO.class);
      }

      // Every item gets the NUTAREFA of the single header created above.
      itemTarefaVO.setProperty("NUTAREFA", nuTarefa);

      // Runs after NUTAREFA is set, because the executor lookup and record are keyed by it.
      if (itemTarefaVO.getCODUSUEXEC() != null) {
        inserirExecutanteTarefa(itemTarefaVO, dwfEntityFacade);
      }

      // The executor is cleared before the item is stored; it stays recorded only through
      // ExecutanteTarefa.
      itemTarefaVO.setCODUSUEXEC(null);

      // Pending stock is booked before the item is inserted, for each item in turn.
      atualizarEstoque(dwfEntityFacade, produtoVO, atualizador, itemTarefaVO);

      incluirItemTarefa(dwfEntityFacade, itemTarefaVO, codUsu);
    }
    return true;
  }


  /**
   * The VO is re-wrapped from the persisted entity so values filled on creation reach
   * insereMovimentacaoVertical.
   */
  protected void incluirItemTarefa(EntityFacade dwfEntityFacade, ItemTarefaVO itemTarefaVO, BigDecimal codUsu) throws Exception, PersistenceException {
    PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", itemTarefaVO);
    itemTarefaVO = (ItemTarefaVO) ((DynamicVO) ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);
    if (helper == null) {
      helper = new WmsHelper(codUsu);
    }

    helper.insereMovimentacaoVertical(itemTarefaVO);
  }

  /**
   * Creates the header from default values with situation 'A', the current time as task and change
   * date, and returns the NUTAREFA read back from the persisted entity.
   */
  protected BigDecimal incluirCabecalhoTarefa(BigDecimal codUsu, EntityFacade dwfEntityFacade) throws Exception, PersistenceException {
    TarefaVO tarefaVO = (TarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa", TarefaVO.class);
    tarefaVO.setSITUACAO("A");
    if (this.ressuprimentoCorretivo) {
      tarefaVO.setCODTAREFA(BigDecimal.valueOf(TIPO_TAREFA_REABASTECIMENTO_CORRETIVO));
    } else {
      tarefaVO.setCODTAREFA(BigDecimal.valueOf(TIPO_TAREFA_REABASTECIMENTO));
    }

    Timestamp dtNow = new Timestamp(System.currentTimeMillis());
    tarefaVO.setCODUSU(codUsu);
    tarefaVO.setDTTAREFA(dtNow);
    tarefaVO.setDTALTER(dtNow);
    PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", tarefaVO);
    return ((DynamicVO) tarEntity.getValueObject()).asBigDecimal("NUTAREFA");
  }

  /**
   * Books a pending exit at the origin (QTDORIG in its unit and converted to standard units) and a
   * pending entry at the destination (QTDDEST likewise), resetting the shared updater before each.
   */
  protected void atualizarEstoque(EntityFacade dwfEntityFacade, ProdutoVO produtoVO, WmsHelper.AtualizadorEstoque atualizador,
      ItemTarefaVO itemTarefaVO) throws Exception {
    atualizador.reset();
    atualizador.setPK(WmsHelper.EstoqueEnderecoPK.montaPorEndOrigem(itemTarefaVO));
    atualizador.setSaiPend(itemTarefaVO.getQTDORIG());
    atualizador.setSaiPendVolPad(
        WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.getQTDORIG(), itemTarefaVO.getCODVOLORIG(), produtoVO.getCODVOL()));
    atualizador.adicionarEstoque();

    atualizador.reset();
    atualizador.setPK(WmsHelper.EstoqueEnderecoPK.montaPorEndDestino(itemTarefaVO));
    atualizador.setEntPend(itemTarefaVO.getQTDDEST());
    atualizador.setEntPendVolPad(
        WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.getQTDDEST(),
            itemTarefaVO.getCODVOLDEST(), produtoVO.getCODVOL()));
    atualizador.adicionarEstoque();

    // Clears cached EstoqueEndereco entities so later reads in the session do not return the
    // values held before these updates.
    dwfEntityFacade.clearSessionCache("EstoqueEndereco");
  }

  /**
   * Taken from the WmsHelper.CacheCenter singleton, so every item shares one updater, which is why
   * atualizarEstoque resets it each time; protected so it can be overridden.
   */
  protected WmsHelper.AtualizadorEstoque getAtualizadorEstoque() throws Exception {
    return WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
  }

  /**
   * Returns the first unit from WmsHelper.buscaUnidadesVolume, or null when that call returns
   * null.
   */
  private String buscaMaiorUnidadesProduto(DynamicVO prodVO) throws Exception {
    List<String> unidades = WmsHelper.buscaUnidadesVolume(prodVO, false, false);
    if (unidades == null) {
      return null;
    }

    return unidades.iterator().next();
  }

  /**
   * Automatic mode: the quantity is derived from the picking's minimum and maximum, with no damage
   * recovery.
   */
  public Collection<ItemTarefaVO> processarReabastecimento(EntityFacade dwfEntityFacade, JdbcWrapper jdbc,
      DynamicVO estReceptorVO, DynamicVO enderecoVO) throws Exception {

    return this.processarReabastecimento(dwfEntityFacade, jdbc, estReceptorVO, enderecoVO, null, false);
  }

  public Collection<ItemTarefaVO> processarReabastecimento(EntityFacade dwfEntityFacade, JdbcWrapper jdbc,
      DynamicVO estReceptorVO, DynamicVO enderecoVO, BigDecimal qtdNecessAbastecer, boolean recuperacaoAvaria) throws Exception {
    Collection<ItemTarefaVO> itensTarefa = new ArrayList<>();
    // Para gerar tarefa, endereço deve estar ativo e ser do tipo picking e não deve ser proibido produto.
    if (!enderecoVO.asBoolean("ATIVO") || !enderecoVO.asBoolean("PICKING") || !"N".equals(enderecoVO.asString("PROIBIRPRODUTO"))) {
      return itensTarefa;
    } else {
      // The product-address row is always looked up with controle " ", whatever the stock row's
      // controle.
      DynamicVO tgwExpReceptorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco",
          new Object[] { estReceptorVO.asBigDecimal("CODEND"), estReceptorVO.asBigDecimal("CODPROD"), " " });

      BigDecimal estMaxVolPad = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD"); //Estoque máximo a ser atingido com o reabastecimento.
      BigDecimal estoqueUNPad = estReceptorVO.asBigDecimalOrZero("ESTOQUEVOLPAD"); //Estoque atual do produto que será reabastecido em unidades padrão

      BigDecimal qtdNecessRessuprimentoCorretivo = BigDecimal.ZERO;
      ProdutoVO produtoVO = (ProdutoVO) estReceptorVO.asDymamicVO("Produto").wrapInterface(ProdutoVO.class); // Produto a ser reabastecido.
      String codVolPad = produtoVO.getCODVOL(); // Unidade usada no produto para o estoque padrão (CODVOL)
      String codVolPicking = estReceptorVO.asString("CODVOL"); // Unidade usada no endereço Picking que será reabastecido.
      boolean paramReabastecerEstMinZero = MGECoreParameter.getParameterAsBoolean("com.reabastecimento.estmin.zero");

      // With no quantity given, need is computed here; otherwise the given quantity is in the
      // picking unit.
      if (qtdNecessAbastecer == null) {

        boolean gerarAbastecimento = false;
        // Pending entries count as stock, so a picking already being refilled is not triggered
        // again.
        BigDecimal estoqueAtual = estoqueUNPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD"));
        // Triggers only below the maximum and at or below the minimum; with max 15, min 5 and
        // stock 4 + pending 0 it triggers, while 6 does not. A minimum of 0 triggers only when
        // com.reabastecimento.estmin.zero is on.
        if (estoqueAtual.doubleValue() < tgwExpReceptorVO.asDouble("ESTMAXVOLPAD")) {
          if (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") > 0) {
            if (estoqueAtual.doubleValue() <= tgwExpReceptorVO.asDouble("ESTMINVOLPAD")) {
              gerarAbastecimento = true;
            }
          } else if (paramReabastecerEstMinZero) {
            if (estoqueAtual.doubleValue() <= tgwExpReceptorVO.asDouble("ESTMINVOLPAD")) {
              gerarAbastecimento = true;
            }
          }
        }
        if (!gerarAbastecimento) {
          return itensTarefa;
        }

        // Quantidade necessária para atingir o estoque máximo (ex.: máximo 15 - estoque 6 = reabastecer 9).
        qtdNecessAbastecer = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueAtual);
        // qtdRessuprir is expected in the picking unit, so the standard-unit need is converted
        // when the units differ.
        if (!codVolPad.equals(codVolPicking)) {
          qtdNecessAbastecer = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdNecessAbastecer, produtoVO.getCODVOL(), estReceptorVO.asString("CODVOL"));
        }
      } else {
        if (recuperacaoAvaria) {
          // Reabastece pelo menos até o estoque máximo do picking.
          BigDecimal qtdReabastecerUNPad = null;
          if (!codVolPad.equals(codVolPicking)) {
            qtdReabastecerUNPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdNecessAbastecer, codVolPicking, codVolPad);
          } else {
            qtdReabastecerUNPad = qtdNecessAbastecer;
          }
          // E.g. requested 8 and maximum 15 gives 15; requested 20 keeps 20.
          qtdReabastecerUNPad = BigDecimalUtil.max(qtdReabastecerUNPad, tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD"));
          if (!codVolPad.equals(codVolPicking)) {
            qtdNecessAbastecer = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdReabastecerUNPad, codVolPad, codVolPicking);
          } else {
            qtdNecessAbastecer = qtdReabastecerUNPad;
          }
        } else if (this.ressuprimentoCorretivo) {
          // The corrective need is kept apart so gerarItemTarefaRessuprimento can decide whether
          // it was met; the quantity sought grows by the product-address's ESTMAX.
          qtdNecessRessuprimentoCorretivo = qtdNecessAbastecer;
          qtdNecessAbastecer = qtdNecessAbastecer.add(tgwExpReceptorVO.asBigDecimalOrZero("ESTMAX"));
        }
      }

      // Automatic and corrective runs always use current pulmão stock only and executor 0.
      RessuprimentoInfoParameter ressuprimentoInfo = new RessuprimentoInfoParameter();
      ressuprimentoInfo.codProd = estReceptorVO.asBigDecimal("CODPROD");
      ressuprimentoInfo.controle = estReceptorVO.asString("CONTROLE");
      ressuprimentoInfo.codEmp = estReceptorVO.asBigDecimal("CODEMP");
      ressuprimentoInfo.estoqueUNPad = estoqueUNPad;
      ressuprimentoInfo.ordem = tgwExpReceptorVO.asBigDecimal("ORDEM");
      ressuprimentoInfo.estMaxUNPad = estMaxVolPad;
      ressuprimentoInfo.codEnd = estReceptorVO.asBigDecimal("CODEND");
      ressuprimentoInfo.codVolPad = codVolPad;
      ressuprimentoInfo.codExecutante = BigDecimal.ZERO;
      ressuprimentoInfo.qtdRessuprir = qtdNecessAbastecer;
      ressuprimentoInfo.qtdNecessRessuprimentoCorretivo = qtdNecessRessuprimentoCorretivo;
      ressuprimentoInfo.entradasPendUNPad = BigDecimal.ZERO;
      ressuprimentoInfo.codVolPk = codVolPicking;
      ressuprimentoInfo.apenasEstoqueAtualPulmao = true;
      ressuprimentoInfo.gerarMenosQuantidadeTarefas = false;

      // In corrective mode this list can come back empty when neither need was met.
      Collection<Map<String, Object>> tarefasRessuprimentoPorEndereco = gerarItemTarefaRessuprimento(ressuprimentoInfo, jdbc, dwfEntityFacade);
      for (Map<String, Object> itemTarefaMap : tarefasRessuprimentoPorEndereco) {
        ItemTarefaVO itemTarefaVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
        for (Map.Entry<String, Object> entry : itemTarefaMap.entrySet()) {
          String fieldName = entry.getKey();
          Object value = entry.getValue();

          // Only declared VO properties are copied, so display keys are dropped; CODUSUEXEC is
          // skipped so these items register no executor.
          if (!"CODUSUEXEC".equals(fieldName) && itemTarefaVO.containsProperty(fieldName)) {
            itemTarefaVO.setProperty(fieldName, value);
          }

        }
        itensTarefa.add(itemTarefaVO);
      }
      // Confirmed with user 0; false happens only for an empty list, and a failing item throws
      // instead.
      if (!confirmarTarefasRessuprimento(itensTarefa, BigDecimal.ZERO, dwfEntityFacade, jdbc, recuperacaoAvaria)) {
        itensTarefa.clear();
      }

      return itensTarefa;
    }
  }

  /**
   * True when the origin is a non-picking address with EXCLCONF 'N' and EXPEDICAO 'S' whose free
   * stock (ESTOQUE - SAIDASPEND) in the item's unit equals QTDORIG, or is at least QTDORIG when
   * FRAGMENTAEST is 'S'. Free 30 with QTDORIG 25 passes only if fragmentable.
   */
  protected boolean validaEstoqueDisponivelPulmao(ItemTarefaVO itemTarefaVO, JdbcWrapper jdbc) throws Exception {
    if (sqlValidaEstoque == null) {
      sqlValidaEstoque = new NativeSql(jdbc);
      sqlValidaEstoque.setReuseStatements(true);
      sqlValidaEstoque.appendSql(" SELECT 1 FROM TGWEND ED WHERE");
      sqlValidaEstoque.appendSql(" ED.PICKING = 'N' AND ");
      sqlValidaEstoque.appendSql("  ED.EXCLCONF = 'N' AND  ");
      sqlValidaEstoque.appendSql("  ED.EXPEDICAO = 'S' AND  ");
      sqlValidaEstoque.appendSql("  ED.CODEND = :CODEND AND  ");
      sqlValidaEstoque.appendSql("  \tEXISTS (  ");
      sqlValidaEstoque.appendSql("  \t\tSELECT 1 FROM TGWEST EST  ");
      sqlValidaEstoque.appendSql("  \t\t\tWHERE EST.CODEND = ED.CODEND  ");
      sqlValidaEstoque.appendSql("  \t\t\tAND EST.CODPROD = :CODPROD ");
      sqlValidaEstoque.appendSql("  \t\t\tAND EST.CONTROLE = :CONTROLE ");
      sqlValidaEstoque.appendSql("  \t\t\tAND EST.CODVOL = :CODVOL ");
      sqlValidaEstoque.appendSql("  \t\t\tAND (((EST.ESTOQUE - EST.SAIDASPEND) >= :QTDORIGEM AND ED.FRAGMENTAEST = 'S') OR ((EST.ESTOQUE - EST.SAIDASPEND) = :QTDORIGEM))");
      sqlValidaEstoque.appendSql("  \t)  ");
    }

    // Bound again on every call because the statement is reused.
    sqlValidaEstoque.setNamedParameter("CODEND", itemTarefaVO.getCODENDORIGEM());
    sqlValidaEstoque.setNamedParameter("CODPROD", itemTarefaVO.getCODPROD());
    sqlValidaEstoque.setNamedParameter("CONTROLE", itemTarefaVO.getCONTROLE());
    sqlValidaEstoque.setNamedParameter("CODVOL", itemTarefaVO.getCODVOLORIG());
    sqlValidaEstoque.setNamedParameter("QTDORIGEM", itemTarefaVO.getQTDORIG());
    ResultSet rs = sqlValidaEstoque.executeQuery();
    boolean existeEstoque = false;
    if (rs.next()) {
      existeEstoque = true;
    }
    JdbcUtils.closeResultSet(rs);

    return existeEstoque;
  }

  /**
   * Passes when stock plus pending entries plus QTDDEST stays within the product-address ESTMAX: 6
   * + 0 + 9 = 15 against 15 passes, while QTDDEST 10 gives 16 and fails. No matching row,
   * including no product-address with the same controle, counts as needed.
   */
  protected boolean verificaNecessidadeReabastecimento(JdbcWrapper jdbc, ItemTarefaVO itemVO) throws Exception {
    if (sqlValidaTarefaReabastecimento == null) {
      sqlValidaTarefaReabastecimento = new NativeSql(jdbc);
      sqlValidaTarefaReabastecimento.setReuseStatements(true);
      sqlValidaTarefaReabastecimento.appendSql(" SELECT (EST.ESTOQUE + EST.ENTRADASPEND + :QTDDESTINO) AS ESTOQUENOVO, PXE.ESTMAX ");
      sqlValidaTarefaReabastecimento.appendSql("   FROM TGWEST EST INNER JOIN TGWEXP PXE ON (    PXE.CODPROD = EST.CODPROD ");
      sqlValidaTarefaReabastecimento.appendSql("                                             AND PXE.CODEND = EST.CODEND ");
      sqlValidaTarefaReabastecimento.appendSql("                                             AND PXE.CONTROLE = EST.CONTROLE) ");
      sqlValidaTarefaReabastecimento.appendSql("  WHERE EST.CODEMP = :CODEMP ");
      sqlValidaTarefaReabastecimento.appendSql("    AND EST.CODLOCAL = :CODLOCAL ");
      sqlValidaTarefaReabastecimento.appendSql("    AND EST.CONTROLE = :CONTROLE ");
      sqlValidaTarefaReabastecimento.appendSql("    AND EST.CODEND = :CODEND ");
      sqlValidaTarefaReabastecimento.appendSql("    AND EST.CODPROD = :CODPROD ");
      sqlValidaTarefaReabastecimento.appendSql("    AND EST.CODVOL = :CODVOL ");
    }

    sqlValidaTarefaReabastecimento.setNamedParameter("CODEMP", itemVO.getCODEMP());
    sqlValidaTarefaReabastecimento.setNamedParameter("CODLOCAL", itemVO.getCODLOCAL());
    sqlValidaTarefaReabastecimento.setNamedParameter("CONTROLE", itemVO.getCONTROLE());
    sqlValidaTarefaReabastecimento.setNamedParameter("CODEND", itemVO.getCODENDDESTINO());
    sqlValidaTarefaReabastecimento.setNamedParameter("CODPROD", itemVO.getCODPROD());
    sqlValidaTarefaReabastecimento.setNamedParameter("CODVOL", itemVO.getCODVOLDEST());
    sqlValidaTarefaReabastecimento.setNamedParameter("QTDDESTINO", itemVO.getQTDDEST());
    boolean result = false;
    ResultSet rs = sqlValidaTarefaReabastecimento.executeQuery();
    if (rs.next()) {
      result = rs.getDouble("ESTOQUENOVO") <= rs.getDouble("ESTMAX");
    } else {
      result = true;
    }
    JdbcUtils.closeResultSet(rs);
    return result;
  }

  /**
   * Registers the executor at most once per task and executor, type 'B', with CHAVE holding
   * NUTAREFA; CODUSU is the logged-in user, not the task creator passed elsewhere.
   */
  private void inserirExecutanteTarefa(ItemTarefaVO itemTarefaVO, EntityFacade dwfEntityFacade) throws Exception {
    boolean existeExecutanteTarefa = dwfEntityFacade.findByDynamicFilter("ExecutanteTarefa",
        " this.CODUSUEXEC = " + itemTarefaVO.getCODUSUEXEC() + " AND " + " this.TIPTAREFA =  'B' AND this.CHAVE = " + itemTarefaVO.getNUTAREFA()).size() > 0;
    if (!existeExecutanteTarefa) {
      DynamicVO executanteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ExecutanteTarefa");
      executanteVO.setProperty("CHAVE", itemTarefaVO.getNUTAREFA());
      executanteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
      executanteVO.setProperty("CODUSUEXEC", itemTarefaVO.getCODUSUEXEC());
      executanteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
      executanteVO.setProperty("NUTAREFA", itemTarefaVO.getNUTAREFA());
      executanteVO.setProperty("SITTAREFA", itemTarefaVO.getSITUACAO());
      executanteVO.setProperty("TIPTAREFA", "B");
      dwfEntityFacade.createEntity("ExecutanteTarefa", (EntityVO) executanteVO);
    }
  }

  /**
   * Fetches both addresses in one query and keys the rows by CODEND; when origin equals
   * destination the map has a single entry. ORDEM is read as text.
   */
  protected Map<BigDecimal, Map<String, String>> getDescricaoEndereco(BigDecimal codEndOrigem, BigDecimal codEndDestino,
      JdbcWrapper jdbc) throws Exception {
    if (buscaDescricaoEndereco == null) {
      buscaDescricaoEndereco = new NativeSql(jdbc);
      buscaDescricaoEndereco.setReuseStatements(true);
      buscaDescricaoEndereco.appendSql(" SELECT CODEND, DESCREND, ENDERECO, ORDEM FROM TGWEND WHERE CODEND = :ORIGEM OR CODEND = :DESTINO ");
    }

    Map<BigDecimal, Map<String, String>> result = new HashMap<>();
    buscaDescricaoEndereco.setNamedParameter("ORIGEM", codEndOrigem);
    buscaDescricaoEndereco.setNamedParameter("DESTINO", codEndDestino);
    ResultSet rs = buscaDescricaoEndereco.executeQuery();
    while (rs.next()) {
      Map<String, String> campos = new HashMap<>();
      campos.put("DESCREND", rs.getString("DESCREND"));
      campos.put("ENDERECO", rs.getString("ENDERECO"));
      campos.put("ORDEM", rs.getString("ORDEM"));

      result.put(rs.getBigDecimal("CODEND"), campos);
    }
    JdbcUtils.closeResultSet(rs);

    return result;
  }

  /**
   * Returns an empty string when the user code has no row.
   */
  protected String getNomeUsuario(BigDecimal codUsu, JdbcWrapper jdbc) throws Exception {
    if (buscaDescricaoExecutante == null) {
      buscaDescricaoExecutante = new NativeSql(jdbc);
      buscaDescricaoExecutante.setReuseStatements(true);
      buscaDescricaoExecutante.appendSql(" SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = :CODUSU ");
    }

    buscaDescricaoExecutante.setNamedParameter("CODUSU", codUsu);

    String nome = "";
    ResultSet rset = buscaDescricaoExecutante.executeQuery();
    if (rset.next()) {
      nome = rset.getString("NOMEUSU");
    }
    rset.close();

    return nome;
  }

  /**
   * Read by gerarItemTarefaRessuprimento, confirmarTarefasRessuprimento, incluirCabecalhoTarefa
   * and processarReabastecimento, so it should be set before the first of them runs.
   */
  public void setRessuprimentoCorretivo(boolean ressuprimentoCorretivo) {
    this.ressuprimentoCorretivo = ressuprimentoCorretivo;
  }
}
