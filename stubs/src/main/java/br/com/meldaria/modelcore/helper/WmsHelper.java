// Stand-in for the host ERP platform: WMS stock and task service (TGWEST stock, TGWTAR/TGWITT tasks, TGWTDP links, docks).
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TipoEquipamentoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.Pair;
import org.jdom.Element;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Arrays;

public class WmsHelper {

    private static final String CHAVE_EST = " WHERE CODEMP = :CODEMP AND CODLOCAL = :CODLOCAL AND CONTROLE = :CONTROLE"
            + " AND CODEND = :CODEND AND CODPROD = :CODPROD AND CODVOL = :CODVOL AND CODPARC = :CODPARC";

    private final BigDecimal codUsu;

    public WmsHelper(BigDecimal codUsu) { this.codUsu = codUsu; }

    public enum TipoTarefa {
        CONFERENCIA(1), TRANSFERENCIA(5);

        private final long codTarefa;

        TipoTarefa(long codTarefa) {
            this.codTarefa = codTarefa;
        }

        public long getCodTarefa() { return codTarefa; }
    }

    /** Ordinal = parameter wms.configuracao.registro.ocorrencia (0 when unset). */
    public enum OpcaoLancamentoSolicitacaoOcorrencia { NUNCA, SEMPRE, EM_CASO_DE_CORTE }

    /** Per-thread cache of the facade, the JDBC wrapper, prepared statements and the stock updater. */
    public static class CacheCenter {
        private static final ThreadLocal<CacheCenter> ATUAL = new ThreadLocal<>();
        private final EntityFacade facade;
        private JdbcWrapper jdbc;
        private final Map<String, NativeSql> sqls = new HashMap<>();
        private AtualizadorEstoque atualizador;

        private CacheCenter(EntityFacade facade) {
            this.facade = facade;
        }

        public static void registryInstance(EntityFacade facade) {
            CacheCenter c = ATUAL.get();
            if (c == null || c.facade != facade) {
                ATUAL.set(new CacheCenter(facade));
            }
        }

        public static CacheCenter getInstance() {
            CacheCenter c = ATUAL.get();
            if (c == null) {
                throw new IllegalStateException("WmsHelper.CacheCenter não registrado para esta thread.");
            }
            return c;
        }

        /** The cached wrapper, or the facade's own when none was put. */
        public static JdbcWrapper getJdbc() {
            CacheCenter c = getInstance();
            return c.jdbc != null ? c.jdbc : c.facade.getJdbcWrapper();
        }

        public static void reset() {
            CacheCenter c = ATUAL.get();
            if (c != null) {
                c.sqls.clear();
                c.atualizador = null;
            }
        }

        public static void unregistry() {
            ATUAL.remove();
        }

        public void putJdbcOnCache(JdbcWrapper jdbc) { this.jdbc = jdbc; }

        public EntityFacade getEntityFacade() { return facade; }

        public NativeSql getSQLFromCache(String chave) { return sqls.get(chave); }

        public void putSQLOnCache(String chave, NativeSql sql) {
            sqls.put(chave, sql);
        }

        public AtualizadorEstoque getAtualizadorEstoque() {
            if (atualizador == null) {
                atualizador = new AtualizadorEstoque();
            }
            return atualizador;
        }
    }

    /** Key of one TGWEST row. */
    public static class EstoqueEnderecoPK {
        private final BigDecimal codEmp, codLocal, codEnd, codProd, codParc;
        private final String controle, codVol;

        public EstoqueEnderecoPK(BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codEnd, BigDecimal codProd,
                String codVol, BigDecimal codParc) {
            this.codEmp = codEmp;
            this.codLocal = zero(codLocal);
            this.controle = WmsHelper.getControle(controle);
            this.codEnd = codEnd;
            this.codProd = codProd;
            this.codVol = codVol;
            this.codParc = zero(codParc);
        }

        /** Origin (CODENDORIGEM, CODVOLORIG) or destination (CODENDDESTINO, CODVOLDEST) stock of a task item. */
        public EstoqueEnderecoPK(DynamicVO itt, boolean origem) {
            this(itt.asBigDecimal("CODEMP"), itt.asBigDecimal("CODLOCAL"), itt.asString("CONTROLE"),
                    itt.asBigDecimal(origem ? "CODENDORIGEM" : "CODENDDESTINO"), itt.asBigDecimal("CODPROD"),
                    itt.asString(origem ? "CODVOLORIG" : "CODVOLDEST"), BigDecimal.ZERO);
        }

        public static EstoqueEnderecoPK montaPorEndOrigem(DynamicVO itt) { return new EstoqueEnderecoPK(itt, true); }

        public static EstoqueEnderecoPK montaPorEndDestino(DynamicVO itt) { return new EstoqueEnderecoPK(itt, false); }

        public DynamicVO find(EntityFacade facade) throws Exception {
            return (DynamicVO) facade.findEntityByPrimaryKeyAsVO("EstoqueEndereco",
                    new Object[] { codEmp, codLocal, controle, codEnd, codProd, codVol, codParc });
        }

        public BigDecimal getCodEnd() { return codEnd; }

        public BigDecimal getCodProd() { return codProd; }

        public String getCodVol() { return codVol; }

        public String getControle() { return controle; }
    }

    /** Adds to or subtracts from one TGWEST row the quantities set; the row is created when absent and dropped when all reach zero. */
    public static class AtualizadorEstoque {
        private BigDecimal codEmp, codLocal, codEnd, codProd, codParc;
        private String controle, codVol;
        private BigDecimal estoque, estVolPad, entPend, entPendVolPad, saiPend, saiPendVolPad;
        private Timestamp dtRec, dtVal;

        public void setPK(Object pk) {
            EstoqueEnderecoPK p = (EstoqueEnderecoPK) pk;
            codEmp = p.codEmp;
            codLocal = p.codLocal;
            controle = p.controle;
            codEnd = p.codEnd;
            codProd = p.codProd;
            codVol = p.codVol;
            codParc = p.codParc;
        }

        public void setPK(BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codEnd, BigDecimal codProd, String codVol) {
            setPK(new EstoqueEnderecoPK(codEmp, codLocal, controle, codEnd, codProd, codVol, BigDecimal.ZERO));
        }

