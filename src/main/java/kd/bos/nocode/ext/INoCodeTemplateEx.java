package kd.bos.nocode.ext;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * A blank no-code model: its form and its entity share one id.
 */
public interface INoCodeTemplateEx {
    FormMetadata getFormMetadata();

    EntityMetadata getEntityMetadata();
}
