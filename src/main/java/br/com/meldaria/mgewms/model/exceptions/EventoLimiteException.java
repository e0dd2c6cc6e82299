/*
 * Checked exception that EventoSemVenda throws to block a note that is awaiting liberation or is
 * over its limit; the constructors only forward to Exception.
 */
package br.com.meldaria.mgewms.model.exceptions;

public class EventoLimiteException extends Exception{

    public EventoLimiteException(){
        super();
    }

    public EventoLimiteException(String message, Throwable cause){
        super(message,cause);
    }
    public EventoLimiteException(String message){
        super(message);
    }

    public EventoLimiteException(Throwable cause) {
        super(cause);
    }
}
