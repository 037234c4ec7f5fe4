package kd.bos.nocode.design;

import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Where addFields2Root puts the new fields and their controls: after the existing items (APPEND) or
 * before them, right behind the root entity / root control (PREPEND).
 */
public enum AddFieldToRootModeEnum {
    APPEND(List::addAll, List::addAll),
    PREPEND((items, fields) -> items.addAll(firstChildIndex(items), fields),
            (items, aps) -> items.addAll(firstChildIndex(items), aps));

    private final BiConsumer<List<EntityItem<?>>, List<Field<?>>> entityMetaItemsConsumer;
    private final BiConsumer<List<ControlAp<?>>, List<FieldAp>> formMetaConsumer;

    AddFieldToRootModeEnum(BiConsumer<List<EntityItem<?>>, List<Field<?>>> entityMetaItemsConsumer,
                           BiConsumer<List<ControlAp<?>>, List<FieldAp>> formMetaConsumer) {
        this.entityMetaItemsConsumer = entityMetaItemsConsumer;
        this.formMetaConsumer = formMetaConsumer;
    }

    public BiConsumer<List<EntityItem<?>>, List<Field<?>>> getEntityMetaItemsConsumer() {
        return entityMetaItemsConsumer;
    }

    public BiConsumer<List<ControlAp<?>>, List<FieldAp>> getFormMetaConsumer() {
        return formMetaConsumer;
    }

    /**
     * The index of the first item that has a parent, so the root items (without one) stay first.
     */
    private static int firstChildIndex(List<? extends AbstractElement> items) {
        for (int i = 0; i < items.size(); i++) {
            String parentId = items.get(i).getParentId();
            if (parentId != null && !parentId.trim().isEmpty()) {
                return i;
            }
        }
        return items.size();
    }
}
