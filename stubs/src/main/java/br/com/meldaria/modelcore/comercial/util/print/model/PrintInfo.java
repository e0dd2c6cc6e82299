// Stand-in for the host ERP platform: one print job (content, printer, copies, user, company, key).
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import java.math.BigDecimal;

public class PrintInfo {
    public final byte[] content;
    public final String printKey;

    public PrintInfo(byte[] content, DocTaste docTaste, DocType docType, String printerName, String description,
            int copies, BigDecimal codUsu, String userName, BigDecimal codEmp, String printKey) {
        this.content = content;
        this.printKey = printKey;
    }
}
