package kd.bos.nocode.gpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Builds bos_nocode_rule objects, one for each field whose caption a subclass lists in
 * formulaCaptions. Subclasses supply the expression, the dependency keys and the affected key.
 */
public abstract class FormulaGenerator {
    protected static final String NAME = "name";
    protected static final String FORMID = "formId";
    protected static final String EXPRESSION = "expression";
    protected static final String DEPFLDKEYS = "depfldkeys";
    protected static final String AFFECTFLDKEYS = "affectfldkeys";
    protected static final String RULETYPE = "ruletype";
    protected static final String CREATER = "creater";
    protected static final String NUMBER = "number";
    protected static final String KEY = "key";
    protected static final String VALUETYPE = "valuetype";

    protected String formId;
    protected List<Map<String, String>> fields;
    protected Map<String, String> caption2Key = new HashMap<>(16);
    /**
     * Filled by subclasses in initContext. Only fields whose caption appears here get a rule.
     */
    protected List<String> formulaCaptions = new ArrayList<>(10);

    // 公式关键词
    protected String sumFunc;
    protected String bjrqdxFunc;
    protected String absFunc;

    // 需要子类自己实现
    protected void initContext() {
    }


    /**
     * initContext runs first. The caption-to-key map is built from the fields set in
     * genFormulaRules.
     */
    private void init() {
        caption2Key.clear();
        formulaCaptions.clear();
        initContext();

        // 公式关键词
        bjrqdxFunc = "比较日期大小";
        sumFunc = "求和";
        absFunc = "取绝对值";

        // If two fields share a caption, the later field's key wins.
        for (Map<String, String> field : fields) {
            caption2Key.put(field.get(NAME), field.get(KEY));
        }
    }

    /**
     * formId and fields must be assigned before init, because init reads fields. The result is
     * never null. It is empty when no caption matches or every expression is blank. One shared
     * generator serves every request for its form type, so one request runs at a time.
     */
    public synchronized List<DynamicObject> genFormulaRules(String formId, List<Map<String, String>> fields) {
        this.formId = formId;
        this.fields = fields;
        // 初始化
        init();

        List<DynamicObject> list = new ArrayList<>(10);
        for (Map<String, String> field : fields) {
            String fieldCaption = field.get(NAME);
            String fieldKey = field.get(KEY);
            if (!formulaCaptions.contains(fieldCaption)) {
                continue;
            }

            // The object is created before the expression is checked. A blank expression drops it
            // unused.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
            dy.set(FORMID, formId);
            dy.set(RULETYPE, "1");
            dy.set(CREATER, RequestContext.get().getCurrUserId());
            dy.set(VALUETYPE, "1");


            String expression = genExpression(fieldCaption);
            if (StringUtils.isBlank(expression)) {
                continue;
            }
            // Wraps the raw expression as JSON with the keys value and valueType, with valueType
            // set to 1.
            Map<String, Object> valueInfo = new HashMap<>(2);
            valueInfo.put("value", expression);
            valueInfo.put("valueType", 1);
            expression = SerializationUtils.toJsonString(valueInfo);


            String depFldKeys = genDepFlk(fieldCaption);
            // The key is looked up again by caption, so with duplicate captions the rule targets
            // the last such field rather than the current one.
            fieldKey = genAffectKey(fieldCaption);

            dy.set(NAME, fieldKey);
            dy.set(AFFECTFLDKEYS, fieldKey);
            dy.set(EXPRESSION, expression);
            dy.set(DEPFLDKEYS, depFldKeys);

            list.add(dy);
        }
        return list;
    }


    // 需要子类实现
    protected abstract String genExpression(String fieldCaption);

    protected abstract String genDepFlk(String fieldCaption);

    protected abstract String genAffectKey(String fieldCaption);

}