        public void setCodEnd(BigDecimal codEnd) { this.codEnd = codEnd; }

        public void setCodVol(String codVol) { this.codVol = codVol; }

        public void setEstoque(BigDecimal v) { estoque = v; }

        public void setEstVolPad(BigDecimal v) { estVolPad = v; }

        public void setEntPend(BigDecimal v) { entPend = v; }

        public void setEntPendVolPad(BigDecimal v) { entPendVolPad = v; }

        public void setSaiPend(BigDecimal v) { saiPend = v; }

        public void setSaiPendVolPad(BigDecimal v) { saiPendVolPad = v; }

        public void setDtRec(Timestamp v) { dtRec = v; }

        public void setDtVal(Timestamp v) { dtVal = v; }

        /** Clears quantities and dates; the key stays. */
        public void reset() {
            estoque = estVolPad = entPend = entPendVolPad = saiPend = saiPendVolPad = null;
            dtRec = dtVal = null;
        }

        public void adicionarEstoque() throws Exception {
            aplicar(BigDecimal.ONE);
        }

        public void subtrairEstoque() throws Exception {
            aplicar(BigDecimal.ONE.negate());
        }

        private void aplicar(BigDecimal sinal) throws Exception {
            List<Object> p = new ArrayList<>(Arrays.asList("CODEMP", codEmp, "CODLOCAL", zero(codLocal), "CONTROLE", WmsHelper.getControle(controle),
                    "CODEND", codEnd, "CODPROD", codProd, "CODVOL", codVol, "CODPARC", zero(codParc),
                    "EST", zero(estoque).multiply(sinal), "ESTPAD", zero(estVolPad).multiply(sinal),
                    "ENT", zero(entPend).multiply(sinal), "ENTPAD", zero(entPendVolPad).multiply(sinal),
                    "SAI", zero(saiPend).multiply(sinal), "SAIPAD", zero(saiPendVolPad).multiply(sinal)));
            String datas = "";
            if (dtVal != null) {
                datas += ", DTVAL = :DTVAL";
                p.addAll(List.of("DTVAL", dtVal));
            }
            if (dtRec != null) {
                datas += ", DTREC = :DTREC";
                p.addAll(List.of("DTREC", dtRec));
            }
            Object[] params = p.toArray();
            boolean existia = executa(jdbc(), "UPDATE TGWEST SET ESTOQUE = COALESCE(ESTOQUE, 0) + :EST,"
                    + " ESTOQUEVOLPAD = COALESCE(ESTOQUEVOLPAD, 0) + :ESTPAD, ENTRADASPEND = COALESCE(ENTRADASPEND, 0) + :ENT,"
                    + " ENTRPENDVOLPAD = COALESCE(ENTRPENDVOLPAD, 0) + :ENTPAD, SAIDASPEND = COALESCE(SAIDASPEND, 0) + :SAI,"
                    + " SAIDPENDVOLPAD = COALESCE(SAIDPENDVOLPAD, 0) + :SAIPAD" + datas + CHAVE_EST, params);
            if (!existia) {
                executa(jdbc(), "INSERT INTO TGWEST (CODEMP, CODLOCAL, CONTROLE, CODEND, CODPROD, CODVOL, CODPARC, ESTOQUE,"
                        + " ESTOQUEVOLPAD, ENTRADASPEND, ENTRPENDVOLPAD, SAIDASPEND, SAIDPENDVOLPAD" + datas.replaceAll(" = :\\w+", "")
                        + ") VALUES (:CODEMP, :CODLOCAL, :CONTROLE, :CODEND, :CODPROD, :CODVOL, :CODPARC, :EST, :ESTPAD, :ENT,"
                        + " :ENTPAD, :SAI, :SAIPAD" + datas.replaceAll("\\w+ = ", "") + ")", params);
            }
            executa(jdbc(), "DELETE FROM TGWEST" + CHAVE_EST + " AND COALESCE(ESTOQUE, 0) = 0 AND COALESCE(ESTOQUEVOLPAD, 0) = 0"
                    + " AND COALESCE(ENTRADASPEND, 0) = 0 AND COALESCE(ENTRPENDVOLPAD, 0) = 0 AND COALESCE(SAIDASPEND, 0) = 0"
                    + " AND COALESCE(SAIDPENDVOLPAD, 0) = 0", p.subList(0, 14).toArray());
        }
    }

    public static class ItemTarefaPK {
        private final BigDecimal nuTarefa, sequencia;

        public ItemTarefaPK(BigDecimal nuTarefa, BigDecimal sequencia) {
            this.nuTarefa = nuTarefa;
            this.sequencia = sequencia;
        }

        public PersistentLocalEntity findEntity(EntityFacade facade) throws Exception {
            return facade.findEntityByPrimaryKey("ItemTarefa", new Object[] { nuTarefa, sequencia });
        }
    }

    public static class CodProdCodVolPair {
        private final BigDecimal codProd, codLocal;
        private final String codVol;

        public CodProdCodVolPair(BigDecimal codProd, String codVol, BigDecimal codLocal) {
            this.codProd = codProd;
            this.codVol = codVol;
            this.codLocal = codLocal;
        }

        public BigDecimal getCodProd() { return codProd; }

        public String getCodVol() { return codVol; }

        public BigDecimal getCodLocal() { return codLocal; }
    }

    /** Product stock key (company, local, product, unit, control) used to net adjustments. */
    public static class ProdutoEstoqueAjuste {
        private final BigDecimal codEmp, codLocal, codProd;
        private final String codVol, controle;

        public ProdutoEstoqueAjuste(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String codVol, String controle) {
            this.codEmp = codEmp;
            this.codLocal = codLocal;
            this.codProd = codProd;
            this.codVol = codVol;
            this.controle = controle;
        }

        public static ProdutoEstoqueAjuste montaPorInfoEndereco(Map<String, Object> info) {
            return new ProdutoEstoqueAjuste((BigDecimal) info.get("CODEMP"), (BigDecimal) info.get("CODLOCAL"),
                    (BigDecimal) info.get("CODPROD"), (String) info.get("CODVOL"), (String) info.get("CONTROLE"));
        }

