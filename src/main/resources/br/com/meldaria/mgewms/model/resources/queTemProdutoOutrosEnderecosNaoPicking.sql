-- A row when the product has stock with an earlier expiry on another storage address (not
-- picking, not a dock, not the guarantee address).
SELECT 1
  FROM TGWEST EST
 INNER JOIN TGWEND ENDE ON (ENDE.CODEND = EST.CODEND)
 WHERE EST.CODPROD = :CODPROD
   AND EST.ESTOQUE > 0
   AND EST.DTVAL < :DTVALDOCA
   AND nullValue(ENDE.PICKING, 'N') <> 'S'
   AND EST.CODEND <> nullValue(:CODENDGARANTIA, 0)
   AND NOT EXISTS (SELECT 1 FROM TGWDCA DCA WHERE DCA.CODEND = EST.CODEND)
