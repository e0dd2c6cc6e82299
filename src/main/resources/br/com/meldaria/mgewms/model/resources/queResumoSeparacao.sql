-- Per separation area of a load order: gross weight of the items to separate (standard unit),
-- whether all its separations are released (LIBERADA) and their replenishment released
-- (LIBERAREAB), and the number of separation tasks.
SELECT SEP.CODAREASEP,
       nullValue(SUM(ITT.QTDVOLPAD * nullValue(PRO.PESOBRUTO, 0)), 0) AS PESOTOTAL,
       MIN(SEP.LIBERADA) AS LIBERADA,
       MIN(SEP.LIBERAREAB) AS LIBERAREAB,
       COUNT(DISTINCT SEP.NUTAREFA) AS QTDTAREFA
  FROM TGWSEP SEP
  LEFT JOIN TGWITT ITT ON (ITT.NUTAREFA = SEP.NUTAREFA AND ITT.SITUACAO <> 'C')
  LEFT JOIN TGFPRO PRO ON (PRO.CODPROD = ITT.CODPROD)
 WHERE SEP.ORDEMCARGA = :ORDEMCARGA
   AND SEP.CODEMPOC = :CODEMP
   AND nullValue(SEP.CANCELADA, 'N') = 'N'
 GROUP BY SEP.CODAREASEP
