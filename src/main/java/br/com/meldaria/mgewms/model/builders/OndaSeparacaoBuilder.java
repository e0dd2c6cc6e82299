/*
 * Creates one OndaSeparacao entity from the facade's default value object and stores its CODONDA
 * in the shared ExpedicaoMercadoriaHelper. It then runs the flow-rack, per-order,
 * grouped-by-product and counter separation generators in that fixed order. Each generator
 * receives the same helper, task statement, facade and JDBC wrapper, so all of them work on the
 * wave and tasks set here.
 */
package br.com.meldaria.mgewms.model.builders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.helpper.ExpedicaoMercadoriaHelper;
import br.com.meldaria.mgewms.model.helpper.ExtratoTarefas;
import br.com.meldaria.mgewms.model.separacoes.SeparacaoAgrupadaProduto;
import br.com.meldaria.mgewms.model.separacoes.SeparacaoBalcao;
import br.com.meldaria.mgewms.model.separacoes.SeparacaoFlowRack;
import br.com.meldaria.mgewms.model.separacoes.SeparacaoPorPedido;

public class OndaSeparacaoBuilder {

    private JdbcWrapper jdbc;
    private EntityFacade dwfEntityFacade;

    private ExtratoTarefas extratoTarefas;
    private ExpedicaoMercadoriaHelper expedicaoHelper;

    public OndaSeparacaoBuilder(ExpedicaoMercadoriaHelper expedicaoHelper, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) {
        this.expedicaoHelper = expedicaoHelper;
        this.jdbc = jdbc;
        this.dwfEntityFacade = dwfEntityFacade;
    }

    public void build(ExtratoTarefas extratoTarefas) throws Exception {
        // Kept in a field because executarRegrasSeparacao takes no parameters.
        this.extratoTarefas = extratoTarefas;
        DynamicVO ondaSeparacaoVO = ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OndaSeparacao"));

        dwfEntityFacade.createEntity("OndaSeparacao", (EntityVO) ondaSeparacaoVO);
        // CODONDA is read from the VO after createEntity, so the helper gets the value the VO
        // holds once the entity exists.
        expedicaoHelper.setCODONDA(ondaSeparacaoVO.asBigDecimal("CODONDA"));

        executarRegrasSeparacao();
    }

    /**
     * Every generator shares one extratoTarefas, so each later generator runs after the earlier
     * ones have worked on it.
     */
    private void executarRegrasSeparacao() throws Exception {
        SeparacaoFlowRack separacaoFlowRackAgrupado = new SeparacaoFlowRack(expedicaoHelper, extratoTarefas, dwfEntityFacade, jdbc);
        separacaoFlowRackAgrupado.gerarSeparacao();

        SeparacaoPorPedido separacaoPedido = new SeparacaoPorPedido(expedicaoHelper, extratoTarefas, dwfEntityFacade, jdbc);
        separacaoPedido.gerarSeparacao();

        SeparacaoAgrupadaProduto separacaoAgrupada = new SeparacaoAgrupadaProduto(expedicaoHelper, extratoTarefas, dwfEntityFacade, jdbc);
        separacaoAgrupada.gerarSeparacao();

        SeparacaoBalcao separacaoBalcao = new SeparacaoBalcao(expedicaoHelper, extratoTarefas, dwfEntityFacade, jdbc);
        separacaoBalcao.gerarSeparacao();


    }
}
