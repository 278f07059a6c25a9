/*
 * Pairs serviceImpl.ftl with a Java file in an impl subfolder under the module's service package.
 */
package com.norletra.generator.ftl;

import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.TableView;

import java.util.List;

/**
 * serviceImpl.java代码模板
 */
public class ServiceImpl extends FtlTemplate {

    public ServiceImpl(String projectName, String basePackage, String mouduleName, boolean reserveSchema, TableView tableView, List<Column> columns) {
        super(projectName, basePackage, mouduleName, reserveSchema, tableView, columns);
    }

    @Override
    public String getTemplateName() {
        return "serviceImpl.ftl";
    }

    @Override
    public String getOutPutPath() {
        // Example: t_user_role, package com.example, module sys gives
        // demo/src/main/java/com/example/service/sys/impl/UserRoleServiceImpl.java.
        return getProjectName() + "/src/main/java/" + getBasePackage().replace(".", "/") + "/service/" + getMouduleName() + "/impl/" + getClassName(getTableView().getTable_name()) + "ServiceImpl.java";
    }

}
