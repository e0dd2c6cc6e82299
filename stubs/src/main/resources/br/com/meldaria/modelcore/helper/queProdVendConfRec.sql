-- Quantity to receive per product and lot of the receipt's live notes, plus the difference accepted
-- on it in the receipt's conference (TGWCOI.QTDEDIF, counted minus note, of items with ACEITARDIF 'S';
-- an item set for return (DEVOLVER 'S') has its difference taken off QTDWMS instead).
SELECT ITE.CODPROD, ITE.CONTROLE, SUM(nullValue(TER.QTDWMS, ITE.QTDNEG))
       + nullValue((SELECT SUM(COI.QTDEDIF)
                      FROM TGWREC REC
                     INNER JOIN TGWCOI COI ON (COI.NUCONFERENCIA = REC.NUCONFERENCIA)
                     WHERE REC.NURECEBIMENTO = :NURECEBIMENTO AND COI.CODPROD = ITE.CODPROD
                       AND COI.CONTROLE = ITE.CONTROLE AND COI.ACEITARDIF = 'S'
                       AND nullValue(COI.DEVOLVER, 'N') <> 'S'), 0) AS QTDE
  FROM TGWITER TER
 INNER JOIN TGWRXN RXN ON (RXN.NURECEBIMENTO = TER.NURECEBIMENTO AND RXN.NUNOTA = TER.NUNOTA)
 INNER JOIN TGFITE ITE ON (ITE.NUNOTA = TER.NUNOTA AND ITE.SEQUENCIA = TER.SEQNOTA)
 WHERE TER.NURECEBIMENTO = :NURECEBIMENTO
   AND nullValue(RXN.STATUSNOTA, 'A') <> 'C'
 GROUP BY ITE.CODPROD, ITE.CONTROLE