        public BigDecimal getCodEmp() { return codEmp; }

        public BigDecimal getCodLocal() { return codLocal; }

        public BigDecimal getCodProd() { return codProd; }

        public String getCodVol() { return codVol; }

        public String getControle() { return controle; }

        private List<Object> chave() {
            return Arrays.asList(norm(codEmp), norm(codLocal), norm(codProd), codVol, controle);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ProdutoEstoqueAjuste && chave().equals(((ProdutoEstoqueAjuste) o).chave());
        }

        @Override
        public int hashCode() { return chave().hashCode(); }
    }

    public static class UnidadeAlternativaInfo {
        private String codVol, divideMultiplica;
        private BigDecimal qtd;

        public String getCodVol() { return codVol; }

        public void setCodVol(String codVol) { this.codVol = codVol; }

        public String getDivideMultiplica() { return divideMultiplica; }

        public void setDivideMultiplica(String divideMultiplica) { this.divideMultiplica = divideMultiplica; }

        public BigDecimal getQtd() { return qtd; }

        public void setQtd(BigDecimal qtd) { this.qtd = qtd; }
    }

    /** The company's special addresses (TGFEMP). */
    public static class EnderecosEspeciais {
        private final BigDecimal codEndPerda;

        EnderecosEspeciais(BigDecimal codEndPerda) {
            this.codEndPerda = codEndPerda;
        }

        public BigDecimal getCodEndPerda() { return codEndPerda; }
    }

    // ---- tasks and pending stock -------------------------------------------------------------------

    /** Creates an open TGWTAR header of the given type. */
    public PersistentLocalEntity insereTarefa(TipoTarefa tipo, BigDecimal codEmp, BigDecimal ordemCarga, BigDecimal nuConferencia)
            throws Exception {
        EntityFacade dwf = dwf();
        DynamicVO tarVO = (DynamicVO) dwf.getDefaultValueObjectInstance("Tarefa");
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        tarVO.setProperty("CODTAREFA", BigDecimal.valueOf(tipo.getCodTarefa()));
        tarVO.setProperty("SITUACAO", "A");
        tarVO.setProperty("CODUSU", codUsu);
        tarVO.setProperty("DTTAREFA", agora);
        tarVO.setProperty("DTALTER", agora);
        tarVO.setProperty("CODEMPOC", codEmp);
        tarVO.setProperty("ORDEMCARGA", ordemCarga);
        tarVO.setProperty("NUCONFERENCIA", nuConferencia);
        return dwf.createEntity("Tarefa", (EntityVO) tarVO);
    }

    /** Stores the items under the task; transfer items also book their pending exit and entry. */
    public void insereItensTarefa(TipoTarefa tipo, BigDecimal nuTarefa, List<DynamicVO> itens) throws Exception {
        for (DynamicVO itt : itens) {
            itt.setProperty("NUTAREFA", nuTarefa);
            itt.setProperty("SEQUENCIA", null);
            if (itt.asString("SITUACAO") == null) {
                itt.setProperty("SITUACAO", "A");
            }
            DynamicVO criado = (DynamicVO) dwf().createEntity("ItemTarefa", (EntityVO) itt).getValueObject();
            if (tipo == TipoTarefa.TRANSFERENCIA) {
                atualizaEstoqueTarefa(criado, criado.asBigDecimal("QTDORIG"), criado.asBigDecimal("QTDDEST"), null);
            }
        }
    }

    /** Adds qtdOrig to the origin's pending exit and qtdDest to the destination's pending entry (negative values reverse them). */
    public void atualizaEstoqueTarefa(DynamicVO itt, BigDecimal qtdOrig, BigDecimal qtdDest, Object naoUsado) throws Exception {
        AtualizadorEstoque a = new AtualizadorEstoque();
        if (qtdOrig != null && qtdOrig.signum() != 0) {
            a.setPK(EstoqueEnderecoPK.montaPorEndOrigem(itt));
            a.setSaiPend(qtdOrig);
            a.setSaiPendVolPad(volPad(itt.asBigDecimal("CODPROD"), qtdOrig, itt.asString("CODVOLORIG")));
            a.adicionarEstoque();
        }
        if (qtdDest != null && qtdDest.signum() != 0) {
            a.reset();
            a.setPK(EstoqueEnderecoPK.montaPorEndDestino(itt));
            a.setEntPend(qtdDest);
            a.setEntPendVolPad(volPad(itt.asBigDecimal("CODPROD"), qtdDest, itt.asString("CODVOLDEST")));
            a.adicionarEstoque();
        }
    }

    /** Moves stock from pk to codEndDestino through a transfer task: done at once (atomica) or left open with pending stock. */
    public static void gerarTransferenciaEnderecosEspeciais(EstoqueEnderecoPK pk, BigDecimal qtd, BigDecimal codEndDestino,
            BigDecimal codUsu, boolean atomica) throws Exception {
        WmsHelper helper = new WmsHelper(codUsu);
        DynamicVO tarVO = (DynamicVO) helper.insereTarefa(TipoTarefa.TRANSFERENCIA, null, null, null).getValueObject();
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        DynamicVO itt = (DynamicVO) dwf().getDefaultValueObjectInstance("ItemTarefa");
        itt.setProperty("NUTAREFA", tarVO.asBigDecimal("NUTAREFA"));
        itt.setProperty("CODEMP", pk.codEmp);
        itt.setProperty("CODLOCAL", pk.codLocal);
        itt.setProperty("CONTROLE", pk.controle);
        itt.setProperty("CODPROD", pk.codProd);
        itt.setProperty("CODENDORIGEM", pk.codEnd);
        itt.setProperty("CODENDDESTINO", codEndDestino);
        itt.setProperty("CODVOLORIG", pk.codVol);
        itt.setProperty("CODVOLDEST", pk.codVol);
        itt.setProperty("QTDORIG", qtd);
        itt.setProperty("QTDDEST", qtd);
        itt.setProperty("QTDVOLPAD", volPad(pk.codProd, qtd, pk.codVol));
        itt.setProperty("SITUACAO", atomica ? "F" : "A");
        if (atomica) {
            itt.setProperty("CODUSUEXEC", codUsu);
            itt.setProperty("DHINICIALEXEC", agora);
            itt.setProperty("DHFINALEXEC", agora);
        }
        itt = (DynamicVO) dwf().createEntity("ItemTarefa", (EntityVO) itt).getValueObject();
        if (!atomica) {
            helper.atualizaEstoqueTarefa(itt, qtd, qtd, null);
            return;
        }
        AtualizadorEstoque a = new AtualizadorEstoque();
        a.setPK(pk);
        a.setEstoque(qtd);
        a.setEstVolPad(itt.asBigDecimal("QTDVOLPAD"));
        a.subtrairEstoque();
        a.setCodEnd(codEndDestino);
        a.adicionarEstoque();
        helper.finalizaTarefa(tarVO.asBigDecimal("NUTAREFA"));
    }

