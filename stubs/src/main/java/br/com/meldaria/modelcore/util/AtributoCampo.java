// Stand-in for the host ERP platform: one metadata attribute of a screen field (e.g. "visivel").
package br.com.meldaria.modelcore.util;

public class AtributoCampo {
    private String valor;

    public AtributoCampo(String valor) {
        this.valor = valor;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
