/*
 * Host stand-in: a rule to run and the data entities it runs on.
 */
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class RuleDataEntities {
    public List<RowDataEntity> DataEntities;
    public BizRule Rule;
}
