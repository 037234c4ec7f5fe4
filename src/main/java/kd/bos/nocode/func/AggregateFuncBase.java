/*
 * Computes aggregate formula results, either by folding a comma-separated list of values passed in
 * directly or by querying one decimal field from the records of an entity chosen by primary key.
 * call gets the entity id, property key and key list in one of two ways: from the variables of a
 * NoCodeBOSExpressionContext, or, with any other context or none, from its own positional
 * arguments. It then checks them and hands off to one of the two abstract calc overloads that
 * subclasses implement. checkPropKey, getData and getPkIds support the query path.
 */
package kd.bos.nocode.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.expression.NoCodeBOSExpressionContext;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 聚合函数基类
 */
public abstract class AggregateFuncBase implements BOSUDFunction {

    private final static Log LOG = LogFactory.getLog(AggregateFuncBase.class);

    /**
     * Query key passed to QueryServiceHelper.queryDataSet in getData.
     */
    private final static String algoKey = "AggregateFunc";
    /**
     * Marker argument: when it appears, ignoring case, among the positional arguments after the
     * first two, call drops it from the key list and sets useStrFormat instead.
     */
    public static final String OPTION_PARAMS_USE_STR_FORMAT = "#useStrFormat";
    // 表单上下文
    protected ExpressionContext expContext;
    /**
     * Starts null and is only ever set to true, by call on the positional path; getUseStrFormat
     * exposes it.
     */
    private Boolean useStrFormat = null;

    /**
     * Returns one of four things: the direct-values calc result, 0 for the validation id,
     * getValueWhenMulRefBillValueIsEmpty when no keys are given, or the query calc result. Bad
     * entity or property arguments raise KDBizException with a localized message.
     */
    @Override
    public Object call(Object... objects) {

        String billEntityId;
        String propKey;
        String mulRefBillValue;

        if (expContext instanceof NoCodeBOSExpressionContext) {
            NoCodeBOSExpressionContext ctx = (NoCodeBOSExpressionContext) expContext;
            // 上下文中没有单据标识且只有一个参数时，直接按传入的值计算
            if (!ctx.getVarValMap().containsKey("billEntityId") && !ObjectUtils.isEmpty(objects) && objects.length == 1) {
                // calc(Object[]) receives null here for the empty case, so implementations must
                // accept a null array.
                if (objects[0] == null) {
                    return this.calc((Object[]) null);
                } else if (" ".equals(objects[0])) {
                    // 值为空格字符串 ' '
                    if (this instanceof CountFunc || this instanceof DispFunc) {
                        // A single blank-space value counts as one item for count and disp
                        // functions; every other function treats it as no values.
                        return 1;
                    }
                    return this.calc((Object[]) null);
                }

                // Example: "3,,4.5" splits into "3", "" and "4.5".
                String[] values = objects[0].toString().split(",");
                // Count and disp get the raw String pieces, blanks included; the other functions
                // get BigDecimal values.
                if (this instanceof CountFunc || this instanceof DispFunc) {
                    return this.calc(values);
                } else {
                    List<BigDecimal> list = new ArrayList<>(10);
                    for (int i = 0; i < values.length; i++) {
                        // Blank pieces are skipped, so "3,,4.5" gives calc {3, 4.5}; a piece that
                        // is not a decimal number makes the BigDecimal constructor throw
                        // NumberFormatException.
                        if (StringUtils.isNotBlank(values[i])) {
                            list.add(new BigDecimal(values[i]));
                        }
                    }
                    // Input made only of commas, e.g. ",,", splits to nothing and falls back to
                    // the null-array call.
                    if (list.isEmpty()) {
                        return this.calc((Object[]) null);
                    }
                    return this.calc(list.toArray(new BigDecimal[0]));
                }
            } else {
                // Reached when the context holds billEntityId or when there are zero or several
                // arguments; the arguments are then ignored and all three inputs come from the
                // context.
                billEntityId = (String) ctx.getVarValMap().get("billEntityId");
                propKey = (String) ctx.getVarValMap().get("propKey");
                mulRefBillValue = (String) ctx.getVarValMap().get("mulRefBillValue");
            }
        } else {
            // 参数至少3个：单据标识、属性标识、单据主键值
            if (ObjectUtils.isEmpty(objects)
                    || objects.length < 3
                    || ObjectUtils.isEmpty(objects[0])
                    || ObjectUtils.isEmpty(objects[1])
                    || !(objects[0] instanceof String)
                    || !(objects[1] instanceof String)) {
                throw new KDBizException(ResManager.loadKDString("公式错误。", "AggregateFuncBase_0", "bos-nocode-core"));
            }
            billEntityId = (String) objects[0];
            propKey = (String) objects[1];
            // 如果值中存在"#useStrFormat" ,优先按照参数的格式处理
            StringBuilder sb = new StringBuilder();
            // Every non-null argument from the third on, except the marker, is joined with commas,
            // e.g. ("bill", "amount", 101, null, "#useStrFormat", 102) gives "101,102" and sets
            // useStrFormat.
            for (int i = 2; i < objects.length; i++) {
                if (objects[i] != null) {
                    if (OPTION_PARAMS_USE_STR_FORMAT.equalsIgnoreCase(objects[i].toString())) {
                        useStrFormat = true;
                    } else {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(objects[i].toString());
                    }
                }
            }
            mulRefBillValue = sb.toString();
        }

        if (StringUtils.isEmpty(billEntityId) || StringUtils.isEmpty(propKey)) {
            LOG.debug("函数传参有误：参数值不对");
            throw new KDBizException(ResManager.loadKDString("公式错误。", "AggregateFuncBase_0", "bos-nocode-core"));
        }
        // Returns before checkPropKey, so no metadata is looked up for this id.
        if (Objects.equals(billEntityId, "\"test\"")) {
            //函数校验
            return 0;
        }

        String propKeyArgError = checkPropKey(billEntityId, propKey);
        if (StringUtils.isNotBlank(propKeyArgError)) {
            throw new KDBizException(propKeyArgError);
        }
        // An empty key list, "0" or the quoted literal below skips the query entirely.
        if (StringUtils.isEmpty(mulRefBillValue) || "0".equalsIgnoreCase(mulRefBillValue) || "\"1657103146553574400\"".equalsIgnoreCase(mulRefBillValue)) {
            // 单据主键字段无值时,返回默认值
            return this.getValueWhenMulRefBillValueIsEmpty();
        }
        // Only here do all three inputs reach the query form of calc, after the property was
        // confirmed to be a decimal field.
        return this.calc(billEntityId, propKey, mulRefBillValue);
    }


