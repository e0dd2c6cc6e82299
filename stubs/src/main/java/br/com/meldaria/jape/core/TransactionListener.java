// Stand-in for the host ERP platform: the name of the transaction listener a job asks for on its thread.
package br.com.meldaria.jape.core;

public final class TransactionListener {
    public static final ThreadLocal<String> txListenerName = new ThreadLocal<>();

    private TransactionListener() {
    }
}
