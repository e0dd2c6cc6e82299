/*
 * Declares the remote EJB client view of a large warehouse service. Every operation takes a single
 * ServiceContext and returns void, so request data and any reply can only travel through that
 * context object or arrive as an exception. As a remote interface, each method declares
 * RemoteException, which covers transport and invocation failures. Most methods give
 * MGEModelException as their checked business failure. Twelve of them declare plain Exception
 * instead, and those force callers to handle any checked exception. The interface fixes no shared
 * state and no call order between operations.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The container builds the object that implements this interface, and clients obtain it rather
 * than constructing it.
 */
public interface MgeWmsSP extends EJBObject {

	public void alteraDataValidade(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void ajustaEstoque(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarConfigRegraArmazenagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaDoca(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarConfigRegraArmazenagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This declares Exception where most methods declare MGEModelException, so a caller must catch
	 * or rethrow any checked exception. For the compiler, Exception already covers the
	 * RemoteException listed beside it.
	 */
	public void apagaTarefasContagemEmAberto(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * Like apagaTarefasContagemEmAberto, this widens the checked failure to Exception.
	 */
	public void desbloquearEnderecosSemDivergencia(ServiceContext ctx) throws Exception, RemoteException;

	public void buscaConferenciaPorPedido(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaConferenciasDocaVirtual(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaDadosAdicionaisProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaDadosProdutosEmEstoque(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaDetalhesProdutoTarefa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaInfoProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaInfoVolume(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void registraVolumeConferidoColetor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removerVolumesConferidos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaOcorrencias(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaParametrosGlobais(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaListaTarefa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaProdutosEmbaladosPorConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaVolumesPorConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaVolumesPorProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaVolumesRecontagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void atualizaItensVolumeRecontagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void embalaProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removeVolume(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaQtdUnPadRecontada(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaQtdVolumes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gravarCaixaItemVolume(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarEquipamentos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaTarefa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void executarTarefaArmazenagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void validaConclusaoSeparacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void validaUnicidadeSerieSeparacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This is the only validation operation here that declares Exception rather than
	 * MGEModelException.
	 */
	public void validaEnderecoFormacaoVolumes(ServiceContext ctx) throws Exception, RemoteException;

	public void buscaCheckoutsFormacaoVolumes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void registraEtiquetasFormacaoVolumes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaTarefasConferenciaManual(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarFuncao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void calculaQtdeContadaPorProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cancelaConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void confereVolumes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void conferenciaProducao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void desfazerAjusteEstoque(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void enderecoUtilizaDtVal(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void enviaConferenciaPedidosParaDoca(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void envioRecontagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void envioTarefasContagemManual(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void envioTarefa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void validarQuantidadeReabastecimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This method and the three that follow, through exibirQtdePaleteCompleto, all declare
	 * Exception, so code calling any of them needs a general catch.
	 */
	public void geraMapaSeparacaoManual(ServiceContext ctx) throws Exception, RemoteException;

	public void cancelarMapaSeparacaoManual(ServiceContext ctx) throws Exception, RemoteException;

	public void concluiSeparacaoManual(ServiceContext ctx) throws Exception, RemoteException;

	public void exibirQtdePaleteCompleto(ServiceContext ctx) throws Exception, RemoteException;

	public void geraTarefaContagemEstoque(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void geraTarefaContagemEstoquePorInventario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void insereChunkXml(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaQtdeContadaColetor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaUltimaTarefaExecucaoColetor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaTarefaExecucaoColetor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaQuantidadeAproximadaPesoVariavel(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaContagensColetor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void insereItemConferidoColetor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void insereTarefaExecucaoColetor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void vinculaEnderecoDestinoTarefasColetor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removeItensConferidosColetor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removeTarefaExecucaoColetor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void temItensConferidosColetor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void temTarefasExecucaoColetor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void liberarNegarSolicitacoesOcorrencias(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void insereMovimentacaoOcorrencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void insereSobraParaRessuprimentoNaConexao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void inventario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void marcaTarefaEmTransito(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void conferenciaFlowrack(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void produtosConferidos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void processarConferenciaProdutosPesoVariavel(ServiceContext ctx) throws MGEModelException, RemoteException;;

	public void proximaRecontagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaInfoRecontagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void recontagemDoca(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void rejeitaTarefa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void selecaoDoca(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This method and the next three, through buscaConferenciaValidada, declare Exception, unlike
	 * the neighboring operations, which declare MGEModelException.
	 */
	public void buscaVolumes(ServiceContext ctx) throws Exception, RemoteException;

	public void insereRegistroVolume(ServiceContext ctx) throws Exception, RemoteException;

	public void buscaEnderecosAuxiliares(ServiceContext ctx) throws Exception, RemoteException;

	public void buscaConferenciaValidada(ServiceContext ctx) throws Exception, RemoteException;

	public void buscaArmazenamentoExpressoEmAndamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaProdutosColetadosArmazenagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getQtdProdutosArmazenar(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getQtdProdutosColetadosArmExpressa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaProdutosArmazenar(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaProximaTarefaArmazenagemExpressa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void concluiColetaArmazenamentoExpresso(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void selecionaDocaArmazenamentoExpresso(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void registraProdutoArmazenamentoExpresso(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void defineEnderecoArmazenamentoExpresso(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void rejeitaTarefaArmazenamentoExpresso(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void selecionaDocaConferenciaVolumes(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void testeConfNota(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void testeConverteUnidade(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void validaContagemEstoque(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void validaPaleteIdentificado(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void validaTarefaEquipamento(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void registraConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void marcaEtiquetasReimpressao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarEtiquetasVolume(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void registraEtiquetasVolume(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void registraEtiquetasConferenciaDoca(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaCheckoutIndefinido(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaEnderecoCheckoutSeparacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void vincularCheckoutSeparacaoAgrupada(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaCheckoutsVinculados(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void consultaOrdemCarga(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void consultaProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cortarPedidos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaInfoLoteProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarQtdProdutoEndereco(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirTarefaMovimentacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This is the last operation declaring Exception; the operations after it return to
	 * MGEModelException.
	 */
	public void verificaEnderecoConexao(ServiceContext ctx) throws Exception, RemoteException;

	public void buscarMovimentacoesPendentes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void enviarTarefaMovimentacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cancelarTarefasRecebimentoEmAberto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cancelarTarefaMovimentacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaDetalheMovimentacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaAreasSeparacaoUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaDadosUMA(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaAreasComTarefasPendentes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaPedidoAreaEsteira(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaSeparacoesParaTriagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaSeparacaoParaTriagemPeloUMA(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaProximoItemPedidoParaTriagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void validaTriagemItemPedido(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaAreaEsteiraPelaTarefa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removeUMA(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void imprimeEtiquetasSeparacaoEsteira(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void adicionaUMA(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void validaInformacaoUMA(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaListaUMA(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaUMaVinculadaTarefa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaInformacoesAdicionaisNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void registraObservacaoSeparacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaObservacaoNota(ServiceContext ctx) throws MGEModelException, RemoteException;

}
