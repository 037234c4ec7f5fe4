package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.constant.FieldStatusEnum;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;

/**
 * Reads field settings from the stored layout of a no-code form, given by id or by number.
 */
public class FormMetadataUtils {
    private FormMetadataUtils() {
    }

    public static boolean existByFormNumber(String number) {
        return StringUtils.isNotBlank(number) && MetadataDao.checkNumber(number);
    }

    /**
     * The keys of the fields whose control status is hidden; with splitDateRange a date range
     * field gives the keys of its start and end parts instead of its own. An unknown form has none.
     */
    public static List<String> getHideFields(String formId, boolean splitDateRange) {
        List<String> keys = new ArrayList<>();
        FormMetadata form = load(formId);
        if (form == null) {
            return keys;
        }
        for (ControlAp<?> ap : form.getItems()) {
            if (!(ap instanceof NoCodeFieldAp) || !FieldStatusEnum.HIDDEN.getCode().equals(((NoCodeFieldAp) ap).getStatus())) {
                continue;
            }
            NoCodeFieldAp fieldAp = (NoCodeFieldAp) ap;
            if (splitDateRange && fieldAp.getField() instanceof NoCodeDateRangeField) {
                NoCodeDateRangeField range = (NoCodeDateRangeField) fieldAp.getField();
                keys.add(range.getStartDateFieldKey());
                keys.add(range.getEndDateFieldKey());
            } else {
                keys.add(ap.getKey());
            }
        }
        return keys;
    }

    /**
     * The status code of each field control that has one, by control key.
     */
    public static Map<String, String> getFieldKey2Status(String formId) {
        Map<String, String> map = new HashMap<>();
        FormMetadata form = load(formId);
        if (form != null) {
            for (ControlAp<?> ap : form.getItems()) {
                if (ap instanceof NoCodeFieldAp && StringUtils.isNotBlank(((NoCodeFieldAp) ap).getStatus())) {
                    map.put(ap.getKey(), ((NoCodeFieldAp) ap).getStatus());
                }
            }
        }
        return map;
    }

    private static FormMetadata load(String formId) {
        if (StringUtils.isBlank(formId)) {
            return null;
        }
        if (MetadataDao.getNumberById(formId) != null) {
            return (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        }
        return (FormMetadata) MetadataDao.readMetaByNumber(formId, MetaCategory.Form);
    }
}
