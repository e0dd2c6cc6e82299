// Stand-in for the host ERP platform: cancels a service call; the call is rolled back and its response body and client events still go back.
package br.com.meldaria.ws;

public class ServiceCanceledException extends RuntimeException {

    public ServiceCanceledException() {
        super("Serviço cancelado");
    }

    /** The runner answers the body built so far in either case, so the flag changes nothing here. */
    public ServiceCanceledException(boolean keepBody) {
        this();
    }
}
