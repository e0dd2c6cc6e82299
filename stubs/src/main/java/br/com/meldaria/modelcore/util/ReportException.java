// Stand-in for the host ERP platform: error while loading, compiling, filling or exporting a report.
package br.com.meldaria.modelcore.util;

public class ReportException extends Exception {
    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
