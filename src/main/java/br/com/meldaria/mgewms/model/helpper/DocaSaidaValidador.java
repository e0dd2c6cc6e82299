/*
 * Contract for output-dock validators. They take setup from a JDOM element, validate it, and
 * receive a map from Pair keys to collections of numbers when docks are requested.
 */
package br.com.meldaria.mgewms.model.helpper;

import com.meldaria.util.Pair;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

public interface DocaSaidaValidador {

    public void build(Element rootElement) throws Exception;
    public void validar() throws Exception;
    public void solicitarDocas( Map<Pair, Collection<BigDecimal>> docas ) throws Exception;
}
