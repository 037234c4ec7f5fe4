/*
 * Builds formula definitions for a travel expense claim. The form has a header date range and a
 * details entry with its own date range, seven fee fields and a subtotal, plus header fields for
 * advance, total and refund/top-up. initContext sets the captions and adds five targets to
 * formulaCaptions. genExpression, genDepFlk and genAffectKey map each target caption, through
 * caption2Key, to its expression, the keys it reads and the key it writes. Trip days and row days
 * count a date range inclusively; the row subtotal adds the seven fees, the total sums the
 * subtotals, and the refund/top-up is the absolute gap between advance and total.
 */
package kd.bos.nocode.gpt;

/**
 * 生成差旅报销单的相关公式
 */
public class ClbxdFormulaGen extends FormulaGenerator {

    // 字段caption对应的常量
    private String ccqzrq;
    private String bxxq;
    private String ccts;
    private String ts;
    private String rqfw;
    private String jpf;
    private String ccf;
    private String jtf;
    private String zsf;
    private String ccbz;
    private String zsjybz;
    private String qt;
    private String xj;
    private String zj;
    private String tb;
    private String yz;

    /**
     * Every gen method compares against these fields, which stay null until this runs.
     */
    @Override
    protected void initContext() {
        // 单据体标识
        bxxq = "报销详情";
        ccqzrq = "出差起止时间";
        ccts = "出差天数";
        ts = "天数";
        rqfw = "日期范围";
        jpf = "机票费";
        ccf = "车船费";
        jtf = "交通费";
        zsf = "住宿费";
        ccbz = "出差补助";
        zsjybz = "住宿节约补助";
        qt = "其他";
        xj = "小计";
        zj = "总计";
        tb = "退/补";
        yz = "预支";
        // 待生成公式的字段
        formulaCaptions.add(ccts);
        formulaCaptions.add(ts);
        formulaCaptions.add(xj);
        formulaCaptions.add(zj);
        formulaCaptions.add(tb);
    }


    @Override
    protected String genExpression(String fieldCaption) {
        if (ccts.equals(fieldCaption)) {
            return genCctsExpression();
        } else if (ts.equals(fieldCaption)) {
            return genTsExpression();
        } else if (xj.equals(fieldCaption)) {
            return genXjExpression();
        } else if (zj.equals(fieldCaption)) {
            return genZjExpression();
        } else if (tb.equals(fieldCaption)) {
            return genTbExpression();
        }
        return null;
    }

    @Override
    protected String genDepFlk(String fieldCaption) {
        // A date range field is addressed by its key with _startdate and _enddate appended, e.g.
        // key r gives "r_startdate,r_enddate".
        if (ccts.equals(fieldCaption)) {
            return caption2Key.get(ccqzrq) + "_startdate" + "," +
                    caption2Key.get(ccqzrq) + "_enddate";
        } else if (ts.equals(fieldCaption)) {
            return caption2Key.get(bxxq) + "." + caption2Key.get(rqfw) + "_startdate" + "," +
                    caption2Key.get(bxxq) + "." + caption2Key.get(rqfw) + "_enddate";
        } else if (xj.equals(fieldCaption)) {
            // The subtotal depends on all seven fee fields of the same row, in the order the
            // expression adds them.
            return caption2Key.get(bxxq) + "." + caption2Key.get(jpf) + "," +
                    caption2Key.get(bxxq) + "." + caption2Key.get(ccf) + "," +
                    caption2Key.get(bxxq) + "." + caption2Key.get(jtf) + "," +
                    caption2Key.get(bxxq) + "." + caption2Key.get(zsf) + "," +
                    caption2Key.get(bxxq) + "." + caption2Key.get(ccbz) + "," +
                    caption2Key.get(bxxq) + "." + caption2Key.get(zsjybz) + "," +
                    caption2Key.get(bxxq) + "." + caption2Key.get(qt);
        } else if (zj.equals(fieldCaption)) {
            return caption2Key.get(bxxq) + "." + caption2Key.get(xj);
        } else if (tb.equals(fieldCaption)) {
            // Advance and total are header fields, so neither carries the entry prefix.
            return caption2Key.get(yz) + "," + caption2Key.get(zj);
        }
        return null;
    }

    @Override
    protected String genAffectKey(String fieldCaption) {
        // Trip days, total and refund/top-up write header fields; days and subtotal write entry
        // fields prefixed with the entry key.
        if (ccts.equals(fieldCaption)) {
            return caption2Key.get(ccts);
        } else if (ts.equals(fieldCaption)) {
            return caption2Key.get(bxxq) + "." + caption2Key.get(ts);
        } else if (xj.equals(fieldCaption)) {
            return caption2Key.get(bxxq) + "." + caption2Key.get(xj);
        } else if (zj.equals(fieldCaption)) {
            return caption2Key.get(zj);
        } else if (tb.equals(fieldCaption)) {
            return caption2Key.get(tb);
        }
        return null;
    }

