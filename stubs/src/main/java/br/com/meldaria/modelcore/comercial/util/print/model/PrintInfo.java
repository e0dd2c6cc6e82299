// Stand-in for the host ERP platform: one print job (content, printer, copies, user, company, key).
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import java.math.BigDecimal;

public class PrintInfo {
    public final byte[] content;
    public final DocTaste docTaste;
    public final DocType docType;
    public final String printerName;
    public final String description;
    public final int copies;
    public final BigDecimal codUsu;
    public final String userName;
    public final BigDecimal codEmp;
    public final String printKey;

    public PrintInfo(byte[] content, DocTaste docTaste, DocType docType, String printerName, String description,
            int copies, BigDecimal codUsu, String userName, BigDecimal codEmp, String printKey) {
        this.content = content;
        this.docTaste = docTaste;
        this.docType = docType;
        this.printerName = printerName;
        this.description = description;
        this.copies = copies;
        this.codUsu = codUsu;
        this.userName = userName;
        this.codEmp = codEmp;
        this.printKey = printKey;
    }
}
