-- A free intermediate-picking address (TGWEND.PICKINGINT) in the separation area's address range:
-- one this load order already uses comes first; otherwise one holding no stock and no pending
-- entry. The first column is read.
SELECT ENDE.CODEND
  FROM TGWEND ENDE
 INNER JOIN TGWEAS EAS ON (EAS.CODAREASEP = :CODAREASEP)
 INNER JOIN TGWEND E1 ON (E1.CODEND = EAS.CODENDINI)
 INNER JOIN TGWEND E2 ON (E2.CODEND = EAS.CODENDFIM)
 WHERE ENDE.PICKINGINT = 'S'
   AND ENDE.ENDERECO BETWEEN E1.ENDERECO AND E2.ENDERECO
   AND nullValue(ENDE.BLOQUEADO, 'N') <> 'S'
   AND (EXISTS (SELECT 1 FROM TGWITT ITT
                 INNER JOIN TGWTAR TAR ON (TAR.NUTAREFA = ITT.NUTAREFA)
                 WHERE ITT.CODENDDESTINO = ENDE.CODEND
                   AND ITT.SITUACAO NOT IN ('C', 'F')
                   AND TAR.ORDEMCARGA = :ORDEMCARGA
                   AND TAR.CODEMPOC = :CODEMPOC)
        OR NOT EXISTS (SELECT 1 FROM TGWEST EST
                        WHERE EST.CODEND = ENDE.CODEND
                          AND (EST.ESTOQUE > 0 OR EST.ENTRADASPEND > 0)))
 ORDER BY CASE WHEN EXISTS (SELECT 1 FROM TGWITT ITT
                             INNER JOIN TGWTAR TAR ON (TAR.NUTAREFA = ITT.NUTAREFA)
                             WHERE ITT.CODENDDESTINO = ENDE.CODEND
                               AND ITT.SITUACAO NOT IN ('C', 'F')
                               AND TAR.ORDEMCARGA = :ORDEMCARGA
                               AND TAR.CODEMPOC = :CODEMPOC) THEN 0 ELSE 1 END,
       nullValue(ENDE.ORDEM, 0), ENDE.CODEND
