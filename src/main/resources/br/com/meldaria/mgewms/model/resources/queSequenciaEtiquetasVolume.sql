-- Highest volume-label sequence already given to the note, or to the notes of its load order.
SELECT MAX(REV.SEQETIQUETA)
  FROM TGWREV REV
 INNER JOIN TGFCAB CAB ON (CAB.NUNOTA = REV.NUNOTA)
 WHERE REV.NUNOTA = :NUNOTA
    OR (nullValue(:ORDEMCARGA, 0) <> 0 AND CAB.ORDEMCARGA = :ORDEMCARGA AND CAB.CODEMP = :CODEMP)