    /**
     * Adds 1 to the day difference so both ends are counted, e.g. a difference of 2 becomes 3; the
     * markup part names the function from the inherited bjrqdxFunc.
     */
    private String genCctsExpression() {
        return "DATEDIF(" + caption2Key.get(ccqzrq) + "_startdate" + "," +
                caption2Key.get(ccqzrq) + "_enddate" + ", 'D') " + " + 1" + "@@" +
                "{{Exp id=\"DATEDIF\" name=\"" + bjrqdxFunc + "\" lang=\"1\"}}( {{Field id=\"" + caption2Key.get(ccqzrq) + "_startdate" + "\" text=\"[object Object]\"}} , "
                + "{{Field id=\"" + caption2Key.get(ccqzrq) + "_enddate" + "\" text=\"[object Object]\"}} , 'D') " + " + 1" + "@@1";
    }

    /**
     * Same as trip days, but reads the date range of each entry row.
     */
    private String genTsExpression() {
        return "DATEDIF(" + caption2Key.get(bxxq) + "." + caption2Key.get(rqfw) + "_startdate" + "," +
                caption2Key.get(bxxq) + "." + caption2Key.get(rqfw) + "_enddate" + ", 'D') " + " + 1" + "@@" +
                "{{Exp id=\"DATEDIF\" name=\"" + bjrqdxFunc + "\" lang=\"1\"}}( {{Field id=\"" + caption2Key.get(bxxq) + "." + caption2Key.get(rqfw) + "_startdate" + "\" text=\"[object Object]\"}} , "
                + "{{Field id=\"" + caption2Key.get(bxxq) + "." + caption2Key.get(rqfw) + "_enddate" + "\" text=\"[object Object]\"}} , 'D') " + " + 1" + "@@1";
    }

    /**
     * The plain part is the seven fees joined with +, and the markup part repeats them as
     * {{Field}} tokens whose text starts with the entry caption.
     */
    private String genXjExpression() {
        return caption2Key.get(bxxq) + "." + caption2Key.get(jpf) + " + " +
                caption2Key.get(bxxq) + "." + caption2Key.get(ccf) + " + " +
                caption2Key.get(bxxq) + "." + caption2Key.get(jtf) + " + " +
                caption2Key.get(bxxq) + "." + caption2Key.get(zsf) + " + " +
                caption2Key.get(bxxq) + "." + caption2Key.get(ccbz) + " + " +
                caption2Key.get(bxxq) + "." + caption2Key.get(zsjybz) + " + " +
                caption2Key.get(bxxq) + "." + caption2Key.get(qt) + "@@" +
                "{{Field id=\"" + caption2Key.get(bxxq) + "." + caption2Key.get(jpf) + "\" text=\"" + bxxq + "-[object Object]\"}} "
                + " " + "+ " + " " + "{{Field id=\"" + caption2Key.get(bxxq) + "." + caption2Key.get(ccf) + "\" text=\"" + bxxq + "-[object Object]\"}} "
                + " " + "+ " + " " + "{{Field id=\"" + caption2Key.get(bxxq) + "." + caption2Key.get(jtf) + "\" text=\"" + bxxq + "-[object Object]\"}} "
                + " " + "+ " + " " + "{{Field id=\"" + caption2Key.get(bxxq) + "." + caption2Key.get(zsf) + "\" text=\"" + bxxq + "-[object Object]\"}} "
                + " " + "+ " + " " + "{{Field id=\"" + caption2Key.get(bxxq) + "." + caption2Key.get(ccbz) + "\" text=\"" + bxxq + "-[object Object]\"}} "
                + " " + "+ " + " " + "{{Field id=\"" + caption2Key.get(bxxq) + "." + caption2Key.get(zsjybz) + "\" text=\"" + bxxq + "-[object Object]\"}} "
                + " " + "+ " + " " + "{{Field id=\"" + caption2Key.get(bxxq) + "." + caption2Key.get(qt) + "\" text=\"" + bxxq + "-[object Object]\"}} " + "@@1";
    }


    /**
     * The total sums the subtotal column over all entry rows, marked up with the inherited sumFunc
     * as name.
     */
    private String genZjExpression() {
        return "sum(" + caption2Key.get(bxxq) + "." + caption2Key.get(xj) + ")@@" +
                "{{Exp id=\"sum\" name=\"" + sumFunc + "\" lang=\"1\"}}( {{Field id=\"" + caption2Key.get(bxxq) + "." + caption2Key.get(xj) + "\" text=\"" + bxxq + "-[object Object]\"}} ) " + "@@1";
    }

    /**
     * ABS makes the result the size of the gap whichever side is larger, e.g. advance 500 and
     * total 800 give 300, as do advance 800 and total 500.
     */
    private String genTbExpression() {
        return "ABS(" + caption2Key.get(yz) + "-" + caption2Key.get(zj) + ")@@" +
                "{{Exp id=\"ABS\" name=\"" + absFunc + "\" lang=\"1\"}}( {{Field id=\"" + caption2Key.get(yz) + "\" text=\"[object Object]\"}}"
                + " - " + "{{Field id=\"" + caption2Key.get(zj) + "\" text=\"[object Object]\"}} ) " + "@@1";
    }

}
