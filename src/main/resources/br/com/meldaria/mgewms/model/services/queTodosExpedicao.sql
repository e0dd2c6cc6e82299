-- Shipping: the separations' tasks and the tasks cancelling their notes.
-- One summary row: tasks (QTD), load orders, items, weight and volume of the items (standard
-- unit), tasks depending on others (DEPENDENTES) and tasks others depend on (PREDECESSORAS), for
-- the company's task items whose task date falls between DTINI and DTFIM (dd/MM/yyyy).
SELECT 'E' AS TIPO,
       COUNT(DISTINCT TAR.NUTAREFA) AS QTD,
       COUNT(DISTINCT TAR.ORDEMCARGA) AS OC,
       COUNT(ITT.SEQUENCIA) AS ITENS,
       nullValue(SUM(ITT.QTDVOLPAD * nullValue(PRO.PESOBRUTO, 0)), 0) AS PESO,
       nullValue(SUM(ITT.QTDVOLPAD * nullValue(PRO.M3, 0)), 0) AS M3,
       COUNT(DISTINCT CASE WHEN EXISTS (SELECT 1 FROM TGWTDP D WHERE D.NUTAREFA = TAR.NUTAREFA)
                           THEN TAR.NUTAREFA END) AS DEPENDENTES,
       COUNT(DISTINCT CASE WHEN EXISTS (SELECT 1 FROM TGWTDP D WHERE D.NUTAREFADEP = TAR.NUTAREFA)
                           THEN TAR.NUTAREFA END) AS PREDECESSORAS
  FROM TGWTAR TAR
 INNER JOIN TGWITT ITT ON (ITT.NUTAREFA = TAR.NUTAREFA)
 INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ITT.CODPROD)
 WHERE ITT.CODEMP = :CODEMP
   AND CAST(TAR.DTTAREFA AS DATE) BETWEEN PARSEDATETIME(:DTINI, 'dd/MM/yyyy') AND PARSEDATETIME(:DTFIM, 'dd/MM/yyyy')
   AND TAR.NUTAREFA IN (SELECT SEP.NUTAREFA FROM TGWSEP SEP
                         WHERE 1 = 1 /*SITUACAO_SEP*/ /*DEPENDENTE_SEP*/
                        UNION
                        SELECT SXN.NUTAREFACAN FROM TGWSXN SXN
                         INNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = SXN.NUSEPARACAO)
                         WHERE 1 = 1 /*SITUACAO_SEP*/ /*DEPENDENTE_SXN*/)
