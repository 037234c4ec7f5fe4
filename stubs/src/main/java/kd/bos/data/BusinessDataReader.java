/*
 * Host stand-in: reads business data "from the cache". There is no cache here: records are loaded from the
 * stand-in store through BusinessDataServiceHelper and returned keyed by their primary key.
 */
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "*", filters, null)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
