/*
 * Host stand-in: an organisation field.
 */
package kd.bos.metadata.entity.businessfield;

public class OrgField extends BasedataField {
}
