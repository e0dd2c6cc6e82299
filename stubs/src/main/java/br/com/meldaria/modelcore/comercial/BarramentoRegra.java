// Stand-in for the host ERP platform: the rule bus of a note operation, holding the messages of the rules that stopped it.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.util.ArrayList;
import java.util.Collection;

public class BarramentoRegra {
    private final Collection<String> mensagens = new ArrayList<>();

    /** A fresh bus for one run of the rule set regras; the rules run here are ConfirmacaoNotaHelper's plain checks. */
    public static BarramentoRegra build(Class<?> origem, String regras, AuthenticationInfo auth) {
        return new BarramentoRegra();
    }

    public Collection<String> getMensagens() {
        return mensagens;
    }

    void addMensagem(String mensagem) {
        mensagens.add(mensagem);
    }
}
