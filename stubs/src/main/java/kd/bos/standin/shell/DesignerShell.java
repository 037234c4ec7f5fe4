/*
 * Host stand-in shell, area "designer": plays the host's designer calling NoCodeDesignerData in-process.
 * A <json> argument is a file path or inline JSON; <fields> is a list of {"field": {...}, "ap": {...}}
 * design map items (the ap may be left out for updateFieldItem).
 *   createBlankModel <json> | createOriginalLayout <json>      prints the design content
 *   save <content> [old] | saveDraft <content> | fixupContent <content> [old]
 *   load <formId> [lang]                                        the stored design content
 *   getMeatadata <content> [lang] | getDesignerMeatadata <content> | generateTemplateMeta <content> <id>
 *   convertTo <content> [modelType] | serializeToMap <content> [modelType]
 *   addFields2Root | addFields2RootPrepend | deleteAndAddFields2Root <formId> <fields>
 *   updateFieldItem <formId> <fields> <formName>
 *   updateFieldItems <formId> <json {fields, deleteKeys, editKeys, inner2Outer}>
 *   updateOrDel <formId> <json {key: {status: delete|edit, title}}>
 *   enableForm <appId> <formId> | addMenu <appId> <formId> <name>  (the app designer's hidden menu entry);
 *     both print the app's menu entries
 *   checkNumber <number> | checkName <name> | getMasterId | getNumberById | getEntityNumberById <id>
 */
package kd.bos.standin.shell;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.nocode.util.MenuMetaUtils;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.standin.MetaMapper;

public final class DesignerShell {
    private DesignerShell() {
    }

    @SuppressWarnings("unchecked")
    public static Object run(String command, String[] args) throws Exception {
        NoCodeDesignerData designer = new NoCodeDesignerData();
        String lang = RequestContext.get().getLang().toString();
        switch (command) {
            case "createBlankModel":
                return designer.createBlankModel(map(args[0]));
            case "createOriginalLayout":
                return designer.createOriginalLayout(map(args[0]));
            case "save":
                return args.length > 1 ? designer.save(map(args[0]), map(args[1]), false) : designer.save(map(args[0]));
            case "saveDraft":
                return designer.save(map(args[0]), true, false);
            case "fixupContent":
                return designer.fixupContent(map(args[0]), args.length > 1 ? map(args[1]) : null);
            case "load":
                return MetadataDao.loadDesignerMetadata(args[0], args.length > 1 ? args[1] : lang);
            case "getMeatadata":
                return designer.getMeatadata(map(args[0]), args.length > 1 ? args[1] : lang);
            case "getDesignerMeatadata":
                return designer.getDesignerMeatadata(map(args[0]));
            case "generateTemplateMeta":
                return designer.generateTemplateMeta(map(args[0]), args[1]).buildDesignMeta(lang);
            case "convertTo":
                return designer.convertTo(map(args[0]), modelType(args)).buildDesignMeta(lang);
            case "serializeToMap": {
                AbstractMetadata meta = designer.convertTo(map(args[0]), modelType(args));
                return designer.serializeToMap(meta, modelType(args), lang);
            }
            case "addFields2Root":
                return message(designer.addFields2Root(args[0], fields(args[1])));
            case "addFields2RootPrepend":
                return message(designer.addFields2RootPrepend(args[0], fields(args[1])));
            case "deleteAndAddFields2Root":
                return message(designer.deleteAndAddFields2Root(args[0], fields(args[1])));
            case "updateFieldItem":
                return message(designer.updateFieldItem(args[0], fields(args[1]), args[2]));
            case "updateFieldItems": {
                Map<String, Object> spec = map(args[1]);
                return message(designer.updateFieldItem(args[0], fields(JSON.toJSONString(spec.get("fields"))),
                        (List<String>) spec.getOrDefault("deleteKeys", new ArrayList<>()),
                        (List<Map<String, String>>) spec.getOrDefault("editKeys", new ArrayList<>()),
                        Boolean.TRUE.equals(spec.get("inner2Outer"))));
            }
            case "updateOrDel":
                return message(designer.updateOrDel(args[0], map(args[1])));
            case "enableForm":
                designer.enableForm(args[0], args[1]);
                return menus(args[0]);
            case "addMenu":
                MenuMetaUtils.saveMenuInfo(args[2], args[1], AppMetaServiceHelper.loadAppMetadataById(args[0], false),
                        new LinkedHashMap<>());
                return menus(args[0]);
            case "checkNumber":
                return designer.checkNumber(args[0]);
            case "checkName":
                return designer.checkName(args[0]);
            case "getMasterId":
                return String.valueOf(NoCodeDesignerData.getMasterId(args[0]));
            case "getNumberById":
                return String.valueOf(NoCodeDesignerData.getNumberById(args[0]));
            case "getEntityNumberById":
                return String.valueOf(NoCodeDesignerData.getEntityNumberById(args[0]));
            default:
                throw new IllegalArgumentException("unknown designer command " + command + "; see DesignerShell");
        }
    }

    private static String text(String arg) throws Exception {
        String t = arg.trim();
        return t.startsWith("{") || t.startsWith("[") ? t
                : new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(String arg) throws Exception {
        return JSON.parseObject(text(arg), LinkedHashMap.class);
    }

    private static String modelType(String[] args) {
        return args.length > 1 ? args[1] : "NoCodeModel";
    }

    /** The fields with their controls, in the order given; a missing control is a plain field control. */
    static Map<Field<?>, FieldAp> fields(String arg) throws Exception {
        Map<Field<?>, FieldAp> fields = new LinkedHashMap<>();
        for (Object o : JSON.parseArray(text(arg))) {
            Map<?, ?> pair = (Map<?, ?>) o;
            Field<?> field = (Field<?>) MetaMapper.newBean((Map<?, ?>) pair.get("field"), Field.class);
            FieldAp ap;
            if (pair.get("ap") != null) {
                ap = (FieldAp) MetaMapper.newBean((Map<?, ?>) pair.get("ap"), FieldAp.class);
            } else {
                ap = new NoCodeFieldAp();
                ap.setKey(field.getKey());
                ap.setName(field.getName());
            }
            fields.put(field, ap);
        }
        return fields;
    }

    private static Map<String, Object> menus(String appId) {
        Map<String, Object> out = message(null);
        out.put("appMenus", AppMetaServiceHelper.loadAppMetadataById(appId, false).getAppMenus());
        return out;
    }

    private static Map<String, Object> message(String error) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", error == null);
        out.put("message", error);
        return out;
    }
}
