-- A row when the product (and lot) is linked to a non-picking address of its own.
SELECT 1
  FROM TGWEXP EXP
 INNER JOIN TGWEND ENDE ON (ENDE.CODEND = EXP.CODEND)
 WHERE EXP.CODPROD = :CODPROD
   AND (EXP.CONTROLE = :CONTROLE OR EXP.CONTROLE = ' ')
   AND nullValue(ENDE.PICKING, 'N') <> 'S'
   AND nullValue(ENDE.ATIVO, 'S') = 'S'
   /*$EMP_END$ AND ENDE.CODEMP = :CODEMP */