    /** Points the items going to codEndAnt at codEndNovo; open items carry their pending entry along. */
    public static void alterarEnderecoDestino(EntityFacade facade, BigDecimal codEndAnt, Collection<PersistentLocalEntity> itens,
            BigDecimal codEndNovo) throws Exception {
        AtualizadorEstoque a = new AtualizadorEstoque();
        for (PersistentLocalEntity entity : itens) {
            DynamicVO itt = (DynamicVO) entity.getValueObject();
            if (itt.asBigDecimal("CODENDDESTINO") == null || itt.asBigDecimal("CODENDDESTINO").compareTo(codEndAnt) != 0) {
                continue;
            }
            if ("A".equals(itt.asString("SITUACAO")) || "E".equals(itt.asString("SITUACAO"))) {
                a.reset();
                a.setPK(EstoqueEnderecoPK.montaPorEndDestino(itt));
                a.setEntPend(itt.asBigDecimalOrZero("QTDDEST"));
                a.setEntPendVolPad(volPad(itt.asBigDecimal("CODPROD"), itt.asBigDecimalOrZero("QTDDEST"), itt.asString("CODVOLDEST")));
                a.subtrairEstoque();
                a.setCodEnd(codEndNovo);
                a.adicionarEstoque();
            }
            itt.setProperty("CODENDDESTINO", codEndNovo);
            entity.setValueObject((EntityVO) itt);
        }
    }

    /** No split rule can be read from the callers: the release goes on with the separations as they are. */
    public static void gerarSplitSeparacoes(BigDecimal codEmp, BigDecimal ordemCarga, BigDecimal codAreaSep, JdbcWrapper jdbc,
            EntityFacade facade) {
    }

    /** Records that the item (NUTAREFADEP, SEQUENCIADEP) waits for the item (NUTAREFA, SEQUENCIA). */
    public static void insereDependencia(BigDecimal nuTarefaDep, BigDecimal sequenciaDep, BigDecimal nuTarefa, BigDecimal sequencia,
            BigDecimal qtdDep, EntityFacade facade) throws Exception {
        DynamicVO tdpVO = (DynamicVO) facade.getDefaultValueObjectInstance("TarefaDependente");
        tdpVO.setProperty("NUTAREFADEP", nuTarefaDep);
        tdpVO.setProperty("SEQUENCIADEP", sequenciaDep);
        tdpVO.setProperty("NUTAREFA", nuTarefa);
        tdpVO.setProperty("SEQUENCIA", sequencia);
        tdpVO.setProperty("QTDDEP", qtdDep);
        facade.createEntity("TarefaDependente", (EntityVO) tdpVO);
    }

    /** Drops the item's dependency links (TGWTDP rows on either side). */
    public void cancelaDependencias(DynamicVO itt) throws Exception {
        executa(jdbc(), "DELETE FROM TGWTDP WHERE (NUTAREFADEP = :NUTAREFA AND SEQUENCIADEP = :SEQUENCIA)"
                + " OR (NUTAREFA = :NUTAREFA AND SEQUENCIA = :SEQUENCIA)", "NUTAREFA", itt.asBigDecimal("NUTAREFA"), "SEQUENCIA",
                itt.asBigDecimal("SEQUENCIA"));
    }

    public boolean existeTarefaEmAndamento(BigDecimal nuTarefa) throws Exception {
        return existe("SELECT 1 FROM TGWITT WHERE NUTAREFA = :NUTAREFA AND SITUACAO IN ('A', 'E')", "NUTAREFA", nuTarefa);
    }

    public void finalizaTarefa(BigDecimal nuTarefa) throws Exception {
        executa(jdbc(), "UPDATE TGWTAR SET SITUACAO = 'F', DTALTER = CURRENT_TIMESTAMP WHERE NUTAREFA = :NUTAREFA", "NUTAREFA", nuTarefa);
    }

    /** True when the conference has an open recount (task 1) item for the product. */
    public boolean existeTarefaRecontagem(BigDecimal nuConferencia, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd,
            String controle) throws Exception {
        return existe("SELECT 1 FROM TGWTAR TAR JOIN TGWITT ITT ON ITT.NUTAREFA = TAR.NUTAREFA WHERE TAR.NUCONFERENCIA = :NUCONFERENCIA"
                + " AND TAR.CODTAREFA = 1 AND ITT.SITUACAO = 'A' AND ITT.CODEMP = :CODEMP AND COALESCE(ITT.CODLOCAL, 0) = :CODLOCAL"
                + " AND ITT.CODPROD = :CODPROD AND (:CONTROLE = ' ' OR ITT.CONTROLE = :CONTROLE)", "NUCONFERENCIA", nuConferencia,
                "CODEMP", codEmp, "CODLOCAL", zero(codLocal), "CODPROD", codProd, "CONTROLE", getControle(controle));
    }

