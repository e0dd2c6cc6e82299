-- A row when the product has lastro x camadas in the unit: the product's own for its standard
-- unit, the alternative unit's otherwise.
SELECT 1
  FROM TGFPRO PRO
 WHERE PRO.CODPROD = :CODPROD
   AND PRO.CODVOL = :CODVOL
   AND PRO.LASTRO > 0
   AND PRO.CAMADAS > 0
UNION ALL
SELECT 1
  FROM TGFVOA VOA
 WHERE VOA.CODPROD = :CODPROD
   AND VOA.CODVOL = :CODVOL
   AND VOA.LASTRO > 0
   AND VOA.CAMADAS > 0
