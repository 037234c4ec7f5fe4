package kd.bos.nocode.mservice;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RaiseEventSource;

/**
 * 默认值/查询表单取值服务
 */
public interface NoCodeDefValueCalculatorService {

    /**
     * 按查询表单规则的表达式查出另一表单的记录，返回 目标字段标识 -> 值；无匹配记录时返回 null
     */
    Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource event, IDataModel model, IDataModel sourceModel);
}
