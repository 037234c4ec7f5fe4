/*
 * Grid control for a table whose rows copy fields from records of another form. getFieldKeys lists
 * the row properties of the entry property the view's model holds under this control's key. The
 * caller passes those keys, together with the records, to fillTableData, which adds one new row
 * per record to the given collection and then appends the extra rows.
 */
package kd.bos.nocode.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * 关联子表（引用其他表单记录的表格）控件
 */
public class NoCodeRefBillTableGrid extends Control {

    public NoCodeRefBillTableGrid(String key, IFormView view) {
        super(key, view);
    }

    /**
     * 表格的列（行实体的字段标识，不含主键）
     */
    public List<String> getFieldKeys() {
        // Assumes the model property under this key is an entry property; any other type throws
        // ClassCastException.
        EntryProp entryProp = (EntryProp) getView().getModel().getProperty(getKey());
        List<String> keys = new ArrayList<>();
        for (IDataEntityProperty p : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
            // Only simple properties marked as the primary key are skipped; every other property
            // becomes a column.
            if (!(p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey())) {
                keys.add(p.getName());
            }
        }
        return keys;
    }

    /**
     * 每条引用记录填一行：列 "字段_表格id" 取记录的同名字段，没有时取去掉 "_表格id" 后缀的字段；
     * copy 为 false 时行上记下来源记录的主键（srcbillid 列存在时）；extraRows 追加在后面
     */
    public void fillTableData(DynamicObjectCollection rows, List<DynamicObject> objs, List<String> fieldKeys, boolean copy, DynamicObjectCollection extraRows) {
        for (DynamicObject obj : objs) {
            DynamicObject row = rows.addNew();
            for (String key : fieldKeys) {
                String srcKey = key;
                // Fallback example: when the record has no "name_grid1", the column reads "name".
                // A key whose only underscore is at index 0, such as "_x", is not cut.
                if (!obj.containsProperty(srcKey) && key.lastIndexOf('_') > 0) {
                    srcKey = key.substring(0, key.lastIndexOf('_'));
                }
                // A column found under neither name keeps whatever value the new row started with.
                if (obj.containsProperty(srcKey)) {
                    row.set(key, obj.get(srcKey));
                }
            }
            // When copy is true the rows carry no link back to their source records.
            if (!copy && row.containsProperty("srcbillid")) {
                row.set("srcbillid", obj.getPkValue());
            }
        }
        // Extra rows go after all record rows; with an empty list of records, only the extra rows
        // are added.
        rows.addAll(extraRows);
    }
}
