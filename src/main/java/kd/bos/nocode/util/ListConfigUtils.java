/*
 * Builds the list-view configuration that no-code forms use: column items, a group tree over them,
 * sort strings and query filters, plus fixed column sets for workflow approver pickers. Field
 * columns come from the cached entity type. They are filtered by hidden-field lists, system flags,
 * property kind and field permissions, and turned into maps keyed by "number", "name", "type" and
 * related attributes. getListItemConfig chains getDirectFields, castToListItem and addExtraFields,
 * and the last of these copies type, options, formats and status from the stored entity metadata.
 * getListTreeConfig then nests such items under the group containers of the form's client layout.
 * Config rows are addressed by app, form and user, and user 0 stands for the design environment.
 */
package kd.bos.nocode.util;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.constant.FieldStatusEnum;
import kd.bos.nocode.ext.constant.ValueMapItemVO;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextAreaField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.metadata.entity.helper.DispProp;
import kd.bos.nocode.ext.pojo.NoCodeFilterField;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.ext.property.NoCodeTextProp;
import kd.bos.nocode.ext.util.ComboItemUtils;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.metadata.IDateFormatSupport;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.restapi.api.model.ListFilterRequestBO;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers; the private constructor stops instantiation.
 */
public class ListConfigUtils {
    /**
     * Map key that holds the field or group key in list items, group items and sort entries.
     */
    public static final String NUMBER = "number";
    public static final String LIST_ITEM_CONFIG = "listItemConfig";
    public static final String LIST_TREE_CONFIG = "listTreeConfig";
    public static final String LIST_FILTER_CONFIG = "listFilterConfig";
    /**
     * Key set on tree items to the id of the enclosing group container, or to "0" at top level.
     */
    private static final String PARENT = "parent";

    private ListConfigUtils() {

    }

    /**
     * Returns 0 when the code resolves to DESIGN and the current request user otherwise, so an
     * unknown code counts as runtime.
     */
    public static long getDBUserIdByEnv(String env) {
        NoCodeEnvironmentEnum noCodeEnvironmentEnum = NoCodeEnvironmentEnum.getByCode(env);
        if (noCodeEnvironmentEnum == NoCodeEnvironmentEnum.DESIGN) {
            return 0;
        }
        return RequestContext.get().getCurrUserId();
    }

    /**
     * Same choice for an already parsed enum; a null env takes the runtime branch.
     */
    public static long getDBUserIdByEnv(NoCodeEnvironmentEnum env) {
        if (env == NoCodeEnvironmentEnum.DESIGN) {
            return 0;
        }
        return RequestContext.get().getCurrUserId();
    }

    /**
     * Returns equality filters on appid, formid and userid, in that order; passing userId 0
     * addresses the design-time rows, as the env-based variants below do.
     */
    public static QFilter[] getQFilters(String appId, String formId, long userId) {
        QFilter appFilter = new QFilter("appid", "=", appId);
        QFilter formFilter = new QFilter("formid", "=", formId);
        QFilter userFilter = new QFilter("userid", "=", userId);
        return new QFilter[]{appFilter, formFilter, userFilter};
    }

    /**
     * Applies the same user choice as getDBUserIdByEnv(NoCodeEnvironmentEnum) to the three
     * filters.
     */
    public static QFilter[] getQFiltersByEnv(String appId, String formId, NoCodeEnvironmentEnum env) {
        if (env == NoCodeEnvironmentEnum.DESIGN) {
            return getQFilters(appId, formId, 0);
        }

        return getQFilters(appId, formId, RequestContext.get().getCurrUserId());
    }

    /**
     * Runtime rows use the user id carried on the request object, not the one in RequestContext.
     */
    public static QFilter[] getRuntimeQFilter(ListFilterRequestBO requestBO) {
        return getQFilters(requestBO.getAppId(), requestBO.getFormId(), requestBO.getUserId());
    }

    /**
     * Design rows are always addressed with user 0, whatever user the request object carries.
     */
    public static QFilter[] getDesignQFilter(ListFilterRequestBO requestBO) {
        return getQFilters(requestBO.getAppId(), requestBO.getFormId(), 0L);
    }

    /**
     * The code is compared ignoring case; any other value, including null, falls through to the
     * runtime filters.
     */
    public static QFilter[] getQFilterByEnv(ListFilterRequestBO requestBO, String env) {
        if (NoCodeEnvironmentEnum.DESIGN.getCode().equalsIgnoreCase(env)) {
            return getDesignQFilter(requestBO);
        }

        return getRuntimeQFilter(requestBO);
    }

    /**
     * 清除配置中不存在的属性
     *
     * @param formId 表单ID
     * @param rows   待清除配置
     */
    public static void clearNoExistField(String formId, List<Map<String, Object>> rows) {
        // Uses "fieldName" as the key that holds each row's field name.
        clearNoExistField(formId, rows, "fieldName");
    }

