// Stand-in for the host ERP platform: a failure of the persistence layer.
package br.com.meldaria.jape;

public class PersistenceException extends Exception {
}
