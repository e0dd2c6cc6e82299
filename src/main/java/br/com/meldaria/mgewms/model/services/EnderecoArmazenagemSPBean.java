/*
 * Answers warehouse-address requests as a session bean. Most public methods read a "config"
 * element from the request body, open a JapeSession, query addresses, stock or task rows through
 * the DWF entity facade, and append an XML result to the response body, closing the session in
 * finally. Two methods write addresses instead of returning XML. copiaPersonalizacoes runs four
 * private helpers, each copying settings from a chosen analytic address to every analytic address
 * whose ENDERECO text falls in a range. The SessionContext kept by setSessionContext is used only
 * when one of the writing methods fails.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.TreeBuilder;
import br.com.meldaria.modelcore.util.TreeNavigator;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Keeps no per-request state: every public method opens and closes its own JapeSession, so calls
 * are independent of each other.
 */
public class EnderecoArmazenagemSPBean implements SessionBean {
    /**
     * Set by the container through setSessionContext and read only by the failure paths of
     * atualizaExclConfFilhos and copiaPersonalizacoes.
     */
    private SessionContext context;

    /**
     * Returns the whole address hierarchy as nested "endereco" elements under a single "root"
     * element; the request body is not read.
     */
    public void montaXmlEstrutura3D(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            // Links rows into a tree by matching each row's CODENDPAI to another row's CODEND.
            TreeBuilder treeBuilder = new TreeBuilder("CODEND", "CODENDPAI", null);
            treeBuilder.setEtapaRoot(-999999999);
            // Leaves out the row with CODEND 0 and rows whose TIPO is a single space; every other
            // address row becomes a node.
            FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "CODEND <> 0 AND TIPO <> ' '");
            // Sorting by ENDERECO sets the order in which sibling elements are appended to the
            // XML.
            finder.setOrderBy("ENDERECO");
            finder.setMaxResults(-1);
            DefaultTreeNode defaultNode = treeBuilder.build(finder);
            Element root = new Element("root");
            // The visitor stores each node's new element in the node itself, so that children
            // visited later can find the element to attach to.
            TreeNavigator n = new TreeNavigator(new TreeNavigator.NodeVisitor() {
                public void visitNode(DefaultTreeNode node, List path, int nivel) {
                    DynamicVO enderecoVO = (DynamicVO)node.getNodeVO();
                    // Nodes that carry no VO produce no element; their children therefore find no
                    // parent element and are attached to "root".
                    if (enderecoVO != null) {
                        Element enderecoElement = new Element("endereco");
                        XMLUtils.setAttibuteValue(enderecoElement, "ENDERECO", enderecoVO.asString("ENDERECO"));
                        XMLUtils.setAttibuteValue(enderecoElement, "DESCRICAO", enderecoVO.asString("DESCREND"));
                        String tipo = StringUtils.getNullAsEmpty(enderecoVO.asString("TIPO"));
                        XMLUtils.setAttibuteValue(enderecoElement, "TIPO", tipo);
                        // Only addresses of type "AP" get the code, level and size attributes;
                        // other types keep just ENDERECO, DESCRICAO and TIPO. A missing TIPO was
                        // turned into an empty string just above, so it also falls here into the
                        // non-AP case.
                        if (tipo.equals("AP")) {
                            XMLUtils.setAttibuteValue(enderecoElement, "CODEND", enderecoVO.asBigDecimal("CODEND").toString());
                            XMLUtils.setAttibuteValue(enderecoElement, "NIVEL", enderecoVO.asBigDecimal("NIVEL").toString());
                            XMLUtils.setAttibuteValue(enderecoElement, "ALTURA", enderecoVO.asBigDecimal("ALTURA").toString());
                            XMLUtils.setAttibuteValue(enderecoElement, "LARGURA", enderecoVO.asBigDecimal("LARGURA").toString());
                            XMLUtils.setAttibuteValue(enderecoElement, "PROFUNDIDADE", enderecoVO.asBigDecimal("PROFUNDIDADE").toString());
                        }

                        // Must run before any child is visited, because children read this element
                        // through getNodeParent().getNodeInfo().
                        node.setNodeInfo(enderecoElement);
                        DefaultTreeNode parentNode = node.getNodeParent();
                        // Null when the parent was not visited first or has no VO; either way the
                        // element goes to "root" below instead.
                        Element parentElement = (Element)parentNode.getNodeInfo();
                        if (parentElement != null) {
                            parentElement.addContent(enderecoElement);
                        } else {
                            root.addContent(enderecoElement);
                        }
                    }

                }
            });
            n.navigate(defaultNode);
            // The tree is attached to the response only after the full traversal, so a failure
            // part-way adds nothing to the body.
            ctx.getBodyElement().addContent(root);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Lists the task items not in situation 'F' that take goods from or bring goods to the address
     * given in config CODEND.
     */
    public void buscaTarefasEndereco(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
            BigDecimal codEnd = XMLUtils.getRequiredAttributeAsBigDecimal(config, "CODEND");
            // The code is bound twice because it fills both placeholders, one for the origin and
            // one for the destination address.
            FinderWrapper finder = new FinderWrapper("ItemTarefa", "SITUACAO <> 'F' AND (CODENDORIGEM = ? OR CODENDDESTINO = ?)", new Object[]{codEnd, codEnd});
            Collection<DynamicVO> itensTarefasVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
            Element tarefas = new Element("tarefas");

            Element tarefa;
            // The update clause of the for loop appends each "tarefa" element only after the body
            // has filled it in.
            for(Iterator itItens = itensTarefasVO.iterator(); itItens.hasNext(); tarefas.addContent(tarefa)) {
                DynamicVO itemTarefaVO = (DynamicVO)itItens.next();
                tarefa = new Element("tarefa");
                XMLUtils.setAttibuteValue(tarefa, "DESCRTAREFA", itemTarefaVO.asString("Tarefa.TipoTarefa.DESCRTAREFA"));
                // Situation "A" is shown as "Aberta"; any other situation left by the query
                // (everything but 'F') is shown as "Em execução".
                if (itemTarefaVO.asString("SITUACAO").equals("A")) {
                    XMLUtils.setAttibuteValue(tarefa, "SITUACAO", "Aberta");
                } else {
                    XMLUtils.setAttibuteValue(tarefa, "SITUACAO", "Em execu\u00e7\u00e3o");
                }

                // Joins task number and item sequence, e.g. NUTAREFA 120 and SEQUENCIA 3 give
                // "120/3".
                XMLUtils.setAttibuteValue(tarefa, "NUMSEQ", itemTarefaVO.asBigDecimal("NUTAREFA") + "/" + itemTarefaVO.asBigDecimal("SEQUENCIA"));
                // Each item costs two extra primary-key lookups, here and on the next line, to
                // turn the origin and destination codes into their ENDERECO text.
                XMLUtils.setAttibuteValue(tarefa, "ENDORIGEM", ((DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", itemTarefaVO.asBigDecimal("CODENDORIGEM"))).asString("ENDERECO"));
                XMLUtils.setAttibuteValue(tarefa, "ENDDESTINO", ((DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", itemTarefaVO.asBigDecimal("CODENDDESTINO"))).asString("ENDERECO"));
                XMLUtils.setAttibuteValue(tarefa, "CODPROD", itemTarefaVO.asBigDecimal("CODPROD"));
                XMLUtils.setAttibuteValue(tarefa, "DESCRPROD", itemTarefaVO.asString("Produto.DESCRPROD"));
                XMLUtils.setAttibuteValue(tarefa, "QTDORIG", itemTarefaVO.asBigDecimal("QTDORIG"));
                XMLUtils.setAttibuteValue(tarefa, "QTDDEST", itemTarefaVO.asBigDecimal("QTDDEST"));
                XMLUtils.setAttibuteValue(tarefa, "CODVOLORIG", itemTarefaVO.asString("CODVOLORIG"));
                XMLUtils.setAttibuteValue(tarefa, "CODVOLDEST", itemTarefaVO.asString("CODVOLDEST"));
            }

            ctx.getBodyElement().addContent(tarefas);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Lists the stock held at the address in config CODEND, one "produto" element per
     * EstoqueEndereco row, with the product's min and max stock for that address.
     */
    public void buscaInformacoesProdutoEstoque(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
            BigDecimal codEnd = XMLUtils.getRequiredAttributeAsBigDecimal(config, "CODEND");
            FinderWrapper finder = new FinderWrapper("EstoqueEndereco", "CODEND = ?", new Object[]{codEnd});
            Collection<DynamicVO> produtosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
            Element produtos = new Element("produtos");
            // With no stock rows the response still gets an empty "produtos" element.
            if (!produtosVO.isEmpty()) {
                Iterator itProdutos = produtosVO.iterator();

                while(itProdutos.hasNext()) {
                    DynamicVO produtoVO = (DynamicVO)itProdutos.next();
                    Element produto = new Element("produto");
                    BigDecimal codProd = produtoVO.asBigDecimal("Produto.CODPROD");
                    XMLUtils.setAttibuteValue(produto, "CODPROD", codProd);
                    XMLUtils.setAttibuteValue(produto, "DESCRPROD", produtoVO.asString("Produto.DESCRPROD"));
                    XMLUtils.setAttibuteValue(produto, "MARCA", produtoVO.asString("Produto.MARCA"));
                    XMLUtils.setAttibuteValue(produto, "CODVOL", produtoVO.asString("Volume.CODVOL"));
                    XMLUtils.setAttibuteValue(produto, "DESCRVOL", produtoVO.asString("Volume.DESCRVOL"));
                    XMLUtils.setAttibuteValue(produto, "ESTOQUE", produtoVO.asBigDecimal("ESTOQUE"));
                    XMLUtils.setAttibuteValue(produto, "ENTRADASPEND", produtoVO.asBigDecimal("ENTRADASPEND"));
                    XMLUtils.setAttibuteValue(produto, "SAIDASPEND", produtoVO.asBigDecimal("SAIDASPEND"));
                    // These are the ProdutoEndereco rows reached through the stock row's address,
                    // so they can cover other products too; hence the CODPROD match below.
                    Collection<DynamicVO> produtosEnderecoVO = produtoVO.asCollection("EnderecoArmazenagem.ProdutoEndereco");
                    if (!produtosEnderecoVO.isEmpty()) {
                        Iterator itProdutosEndereco = produtosEnderecoVO.iterator();

                        // only the entry for this product supplies its min/max stock
                        while(itProdutosEndereco.hasNext()) {
                            DynamicVO produtoEnderecoVO = (DynamicVO)itProdutosEndereco.next();
                            // If the collection has rows but none for this product, neither ESTMIN
                            // nor ESTMAX is set; zeros are written only when the collection is
                            // empty.
                            if (produtoEnderecoVO.asBigDecimal("CODPROD").equals(codProd)) {
                                XMLUtils.setAttibuteValue(produto, "ESTMIN", produtoEnderecoVO.asBigDecimal("ESTMIN"));
                                XMLUtils.setAttibuteValue(produto, "ESTMAX", produtoEnderecoVO.asBigDecimal("ESTMAX"));
                                break;
                            }
                        }
                    } else {
                        XMLUtils.setAttibuteValue(produto, "ESTMIN", BigDecimal.ZERO);
                        XMLUtils.setAttibuteValue(produto, "ESTMAX", BigDecimal.ZERO);
                    }

                    produtos.addContent(produto);
                }
            }

            ctx.getBodyElement().addContent(produtos);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Builds the same "produtos" answer as buscaInformacoesProdutoEstoque for the address in
     * config CODEND; an empty result simply skips the loop.
     */
    public void buscaProdutosApt(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
            BigDecimal codEnd = XMLUtils.getRequiredAttributeAsBigDecimal(config, "CODEND");
            FinderWrapper f = new FinderWrapper("EstoqueEndereco", "CODEND = ?", new Object[]{codEnd});
            Collection<DynamicVO> produtosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(f);
            Element produtos = new Element("produtos");
            Iterator itProdutos = produtosVO.iterator();

            while(itProdutos.hasNext()) {
                DynamicVO produtoVO = (DynamicVO)itProdutos.next();
                Element produto = new Element("produto");
                BigDecimal codProd = produtoVO.asBigDecimal("Produto.CODPROD");
                XMLUtils.setAttibuteValue(produto, "CODPROD", codProd);
                XMLUtils.setAttibuteValue(produto, "DESCRPROD", produtoVO.asString("Produto.DESCRPROD"));
                XMLUtils.setAttibuteValue(produto, "MARCA", produtoVO.asString("Produto.MARCA"));
                XMLUtils.setAttibuteValue(produto, "CODVOL", produtoVO.asString("Volume.CODVOL"));
                XMLUtils.setAttibuteValue(produto, "DESCRVOL", produtoVO.asString("Volume.DESCRVOL"));
                XMLUtils.setAttibuteValue(produto, "ESTOQUE", produtoVO.asBigDecimal("ESTOQUE"));
                XMLUtils.setAttibuteValue(produto, "ENTRADASPEND", produtoVO.asBigDecimal("ENTRADASPEND"));
                XMLUtils.setAttibuteValue(produto, "SAIDASPEND", produtoVO.asBigDecimal("SAIDASPEND"));
                // The rows are reached through the stock row's address, so they are filtered by
                // product code below.
                Collection<DynamicVO> produtosEnderecoVO = produtoVO.asCollection("EnderecoArmazenagem.ProdutoEndereco");
                if (!produtosEnderecoVO.isEmpty()) {
                    Iterator itProdutosEndereco = produtosEnderecoVO.iterator();

                    while(itProdutosEndereco.hasNext()) {
                        DynamicVO produtoEnderecoVO = (DynamicVO)itProdutosEndereco.next();
                        // The first row for this product wins and the loop stops; when rows exist
                        // but none match, ESTMIN and ESTMAX are left out.
                        if (produtoEnderecoVO.asBigDecimal("CODPROD").equals(codProd)) {
                            XMLUtils.setAttibuteValue(produto, "ESTMIN", produtoEnderecoVO.asBigDecimal("ESTMIN"));
                            XMLUtils.setAttibuteValue(produto, "ESTMAX", produtoEnderecoVO.asBigDecimal("ESTMAX"));
                            break;
                        }
                    }
                } else {
                    // Zero is written only when the address has no product settings at all.
                    XMLUtils.setAttibuteValue(produto, "ESTMIN", BigDecimal.ZERO);
                    XMLUtils.setAttibuteValue(produto, "ESTMAX", BigDecimal.ZERO);
                }

                produtos.addContent(produto);
            }

            ctx.getBodyElement().addContent(produtos);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Gathers the stock of every "AP" address whose ENDERECO starts with the config ENDERECO text,
     * tagging each product with the address that holds it.
     */
    public void buscaProdutosRua(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
            String endereco = XMLUtils.getAttributeAsString(config, "ENDERECO");
            FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "ENDERECO LIKE ? || '%' AND TIPO = 'AP'", new Object[]{endereco});
            Collection<DynamicVO> apts = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
            FinderWrapper f = null;
            Collection<DynamicVO> produtosVO = null;
            Element produtos = new Element("produtos");
            Iterator itApts = apts.iterator();

            while(itApts.hasNext()) {
                DynamicVO apt = (DynamicVO)itApts.next();
                // Runs one stock query for each address found, so the number of queries grows with
                // the number of matching addresses.
                f = new FinderWrapper("EstoqueEndereco", "CODEND = ?", new Object[]{apt.asBigDecimal("CODEND")});
                produtosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(f);
                if (!produtosVO.isEmpty()) {
                    Iterator itProdutos = produtosVO.iterator();

                    while(itProdutos.hasNext()) {
                        DynamicVO produtoVO = (DynamicVO)itProdutos.next();
                        Element produto = new Element("produto");
                        // Taken from the address row, not the stock row, so the client can tell
                        // which address each product element belongs to.
                        XMLUtils.setAttibuteValue(produto, "ENDERECO", apt.asString("ENDERECO"));
                        BigDecimal codProd = produtoVO.asBigDecimal("Produto.CODPROD");
                        XMLUtils.setAttibuteValue(produto, "CODPROD", codProd);
                        XMLUtils.setAttibuteValue(produto, "DESCRPROD", produtoVO.asString("Produto.DESCRPROD"));
                        XMLUtils.setAttibuteValue(produto, "MARCA", produtoVO.asString("Produto.MARCA"));
                        XMLUtils.setAttibuteValue(produto, "CODVOL", produtoVO.asString("Volume.CODVOL"));
                        XMLUtils.setAttibuteValue(produto, "DESCRVOL", produtoVO.asString("Volume.DESCRVOL"));
                        XMLUtils.setAttibuteValue(produto, "ESTOQUE", produtoVO.asBigDecimal("ESTOQUE"));
                        XMLUtils.setAttibuteValue(produto, "ENTRADASPEND", produtoVO.asBigDecimal("ENTRADASPEND"));
                        XMLUtils.setAttibuteValue(produto, "SAIDASPEND", produtoVO.asBigDecimal("SAIDASPEND"));
                        Collection<DynamicVO> produtosEnderecoVO = produtoVO.asCollection("EnderecoArmazenagem.ProdutoEndereco");
                        // Same min/max rule as the other stock lists: zeros when the address has
                        // no product settings; attributes left out when it has settings but none
                        // for this product.
                        if (!produtosEnderecoVO.isEmpty()) {
                            Iterator itProdutosEndereco = produtosEnderecoVO.iterator();

                            while(itProdutosEndereco.hasNext()) {
                                DynamicVO produtoEnderecoVO = (DynamicVO)itProdutosEndereco.next();
                                if (produtoEnderecoVO.asBigDecimal("CODPROD").equals(codProd)) {
                                    XMLUtils.setAttibuteValue(produto, "ESTMIN", produtoEnderecoVO.asBigDecimal("ESTMIN"));
                                    XMLUtils.setAttibuteValue(produto, "ESTMAX", produtoEnderecoVO.asBigDecimal("ESTMAX"));
                                    break;
                                }
                            }
                        } else {
                            XMLUtils.setAttibuteValue(produto, "ESTMIN", BigDecimal.ZERO);
                            XMLUtils.setAttibuteValue(produto, "ESTMAX", BigDecimal.ZERO);
                        }

                        produtos.addContent(produto);
                    }
                }
            }

            ctx.getBodyElement().addContent(produtos);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Returns the default unit (CODVOL) of the product in config CODPROD as a single "produto"
     * element.
     */
    public void buscaUnidadePadraoProduto(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(config, "CODPROD");
            DynamicVO produtoVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", codProd);
            Element produto = new Element("produto");
            produto.setAttribute("CODVOL", produtoVO.asString("CODVOL"));
            ctx.getBodyElement().addContent(produto);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Sets EXCLCONF to the config EXCLUSIVO value on the address in config ENDERECO and on every
     * address whose ENDERECO begins with that text, the given one included.
     */
    public void atualizaExclConfFilhos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
            String endereco = XMLUtils.getRequiredAttributeAsString(config, "ENDERECO");
            String exclusivo = XMLUtils.getRequiredAttributeAsString(config, "EXCLUSIVO");
            FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "ENDERECO LIKE ? || '%'", new Object[]{endereco});
            // Fetches entities rather than VOs because each match may be written back through
            // setValueObject.
            Collection<PersistentLocalEntity> enderecosEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
            // turns off the validation of changes to child addresses for this session
            JapeSession.putProperty("br.com.meldaria.mgewms.enderecoarmazenagem.ValidarAlteracaoFilhos", "N");
            Iterator itEnderecos = enderecosEntity.iterator();

            while(itEnderecos.hasNext()) {
                PersistentLocalEntity enderecoEntity = (PersistentLocalEntity)itEnderecos.next();
                DynamicVO enderecoVO = (DynamicVO)enderecoEntity.getValueObject();
                // Rows that already hold the requested value are skipped, so they are not written
                // again.
                if (!enderecoVO.asString("EXCLCONF").equals(exclusivo)) {
                    enderecoVO.setProperty("EXCLCONF", exclusivo);
                    enderecoEntity.setValueObject((EntityVO)enderecoVO);
                }
            }
        } catch (Exception e) {
            // Uses the bean's SessionContext, set by setSessionContext, when reporting the error,
            // unlike the read-only methods, which call MGEModelException.throwMe.
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * codOrigem and codDestino mark the first and last address of the target range by their
     * ENDERECO text; each optional code names the address whose settings of one kind are copied
     * across that range, and a missing code skips that kind.
     */
    public void copiaPersonalizacoes(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            // The config is read before the session is opened, so a request missing a required
            // attribute fails before any database work.
            Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
            BigDecimal codOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(config, "codOrigem");
            BigDecimal codDestino = XMLUtils.getRequiredAttributeAsBigDecimal(config, "codDestino");
            BigDecimal codPropriedades = XMLUtils.getAttributeAsBigDecimal(config, "codPropriedades");
            BigDecimal codMedidas = XMLUtils.getAttributeAsBigDecimal(config, "codMedidas");
            BigDecimal codGrupoProdutos = XMLUtils.getAttributeAsBigDecimal(config, "codGrupoProdutos");
            BigDecimal codProdutos = XMLUtils.getAttributeAsBigDecimal(config, "codProdutos");
            BigDecimal codUnidade = XMLUtils.getAttributeAsBigDecimal(config, "codUnidade");
            BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(config, "codLocal");
            BigDecimal codMovVertical = XMLUtils.getAttributeAsBigDecimal(config, "codMovVertical");
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Only the ENDERECO text of the two range ends is kept; the helpers select targets by
            // comparing this text, not the numeric codes.
            String endOrigem = ((DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codOrigem)).asString("ENDERECO");
            String endDestino = ((DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codDestino)).asString("ENDERECO");
            // The copies run in a fixed order: properties, measures, product groups, products,
            // units, locations, vertical movement. An exception from any helper stops the rest and
            // goes to throwExceptionRollingBack.
            if (codPropriedades != null) {
                this.copiaPropriedades(codPropriedades, endOrigem, endDestino, dwfEntityFacade);
            }

            if (codMedidas != null) {
                this.copiaMedidas(codMedidas, endOrigem, endDestino, dwfEntityFacade);
            }

            if (codGrupoProdutos != null) {
                // Copies product-group links together with the source's PROIBIRGRUPO flag; the
                // next three calls do the same for products, units and locations.
                this.copiaLigacao(codGrupoProdutos, "EnderecoGrupoProduto", "CODGRUPOPROD", "PROIBIRGRUPO", endOrigem, endDestino, dwfEntityFacade);
            }

            if (codProdutos != null) {
                this.copiaLigacao(codProdutos, "ProdutoEndereco", "CODPROD", "PROIBIRPRODUTO", endOrigem, endDestino, dwfEntityFacade);
            }

            if (codUnidade != null) {
                // Units have no flag field on the address, so null tells copiaLigacao to copy only
                // the link rows.
                this.copiaLigacao(codUnidade, "EnderecoUnidade", "CODVOL", (String)null, endOrigem, endDestino, dwfEntityFacade);
            }

            if (codLocal != null) {
                this.copiaLigacao(codLocal, "EnderecoLocal", "CODLOCAL", "PROIBIRLOCAL", endOrigem, endDestino, dwfEntityFacade);
            }

            if (codMovVertical != null) {
                this.copiaMovVertical(codMovVertical, endOrigem, endDestino, dwfEntityFacade);
            }

        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Copies the link rows of one kind (ligacaoEntity, keyed by CODEND plus pkLigacao) from the
     * source address to every analytic address in the range, and copies the optional address field
     * campoTabelaPrincipal as well. Throws when the source is not analytic.
     */
    private void copiaLigacao(BigDecimal codEndereco, String ligacaoEntity, String pkLigacao, String campoTabelaPrincipal, String endOrigem, String endDestino, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO enderecoOrigemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndereco);
        if (!enderecoOrigemVO.asBoolean("ANALITICO")) {
            throw new Exception("O endereco de origem " + codEndereco + " - " + enderecoOrigemVO.asString("DESCREND") + " n\u00e3o \u00e9 um endere\u00e7o anal\u00edtico.");
        } else {
            // Text comparison, both ends included: with ends "01.01" and "01.05", "01.02.07" is
            // selected. If the first end sorts after the second, nothing is selected and nothing
            // changes.
            FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "ANALITICO = 'S' AND ENDERECO >= ? AND ENDERECO <= ?", new Object[]{endOrigem, endDestino});
            Collection<PersistentLocalEntity> enderecosEntity = dwfEntityFacade.findByDynamicFinder(finder);
            FinderWrapper finderLigacao = new FinderWrapper(ligacaoEntity, "CODEND=?", new Object[]{codEndereco});
            // Built once with no arguments; they are filled in for each source link before the
            // query runs.
            FinderWrapper finderLigacaoDestino = new FinderWrapper(ligacaoEntity, "CODEND=? AND " + pkLigacao + "=?", new Object[0]);
            Iterator itEnderecos = enderecosEntity.iterator();

            while(itEnderecos.hasNext()) {
                PersistentLocalEntity enderecoDestinoEntity = (PersistentLocalEntity)itEnderecos.next();
                DynamicVO enderecoDestinoVO = (DynamicVO)enderecoDestinoEntity.getValueObject();
                if (campoTabelaPrincipal != null) {
                    // Stored in the destination VO only; it is written by setValueObject after the
                    // link loop.
                    enderecoDestinoVO.setProperty(campoTabelaPrincipal, enderecoOrigemVO.asString(campoTabelaPrincipal));
                }

                Collection<DynamicVO> ligacoesOrigemVO = dwfEntityFacade.findByDynamicFinderAsVO(finderLigacao);
                Iterator itLigacoes = ligacoesOrigemVO.iterator();

                // creates in the destination only the links it does not have yet
                while(itLigacoes.hasNext()) {
                    DynamicVO ligacaoOrigemVO = (DynamicVO)itLigacoes.next();
                    // Checks whether the destination already has a link with the same key value,
                    // e.g. the same CODPROD; a source address inside its own range thus gains no
                    // duplicates.
                    finderLigacaoDestino.setFinderArguments(new Object[]{enderecoDestinoVO.asBigDecimal("CODEND"), ligacaoOrigemVO.getProperty(pkLigacao)});
                    if (dwfEntityFacade.findByDynamicFinder(finderLigacaoDestino).isEmpty()) {
                        // The source VO is reused as the new row: only CODEND changes to the
                        // destination, and all other fields come from the source.
                        ligacaoOrigemVO.setProperty("CODEND", enderecoDestinoVO.asBigDecimal("CODEND"));
                        dwfEntityFacade.createEntity(ligacaoEntity, (EntityVO)ligacaoOrigemVO);
                    }
                }

                enderecoDestinoEntity.setValueObject((EntityVO)enderecoDestinoVO);
            }

        }
    }

    /**
     * Sets CODENDPREF and CODENDSEC on every analytic address in the range to the source's values,
     * after checking that the source is analytic.
     */
    private void copiaMovVertical(BigDecimal codEndereco, String endOrigem, String endDestino, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO endOrigemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndereco);
        if (!endOrigemVO.asBoolean("ANALITICO")) {
            throw new Exception("O endereco de origem " + codEndereco + " - " + endOrigemVO.asString("DESCREND") + " n\u00e3o \u00e9 um endere\u00e7o anal\u00edtico.");
        } else {
            FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "ANALITICO = 'S' AND ENDERECO >= ? AND ENDERECO <= ?", new Object[]{endOrigem, endDestino});
            // Unlike the other helpers, this one walks the range in ENDERECO order.
            finder.setOrderBy("ENDERECO");
            Collection<PersistentLocalEntity> enderecosDestino = dwfEntityFacade.findByDynamicFinder(finder);
            Iterator itEnderecos = enderecosDestino.iterator();

            while(itEnderecos.hasNext()) {
                PersistentLocalEntity endDestinoEntity = (PersistentLocalEntity)itEnderecos.next();
                DynamicVO endDestinoVO = (DynamicVO)endDestinoEntity.getValueObject();
                // getProperty copies the raw values, so an empty field on the source also clears
                // the destination.
                endDestinoVO.setProperty("CODENDPREF", endOrigemVO.getProperty("CODENDPREF"));
                endDestinoVO.setProperty("CODENDSEC", endOrigemVO.getProperty("CODENDSEC"));
                endDestinoEntity.setValueObject((EntityVO)endDestinoVO);
            }

        }
    }

    /**
     * Copies eight behaviour settings, from MULTIPROD to APENASCONTPORPROD, from the analytic
     * source address to every analytic address in the range.
     */
    private void copiaPropriedades(BigDecimal codEndereco, String endOrigem, String endDestino, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO enderecoOrigemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndereco);
        if (!enderecoOrigemVO.asBoolean("ANALITICO")) {
            throw new Exception("O endereco de origem " + codEndereco + " - " + enderecoOrigemVO.asString("DESCREND") + " n\u00e3o \u00e9 um endere\u00e7o anal\u00edtico.");
        } else {
            // Same inclusive text range as the other helpers; the source itself is included if its
            // text falls between the two ends.
            FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "ANALITICO = 'S' AND ENDERECO >= ? AND ENDERECO <= ?", new Object[]{endOrigem, endDestino});
            Collection<PersistentLocalEntity> enderecosEntity = dwfEntityFacade.findByDynamicFinder(finder);
            Iterator itEnderecos = enderecosEntity.iterator();

            while(itEnderecos.hasNext()) {
                PersistentLocalEntity enderecoDestinoEntity = (PersistentLocalEntity)itEnderecos.next();
                DynamicVO destinoVO = (DynamicVO)enderecoDestinoEntity.getValueObject();
                destinoVO.setProperty("MULTIPROD", enderecoOrigemVO.asString("MULTIPROD"));
                destinoVO.setProperty("EXPEDICAO", enderecoOrigemVO.asString("EXPEDICAO"));
                destinoVO.setProperty("PICKING", enderecoOrigemVO.asString("PICKING"));
                destinoVO.setProperty("FRAGMENTAEST", enderecoOrigemVO.asString("FRAGMENTAEST"));
                destinoVO.setProperty("FLOWRACK", enderecoOrigemVO.asString("FLOWRACK"));
                destinoVO.setProperty("ORDEM", enderecoOrigemVO.asBigDecimal("ORDEM"));
                destinoVO.setProperty("BLOQUEADO", enderecoOrigemVO.asString("BLOQUEADO"));
                destinoVO.setProperty("APENASCONTPORPROD", enderecoOrigemVO.asString("APENASCONTPORPROD"));
                // Writes all eight fields in one setValueObject call per address.
                enderecoDestinoEntity.setValueObject((EntityVO)destinoVO);
            }

        }
    }

    /**
     * Copies the level, the weight and volume limits and the three dimensions from the analytic
     * source address to every analytic address in the range.
     */
    private void copiaMedidas(BigDecimal codEndereco, String endOrigem, String endDestino, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO enderecoOrigemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndereco);
        if (!enderecoOrigemVO.asBoolean("ANALITICO")) {
            throw new Exception("O endereco de origem " + codEndereco + " - " + enderecoOrigemVO.asString("DESCREND") + " n\u00e3o \u00e9 um endere\u00e7o anal\u00edtico.");
        } else {
            FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "ANALITICO = 'S' AND ENDERECO >= ? AND ENDERECO <= ?", new Object[]{endOrigem, endDestino});
            Collection<PersistentLocalEntity> enderecosEntity = dwfEntityFacade.findByDynamicFinder(finder);
            Iterator itEnderecos = enderecosEntity.iterator();

            while(itEnderecos.hasNext()) {
                PersistentLocalEntity enderecoDestinoEntity = (PersistentLocalEntity)itEnderecos.next();
                DynamicVO destinoVO = (DynamicVO)enderecoDestinoEntity.getValueObject();
                // NIVEL, ALTURA, LARGURA and PROFUNDIDADE are also the attributes that
                // montaXmlEstrutura3D exports for "AP" addresses.
                destinoVO.setProperty("NIVEL", enderecoOrigemVO.asBigDecimal("NIVEL"));
                destinoVO.setProperty("PESOMAX", enderecoOrigemVO.asBigDecimal("PESOMAX"));
                destinoVO.setProperty("M3MAX", enderecoOrigemVO.asBigDecimal("M3MAX"));
                destinoVO.setProperty("ALTURA", enderecoOrigemVO.asBigDecimal("ALTURA"));
                destinoVO.setProperty("LARGURA", enderecoOrigemVO.asBigDecimal("LARGURA"));
                destinoVO.setProperty("PROFUNDIDADE", enderecoOrigemVO.asBigDecimal("PROFUNDIDADE"));
                enderecoDestinoEntity.setValueObject((EntityVO)destinoVO);
            }

        }
    }

    /**
     * Empty: no open resource is held between calls, since each method closes its own session.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Called by the container before any business method, so context is set by the time a writing
     * method may need it on failure.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
