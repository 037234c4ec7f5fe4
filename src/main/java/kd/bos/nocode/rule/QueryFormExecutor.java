/*
 * Runs a rule's query-form lookup and copies the returned values into the form's model. execute
 * sends the rule's precondition expression, the first raising event source, the model and the
 * source model to NoCodeDefValueCalculatorService, which returns a map from field key to value.
 * Each key that names a property in the model is written according to that property's type, and
 * reference tables either get their rows copied from the loaded bills or get a new reference with
 * their rows cleared. A null result map changes nothing, keys unknown to the model are skipped,
 * and failures are logged and rethrown through a trace span.
 */
package kd.bos.nocode.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.form.control.NoCodeRefBillTableGrid;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.utils.BlackFormUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QueryFormExecutor {
    private final static Log logger = LogFactory.getLog(QueryFormExecutor.class);
    private NoCodeBR br;
    private FormRuleExecuteContext executeContext;
    private IDataModel model;
    private IDataModel sourceModel;

    public QueryFormExecutor(NoCodeBR br, FormRuleExecuteContext executeContext, IDataModel sourceModel) {
        this.br = br;
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
        this.sourceModel = sourceModel;
    }

    public void execute() {
        try (EntityTraceSpan span = EntityTracer.create("QueryFormExecutor", "execute")) {
            String expression = this.br.getPreCondition();
            NoCodeDefValueCalculatorService defValueCalculatorService = (NoCodeDefValueCalculatorService) ServiceFactory.getService("NoCodeDefValueCalculatorService");
            span.addTag("expression", expression);
            // 查询单据结果暂时为Map
            Map<String, Object> resultMap = defValueCalculatorService.getQueryFormRecord(expression, executeContext.getRaiseEventSources().get(0), this.model, this.sourceModel);
            logger.debug("resultMap is {}, expression = {}", SerializationUtils.toJsonString(resultMap), expression);
            if (resultMap == null) {
                return;
            }
            span.addLocaleTag("resultMap", resultMap);
            // 结果返回
            for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
                if (this.model.getProperty(entry.getKey()) != null) {
                    IDataEntityProperty property = this.model.getProperty(entry.getKey());
                    // Reference-bill properties are handled before the general NoCodeProp branch,
                    // so their values are stored without formatDefValue.
                    if (property instanceof NoCodeRefBillProp) {
                        NoCodeProp prop = (NoCodeProp) property;
                        // A field inside an entry is written only to the entry's current row, and
                        // only if the entry has rows; otherwise the value is dropped.
                        if (property.getParent() instanceof EntryType) {
                            if (this.model.getEntryRowCount(property.getParent().getName()) > 0) {
                                prop.setDBValue(this.model, entry.getKey(), entry.getValue(), this.model.getEntryCurrentRowIndex(property.getParent().getName()));
                            }
                        } else {
                            prop.setDBValue(this.model, entry.getKey(), entry.getValue());
                        }
                    } else if (property instanceof NoCodeProp) {
                        NoCodeProp prop = (NoCodeProp) property;
                        if (property.getParent() instanceof EntryType) {
                            if (this.model.getEntryRowCount(property.getParent().getName()) > 0) {
                                Object value = prop.formatDefValue(entry.getValue());
                                prop.setDBValue(this.model, entry.getKey(), value, this.model.getEntryCurrentRowIndex(property.getParent().getName()));
                            }
                        } else {
                            Object value = prop.formatDefValue(entry.getValue());
                            prop.setDBValue(this.model, entry.getKey(), value);
                        }
                    } else if (property instanceof NoCodeRefBillTableProp) {
                        NoCodeRefBillTableProp prop = (NoCodeRefBillTableProp) property;
                        String key = prop.getRefBillKey();
                        Object pk;
                        // The value may arrive as a loaded object or as a bare key; either way
                        // only the primary key is used.
                        if (entry.getValue() instanceof DynamicObject) {
                            DynamicObject dynamicObject = (DynamicObject) entry.getValue();
                            pk = dynamicObject.getPkValue();
                        } else {
                            pk = entry.getValue();
                        }
                        // When rows are copied the reference field ends up null and the table
                        // holds the copied bills; otherwise the reference is set and existing rows
                        // are cleared.
                        if (isCopyData(prop)) {
                            copyRefTableData(pk, key, prop.getName());
                        } else {
                            IDataEntityProperty refBillProp = this.model.getProperty(key);
                            if (refBillProp instanceof NoCodeProp) {
                                ((NoCodeProp) refBillProp).setDBValue(this.model, key, pk);
                            } else {
                                this.model.setValue(key, pk);
                            }
                            // 清空从数据
                            DynamicObjectCollection collection = this.model.getEntryEntity(prop.getName());
                            collection.clear();
                            this.model.updateEntryCache(collection);
                            this.executeContext.getView().updateView(prop.getName());
                        }
                    } else {
                        this.model.setValue(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(e);
            try (EntityTraceSpan span = EntityTracer.create("QueryFormExecutor", "execute")) {
                span.throwException(e);
            }
        }
    }

    /**
     * Returns true only when getSourceForm() is "1"; every other path returns false.
     */
    private boolean isCopyData(NoCodeRefBillTableProp property) {
        if ("1".equals(property.getSourceForm())) {
            return true;
        } else {
            if (BlackFormUtil.isCosmicForm(property.getBillEntityIdEx())) {
                return false;
            }
            return false;
        }
    }

    /* 钻取复制 */
    private void copyRefTableData(Object pk, String refBillKey, String tableKey) {
        // Clears the reference field, empties the table, then loads the bills whose keys are in pk
        // (e.g. "101,102" gives 101L and 102L) from the reference property's bill entity and fills
        // the grid with them using its field keys. A null pk or a non-numeric part throws, which
        // execute catches.
        IDataEntityProperty refBillProp = this.model.getProperty(refBillKey);
        ((NoCodeProp) refBillProp).setDBValue(this.model, refBillKey, null);
        // 设置从表数据
        DynamicObjectCollection collection = this.model.getEntryEntity(tableKey);
        collection.clear();
        this.model.updateEntryCache(collection);
        NoCodeRefBillTableGrid grid = this.executeContext.getView().getControl(tableKey);
        List<String> fieldKeys = grid.getFieldKeys();
        List<DynamicObject> objs = new ArrayList<>();
        String[] pkArray = pk.toString().split(",");
        List<Long> pkList = new ArrayList<>(10);
        INoCodeRefBillProp prop = (INoCodeRefBillProp) refBillProp;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(prop.getBillEntityId());
        for (int i = 0; i < pkArray.length; i++) {
            pkList.add(Long.parseLong(pkArray[i]));
        }
        DynamicObject[] objArray = BusinessDataServiceHelper.load(pkList.toArray(new Object[0]), entityType);
        Collections.addAll(objs, objArray);
        // The grid fills the cleared collection from the loaded objects in load order, after which
        // the table view is refreshed.
        grid.fillTableData(collection, objs, fieldKeys, true, new DynamicObjectCollection());
        this.executeContext.getView().updateView(tableKey);

    }
}
