// Stand-in for the host ERP platform: failure of a lot explosion on note nuNota.
package br.com.meldaria.modelcore.comercial.exceptions;

import java.math.BigDecimal;

public class ExplosaoLoteException extends Exception {
    public ExplosaoLoteException(String mensagem, BigDecimal nuNota) {
        super(mensagem);
    }
}
