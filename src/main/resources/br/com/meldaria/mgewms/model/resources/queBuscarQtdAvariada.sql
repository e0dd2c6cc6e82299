-- Damaged quantity counted (and received) in the conference for one product and lot; zero rows
-- contribute when the company has no damage address.
SELECT SUM(COI.QTDAVARIA) AS QTDAVARIA
  FROM TGWCOI COI
 WHERE COI.NUCONFERENCIA = :NUCONFERENCIA
   AND COI.CODPROD = :CODPROD
   AND COI.CONTROLE = :CONTROLE
   AND COI.RECONTAGEM = 'N'
   AND nullValue(COI.RECEBERAVARIA, 'N') = 'S'
   AND nullValue(:CODENDAVARIA, 0) <> 0
