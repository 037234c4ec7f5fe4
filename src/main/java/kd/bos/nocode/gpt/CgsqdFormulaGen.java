/*
 * Builds formula definitions for a purchase form whose detail entry holds quantity, unit price and
 * tax rate. initContext fills the caption fields and adds four target captions to the inherited
 * formulaCaptions. genExpression, genDepFlk and genAffectKey each take one of those captions and
 * turn captions into field keys through caption2Key. Per row, tax = quantity × price × rate and
 * amount = quantity × price, and their sum is the row total with tax; the header grand total sums
 * that column.
 */
package kd.bos.nocode.gpt;

/**
 * 生成采购申请单的相关公式
 */
public class CgsqdFormulaGen extends FormulaGenerator {

    // 字段caption对应的常量
    private String cgxq;
    private String shul;
    private String dj;
    private String sl;
    private String se;
    private String je;
    private String jshj;
    private String jszj;

    /**
     * The gen methods compare against fields that are set only here, so this must run before any
     * of them.
     */
    @Override
    protected void initContext() {
        cgxq = "采购详情";
        shul = "数量";
        dj = "单价";
        sl = "税率";
        se = "税额";
        je = "金额";
        jshj = "价税合计";
        jszj = "价税总计";
        // 待生成公式的字段
        formulaCaptions.add(se);
        formulaCaptions.add(je);
        formulaCaptions.add(jshj);
        formulaCaptions.add(jszj);
    }


    /**
     * Returns null for any caption outside the four targets, as do genDepFlk and genAffectKey.
     */
    @Override
    protected String genExpression(String fieldCaption) {
        if (se.equals(fieldCaption)) {
            return genSEExpression();
        } else if (je.equals(fieldCaption)) {
            return genJeExpression();
        } else if (jshj.equals(fieldCaption)) {
            return genJshjExpression();
        } else if (jszj.equals(fieldCaption)) {
            return genJszjExpression();
        }
        return null;
    }

    /**
     * Lists, comma-separated, the keys each formula reads, each entry field prefixed with the
     * entry key and a dot; e.g. with entry key e and field keys q and p the amount gives
     * "e.q,e.p".
     */
    @Override
    protected String genDepFlk(String fieldCaption) {
        if (se.equals(fieldCaption)) {
            return caption2Key.get(cgxq) + "." + caption2Key.get(shul) + "," +
                    caption2Key.get(cgxq) + "." + caption2Key.get(dj) + "," +
                    caption2Key.get(cgxq) + "." + caption2Key.get(sl);
        } else if (je.equals(fieldCaption)) {
            return caption2Key.get(cgxq) + "." + caption2Key.get(shul) + "," +
                    caption2Key.get(cgxq) + "." + caption2Key.get(dj);
        } else if (jshj.equals(fieldCaption)) {
            // The row total reads the results of the tax and amount formulas, not the raw inputs.
            return caption2Key.get(cgxq) + "." + caption2Key.get(se) + "," +
                    caption2Key.get(cgxq) + "." + caption2Key.get(je);
        } else if (jszj.equals(fieldCaption)) {
            return caption2Key.get(cgxq) + "." + caption2Key.get(jshj);
        }
        return null;
    }

    @Override
    protected String genAffectKey(String fieldCaption) {
        if (se.equals(fieldCaption)) {
            return caption2Key.get(cgxq) + "." + caption2Key.get(se);
        } else if (je.equals(fieldCaption)) {
            return caption2Key.get(cgxq) + "." + caption2Key.get(je);
        } else if (jshj.equals(fieldCaption)) {
            return caption2Key.get(cgxq) + "." + caption2Key.get(jshj);
        } else if (jszj.equals(fieldCaption)) {
            // The grand total is the only target outside the entry, so its key has no entry
            // prefix.
            return caption2Key.get(jszj);
        }
        return null;
    }

    /**
     * Returns three parts joined by "@@": the plain expression over keys, the same expression as
     * {{Field}} tokens whose text starts with the entry caption, and a trailing 1.
     */
    private String genSEExpression() {
        return caption2Key.get(cgxq) + "." + caption2Key.get(shul) + " * " +
                caption2Key.get(cgxq) + "." + caption2Key.get(dj) + " * " +
                caption2Key.get(cgxq) + "." + caption2Key.get(sl) + "@@" +
                "{{Field id=\"" + caption2Key.get(cgxq) + "." + caption2Key.get(shul) + "\" text=\"" + cgxq + "-[object Object]\"}} "
                + " " + "* " + " " + "{{Field id=\"" + caption2Key.get(cgxq) + "." + caption2Key.get(dj) + "\" text=\"" + cgxq + "-[object Object]\"}} "
                + " " + "* " + " " + "{{Field id=\"" + caption2Key.get(cgxq) + "." + caption2Key.get(sl) + "\" text=\"" + cgxq + "-[object Object]\"}} " + "@@1";
    }

    private String genJeExpression() {
        return caption2Key.get(cgxq) + "." + caption2Key.get(shul) + " * " +
                caption2Key.get(cgxq) + "." + caption2Key.get(dj) + "@@" +
                "{{Field id=\"" + caption2Key.get(cgxq) + "." + caption2Key.get(shul) + "\" text=\"" + cgxq + "-[object Object]\"}} "
                + " " + "* " + " " + "{{Field id=\"" + caption2Key.get(cgxq) + "." + caption2Key.get(dj) + "\" text=\"" + cgxq + "-[object Object]\"}} " + "@@1";
    }

    private String genJshjExpression() {
        return caption2Key.get(cgxq) + "." + caption2Key.get(se) + " + " +
                caption2Key.get(cgxq) + "." + caption2Key.get(je) + "@@" +
                "{{Field id=\"" + caption2Key.get(cgxq) + "." + caption2Key.get(se) + "\" text=\"" + cgxq + "-[object Object]\"}} "
                + " " + "+ " + " " + "{{Field id=\"" + caption2Key.get(cgxq) + "." + caption2Key.get(je) + "\" text=\"" + cgxq + "-[object Object]\"}} " + "@@1";
    }


    /**
     * Wraps the entry's total-with-tax column in sum, marked up as an {{Exp}} token named from the
     * inherited sumFunc.
     */
    private String genJszjExpression() {
        return "sum(" + caption2Key.get(cgxq) + "." + caption2Key.get(jshj) + ")@@" +
                "{{Exp id=\"sum\" name=\"" + sumFunc + "\" lang=\"1\"}}( {{Field id=\"" + caption2Key.get(cgxq) + "." + caption2Key.get(jshj) + "\" text=\"" + cgxq + "-[object Object]\"}} ) " + "@@1";
    }
}