    /**
     * Hook for subclasses whose result for an empty key list is not 0.
     */
    protected Object getValueWhenMulRefBillValueIsEmpty() {
        return 0;
    }


    /**
     * Checks in order that the entity type exists, that it has propKey and that the property is a
     * DecimalProp; returns the first failing message, or null when all pass, which call treats as
     * success.
     */
    protected String checkPropKey(String billEntityId, String propKey) {
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(billEntityId);
        if (dt == null) {
            return ResManager.loadKDString("函数引用的表单不存在，确认是否已删除。", "AggregateFuncBase_1", "bos-nocode-core");
        }
        IDataEntityProperty property = dt.findProperty(propKey);
        if (property == null) {
            return ResManager.loadKDString("函数引用的属性不存在，确认是否已删除。", "AggregateFuncBase_2", "bos-nocode-core");
        }
        if (!(property instanceof DecimalProp)) {
            return ResManager.loadKDString("函数引用的字段为非数值字段，不能运算。", "AggregateFuncBase_3", "bos-nocode-core");
        }
        return null;
    }


    protected DataSet getData(String billEntityId, String propKey, String mulRefBillValue) {

        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(billEntityId);
        // The entity number for the query is resolved separately, while dt supplies the
        // primary-key type each key is converted to.
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(billEntityId);
        List<Object> pkIds = getPkIds(mulRefBillValue, dt);
        // Selects only records whose id is in the key list, and queries only the propKey column.
        QFilter[] filters = {
                new QFilter("id", "in", pkIds)
        };
        return QueryServiceHelper.queryDataSet(algoKey, entityNumber, propKey, filters, null);
    }

    protected List<Object> getPkIds(String mulRefBillValue, MainEntityType dt) {
        // split drops trailing empty strings, so input made only of commas yields an empty array
        // and null is returned.
        String[] split = mulRefBillValue.split(",");
        if (split.length < 1) {
            return null;
        }
        List<Object> pkids = new ArrayList<>(split.length);
        for (String s : split) {
            pkids.add(NcEntityTypeUtil.convertPKValueType(dt, s));
        }
        return pkids;
    }

    /**
     * 计算结果
     *
     * @param billEntityId     单据标识
     * @param propKey          取值属性标识
     * @param mulRefBillValue  单据主键的值，多个值的话用  , 分割
     */
    protected abstract Object calc(String billEntityId, String propKey, String mulRefBillValue);

    /**
     * 计算结果
     *
     * @param values  需要计算的值
     */
    protected abstract Object calc(Object[] values);

    public Boolean getUseStrFormat() {
        return useStrFormat;
    }
}
