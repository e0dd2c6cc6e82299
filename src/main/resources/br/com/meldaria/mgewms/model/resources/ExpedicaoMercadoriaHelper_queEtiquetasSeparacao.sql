-- Separation labels: one group per task, product, lot and picked unit of the separations and
-- areas given (IN lists put in place of the comments), on the conveyor position asked (null: any).
-- The area is the item's, else the separation's (the wave leaves the items' area empty).
-- QTDETIQUETAS = units picked (one label each); model 0 means the company has none.
-- Items of every situation: a mother prints its daughters', which grouping closed ('C').
SELECT nullValue(EMP.MODETIQSEPWMS, 0) AS MODETIQSEPWMS,
       CAST(CEILING(SUM(ITT.QTDORIG)) AS INTEGER) AS QTDETIQUETAS,
       ARS.IMPRESSORAETQSEP, SEP.CODEMPOC, ITT.CODPROD, ITT.CONTROLE, ITT.CODVOLORIG, ITT.NUTAREFA
  FROM TGWSEP SEP
 INNER JOIN TGWITT ITT ON (ITT.NUTAREFA = SEP.NUTAREFA)
 INNER JOIN TGWARS ARS ON (ARS.CODAREASEP = nullValue(ITT.CODAREASEP, SEP.CODAREASEP))
  LEFT JOIN TGFEMP EMP ON (EMP.CODEMP = SEP.CODEMPOC)
 WHERE /*IN_SEP.NUSEPARACAO*/
   AND /*IN_ARS.CODAREASEP*/
   AND (CAST(:POSESTEIRASEP AS VARCHAR(1)) IS NULL OR ARS.POSESTEIRASEP = :POSESTEIRASEP)
 GROUP BY EMP.MODETIQSEPWMS, ARS.IMPRESSORAETQSEP, SEP.CODEMPOC, ITT.NUTAREFA, ITT.CODPROD, ITT.CONTROLE,
       ITT.CODVOLORIG
 ORDER BY ITT.NUTAREFA, ITT.CODPROD, ITT.CONTROLE
