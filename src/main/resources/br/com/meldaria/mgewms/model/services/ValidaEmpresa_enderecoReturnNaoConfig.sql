-- Company check 500: Companies using WMS with no shipping return address (TGFEMP.CODENDRETEXP).
-- Same columns, in the same order, as every company check (they are joined with UNION ALL).
SELECT EMP.CODEMP AS CODEMP,
       SEMP.NOMEFANTASIA AS NOMEFANTASIA,
       SEMP.RAZAOSOCIAL AS RAZAOSOCIAL,
       SEMP.CGC AS CGC,
       SEMP.ATIVO AS ATIVO,
       '500' AS CODERRO,
       500 AS ERRO
  FROM TGFEMP EMP
  LEFT JOIN TSIEMP SEMP ON (SEMP.CODEMP = EMP.CODEMP)
 WHERE EMP.UTILIZAWMS = 'S'
   AND nullValue(EMP.CODENDRETEXP, 0) = 0
   /*FILTRO_EMPRESA AND EMP.CODEMP = :CODEMP */
