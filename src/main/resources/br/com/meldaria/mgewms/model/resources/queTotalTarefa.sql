-- Total quantity of the product and lot in the task, in the standard unit.
SELECT SUM(ITT.QTDVOLPAD) AS QTDTAREFA
  FROM TGWITT ITT
 WHERE ITT.NUTAREFA = :NUTAREFA
   AND ITT.CODPROD = :CODPROD
   AND (:CONTROLE = ' ' OR ITT.CONTROLE = :CONTROLE)
   AND ITT.SITUACAO <> 'C'
