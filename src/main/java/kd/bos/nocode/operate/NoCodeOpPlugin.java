package kd.bos.nocode.operate;

/**
 * The operation plug-in that the designer registers by class name on every operation of a no-code
 * form; the host runs it around each operation.
 */
public class NoCodeOpPlugin {
}