    /** An open replenishment item (task 4 or 15) on the same route, product and units, as (NUTAREFA, SEQUENCIA), or null. */
    public Pair buscaTarefaParaSomarRessuprimento(ItemTarefaVO itt) throws Exception {
        Object[] r = primeiraLinha(jdbc(), "SELECT ITT.NUTAREFA, ITT.SEQUENCIA FROM TGWITT ITT JOIN TGWTAR TAR ON TAR.NUTAREFA = ITT.NUTAREFA"
                + " WHERE TAR.CODTAREFA IN (4, 15) AND ITT.SITUACAO = 'A' AND ITT.CODEMP = :CODEMP AND ITT.CODPROD = :CODPROD"
                + " AND ITT.CONTROLE = :CONTROLE AND ITT.CODENDORIGEM = :CODENDORIGEM AND ITT.CODENDDESTINO = :CODENDDESTINO"
                + " AND ITT.CODVOLORIG = :CODVOLORIG AND ITT.CODVOLDEST = :CODVOLDEST ORDER BY ITT.NUTAREFA, ITT.SEQUENCIA",
                "CODEMP", itt.asBigDecimal("CODEMP"), "CODPROD", itt.asBigDecimal("CODPROD"), "CONTROLE", getControle(itt.asString("CONTROLE")),
                "CODENDORIGEM", itt.asBigDecimal("CODENDORIGEM"), "CODENDDESTINO", itt.asBigDecimal("CODENDDESTINO"),
                "CODVOLORIG", itt.asString("CODVOLORIG"), "CODVOLDEST", itt.asString("CODVOLDEST"));
        return r == null ? null : new Pair(r[0], r[1]);
    }

    // ---- vertical movement (TGWEND.CODENDPREF / CODENDSEC) ----------------------------------------

    /** The destination's usable vertical-movement address (preferred, else secondary), or null when it has none. */
    public DynamicVO buscaEnderecoMovimentacaoVertical(BigDecimal codEndOrig, BigDecimal codEndDest, BigDecimal codProd,
            BigDecimal codEmp) throws Exception {
        return enderecoVertical(codEndDest);
    }

    /** True when the destination needs no vertical movement or one of its vertical addresses is usable. */
    public boolean validaDisponibilidadeEnderecosMovimentacaoVertical(BigDecimal codEndOrig, BigDecimal codEndDest, BigDecimal codProd,
            BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
        return !existe("SELECT 1 FROM TGWEND WHERE CODEND = :CODEND AND (COALESCE(CODENDPREF, 0) <> 0 OR COALESCE(CODENDSEC, 0) <> 0)",
                "CODEND", codEndDest) || enderecoVertical(codEndDest) != null;
    }

    /** Splits an item whose destination has a vertical address into origin->vertical and vertical->destination (dependent). */
    public void insereMovimentacaoVertical(DynamicVO itemTarefa) throws Exception {
        DynamicVO vertVO = enderecoVertical(itemTarefa.asBigDecimal("CODENDDESTINO"));
        if (vertVO == null) {
            return;
        }
        BigDecimal codEndVert = vertVO.asBigDecimal("CODEND");
        EntityFacade dwf = dwf();
        PersistentLocalEntity entity = dwf.findEntityByPrimaryKey("ItemTarefa",
                new Object[] { itemTarefa.asBigDecimal("NUTAREFA"), itemTarefa.asBigDecimal("SEQUENCIA") });
        DynamicVO ida = (DynamicVO) entity.getValueObject();
        DynamicVO subida = ida.buildClone();
        subida.setPrimaryKey(null);
        subida.setProperty("NUTAREFA", ida.asBigDecimal("NUTAREFA"));
        subida.setProperty("CODENDORIGEM", codEndVert);
        subida.setProperty("CODVOLORIG", ida.asString("CODVOLDEST"));
        subida.setProperty("QTDORIG", ida.asBigDecimal("QTDDEST"));
        ida.setProperty("CODENDDESTINO", codEndVert);
        entity.setValueObject((EntityVO) ida);
        subida = (DynamicVO) dwf.createEntity("ItemTarefa", (EntityVO) subida).getValueObject();
        insereDependencia(subida.asBigDecimal("NUTAREFA"), subida.asBigDecimal("SEQUENCIA"), ida.asBigDecimal("NUTAREFA"),
                ida.asBigDecimal("SEQUENCIA"), subida.asBigDecimal("QTDORIG"), dwf);
        if ("A".equals(ida.asString("SITUACAO"))) {
            AtualizadorEstoque a = new AtualizadorEstoque();
            a.setPK(EstoqueEnderecoPK.montaPorEndOrigem(subida));
            BigDecimal qtd = subida.asBigDecimalOrZero("QTDORIG");
            BigDecimal qtdPad = volPad(subida.asBigDecimal("CODPROD"), qtd, subida.asString("CODVOLORIG"));
            a.setEntPend(qtd);
            a.setEntPendVolPad(qtdPad);
            a.setSaiPend(qtd);
            a.setSaiPendVolPad(qtdPad);
            a.adicionarEstoque();
        }
    }

    /** Final address of the item: past a vertical-movement address it is the destination of the dependent leg. */
    public static BigDecimal getEnderecoFinalTarefa(DynamicVO itt) throws Exception {
        BigDecimal fim = valor("SELECT ITT2.CODENDDESTINO FROM TGWTDP TDP JOIN TGWITT ITT2 ON ITT2.NUTAREFA = TDP.NUTAREFADEP"
                + " AND ITT2.SEQUENCIA = TDP.SEQUENCIADEP JOIN TGWEND E ON E.CODEND = ITT2.CODENDORIGEM AND E.ENDMOVVERTICAL = 'S'"
                + " WHERE TDP.NUTAREFA = :NUTAREFA AND TDP.SEQUENCIA = :SEQUENCIA AND ITT2.CODENDORIGEM = :CODEND",
                "NUTAREFA", itt.asBigDecimal("NUTAREFA"), "SEQUENCIA", itt.asBigDecimal("SEQUENCIA"), "CODEND", itt.asBigDecimal("CODENDDESTINO"));
        return fim != null ? fim : itt.asBigDecimal("CODENDDESTINO");
    }

    private static DynamicVO enderecoVertical(BigDecimal codEnd) throws Exception {
        Object[] r = primeiraLinha(jdbc(), "SELECT CODENDPREF, CODENDSEC FROM TGWEND WHERE CODEND = :CODEND", "CODEND", codEnd);
        for (int i = 0; r != null && i < 2; i++) {
            if (r[i] != null && zero((BigDecimal) r[i]).signum() != 0 && existe("SELECT 1 FROM TGWEND WHERE CODEND = :CODEND"
                    + " AND COALESCE(ATIVO, 'S') = 'S' AND COALESCE(BLOQUEADO, 'N') <> 'S'", "CODEND", r[i])) {
                return (DynamicVO) dwf().findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", r[i]);
            }
        }
        return null;
    }

