/*
 * Checked exception that EventoSemVenda throws in place of blocking when its day limit is
 * negative; the constructors only forward to Exception.
 */
package br.com.meldaria.mgewms.model.exceptions;

public class EventoWarningException extends Exception{

    public EventoWarningException(){
        super();
    }

    public EventoWarningException(String message, Throwable cause){
        super(message,cause);
    }
    public EventoWarningException(String message){
        super(message);
    }

    public EventoWarningException(Throwable cause) {
        super(cause);
    }

}
