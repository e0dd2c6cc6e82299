-- A barcode of the product for the lot (or for any lot, ' '): a row means it has one.
SELECT VOA.CODBARRA
  FROM TGFVOA VOA
 WHERE VOA.CODPROD = :CODPROD
   AND (VOA.CONTROLE = :CONTROLE OR VOA.CONTROLE = ' ')
   AND nullValue(VOA.CODBARRA, ' ') <> ' '