    // ---- addresses, docks, load orders -------------------------------------------------------------

    /** True when the address holds stock or pending entries. */
    public static boolean existeEstoqueEndereco(BigDecimal codEnd) throws Exception {
        return existe("SELECT 1 FROM TGWEST WHERE CODEND = :CODEND AND COALESCE(ESTOQUEVOLPAD, 0) + COALESCE(ENTRPENDVOLPAD, 0) > 0",
                "CODEND", codEnd);
    }

    /** True when another live receipt or separation uses the dock. */
    public boolean docaReUtilizada(BigDecimal codDoca, BigDecimal nuRecebimento, BigDecimal nuSeparacao) throws Exception {
        return existe("SELECT 1 FROM TGWREC WHERE CODDOCA = :CODDOCA AND NURECEBIMENTO <> :NURECEBIMENTO AND COALESCE(SITUACAO, 0) <> 6"
                + " UNION ALL SELECT 1 FROM TGWSEP WHERE CODDOCA = :CODDOCA AND NUSEPARACAO <> :NUSEPARACAO"
                + " AND COALESCE(SITUACAO, 0) <> 6 AND COALESCE(CANCELADA, 'N') <> 'S'",
                "CODDOCA", codDoca, "NURECEBIMENTO", zero(nuRecebimento), "NUSEPARACAO", zero(nuSeparacao));
    }

    /** True when another load order has the dock. */
    public boolean docaReservadaOrdemCarga(BigDecimal codDoca, BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception {
        return !dwf().findByDynamicFinder(new FinderWrapper("OrdemCarga", "this.CODDOCA = ? AND NOT (this.CODEMP = ? AND this.ORDEMCARGA = ?)",
                new Object[] { codDoca, zero(codEmpOC), zero(ordemCarga) })).isEmpty();
    }

    public void setaDocaLiberada(BigDecimal codDoca) throws Exception {
        PersistentLocalEntity doca = dwf().findEntityByPrimaryKey("Doca", codDoca);
        DynamicVO docaVO = (DynamicVO) doca.getValueObject();
        docaVO.setProperty("SITUACAO", "L");
        doca.setValueObject((EntityVO) docaVO);
    }

    public boolean ordemCargaEnviadaWMS(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
        return !dwf().findByDynamicFinder(new FinderWrapper("OrdemCarga", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.ENVIOWMS = 'S'",
                new Object[] { codEmp, ordemCarga })).isEmpty();
    }

    /** Where the separation's goods go: the final (non vertical-movement) destination of its task items. */
    public BigDecimal buscaDestinoSeparacao(DynamicVO separacaoVO) throws Exception {
        return valor("SELECT ITT.CODENDDESTINO FROM TGWITT ITT JOIN TGWEND E ON E.CODEND = ITT.CODENDDESTINO"
                + " WHERE ITT.NUTAREFA = :NUTAREFA AND COALESCE(E.ENDMOVVERTICAL, 'N') = 'N' ORDER BY ITT.SEQUENCIA",
                "NUTAREFA", separacaoVO.asBigDecimal("NUTAREFA"));
    }

    /** Query (param NUSEPARACAO) returning the CODEMP of the separation's notes. */
    public static NativeSql getSqlCodEmpNota(JdbcWrapper jdbc) {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT CAB.CODEMP FROM TGWSXN SXN JOIN TGFCAB CAB ON CAB.NUNOTA = SXN.NUNOTA WHERE SXN.NUSEPARACAO = :NUSEPARACAO");
        return sql;
    }

    public static String getEnderecoNormalizado(String endereco) {
        return endereco == null ? null : endereco.trim().toUpperCase();
    }

    /** An open transfer (TGWTRA, SITUACAO 'A') for the task. */
    public static void insereTransferenciaWmsEmAberto(BigDecimal nuTarefa, BigDecimal codUsu, boolean naoUsado, EntityFacade facade)
            throws Exception {
        insereTransferenciaWmsEmAberto(nuTarefa, codUsu, naoUsado, facade, null);
    }

    /** Same, linked to the receipt the transfer comes from. */
    public static void insereTransferenciaWmsEmAberto(BigDecimal nuTarefa, BigDecimal codUsu, boolean naoUsado, EntityFacade facade,
            BigDecimal nuRecebimento) throws Exception {
        executa(jdbc(), "INSERT INTO TGWTRA (NUTRANSFERENCIA, NUTAREFA, NURECEBIMENTO, SITUACAO, CODUSU) SELECT COALESCE(MAX(NUTRANSFERENCIA), 0)"
                + " + 1, :NUTAREFA, :NURECEBIMENTO, 'A', :CODUSU FROM TGWTRA", "NUTAREFA", nuTarefa, "NURECEBIMENTO", nuRecebimento, "CODUSU", codUsu);
    }

    // ---- company settings (TGFEMP) -----------------------------------------------------------------

    public EnderecosEspeciais getEnderecosEspeciais(BigDecimal codEmp) throws Exception {
        return new EnderecosEspeciais(empresa(codEmp, dwf()).asBigDecimal("CODENDPERDA"));
    }

    public static BigDecimal getEnderecoCheckoutIndefinido(BigDecimal codEmp, EntityFacade facade) throws Exception {
        return empresa(codEmp, facade).asBigDecimalOrZero("ENDECKTINDEF");
    }

    /** Zero when the company has none (or is not given yet: salvarTarefasRecebimento passes 0). */
    public static BigDecimal getWmsEnderecoGarantia(BigDecimal codEmp, EntityFacade facade) throws Exception {
        return zero(valor("SELECT WMSCODENDGAR FROM TGFEMP WHERE CODEMP = :CODEMP", "CODEMP", codEmp));
    }

    public static boolean utilizaExplosaoLote(BigDecimal codEmp, EntityFacade facade) throws Exception {
        return "S".equals(empresa(codEmp, facade).asString("EXPLOSAOLOTEWMS"));
    }

    public static boolean usaImpressaoEtiquetaPalete(BigDecimal codEmp, EntityFacade facade) throws Exception {
        return "S".equals(empresa(codEmp, facade).asString("IMPETIQPALETE"));
    }

    private static DynamicVO empresa(BigDecimal codEmp, EntityFacade facade) throws Exception {
        return (DynamicVO) facade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
    }

    // ---- products and units --------------------------------------------------------------------------

    /** qtd in unit codVolOrig expressed in unit codVolDest (TGFVOA factors). */
    public static BigDecimal converteQuantidadePorUnidadeVolume(ProdutoVO produtoVO, BigDecimal qtd, String codVolOrig, Object codVolDest)
            throws Exception {
        if (qtd == null) {
            return null;
        }
        return UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoVO, qtd, " ", codVolOrig,
                codVolDest == null ? null : codVolDest.toString());
    }