    /**
     * Removes rows in place through the iterator, so the list must be mutable; a null or empty
     * list returns at once. A row goes when its field is hidden, missing from the entity type, or
     * in the no-view permission set. Example: rows a, b, c with b hidden and c deleted from the
     * form leave only a.
     */
    public static void clearNoExistField(String formId, List<Map<String, Object>> rows, String fieldNameKey) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        // Existence and permissions are checked against the resolved bill entity number, while the
        // hidden-field lookup below receives the raw formId.
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        Iterator<Map<String, Object>> iterator = rows.iterator();

        List<String> hideFields = FormMetadataUtils.getHideFields(formId, true);
        Set<String> noViewFieldPermSet = NoCodePermHelper.getNoViewFieldPermSet(entityNumber);

        while (iterator.hasNext()) {
            Map<String, Object> row = iterator.next();
            String fieldName = (String) row.get(fieldNameKey);
            if (hideFields.contains(fieldName)) {
                iterator.remove();
                continue;
            }
            if (!NcEntityTypeUtil.existProperty(dt, fieldName)) {
                iterator.remove();
                continue;
            }

            if (noViewFieldPermSet.contains(fieldName)) {
                iterator.remove();
            }
        }
    }

    /**
     * 单据实体字段, 包含直接字段和单据字段扩展的属性
     *
     * @param formId 表单标识 (非单据实体标识)
     * @return 表单字段对象
     */
    public static Map<String, IDataEntityProperty> getDirectFields(String formId) {
        // Uses no ref-bill expansion and an empty key list, which selects all display properties.
        return getDirectFields(formId, false);
    }

    /**
     * 单据实体字段, 包含直接字段和单据字段扩展的属性
     *
     * @param formId         表单标识 (非单据实体标识)
     * @param expandRefBill  是否展开单据字段, 只展开第一层
     * @return 表单字段对象
     */
    public static Map<String, IDataEntityProperty> getDirectFields(String formId, boolean expandRefBill) {
        // An empty key list makes sortAndFilterProperties fall back to the entity's display
        // properties in their own order.
        return getDirectFields(formId, expandRefBill, new ArrayList<>());
    }

    /**
     * Chooses the properties getDirectFields walks. With no keys it returns the display properties
     * from NcEntityTypeUtil; otherwise it keeps the given key order and silently drops keys the
     * entity type lacks. Example: keys [b, x, a] with x unknown give [b, a].
     */
    private static List<IDataEntityProperty> sortAndFilterProperties(String formId, List<String> fieldKeys) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formId));
        if (fieldKeys.isEmpty()) {
            return NcEntityTypeUtil.getDisplayProperties(dt);
        } else {
            List<IDataEntityProperty> props = new ArrayList<>();
            for (String fieldKey: fieldKeys) {
                DynamicProperty prop = dt.getProperty(fieldKey);
                if (prop != null) {
                    props.add(prop);
                }
            }
            return props;
        }
    }


    /**
     * 单据实体字段, 包含直接字段和单据字段扩展的属性
     *
     * @param formId        表单标识 (非单据实体标识)
     * @param expandRefBill 是否展开单据字段, 只展开第一层
     * @return 表单字段对象
     */
    public static Map<String, IDataEntityProperty> getDirectFields(String formId, boolean expandRefBill, List<String> fieldKeys) {
        // The existence check runs before any metadata lookup, so a deleted form fails here with a
        // localized RestApiException.
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        if (!NcEntityTypeUtil.isFormExist(entityNumber)) {
            throw new RestApiException(ResManager.loadKDString("表单不存在，可能已经被删除。",
                    "ListConfigUtils_0", "bos-nocode-core", new Object[0]));
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        // 按排序后的结果返回
        List<IDataEntityProperty> properties = sortAndFilterProperties(formId, fieldKeys);

        // LinkedHashMap keeps the order from sortAndFilterProperties, and that order becomes the
        // column order of the list config.
        Map<String, IDataEntityProperty> newFields = new LinkedHashMap<>(properties.size());

        // Hidden fields are looked up by the entity type name, not by the formId passed in.
        List<String> hideFields = FormMetadataUtils.getHideFields(dt.getName(), true);

        for (IDataEntityProperty property : properties) {
            String fieldName = property.getName();
            // checkProperty can add entry properties to newFields even when it returns false, so
            // the map fills from both places.
            boolean isValid = checkProperty(hideFields, property, newFields);
            if (!isValid) {
                continue;
            }


            // With expansion on, the ref-bill field is kept under its own name and then joined by
            // each referenced property listed in its display set, keyed as "field.prop". Example:
            // field customer displaying name yields keys customer and customer.name.
            if (property instanceof NoCodeRefBillProp && expandRefBill) {
                newFields.put(fieldName, property);
                NoCodeRefBillProp prop = (NoCodeRefBillProp) property;

                List<IDataEntityProperty> props = prop.getBillEntityType().getProperties();
                for (IDataEntityProperty p : props) {
                    if (!prop.getPropsDisplay().contains(p.getName())) {
                        continue;
                    }

                    // The hide list belongs to the outer form, so a nested property is dropped
                    // when its own name is hidden on the outer form.
                    isValid = checkProperty(hideFields, p, newFields);
                    if (!isValid) {
                        continue;
                    }
                    newFields.put(prop.getName() + "." + p.getName(), p);
                }
            } else {
                newFields.put(fieldName, property);
            }
        }
        return newFields;
    }

    /**
     * Decides whether a property becomes a column. It rejects the workflow lock-status field,
     * hidden fields, system fields, name-version entries, locale properties and ref-bill table
     * properties. Entry properties are rejected as columns but still recorded in newFields under
     * their plain name.
     */
    private static boolean checkProperty(List<String> hideFields, IDataEntityProperty property, Map<String, IDataEntityProperty> newFields) {
        String fieldName = property.getName();
        if (WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY.equalsIgnoreCase(fieldName)) {
            return false;
        }

        if (hideFields.contains(fieldName)) {
            return false;
        }
        if (property instanceof IFieldHandle && ((IFieldHandle) property).isSysField()) {
            return false;
        }

        if (property instanceof NameVersionEntryProp) {
            return false;
        }

        if (property instanceof DynamicLocaleProperty) {
            return false;
        }

        if (property instanceof NoCodeRefBillTableProp) {
            return false;
        }
        if (property instanceof EntryProp) {
            // putIfAbsent leaves an entry already stored under the same name untouched, so the
            // first one wins.
            newFields.putIfAbsent(fieldName, property);
            return false;
        }
        return true;
    }


    /**
     * Cache-first variant: a non-empty cached JSON string is deserialized; otherwise the config is
     * built without ref-bill expansion and written back. The key depends only on formId, so while
     * a value is cached this method never rebuilds it.
     */
    public static List<Map<String, Object>> getListItemConfig(String formId) {
        String cacheKey = String.format("nocode:listItemConfig:%s", formId);

        String listItemConfigStr = NoCodeCacheService.getInstance().get(cacheKey);
        if (StringUtils.isNotEmpty(listItemConfigStr)) {
            return SerializationUtils.fromJsonStringToList(listItemConfigStr, Map.class);
        }

        List<Map<String, Object>> listItemConfig = getListItemConfig(formId, false);

        NoCodeCacheService.getInstance().put(cacheKey, SerializationUtils.toJsonString(listItemConfig));

        return listItemConfig;
    }

    public static List<Map<String, Object>> getListItemConfig(String formId, boolean expandRefBill) {
        return getListItemConfig(formId, expandRefBill, new ArrayList<>());
    }

    /**
     * Makes one item per direct field, then addExtraFields enriches each item map in place with
     * type, options and status, matching them by number.
     */
    public static List<Map<String, Object>> getListItemConfig(String formId, boolean expandRefBill, List<String> fieldKeys) {
        Map<String, IDataEntityProperty> fields = getDirectFields(formId, expandRefBill, fieldKeys);

        List<Map<String, Object>> listItemConfig = fields.entrySet().stream().map(ListConfigUtils::castToListItem).collect(Collectors.toList());

        addExtraFields(formId, listItemConfig);
        return listItemConfig;
    }

    /**
     * Turns a flat list config into a tree that follows the form layout. Fields are filtered by
     * view permission unless shared, and each item gets a parent group key or "0". Group items are
     * inserted before their first field, then buildListTreeConfig nests children. Example: layout
     * group g1 holding f1, config [f0, f1] gives [f0, g1, f1] and roots f0 and g1, with f1 under
     * g1.
     */
    public static List<Map<String, Object>> getListTreeConfig(String formId, List<Map<String, Object>> listItemConfig, boolean isShare) {

        // The copy is a new list holding the same item maps, so the group inserts below do not
        // reorder the caller's list. The maps themselves still receive parent and children keys.
        listItemConfig = copyListItemConfig(formId, listItemConfig, isShare);

        List<Map<String, Object>> formClientItems = NcEntityTypeUtil.getFormClientItems(formId);

        // Top-level layout items map to "0", the same value buildListTreeConfig treats as the root
        // marker.
        Map<String, String> key2ParentKey = getKey2ParentKey(formClientItems, "0");

        for (Map<String, Object> listItem : listItemConfig) {
            listItem.put(PARENT, key2ParentKey.getOrDefault(listItem.get(NUMBER), "0"));
        }

        List<Map<String, Object>> groupItems = getGroupItems(formClientItems);
        for (Map<String, Object> item : groupItems) {
            // Only groups that directly contain a listed field are inserted, just before that
            // field; groups holding only subgroups or unlisted fields are not inserted.
            int firstIndex = findFirstFieldItemIndex(listItemConfig, (String) item.get(NUMBER));
            if (firstIndex != -1) {
                listItemConfig.add(firstIndex, item);
            }
        }

        // Groups get their parent only after all inserts, so during the insert loop an inserted
        // group never counts as a child in findFirstFieldItemIndex.
        for (Map<String, Object> groupItem : groupItems) {
            groupItem.put(PARENT, key2ParentKey.getOrDefault(groupItem.get(NUMBER), "0"));
        }


        return buildListTreeConfig(listItemConfig);
    }

    /**
     * Returns the index of the first item whose parent equals the group key, or -1. Objects.equals
     * lets items without a parent be skipped without error.
     */
    private static int findFirstFieldItemIndex(List<Map<String, Object>> listItemConfig, String groupNumber) {
        for (int i = 0; i < listItemConfig.size(); i++) {
            Map<String, Object> item = listItemConfig.get(i);
            if (Objects.equals(groupNumber, item.get(PARENT))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The view-permission set is looked up with formId as given, whereas clearNoExistField
     * resolves the bill entity number first.
     */
    private static List<Map<String, Object>> copyListItemConfig(String formId, List<Map<String, Object>> listItemConfig, boolean isShare) {
        List<Map<String, Object>> result = new ArrayList<>(listItemConfig.size());

        Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formId);

        for (Map<String, Object> listItem : listItemConfig) {
            String field = (String) listItem.get(NUMBER);
            // 非共享时过滤无查看权限的字段，日期范围子字段按其主字段判断
            if (!isShare && (hides.contains(field)
                    || field.endsWith("_startdate") && hides.contains(field.replace("_startdate", ""))
                    || field.endsWith("_enddate") && hides.contains(field.replace("_enddate", "")))) {
                // Example: with d not viewable, both d_startdate and d_enddate are skipped, as
                // well as d itself.
                continue;
            }
            result.add(listItem);
        }
        return result;
    }

    private static List<Map<String, Object>> buildListTreeConfig(List<Map<String, Object>> listItemConfig) {
        // Collectors.groupingBy throws on a null key, so every item must already have a parent.
        // The two loops in getListTreeConfig set one on every field and every group, with "0" as the fallback.
        // The child lists hold the same map objects, so nodes are shared and not copied.
        Map<String, List<Map<String, Object>>> parent2Children = listItemConfig.stream().collect(Collectors.groupingBy(e -> (String) e.get(PARENT)));

        // Each item, field or group, gets a children list of the items naming it as parent, or a
        // new empty list, so leaves also carry a children key.
        listItemConfig.forEach(e -> e.put("children", parent2Children.getOrDefault(e.get(NUMBER), new ArrayList<>(0))));
        // Only items whose parent is "0" are returned as roots; all others are reachable only
        // through some children list.
        return listItemConfig.stream().filter(e -> e.get(PARENT).equals("0")).collect(Collectors.toList());
    }

    /**
     * Walks the layout in pre-order and makes one item per groupcontainer, with its id as number,
     * its caption as name and type "group". Recursion only enters group containers, so items
     * nested in other container kinds are not visited.
     */
    private static List<Map<String, Object>> getGroupItems(List<Map<String, Object>> formClientItems) {
        List<Map<String, Object>> groupItems = new ArrayList<>();
        for (Map<String, Object> formClientItem : formClientItems) {
            if ("groupcontainer".equalsIgnoreCase((String) formClientItem.get("type"))) {
                String key = (String) formClientItem.get("id");
                // The text map is keyed by locale strings such as the current language's locale; a
                // missing entry leaves the name null.
                String name = ((Map<String, String>) formClientItem.get("text")).get(Lang.get().getLocale().toString());
                Map<String, Object> item = new HashMap<>();
                item.put(NUMBER, key);
                item.put("name", name);
                item.put("type", "group");
                groupItems.add(item);
                groupItems.addAll(getGroupItems((List<Map<String, Object>>) formClientItem.get("items")));
            }
        }
        return groupItems;

    }

    /**
     * Maps every non-blank layout id to the id of its enclosing group container, recursing into
     * groups with the group's id as the new parent. Example: group g holding date range d under
     * the root gives g to "0", and d_startdate and d_enddate to g.
     */
    private static Map<String, String> getKey2ParentKey(List<Map<String, Object>> formClientItems, String parentKey) {
        Map<String, String> key2ParentKey = new HashMap<>(64);
        for (Map<String, Object> formClientItem : formClientItems) {
            String key = (String) formClientItem.get("id");
            if (StringUtils.isBlank(key)) {
                continue;
            }
            // 日期范围字段拆分为开始、结束两个子字段
            String fieldType = (String) formClientItem.get("FieldType");
            if ("NoCodeDateRangeField".equalsIgnoreCase(fieldType)) {
                key2ParentKey.put(key + "_startdate", parentKey);
                key2ParentKey.put(key + "_enddate", parentKey);
            } else {
                key2ParentKey.put(key, parentKey);
            }

            if ("groupcontainer".equalsIgnoreCase((String) formClientItem.get("type"))) {
                // putAll merges the nested mapping; a key seen again in a nested group takes the
                // nested parent.
                key2ParentKey.putAll(getKey2ParentKey((List<Map<String, Object>>) formClientItem.get("items"), key));
            }
        }
        return key2ParentKey;

    }

    /**
     * An empty key list means all display properties of the entity.
     */
    public static Set<String> sureSelectSet(String entityNumber) {
        return sureSelectSet(entityNumber, new ArrayList<>());
    }

    /**
     * 明确select字段，去掉子单据体的所有字段等
     *
     * @param entityNumber 实体标识
     * @return
     */
    public static Set<String> sureSelectSet(String entityNumber, List<String> fieldKeys) {
        // The primary key goes first, then each property that skip lets through. Names are joined
        // by commas and split again into a HashSet, so duplicates collapse and no order is kept.
        // Here entityNumber is passed where getDirectFields expects a formId, and it is also used
        // directly for the primary key lookup.
        Map<String, IDataEntityProperty> directFields = getDirectFields(entityNumber, false, fieldKeys);
        StringBuilder sb = new StringBuilder();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ISimpleProperty primaryKeyProp = mainEntityType.getPrimaryKey();
        sb.append(primaryKeyProp.getName());
        for (IDataEntityProperty property : directFields.values()) {
            if (skip(primaryKeyProp, property)) {
                continue;
            }
            sb.append(",").append(property.getName());
        }
        String[] splitFields = sb.toString().split(",");
        Set<String> selectSet = new HashSet<>(splitFields.length);
        Collections.addAll(selectSet, splitFields);
        return selectSet;
    }

    /**
     * Returns true for properties that are not to be selected. The attachment and entry checks run
     * first, so those kinds stay selectable even if they also match the later instanceof tests;
     * the primary key is skipped because sureSelectSet already added it.
     */
    public static boolean skip(ISimpleProperty primaryKeyProp, IDataEntityProperty property) {
        if (property instanceof NoCodeAttachmentProp) {
            return false;
        }
        if (property instanceof EntryProp) {
            return false;
        }
        return property instanceof DataEntityProperty ||
                property instanceof DynamicCollectionProperty || property.equals(primaryKeyProp);
    }

    /**
     * Converts one field entry into a list item. number is the map key, possibly "ref.prop", and
     * name is the locale display name, or empty when there is none. display starts true and locked
     * false, and password text fields add isPasswordText.
     */
    public static Map<String, Object> castToListItem(Map.Entry<String, IDataEntityProperty> entry) {
        Map<String, Object> listItem = new HashMap<>(4);
        listItem.put(NUMBER, entry.getKey());

        LocaleString displayName = entry.getValue().getDisplayName();

        // 是否是密码
        if (entry.getValue() instanceof NoCodeTextProp) {
            NoCodeTextProp entryValue = (NoCodeTextProp) entry.getValue();
            listItem.put("isPasswordText", entryValue.isPassword());
        }

        String caption = "";
        if (Objects.nonNull(displayName)) {
            caption = displayName.getLocaleValue();
        }
        // 单据实体属性
        if (entry.getKey().contains(".") && entry.getValue().getParent() instanceof NoCodeBillEntityType) {
            // Expanded ref-bill properties get the referenced entity's caption as a prefix.
            // Example: key customer.name with entity caption Customer and field caption Name gives
            // Customer.Name.
            caption = entry.getValue().getParent().getDisplayName().getLocaleValue() + "." + caption;
        }

        listItem.put("name", caption);
        listItem.put("display", true);
        listItem.put("locked", false);
        return listItem;
    }

    /**
     * 为字段新增扩展属性
     *
     * @param formId
     * @param fields
     */
    private static void addExtraFields(String formId, List<Map<String, Object>> fields) {
        // Wraps each item in a DispProp carrying only key and caption. addExtraFieldsForRefBill
        // fills type, options and status on these, and the results are then copied back onto the
        // item maps.
        JSONArray dispProps = new JSONArray(fields.size());
        fields.stream().map(ListConfigUtils::wrap2DispProp).forEach(dispProps::add);

        // 处理关联单据
        addExtraFieldsForRefBill(formId, dispProps);


        // Keys must be unique here: Collectors.toMap throws IllegalStateException when two
        // DispProps share a key.
        Map<String, DispProp> number2DispProp = dispProps.stream().collect(Collectors.toMap(e -> ((DispProp) e).getProperyKey(), e -> (DispProp) e));

        // Every attribute is written even when null, so all items end up with the same set of
        // keys.
        fields.forEach(f -> {
            String number = (String) f.get(NUMBER);
            DispProp dispProp = number2DispProp.get(number);
            f.put("type", dispProp.getType());
            f.put("items", dispProp.getItems());
            f.put("isMulti", dispProp.isMulti());
            f.put("formatType", dispProp.getFormatType());
            f.put("entityId", dispProp.getEntityId());
            f.put("displayProp", dispProp.getDisplayProp());
            f.put("filterFields", dispProp.getFilterFields());
            f.put("precision", dispProp.getPrecision());
            f.put("scale", dispProp.getScale());
            f.put("dataRange", dispProp.getDataRange());
            // 字段状态
            f.put("status", dispProp.getStatus());
            // 多行文本最大长度
            f.put("maxLength", dispProp.getMaxLength());
            // 子单据体字段
            f.put("innerTable", dispProp.isInnerTable());
        });
    }

    /**
     * Carries only key and caption; every other DispProp attribute stays at its default until the
     * metadata pass fills it.
     */
    private static DispProp wrap2DispProp(Map<String, Object> itemMap) {
        String number = (String) itemMap.get(NUMBER);
        String name = (String) itemMap.get("name");
        DispProp dispProp = new DispProp();
        dispProp.setProperyKey(number);
        dispProp.setPropertyCaption(name);
        return dispProp;
    }


    /**
     * 补充关联单据字段扩展信息
     *
     * @param formId
     * @param fields
     */
    public static void addExtraFieldsForRefBill(String formId, JSONArray fields) {
        // Reads the stored entity metadata of the resolved bill entity and indexes its items by
        // key. A date-range item is indexed only under its start and end keys, matching how list
        // items name its two columns.
        formId = NcEntityTypeUtil.getRealBillEntityId(formId);

        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();

        Map<String, EntityItem<?>> key2Item = new HashMap<>(entityItems.size());
        for (EntityItem<?> item : entityItems) {
            if (item instanceof NoCodeDateRangeField) {
                NoCodeDateRangeField dateRangeField = (NoCodeDateRangeField) item;
                key2Item.put(dateRangeField.getStartDateFieldKey(), item);
                key2Item.put(dateRangeField.getEndDateFieldKey(), item);
                continue;
            }
            key2Item.put(item.getKey(), item);
        }

        // 具备 类型，选项，引用单据
        Map<String, String> fieldKey2Status = FormMetadataUtils.getFieldKey2Status(formId);
        Set<String> noEditFieldPermSet = NoCodePermHelper.getNoEditFieldPermSet(formId);
        // Only DispProps whose key matches a metadata item get a type and status; "ref.prop" keys
        // from expanded ref-bill fields find no item and stay untyped.
        fields.forEach(e -> {
            DispProp f = (DispProp) e;
            EntityItem<?> item = key2Item.get(f.getProperyKey());

            if (Objects.nonNull(item)) {
                // The type is the item's class simple name in lower case, e.g. nocodetextfield for
                // NoCodeTextField.
                f.setType(item.getClass().getSimpleName().toLowerCase());
                // The else-if chain gives each item one kind of extra data, so a combo match skips
                // the ref-bill, date-format, attachment, decimal and text-area branches.
                if (item instanceof ComboField) {
                    ComboField field = (ComboField) item;
                    f.setItems(ComboItemUtils.buildComboItemsVOByComboItems(field.getItems()));
                    if (item instanceof NoCodeSelectItemField) {
                        f.setMulti(((NoCodeSelectItemField) field).isMulti());
                    }
                } else if (item instanceof INoCodeRefBillField) {
                    INoCodeRefBillField field = (INoCodeRefBillField) item;
                    f.setEntityId(field.getBillEntityId());
                    f.setDisplayProp(field.getPropsDisplay());
                    f.setMulti(field.isMultiSelect());
                    if (item instanceof NoCodeMulRefBillField) {
                        // 关联表格填充强携带子单据体标识
                        String refTableKey = ((NoCodeMulRefBillField) item).getRefTableKey();
                        if (StringUtils.isNotEmpty(refTableKey)) {
                            // A missing table leaves innerTable false; it is true only when the
                            // referenced table's source form value is "1".
                            NoCodeRefBillTable table = (NoCodeRefBillTable) key2Item.get(refTableKey);
                            f.setInnerTable(table != null && "1".equals(table.getSourceForm()));
                        }
                    }
                } else if (item instanceof IDateFormatSupport) {
                    f.setFormatType(((IDateFormatSupport) item).getFormatType());
                } else if (item instanceof NoCodeAttachmentUploadField) {
                    f.setFilterFields(getAttachmentFilterFields((NoCodeAttachmentUploadField) item));
                } else if (item instanceof NoCodeDecimalField) {
                    NoCodeDecimalField decimalField = (NoCodeDecimalField) item;
                    f.setPrecision(decimalField.getPrecision());
                    f.setScale(decimalField.getScale());
                    f.setDataRange(decimalField.getDataRange());
                } else if (item instanceof NoCodeTextAreaField) {
                    f.setMaxLength(((NoCodeTextAreaField) item).getMaxLength());
                }
                // Date-range halves map back to their base field key, because permissions and
                // statuses are recorded per field, not per half.
                String fieldKey = getKey(f);

                // 有字段权限，强制隐藏
                if (noEditFieldPermSet.contains(fieldKey)) {
                    f.setStatus(FieldStatusEnum.HIDDEN.getCode());
                } else {
                    // Fields with no recorded status fall back to the normal status code.
                    f.setStatus(fieldKey2Status.getOrDefault(fieldKey, FieldStatusEnum.NORMAL.getCode()));
                }
            }
        });
    }

    /**
     * For the date-range type, cuts the key at its last underscore, so d_startdate gives d; keys
     * of other types are returned unchanged.
     */
    private static String getKey(DispProp f) {
        if (f.getType().equalsIgnoreCase(NoCodeDateRangeField.class.getSimpleName().toLowerCase())) {
            int lastIndex = f.getProperyKey().lastIndexOf("_");
            return f.getProperyKey().substring(0, lastIndex);
        }

        return f.getProperyKey();
    }


    private static List<NoCodeFilterField> getAttachmentFilterFields(NoCodeAttachmentUploadField item) {
        //通过上传控件创建附件大小、名称、类型三个子字段

        List<String> subFieldSuffixList = Lists.newArrayList(".fbasedataid.size", ".fbasedataid.name", ".fbasedataid.type");
        // The three lists are read by the same index, so suffix, caption and type must stay
        // aligned: index 0 is size as a decimal field, 1 is name as text, 2 is type as a select
        // item.
        List<String> subFieldSuffixNameList = Lists.newArrayList(ResManager.loadKDString(".大小",
                "ListConfigUtils_1", "bos-nocode-core", new Object[0]),
                ResManager.loadKDString(".名称", "ListConfigUtils_2", "bos-nocode-core", new Object[0]),
                ResManager.loadKDString(".类型", "ListConfigUtils_3", "bos-nocode-core", new Object[0]));
        List<String> subFieldSuffixTypeList = Lists.newArrayList(
                getTypeByClass(NoCodeDecimalField.class),
                getTypeByClass(NoCodeTextField.class),
                getTypeByClass(NoCodeSelectItemField.class));

        List<NoCodeFilterField> targetFilterFields = new ArrayList<>(4);

        for (int i = 0; i < subFieldSuffixList.size(); i++) {
            String suffix = subFieldSuffixList.get(i);
            String suffixName = subFieldSuffixNameList.get(i);
            String suffixType = subFieldSuffixTypeList.get(i);

            NoCodeFilterField noCodeFilterField = new NoCodeFilterField();
            // Example: attachment key att with caption Files gives the number
            // att.fbasedataid.size, and its name is Files followed by the localized size suffix.
            noCodeFilterField.setNumber(item.getKey() + suffix);
            noCodeFilterField.setName(item.getName().getLocaleValue() + suffixName);
            noCodeFilterField.setType(suffixType);
            targetFilterFields.add(noCodeFilterField);
        }

        return targetFilterFields;
    }

    private static String getTypeByClass(Class<?> clazz) {
        return clazz.getSimpleName().toLowerCase();
    }


    /**
     * Unlike getDirectFields, formId is used as the entity number without resolving or an
     * existence check. Only hidden and system fields are removed, and the order follows the entity
     * type's getAllFields map.
     */
    public static Map<String, IDataEntityProperty> getAllFields(String formId) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        Map<String, IDataEntityProperty> fields = dt.getAllFields();
        Map<String, IDataEntityProperty> newFields = new LinkedHashMap<>(fields.size());

        List<String> hideFields = FormMetadataUtils.getHideFields(dt.getName(), true);
        for (IDataEntityProperty property : fields.values()) {
            String fieldName = property.getName();
            if (hideFields.contains(fieldName)) {
                continue;
            }

            if (property instanceof IFieldHandle && ((IFieldHandle) property).isSysField()) {
                continue;
            }

            newFields.put(fieldName, property);
        }
        return newFields;
    }

    /**
     * Joins each sort entry as "number" or "number desc" with commas; a null or empty list falls
     * back to id descending. Example: [{number: a, isAsc: false}, {number: b}] gives "a desc,b".
     */
    public static String buildOrderInfo(List<Map<String, Object>> orderInfo) {
        if (CollectionUtils.isEmpty(orderInfo)) {
            return "id desc";
        }

        return orderInfo.stream().map(ListConfigUtils::toComposite).collect(Collectors.joining(","));
    }

    /**
     * Accepts either flag name, checking isAsc before asc. A flag that is absent or true means
     * ascending, which is written as the bare field name with no suffix.
     */
    private static String toComposite(Map<String, Object> fieldSortInfo) {
        String number = (String) fieldSortInfo.get(NUMBER);

        if (fieldSortInfo.containsKey("isAsc")) {

            Boolean isAsc = (Boolean) fieldSortInfo.getOrDefault("isAsc", Boolean.TRUE);
            if (!isAsc) {
                return number + " desc";
            }
        }

        if (fieldSortInfo.containsKey("asc")) {

            Boolean isAsc = (Boolean) fieldSortInfo.getOrDefault("asc", Boolean.TRUE);
            if (!isAsc) {
                return number + " desc";
            }
        }

        return number;
    }

    /**
     * Fixed two-column config for workflow node approvers; both columns are typed as text fields.
     */
    public static List<Map<String, Object>> getWfNodeApproverListConfig() {
        List<Map<String, Object>> listItemConfig = new ArrayList<>(2);


        listItemConfig.add(
                buildListItem("fieldName",
                        ResManager.loadKDString("节点内容", "ListConfigUtils_4", "bos-nocode-core", new Object[0]),
                        NoCodeTextField.class.getSimpleName().toLowerCase()));

        listItemConfig.add(
                buildListItem("fieldType",
                        ResManager.loadKDString("节点内容类型", "ListConfigUtils_5", "bos-nocode-core", new Object[0]),
                        NoCodeTextField.class.getSimpleName().toLowerCase()));
        return listItemConfig;
    }

    /**
     * Fixed two-column config for app-role approvers, with role name and description as text
     * columns.
     */
    public static List<Map<String, Object>> getWfAppRoleApproverListConfig() {
        List<Map<String, Object>> listItemConfig = new ArrayList<>(2);


        listItemConfig.add(
                buildListItem("roleName",
                        ResManager.loadKDString("角色名称", "ListConfigUtils_6", "bos-nocode-core", new Object[0]),
                        NoCodeTextField.class.getSimpleName().toLowerCase()));

        listItemConfig.add(
                buildListItem("roleDesc",
                        ResManager.loadKDString("角色描述", "ListConfigUtils_7", "bos-nocode-core", new Object[0]),
                        NoCodeTextField.class.getSimpleName().toLowerCase()));
        return listItemConfig;
    }

    /**
     * Employee columns use literal type names. The gender options come from the gender combo
     * property of the bos_user entity, looked up on each call.
     */
    public static List<Map<String, Object>> getWfUserApproverListConfig() {
        List<Map<String, Object>> listItemConfig = new ArrayList<>(16);

        listItemConfig.add(buildListItem("name",
                ResManager.loadKDString("员工姓名", "ListConfigUtils_8", "bos-nocode-core", new Object[0]),
                "mulilangtextfield"));

        listItemConfig.add(buildListItem("number",
                ResManager.loadKDString("员工编号", "ListConfigUtils_9", "bos-nocode-core", new Object[0]),
                "textfield"));

        // 获取性别下拉数据
        List<ValueMapItem> comboItems = ((ComboProp) EntityMetadataCache.getDataEntityType("bos_user").getProperty("gender")).getComboItems();
        List<ValueMapItemVO> valueMapItemVOS = ComboItemUtils.buildComboItemsVO(comboItems);

        listItemConfig.add(buildListComboItem("gender",
                ResManager.loadKDString("性别", "ListConfigUtils_10", "bos-nocode-core", new Object[0]),
                "combofield", valueMapItemVOS));

        listItemConfig.add(buildListItem("phone",
                ResManager.loadKDString("手机", "ListConfigUtils_11", "bos-nocode-core", new Object[0]),
                "textfield"));

        listItemConfig.add(buildListItem("email",
                ResManager.loadKDString("邮箱", "ListConfigUtils_12", "bos-nocode-core", new Object[0]),
                "emailfield"));

        return listItemConfig;
    }

    /**
     * Fixed config for organization approvers: organization name and number as text columns.
     */
    public static List<Map<String, Object>> getWfOrgApproverListConfig() {
        List<Map<String, Object>> listItemConfig = new ArrayList<>(4);

        listItemConfig.add(buildListItem("name",
                ResManager.loadKDString("组织", "ListConfigUtils_13", "bos-nocode-core", new Object[0]),
                "textfield"));

        listItemConfig.add(buildListItem("number",
                ResManager.loadKDString("组织编号", "ListConfigUtils_14", "bos-nocode-core", new Object[0]),
                "textfield"));

        return listItemConfig;
    }

    /**
     * Builds the minimal item shape of number, name and type; unlike castToListItem it sets no
     * display or locked flags.
     */
    private static Map<String, Object> buildListItem(String number, String name, String type) {
        Map<String, Object> listItem = new HashMap<>(16);
        listItem.put(NUMBER, number);
        listItem.put("name", name);
        listItem.put("type", type);
        return listItem;
    }

    /**
     * Combo columns also carry their option list under "items", the same key addExtraFields uses
     * for field options.
     */
    private static Map<String, Object> buildListComboItem(String number, String name, String type, List<ValueMapItemVO> items) {
        Map<String, Object> listItem = buildListItem(number, name, type);
        listItem.put("items", items);
        return listItem;
    }
}
