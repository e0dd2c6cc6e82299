-- Picking addresses configured for the product (all its lots with [TODOS]), other than the
-- new-product address: stock and pending entries, maximum and free quantity in the standard unit.
SELECT X.CODEND, X.CODVOL, X.ESTOQUEVOLPAD, X.ESTMAXVOLPAD,
       X.ESTMAXVOLPAD - X.ESTOQUEVOLPAD AS QTDDISPVOLPAD
  FROM (SELECT EXP.CODEND, EXP.ORDEM AS ORDEMEXP, ENDE.ORDEM,
               nullValue(EXP.CODVOL, PRO.CODVOL) AS CODVOL,
               nullValue(EXP.ESTMAXVOLPAD, 0) AS ESTMAXVOLPAD,
               (SELECT nullValue(SUM(EST.ESTOQUEVOLPAD + EST.ENTRPENDVOLPAD), 0)
                  FROM TGWEST EST
                 WHERE EST.CODEND = EXP.CODEND
                   AND EST.CODPROD = EXP.CODPROD
                   AND (EXP.CONTROLE = ' ' OR EST.CONTROLE = EXP.CONTROLE)) AS ESTOQUEVOLPAD
          FROM TGWEXP EXP
         INNER JOIN TGWEND ENDE ON (ENDE.CODEND = EXP.CODEND)
         INNER JOIN TGFPRO PRO ON (PRO.CODPROD = EXP.CODPROD)
         WHERE EXP.CODPROD = :CODPROD
           AND (:CONTROLE = '[TODOS]' OR EXP.CONTROLE = :CONTROLE OR EXP.CONTROLE = ' ')
           AND ENDE.PICKING = 'S'
           AND nullValue(ENDE.ATIVO, 'S') = 'S'
           AND nullValue(ENDE.BLOQUEADO, 'N') <> 'S'
           AND ENDE.CODEND <> nullValue(:CODENDPRODNOVO, 0)
           AND (NOT EXISTS (SELECT 1 FROM TGWELO ELO WHERE ELO.CODEND = ENDE.CODEND)
                OR EXISTS (SELECT 1 FROM TGWELO ELO WHERE ELO.CODEND = ENDE.CODEND AND ELO.CODLOCAL = :CODLOCAL))
           /*$EMP_END$ AND ENDE.CODEMP = :CODEMP */) X
 ORDER BY nullValue(X.ORDEMEXP, 0), X.ORDEM, X.CODEND