    /** The product's units (standard unit included), largest first. */
    public static List<String> buscaUnidadesVolume(DynamicVO prodVO, boolean naoUsado1, boolean naoUsado2) throws Exception {
        Map<String, BigDecimal> fatores = new LinkedHashMap<>();
        fatores.put(prodVO.asString("CODVOL"), BigDecimal.ONE);
        for (Object[] r : linhas(jdbc(), "SELECT CODVOL, DIVIDEMULTIPLICA, QUANTIDADE FROM TGFVOA WHERE CODPROD = :CODPROD ORDER BY CODVOL",
                "CODPROD", prodVO.asBigDecimal("CODPROD"))) {
            BigDecimal q = zero((BigDecimal) r[2]);
            if (q.signum() != 0) {
                fatores.putIfAbsent((String) r[0], "D".equals(r[1]) ? BigDecimal.ONE.divide(q, MathContext.DECIMAL64) : q);
            }
        }
        List<String> unidades = new ArrayList<>(fatores.keySet());
        unidades.sort((a, b) -> fatores.get(b).compareTo(fatores.get(a)));
        return unidades;
    }

    /** Product by barcode: an alternative unit's CODBARRA (TGFVOA), else the product's REFERENCIA in its standard unit; null when unknown. */
    public static CodProdCodVolPair buscaCodProdPorCodBarras(String codBarras, EntityFacade facade) throws Exception {
        Object[] r = primeiraLinha(jdbc(), "SELECT CODPROD, CODVOL FROM TGFVOA WHERE CODBARRA = :CODBARRA ORDER BY CODPROD", "CODBARRA", codBarras);
        if (r == null) {
            r = primeiraLinha(jdbc(), "SELECT CODPROD, CODVOL FROM TGFPRO WHERE REFERENCIA = :CODBARRA ORDER BY CODPROD", "CODBARRA", codBarras);
        }
        return r == null ? null : new CodProdCodVolPair((BigDecimal) r[0], (String) r[1], BigDecimal.ZERO);
    }

    public static String getDescricaoProduto(DynamicVO prodVO) {
        return prodVO.asBigDecimal("CODPROD") + " - " + prodVO.asString("DESCRPROD");
    }

    /** Blank or null control becomes " " (no control); other values are trimmed. */
    public static String getControle(String controle) {
        return ComercialUtils.trimControleEstoque(controle);
    }

    /** True when the validities agree (same day, or one unknown); otherwise false, or an error when lancarErro. */
    public static boolean validarDtVal(Timestamp dtValAtual, Timestamp dtValDoca, DynamicVO prodVO, BigDecimal codEnd, boolean lancarErro,
            EntityFacade facade) throws Exception {
        if (dtValAtual == null || dtValDoca == null
                || dtValAtual.toLocalDateTime().toLocalDate().equals(dtValDoca.toLocalDateTime().toLocalDate())) {
            return true;
        }
        if (lancarErro) {
            throw new Exception("O endereço " + codEnd + " já possui o produto " + getDescricaoProduto(prodVO)
                    + " com outra data de validade.");
        }
        return false;
    }

    // ---- notes, users, receipts, equipment -----------------------------------------------------------

    /** Copy of the model note header to be inserted as a new note (no NUNOTA, status 'A', dated now). */
    public static DynamicVO getNovoCabecalhoNota(CabecalhoNotaVO cabVO) throws Exception {
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        DynamicVO novo = cabVO.buildClone();
        novo.setPrimaryKey(null);
        novo.setProperty("NUNOTA", null);
        novo.setProperty("NUMNOTA", BigDecimal.ZERO);
        novo.setProperty("STATUSNOTA", "A");
        novo.setProperty("DTNEG", agora);
        novo.setProperty("DTALTER", agora);
        return novo;
    }

    /** User code sent by the collector in the element's text; the session user when absent. */
    public static BigDecimal decodeCODUSU(Element idUsu) {
        String texto = idUsu == null ? null : idUsu.getTextTrim();
        return texto == null || texto.isEmpty() ? AuthenticationInfo.getCurrent().getUserID() : new BigDecimal(texto);
    }

    /** Description of the receipt's TGWREC.SITUACAO. */
    public static String getSituacaoRecebimentoWMS(BigDecimal nuRecebimento) throws Exception {
        BigDecimal sit = valor("SELECT SITUACAO FROM TGWREC WHERE NURECEBIMENTO = :NURECEBIMENTO", "NURECEBIMENTO", nuRecebimento);
        switch (sit == null ? -1 : sit.intValue()) {
            case 0: return "Aguardando conferência";
            case 1: return "Em processo de conferência";
            case 2: return "Conferência com divergência";
            case 22: return "Problemas na confirmação da nota";
            case 23: return "Aguardando recontagem";
            case 3: return "Aguardando armazenagem";
            case 30: return "Parcialmente conferido";
            case 4: return "Enviado para armazenagem";
            case 5: return "Armazenado";
            case 50: return "Armazenado parcial";
            case 6: return "Concluído";
            default: return sit == null ? "" : sit.toPlainString();
        }
    }

