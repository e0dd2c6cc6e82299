// Stand-in for the host ERP platform: holder of the per-thread map of products updated per address.
package br.com.meldaria.modelcore.servicos.listeners;

import java.util.Map;

public final class MgeWmsSPListener {

    public static final ThreadLocal<Map<Object, Object>> produtosAtualizadosPorEndereco = new ThreadLocal<>();

    private MgeWmsSPListener() {
    }
}
