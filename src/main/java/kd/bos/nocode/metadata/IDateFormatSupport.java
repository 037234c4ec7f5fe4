package kd.bos.nocode.metadata;

/**
 * A field whose value is shown in a chosen date format.
 */
public interface IDateFormatSupport {
    String getFormatType();
}