    /** Equipment type (TGWTPE) of the equipment (TGWEQP), or null when no equipment is given. */
    public static TipoEquipamentoVO getTipoEquipamento(BigDecimal codEquipamento, BigDecimal codTarefa, JdbcWrapper jdbc) throws Exception {
        if (codEquipamento == null) {
            return null;
        }
        Object[] r = primeiraLinha(jdbc, "SELECT CODTIPEQUIP FROM TGWEQP WHERE CODEQUIP = :CODEQUIP", "CODEQUIP", codEquipamento);
        if (r == null || r[0] == null) {
            throw new Exception("Equipamento " + codEquipamento + " não cadastrado ou sem tipo de equipamento.");
        }
        DynamicVO tipoVO = (DynamicVO) dwf().findEntityByPrimaryKeyAsVO("TipoEquipamento", r[0]);
        return (TipoEquipamentoVO) tipoVO.wrapInterface(TipoEquipamentoVO.class);
    }

    /** Gross weight of the items the user is executing now (SITUACAO 'E'). */
    public static BigDecimal getPesoAtualEquipamento(DynamicVO tipoEquipVO, BigDecimal codUsu, JdbcWrapper jdbc) throws Exception {
        Object[] r = primeiraLinha(jdbc, "SELECT SUM(COALESCE(PRO.PESOBRUTO, 0) * COALESCE(ITT.QTDVOLPAD, ITT.QTDORIG, 0)) FROM TGWITT ITT"
                + " JOIN TGFPRO PRO ON PRO.CODPROD = ITT.CODPROD WHERE ITT.CODUSUEXEC = :CODUSU AND ITT.SITUACAO = 'E'", "CODUSU", codUsu);
        return r == null || r[0] == null ? BigDecimal.ZERO : (BigDecimal) r[0];
    }

    /** Sets the ERP stock (TGFEST) of each company/local/product/control to the WMS standard-unit total; returns rows changed. */
    public int ajustaEstoqueMgeWms(BigDecimal nuIvt, BigDecimal codProd) throws Exception {
        boolean umProduto = codProd != null && codProd.signum() != 0;
        int correcoes = 0;
        for (Object[] r : linhas(jdbc(), "SELECT CODEMP, CODLOCAL, CODPROD, CONTROLE, SUM(COALESCE(ESTOQUEVOLPAD, 0)) FROM TGWEST"
                + (umProduto ? " WHERE CODPROD = :CODPROD" : "") + " GROUP BY CODEMP, CODLOCAL, CODPROD, CONTROLE",
                umProduto ? new Object[] { "CODPROD", codProd } : new Object[0])) {
            Object[] chave = { "CODEMP", r[0], "CODLOCAL", r[1], "CODPROD", r[2], "CONTROLE", r[3] };
            String where = " WHERE CODEMP = :CODEMP AND CODLOCAL = :CODLOCAL AND CODPROD = :CODPROD AND CONTROLE = :CONTROLE";
            Object[] atual = primeiraLinha(jdbc(), "SELECT ESTOQUE FROM TGFEST" + where, chave);
            if (atual != null && atual[0] != null && ((BigDecimal) atual[0]).compareTo((BigDecimal) r[4]) == 0) {
                continue;
            }
            Object[] params = { "CODEMP", r[0], "CODLOCAL", r[1], "CODPROD", r[2], "CONTROLE", r[3], "ESTOQUE", r[4] };
            executa(jdbc(), atual != null ? "UPDATE TGFEST SET ESTOQUE = :ESTOQUE" + where
                    : "INSERT INTO TGFEST (CODEMP, CODLOCAL, CODPROD, CONTROLE, ESTOQUE) VALUES (:CODEMP, :CODLOCAL, :CODPROD, :CONTROLE, :ESTOQUE)",
                    params);
            correcoes++;
        }
        return correcoes;
    }

    // ---- plumbing -------------------------------------------------------------------------------------

    private static EntityFacade dwf() throws Exception {
        CacheCenter c = CacheCenter.ATUAL.get();
        return c != null ? c.facade : EntityFacadeFactory.getDWFFacade();
    }

    private static JdbcWrapper jdbc() throws Exception {
        CacheCenter c = CacheCenter.ATUAL.get();
        return c != null && c.jdbc != null ? c.jdbc : dwf().getJdbcWrapper();
    }

    /** Quantity in the product's standard unit. */
    private static BigDecimal volPad(BigDecimal codProd, BigDecimal qtd, String codVol) throws Exception {
        DynamicVO prodVO = (DynamicVO) dwf().findEntityByPrimaryKeyAsVO("Produto", codProd);
        return UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtd, " ", codVol, prodVO.asString("CODVOL"));
    }

    private static BigDecimal zero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    private static Object norm(BigDecimal v) {
        return v == null ? null : v.stripTrailingZeros();
    }

    private static NativeSql sql(JdbcWrapper jdbc, String texto, Object... params) {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql(texto);
        for (int i = 0; i < params.length; i += 2) {
            sql.setNamedParameter((String) params[i], params[i + 1]);
        }
        return sql;
    }

    private static List<Object[]> linhas(JdbcWrapper jdbc, String texto, Object... params) throws Exception {
        NativeSql sql = sql(jdbc, texto, params);
        List<Object[]> linhas = new ArrayList<>();
        try (ResultSet rs = sql.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] linha = new Object[n];
                for (int i = 0; i < n; i++) {
                    linha[i] = rs.getObject(i + 1);
                }
                linhas.add(linha);
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
        return linhas;
    }

    private static Object[] primeiraLinha(JdbcWrapper jdbc, String texto, Object... params) throws Exception {
        List<Object[]> linhas = linhas(jdbc, texto, params);
        return linhas.isEmpty() ? null : linhas.get(0);
    }

    private static BigDecimal valor(String texto, Object... params) throws Exception {
        Object[] r = primeiraLinha(jdbc(), texto, params);
        return r == null ? null : (BigDecimal) r[0];
    }

    private static boolean existe(String texto, Object... params) throws Exception {
        return primeiraLinha(jdbc(), texto, params) != null;
    }

    private static boolean executa(JdbcWrapper jdbc, String texto, Object... params) throws Exception {
        NativeSql sql = sql(jdbc, texto, params);
        try {
            return sql.executeUpdate();
        } finally {
            NativeSql.releaseResources(sql);
        }
    }
}
