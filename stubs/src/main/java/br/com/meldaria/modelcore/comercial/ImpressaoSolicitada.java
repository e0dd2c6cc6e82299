// Stand-in for the host ERP platform: a print job left to the client (an attachment to print), and its XML for the response.
package br.com.meldaria.modelcore.comercial;

import org.jdom.Element;

import java.math.BigDecimal;
import java.util.Collection;

public class ImpressaoSolicitada {
    private final BigDecimal codAta;
    private final String descricao;
    private final String impressora;
    private final String tipo;

    /** The attachment (Anexo CODATA, DESCRICAO, TIPO) to print on impressora. */
    public ImpressaoSolicitada(BigDecimal codAta, String descricao, String impressora, String tipo) {
        this.codAta = codAta;
        this.descricao = descricao;
        this.impressora = impressora;
        this.tipo = tipo;
    }

    /** &lt;IMPRESSOES&gt; with one &lt;IMPRESSAO CODATA DESCRICAO IMPRESSORA TIPO/&gt; per job (absent values left out). */
    public static Element buildImpressoesElementFromCollection(Collection impressoes) {
        Element impressoesElem = new Element("IMPRESSOES");
        for (Object o : impressoes) {
            ImpressaoSolicitada impressao = (ImpressaoSolicitada) o;
            Element impressaoElem = new Element("IMPRESSAO");
            Object[] atributos = { "CODATA", impressao.codAta, "DESCRICAO", impressao.descricao,
                    "IMPRESSORA", impressao.impressora, "TIPO", impressao.tipo };
            for (int i = 0; i < atributos.length; i += 2) {
                if (atributos[i + 1] != null) {
                    impressaoElem.setAttribute((String) atributos[i], atributos[i + 1].toString());
                }
            }
            impressoesElem.addContent(impressaoElem);
        }
        return impressoesElem;
    }
}
