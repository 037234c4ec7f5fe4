/*
 * Supplies the formula rules for the 总计 and 退/补 captions: 总计 sums the 金额 column of the 报销详情 entry,
 * and 退/补 is the absolute value of 原借款 minus 总计. The base class calls initContext first, which
 * sets the captions and registers these two as formula captions. For each matching field it then
 * asks for the expression, the dependency keys and the affected key. All three resolve captions to
 * field keys through caption2Key, which the base class fills from the request's fields.
 */
package kd.bos.nocode.gpt;

public class FybxdFormulaGen extends FormulaGenerator {
    // 字段名称
    private String zj;
    private String je;
    private String bxxq;
    private String tb;
    private String yjk;


    @Override
    protected void initContext() {
        // 字段名称
        zj = "总计";
        je = "金额";
        bxxq = "报销详情";
        tb = "退/补";
        yjk = "原借款";

        // 公式字段
        formulaCaptions.add(zj);
        formulaCaptions.add(tb);
    }


    /**
     * Any other caption gives null, which the base class treats as blank and skips.
     */
    @Override
    protected String genExpression(String fieldCaption) {
        if (zj.equals(fieldCaption)) {
            return genZjExpression();
        } else if (tb.equals(fieldCaption)) {
            return genTbExpression();
        }
        return null;
    }

    @Override
    protected String genDepFlk(String fieldCaption) {
        if (zj.equals(fieldCaption)) {
            // An entry column dependency is written entryKey.columnKey, while 退/补 depends on two
            // header keys joined by a comma.
            return caption2Key.get(bxxq) + "." + caption2Key.get(je);
        } else if (tb.equals(fieldCaption)) {
            return caption2Key.get(yjk) + "," + caption2Key.get(zj);
        }
        return null;
    }

    @Override
    protected String genAffectKey(String fieldCaption) {
        if (zj.equals(fieldCaption)) {
            return caption2Key.get(zj);
        } else if (tb.equals(fieldCaption)) {
            return caption2Key.get(tb);
        }
        return null;
    }

    private String genZjExpression() {
        // Text before @@ is the expression over field keys and the part after is its display
        // markup; e.g. entry key nc_a and column key nc_b give sum(nc_a.nc_b) before the @@.
        return "sum(" + caption2Key.get(bxxq) + "." + caption2Key.get(je) + ")" +
                "@@"
                + "{{Exp id=\"sum\" name=\"" + sumFunc + "\" lang=\"1\"}}( {{Field id=\"" + caption2Key.get(bxxq) + "." + caption2Key.get(je) + "\" text=\"" + bxxq + "-[object Object]\"}} ) @@1";
    }

    private String genTbExpression() {
        return "ABS(" + caption2Key.get(yjk) + "-" + caption2Key.get(zj) + ")" +
                "@@" + "{{Exp id=\"ABS\" name=\"" + absFunc + "\" lang=\"1\"}}( {{Field id=\"" + caption2Key.get(yjk) + "\" text=\"[object Object]\"}} - {{Field id=\"" + caption2Key.get(zj) + "\" text=\"[object Object]\"}} ) @@1";
    }

}
