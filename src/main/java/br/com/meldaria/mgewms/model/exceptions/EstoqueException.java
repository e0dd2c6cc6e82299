/*
 * Checked exception that EventoValidacaoEstoque throws to reject an item; each constructor only
 * forwards message and cause to Exception.
 */
package br.com.meldaria.mgewms.model.exceptions;

public class EstoqueException extends Exception {

    public EstoqueException() {
        super();
    }

    public EstoqueException(String message, Throwable cause) {
        super(message, cause);
    }

    public EstoqueException(String message) {
        super(message);
    }

    public EstoqueException(Throwable cause) {
        super(cause);
    }


}
