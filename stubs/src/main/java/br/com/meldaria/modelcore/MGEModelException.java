// Stand-in for the host ERP platform: the checked exception a service or helper reports its failure with.
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {

    public MGEModelException(String message) {
        super(message);
    }

    /** Rethrows t as an MGEModelException (as is when it already is one), keeping t as the cause. */
    public static void throwMe(Throwable t) throws MGEModelException {
        if (t instanceof MGEModelException) {
            throw (MGEModelException) t;
        }
        MGEModelException e = new MGEModelException(t.getMessage() != null ? t.getMessage() : t.toString());
        e.initCause(t);
        throw e;
    }
}
