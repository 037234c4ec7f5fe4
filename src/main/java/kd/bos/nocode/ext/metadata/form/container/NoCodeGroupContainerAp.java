package kd.bos.nocode.ext.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

/**
 * A titled group of controls on a no-code form.
 */
public class NoCodeGroupContainerAp extends ContainerAp<NoCodeGroupContainerAp> {
}
