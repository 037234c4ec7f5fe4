/*
 * Host stand-in: the converter of print layouts; a print design map has the same shape as a form's.
 */
package kd.bos.metadata.dao.converter;

public class PrintMetadataConverter extends FormMetadataConverter {
}
