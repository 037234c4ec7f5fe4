/*
 * Builds blank form and entity metadata for a new no-code bill. The id is generated once per
 * template instance, so the form and entity taken from one instance share it, while a new instance
 * gets a new id. Every getter call builds new objects. Calling getEntityMetadata twice on one
 * instance gives two entities with the same id but different table names.
 */
package kd.bos.nocode.ext;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * The blank bill: a form whose only item is its root control, and an entity whose only item is a
 * NoCodeBillEntity with a new table name and a save operation. Both take the id made when the
 * template is created.
 */
public class NoCodeBillTemplateEx implements INoCodeTemplateEx {
    public static final String MODEL_TYPE = "NoCodeModel";
    /**
     * Set once at construction. The form id, the form's entity id, the root control id, the root
     * entity id and the entity id all take this value.
     */
    private final String id = DBServiceHelper.genStringId();

    @Override
    public FormMetadata getFormMetadata() {
        FormMetadata formMeta = new FormMetadata();
        FormAp rootAp = createRootAp();
        rootAp.setId(id);
        formMeta.getItems().add(rootAp);
        formMeta.setId(id);
        formMeta.setEntityId(id);
        formMeta.setModelType(MODEL_TYPE);
        return formMeta;
    }

    @Override
    public EntityMetadata getEntityMetadata() {
        EntityMetadata entityMeta = new EntityMetadata();
        NoCodeBillEntity billEntity = new NoCodeBillEntity();
        billEntity.setId(id);
        billEntity.setName(new LocaleString(ResManager.loadKDString("单据头", "NoCodeBillTemplateEx_0", "bos-nocode-core")));
        // The table suffix comes from a new generated id on each call, independent of the template
        // id.
        billEntity.setTableName("t_nc_" + FormMetaUtil.genIdUrlFriendly());
        // This save operation is the one addCodeRuleOpPlugin finds by its type "save"; its own id
        // is a new Uuid16 rather than the template id.
        Operation save = new Operation();
        save.setId(Uuid16.create().toString());
        save.setKey("save");
        save.setOperationType("save");
        save.setName(new LocaleString(ResManager.loadKDString("保存", "NoCodeBillTemplateEx_1", "bos-nocode-core")));
        billEntity.getOperations().add(save);
        entityMeta.getItems().add(billEntity);
        entityMeta.setId(id);
        entityMeta.setModelType(MODEL_TYPE);
        return entityMeta;
    }

    /**
     * Subclasses override this hook; the custom page template returns a plain FormAp here.
     * getFormMetadata sets the id on whatever is returned.
     */
    protected FormAp createRootAp() {
        return new NoCodeBillFormAp();
    }
}
