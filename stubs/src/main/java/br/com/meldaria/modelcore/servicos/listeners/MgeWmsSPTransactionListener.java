// Stand-in for the host ERP platform: the WMS transaction listener, named by class in TransactionListener.txListenerName.
package br.com.meldaria.modelcore.servicos.listeners;

public class MgeWmsSPTransactionListener {
}
